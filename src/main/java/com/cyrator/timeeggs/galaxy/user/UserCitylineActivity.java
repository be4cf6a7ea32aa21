/*
 * Shows one user's timeeggs grouped by the cities they were placed in, opened from a single
 * timeegg passed in the intent. onCreate builds the owner from that timeegg and starts three
 * background loads: profile counts, the timeegg list and an access token. The list callback groups
 * timeeggs by city into ownerCityNameList, ownerCityList and cityTimeeggList, then hands them to
 * the drag strip and the earth fragment. Dragging to a city fills the horizontal list with that
 * city's timeeggs and turns the earth to it. Follow toggles update CurrentUser and the follower
 * count at once, then undo the change if the server call fails.
 */
package com.cyrator.timeeggs.galaxy.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.Guidance;
import com.cyrator.timeeggs.galaxy.common.fragment.CityLineEarthFragment;
import com.cyrator.timeeggs.galaxy.common.view.CitylineDragView;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.adapter.TimeeggAdapter;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTCity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTCityTimeegg;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Task fields double as "in flight" flags: each initData_ method only starts a task while its
 * field is null, and each callback nulls the field again.
 */
public class UserCitylineActivity extends absBaseActivity {
    private final static String TAG = "UserCitylineActivity";

    /**
     * The timeegg that opened this screen; its city picks the starting city and its access token
     * picks the starting item in the list.
     */
    private JTTimeegg mTimeegg;
    /**
     * Owner of mTimeegg, first built from the timeegg's own fields and later filled in by the
     * settings and token callbacks.
     */
    private JTUser mOwner;

    private ImageButton btnCityLine;
    private Button btnEditProfile;
    private ImageButton btnFollow;
    private CityLineEarthFragment citylineEarthFragment;
    private ConstraintLayout earthContainer;
    private CitylineDragView mCityDragContainer;
    private View mCityDragContainerBG;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView tegListView;
    private TimeeggAdapter timeeggAdapter;
    private ImageView userImgView;
    private TextView viewCountCities;
    private TextView viewCountFollowers;
    private TextView viewCountFollowings;
    private TextView viewCountMeetCitiesMsg;
    private TextView viewCountMyTimeeggs;
    private View viewFollowers;
    private View viewFollowings;

    /**
     * Set to false once by the layout check in onCreate, so later calls to showIsFollowingInView
     * never reveal a button that does not fit.
     */
    private boolean isShowBtnFollow = true;

    private String mToken = ""; //token of mTimeeg
    /**
     * Counts are kept as the strings returned by the server and parsed with Integer.valueOf when
     * shown, so they must hold decimal digits.
     */
    private String countTimeeggs = "0";
    private String countCities = "0";
    private String countFollower = "0";
    private String countFollowing = "0";
    /**
     * Follower count as an int so follow toggles can add or subtract one without waiting for the
     * server.
     */
    private int intCountFollower = 0;
    private TimeeggBL.GetATimeeggTask mGetATimeeggTask = null;
    private TimeeggBL.GetUserTimeEggListTask mGetUserTimeEggListTask = null;
    private TimeeggBL.GetMyTimeEggListTask mGetMyTimeEggListTask = null;
    private UserBL.GetUserSettingsTask mGetUserSettingsTask = null;
    private UserBL.UpdateFollowingTask mUpdateFollowingTask = null;
    private UserBL.GetUserAccessTokenTask mGetUserAccessTokenTask = null;

    private ActionBar actionBar;
    /**
     * When true, initData_TEGList skips showing the progress bar; both list callbacks reset it.
     */
    private boolean isRefresh = false;
    /**
     * City names in the order first met while grouping, which fixes the index used by the drag
     * strip, showCityTEGList and doEarthGotoCity.
     */
    private List<String> ownerCityNameList = new ArrayList<>();
    /**
     * Same cities keyed by name, holding first and last dates and a location for the earth view.
     */
    private HashMap<String, JTCity> ownerCityList = new HashMap<>();
    private JTCityTimeegg cityTimeeggList = new JTCityTimeegg();
    /**
     * Index of the city shown in the list; -1 means none yet, which makes the next showCityTEGList
     * scroll to mTimeegg instead of to the first item.
     */
    private int mCurrentCityIndex = -1;
    /**
     * Gates both the access token fetch and the earth menu item.
     */
    private boolean enableShareEarthToSNS = true;

    /**
     * Puts the timeegg in the intent as a Serializable extra, which onCreate reads back.
     * FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity start this screen.
     */
    public static void startActivity(Context context, JTTimeegg aTimeegg) {
        Intent intent = new Intent(context, UserCitylineActivity.class);
        intent.putExtra("Timeegg", aTimeegg);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_cityline);

