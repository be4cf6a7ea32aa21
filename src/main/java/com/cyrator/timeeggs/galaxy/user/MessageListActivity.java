/*
 * Shows the signed-in user's messages, lets them select several and delete them, and marks unread
 * messages as read after each load. onCreate sets up the toolbar, swipe-to-refresh and a
 * RecyclerView adapter, then calls initData. initData starts a FetchMessageTask, and its callback
 * refills the adapter, collects the unread ids and then calls doReadMessage. Edit mode is shared
 * state: showEditMode turns the row checkboxes on and refresh off, while invalidateActionBar
 * rebuilds the selected-id list and the select-all flag from the adapter's selection flags.
 * Deleting removes the selected rows from the adapter first, then sends a copy of their ids in a
 * DeleteMessageTask.
 */
package com.cyrator.timeeggs.galaxy.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.OtherBL;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.user.adapter.MessageAdapter;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTMessage;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageListActivity extends absBaseActivity {
    private static final String TAG = "MessageListActivity";

    /**
     * True while a swipe-started fetch runs, so initData skips the full progress view. Both fetch
     * callbacks reset it, and so does an initData call that is turned away.
     */
    private boolean isRefresh = false;
    /**
     * String ids of the unread messages from the last successful fetch. It is cleared at the start
     * of each fetch result and passed as-is to ReadMessageTask.
     */
    private ArrayList<String> mUnreadMessageList = new ArrayList<>();
    /**
     * String ids of the selected messages. setMDeleteMessageList rebuilds it from the adapter's
     * selection flags; it is not kept up to date on its own.
     */
    private ArrayList<String> mDeleteMessageList = new ArrayList<>();

    // UI references.
    private SwipeRefreshLayout mRefreshLayout;
    private ActionBar actionBar;
    private View formSelectall;
    private ImageView btnSelectall;
    private TextView select_title;
    private RecyclerView messageListView;
    private MessageAdapter messageAdapter;

    // Task
    private OtherBL.FetchMessageTask mFetchMessageTask = null;
    /**
     * Like the fetch task field, this is non-null only while its task runs, and it stops a second
     * read task from starting.
     */
    private OtherBL.ReadMessageTask mReadMessageTask = null;
    private OtherBL.DeleteMessageTask mDeleteMessageTask = null;

    /**
     * isEditMode controls the checkboxes and menu items. isSelectAll is flipped by the toolbar
     * header and recomputed from the real selection. isLoading hides both menu items while a fetch
     * runs.
     */
    private boolean isEditMode = false;
    private boolean isSelectAll = false;
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Anonymous users are sent away before any view is set up, so the view fields and the
        // adapter stay null. onDestroy checks the adapter before releasing it.
        if (CurrentUser.isAnonymous()) {
            finish();
        } else {
            setContentView(R.layout.activity_message_list);

            mProgressView = (ProgressBar) findViewById(R.id.simple_progress);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            formSelectall = toolbar.findViewById(R.id.form_select);
            btnSelectall = (ImageView)toolbar.findViewById(R.id.btn_selectall);
            select_title = (TextView) toolbar.findViewById(R.id.select_title);
            formSelectall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the flag and applies it to every message. setMDeleteMessageList then
                    // recomputes the flag from the actual selection.
                    isSelectAll = !isSelectAll;
                    selectMessages(isSelectAll);
                }
            });
            // The select-all header and the counter stay hidden until edit mode is entered.
            formSelectall.setVisibility(View.GONE);
            select_title.setVisibility(View.GONE);

            // Show the Up button in the action bar.
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getString(R.string.title_activity_messagelist));
            }

            // Set up Refresh Layout
            mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.message_list_refresh);
            mRefreshLayout.setColorSchemeResources(R.color.colorAccent);
            mRefreshLayout.setEnabled(true);
            mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Marks this fetch as a swipe refresh, so the separate progress view is not
                    // shown on top of the swipe indicator.
                    isRefresh = true;
                    initData();
                }
            });

            // Set up Recycle View
            messageListView = (RecyclerView) findViewById(R.id.message_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            messageListView.setLayoutManager(layoutManager);

            // Set up Adapter
            messageAdapter = new MessageAdapter(
                    this,
                    R.layout.item_message,
                    new ArrayList<JTMessage>());
            messageAdapter.setOnItemClickLitener(new MessageAdapter.OnItemClickLitener() {
                @Override
                public void onItemLongClick(View view, int position) {
                    // A long press outside edit mode pre-selects the pressed message and then
                    // enters edit mode. The full redraw in showEditMode shows that row as checked.
                    if (!isEditMode) {
                        JTMessage msg = messageAdapter.getData(position);
                        msg.setSelected(true);
                        showEditMode(true);
                    }
                }

                @Override
                public void onItemClick(int position, boolean isChecked) {
                    // A checkbox toggle stores the new state and updates the counter. No redraw is
                    // requested here.
                    if (isEditMode) {
                        JTMessage msg = messageAdapter.getData(position);
                        msg.setSelected(isChecked);
                        invalidateActionBar();
                    }
                }

                @Override
                public void onItemClick(View view, int position) {
                    // A tap on a row in edit mode flips that message's selection, redraws, and
                    // updates the counter.
                    if (isEditMode) {
                        JTMessage msg = messageAdapter.getData(position);
                        msg.setSelected(!msg.isSelected());
                        messageAdapter.notifyItemRangeChanged(position, position);
                        // the range above is empty for the first item, so refresh everything
                        if (position == 0) {
                            messageAdapter.notifyDataSetChanged();
                        }
                        invalidateActionBar();
                    }
                }
            });
            messageListView.setAdapter(messageAdapter);
            messageListView.setItemAnimator(new DefaultItemAnimator());

            // First load: isRefresh is still false, so the full progress view is shown.
            initData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);
        // Reapplies the toolbar layout that matches the current edit mode.
        invalidateActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels any task still pending before the adapter is released and the id lists are
        // cleared.
        if (mFetchMessageTask != null && !mFetchMessageTask.isCancelled()) {
            mFetchMessageTask.cancel(true);
        }
        if (mReadMessageTask != null && !mReadMessageTask.isCancelled()) {
            mReadMessageTask.cancel(true);
        }
        if (mDeleteMessageTask != null && !mDeleteMessageTask.isCancelled()) {
            mDeleteMessageTask.cancel(true);
        }
        //OnDestroy
        if (messageAdapter != null) {
            messageAdapter.OnDestory();
        }

        mUnreadMessageList.clear();
        mDeleteMessageList.clear();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message_list_toolbar, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Edit and delete take turns: edit shows only outside edit mode, delete only inside it,
        // and both are hidden while loading. For example, edit mode with no fetch running shows
        // delete alone.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
                case R.id.nav_msg_edit:
                    item.setEnabled(!isEditMode && !isLoading);
                    item.setVisible(!isEditMode && !isLoading);
                    break;
                case R.id.nav_msg_delete:
                    item.setEnabled(isEditMode && !isLoading);
                    item.setVisible(isEditMode && !isLoading);
                    break;
            }
            // setIconTintList exists only from API 26, so older devices keep their default icon
            // colours.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ColorStateList csList = ColorStateList.valueOf(ContextCompat.getColor(GalaxyApplication.getContext(), R.color.color_white));
                item.setIconTintList(csList);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up leaves edit mode first; only a second press closes the screen. Back behaves
                // the same way below.
                if (isEditMode) {
                    showEditMode(false);
                } else {
                    finish();
                }
                break;
            case R.id.nav_msg_delete:
                doAttemptDeleteMsg();
                break;
            case R.id.nav_msg_edit:
                showEditMode(true);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        if (isEditMode) {
            showEditMode(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Swipe-to-refresh is turned off while editing, because a fetch result clears and refills the
     * adapter. Leaving edit mode does not clear the messages' selection flags.
     */
    private void showEditMode(boolean aIsEditMode) {
        isEditMode = aIsEditMode;

        mRefreshLayout.setEnabled(!isEditMode);
        messageAdapter.setShowCheckbox(isEditMode);
        messageAdapter.notifyDataSetChanged();

        invalidateOptionsMenu();
        invalidateActionBar();
    }

    /**
     * In edit mode the title is replaced by the selected count, for example "3" when three
     * messages are checked, or a placeholder string when none are checked. The select-all icon
     * follows the freshly recomputed isSelectAll. The view changes happen only when an action bar
     * exists.
     */
    private void invalidateActionBar() {
        if (isEditMode) {
            setMDeleteMessageList();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);

                String str = getString(R.string.message_sysmessage_select);
                if (mDeleteMessageList.size() >= 1) {
                    str = "" + mDeleteMessageList.size();
                }

                formSelectall.setVisibility(View.VISIBLE);
                DialogUtil.showToolbarButton(btnSelectall, true);
                if (isSelectAll) {
                    btnSelectall.setImageResource(R.drawable.icon_selected);
                } else {
                    btnSelectall.setImageResource(R.drawable.icon_unselected);
                }
                select_title.setVisibility(View.VISIBLE);
                select_title.setText(str);
            }
        } else {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                formSelectall.setVisibility(View.GONE);
                select_title.setVisibility(View.GONE);
                select_title.setText("");
            }
        }
    }

    private void selectMessages(boolean isSelected) {
        // Sets every loaded message to the same selection state, then redraws. invalidateActionBar
        // brings the counter and the icon up to date.
        List<JTMessage> members = messageAdapter.getDataList();
        for (int i = 0; i < members.size(); i++) {
            JTMessage msg = members.get(i);
            msg.setSelected(isSelected);
        }

        messageAdapter.notifyDataSetChanged();
        invalidateActionBar();
    }

    private void setMDeleteMessageList() {
        // Rebuilds the id list from scratch. isSelectAll becomes true when every message is
        // selected, and also when the list is empty, since 0 equals 0.
        mDeleteMessageList.clear();
        List<JTMessage> members = messageAdapter.getDataList();
        for (int i = 0; i < members.size(); i++) {
            JTMessage msg = members.get(i);
            if (msg.isSelected()) {
                mDeleteMessageList.add("" + msg.getId());
            }
        }

        if (mDeleteMessageList.size() == members.size()) {
            isSelectAll = true;
        } else {
            isSelectAll = false;
        }
    }

    private void initData() {
        // Only one fetch runs at a time. A request made while a fetch is running is dropped, and
        // only the swipe indicator is reset.
        if (mFetchMessageTask != null) {
            isRefresh = false;
            mRefreshLayout.setRefreshing(false);
        } else {
            // Marks loading so onPrepareOptionsMenu hides both menu items until a callback clears
            // it.
            isLoading = true;
            invalidateOptionsMenu();
            if (!isRefresh) {
                showProgress(true);
            }
            mFetchMessageTask = new OtherBL.FetchMessageTask(CurrentUser.userID);
            mFetchMessageTask.setCallback(new FetchMessageListCallback());
            mFetchMessageTask.execute((Void) null);
        }
    }

    private void doAttemptDeleteMsg() {
        // The selection is recomputed just before confirming. With nothing selected, no dialog
        // appears.
        setMDeleteMessageList();
        Log.d(TAG, "mDeleteMessageList.size:" + mDeleteMessageList.size());

        if (mDeleteMessageList.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String strForm = getString(R.string.message_sysmessage_delete_desc);
            // The count fills the format string, for example 2 for two selected messages.
            String strMsg = String.format(strForm, mDeleteMessageList.size());
            builder.setMessage(strMsg);
            builder.setPositiveButton(getString(R.string.action_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Selected rows are removed from the adapter before the server call, so the
                    // list updates at once. A failed delete does not bring them back.
                    List<JTMessage> members = messageAdapter.getDataList();
                    // walk backwards so removals do not shift the items still to be checked
                    for (int i = members.size() - 1; i >= 0; i--) {
                        JTMessage msg = members.get(i);
                        if (msg.isSelected()) {
                            messageAdapter.removeData(i);
                        }
                    }
                    // This runs after isEditMode is set to false, so invalidateActionBar skips
                    // setMDeleteMessageList and the collected ids survive for doDeleteMessage.
                    // Rebuilding the list now, from only the unselected rows left, would leave it
                    // empty.
                    showEditMode(false);
                    //真正的删除
                    doDeleteMessage();
                }
            });
            builder.setNegativeButton(getString(R.string.action_cancel), null);
            builder.show();
        }
    }

    private void doReadMessage() {
        // Nothing starts when a read task is still pending or when the last fetch found no unread
        // messages.
        if (mReadMessageTask == null && mUnreadMessageList.size() > 0) {
            mReadMessageTask = new OtherBL.ReadMessageTask(CurrentUser.userID, mUnreadMessageList);
            mReadMessageTask.setCallback(new ReadMessageCallback());
            mReadMessageTask.execute((Void) null);
        }
    }

    private void doDeleteMessage() {
        // Starts when at least one id was collected; each task gets its own copy of the ids.
        if (mDeleteMessageList.size() > 0) {
            // The copy keeps the task's ids apart from later rebuilds of mDeleteMessageList.
            mDeleteMessageTask = new OtherBL.DeleteMessageTask(CurrentUser.userID, new ArrayList<>(mDeleteMessageList));
            mDeleteMessageTask.setCallback(new DeleteMessageCallback());
            mDeleteMessageTask.execute((Void) null);
        }
    }

    /**
     * Resets the loading state, replaces the adapter contents, counts the unread messages, stores
     * that count on CurrentUser and then asks for them to be marked read. A null list leaves the
     * adapter empty and the stored count unchanged.
     */
    class FetchMessageListCallback implements JTArrayListCallbackListener {
        @Override
        public void onFinish(ArrayList<Object> list, String currentUserID) {
            mFetchMessageTask = null;
            isLoading = false;
            isRefresh = false;
            mRefreshLayout.setRefreshing(false);
            invalidateOptionsMenu();
            showProgress(false);

            Log.d(TAG, "onFinish: list.size()" + (list != null ? list.size() : 0));
            mUnreadMessageList.clear();

            if (messageAdapter != null) {
                messageAdapter.clearData();
            }

            if (list != null) {
                int countUnreadMsg = 0;
                for (int i = 0; i < list.size(); i++) {
                    // Every element is cast to JTMessage. Because the adapter was just cleared,
                    // addData at index i appends the messages in their server order.
                    JTMessage aMessage = (JTMessage)list.get(i);
                    if (messageAdapter != null) {
                        messageAdapter.addData(i, aMessage);
                    }
                    if (aMessage.isUnread()) {
                        countUnreadMsg++;
                        mUnreadMessageList.add("" + aMessage.getId());
                    }
                }
                // The unread count is stored before the read request goes out. ReadMessageCallback
                // sets it to 0 once that request succeeds.
                CurrentUser.setCountUnreadMsg(countUnreadMsg);
                doReadMessage();
            }
        }

        @Override
        public void onCancelled(ArrayList<Object> list, String currentUserID) {
            // On cancellation the loading and refresh state is reset the same way, but the adapter
            // and the unread list are left untouched.
            mFetchMessageTask = null;
            isLoading = false;
            isRefresh = false;
            mRefreshLayout.setRefreshing(false);

            showProgress(false);
            invalidateOptionsMenu();
        }
    }

    class ReadMessageCallback implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse resp) {
            // Clearing the field lets the next fetch start a new read request.
            mReadMessageTask = null;
            doSimpleResponse(resp);

            if (resp.success) {
                // CurrentUser.countUnreadMsg will be 0
                CurrentUser.setCountUnreadMsg(0);
            }
        }

        @Override
        public void onCancelled(JTResponse resp) {
            mReadMessageTask = null;
        }
    }

    class DeleteMessageCallback implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse resp) {
            // The rows were already removed from the adapter, so only the response is handled
            // here, and the field is cleared.
            mDeleteMessageTask = null;
            doSimpleResponse(resp);
        }

        @Override
        public void onCancelled(JTResponse resp) {
            mDeleteMessageTask = null;
        }
    }
}
