/*
 * Shows a one-to-one chat with the user passed in the "toUser" extra. Stored messages are loaded
 * from the local message database into an adapter one page at a time, with older pages prepended
 * on pull-to-refresh, and new messages are appended as they are sent or arrive. Two local
 * broadcast receivers, registered at the end of onCreate and unregistered in onDestroy, add
 * incoming messages from that user and redraw the online icon. Sending goes through
 * IMClientHandler, and a background settings request refreshes the partner's name and avatar in
 * the title and in the local user table. onCreate must build the adapter and list before the first
 * load and scroll, because both use them.
 */
package com.cyrator.timeeggs.galaxy.mattmsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.common.Listener.OnItemClickLitener;
import com.cyrator.timeeggs.galaxy.db.IMMessageDBHelper;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.notification.JTNotificationHandler;
import com.cyrator.timeeggs.galaxy.user.UserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;

public class IMChatActivity extends absBaseActivity {
    private static final String TAG = "IMChatActivity";
    private ActionBar mActionBar;
    private JTUser mToUser = null;
    /**
     * Next page to request from the database. It starts at 1 and advances only when a page
     * returned rows, so an empty page is requested again on the next refresh.
     */
    private int mCurrentPage = 1;
    private ImageButton btnSubmit;
    private EditText txtContent;
    /**
     * Non-null only while a settings request is running. Both callbacks clear it so a later
     * request can start, and onDestroy cancels it if it is still running.
     */
    private UserBL.GetUserSettingsTask mGetUserSettingsTask = null;
    private SwipeRefreshLayout mRefreshLayout;
    private IMMsgAdapter mIMMsgAdapter;
    private RecyclerView mMessageListView;
    private ImageView mIconOnline;
    private View mNoMsgView;

    /**
     * Builds the intent from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
     * added. The user travels as a Serializable extra under "toUser", the key onCreate reads back.
     */
    public static Intent getStartIntent(JTUser tousr) {
        Intent intent = new Intent(GalaxyApplication.getContext(), IMChatActivity.class);
        intent.putExtra("toUser", tousr);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void startActivity(Context context, JTUser tousr) {
        Intent intent = getStartIntent(tousr);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imchat);
        // The extra is a precondition: the log line and most later steps dereference mToUser.
        mToUser = (JTUser) getIntent().getSerializableExtra("toUser");
        Log.d(TAG, "onCreate: mToUser" + mToUser.getUsername());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle("");
        }
        mIconOnline = toolbar.findViewById(R.id.user_online);
        mNoMsgView = findViewById(R.id.view_nomsg);
        if (mNoMsgView != null) {
            // The empty-state view starts visible; _load_msglist and addMsgToChatRoom hide it once
            // the adapter holds at least one item.
            mNoMsgView.setVisibility(View.VISIBLE);
        }
        showUserInfo("");
        invalidateActionBar();

        // Order matters: the form, refresh view and list must exist before _load_msglist and
        // scrollToBottom touch them.
        _onCreate_Init_UserSetting();
        _onCreate_Set_MsgSendForm();
        _onCreate_Set_ListRefreshView();
        _onCreate_Set_ListView();
        // Empties the adapter and resets to page 1, so the first load reads the newest page.
        mIMMsgAdapter.clearData();
        mCurrentPage = 1;
        _load_msglist();
        scrollToBottom();

