/*
 * Hosts the main screen. It only proceeds once the splash has been played and a user is logged in,
 * and then builds a navigation drawer, floating buttons and a single card fragment. onCreate wires
 * the views and starts the helper's event, timer and location work. It also registers local
 * broadcast receivers that refresh the message dot and the version dot, store the current city, or
 * restart the screen on logout; onDestroy unregisters them and stops the helper. onResume
 * re-checks login, refreshes the drawer header and fetches user stats into it. The create buttons
 * send anonymous users to login, and otherwise run a map permission check before opening an
 * editor.
 */
package com.cyrator.timeeggs.galaxy.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.ActivityCollector;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.common.Listener.OnNoDoubleClickListener;
import com.cyrator.timeeggs.galaxy.common.view.CounterFab;
import com.cyrator.timeeggs.galaxy.db.IMMessageDBHelper;
import com.cyrator.timeeggs.galaxy.home.fragment.DiscoveryCardviewFragment;
import com.cyrator.timeeggs.galaxy.mattmsg.IMUserListActivity;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.permission.PermissionHandler;
import com.cyrator.timeeggs.galaxy.settings.SettingsActivity;
import com.cyrator.timeeggs.galaxy.splash.SplashActivity;
import com.cyrator.timeeggs.galaxy.timeegg.NewCreatPhotoTimeggActivity;
import com.cyrator.timeeggs.galaxy.timeegg.NewCreatTimeggActivity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGCreateActivity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGeoLocation;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeMapegg;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.LoginActivity;
import com.cyrator.timeeggs.galaxy.user.UserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.UserTimeEggMapActivity;
import com.cyrator.timeeggs.galaxy.user.UserViewpagerMapActivity;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import org.json.JSONObject;

/**
 * Screen state lives in fields: the current fragment tag, the back-press flag, the receivers and
 * the stats request. These fields are shared between lifecycle callbacks and listeners.
 */
public class HomeActivity extends absBaseActivity {
    private static final String TAG = "HomeActivity";

    /**
     * Set by the first back press and cleared on every onResume; a second press while it is true
     * finishes all tracked activities.
     */
    private boolean pressTwiceExit = false;
    //目前只有瀑布流
    private final int mFramgmentContainer = R.id.fragment_container;
    // 非map的时候，用 card这个Tag保存
    private final String tag_card = "card";
    /**
     * Used when handlerFragment receives null and opened by onCreate; it equals tag_card, so
     * initFragment can build it.
     */
    private final String tag_default = tag_card;
    /**
     * Tag of the fragment now shown, null until the first handlerFragment call; used to hide that
     * fragment and to skip a switch to the same tag.
     */
    private String mCurrentFragmentTag = null;

    /**
     * Created in _onCreate_init_localBroadcast; it stays null when onCreate returns early, which
     * _onDestory_localBroadcast checks before unregistering.
     */
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver localReceiver_addressChanged;
    private BroadcastReceiver localReceiver_appVersionChecked;
    private BroadcastReceiver localReceiver_logout;
    /**
     * The two message receivers stay null for anonymous users, because registration stops before
     * reaching them.
     */
    private BroadcastReceiver localReceiver_sysmsg;
    private BroadcastReceiver localReceiver_immsg;

    /**
     * Message button; its dot reflects unread IM plus system messages.
     */
    private CounterFab mFabMsg;
    /**
     * Drawer button; its dot flags a stored app-version count of at least 1.
     */
    private CounterFab mFabDrawer;
    private View mFabAddEgg;

    private FloatingActionMenu mActionMenu;

    private DrawerLayout mDrawerLayout;

    private TextView mTvNavUsername;
    private ImageView mIvNavUsername;

    /**
     * Runs the start-up event, timer and location work; it is null when onCreate leaves early,
     * hence the null check in onDestroy.
     */
    private MainActivityHelper mainHelper;

