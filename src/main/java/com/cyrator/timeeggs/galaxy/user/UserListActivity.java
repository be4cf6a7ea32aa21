/*
 * Lists either the users someone follows or that user's followers, and lets the current user
 * follow or unfollow each entry. startActivity passes a user id and a flag; onCreate falls back to
 * the current user and to the followings list. initData starts a background fetch whose callback
 * replaces both mUserList and the adapter data, kept in the same order because clicks index
 * mUserList by adapter position. Follow toggles change CurrentUser locally first and then send an
 * update task. Each task field, non-null while its task runs, blocks a second task of that kind,
 * is cleared in the callbacks, and is cancelled in onDestroy.
 */
package com.cyrator.timeeggs.galaxy.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.user.adapter.UserAdapter;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;

import java.util.ArrayList;
import java.util.List;

public class UserListActivity extends absBaseActivity {

    private static final String TAG = "UserListActivity";
    private int mUserID;
    /**
     * Holds FLAG_FOLLOWINGS or FLAG_FOLLOWERS and is passed unchanged to the fetch task.
     */
    private String mFollowFlag;
    public static final String FLAG_FOLLOWINGS = "followings";
    public static final String FLAG_FOLLOWERS = "followers";
    private RecyclerView userListView;
    private SwipeRefreshLayout mRefreshLayout;
    private UserAdapter userAdapter;
    /**
     * True only while a swipe started the load, so initData skips the full progress view and lets
     * the swipe spinner show instead.
     */
    private boolean isRefresh = false;
    /**
     * Mirror of the adapter's rows; click positions are used as indices into it.
     */
    private List<JTUser> mUserList = new ArrayList<>();
    private UserBL.FetchFollowListTask mFetchFollowListTask = null;
    private UserBL.UpdateFollowingTask mUpdateFollowingTask = null;