        // Registered last, after the adapter exists, because the message receiver calls
        // addMsgToChatRoom.
        _onCreate_init_localBroadcast();

    }

    private BroadcastReceiver localReceiver_msg;
    private BroadcastReceiver localReceiver_online;
    private LocalBroadcastManager localBroadcastManager;

    private void _onCreate_init_localBroadcast() {
        localReceiver_msg = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each entry is the JSON of one message. Only valid messages whose sender is the
                // chat partner are shown. For each one, that user's notification is cleared and
                // status 21 is written both on the object and in the database.
                ArrayList<String> listmsgjsons = intent.getStringArrayListExtra("IMMessageList");
                for (String msgjson : listmsgjsons) {
                    MQTTMessage msg = new MQTTMessage(msgjson);
                    if (msg.isValidate() && msg.getFromUserid() == mToUser.getUser_id()) {
                        JTNotificationHandler.cancelNotification("TAG_USERIM", msg.getFromUserid());
                        addMsgToChatRoom(msg);
                        msg.setStatus(21);
                        IMMessageDBHelper.updateStatus(msg.getID(), 21);
                    }
                }
            }
        };
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(localReceiver_msg, JTLocalBroadcastHelper.getMsgFilter());

        localReceiver_online = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1. Events about any user other than the partner are
                // ignored; for the partner only the online icon is redrawn.
                int userid = intent.getIntExtra("UserID", -1);
                if (userid != mToUser.getUser_id()) {
                    return;
                }
                invalidateActionBar();
            }
        };
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(localReceiver_online, JTLocalBroadcastHelper.getEventFilter());
    }

    private void _onCreate_Set_MsgSendForm() {
        View viewButtonGroup = findViewById(R.id.form_addpost);
        btnSubmit = findViewById(R.id.btn_post_submit);
        // The button starts disabled. Each text change enables it only when the trimmed text is
        // non-empty, so typing only spaces keeps it off.
        btnSubmit.setEnabled(false);
        btnSubmit.setClickable(false);
        DialogUtil.showImageButton(btnSubmit, false);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSendMsg();
            }
        });
        txtContent = findViewById(R.id.post_content);
        txtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String content = txtContent.getText().toString().trim();
                if (content.length() != 0) {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setClickable(true);
                    DialogUtil.showImageButton(btnSubmit, true);
                } else {
                    btnSubmit.setEnabled(false);
                    btnSubmit.setClickable(false);
                    DialogUtil.showImageButton(btnSubmit, false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Anonymous users get the form hidden. INVISIBLE keeps its space in the layout.
        if (CurrentUser.isAnonymous()) {
            viewButtonGroup.setVisibility(View.INVISIBLE);
        }

        // Showing the keyboard changes the layout. On every global layout pass in which
        // isSoftKeyBoardShowing reports true, the list scrolls to the newest message.
        final ViewTreeObserver.OnGlobalLayoutListener globalListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean inputShow = isSoftKeyBoardShowing();
                if (inputShow) {
                    scrollToBottom();
                }
            }
        };
        viewButtonGroup.getViewTreeObserver().addOnGlobalLayoutListener(globalListener);
    }

    private void _onCreate_Set_ListRefreshView() {
        mRefreshLayout = findViewById(R.id.message_list_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mRefreshLayout.setEnabled(true);
        // Pull-to-refresh loads the next older page, because the previous load already advanced
        // mCurrentPage.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                _load_msglist();
            }
        });

    }

    private void _onCreate_Set_ListView() {
        mMessageListView = (RecyclerView) findViewById(R.id.message_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mMessageListView.setLayoutManager(layoutManager);
        mIMMsgAdapter = new IMMsgAdapter(this, R.layout.item_immsg, null);
        mIMMsgAdapter.setOtherUser(mToUser);
        // Tapping a message opens the profile of its sender, which can be either side of the chat.
        mIMMsgAdapter.setOnItemClickLitener(new OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                MQTTMessage item = mIMMsgAdapter.getData(position);
                if (item != null) {
                    UserProfileActivity.startActivity(IMChatActivity.this, item.getFromUserid(), item.getFromUsername(), item.getFromUserphoto());
                }
            }

            @Override
            public void onItemClick(int position, boolean isHead) {

            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });

        mMessageListView.setAdapter(mIMMsgAdapter);
        mMessageListView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Adds one stored page for the partner. Each row is passed to addDataInFront in turn, then the
     * list is positioned, the refresh spinner stopped and the empty view toggled. Anonymous users
     * get the list hidden and nothing loaded.
     */
    private void _load_msglist() {
        if (CurrentUser.isAnonymous()) {
            mMessageListView.setVisibility(View.INVISIBLE);
            mRefreshLayout.setRefreshing(false);
            return;
        }
        ArrayList<Object> msglist = IMMessageDBHelper.getMsgList(mToUser.getUser_id(), mCurrentPage);
        if (msglist.size() > 0) {
            mCurrentPage++;
        }
        // The rows are cast through the raw list type, so every element must be an MQTTMessage.
        for (MQTTMessage msg : (ArrayList<MQTTMessage>) (ArrayList) msglist) {
            mIMMsgAdapter.addDataInFront(msg);
        }
        // Positions the list at the last row of the page just added; for example, with 20 rows it
        // goes to index 19.
        mMessageListView.scrollToPosition(msglist.size() - 1);
        mRefreshLayout.setRefreshing(false);
        if (mNoMsgView != null) {
            if (mIMMsgAdapter.getItemCount() >= 1) {
                mNoMsgView.setVisibility(View.GONE);
            } else {
                mNoMsgView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Requests the partner's settings in the background, with at most one request at a time. On
     * success, the returned username and img_url (an empty string when missing) replace the
     * partner's name and avatar. The title is then redrawn and the partner is saved to the local
     * user table.
     */
    private void _onCreate_Init_UserSetting() {
        if (mToUser == null) {
            return;
        }
        final int userid = mToUser.getUser_id();
        if (mGetUserSettingsTask != null) {
            return;
        }
        mGetUserSettingsTask = new UserBL.GetUserSettingsTask(userid);
        mGetUserSettingsTask.setCallback(new JTCallbackListener() {
            @Override
            public void onFinish(JTResponse result) {
                mGetUserSettingsTask = null;
                if (result.success) {
                    String username = Util.getString(result.data, "username", "");
                    String useravart = Util.getString(result.data, "img_url", "");
                    // mToUser was non-null when the request started. The captured userid lets a
                    // new JTUser be built if it is null by the time the result arrives.
                    if (mToUser == null) {
                        mToUser = new JTUser(userid, username, useravart);
                    } else {
                        mToUser.setUsername(username);
                        mToUser.setUseravart(useravart);
                    }
                    showUserInfo("");
                    IMClientHandler.saveUser2DB(mToUser);
                }
            }

            @Override
            public void onCancelled(JTResponse result) {
                mGetUserSettingsTask = null;
            }
        });

        mGetUserSettingsTask.execute((Void) null);

    }


    /**
     * Shows whatever IMClientHandler.isOnline reports for the partner at call time. It runs once
     * at creation and again on each online event for that user.
     */
    private void invalidateActionBar() {
        if (IMClientHandler.isOnline(mToUser.getUser_id())) {
            mIconOnline.setImageResource(R.drawable.icon_online);
        } else {
            mIconOnline.setImageResource(R.drawable.icon_offline);
        }
    }

    /**
     * The title is the partner's name, with the status in parentheses when the status is
     * non-empty; for example, "u1" with "away" gives "u1(away)". Every caller here passes an empty
     * status.
     */
    private void showUserInfo(String status) {
        if (mActionBar != null && mToUser != null) {
            String username = mToUser.getUsername();
            if (!TextUtils.isEmpty(status)) {
                username += "(" + status + ")";
            }
            mActionBar.setTitle(username);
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
        if (mToUser != null) {
            // Returning to the screen clears this partner's notifications under the "TAG_USERIM"
            // tag.
            JTNotificationHandler.cancelNotification("TAG_USERIM", mToUser.getUser_id());
        }
        UMENGUtil.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the pending settings request and detaches both receivers before the base class
        // tears down.
        if (mGetUserSettingsTask != null && !mGetUserSettingsTask.isCancelled()) {
            mGetUserSettingsTask.cancel(true);
        }
        if (mIMMsgAdapter != null) {
            mIMMsgAdapter.OnDestory();
        }

        if (localBroadcastManager != null && localReceiver_msg != null) {
            localBroadcastManager.unregisterReceiver(localReceiver_msg);
        }
        if (localBroadcastManager != null && localReceiver_online != null) {
            localBroadcastManager.unregisterReceiver(localReceiver_online);
        }

        super.onDestroy();
    }

    @Override
    public boolean isShouldHideSoftKeyBoard(View view, MotionEvent event) {
        if (DialogUtil.isClickedInMe(btnSubmit, event))
            return false;
        return super.isShouldHideSoftKeyBoard(view, event);
    }

    /**
     * Sends the trimmed text, cut to its first 500 characters; for example, 620 characters become
     * 500. Anonymous users and empty text send nothing. The input is cleared after the message is
     * handed to IMClientHandler.sentMsg.
     */
    private void attemptSendMsg() {
        if (CurrentUser.isAnonymous()) {
            return;
        }
        String content = txtContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            return;
        }
        if (content.length() > 500) {
            content = content.substring(0, 500);
        }
        MQTTMessage msg = new MQTTMessage(CurrentUser.getUser(), mToUser.getUser_id(), content);
        IMClientHandler.sentMsg(mToUser, msg);
        txtContent.setText("");
        // Skipped when chatting with oneself. In that case the message receiver accepts the
        // message instead, since its sender equals the partner.
        if (mToUser.getUser_id() != CurrentUser.userID) {
            addMsgToChatRoom(msg);
        }
    }

    private void addMsgToChatRoom(MQTTMessage msg) {
        mIMMsgAdapter.addData(msg);
        scrollToBottom();
        if (mNoMsgView != null) {
            if (mIMMsgAdapter.getItemCount() >= 1) {
                mNoMsgView.setVisibility(View.GONE);
            } else {
                mNoMsgView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Scrolls only when there are at least two items.
     */
    private void scrollToBottom() {
        if (mIMMsgAdapter.getItemCount() > 1) {
            mMessageListView.smoothScrollToPosition(mIMMsgAdapter.getItemCount() - 1);
        }
    }


}