    /**
     * Starts the screen without extras; onCreate decides whether it stays or sends the user
     * elsewhere.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Until the splash for this key is recorded as played, the splash is shown and this screen
        // closes without building any views.
        if (!CurrentDataInfo.getSplashPlayed("KEY_SPLASH_2018914")) {
            SplashActivity.startActivity(this);
            finish();
            return;
        }

        // 第一次进来，先自动登录一下
        CurrentUser.loginFromPref();
        // After login state is restored from preferences, a user who is still not logged in goes
        // to login, and this activity ends before setContentView.
        if (!CurrentUser.isLogin()) {
            LoginActivity.startActivity(this);
            finish();
            return;
        }

        setContentView(R.layout.activity_home);

        setFitSystemWindow(false);

        initDrawerLayout();

        // The helper is created and started before the fragment and receivers, in this fixed
        // order: event, timer, location.
        mainHelper = new MainActivityHelper(this);
        mainHelper.doStartEvent();
        mainHelper.doStartTimerTask();
        mainHelper.doStartLocation();

        mFabMsg = (CounterFab) findViewById(R.id.fab_msg);
        mFabMsg.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Anonymous users are sent to login instead of the chat list.
                if (CurrentUser.isAnonymous()) {
                    LoginActivity.startActivity(HomeActivity.this);
                } else {
                    IMUserListActivity.startActivity(mContext);
                }
            }
        });
        mFabDrawer = (CounterFab) findViewById(R.id.fab_drawer);
        mFabDrawer.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                toggleDrawer();
            }
        });

        _init_addTEGLayout();

        // Opens the card fragment; mCurrentFragmentTag is still null here, so nothing is hidden.
        handlerFragment(tag_default);
        // Receivers are registered last, after mainHelper exists, because the logout receiver
        // calls into it.
        _onCreate_init_localBroadcast();
    }

    /***
     * 初始化 侧边栏
     */
    private void initDrawerLayout() {
        // The drawer is looked up first, since the item, header and footer handlers all close or
        // use it.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The drawer closes for every item, even when the tap ends at the login screen.
                mDrawerLayout.closeDrawer(Gravity.START);
                // 匿名
                if (CurrentUser.isAnonymous()) {
                    LoginActivity.startActivity(HomeActivity.this);
                } else {
                    // Each item opens the current user's list with its own numeric mode; only the
                    // follow item uses the view-pager screen. Returning true marks the item as
                    // handled.
                    switch (item.getItemId()) {
                        //我的新鲜传记···
                        case R.id.item_public_egg:
                            UserTimeEggMapActivity.startActivity(mContext, CurrentUser.userID, 0);
                            break;
                        case R.id.item_private_egg:
                            UserTimeEggMapActivity.startActivity(mContext, CurrentUser.userID, 1);
                            break;
                        case R.id.item_nearby_egg:
                            UserTimeEggMapActivity.startActivity(mContext, CurrentUser.userID, 2);
                            break;

                        //我的收藏···
                        case R.id.item_follow_egg:
                            UserViewpagerMapActivity.startActivity(mContext, CurrentUser.userID, 3);
                            break;
                        case R.id.item_islike_egg:
                            UserTimeEggMapActivity.startActivity(mContext, CurrentUser.userID, 4);
                            break;
                        case R.id.item_comment_egg:
                            UserTimeEggMapActivity.startActivity(mContext, CurrentUser.userID, 5);
                            break;
                    }
                }

                return true;
            }
        });

        // Header views are kept in fields so onResume can refresh the name and avatar each time
        // the screen returns.
        View headerView = navigationView.getHeaderView(0);
        mTvNavUsername = (TextView) headerView.findViewById(R.id.nav_header_user_name);
        mIvNavUsername = (ImageView) headerView.findViewById(R.id.nav_header_user_image);

        // 点击用户名称，去用户页
        ConstraintLayout clTop = (ConstraintLayout) headerView.findViewById(R.id.nav_cl_header_user);
        clTop.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // For anonymous users, a tap on the header does nothing.
                if (!CurrentUser.isAnonymous()) {
                    UserProfileActivity.startActivity(mContext, CurrentUser.userID);
                }
            }
        });

        // 设置，点击后去设置页
        View footItem = findViewById(R.id.footer_item_setting);
        footItem.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Settings opens for any user, anonymous or not, and the drawer then closes.
                SettingsActivity.startActivity(mContext);
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        });

    }

    /**
     * Opens the start drawer when it is closed and closes it when it is open; used by the drawer
     * button.
     */
    public void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Collapses the flag into a count of 1 or 0, so the button only ever shows a dot and never a
     * real number; for example, five unread messages still show 1.
     */
    private void doUpdageDotFab(CounterFab fab, boolean isShow) {
        if (isShow) {
            fab.setCount(1);
        } else {
            fab.setCount(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);

        // Login is re-checked on every return, so a session lost while away ends this screen in
        // favour of the login screen.
        if (!CurrentUser.isLogin()) {
            startActivity(new Intent(HomeActivity.this, LoginActivity.class));
            finish();
            return;
        }
        // Resetting here means the double-back exit only counts presses made since the screen last
        // resumed.
        pressTwiceExit = false;
        // Passes the permissionHandler field, which the create buttons replace on each tap.
        mainHelper.showInfoFromOutside(permissionHandler);

        updateBadge();
        updateVersionBade();
        if(mTvNavUsername!=null) {
            mTvNavUsername.setText(CurrentUser.userName);
        }
        if(!CurrentUser.isAnonymous()) {
            if (mIvNavUsername != null) {
                MediaUtil.showAvart(mContext, CurrentUser.imgUrl, mIvNavUsername);
            }
            // Stats are fetched only for named users; for anonymous users the header counts are
            // left as they are.
            doGetUserStats(CurrentUser.userID);
        }
    }

    /**
     * Non-null while a stats request is running; doGetUserStats skips new requests until onFinish
     * or onCancelled clears it, so quick repeated resumes do not stack calls.
     */
    private UserBL.UserStatsTask task_stats = null;
    /**
     * Holds the last stats bean built from a successful response.
     */
    private JTTimeMapegg.StatsBean mUserStatsBean;

    private void doGetUserStats(int user_id) {
        if(task_stats ==null){
            task_stats = new UserBL.UserStatsTask(user_id);
            task_stats.setCallback(new JTCallbackListener() {
                @Override
                public void onFinish(JTResponse response) {
                    task_stats =null;
                    if(response.success){
                        // The counts sit under a stats object in the response data. When that
                        // object is missing, the bean keeps its own defaults and is still shown.
                        JSONObject data = Util.getJSONObject(response.data, "stats");
                        mUserStatsBean = new JTTimeMapegg.StatsBean();
                        if (data != null) {
                            // Each count falls back to 0 when its key is absent; for example, a
                            // stats object holding only city_no 3 shows 3 cities and 0 for the
                            // rest.
                            mUserStatsBean.setCountry_no(Util.getInt(data, "country_no", 0))
                                    .setCity_no(Util.getInt(data, "city_no", 0))
                                    .setPrivate_timeegg_no(Util.getInt(data, "private_timeegg_no", 0))
                                    .setPublic_timeegg_no(Util.getInt(data, "public_timeegg_no", 0));
                        }
                        // A failed response leaves the header unchanged.
                        doUpdateUserStatsInfo(mUserStatsBean);
                    }
                }

                @Override
                public void onCancelled(JTResponse response) {
                    task_stats =null;
                }
            });
            task_stats.execute((Void) null);

        }
    }

    /**
     * Looks up the header views again on every call instead of caching them; each count is turned
     * into text by concatenating it with an empty string.
     */
    private void doUpdateUserStatsInfo(JTTimeMapegg.StatsBean mStatsBean) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        TextView tegCount= (TextView) headerView.findViewById(R.id.count_timeegg);
        tegCount.setText(""+mStatsBean.getPublic_timeegg_no());

        TextView teg_privateCount= (TextView) headerView.findViewById(R.id.count_private_timeegg);
        teg_privateCount.setText(""+mStatsBean.getPrivate_timeegg_no());

        TextView contryCount= (TextView) headerView.findViewById(R.id.count_country);
        contryCount.setText(""+mStatsBean.getCountry_no());

        TextView cityCount= (TextView) headerView.findViewById(R.id.count_city);
        cityCount.setText(""+mStatsBean.getCity_no());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    protected void onDestroy() {

        // Receivers are unregistered before the helper is stopped. Both steps tolerate the
        // early-exit case, where onCreate never created them.
        _onDestory_localBroadcast();
        if (mainHelper != null) {
            mainHelper.doDestory();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The second press finishes every activity the collector tracks; the first press only sets
        // the flag and shows a toast.
        if (pressTwiceExit) {
            ActivityCollector.finishAll();
        } else {
            pressTwiceExit = true;

            Toast.makeText(this, getString(R.string.message_presstwicetoexit), Toast.LENGTH_SHORT).show();

        }
    }

    /***
     * @param newTag map/card ----
     */
    private void handlerFragment(String newTag) {
        // Switches the visible fragment by tag: it hides the current one and shows the target. The
        // target is added to the container on first use, so later switches reuse the same
        // instance.
        Log.d(TAG, "handlerFragment: " + newTag);
        // A null tag falls back to the default card tag.
        if (newTag == null) {
            // 默认卡片形式开始
            newTag = tag_default;
        }

        String currentTag = mCurrentFragmentTag;
        if (currentTag != null) {
            // Tags compare case-insensitively, so "CARD" and "card" count as the same and cause no
            // transaction.
            if (currentTag.equalsIgnoreCase(newTag)) {
                return;
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // 先隐藏当前的
        if (currentTag != null) {
            Fragment currentFragment = fm.findFragmentByTag(currentTag);
            if (currentFragment != null) {
                ft.hide(currentFragment);
            }
        }

        // A fragment already held by the manager under this tag is shown again rather than created
        // twice.
        Fragment targetFragment = fm.findFragmentByTag(newTag);
        if (targetFragment == null) {
            targetFragment = initFragment(newTag);
            // initFragment returns null for any tag other than card; in that case nothing is
            // added, but the tag is still recorded below.
            if (targetFragment != null) {
                ft.add(mFramgmentContainer, targetFragment, newTag);
                ft.show(targetFragment);
            }
        } else {
            ft.show(targetFragment);
        }

        // The transaction is committed asynchronously, but the tag is recorded right away, so a
        // repeat call for the same tag returns early.
        ft.commit();
        mCurrentFragmentTag = newTag;
    }

    /***
     * @param newTag map/card ----
     * @return fragment
     */
    private Fragment initFragment(String newTag) {
        // Only the card tag, compared case-insensitively, yields a fragment; any other tag returns
        // null.
        Fragment fragment = null;
        if (newTag.equalsIgnoreCase(tag_card)) {
            //card
            fragment = DiscoveryCardviewFragment.newInstance();
        }
        return fragment;
    }

    /**
     * Adds the unread IM count from the database to the system-message count kept on CurrentUser;
     * for example, 0 IM and 2 system messages give 2, so the message button shows its dot.
     */
    private void updateBadge() {
        // 消息列表的未读
        int msgImCount = IMMessageDBHelper.getUnreadMsg(-1);
        int msgSysCount = CurrentUser.getCountUnreadMsg();
        int allMsg = msgSysCount + msgImCount;
        doUpdageDotFab(mFabMsg, allMsg > 0);
    }

    /**
     * Reads the stored version count twice. A count of 1 or more turns on the drawer dot and shows
     * the msg view; a count of 0 clears the dot and hides the view.
     */
    private void updateVersionBade() {
        // 目前用于检测到新版本，起一个dot提醒下：
        doUpdageDotFab(mFabDrawer, CurrentDataInfo.getCountAPPVersion() >= 1);

        View view = findViewById(R.id.msg);
        // The lookup is null-checked, so a layout without this view causes no crash.
        if (view != null) {
            view.setVisibility(CurrentDataInfo.getCountAPPVersion() < 1 ? View.GONE : View.VISIBLE);
        }

    }

    private void _onCreate_init_localBroadcast() {
        // All receivers go through the in-process broadcast manager, so only broadcasts sent
        // through that manager reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        localReceiver_addressChanged = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The address arrives as a serializable extra. A missing address is ignored;
                // otherwise its city is stored as the current city.
                JTGeoLocation address = (JTGeoLocation) intent.getSerializableExtra("MyAddress");
                if (address != null) {
                    String currentCity = address.getCity();
                    Boolean checkResult = CurrentDataInfo.setCurrentCity(currentCity);
                    Log.d(TAG, "currentCity:" + currentCity);
                }
            }
        };
        localBroadcastManager.registerReceiver(localReceiver_addressChanged,
                JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.MYADDRESS_CHANGED"));


        localReceiver_appVersionChecked = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs after a version check, so the dots refresh without waiting for a resume.
                updateVersionBade();
            }
        };
        localBroadcastManager.registerReceiver(localReceiver_appVersionChecked,
                JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.APPVERSION_CHECKED"));

        localReceiver_logout = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On logout the helper clears its state first, and then this screen restarts
                // itself; the new instance's onCreate sends the logged-out user to login.
                mainHelper.doLogoutFromMainActivity();

                HomeActivity.this.finish();
                HomeActivity.startActivity(HomeActivity.this);
            }
        };
        localBroadcastManager.registerReceiver(localReceiver_logout,
                JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.LOGOUT"));

        // Anonymous users get no message receivers; their fields stay null, and the unregister
        // step relies on that.
        if (CurrentUser.isAnonymous()) {
            // 未登录的时候不监听消息
            return;
        }

        localReceiver_sysmsg = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both the system and the IM broadcasts recompute the combined badge from the
                // counts instead of adjusting it.
                updateBadge();
            }
        };
        localBroadcastManager.registerReceiver(localReceiver_sysmsg,
                JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.RECEIEVE_SYSMESSAG"));

        localReceiver_immsg = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBadge();
            }
        };
        localBroadcastManager.registerReceiver(localReceiver_immsg,
                JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.UPDATESTATUS_IMMESSAG"));

    }

    /**
     * Each receiver is unregistered only if it was created, which covers both the anonymous case
     * and an early exit from onCreate.
     */
    private void _onDestory_localBroadcast() {
        if (localBroadcastManager != null) {
            if (localReceiver_addressChanged != null) {
                localBroadcastManager.unregisterReceiver(localReceiver_addressChanged);
            }
            if (localReceiver_appVersionChecked != null) {
                localBroadcastManager.unregisterReceiver(localReceiver_appVersionChecked);
            }
            if (localReceiver_logout != null) {
                localBroadcastManager.unregisterReceiver(localReceiver_logout);
            }

            if (localReceiver_sysmsg != null) {
                localBroadcastManager.unregisterReceiver(localReceiver_sysmsg);
            }
            if (localReceiver_immsg != null) {
                localBroadcastManager.unregisterReceiver(localReceiver_immsg);
            }
        }
    }

    private void _init_addTEGLayout() {
        // This add button opens the generic creator; it uses a plain click listener, while the
        // menu items use the no-double-click listener.
        View mFabAdd = findViewById(R.id.fab_add);
        mFabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //匿名者
                if (CurrentUser.isAnonymous()) {
                    LoginActivity.startActivity(HomeActivity.this);
                } else {
                    // A new PermissionHandler replaces the field on every tap; the creator opens
                    // only from onGranted, after the map permission check passes.
                    permissionHandler = new PermissionHandler(HomeActivity.this, new PermissionHandler.CallbackListener() {
                        @Override
                        public void onGranted() {
                            doGotoCreateTEG();
                        }
                    });
                    permissionHandler.checkForMap();
                }
            }
        });

        mFabAddEgg = findViewById(R.id.fab_add_egg);
        mFabAddEgg.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                //匿名者<不建议再发布时光蛋>
                if (CurrentUser.isAnonymous()) {
                    LoginActivity.startActivity(HomeActivity.this);
                } else {
                    // Once permission is granted, this builds an empty time egg, stamps it with
                    // the current user's id and opens the photo editor.
                    permissionHandler = new PermissionHandler(mContext, new PermissionHandler.CallbackListener() {
                        @Override
                        public void onGranted() {
                            JTTimeegg newTimeegg = MainActivityHelper.getEmptyNewTimeegg();
                            newTimeegg.setUser_id(CurrentUser.userID);
                            NewCreatPhotoTimeggActivity.startActivity(mContext, newTimeegg);
                        }
                    });
                    permissionHandler.checkForMap();
                }
                // The menu closes without animation, whether the tap led to login or to the
                // permission check.
                mActionMenu.close(false);
            }
        });

        mActionMenu = (FloatingActionMenu) findViewById(R.id.fab_add_menu);

        findViewById(R.id.fab_new_egg).setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                //匿名者<不建议再发布时光蛋>
                if (CurrentUser.isAnonymous()) {
                    LoginActivity.startActivity(HomeActivity.this);
                } else {
                    // Same flow as the photo item, but it opens the text editor.
                    permissionHandler = new PermissionHandler(mContext, new PermissionHandler.CallbackListener() {
                        @Override
                        public void onGranted() {
                            JTTimeegg newTimeegg = MainActivityHelper.getEmptyNewTimeegg();
                            newTimeegg.setUser_id(CurrentUser.userID);
                            NewCreatTimeggActivity.startActivity(mContext, newTimeegg);
                        }
                    });
                    permissionHandler.checkForMap();
                }
                mActionMenu.close(false);
            }
        });
    }

    /**
     * Opens the creator with an empty time egg from the helper; no user id is set on it here.
     */
    private void doGotoCreateTEG() {
        TEGCreateActivity.startActivity(HomeActivity.this, MainActivityHelper.getEmptyNewTimeegg());
    }
}
