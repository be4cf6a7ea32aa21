/*
 * The conversation list of one user: a "system messages" row first (user id -1, opens the system
 * inbox), then every chat partner stored in IMUserDB with the last message and the unread count
 * from IMMessageDB. A tap opens the chat, a long press offers to delete the conversation. The list
 * is reloaded when messages arrive or change status, and rows are redrawn on online events.
 */
package com.cyrator.timeeggs.galaxy.mattmsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseFragment;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.common.Listener.OnItemClickLitener;
import com.cyrator.timeeggs.galaxy.db.IMMessageDBHelper;
import com.cyrator.timeeggs.galaxy.db.IMUserDBHelper;
import com.cyrator.timeeggs.galaxy.user.MessageListActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;

import java.util.ArrayList;

/**
 * Every screen update goes through loadData, which rebuilds all rows from the databases. It is
 * called on creation, on swipe refresh, on resume, on message broadcasts and after a delete. The
 * broadcast receivers live only from onCreateView until onDestroyView.
 */
public class IMUserListFragment extends absBaseFragment {
    private static final String TAG = "IMUserListFragment";
    private static final String ARG_USERID = "UserID";
    /**
     * The user whose list this is; Home2Activity replaces the fragment when another user logs in.
     */
    private int mUserID;
    private View mRootView = null;
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mUserListView;
    private IMUserAdapter mIMUserAdapter;
    private View mNoMsgView;

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver localReceiver_msg;
    private BroadcastReceiver localReceiver_online;

    /**
     * The user id goes into the arguments Bundle rather than a field, so it is still there when
     * the fragment manager re-creates the fragment through the empty constructor.
     */
    public static IMUserListFragment newInstance(int userId) {
        IMUserListFragment fragment = new IMUserListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USERID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this public no-argument constructor to re-instantiate the fragment after
     * a re-creation.
     */
    public IMUserListFragment() {
    }

    public int getUserID() {
        return mUserID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current user is the fallback twice: when there are no arguments, and when the key is
        // missing. For example, newInstance(42) gives 42, while arguments without "UserID" give
        // CurrentUser.userID.
        mUserID = CurrentUser.userID;
        if (getArguments() != null) {
            mUserID = getArguments().getInt(ARG_USERID, CurrentUser.userID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_imuser_list, container, false);
        mNoMsgView = mRootView.findViewById(R.id.view_nomsg);
        mRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.imuser_list_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // A pull reloads the list straight from the databases; loadData turns the spinner off
        // again.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        mUserListView = (RecyclerView) mRootView.findViewById(R.id.imuser_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mUserListView.setLayoutManager(layoutManager);
        mUserListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // The adapter loads avatars through MediaUtil.showAvart, which needs an Activity.
        mIMUserAdapter = new IMUserAdapter(getActivity(), R.layout.item_imuser, new ArrayList<IMUser>());
        mIMUserAdapter.setOnItemClickLitener(new OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                IMUser item = mIMUserAdapter.getData(position);
                // The null check covers a position that no longer has data. The getActivity check
                // covers a tap that arrives after the fragment was detached.
                if (item == null || getActivity() == null) {
                    return;
                }
                JTUser user = item.getUser();
                // Id -1 marks the system row that loadData puts in position 0, so it opens the
                // system inbox instead of a chat.
                if (user.getUser_id() == -1) {
                    startActivity(new Intent(getActivity(), MessageListActivity.class));
                } else {
                    IMChatActivity.startActivity(getActivity(), user);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                attemptDeleteIMUser(position);
            }

            @Override
            public void onItemClick(int whichitem, boolean Restore) {

            }
        });
        mUserListView.setAdapter(mIMUserAdapter);
        mUserListView.setItemAnimator(new DefaultItemAnimator());

        // The receivers are registered once per view and unregistered in onDestroyView, so a
        // re-created view never ends up with two sets of receivers.
        initLocalBroadcast();
        loadData();
        return mRootView;
    }

    private void initLocalBroadcast() {
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // New messages, read/unread changes and system messages all change the list order or the
        // badges, so the whole list is read again.
        localReceiver_msg = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadData();
            }
        };
        // The same receiver goes under three filters. A single unregisterReceiver call in
        // onDestroyView removes it from all of them.
        localBroadcastManager.registerReceiver(localReceiver_msg, JTLocalBroadcastHelper.getMsgFilter());
        localBroadcastManager.registerReceiver(localReceiver_msg,
                JTLocalBroadcastHelper.getFilter(JTLocalBroadcastHelper.ACTION_ID_UPDATESTATUS_IMMESSAGE));
        localBroadcastManager.registerReceiver(localReceiver_msg,
                JTLocalBroadcastHelper.getFilter(JTLocalBroadcastHelper.ACTION_ID_RECEIEVE_SYSMESSAGE));

