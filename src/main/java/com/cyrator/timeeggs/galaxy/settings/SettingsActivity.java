/*
 * Builds and runs a settings screen as a RecyclerView list of SettingItem rows, each tagged with a
 * numeric action ID that a click handler in onCreate turns into an action. The two switch rows
 * read and flip values stored through CurrentUser. The cache-size, version and badge rows are
 * refreshed on every onResume by mutating the kept SettingItem objects and pushing them back
 * through updateData. The update check runs one OtherBL.CheckAPPUpdateTask at a time; its callback
 * records the result through CurrentDataInfo, shows either a message or a download dialog, then
 * refreshes the badge and sends a local broadcast. A LocalBroadcastManager receiver registered in
 * onCreate and removed in onDestroy also refreshes the badge when an app-version-checked broadcast
 * arrives.
 */
package com.cyrator.timeeggs.galaxy.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.common.OtherBL;
import com.cyrator.timeeggs.galaxy.downloadapk.DownloadAPKDialog;
import com.cyrator.timeeggs.galaxy.downloadapk.DownloadAPKHandler;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.permission.PermissionHandler;
import com.cyrator.timeeggs.galaxy.settings.model.SettingItem;
import com.cyrator.timeeggs.galaxy.timeegg.CommentActivity;
import com.cyrator.timeeggs.galaxy.user.AboutUsActivity;
import com.cyrator.timeeggs.galaxy.user.ResetpwdActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.GlideCacheUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends absBaseActivity {

    private static final String TAG = "SettingsActivity";

    /**
     * Starts this screen with a plain explicit intent and no extras, so callers pass nothing but a
     * context.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    private SettingsItemAdapter itemAdapter;

    /**
     * These rows are kept as fields so later refreshes can change their icon, remark or red dot in
     * place and then re-push the same object to the adapter.
     */
    private SettingItem itemNearOnOff;
    private SettingItem itemClearCache;
    private final int itemClearCache_position = 4;
    private SettingItem itemAppVersion;
    private final int itemAppVersion_position = 5;

    /**
     * The order of rows added here fixes the list positions: 0 spacer, 1 nearby (31), 2 auto-play
     * (32), 3 spacer, 4 feedback (11), 5 clear cache (12), 6 version (13), 7 about (14), 8 spacer,
     * 9 reset password (21), 10 logout (22).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Set up the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.title_activity_settings));
        }
        mProgressView = (ProgressBar) findViewById(R.id.simple_progress);

        SettingItem item;
        List<SettingItem> mDataLsit = new ArrayList<>();
        // A no-argument item is placed before each group of rows, as marked by the file's own
        // comments.
        item = new SettingItem(); //Blank
        mDataLsit.add(item); // blank

        // Nearby On/Off
        int iconID = CurrentUser.doGetSettingNearby() ? R.drawable.d_onoff_on : R.drawable.d_onoff_off;
        itemNearOnOff = new SettingItem(31, getString(R.string.setting_nearbyonoff), iconID );
        mDataLsit.add(itemNearOnOff);

        // Auto Play Video
        iconID = CurrentUser.doGetAutoPlayVideo() ? R.drawable.d_onoff_on : R.drawable.d_onoff_off;
        item = new SettingItem(32, getString(R.string.setting_auto_play_video_onoff), iconID );
        mDataLsit.add(item);

        item = new SettingItem(); //Blank
        mDataLsit.add(item); // blank

        // Feedback
        item = new SettingItem(11, getString(R.string.action_feedback), R.drawable.right );
        mDataLsit.add(item);

        // Clear cache
        itemClearCache = new SettingItem(12, getString(R.string.action_clearcache), "" );
        mDataLsit.add(itemClearCache);

        // AppVersion
        itemAppVersion = new SettingItem(13, getString(R.string.action_appversion), "" );
        mDataLsit.add(itemAppVersion);

        // About Us
        item = new SettingItem(14, getString(R.string.action_about_us), R.drawable.right );
        mDataLsit.add(item);

        item = new SettingItem(); //Blank
        mDataLsit.add(item); // blank

        item = new SettingItem(21, getString(R.string.action_reset_pwd_in_short), R.drawable.right );
        mDataLsit.add(item);

        item = new SettingItem(22, getString(R.string.action_log_out), android.R.drawable.ic_lock_power_off);
        mDataLsit.add(item);

        RecyclerView listView = (RecyclerView)this.findViewById(R.id.settingItemList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // 设置布局管理器
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);

        // 设置 Adapter
        itemAdapter = new SettingsItemAdapter(this, R.layout.item_settingsitem, mDataLsit);
        itemAdapter.setListener(new OnActionLitener() {
            @Override
            public void onItemClicked(int position, int actionID) {
                // The stored flag is flipped first, because doupdateNearbyOnOff reads it again to
                // choose the icon and to start or stop geofencing.
                if (actionID == 31) { //Near On/Off
                    CurrentUser.doUpdateSettingNearby( !CurrentUser.doGetSettingNearby() );
                    doupdateNearbyOnOff(position);
                }
                else if (actionID== 32) { //Auto Play Video
                    // Same flip-then-read order as the nearby switch, but only the icon changes;
                    // the item is fetched by the clicked position and written back to that
                    // position.
                    CurrentUser.doUpdateAutoPlayVideo( !CurrentUser.doGetAutoPlayVideo() );
                    SettingItem itemAutoPlayVideo = itemAdapter.getSettingItem(position);
                    int iconID = CurrentUser.doGetAutoPlayVideo() ? R.drawable.d_onoff_on : R.drawable.d_onoff_off;
                    itemAutoPlayVideo.setIcon( iconID );
                    itemAdapter.updateData(itemAutoPlayVideo, position);
                }
                else if (actionID== 11) { //Feedback
                    // Feedback opens the comment screen with a token taken from GalaxyApplication.
                    String feedbackToken = GalaxyApplication.getFeedbackToken();
                    CommentActivity.startActivity(SettingsActivity.this, feedbackToken);
                }
                else if (actionID== 12) { //Clear Cache
                    doClearCache();
                }
                else if (actionID== 13 ) {
                    doCheckAppUpdate();
                }
                else if (actionID== 14 ){ // About Us
                    Intent intent = new Intent(SettingsActivity.this, AboutUsActivity.class);
                    startActivity(intent);
                }
                else if (actionID== 21 ){ // ResetPassword
                    Intent intent = new Intent(SettingsActivity.this,
                            ResetpwdActivity.class);
                    startActivity(intent);
                }
                else if (actionID== 22 ){ // Logout
                    // Logout asks for confirmation first; the negative listener is null, so
                    // cancelling only closes the dialog.
                    DialogUtil.showAlert(SettingsActivity.this, getString(R.string.message_logout_title), getString(R.string.message_logout_desc), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 发送LOGOUT 广播
                            JTLocalBroadcastHelper.sendBrodcast("com.cyrator.timeeggs.galaxy.LOGOUT");
                            finish();
                        }
                    }, null);
                }
            }
        });

        listView.setAdapter(itemAdapter);
        listView.setItemAnimator(new DefaultItemAnimator());

        // The receiver is registered after the adapter is set, because its callback updates the
        // version row through itemAdapter.
        _onCreate_init_localBroadcast();
    }

    /**
     * Runs on every return to the screen, so cache size, version text and badge reflect changes
     * made elsewhere since the last visit.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(SettingsActivity.this);
        doupdateClearCacheItem();
        doupdateAppVersionItem();
        doupdateAppVersionItemBadge();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(SettingsActivity.this);
    }

    /**
     * The receiver is unregistered and the pending update task cancelled before super.onDestroy,
     * so no callback can refresh rows of a destroyed screen; the adapter's list is emptied too.
     */
    @Override
    protected void onDestroy() {
        _onDestory_localBroadcast();
        if (itemAdapter != null) {
            itemAdapter.onDestroy();
        }
        if (task_checkupdate != null && !task_checkupdate.isCancelled()) {
            task_checkupdate.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Reads the already-flipped flag: when on, it shows the on icon and calls doCreate on the
     * shared geofence handler; when off, the off icon and doDestory. The handler is skipped if
     * null, but the icon still updates.
     */
    private void doupdateNearbyOnOff(int position){
        if (itemNearOnOff == null || itemAdapter == null) return;

        int iconID;
        if (CurrentUser.doGetSettingNearby()) {
            iconID = R.drawable.d_onoff_on;
            if (GalaxyApplication.mGeoFenceHandler != null) {
                GalaxyApplication.mGeoFenceHandler.doCreate();
            }
        } else {
            iconID = R.drawable.d_onoff_off;
            if (GalaxyApplication.mGeoFenceHandler != null) {
                GalaxyApplication.mGeoFenceHandler.doDestory();
            }
        }
        itemNearOnOff.setIcon( iconID );
        itemAdapter.updateData(itemNearOnOff, position);
    }

    private void doupdateClearCacheItem() {
        if (itemClearCache==null || itemAdapter == null) return;
        // The remark is the description string, a full-width colon and the size text that
        // GlideCacheUtil reports for this context.
        String cacheSize = GlideCacheUtil.getInstance().getCacheSize(SettingsActivity.this);
        String remark = getString(R.string.message_clearcache_desc) + " ："+cacheSize;
        itemClearCache.setRemark(remark);
        // Looks the row up by action ID 12 rather than a fixed index; with the list built in
        // onCreate that resolves to position 5.
        itemAdapter.updateData(itemClearCache, itemAdapter.getPositionFromActionID(12));
    }

    /**
     * Shows the current size in the confirm dialog; both buttons refresh the row, but only the
     * positive one clears the image cache first.
     */
    private void doClearCache(){
        String cacheSize = GlideCacheUtil.getInstance().getCacheSize(this);
        String strMsg = getString(R.string.message_clearcache_desc) + " ："+cacheSize;
        DialogUtil.showAlert(SettingsActivity.this, getString(R.string.message_clearcache_title), strMsg, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                GlideCacheUtil.getInstance().clearImageAllCache(SettingsActivity.this);
                doupdateClearCacheItem();
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                doupdateClearCacheItem();
            }
        });
    }

    /**
     * Version text comes from Util.getVersionName, prefixed with "v"; the row is found by action
     * ID 13, which is position 6.
     */
    private void doupdateAppVersionItem(){
        if (itemAppVersion == null || itemAdapter == null) return;
        String strTitle = getString(R.string.message_currentversion) + " "+"：v"+ Util.getVersionName(this);
        itemAppVersion.setRemark(strTitle);
        itemAdapter.updateData(itemAppVersion, itemAdapter.getPositionFromActionID(13));
    }
    /**
     * The red dot is shown only when CurrentDataInfo's app-version count equals 1, which the
     * update callback sets when a newer build is offered and resets to 0 otherwise.
     */
    private void doupdateAppVersionItemBadge(){
        if (itemAppVersion == null || itemAdapter == null) return;
        itemAppVersion.setRedDot( CurrentDataInfo.getCountAPPVersion()==1 );
        itemAdapter.updateData(itemAppVersion, itemAdapter.getPositionFromActionID(13));
    }

    /**
     * A non-null task means a check is already running, so repeat taps on the version row are
     * ignored until the callback clears this field.
     */
    private OtherBL.CheckAPPUpdateTask task_checkupdate = null;
    private void doCheckAppUpdate() {
        if (task_checkupdate!=null) return;

        // Show a progress spinner
        showProgress(true);

        String versionName = Util.getVersionName(this);

        Log.d(TAG,"versionname: "+versionName);

        // The installed version name is sent so the task can compare it with the server's version.
        task_checkupdate = new OtherBL.CheckAPPUpdateTask(versionName );
        task_checkupdate.setCallback(new CheckUpdateCallback());
        task_checkupdate.execute();
    }

    /**
     * Handles the update-check result on the activity; both onFinish and onCancelled clear the
     * task field and hide the progress bar.
     */
    class CheckUpdateCallback implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse response) {
            // Cleared first so a later tap can start a new check, whatever the outcome below.
            task_checkupdate = null;

            showProgress(false);
            boolean isUpdated;
            if (response.success) {
                // A missing isUpdated key counts as up to date, because the default is true.
                isUpdated = Util.getBoolean(response.data, "isUpdated", true);
                // The download URL defaults to empty, and one fixed host prefix in it is rewritten
                // to another by plain string replacement before use.
                final String strDownloadURL = Util.getString(response.data, "download_url","").replace("http://apk-bucket.storage.example","https://update.vendor.example");
                Log.d(TAG,"onFinish: download_url:"+strDownloadURL);

                String currVersionName = getString(R.string.message_currentversion) + " "+"：v"+ Util.getVersionName(SettingsActivity.this);
                // The app counts as current if the server says so or gives no URL; for example
                // isUpdated=false with an empty URL still shows the latest-version message and
                // sets the count to 0.
                if (isUpdated || TextUtils.isEmpty(strDownloadURL)) {
                    CurrentDataInfo.setCountAPPVersion(0);

                    // 当前版本是最新的，给个 Message Box
                    String title = SettingsActivity.this.getString(R.string.app_name) + " " + SettingsActivity.this.getString(R.string.message_thelatestversion);
                    DialogUtil.showMessageAlert(SettingsActivity.this, title, currVersionName);
                } else {
                    // Setting the count to 1 makes the red dot appear on the version row when the
                    // badge is refreshed below.
                    CurrentDataInfo.setCountAPPVersion(1);

                    // 直接走Update流程
                    DownloadAPKDialog dialog = new DownloadAPKDialog(SettingsActivity.this);
                    dialog.setTitle(currVersionName);
                    dialog.setMessage(getString(R.string.message_needtoupdateapk));
                    dialog.show();
                    dialog.setCallback(new DownloadAPKDialog.DownLoadCallBack() {
                        @Override
                        public void doDownLoad() {
                            // The download starts only from onGranted, after PermissionHandler's
                            // download check; the URL is captured as a final local for this
                            // callback.
                            permissionHandler = new PermissionHandler(SettingsActivity.this, new PermissionHandler.CallbackListener() {
                                @Override
                                public void onGranted() {
                                    Log.d(TAG,"onGranted: download:"+strDownloadURL);
                                    DownloadAPKHandler.getInstance( GalaxyApplication.getContext() ).doAPKDownload(strDownloadURL);
                                }
                            });
                            permissionHandler.checkForDownloadAPK();
                        }
                    });
                }



            } else {
                // Failed responses are passed to doSimpleResponse; the badge and broadcast below
                // still run.
                doSimpleResponse(response);
            }
            // Runs after both success and failure, so the badge always matches the count stored
            // above.
            doupdateAppVersionItemBadge();

            // 广播，APPVersion 状态更新了
            JTLocalBroadcastHelper.sendBrodcast_appVersionChecked();
        }
        @Override
        public void onCancelled(JTResponse response) {
            task_checkupdate = null;
            showProgress(false);
        }
    }

    private BroadcastReceiver localReceiver_appVersionChecked;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Listens for the app-version-checked action and only refreshes the version row's red dot.
     */
    private void _onCreate_init_localBroadcast() {
        localReceiver_appVersionChecked = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                doupdateAppVersionItemBadge();
            }
        };
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(localReceiver_appVersionChecked, JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.APPVERSION_CHECKED"));
    }

    /**
     * Both null checks guard the case where onCreate did not reach registration.
     */
    private void _onDestory_localBroadcast(){
        if (localBroadcastManager != null && localReceiver_appVersionChecked != null) {
            localBroadcastManager.unregisterReceiver(localReceiver_appVersionChecked);
        }
    }

    /**
     * Callback from the adapter to the activity with the bound position and the row's action ID.
     */
    private interface OnActionLitener{
        void onItemClicked(int position, int actionID);
    }
    /**
     * Renders every row from one layout, showing or hiding its spacer, group, item and badge
     * sections by the item's type, and wires the action button to the listener.
     */
    class SettingsItemAdapter extends RecyclerView.Adapter {
        private Context mContext;
        private List<SettingItem> mDataList; //数据集合
        private int resourceID; //对应布局
        private OnActionLitener mListener = null;

        public SettingsItemAdapter(Context context, int resourceId, List<SettingItem> data) {
            this.mContext = context;
            this.resourceID = resourceId;
            this.mDataList = data;
        }

        public void setListener(OnActionLitener listener){
            mListener = listener;
        }

        /**
         * Replaces the item at position and refreshes only that row; a position past the end
         * appends instead and redraws the whole list. For example position 11 on the 11-row list
         * adds a twelfth row.
         */
        public void updateData(SettingItem item, int position){
            if (mDataList == null) {
                mDataList = new ArrayList<SettingItem>();
            }
            if (position > mDataList.size() - 1) {
                mDataList.add(item);
                notifyDataSetChanged();
            }
            else {
                mDataList.set(position, item);
                notifyItemChanged(position);
            }
        }

        /**
         * Linear scan returning the first index with that action ID, or -1 if none; with the list
         * built in onCreate, ID 13 gives 6.
         */
        public int getPositionFromActionID(int actionID){
            for(int i=0;i<mDataList.size();i++) {
                SettingItem item = mDataList.get(i);
                if (item.getActionID()==actionID) {
                    return i;
                }
            }
            return -1;
        }

        public SettingItem getSettingItem(int position){
            return mDataList.get(position);
        }

        //创建ViewHolder
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(resourceID, parent, false);
            return new MyViewHolder(view);
        }

        //绑定ViewHolder
        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            final SettingItem item = mDataList.get(position);
            MyViewHolder viewHolder = (MyViewHolder) holder;

            if (viewHolder.group_view != null) {
                viewHolder.group_view.setVisibility(View.GONE);
            }
            if (viewHolder.item_view != null) {
                viewHolder.item_view.setVisibility(View.GONE);
            }
            if (viewHolder.item_divider != null) {
                viewHolder.item_divider.setVisibility(View.GONE);
            }
            if (viewHolder.blank_view != null) {
                viewHolder.blank_view.setVisibility(View.GONE);
            }
            if (viewHolder.badge_view != null) {
                viewHolder.badge_view.setVisibility(View.GONE);
            }

            // Blank and GroupTitle types are matched case-insensitively and return early, so they
            // get no icon, click handling or divider.
            if (item.getItemType().equalsIgnoreCase("Blank"))  {
                if (viewHolder.blank_view != null) {
                    viewHolder.blank_view.setVisibility(View.VISIBLE);
                }
                return;
            }
            else if (item.getItemType().equalsIgnoreCase("GroupTitle"))  {
                if (viewHolder.group_view != null) {
                    viewHolder.group_view.setVisibility(View.VISIBLE);
                }
                if (viewHolder.groupTitle != null) {
                    String strTitle = item.getTitle();
                    viewHolder.groupTitle.setVisibility(View.VISIBLE);
                    viewHolder.groupTitle.setText(strTitle);
                }
                return;
            }

            if (viewHolder.item_view != null)
                viewHolder.item_view.setVisibility(View.VISIBLE);
            //填充布局
            if (viewHolder.icon != null) {
                viewHolder.icon.setVisibility(View.GONE);
                int iconId = item.getIcon();
                if (iconId != 0) {
                    viewHolder.icon.setImageResource(iconId);
                    viewHolder.icon.setVisibility(View.VISIBLE);
                }
            }

            //标题
            if (viewHolder.title != null) {
                String strTitle = item.getTitle();
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.title.setText(strTitle);
            }

            // 附属内容
            if (viewHolder.remark != null) {
                viewHolder.remark.setVisibility(View.GONE);
                String strRemark = item.getRemark();
                if (!TextUtils.isEmpty(strRemark)) {
                    viewHolder.remark.setVisibility(View.VISIBLE);
                    viewHolder.remark.setText(strRemark);
                    viewHolder.icon.setVisibility(View.GONE);
                }
            }

            if (viewHolder.badge_view != null && item.isRedDot()) {
                viewHolder.badge_view.setVisibility(View.VISIBLE);
            }

            // The old listener is removed first, since a recycled holder could still carry one
            // from another row; items with action ID 0 or less stay unclickable.
            if (viewHolder.btnAction != null) {
                viewHolder.btnAction.setOnClickListener(null);
               if (mListener != null && item.getActionID() > 0) {
                    viewHolder.btnAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mListener.onItemClicked(position, item.getActionID());
                        }
                    });
                }
            }

            // Item 底部Line处理
            if (position >= mDataList.size()-1) {
                return;
            }
            SettingItem nextItem = mDataList.get(position+1);
            if (nextItem.getItemType().equalsIgnoreCase("Item") && viewHolder.item_divider != null) {
                viewHolder.item_divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        /**
         * Empties the list it holds, which is the same list object onCreate built.
         */
        private void onDestroy(){
            if (mDataList != null) {
                mDataList.clear();
            }
        }

        /**
         * Looks up every section of the shared layout once; a view missing from the layout is
         * stored as null, and the bind code checks most of these for null before use.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            View group_view;
            TextView groupTitle;

            View item_view;
            View item_divider;
            ImageView icon;
            TextView title;
            TextView remark;
            Button btnAction;

            View blank_view;

            View badge_view;

            public MyViewHolder(View itemView) {
                super(itemView);

                group_view = itemView.findViewById(R.id.group_view);
                groupTitle = itemView.findViewById(R.id.group_title);

                item_view = itemView.findViewById(R.id.item_view);
                item_divider = itemView.findViewById(R.id.divider_view);
                icon = itemView.findViewById(R.id.settingitem_icon);
                title = itemView.findViewById(R.id.settingitem_title);
                remark = itemView.findViewById(R.id.settingitem_remark);
                btnAction = itemView.findViewById(R.id.item_action);

                blank_view = itemView.findViewById(R.id.blank_view);

                badge_view=itemView.findViewById(R.id.icon_badge);
            }
        }
    }

}
