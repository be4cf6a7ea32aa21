/*
 * Shows one user's profile screen for the id passed in the "UserID" extra: name, avatar, counts,
 * follow and edit buttons, that user's timeegg list, and a message about the cities that user
 * shares with the current user. onCreate binds the views and then initData starts three background
 * tasks: profile settings, follow state and the timeegg list. Each task is kept in a field while
 * it runs, and its listener clears that field on finish or cancel, so a non-null field means a
 * request is in flight. The listeners write results into fields and redraw from them, and onResume
 * redraws all four view groups from the same fields. Following is optimistic: the UI flips at once
 * and is flipped back if the server reports failure.
 */
package com.cyrator.timeeggs.galaxy.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.adapter.TimeeggAdapter;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTCity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class UserProfileActivity extends absBaseActivity {

    private static final String TAG = "UserProfileActivity";

    private ActionBar actionBar;

    private ImageView userImgView;
    private TextView viewCountMyTimeeggs;
    private TextView viewCountFollowers;
    private TextView viewCountFollowings;
    private TextView viewCountMeetCitiesMsg;
    private TextView viewCountMeetCities_detail;

    private Button btnFollow;
    private Button btnEditProfile;

    /**
     * Stays -1 when the intent has no "UserID" extra; it is compared with CurrentUser.userID to
     * decide between own-profile and other-profile behaviour.
     */
    private int mUserID = -1;
    private String username = "";
    private String userimageUrl = "";
    /**
     * The counts are kept as the server's text; showDataInView parses countTimeeggs and
     * countFollowing with Integer.valueOf, so they must stay numeric strings, which the "0"
     * defaults satisfy.
     */
    private String countTimeeggs = "0";
    private String countFollower = "0";
    private String countFollowing = "0";
    /**
     * Numeric follower count that a follow toggle changes locally; the followers view shows this
     * value, not countFollower.
     */
    private int intCountFollower = 0;
    private boolean isFollowing = false;

    /**
     * Non-null only while the matching request runs; doUpdateFollowing and initData_tegList use
     * this to avoid starting a second request.
     */
    private UserBL.GetUserSettingsTask userSettingsTask = null;
    private UserBL.IsFollowingTask isFollowingTask = null;
    private UserBL.UpdateFollowingTask updateFollowingTask = null;

    private RecyclerView tegListView;
    private TimeeggAdapter timeeggAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    private TimeeggBL.GetUserTimeEggListTask getUserTimeEggListTask = null;
    /**
     * True while a list load was started by a swipe, so the full progress overlay is skipped and
     * only the swipe spinner shows.
     */
    private boolean isRefresh = false;
    /**
     * Distinct non-empty city names from the last loaded timeegg list, in first-seen order;
     * getMeetCount filters it.
     */
    private List<String> cityNameList = new ArrayList<>();


    public static void startActivity(Context packageContext, int userID) {
        Intent intent = new Intent(packageContext, UserProfileActivity.class);

        intent.putExtra("UserID", userID);
        // NEW_TASK lets callers start this screen from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        packageContext.startActivity(intent);
    }

    /**
     * The profile is loaded by id, so the name and photo are not needed here.
     */
    public static void startActivity(Context packageContext, int userID, String userName, String userPhoto) {
        startActivity(packageContext, userID);
    }

    /**
     * The first view (the caller's avatar), when not null, is the shared element
     * "trans_owner_photo"; the other views are not animated.
     */
    public static void startActivity(Activity activity, JTUser user, View... sharedViews) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        intent.putExtra("UserID", user.getUser_id());
        // Without a first view to share, the screen opens with no transition.
        if (sharedViews == null || sharedViews.length == 0 || sharedViews[0] == null) {
            activity.startActivity(intent);
        } else {
            activity.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedViews[0], "trans_owner_photo").toBundle());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // initData reads the same extra again, so both calls see the same id.
        mUserID = getIntent().getIntExtra("UserID", -1);
        Log.d(TAG, "onCreate: userid " + mUserID);

        mProgressView = findViewById(R.id.simple_progress);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        userImgView = findViewById(R.id.owner_photo);
        // An empty URL is passed so a default avatar shows until the profile response supplies
        // img_url.
        MediaUtil.showAvart(this, "", userImgView);

        viewCountMyTimeeggs = findViewById(R.id.count_mytimeeggs);

        viewCountFollowers = findViewById(R.id.count_followers);
        View viewFollowers = findViewById(R.id.count_followers_view);
        viewFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserListActivity.startActivity(UserProfileActivity.this, mUserID, "followers");
            }
        });

        viewCountFollowings = findViewById(R.id.count_followings);
        View viewFollowings = findViewById(R.id.count_followings_view);
        viewFollowings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserListActivity.startActivity(UserProfileActivity.this, mUserID, "followings");
            }
        });

        btnFollow = findViewById(R.id.button_follow);
        btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdateFollowing();
            }
        });
        // Both buttons start hidden; onResume decides their visibility from the viewer's identity.
        btnFollow.setVisibility(View.GONE);

        btnEditProfile = findViewById(R.id.button_editprofile);
        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_EP = new Intent(UserProfileActivity.this, EditUserProfileActivity.class);
                startActivity(intent_EP);
            }
        });
        btnEditProfile.setVisibility(View.GONE);

        /*
         * RecycleView and Adapter
         */
        mRefreshLayout = findViewById(R.id.teg_list_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Must be set before initData_tegList, which checks it to skip the
                        // progress overlay.
                        isRefresh = true;
                        initData_tegList();
                    }
                });

        tegListView = findViewById(R.id.timeegg_list_view_recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        tegListView.setLayoutManager(layoutManager);

        timeeggAdapter = new TimeeggAdapter(this, R.layout.item_timeegg, new ArrayList<JTTimeegg>());

        timeeggAdapter.setOnItemClickLitener(new TimeeggAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                List<JTTimeegg> datalist = timeeggAdapter.getDataList();
                // Guards against a click position past the adapter's current list, which can
                // happen while the list is being cleared and refilled.
                if (position < datalist.size()) {
                    JTTimeegg timeegg = datalist.get(position);
                    TEGDetailActivity.startActivity(UserProfileActivity.this, timeegg);
                }
            }
        });

        tegListView.setAdapter(timeeggAdapter);
        tegListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        tegListView.setItemAnimator(new DefaultItemAnimator());

        viewCountMeetCitiesMsg = findViewById(R.id.user_meet_citycount_msg);
        viewCountMeetCitiesMsg.setText("");

        viewCountMeetCities_detail = findViewById(R.id.user_meet_citycount_detail);

        // Runs last because the task listeners write into the views bound above.
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        UMENGUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume the tasks have not returned yet, so this draws the defaults: empty
        // title, "0" counts and a meet count of 0.
        showDataInView();
        showIsFloowingInView();
        showEditProfileInView();
        showMeetCount();

        UMENGUtil.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Cancels the profile, follow and list requests that are still running before the activity is
     * torn down.
     */
    @Override
    protected void onDestroy() {
        if (userSettingsTask != null && !userSettingsTask.isCancelled()) {
            userSettingsTask.cancel(true);
        }
        if (isFollowingTask != null && !isFollowingTask.isCancelled()) {
            isFollowingTask.cancel(true);
        }
        if (updateFollowingTask != null && !updateFollowingTask.isCancelled()) {
            updateFollowingTask.cancel(true);
        }
        if (getUserTimeEggListTask != null && !getUserTimeEggListTask.isCancelled()) {
            getUserTimeEggListTask.cancel(true);
        }

        if (timeeggAdapter != null) {
            timeeggAdapter.OnDestory();
        }

        super.onDestroy();
    }

    /**
     * Listener for userSettingsTask callback
     */
    class UserSettingUserBLListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse response) {
            userSettingsTask = null;
            // On failure the previous values stay shown.
            if (response.success) {
                username = Util.getString(response.data, "username", "");
                userimageUrl = Util.getString(response.data, "img_url", "");
                countTimeeggs = Util.getString(response.data, "timeegg_count", "0");
                countFollower = Util.getString(response.data, "follower_count", "0");
                // Integer.parseInt throws NumberFormatException if follower_count is not plain
                // integer text.
                intCountFollower = Integer.parseInt(countFollower);
                countFollowing = Util.getString(response.data, "following_count", "0");

                showDataInView();
            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            userSettingsTask = null;
        }
    }

    /**
     * Listener for isFollowingTask callback
     */
    class IsFollowingUserBLListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse response) {
            isFollowingTask = null;
            // Reset before the success check, so a failed query leaves isFollowing false, but the
            // button is not redrawn until the next onResume.
            isFollowing = false;
            if (response.success) {
                isFollowing = Util.getBoolean(response.data, "isFollowing", false);

                showIsFloowingInView();
            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            isFollowingTask = null;
        }
    }


    /**
     * Listener for updateFollowingTask callback
     */
    class UpdateFollowingUserBLListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse response) {
            updateFollowingTask = null;
            doSimpleResponse(response);
            // Undoes the optimistic change made in doUpdateFollowing. Example: not following with
            // 10 followers, a tap shows "unfollow" and 11; if the server fails, this restores
            // false and 10.
            if (!response.success) {
                isFollowing = !isFollowing;
                if (isFollowing)
                    intCountFollower++;
                else
                    intCountFollower--;

                showDataInView();
                showIsFloowingInView();
            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            updateFollowingTask = null;
        }
    }

    /**
     * ********************************************** private methods
     */
    private void initData() {

        mUserID = getIntent().getIntExtra("UserID", -1);
        Log.d(TAG, "initData: userid " + mUserID);

        userSettingsTask = new UserBL.GetUserSettingsTask(mUserID);
        userSettingsTask.setCallback(new UserSettingUserBLListner());
        userSettingsTask.execute((Void) null);

        // Asks whether the signed-in user follows the profile's user.
        isFollowingTask = new UserBL.IsFollowingTask(CurrentUser.userID, mUserID);
        isFollowingTask.setCallback(new IsFollowingUserBLListner());
        isFollowingTask.execute((Void) null);

        initData_tegList();
    }

    private void initData_tegList() {
        // A load is already running, so this request is dropped: the swipe spinner stops and the
        // running task delivers the list.
        if (getUserTimeEggListTask != null) {
            isRefresh = false;
            mRefreshLayout.setRefreshing(false);
        } else {

            // Swipe refreshes already show their own spinner.
            if (!isRefresh)
                showProgress(true);

            getUserTimeEggListTask = new TimeeggBL.GetUserTimeEggListTask(mUserID);
            getUserTimeEggListTask.setCallback(new GetUserTimeeggListListener());
            getUserTimeEggListTask.execute((Void) null);
        }
    }

    private void showDataInView() {
        if (actionBar != null)
            actionBar.setTitle(username);

        MediaUtil.showAvart(this, userimageUrl, userImgView);
        String strCountTimeeggs = countTimeeggs;
        // Counts of 1000 or more are capped for display: 999 shows "999", 1000 shows "999+". The
        // same cap applies to followers and followings below.
        if (Integer.valueOf(countTimeeggs) >= 1000) {
            strCountTimeeggs = "999+";
        }
        viewCountMyTimeeggs.setText(strCountTimeeggs);

        // Uses the local integer so optimistic follow changes show immediately.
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
    }


    private void showIsFloowingInView() {
        // The follow button shows only to a signed-in viewer looking at someone else's profile;
        // its label reflects the current isFollowing.
        if (CurrentUser.isAnonymous()) {
            btnFollow.setVisibility(View.GONE);
        } else {
            if (CurrentUser.userID == mUserID) {
                btnFollow.setVisibility(View.GONE);
            } else {
                btnFollow.setVisibility(View.VISIBLE);
                if (isFollowing) {
                    btnFollow.setText(getString(R.string.action_unfollow));
                } else {
                    btnFollow.setText(getString(R.string.action_follow));
                }
            }
        }
    }

    private void showEditProfileInView() {
        // The edit button shows only on the viewer's own profile and only when not anonymous.
        if (CurrentUser.userID != mUserID) {
            btnEditProfile.setVisibility(View.GONE);
        } else {
            if (CurrentUser.isAnonymous()) {
                btnEditProfile.setVisibility(View.GONE);
            } else {
                btnEditProfile.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showMeetCount() {

        // The cities from this user's timeeggs that CurrentUser.containCity accepts.
        List<String> meetCityList = getMeetCount(cityNameList);

        String msgMeetCities;
        Log.d(TAG, "showMeetCount: CurrentUser.userID" + CurrentUser.userID);
        // Own profile and other profiles use different message resources; both are formatted with
        // the matched city count.
        if (mUserID == CurrentUser.userID) {
            msgMeetCities = getString(R.string.message_meetincity_yourcities);
        } else {
            msgMeetCities = getString(R.string.message_meetincity_withothers);
        }

        msgMeetCities = String.format(msgMeetCities, meetCityList.size());

        String strCount = meetCityList.size() + "";
        // Highlights the first place the count's digits appear in the formatted text. Example:
        // count 3 in "You met in 3 cities" spans just the "3".
        int start = msgMeetCities.indexOf(strCount);
        int end = start + strCount.length();

        SpannableStringBuilder style = new SpannableStringBuilder(msgMeetCities);

        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // AbsoluteSizeSpan(int) takes pixels, so the count is drawn at 96px whatever the screen
        // density.
        style.setSpan(new AbsoluteSizeSpan(96), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        viewCountMeetCitiesMsg.setText(style);

        String citynames = "";
        // Joins at most three names with commas and adds "..." when more remain: [A,B,C,D] gives
        // "A,B,C...", while exactly [A,B,C] gives "A,B,C" with no ellipsis.
        for (int i = 0; i < meetCityList.size(); i++) {
            if (i > 0) {
                citynames += ",";
            }
            citynames += meetCityList.get(i);

            if (i == 2 && meetCityList.size() > 3) {
                citynames += "...";
                break;
            }
        }
        viewCountMeetCities_detail.setText(citynames);

    }

    private void doUpdateFollowing() {
        // Taps are ignored while a previous follow update is still pending, so only one update is
        // ever in flight.
        if (updateFollowingTask == null) {
            // The UI changes before the request; UpdateFollowingUserBLListner reverses it if the
            // server fails.
            isFollowing = !isFollowing;
            if (isFollowing)
                intCountFollower++;
            else
                intCountFollower--;

            showDataInView();
            showIsFloowingInView();

            // Sends the new desired state, not a toggle, so the server is told the target value.
            updateFollowingTask = new UserBL.UpdateFollowingTask(CurrentUser.userID, mUserID, isFollowing);
            updateFollowingTask.setCallback(new UpdateFollowingUserBLListner());
            updateFollowingTask.execute((Void) null);
        }
    }


    class GetUserTimeeggListListener implements JTArrayListCallbackListener {
        @Override
        public void onFinish(ArrayList<Object> list, String message) {
            // Cleared first so a later swipe can start a new load.
            getUserTimeEggListTask = null;
            isRefresh = false;
            mRefreshLayout.setRefreshing(false);
            showProgress(false);

            Log.d(TAG, "GetUserTimeeggListListener_onFinish: list.size()" + list.size());
            // The city list and adapter are emptied before refilling, so each load replaces the
            // shown data instead of appending to it.
            cityNameList.clear();

            if (timeeggAdapter != null)
                timeeggAdapter.clearData();

            for (int iTimeegg = 0; iTimeegg < list.size(); iTimeegg++) {
                JTTimeegg teg = (JTTimeegg) list.get(iTimeegg);

                String cityname = teg.getCity();
                if (!TextUtils.isEmpty(cityname)) {
                    // Keeps each city once, in the order it first appears in the list.
                    if (!cityNameList.contains(cityname)) {
                        cityNameList.add(cityname);

                        JTCity city = new JTCity(cityname);
                        city.setLocation(teg.getGPSLocation());
                    }
                }

                // Inserting at the loop index keeps the adapter in the server's order.
                if (timeeggAdapter != null)
                    timeeggAdapter.addData(iTimeegg, teg);

            }

            // The meet message depends on cityNameList, so it is redrawn after the list is
            // rebuilt.
            showMeetCount();
        }

        @Override
        public void onCancelled(ArrayList<Object> list, String message) {
            // A cancelled load only resets the spinners; the previous list and cities stay shown.
            getUserTimeEggListTask = null;
            isRefresh = false;
            mRefreshLayout.setRefreshing(false);
            showProgress(false);
        }
    }

    /**
     * Returns, in input order, the cities CurrentUser.containCity accepts; an empty input gives an
     * empty list, which shows a count of 0.
     */
    private List<String> getMeetCount(List<String> cityList) {
        List<String> meetcities = new ArrayList<>();
        meetcities.clear();

        if (cityList.size() > 0) {
            for (int i = 0; i < cityList.size(); i++) {
                String city = cityList.get(i);
                if (CurrentUser.containCity(city)) {
                    meetcities.add(city);
                }
            }
        }

        return meetcities;
    }


}
