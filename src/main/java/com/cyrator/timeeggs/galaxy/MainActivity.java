/*
 * Hosts the main map screen for a logged-in user: it loads time eggs onto an AMAP map fragment,
 * runs a navigation drawer with badge counts, and toggles a "dial ring" mode in which a user
 * filter fragment lists the users currently on screen along with their bags. onCreate and onResume
 * both send a logged-out user to LoginActivity. Otherwise onCreate wires the views and starts the
 * first load, and each load fires three list tasks whose callbacks share a generation counter and
 * a completion counter. Background refreshes run every 20 minutes on a scheduled pool that only
 * non-anonymous users get. Results come back through inner callback classes that update the shared
 * fields, the map and the badges on the activity.
 */
package com.cyrator.timeeggs.galaxy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.ActivityCollector;
import com.cyrator.timeeggs.galaxy.common.AppIntentService;
import com.cyrator.timeeggs.galaxy.common.BadgeDrawerArrowDrawable;
import com.cyrator.timeeggs.galaxy.common.OtherBL;
import com.cyrator.timeeggs.galaxy.common.fragment.UserFilterFragment;
import com.cyrator.timeeggs.galaxy.downloadapk.DownloadAPKDialog;
import com.cyrator.timeeggs.galaxy.downloadapk.DownloadAPKHandler;
import com.cyrator.timeeggs.galaxy.map.AMAPMapFragment;
import com.cyrator.timeeggs.galaxy.map.absBaseMapFragment;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.network.NetworkStateHandler;
import com.cyrator.timeeggs.galaxy.permission.PermissionHandler;
import com.cyrator.timeeggs.galaxy.sharetosns.WechatAPI;
import com.cyrator.timeeggs.galaxy.timeegg.TEGCreateActivity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGeoLocation;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.toy.ToyWebViewActivity;
import com.cyrator.timeeggs.galaxy.user.AboutUsActivity;
import com.cyrator.timeeggs.galaxy.user.EditUserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.LoginActivity;
import com.cyrator.timeeggs.galaxy.user.MessageListActivity;
import com.cyrator.timeeggs.galaxy.user.ResetpwdActivity;
import com.cyrator.timeeggs.galaxy.user.UserCitylineActivity;
import com.cyrator.timeeggs.galaxy.user.UserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUserExt;
import com.cyrator.timeeggs.galaxy.utils.BadgeUtil;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.cyrator.timeeggs.galaxy.utils.GlideCacheUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.OrderUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Main Activity
 */
public class MainActivity extends absBaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        absBaseMapFragment.OnMapFragmentInteractionListener {
    private static final String TAG = "MainActivity";
    /**
     * Map fragment created in onCreate. Most later methods call it directly, so they assume
     * onCreate took the logged-in branch.
     */
    private AMAPMapFragment mapFragment = null;
    /**
     * Running total of eggs returned by the current load's list callbacks; it is reset to 0
     * whenever a new load starts.
     */
    private int timeegg_account = 0;

    /**
     * Number of list callbacks (finished or cancelled) received for the current load. When it
     * reaches API_Max_Count, the progress bar is hidden.
     */
    private int api_count = 0;
    /**
     * Equals the number of list tasks that initData_TegList starts (my, public, following). It
     * must change if a task is added or removed, or the progress bar will never hide or will hide
     * too early.
     */
    private final int API_Max_Count = 3;
    /**
     * Incremented at the start of each load. Each GetTimeeggListListner captures the value at
     * construction so that callbacks from an earlier, cancelled load can recognise they are stale
     * and ignore themselves.
     */
    private int load_generation = 0;

    private boolean mIsShowLocation = false;

    private FloatingActionButton mFabAddTEG;
    /**
     * Draft egg handed to TEGCreateActivity. It is reused across launches and replaced with a
     * fresh instance in onActivityResult.
     */
    private JTTimeegg newTimeegg = new JTTimeegg();

    private TimeeggBL.GetMyTimeEggListTask task_my = null;
    private TimeeggBL.GetPublicTimeEggListTask task_public = null;
    private TimeeggBL.GetFollowingTimeEggListTask task_following = null;
    private TimeeggBL.GetUserBagListTask mTaskUserbaglist = null;
    private OtherBL.CheckAPPUpdateTask task_checkupdate = null;

    private TextView userNameView;
    private ImageView userImgView;
    /**
     * Set by the first back press and cleared in onResume, so the second press must come before
     * the activity is paused and resumed again.
     */
    private boolean pressTwiceExit = false;
    /**
     * False while a load is in flight, so map refresh requests arriving before all three list
     * callbacks have returned are dropped.
     */
    private boolean enableReFlesh = true;
    private boolean enableDialRing = true;
    /**
     * Whether the user filter overlay (dial ring mode) is currently shown. doShowDialRing is the
     * method that keeps it in step with the UI.
     */
    private boolean isDialRingMode = false;

    private DrawerLayout drawer;
    private ActionBar actionBar;

    //用于接收 nav menu的badge
    private BadgeDrawerArrowDrawable badgeDrawerArrowDrawable;
    private TextView badgeMessage;
    private TextView badgeAppVersion;