        localReceiver_online = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing "UserID" extra defaults to -1, and the userid > 0 check skips it along
                // with the system row id. Only a real user's row is revalidated, and no reload is
                // done.
                int userid = intent.getIntExtra("UserID", -1);
                if (mIMUserAdapter != null && userid > 0) {
                    mIMUserAdapter.validateUserInfo(userid);
                }
            }
        };
        localBroadcastManager.registerReceiver(localReceiver_online, JTLocalBroadcastHelper.getEventFilter());
    }

    /**
     * The system row first, with the unread count of system messages, then the stored partners in
     * IMUserDBHelper's order (pinned, then most recent), each with its unread count.
     */
    private void loadData() {
        // Broadcasts and the refresh listener can fire before the adapter exists or after the
        // fragment is detached. Without this guard, getString would fail on a detached fragment.
        if (mIMUserAdapter == null || !isAdded()) {
            return;
        }
        Log.d(TAG, "loadData: ");
        ArrayList<IMUser> list = new ArrayList<>();
        // The system row is built fresh on every load, with mUserID as the owner and no photo. Its
        // badge uses the system-message unread count, not a count from IMMessageDB.
        IMUser sysItem = new IMUser(mUserID, new JTUser(-1, getString(R.string.title_activity_messagelist), ""));
        sysItem.setUnreadCount(CurrentUser.getCountUnreadMsg());
        list.add(sysItem);
        // Anonymous users get only the system row. Their list always has size 1, so the no-message
        // view is shown.
        if (!CurrentUser.isAnonymous()) {
            for (IMUser item : IMUserDBHelper.getIMUserList()) {
                // Each partner needs its own unread-count query, so the cost of a reload grows
                // with the number of stored conversations.
                item.setUnreadCount(IMMessageDBHelper.getUnreadMsg(item.getUser().getUser_id()));
                list.add(item);
            }
        }
        mIMUserAdapter.setDataList(list);
        // The spinner is stopped here whatever triggered the load, including loads that did not
        // start from a pull.
        mRefreshLayout.setRefreshing(false);
        if (mNoMsgView != null) {
            // Size 1 means only the system row, so the empty view shows. For example, two partners
            // give size 3 and the empty view is hidden.
            mNoMsgView.setVisibility(list.size() > 1 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Asks before deleting a conversation: its messages and its row go, the system row stays.
     */
    private void attemptDeleteIMUser(final int position) {
        final IMUser item = mIMUserAdapter.getData(position);
        // The system row is synthetic and has no stored conversation, so a long press on it does
        // nothing.
        if (item == null || item.getUser().getUser_id() == -1 || getActivity() == null) {
            return;
        }
        DialogUtil.showAlert(getActivity(), getString(R.string.action_delete), item.getUser().getUsername(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The delete runs before the reload, so the list read next no longer has
                        // the deleted partner.
                        IMClientHandler.doDeleteIMUser(item.getUser().getUser_id());
                        loadData();
                    }
                }, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The system-message count and the read state may have changed in another screen.
        loadData();
    }

    @Override
    public void onDestroyView() {
        // The null checks allow for onCreateView having stopped before initLocalBroadcast ran.
        // Unregistering before super stops late broadcasts from calling loadData on a view that is
        // going away.
        if (localBroadcastManager != null) {
            if (localReceiver_msg != null) {
                localBroadcastManager.unregisterReceiver(localReceiver_msg);
            }
            if (localReceiver_online != null) {
                localBroadcastManager.unregisterReceiver(localReceiver_online);
            }
        }
        if (mIMUserAdapter != null) {
            mIMUserAdapter.OnDestory();
        }
        super.onDestroyView();
    }
}