    public static void startActivity(Context context, int userID, String flag) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("UserID", userID);
        intent.putExtra("Flag", flag);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        // When no id is supplied, the list belongs to the current user.
        mUserID = getIntent().getIntExtra("UserID", CurrentUser.userID);
        Log.d(TAG, "onCreate: userid " + mUserID);
        mFollowFlag = getIntent().getStringExtra("Flag");
        // A null or empty flag means followings; any other non-matching value is treated as
        // followers by the title check below.
        if (TextUtils.isEmpty(mFollowFlag)) {
            mFollowFlag = FLAG_FOLLOWINGS;
        }
        mProgressView = (ProgressBar) findViewById(R.id.simple_progress);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The comparison ignores case, so "Followings" also selects the followings title.
        if (mFollowFlag.equalsIgnoreCase(FLAG_FOLLOWINGS)) {
            actionBar.setTitle(getString(R.string.title_activity_followings));
        } else {
            actionBar.setTitle(getString(R.string.title_activity_followers));
        }

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.user_list_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isRefresh = true;
                initData();
            }
        });

        userListView = (RecyclerView) findViewById(R.id.user_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        userListView.setLayoutManager(layoutManager);


        boolean removeOnUnfollow = false;
        // Rows disappear on unfollow only in the current user's own followings list; in followers
        // lists or other users' lists the row stays and just redraws its follow state.
        if (CurrentUser.userID == mUserID && mFollowFlag.equalsIgnoreCase(FLAG_FOLLOWINGS)) {
            removeOnUnfollow = true;
        }
        userAdapter = new UserAdapter(this, R.layout.user_layout, new ArrayList<JTUser>());
        final boolean finalRemoveOnUnfollow = removeOnUnfollow;
        userAdapter.setOnItemClickLitener(new UserAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, final int position) {
                final int myPos = position;
                JTUser user = mUserList.get(myPos);
                final int userid = user.getUser_id();
                boolean isFollowing = CurrentUser.isFollowing(userid);
                // Following happens at once, while unfollowing first asks for confirmation.
                if (!isFollowing) {
                    updatefollowStatus(userid);
                    userAdapter.notifyItemChanged(myPos);
                } else {
                    String strFormat = getString(R.string.message_unfollow_desc);
                    // The message format string is filled with the username of the clicked row.
                    String strMsg = String.format(strFormat, user.getUsername());

                    DialogUtil.showAlert(UserListActivity.this,
                            getString(R.string.message_unfollow_title), strMsg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updatefollowStatus(userid);
                                    userAdapter.notifyItemChanged(myPos);

                                    // The state is checked again because updatefollowStatus does
                                    // nothing while another update is pending, so the row is
                                    // removed only if the unfollow actually took effect locally.
                                    if (finalRemoveOnUnfollow && !CurrentUser.isFollowing(userid)) {
                                        // Removing from both the mirror list and the adapter keeps
                                        // their indices aligned for later clicks.
                                        mUserList.remove(myPos);
                                        userAdapter.removeData(myPos);
                                        userAdapter.notifyItemRangeChanged(myPos, mUserList.size());
                                    }
                                }
                            }, null);
                }
            }
        });

        userListView.setAdapter(userAdapter);
        userListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        userListView.setItemAnimator(new DefaultItemAnimator());
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Any task still running is cancelled before teardown; a null field means none is in
        // flight.
        if ((mFetchFollowListTask != null) && (!mFetchFollowListTask.isCancelled())) {
            mFetchFollowListTask.cancel(true);
        }
        if ((mUpdateFollowingTask != null) && (!mUpdateFollowingTask.isCancelled())) {
            mUpdateFollowingTask.cancel(true);
        }
        if (userAdapter != null) {
            userAdapter.OnDestory();
        }
        super.onDestroy();
    }

    /**
     * If a fetch is already running, the new request is dropped and the swipe spinner is stopped
     * at once; the pending fetch will still fill the list.
     */
    private void initData() {
        if (mFetchFollowListTask != null) {
            isRefresh = false;
            mRefreshLayout.setRefreshing(false);
        } else {
            if (!isRefresh) {
                // The full progress view appears only for loads not started by a swipe, such as
                // the first load from onCreate.
                showProgress(true);
            }
            mFetchFollowListTask = new UserBL.FetchFollowListTask(mUserID, mFollowFlag);
            mFetchFollowListTask.setCallback(new FetchUserListCallback());
            // Casting null to Void passes a single null argument to execute's varargs parameter.
            mFetchFollowListTask.execute((Void) null);
        }
    }

    class FetchUserListCallback implements JTArrayListCallbackListener {

        @Override
        public void onFinish(ArrayList<Object> list, String aUserID) {
            // Clearing the field lets the next initData call start a new fetch.
            mFetchFollowListTask = null;
            isRefresh = false;
            mRefreshLayout.setRefreshing(false);
            showProgress(false);

            Log.d(TAG, "onFinish: list.size()" + (list == null ? 0 : list.size()));
            // The list is replaced rather than appended: both copies are cleared and refilled in
            // the same order, so index i in mUserList is adapter position i; a null list leaves
            // the screen empty.
            mUserList.clear();
            if (userAdapter != null) {
                userAdapter.clearData();
            }
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    // Each element is assumed to be a JTUser.
                    JTUser user = (JTUser) list.get(i);
                    mUserList.add(user);
                    if (userAdapter != null) {
                        userAdapter.addData(i, user);
                    }
                }
            }
        }

        @Override
        public void onCancelled(ArrayList<Object> list, String aUserID) {
            // A cancelled fetch resets the same UI state but leaves the rows already shown
            // untouched.
            mFetchFollowListTask = null;
            isRefresh = false;
            mRefreshLayout.setRefreshing(false);
            showProgress(false);
        }
    }

    class UpdateFollowingUserBLListner implements JTCallbackListener {

        @Override
        public void onFinish(JTResponse response) {
            // The guard is cleared before the response is handled, so a toggle made after this
            // point can start a new update.
            mUpdateFollowingTask = null;
            doSimpleResponse(response);
        }

        @Override
        public void onCancelled(JTResponse response) {
            // Only the guard is cleared here; the local follow state set before the request is
            // kept as it is.
            mUpdateFollowingTask = null;
        }
    }

    private void updatefollowStatus(int userid) {
        // Only one update runs at a time; while one is pending, the call does nothing, not even
        // the local toggle.
        if (mUpdateFollowingTask == null) {
            boolean isFollowing = CurrentUser.isFollowing(userid);
            if (isFollowing) {
                CurrentUser.removeFollowing(userid);
            } else {
                CurrentUser.addFollowing(userid);
            }
            // The local state flips first so the caller's notifyItemChanged shows it right away.
            // The request then carries the new state: for example, a followed user 42 is removed
            // locally and sent with false.
            mUpdateFollowingTask = new UserBL.UpdateFollowingTask(CurrentUser.userID, userid, !isFollowing);
            mUpdateFollowingTask.setCallback(new UpdateFollowingUserBLListner());
            mUpdateFollowingTask.execute((Void) null);
        }
    }
}