    private NavigationView navigationView;
    /**
     * Created lazily in startTimerTask for non-anonymous users only, so code that shuts it down
     * checks for null first.
     */
    private ScheduledExecutorService scheduledPool;

    private FrameLayout userFilterContainer;
    private UserFilterFragment userFilterFragment;

    private FloatingActionButton mFabRing;

    /**
     * Cache of each user's bag list, keyed by the user id as a decimal string. A hit skips the
     * network fetch in getUserBagList, and initData replaces the whole map.
     */
    private HashMap<String, ArrayList<Object>> mUserBagList = new HashMap<String, ArrayList<Object>>();
    /**
     * Last selected bag index per user id string. It is written when a bag detail is shown or a
     * list is fetched, and read back when the cached list is reused.
     */
    private HashMap<String, Integer> mUserBagIndex = new HashMap<String, Integer>();

    /**
     * Launches a new MainActivity from any context. doLogoutFromMainActivity uses it to restart
     * the screen after logout.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the saved session before the login check, so a returning user skips the login
        // screen.
        CurrentUser.loginFromPref();

        // A user without a session is sent to login and this instance finishes without inflating a
        // layout, so none of the view fields are set on that path.
        if (!CurrentUser.isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            WechatAPI.registerApp(this);

            setContentView(R.layout.activity_main);

            // add MapFragment
            mapFragment = new AMAPMapFragment();

            // change map setting
            Bundle args = new Bundle();
            // Map options the fragment reads from its arguments. isShowLocation mirrors
            // mIsShowLocation, which onMapMoveFinished also checks.
            args.putBoolean("enableLocation", true);
            args.putBoolean("isShowLocation", mIsShowLocation);
            args.putBoolean("isShowMyAddressResult", false);
            args.putBoolean("isShowCenterMaker", true);
            args.putBoolean("needMoveToCurrent", true);
            args.putBoolean("isShowZoomBar", true);
            mapFragment.setArguments(args);

            // The fragment is attached before the toolbar and drawer are set up. Its callbacks
            // arrive through the OnMapFragmentInteractionListener methods below.
            replaceFragment(R.id.map_container, mapFragment);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("  ");
            }

            // Get ProgressBar
            mProgressView = (ProgressBar) findViewById(R.id.simple_progress);

            drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            toggle.setDrawerIndicatorEnabled(true);

            // A custom arrow drawable replaces the toggle's default so that showBadge can draw an
            // unread count on the hamburger icon. It starts disabled until showBadge finds a count
            // above zero.
            badgeDrawerArrowDrawable = new BadgeDrawerArrowDrawable(this);
            badgeDrawerArrowDrawable.setEnabled(false);
            toggle.setDrawerArrowDrawable(badgeDrawerArrowDrawable);

            drawer.addDrawerListener(toggle);
            // Called after the listener is added so that the indicator matches the drawer's
            // current open or closed state.
            toggle.syncState();

            navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // get actionView of MenuItem
            badgeAppVersion = (TextView) ((LinearLayout) navigationView.getMenu().
                    findItem(R.id.nav_checkupdate).getActionView()).
                    findViewById(R.id.msg);
            badgeAppVersion.setVisibility(View.GONE);

            // get actionView of MenuItem
            badgeMessage = (TextView) ((LinearLayout) navigationView.getMenu().
                    findItem(R.id.nav_sys_message).getActionView()).
                    findViewById(R.id.msg);
            badgeMessage.setVisibility(View.GONE);

            View navHeaderView = navigationView.getHeaderView(0);

            // The holiday header background is hidden by default and shown only while DateUtil
            // reports the Chinese New Year period.
            View navigationView_bg = navHeaderView.findViewById(R.id.nav_chinese_newyear);
            navigationView_bg.setVisibility(View.GONE);
            if (DateUtil.isChineseNewYear() && navigationView_bg != null) {
                navigationView_bg.setVisibility(View.VISIBLE);
            }

            userNameView = (TextView) navHeaderView.findViewById(R.id.nav_header_user_name);
            userNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Anonymous users have no profile page, so taps on the header name and avatar
                    // do nothing for them.
                    if (!CurrentUser.isAnonymous()) {
                        UserProfileActivity.startActivity(MainActivity.this, CurrentUser.userID);
                    }
                }
            });
            userImgView = (ImageView) navHeaderView.findViewById(R.id.nav_header_user_image);
            userImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!CurrentUser.isAnonymous()) {
                        UserProfileActivity.startActivity(MainActivity.this, CurrentUser.userID);
                    }
                }
            });

            mFabAddTEG = (FloatingActionButton) findViewById(R.id.fab_add);
            mFabAddTEG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The handler is stored in the permissionHandler field inherited from
                    // absBaseActivity. Creating an egg needs map-related permissions, and
                    // doGotoCreateTEG runs only from onGranted.
                    permissionHandler = new PermissionHandler(MainActivity.this, new PermissionHandler.CallbackListener() {
                        @Override
                        public void onGranted() {
                            doGotoCreateTEG();
                        }
                    });
                    permissionHandler.checkForMap();
                }
            });

            mFabRing = (FloatingActionButton) findViewById(R.id.fab_ring);
            mFabRing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap flips the mode and passes isResetData as true, so entering the mode
                    // reloads the on-screen user list and leaving it clears the fragment data.
                    if (enableDialRing) {
                        isDialRingMode = !isDialRingMode;

                        doShowDialRing(isDialRingMode, true);
                    }
                }
            });

            mFabRing.setVisibility(enableDialRing ? View.VISIBLE : View.GONE);

            /**
             * user filter
             */
            userFilterContainer = (FrameLayout) findViewById(R.id.user_filter_container);
            userFilterFragment = UserFilterFragment.newInstance();
            // Callbacks from the user filter overlay. They drive map highlighting, per-user egg
            // display, bag list loading and navigation to the detail and city line screens.
            userFilterFragment.doSetListener(new UserFilterFragment.OnFragmentInteractionListener() {
                @Override
                public void onActionButtonClicked() {
                    if (mapFragment != null) {
                        mapFragment.doClearHighlight();
                    }
                }

                @Override
                public void onUserClicked(JTUser user) {
                    // The filter fragment is given JTUser items built from the map's JTUserExt
                    // list (see getScreenUserList), so this downcast relies on that origin.
                    JTUserExt userExt = (JTUserExt) user;
                    if (userExt != null) {
                        JTTimeegg timeegg = userExt.getLastestTEG();
                        if (timeegg != null) {
                            UserCitylineActivity.startActivity(MainActivity.this, timeegg);
                        }
                    }
                }

                @Override
                public void onBagClicked(JTTimebag bag) {
                    if (bag != null) {
                        Log.d(TAG, "onBagClicked: ");
                        String token = bag.getTimeeggToken();
                        // Bags without an egg token cannot open a detail page and are ignored.
                        if (!TextUtils.isEmpty(token)) {
                            Log.d(TAG, "token: " + token);
                            TEGDetailActivity.startActivity(MainActivity.this, token, bag.getTimebag_id());
                        }
                    }
                }

                @Override
                public void onShowUserChanged(int userid) {
                    if (mapFragment != null) {
                        // Limits the map markers to the chosen user's eggs. doShowDialRing passes
                        // -1 to show all users again.
                        mapFragment.doShowUserTimeeggsByUserid(userid);
                    }
                }

                @Override
                public void onShowUserDetail(int userid) {
                    // The id is converted to a string so that it matches the cache keys, and "-1"
                    // is skipped inside getUserBagList.
                    getUserBagList("" + userid);
                }

                @Override
                public void onShowBagDetail(JTTimebag bag, int bagIndex, int userid) {
                    // The index is recorded even when bag is null, so reopening this user's cached
                    // list restores the position the user last viewed.
                    mUserBagIndex.put("" + userid, bagIndex);

                    if (bag != null) {
                        mapFragment.doMoveToPositionByAMAP(bag.getGPSLocation(), 5.0F, 0.4F);
                        mapFragment.doHighlight(bag.getTimeeggToken());
                    }
                }

                @Override
                public void onShowBagChanged(JTTimebag bag) {

                }
            });
            replaceFragment(R.id.user_filter_container, userFilterFragment);