        mTimeegg = (JTTimeegg) this.getIntent().getSerializableExtra("Timeegg");
        if (null != mTimeegg) {
            // An empty city is replaced by the "unknown" string so it matches the name the list
            // callback gives to timeeggs without a city.
            mToken = mTimeegg.getAccess_token();
            Log.d(TAG, "onCreate: teg.token " + mToken);
            int userid = mTimeegg.getUser_id();
            mOwner = new JTUser(userid, mTimeegg.getUsername(), mTimeegg.getImg_url());
            if (TextUtils.isEmpty(mTimeegg.getCity())) {
                String cityname_Unknown = getString(R.string.message_unknown);
                mTimeegg.setCity(cityname_Unknown);
            }
            UMENGUtil.onEventByUMENG_UCityLineViewCount(this, "" + userid);
        }

        mProgressView = (ProgressBar) findViewById(R.id.simple_progress);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }


        // The photo is a square 20% of the screen width; tapping it opens the owner's profile, so
        // it relies on mOwner being set.
        userImgView = (ImageView) findViewById(R.id.owner_photo);
        ViewGroup.LayoutParams params_UserImage = userImgView.getLayoutParams();
        params_UserImage.width = DialogUtil.getScreenWidth(this, 0.2f);
        params_UserImage.height = params_UserImage.width;
        userImgView.setLayoutParams(params_UserImage);
        userImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileActivity.startActivity(UserCitylineActivity.this, mOwner.getUser_id());
            }
        });

        viewCountMyTimeeggs = (TextView) findViewById(R.id.count_mytimeeggs);
        viewCountMyTimeeggs.setTextColor(getResources().getColor(R.color.pick_white));

        TextView viewTxtCountMytimeeggs = (TextView) findViewById(R.id.txt_count_mytimeeggs);
        viewTxtCountMytimeeggs.setTextColor(getResources().getColor(R.color.pick_white));

        viewCountCities = (TextView) findViewById(R.id.count_cities);
        viewCountCities.setText(countCities + "");
        viewCountCities.setTextColor(getResources().getColor(R.color.pick_white));

        TextView viewTxtCountCityies = (TextView) findViewById(R.id.txt_count_cities);
        viewTxtCountCityies.setTextColor(getResources().getColor(R.color.pick_white));

        viewCountFollowers = (TextView) findViewById(R.id.count_followers);
        viewFollowers = findViewById(R.id.count_followers_view);
        // Follower and following areas, the follow button and edit profile start hidden;
        // showDataInView and the callbacks decide what appears.
        viewFollowers.setVisibility(View.GONE);
        viewCountFollowings = (TextView) findViewById(R.id.count_followings);
        viewFollowings = findViewById(R.id.count_followings_view);
        viewFollowings.setVisibility(View.GONE);

        btnFollow = (ImageButton) findViewById(R.id.button_follow);
        btnFollow.setVisibility(View.GONE);

        final View owner_layout = findViewById(R.id.owner_layout);

        // hide the follow button when the owner area is too small to fit it below the photo
        btnFollow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int layoutHeigh = owner_layout.getHeight();
                if (layoutHeigh <= userImgView.getHeight() + btnFollow.getHeight()) {
                    isShowBtnFollow = false;
                    btnFollow.setVisibility(View.GONE);
                }
                // Removing the listener here makes the size check run on the first layout pass
                // only.
                btnFollow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        btnEditProfile = (Button) findViewById(R.id.button_editprofile);
        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent_EP = new Intent(UserCitylineActivity.this, EditUserProfileActivity.class);
                startActivity(intent_EP);
            }
        });
        btnEditProfile.setVisibility(View.GONE);

        // Pull-to-refresh is turned off and the layout is only sized: its height is 70% of the
        // screen width, matching the guide view below.
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.teg_list_refresh);
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setEnabled(false);
        ViewGroup.LayoutParams params = mRefreshLayout.getLayoutParams();
        params.height = DialogUtil.getScreenWidth(this, 0.7f);
        mRefreshLayout.setLayoutParams(params);

        View right_city_backgroudview = findViewById(R.id.right_city_backgroudview);
        ViewGroup.LayoutParams params_right = right_city_backgroudview.getLayoutParams();
        params_right.width = DialogUtil.getScreenWidth(this, 0.2f);
        right_city_backgroudview.setLayoutParams(params_right);

        View left_city_backgroudview = findViewById(R.id.left_city_backgroudview);
        ViewGroup.LayoutParams params_left = left_city_backgroudview.getLayoutParams();
        params_left.width = DialogUtil.getScreenWidth(this, 0.2f);
        left_city_backgroudview.setLayoutParams(params_left);


        View guideView = findViewById(R.id.blurlayout4);
        ViewGroup.LayoutParams params_guideView = guideView.getLayoutParams();
        params_guideView.height = DialogUtil.getScreenWidth(this, 0.7f);
        guideView.setLayoutParams(params_guideView);

        tegListView = (RecyclerView) findViewById(R.id.timeegg_list_view_recycler);
        mLayoutManager = new LinearLayoutManager(this);
        // Horizontal list, so scrollToPositionWithOffset in showCityTEGList moves items sideways.
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tegListView.setLayoutManager(mLayoutManager);

        timeeggAdapter = new TimeeggAdapter(this, R.layout.item_timeegg_h, new ArrayList<JTTimeegg>());
        timeeggAdapter.setOnItemClickLitener(new TimeeggAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                List<JTTimeegg> datalist = timeeggAdapter.getDataList();
                // The position is checked against the adapter's current list, which
                // showCityTEGList clears and refills on each city change.
                if (position < datalist.size()) {
                    JTTimeegg item = datalist.get(position);
                    TEGDetailActivity.startActivity(UserCitylineActivity.this, item);
                }

            }
        });
        tegListView.setAdapter(timeeggAdapter);
        tegListView.setItemAnimator(new DefaultItemAnimator());

        viewCountMeetCitiesMsg = (TextView) findViewById(R.id.user_meet_citycount_msg);
        viewCountMeetCitiesMsg.setText("");

        mCityDragContainerBG = (View) findViewById(R.id.dragview_container_cities_bg);
        mCityDragContainerBG.setVisibility(View.GONE);
        mCityDragContainer = (CitylineDragView) findViewById(R.id.dragview_container_cities);
        mCityDragContainer.setVisibility(View.GONE);
        mCityDragContainer.setContext(this);
        // The drag strip reports the chosen index. showCityTEGList stores it in mCurrentCityIndex
        // only when it is in range, so the earth turns to that city or, for an out-of-range index,
        // stays at the last valid one.
        mCityDragContainer.setCallback(new CitylineDragView.CallBack() {

            @Override
            public void changeTo(int index) {
                showCityTEGList(index);
                doEarthGotoCity(mCurrentCityIndex);
                UMENGUtil.onEventByUMENT_DRAGECITYLINE(UserCitylineActivity.this);
            }
        });

        btnCityLine = (ImageButton) findViewById(R.id.button_sharecityline);
        btnCityLine.setVisibility(View.GONE);

        earthContainer = (ConstraintLayout) findViewById(R.id.earth_container);
        earthContainer.setVisibility(View.VISIBLE);
        citylineEarthFragment = CityLineEarthFragment.newInstance();
        // The earth fragment is created empty; the list callback gives it the cities through
        // setCities and then moves it with doEarthGotoCity.
        replaceFragment(R.id.earth_fragment_container, citylineEarthFragment);


        // All three loads depend on the owner id, so without a timeegg in the intent the screen
        // keeps its empty defaults.
        if (null != mOwner) {
            initData_UserSetting(mOwner.getUser_id());
            initData_TEGList(mOwner.getUser_id());
            initData_UserToken(mOwner.getUser_id());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on every resume picks up follow changes in CurrentUser made on other screens,
        // such as the profile opened from the photo.
        showDataInView();
        UMENGUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Each task still running is cancelled before the adapter's own cleanup and the superclass
        // teardown.
        if (mGetATimeeggTask != null && !mGetATimeeggTask.isCancelled()) {
            mGetATimeeggTask.cancel(true);
        }
        if (mGetUserAccessTokenTask != null && !mGetUserAccessTokenTask.isCancelled()) {
            mGetUserAccessTokenTask.cancel(true);
        }
        if (mGetUserSettingsTask != null && !mGetUserSettingsTask.isCancelled()) {
            mGetUserSettingsTask.cancel(true);
        }
        if (mUpdateFollowingTask != null && !mUpdateFollowingTask.isCancelled()) {
            mUpdateFollowingTask.cancel(true);
        }
        if (mGetUserTimeEggListTask != null && !mGetUserTimeEggListTask.isCancelled()) {
            mGetUserTimeEggListTask.cancel(true);
        }
        if (mGetMyTimeEggListTask != null && !mGetMyTimeEggListTask.isCancelled()) {
            mGetMyTimeEggListTask.cancel(true);
        }

        if (timeeggAdapter != null) {
            timeeggAdapter.OnDestory();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_usercityline_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retval;

        // With no owner, the menu is left as the superclass prepares it; otherwise each known item
        // is shown or hidden below.
        if (mOwner == null) {
            retval = super.onPrepareOptionsMenu(menu);
        } else {
            super.onPrepareOptionsMenu(menu);
            retval = true;

            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                switch (menuItem.getItemId()) {
                    case R.id.nav_btn_follow:
                        // The follow item starts hidden and appears only for a signed-in viewer
                        // looking at someone else. Its title then shows the action the next tap
                        // will take.
                        menuItem.setEnabled(false);
                        menuItem.setVisible(false);
                        if (mOwner != null && CurrentUser.isAnonymous() == false) {
                            int userid = mOwner.getUser_id();
                            boolean isSelf = (CurrentUser.userID == userid) ? true : false;
                            menuItem.setEnabled(!isSelf);
                            menuItem.setVisible(!isSelf);


                            if (CurrentUser.isFollowing(userid)) {
                                menuItem.setTitle(getString(R.string.action_unfollow));
                            } else {
                                menuItem.setTitle(getString(R.string.action_follow));
                            }
                        }

                        break;
                    case R.id.nav_usercityline_earth_show:
                        boolean isShowMenu = false;
                        // The earth item needs the owner's access token, which comes from the
                        // token task. Its callback calls invalidateOptionsMenu so this check runs
                        // again once the token is known.
                        if (enableShareEarthToSNS) {
                            if (!TextUtils.isEmpty(mOwner.getAccesstoken())) {
                                isShowMenu = true;
                            } else {
                                isShowMenu = false;
                            }
                        } else {
                            isShowMenu = false;
                        }
                        menuItem.setEnabled(isShowMenu);
                        menuItem.setVisible(isShowMenu);
                        break;
                }
            }
        }
        return retval;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;
        switch (item.getItemId()) {
            case R.id.nav_btn_follow:
                if (mOwner != null) {
                    // Toggles the follow state the same way as the follow button, then lets the
                    // superclass handle the item too.
                    doUpdateFollowing(mOwner.getUser_id());
                }
                retval = super.onOptionsItemSelected(item);
                break;
            case R.id.nav_usercityline_earth_show:
                if (mOwner != null) {
                    // If the owner has no city list yet, the names gathered by the list callback
                    // are attached before the owner is passed on.
                    if (mOwner.getCityCount() <= 0) {
                        mOwner.setCityNameList(ownerCityNameList);
                    }
                    UserCitylineEarthActivity.startActivity(this, mOwner);
                }
                retval = true;
                break;

            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    /**
     * Loads one timeegg by its access token; its listener then starts the same three loads as
     * onCreate for that timeegg's owner. It shows the progress bar until the listener runs.
     */
    private void initData_tegDetail(String token) {
        Log.d(TAG, "initData_tegDetail: token:" + token);

        if (mGetATimeeggTask == null) {
            showProgress(true);
            mGetATimeeggTask = new TimeeggBL.GetATimeeggTask(token);
            mGetATimeeggTask.setCallback(new GetATimeeggListener());
            mGetATimeeggTask.execute((Void) null);
        }
    }

    /**
     * Fetches the owner's access token, which decides whether the earth menu item is shown.
     */
    private void initData_UserToken(int userid) {
        if (enableShareEarthToSNS) {
            if (mGetUserAccessTokenTask == null) {
                mGetUserAccessTokenTask = new UserBL.GetUserAccessTokenTask(userid);
                mGetUserAccessTokenTask.setCallback(new UserAccessTokenUserBLListner());
                mGetUserAccessTokenTask.execute((Void) null);

            }
        }
    }

    /**
     * Loads the owner's name, image and the three counts; the progress bar stays until another
     * callback hides it.
     */
    private void initData_UserSetting(int userid) {
        if (mGetUserSettingsTask == null) {
            showProgress(true);
            mGetUserSettingsTask = new UserBL.GetUserSettingsTask(userid);
            mGetUserSettingsTask.setCallback(new UserSettingUserBLListner());
            mGetUserSettingsTask.execute((Void) null);
        }
    }

    /**
     * Only one list load runs at a time, whichever of the two task fields is set. Viewing your own
     * page uses GetMyTimeEggListTask and anyone else's uses GetUserTimeEggListTask, but both
     * report to the same listener. A call made while a load is pending only clears isRefresh.
     */
    private void initData_TEGList(int userid) {
        if (mGetUserTimeEggListTask == null && mGetMyTimeEggListTask == null) {
            if (!isRefresh) {
                showProgress(true);
            }
            if (CurrentUser.userID == userid) {
                mGetMyTimeEggListTask = new TimeeggBL.GetMyTimeEggListTask(userid);
                mGetMyTimeEggListTask.setCallback(new GetUserTimeeggListListener());
                mGetMyTimeEggListTask.execute((Void) null);
            } else {
                mGetUserTimeEggListTask = new TimeeggBL.GetUserTimeEggListTask(userid);
                mGetUserTimeEggListTask.setCallback(new GetUserTimeeggListListener());
                mGetUserTimeEggListTask.execute((Void) null);
            }

        } else {
            isRefresh = false;
        }
    }


    /**
     * Draws the counts and owner details, then the parts that depend on the owner id. It is called
     * from onResume and after the settings load.
     */
    private void showDataInView() {
        showOwnerInfoInView();
        showCityCountInView();
        if (null != mOwner) {
            showIsFollowingInView(mOwner.getUser_id());
            showEditProfileInView(mOwner.getUser_id());
            showMeetCount(mOwner.getUser_id());
        }
    }


    /**
     * Counts of 1000 or more are capped in the text: 999 shows as "999", 1000 as "999+". The
     * follower count uses the int field so follow toggles show up here.
     */
    private void showOwnerInfoInView() {
        String strCountTimeeggs = countTimeeggs;
        if (Integer.valueOf(strCountTimeeggs) >= 1000) {
            strCountTimeeggs = "999+";
        }
        viewCountMyTimeeggs.setText(strCountTimeeggs);

        String strCountFollower = intCountFollower + "";
        if (intCountFollower >= 1000) {
            strCountFollower = "999+";
        }
        viewCountFollowers.setText(strCountFollower);

        String strCountFollowing = countFollowing;
        if (Integer.valueOf(countFollowing) >= 1000) {
            strCountFollowing = "999+";
        }
        viewCountFollowings.setText(strCountFollowing);

        // Click handlers are set only when there is an owner, because each one reads mOwner's id
        // when tapped.
        if (null == mOwner) {
            viewFollowers.setOnClickListener(null);
            viewFollowings.setOnClickListener(null);
            btnFollow.setOnClickListener(null);
        } else {
            if (viewFollowers != null) {
                viewFollowers.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserListActivity.startActivity(UserCitylineActivity.this, mOwner.getUser_id(), "followers");
                    }
                });
            }
            if (viewFollowings != null) {
                viewFollowings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserListActivity.startActivity(UserCitylineActivity.this, mOwner.getUser_id(), "followings");
                    }
                });
            }
            if (btnFollow != null) {
                btnFollow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        doUpdateFollowing(mOwner.getUser_id());
                    }
                });
            }
            if (actionBar != null) {
                actionBar.setTitle(mOwner.getUsername());
            }

            MediaUtil.showAvart(this, mOwner.getUseravart(), userImgView);
        }
    }

    /**
     * Cities cap at a lower limit than the other counts: 99 shows as "99", 100 as "99+".
     */
    private void showCityCountInView() {
        String strCountCities = countCities;
        if (Integer.valueOf(strCountCities) >= 100) {
            strCountCities = "99+";
        }
        viewCountCities.setText(strCountCities + "");
    }

    private void showIsFollowingInView(int userid) {
        // Asks Android to run onPrepareOptionsMenu again so the follow item's title matches the
        // new state.
        invalidateOptionsMenu();

        // The follow button stays hidden for anonymous viewers and on your own page. Otherwise it
        // is visible only if it fit in the layout, and its image shows whether you follow this
        // user.
        if (CurrentUser.isAnonymous()) {
            btnFollow.setVisibility(View.GONE);
        } else if (CurrentUser.userID == userid) {
            btnFollow.setVisibility(View.GONE);
        } else {
            if (isShowBtnFollow) {
                btnFollow.setVisibility(View.VISIBLE);
            } else {
                btnFollow.setVisibility(View.GONE);
            }
            if (CurrentUser.isFollowing(userid)) {
                btnFollow.setImageResource(R.drawable.followed);
            } else {
                btnFollow.setImageResource(R.drawable.followed_un);
            }
        }
    }

    private void showEditProfileInView(int userid) {
        btnEditProfile.setVisibility(View.GONE);
    }

    /**
     * Builds the message about cities you share with this owner, or about your own cities when
     * viewing yourself, and highlights the count. The span covers the first place the count's
     * digits appear in the formatted text. For example, a count of 3 formatted into a message
     * highlights the first "3", and a count of 12 highlights the two characters "12".
     */
    private void showMeetCount(int userID) {
        List<String> meetCityList = getMeetCityNameList(ownerCityNameList);
        Log.d(TAG, "showMeetCount: CurrentUser.userID" + CurrentUser.userID);
        String strFormat;
        if (userID == CurrentUser.userID) {
            strFormat = getString(R.string.message_meetincity_yourcities);
        } else {
            strFormat = getString(R.string.message_meetincity_withothers);
        }
        String msgMeetCities = String.format(strFormat, meetCityList.size());
        String strCount = meetCityList.size() + "";
        int startIndex = msgMeetCities.indexOf(strCount);
        int endIndex = startIndex + strCount.length();
        SpannableStringBuilder spannable = new SpannableStringBuilder(msgMeetCities);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);       // 粗体
        // AbsoluteSizeSpan with one argument takes pixels, so the count is drawn at 96 px whatever
        // the screen density.
        spannable.setSpan(new AbsoluteSizeSpan(16 * 6), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewCountMeetCitiesMsg.setText(spannable);
        viewCountMeetCitiesMsg.setTextColor(getResources().getColor(R.color.pick_white));
    }

    /**
     * Only one follow update runs at a time: taps while mUpdateFollowingTask is set are ignored,
     * and the field is cleared in onFinish. isFollowing is the new state, the opposite of the
     * current one. For example, not following with 10 followers becomes following with 11 before
     * the request is sent.
     */
    private void doUpdateFollowing(final int userid) {
        if (mUpdateFollowingTask == null) {
            boolean isFollowing = CurrentUser.isFollowing(userid) ? false : true;
            if (isFollowing) {
                CurrentUser.addFollowing(userid);
                intCountFollower++;
            } else {
                CurrentUser.removeFollowing(userid);
                intCountFollower--;
            }

            showIsFollowingInView(userid);
            showOwnerInfoInView();
            mUpdateFollowingTask = new UserBL.UpdateFollowingTask(CurrentUser.userID, userid, isFollowing);
            mUpdateFollowingTask.setCallback(new JTCallbackListener() {
                @Override
                public void onFinish(JTResponse response) {
                    mUpdateFollowingTask = null;
                    doSimpleResponse(response);

                    // revert the optimistic change when the server rejected it
                    if (response.success != true) {
                        // Undoes the change by toggling again from the current CurrentUser state:
                        // following with 11 goes back to not following with 10.
                        boolean isFollowing = CurrentUser.isFollowing(userid) ? false : true;
                        if (isFollowing) {
                            CurrentUser.addFollowing(userid);
                            intCountFollower++;
                        } else {
                            CurrentUser.removeFollowing(userid);
                            intCountFollower--;
                        }

                        showIsFollowingInView(userid);
                        showOwnerInfoInView();
                    }
                }

                @Override
                public void onCancelled(JTResponse response) {

                }
            });
            mUpdateFollowingTask.execute((Void) null);
        }
    }

    /**
     * Shows the drag strip with the owner's cities and the ones shared with the viewer, starting
     * at currentCityIndex. It then refreshes the shared-city message and sets the city count from
     * the grouped names. The shared list stays empty on your own page.
     */
    private void _showCityAndTEGsInView(int currentCityIndex) {
        Guidance.showGuide(this);
        List<String> meetCityNameList = new ArrayList<>();

        if (mOwner != null && CurrentUser.userID != mOwner.getUser_id()) {
            meetCityNameList = getMeetCityNameList(ownerCityNameList);
        }

        mCityDragContainerBG.setVisibility(View.VISIBLE);
        mCityDragContainer.setVisibility(View.VISIBLE);
        mCityDragContainer.setData(ownerCityNameList, meetCityNameList, ownerCityList, currentCityIndex);

        if (mOwner != null) {
            showMeetCount(mOwner.getUser_id());
        }
        countCities = ownerCityNameList.size() + "";
        showCityCountInView();
    }

    /**
     * Returns an empty list when the owner has no cities. On your own page it returns
     * CurrentUser's whole city list. Otherwise it returns the owner's cities that CurrentUser also
     * has, leaving out the "unknown" name compared without case. For example, owner [A, B,
     * unknown] with your cities [B, unknown] gives [B]. mOwner must be set before this is called.
     */
    private List<String> getMeetCityNameList(List<String> cityNameList) {
        List<String> meetcityNameList = new ArrayList<>();
        meetcityNameList.clear();
        if (cityNameList.size() > 0) {
            if (CurrentUser.userID == mOwner.getUser_id()) {
                meetcityNameList = CurrentUser.getCityList();
            } else {
                String cityname_Unknown = getString(R.string.message_unknown);
                for (int i = 0; i < cityNameList.size(); i++) {
                    String cityname = cityNameList.get(i);
                    if (CurrentUser.containCity(cityname) && !cityname.equalsIgnoreCase(cityname_Unknown)) {
                        meetcityNameList.add(cityname);
                    }
                }
            }
        }
        return meetcityNameList;
    }

    /**
     * Refills the adapter with the timeeggs of the city at cityIndex and scrolls so the chosen
     * item sits 10% of the screen width from the left. Indexes outside ownerCityNameList are
     * ignored, leaving the list and mCurrentCityIndex unchanged.
     */
    private void showCityTEGList(int cityIndex) {
        if (cityIndex >= 0 && cityIndex < ownerCityNameList.size()) {
            boolean isFirst = false;
            int aTEGIndex = 0;

            if (mCurrentCityIndex < 0) {
                isFirst = true;
            }

            if (timeeggAdapter != null) {
                timeeggAdapter.clearData();
            }

            String cityname = ownerCityNameList.get(cityIndex);
            ArrayList<JTTimeegg> tegList = cityTimeeggList.getTimeeggList(cityname);

            for (int i = 0; i < tegList.size(); i++) {
                if (timeeggAdapter != null) {
                    JTTimeegg timeegg = tegList.get(i);
                    timeeggAdapter.addData(i, timeegg);
                    // Only the first fill searches for mTimeegg by access token. If it is the
                    // third item, the list scrolls to position 2; later city changes always scroll
                    // to position 0.
                    if (isFirst) {
                        if (timeegg.getAccess_token().equals(mTimeegg.getAccess_token())) {
                            aTEGIndex = i;
                        }
                    }
                }
            }


            if (!isFirst) {
                aTEGIndex = 0;
            }
            int offset = DialogUtil.getScreenWidth(this, 0.1f);


            // Stored before the scroll and before changeTo calls doEarthGotoCity, which reads this
            // field.
            mCurrentCityIndex = cityIndex;
            mLayoutManager.scrollToPositionWithOffset(aTEGIndex, offset);

        }
    }

    /**
     * Looks up the city by name at cityIndex and turns the earth to its location. It does nothing
     * for an index out of range or a name with no JTCity entry.
     */
    private void doEarthGotoCity(int cityIndex) {
        if (null != citylineEarthFragment) {
            Log.d(TAG, "doEarthGotoCity: " + cityIndex);

            if (cityIndex >= 0 && cityIndex < ownerCityNameList.size()) {
                String cityname = ownerCityNameList.get(cityIndex);
                Log.d(TAG, "doEarthGotoCity:cityname: " + cityname);

                JTCity city = ownerCityList.get(cityname);
                if (null != city) {
                    Location location = city.getLocation();

                    // the earth view expects WGS-84 coordinates
                    Location gps84_Location = GPSUtil.gcj02_To_Gps84(location);
                    citylineEarthFragment.gotoCityByGPS(gps84_Location);

                }
            }

        }
    }

    /**
     * Replaces mTimeegg with the loaded one on success, filling an empty city with "unknown".
     * Whenever a timeegg is at hand, even after a failed load, it then starts the three owner
     * loads. A success with no data returns early, and those loads are not started.
     */
    class GetATimeeggListener implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse response) {
            mGetATimeeggTask = null;
            showProgress(false);
            if (response.success == true) {
                if (response.data == null) {
                    return;
                }
                JTTimeegg teg = new JTTimeegg(response.data);
                if (null != teg) {
                    mTimeegg = teg;
                    mToken = mTimeegg.getAccess_token();
                    String cityname = mTimeegg.getCity();
                    if (TextUtils.isEmpty(cityname)) {
                        String cityname_Unknown = getString(R.string.message_unknown);
                        mTimeegg.setCity(cityname_Unknown);
                    }
                    Log.d(TAG, "GetATimeeggListener-toke:" + mToken);
                }
            }

            if (null != mTimeegg) {
                int userid = mTimeegg.getUser_id();
                initData_UserSetting(userid);
                initData_TEGList(userid);
                initData_UserToken(userid);
            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            mGetATimeeggTask = null;
            showProgress(false);
        }
    }

    /**
     * Receives the list from either list task, so it clears both task fields.
     */
    class GetUserTimeeggListListener implements JTArrayListCallbackListener {

        @Override
        public void onFinish(ArrayList<Object> list, String userID) {
            mGetUserTimeEggListTask = null;
            mGetMyTimeEggListTask = null;
            isRefresh = false;
            showProgress(isRefresh);

            Log.d(TAG, "GetUserTimeeggListListener_onFinish: list.size()" + list.size());

            // Grouping starts from empty each time, so a repeated load does not duplicate cities
            // or timeeggs.
            cityTimeeggList.clearAll();
            ownerCityNameList.clear();
            ownerCityList.clear();
            ArrayList<JTCity> tmpCityList = new ArrayList<>();
            int currentCityIndex = 0;

            String cityname_Unknown = getString(R.string.message_unknown);
            // Walks the list from its last element to its first, so city order and first dates
            // follow that reversed order. For example, [A on day 3, B on day 2, A on day 1] gives
            // cities [A, B], with A first dated day 1 and last dated day 3.
            for (int i = list.size() - 1; i >= 0; i--) {
                JTTimeegg timeegg = (JTTimeegg) list.get(i);
                String strTEGDT = timeegg.getTg_time();
                String strDate = "";
                if (strTEGDT != null) {
                    // tg_time holds a count of seconds as a decimal string and becomes a
                    // yyyy-MM-dd date; a null time leaves the date empty.
                    strDate = DateUtil.getDateFromSeconds(new Long(strTEGDT), "yyyy-MM-dd");
                }
                String cityname = timeegg.getCity();
                if (TextUtils.isEmpty(cityname)) {
                    cityname = cityname_Unknown;
                    timeegg.setCity(cityname);
                }
                Log.d(TAG, "onFinish: i" + i + ":[" + cityname + "][" + strDate + "][" + timeegg.getTitle() + "]");
                // Here and at the city match below, the code reads mTimeegg's city, so mTimeegg
                // must be set before this callback runs.
                Log.d(TAG, "onFinish: i" + i + ":mTimeegg[" + mTimeegg.getCity() + "]");
                if (TextUtils.isEmpty(cityname) == false) {
                    if (ownerCityNameList.contains(cityname) == false) {
                        ownerCityNameList.add(cityname);
                        JTCity city = new JTCity(cityname);
                        city.setFirstTEGDate(strDate);
                        city.setLastTEGDate(strDate);
                        city.setLocation(timeegg.getGPSLocation());
                        ownerCityList.put(cityname,city);
                        tmpCityList.add(city);
                        // The starting city is the one matching mTimeegg's city; if none matches,
                        // the index stays 0 and the first city is shown.
                        if (cityname.equals(mTimeegg.getCity())) {
                            currentCityIndex = ownerCityNameList.size() - 1;
                        }
                    }
                    JTCity city = ownerCityList.get(cityname);
                    // Each later timeegg with a date moves the city's last date forward in walk
                    // order; the location stays that of the first timeegg met.
                    if (city != null && !TextUtils.isEmpty(strDate)) {
                        city.setLastTEGDate(strDate);
                    }

                    cityTimeeggList.addTimeegg(cityname, timeegg);
                }
            }
            if (mOwner != null) {
                mOwner.setCityNameList(ownerCityNameList);
                mOwner.setCityList(tmpCityList);
            }
            _showCityAndTEGsInView(currentCityIndex);

            // The earth gets the same city objects the owner keeps. doEarthGotoCity then turns it
            // to the starting city.
            citylineEarthFragment.setCities(tmpCityList);
            doEarthGotoCity(currentCityIndex);
        }

        @Override
        public void onCancelled(ArrayList<Object> list, String userID) {
            mGetUserTimeEggListTask = null;
            mGetMyTimeEggListTask = null;
            isRefresh = false;
            showProgress(isRefresh);
        }
    }

    /**
     * Stores the owner's access token on success, defaulting to an empty string, and redraws the
     * menu so the earth item can appear.
     */
    class UserAccessTokenUserBLListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse response) {
            mGetUserAccessTokenTask = null;
            if (response.success) {
                String token = Util.getString(response.data, "access_token", "");
                if (mOwner != null) {
                    mOwner.setAccesstoken(token);
                }
                Log.d(TAG, "onFinish: mOwner.getAccesstoken: " + mOwner.getAccesstoken());
                invalidateOptionsMenu();
            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            mGetUserAccessTokenTask = null;
        }
    }

    /**
     * Takes the name, image and counts from the settings response and redraws the screen. It
     * updates mOwner in place when it already exists; if mTimeegg is null it clears mOwner, so the
     * owner-dependent parts are skipped.
     */
    class UserSettingUserBLListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse response) {
            mGetUserSettingsTask = null;


            if (response.success == true) {

                String username = Util.getString(response.data, "username", "");
                String userimageUrl = Util.getString(response.data, "img_url", "");

                if (null != mTimeegg) {
                    int userid = mTimeegg.getUser_id();
                    if (mOwner == null) {
                        mOwner = new JTUser(userid, username, userimageUrl);
                    } else {
                        mOwner.setUsername(username);
                        mOwner.setUseravart(userimageUrl);
                    }
                } else {
                    mOwner = null;
                }

                //3个数
                countTimeeggs = Util.getString(response.data, "timeegg_count", "0");
                countFollower = Util.getString(response.data, "follower_count", "0");
                // The follower count is parsed once here into the int that follow toggles adjust;
                // a non-numeric value would throw.
                intCountFollower = Integer.parseInt(countFollower);
                countFollowing = Util.getString(response.data, "following_count", "0");
                showDataInView();

            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            mGetUserSettingsTask = null;
        }
    }


}