            // get SysMessage MenuItem
            MenuItem btn_nav_sys_message = navigationView.getMenu().findItem(R.id.nav_sys_message);
            // System messages, password reset, profile editing and feedback all need a real
            // account, so these items are disabled for anonymous users.
            btn_nav_sys_message.setEnabled(!CurrentUser.isAnonymous());

            MenuItem btn_nav_reset_pwd = navigationView.getMenu().findItem(R.id.nav_reset_pwd);
            btn_nav_reset_pwd.setEnabled(!CurrentUser.isAnonymous());

            MenuItem btn_nav_editprofile = navigationView.getMenu().findItem(R.id.nav_editprofile);
            btn_nav_editprofile.setEnabled(!CurrentUser.isAnonymous());

            MenuItem btn_nav_feedback = navigationView.getMenu().findItem(R.id.nav_feedback);
            btn_nav_feedback.setEnabled(!CurrentUser.isAnonymous());

            MenuItem btnTest = navigationView.getMenu().findItem(R.id.nav_test);
            btnTest.setVisible(false);
            // The test entry is visible only in debug builds, and onNavigationItemSelected checks
            // the same flag again before acting on it.
            if (GalaxyApplication.isDebug) {
                btnTest.setVisible(true);
            }

            // initData starts the map loads, and startTimerTask starts the version check and the
            // periodic background fetches.
            initData();

            startTimerTask();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
        if (userFilterFragment != null) {
            // Closes the filter panel when the activity leaves the foreground. onResume then
            // re-applies the current mode without reloading its data.
            userFilterFragment.doClose();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);

        // The session can end while another activity is on top, for example after a password reset
        // or logout there, so the login check is repeated on every resume.
        if (!CurrentUser.isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Handles any pending deep-link token or received share first, so that those flows
            // take over before the rest of the UI is refreshed.
            showInfoFromOutside();

            // Passes false for isResetData so that returning to the screen keeps the filter
            // fragment's current list and only re-syncs the button and visibility state.
            doShowDialRing(isDialRingMode, false);

            pressTwiceExit = false;
            if (userNameView != null) {
                userNameView.setText(CurrentUser.userName);
            }
            MediaUtil.showAvart(this, CurrentUser.imgUrl, userImgView);

            // Unread and version counts may have changed in other screens or in the background
            // service, so the badges are recomputed on each resume.
            showBadge();

            TextView debugV3 = (TextView) findViewById(R.id.debug_map_4);
            if (debugV3 != null) {
                debugV3.setText("UMENG_CHANNEL:" + GalaxyApplication.UMENG_CHANNEL);
            }
        }
    }

    @Override
    protected void onDestroy() {
        WechatAPI.unRegisterApp();
        // Cancels every outstanding task and stops the scheduler before teardown, so no callback
        // or timer fires against a destroyed activity.
        cancelTimeeggListTasks();
        if (mTaskUserbaglist != null && !mTaskUserbaglist.isCancelled()) {
            mTaskUserbaglist.cancel(true);
        }
        if (task_checkupdate != null && !task_checkupdate.isCancelled()) {
            task_checkupdate.cancel(true);
        }

        if (scheduledPool != null) {
            scheduledPool.shutdown();
        }

        // The shared location client is released before super.onDestroy, with the rest of this
        // activity's resources.
        GalaxyApplication.onDestroyLocationClient();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The draft egg is replaced and refilled with today's date and the map centre on every
        // return, whatever the result, so the next create flow never reuses stale fields.
        newTimeegg = new JTTimeegg();
        this.setNewTimeeggData();

        // A resultCode of 0 (Activity.RESULT_CANCELED) or a missing intent means nothing was
        // created, so nothing more happens.
        if (resultCode == 0 || data == null) {

        } else {
            switch (requestCode) {
                // Request code 619 returns the newly created egg. The map is reloaded, the egg's
                // city is added to the user's city list if it is new, and the camera moves to the
                // egg's position.
                case 619: {
                    initData_TegList();

                    JTTimeegg timeegg = (JTTimeegg) data.getSerializableExtra("NewTimeegg");

                    String city = timeegg.getCity();
                    if (!TextUtils.isEmpty(city) && !CurrentUser.containCity(city)) {
                        CurrentUser.addCity(city);
                    }
                    TextView debugV11 = (TextView) findViewById(R.id.debug_map_11);
                    debugV11.setText("有新蛋" + timeegg.getAccess_token());
                    mapFragment.doMoveToPositionByAMAP(timeegg.getGPSLocation());
                    break;
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each branch either opens a screen or shows a confirmation dialog. The drawer is closed
        // afterwards in every case, and returning true marks the item as handled.
        switch (item.getItemId()) {
            case R.id.nav_sys_message:
                startActivity(new Intent(this, MessageListActivity.class));
                break;
            case R.id.nav_reset_pwd:
                Intent intent = new Intent(this, ResetpwdActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_editprofile:
                Intent intent_EP = new Intent(this, EditUserProfileActivity.class);
                startActivity(intent_EP);
                break;
            case R.id.nav_feedback:
                // Feedback reuses the egg detail screen, opened on an app-wide feedback token.
                String feedbackToken = GalaxyApplication.getFeedbackToken();
                TEGDetailActivity.startActivity(this, feedbackToken);
                break;
            case R.id.nav_aboutus:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.nav_test:
                if (GalaxyApplication.isDebug) {
                    startActivity(new Intent(this, ToyWebViewActivity.class));
                }
                break;
            case R.id.nav_checkupdate:
                doCheckAppUpdate();
                break;
            case R.id.nav_clearcache:
                // The current cache size is shown in the confirmation text, and the cache is
                // cleared only when the positive button is pressed.
                String cacheSize = GlideCacheUtil.getInstance().getCacheSize(this);
                DialogUtil.showAlert(this, this.getString(R.string.message_clearcache_title),
                        this.getString(R.string.message_clearcache_desc) + " \uff1a" + cacheSize,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                GlideCacheUtil.getInstance().clearImageAllCache(MainActivity.this);
                            }
                        }, null);
                break;
            case R.id.nav_logout:
                DialogUtil.showAlert(this, this.getString(R.string.message_logout_title),
                        this.getString(R.string.message_logout_desc),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                doLogoutFromMainActivity();
                            }
                        }, null);
                break;
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // The first press only shows a toast. A second press before the next resume calls
        // ActivityCollector.finishAll instead of the default back behaviour.
        if (pressTwiceExit) {
            ActivityCollector.finishAll();
        } else {
            pressTwiceExit = true;
            Toast.makeText(this, this.getString(R.string.message_presstwicetoexit), Toast.LENGTH_SHORT).show();
        }
    }

    private void startTimerTask() {
        // 获取最新app版本
        AppIntentService.startActionWithoutParam(this, "ACTION_CHECK_APPVERSION");

        if (!CurrentUser.isAnonymous()) {
            // 获取我喜欢的城市列表的最新数据
            // 初始化，增加用户喜欢的城市
            this.initData_MyCitylist();

            //获取最新未读消息信息
            // 和 获取我关注的用户的新蛋。
            if (scheduledPool == null) {
                // Two threads, so that the periodic fetch task and the debug-only new-egg task can
                // run side by side.
                scheduledPool = Executors.newScheduledThreadPool(2);
            }

            // Runs immediately and then every 20 minutes. The service actions are started from the
            // pool thread, but the badge update is posted to the UI thread.
            TimerTask taskSchedule = new TimerTask() {
                public void run() {
                    AppIntentService.startActionWithoutParam(MainActivity.this, "ACTION_FETCH_UNREADMESSAGE");
                    // 获取我关注的用户的新蛋。
                    AppIntentService.startActionWithoutParam(MainActivity.this, "ACTION_FETCH_MYFOLLOWING");
                    // the pool's thread may not touch views
                    runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.this.showBadge();
                        }
                    });
                }
            };

            // scheduleAtFixedRate treats the TimerTask only as a Runnable, so the task is driven
            // by the executor and not by a Timer.
            scheduledPool.scheduleAtFixedRate(taskSchedule, 0, 20, TimeUnit.MINUTES);

            // 20分钟获取新蛋
            if (GalaxyApplication.isDebug) {
                TimerTask getNewTEGTask = new TimerTask() {
                    public void run() {
                        AppIntentService.startActionWithoutParam(MainActivity.this, "ACTION_GET_NEWTEGS");
                    }
                };
                scheduledPool.scheduleAtFixedRate(getNewTEGTask, 0, 20, TimeUnit.MINUTES);
            }
        }
    }

    //region common
    private void initData() {
        // A full refresh drops the cached bag lists so that they are fetched again, and resets the
        // dial ring flag before reloading the map eggs.
        mUserBagList = new HashMap<String, ArrayList<Object>>();
        isDialRingMode = false;

        initData_TegList();
    }

    private void initData_TegList() {
        // With no network the method returns immediately: the progress bar, the markers and the
        // dial ring button are left untouched.
        if (NetworkStateHandler.isNetWorkAvailable()) {
            showProgress(true);
            enableReFlesh = false;

            // The ring button stays disabled until the first list callback of this load arrives,
            // because the on-screen user list is empty before any markers exist.
            doShowDiaRingButton(false);

            if (mapFragment != null) {
                mapFragment.clearAllTimeeggMarkers();
                mapFragment.doClearHighlight();

                // Leaves dial ring mode and clears the filter data, because its user list referred
                // to markers that were just removed.
                doShowDialRing(false, true);
            }

            // The generation must be bumped before the listeners are created, because each
            // listener captures load_generation when it is constructed. For example, if a load at
            // generation 1 is still running when a refresh moves the counter to 2, the old
            // callbacks see 1 ≠ 2 and return early.
            load_generation++;
            // Cancels any previous batch and zeroes the counters so that this batch's three
            // callbacks count from 0 up to API_Max_Count.
            cancelTimeeggListTasks();
            api_count = 0;
            timeegg_account = 0;
            Log.d(TAG, "loadData:GetMyTimeEggListTask: " + CurrentUser.userID);
            task_my = new TimeeggBL.GetMyTimeEggListTask(CurrentUser.userID);
            task_my.setCallback(new GetTimeeggListListner());
            task_my.execute((Void) null);

            Log.d(TAG, "loadData:GetPublicTimeEggListTask: " + CurrentUser.userID);
            task_public = new TimeeggBL.GetPublicTimeEggListTask(CurrentUser.userID);
            task_public.setCallback(new GetTimeeggListListner());
            task_public.execute((Void) null);

            Log.d(TAG, "loadData:GetFollowingTimeEggListTask: " + CurrentUser.userID);
            task_following = new TimeeggBL.GetFollowingTimeEggListTask(CurrentUser.userID);
            task_following.setCallback(new GetTimeeggListListner());
            task_following.execute((Void) null);
        }
    }

    /**
     * Used both by a new load and by onDestroy. Each task is cancelled only if it exists and is
     * not already cancelled.
     */
    private void cancelTimeeggListTasks() {
        if (task_my != null && !task_my.isCancelled()) {
            task_my.cancel(true);
        }
        if (task_public != null && !task_public.isCancelled()) {
            task_public.cancel(true);
        }
        if (task_following != null && !task_following.isCancelled()) {
            task_following.cancel(true);
        }
    }

    private void initData_MyCitylist() {
        //获取最新的city list
        AppIntentService.startActionWithoutParam(this, "ACTION_FETCH_MYCITY");
    }

    private void showBadge() {
        // 显示未读消息数据
        int count_1 = CurrentUser.getCountUnreadMsg();
        BadgeUtil.showBadgeCount(badgeMessage, count_1);

        // 显示是否有新版本
        int count_2 = CurrentUser.getCountAPPVersion();
        BadgeUtil.showBadgeCount(badgeAppVersion, count_2);

        int count = count_1 + count_2;
        if (count > 0) {
            badgeDrawerArrowDrawable.setEnabled(true);
            badgeDrawerArrowDrawable.setText("" + count);
            if (count > 9) {
                badgeDrawerArrowDrawable.setText("9+");
            }
        } else {
            badgeDrawerArrowDrawable.setEnabled(false);
        }
    }

    private void doGotoCreateTEG() {
        // Refreshes the date, visibility and map centre on the shared draft before passing it to
        // the create screen.
        setNewTimeeggData();
        TEGCreateActivity.startActivity(this, newTimeegg);
    }

    private void setNewTimeeggData() {
        newTimeegg.setTg_time(DateUtil.getToday());
        // 设置初始对象为公开的蛋。
        newTimeegg.setPublic(true);
        newTimeegg.setCity("");

        // The map centre is converted with GPSUtil.convertGSP2AMAP before it is stored. If there
        // is no centre yet, the draft keeps whatever coordinates it already had.
        Location gps84_centerLocation = mapFragment.getCenterLocation();
        if (gps84_centerLocation != null) {
            Location amapLocation = GPSUtil.convertGSP2AMAP(gps84_centerLocation);
            newTimeegg.setGPSType(amapLocation.getProvider());
            newTimeegg.setLatitude("" + amapLocation.getLatitude());
            newTimeegg.setLongitude("" + amapLocation.getLongitude());
        }
    }

    private void doLogoutFromMainActivity() {
        // Stops the periodic fetches before the session is cleared, so that they cannot run with
        // the old credentials.
        if (scheduledPool != null) {
            scheduledPool.shutdown();
        }
        // Sends an empty device id for the current user and auth key while they are still set,
        // before CurrentUser.logout clears them.
        AppIntentService.startActionSetDeviceID(this, "", CurrentUser.userID, CurrentUser.authKey);

        CurrentUser.logout();

        // Finishes this instance and launches a new MainActivity, whose onCreate then runs the
        // login check again.
        this.finish();
        startActivity(this);
    }

    private void doCheckAppUpdate() {
        // A non-null task means a check is already running. Both callbacks reset the field to
        // null, which allows the next check.
        if (task_checkupdate == null) {
            String versionname = Util.getVersionName(this);
            Log.d(TAG, "versionname: " + versionname);

            task_checkupdate = new OtherBL.CheckAPPUpdateTask(versionname);
            task_checkupdate.setCallback(new CheckUpdateCallback());
            task_checkupdate.execute((Void) null);
        }
    }

    private void showInfoFromOutside() {
        // A pending detail token takes priority over a received share. It is cleared before
        // navigating so that the next onResume does not open it again.
        final String aToken = GalaxyApplication.getTEGDetailToken();
        if (!TextUtils.isEmpty(aToken)) {
            GalaxyApplication.setTEGDetailToken(null);
            TEGDetailActivity.startActivity(this, aToken);
        } else {
            final JTTimeegg aTimeegg = GalaxyApplication.getShareReceiveTEG();
            if (aTimeegg != null) {
                JTTimebag bag = aTimeegg.getFirstBag();
                // A shared egg whose first bag has media needs read-media permission before the
                // create screen opens. Without media it opens at once.
                if (bag != null && bag.hasMedia()) {
                    permissionHandler = new PermissionHandler(this, new PermissionHandler.CallbackListener() {
                        @Override
                        public void onGranted() {
                            _doOpenCreateTEGUI(aTimeegg);
                        }
                    });
                    permissionHandler.checkForReadMedia();
                } else {
                    _doOpenCreateTEGUI(aTimeegg);
                }
            }
        }
    }

    /**
     * Copies the shared egg's time, visibility, location (only for GPS eggs), non-empty title and
     * description, and its first bag into the draft. The share is cleared before launching so that
     * onResume does not handle it twice.
     */
    private void _doOpenCreateTEGUI(JTTimeegg aTimeegg) {
        // 对我的蛋进行初始化赋值
        if (aTimeegg.getTg_time() != null) {
            newTimeegg.setTg_time(aTimeegg.getTg_time());
        }
        newTimeegg.setPublic(aTimeegg.isPublic());

        // 设置Location 信息
        if (!aTimeegg.isNonGPS()) {
            newTimeegg.setGeoLocatonInfo(aTimeegg.getLocationInfo());
        }

        if (!TextUtils.isEmpty(aTimeegg.getTitle())) {
            newTimeegg.setTitle(aTimeegg.getTitle());
        }
        if (!TextUtils.isEmpty(aTimeegg.getDescription())) {
            newTimeegg.setDescription(aTimeegg.getDescription());
        }

        newTimeegg.setFirstBag(aTimeegg.getFirstBag());

        // 执行CreateTEG操作。
        GalaxyApplication.setShareReceiveTEG(null);
        TEGCreateActivity.startActivity(MainActivity.this, newTimeegg);
    }
    //endregion

    //region implement absBaseMapFragment.OnMapFragmentInteractionListener
    @Override
    public void onReFlesh() {
        // Dropped while a load is in flight. enableReFlesh becomes true again only after all three
        // list callbacks of the current load have arrived.
        if (enableReFlesh) {
            this.initData();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onUpdateMyAddress(JTGeoLocation geoLocation) {
        // Shows the resolved city in the toolbar title and stores it as the user's current city.
        String city = geoLocation.getCity();

        if (actionBar != null) {
            this.actionBar.setTitle(this.getString(R.string.msg_current_city) + " : " + city);
        }
        CurrentUser.setCurrentCity(city);
        Log.d(TAG, "currentCity:" + city);
    }

    @Override
    public void onMapMoveFinished() {
        // Looks up the address of the map centre after a move and shows it on the map, but only
        // when mIsShowLocation is set.
        if (mIsShowLocation) {
            Location gps84_centerLocation = mapFragment.getCenterLocation();
            mapFragment.queryAddressByLatLon(gps84_centerLocation.getLatitude(),
                    gps84_centerLocation.getLongitude(),
                    new absBaseMapFragment.onQueryAddress() {
                        @Override
                        public void onUpdateAddress(JTGeoLocation geoLocation) {
                            mapFragment.showLocationInfo(geoLocation);
                        }
                    });
        }
    }

    @Override
    public void onMarkClicked(JTTimeegg timeegg) {
        // A tapped marker opens that egg's city line screen.
        UserCitylineActivity.startActivity(this, timeegg);
    }

    @Override
    public void onMarkerDragEnd(Location location) {

    }

    private void getUserBagList(final String userid) {
        // "-1" stands for all users
        if (!userid.equals("-1")) {
            // Any pending fetch for another user is cancelled and dropped, so that only the most
            // recently requested user can update the filter fragment.
            if (mTaskUserbaglist != null) {
                mTaskUserbaglist.cancel(true);
                mTaskUserbaglist = null;
            }
            // On a cache hit the stored list and the last remembered index are passed straight to
            // the fragment without a network call.
            final ArrayList<Object> baglist = mUserBagList.get(userid);
            if (baglist != null) {
                Integer bagindex = mUserBagIndex.get(userid);
                userFilterFragment.doSetUserBaglist(userid, baglist, bagindex);
            } else {
                Log.d(TAG, "getUserBagList: by:" + userid);
                final TimeeggBL.GetUserBagListTask task = new TimeeggBL.GetUserBagListTask(userid);
                mTaskUserbaglist = task;
                mTaskUserbaglist.setCallback(new JTArrayListCallbackListener() {
                    @Override
                    public void onFinish(ArrayList<Object> bagList, String userID) {
                        // Compares task identity, so a callback from a task that was replaced or
                        // cancelled since it started changes nothing.
                        if (mTaskUserbaglist != task) {
                            return;
                        }
                        mTaskUserbaglist = null;
                        TextView debugV13 = (TextView) MainActivity.this.findViewById(R.id.debug_map_13);
                        debugV13.setText("userid:(" + userID + "）:" + bagList.size());

                        // 获取最后展示的Bag的index
                        int bagindex = 0;
                        // The index starts at 0 and is adjusted by OrderUtil.getListFixedIndex.
                        // The list cached and shown is the one returned by OrderUtil.reverse, and
                        // both are stored under the user id.
                        bagindex = OrderUtil.getListFixedIndex(bagList, bagindex);
                        final ArrayList<Object> newBagList = OrderUtil.reverse(bagList);

                        mUserBagIndex.put(userid, bagindex);
                        mUserBagList.put(userid, newBagList);

                        userFilterFragment.doSetUserBaglist(userid, newBagList, bagindex);
                    }

                    @Override
                    public void onCancelled(ArrayList<Object> bagList, String userID) {
                        // The field is cleared only if it still refers to this task, so a
                        // cancellation cannot wipe out a newer request. The debug label treats a
                        // null list as 0 bags.
                        if (mTaskUserbaglist == task) {
                            mTaskUserbaglist = null;
                        }
                        TextView debugV13 = (TextView) MainActivity.this.findViewById(R.id.debug_map_13);
                        debugV13.setText("userid:(" + userID + "）has bag:" + (bagList == null ? 0 : bagList.size()));
                    }
                });
                mTaskUserbaglist.execute((Void) null);
            }
        }
    }

    /**
     * Builds a JTUser list from the map's on-screen JTUserExt users, which is the list the filter
     * fragment shows in dial ring mode. Without a map fragment it returns an empty list.
     */
    private ArrayList<JTUser> getScreenUserList() {
        ArrayList<JTUser> screenUserList = new ArrayList<JTUser>();

        if (mapFragment != null) {
            ArrayList<JTUserExt> screenUserExtList = mapFragment.doGetScreenUserList();
            for (JTUser user : screenUserExtList) {
                screenUserList.add(user);
                Log.d(TAG, "screenUserList: [" + user.getUser_id() + "]" + user.getUsername());
            }
        }

        return screenUserList;
    }

    private void doShowDiaRingButton(Boolean enable) {
        // Disabled when a load starts and enabled by the first successful list callback.
        mFabRing.setEnabled(enable);
    }

    /**
     * Keeps the filter overlay, the ring icon, the add button, the map's centre marker and user
     * filtering in step. It does nothing when dial ring is disabled or the filter fragment does
     * not exist.
     */
    private void doShowDialRing(Boolean isShow, boolean isResetData) {
        if (enableDialRing && userFilterFragment != null) {
            isDialRingMode = isShow;

            // When isResetData is true, the fragment is cleared and, on entering the mode,
            // refilled from the current screen. onResume passes false so that the existing list is
            // kept.
            if (isResetData) {
                userFilterFragment.doClearData();
            }

            if (isDialRingMode) {
                mFabRing.setImageResource(R.drawable.close_white);
                if (isResetData) {
                    userFilterFragment.doSetUserList(getScreenUserList());
                }

                // Creating an egg is hidden while filtering by user, and the centre marker is
                // hidden with it.
                mFabAddTEG.setVisibility(View.INVISIBLE);

                // 隐藏 ceter marker
                mapFragment.doSetCenterMarkerVisible(false);
            } else {
                mFabRing.setImageResource(R.drawable.ring_white);
                if (mapFragment != null) {
                    // -1 restores the markers of all users, and any bag highlight is removed, when
                    // the mode is left.
                    mapFragment.doShowUserTimeeggsByUserid(-1);
                    mapFragment.doClearHighlight();
                }

                mFabAddTEG.setVisibility(View.VISIBLE);

                // 显示 ceter marker
                mapFragment.doSetCenterMarkerVisible(true);

                userFilterFragment.doClose();
            }

            // The container is hidden with INVISIBLE rather than GONE, so it keeps its place in
            // the layout.
            userFilterContainer.setVisibility(!isDialRingMode ? View.INVISIBLE : View.VISIBLE);
        }
    }
    //endregion

    //region inner class
    class GetTimeeggListListner implements JTArrayListCallbackListener {
        /**
         * Evaluated when the listener is constructed, which is right after initData_TegList
         * increments load_generation.
         */
        private final int generation = load_generation;

        @Override
        public void onFinish(ArrayList<Object> tegList, String userID) {
            if (generation != load_generation) {
                return;
            }
            // Each task adds its own markers as soon as it returns, so the map fills in
            // incrementally instead of waiting for all three.
            mapFragment.addTimeeggMarkers(tegList);
            doShowDiaRingButton(true);

            timeegg_account = timeegg_account + tegList.size();
            api_count++;
            // For example, after the my and public lists return, api_count is 2 and the spinner
            // stays. The following list brings it to 3, which hides the spinner and allows refresh
            // again.
            if (api_count >= API_Max_Count) {
                showProgress(false);
                enableReFlesh = true;
            }
            TextView debugV10 = (TextView) MainActivity.this.findViewById(R.id.debug_map_10);
            debugV10.setText("蛋总数（" + api_count + "）:" + timeegg_account);
        }

        @Override
        public void onCancelled(ArrayList<Object> tegList, String userID) {
            if (generation != load_generation) {
                return;
            }
            // A cancelled task still counts towards completion, so a failed task cannot leave the
            // spinner showing forever. The egg total is left unchanged.
            api_count++;
            if (api_count >= API_Max_Count) {
                showProgress(false);
                enableReFlesh = true;
            }
            TextView debugV10 = (TextView) MainActivity.this.findViewById(R.id.debug_map_10);
            if (debugV10 != null) {
                debugV10.setText("蛋总数（" + api_count + "）:" + timeegg_account);
            }
        }
    }

    /**
     * Handles the result of the app update check.
     */
    class CheckUpdateCallback implements JTCallbackListener {

        @Override
        public void onFinish(JTResponse response) {
            // Cleared first so that a new check can start even if handling this response throws.
            task_checkupdate = null;

            if (response.success) {
                // isUpdated defaults to true, so a response missing that key is treated as up to
                // date. An update is offered only when isUpdated is false and a download URL is
                // present.
                boolean isUpdated = Util.getBoolean(response.data, "isUpdated", true);
                final String strDownloadURL = Util.getString(response.data, "download_url", "");

                if (!isUpdated && !TextUtils.isEmpty(strDownloadURL)) {
                    // Sets the version count to 1 so that showBadge marks the check-update item
                    // and the drawer icon.
                    CurrentUser.setCountAPPVersion(1);

                    final DownloadAPKDialog dialog = new DownloadAPKDialog(MainActivity.this);
                    String versionMsg = MainActivity.this.getString(R.string.message_currentversion) + ":v" + Util.getVersionName(MainActivity.this);

                    dialog.setTitle(versionMsg);
                    dialog.setMessage(MainActivity.this.getString(R.string.message_needtoupdateapk));

                    // setting callbacks
                    dialog.show();
                    // The download starts only after checkForDownloadAPK grants permission. It
                    // uses the application context, so it does not depend on this activity staying
                    // alive.
                    dialog.setCallback(new DownloadAPKDialog.DownLoadCallBack() {
                        @Override
                        public void doDownLoad() {
                            permissionHandler = new PermissionHandler(MainActivity.this, new PermissionHandler.CallbackListener() {
                                @Override
                                public void onGranted() {
                                    DownloadAPKHandler.getInstance(GalaxyApplication.getContext()).doAPKDownload(strDownloadURL);
                                }
                            });
                            permissionHandler.checkForDownloadAPK();
                        }
                    });

                } else {
                    String strTitle = MainActivity.this.getString(R.string.message_currentversion) + " : v" + Util.getVersionName(MainActivity.this);

                    // When up to date, the version badge count is reset to 0 and a message shows
                    // the current version.
                    CurrentUser.setCountAPPVersion(0);
                    String appName = MainActivity.this.getString(R.string.app_name);
                    String latestVersion = appName + " " + MainActivity.this.getString(R.string.message_thelatestversion);
                    DialogUtil.showMessageAlert(MainActivity.this, latestVersion, strTitle);
                }
            } else {
                // A failed response is passed to the base class helper, and the badges are
                // refreshed either way.
                doSimpleResponse(response);
            }

            showBadge();
        }

        @Override
        public void onCancelled(JTResponse response) {
            // Clears the field so that the user can retry the update check after a cancellation.
            task_checkupdate = null;
        }
    }
    //endregion
}
