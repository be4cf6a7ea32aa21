/*
 * Runs background sync jobs for the signed-in user. Callers start the service through one of the
 * two static starters with an action string, and onHandleIntent, on the IntentService worker
 * thread, routes each action to one handler. Each handler builds a task from OtherBL, UserBL or
 * TimeeggBL, sets a callback if it needs one and executes it. The callbacks write their results
 * into the static state of CurrentUser; the message and version handlers also send a local
 * broadcast, and the new-egg check may post a notification. Every handler except device
 * registration reads CurrentUser.userID, so it must be set before these actions are started.
 */
package com.cyrator.timeeggs.galaxy.common;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.MainActivity;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTMessage;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.NetworkUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;

public class AppIntentService extends IntentService {
    private static final String TAG = "AppIntentService";

    /**
     * This action is private and carries extras, so it can only be started through
     * startActionSetDeviceID. The public actions below carry no extras and go through
     * startActionWithoutParam.
     */
    private static final String ACTION_SET_DEVICEID = "com.cyrator.timeeggs.galaxy.SETDEVICEID";
    public static final String ACTION_FETCH_MYFOLLOWING = "ACTION_FETCH_MYFOLLOWING";
    public static final String ACTION_FETCH_UNREADMESSAGE = "ACTION_FETCH_UNREADMESSAGE";
    public static final String ACTION_CHECK_APPVERSION = "ACTION_CHECK_APPVERSION";
    public static final String ACTION_FETCH_MYCITY = "ACTION_FETCH_MYCITY";
    public static final String ACTION_GET_NEWTEGS  = "ACTION_GET_NEWTEGS";


    /**
     * The system creates services through a no-argument constructor; the name passed up is used
     * for the IntentService worker thread.
     */
    public AppIntentService() {
        super("AppIntentService");
    }

    /**
     * Starts this service to register the device ID for the given user. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionSetDeviceID(Context context, String deviceID, int userid, String authKey) {
        Intent intent = new Intent(context, AppIntentService.class);
        intent.setAction(ACTION_SET_DEVICEID);
        // These three extra keys are read back by name in onHandleIntent. Renaming one here but
        // not there makes the job read null, or -1 for the user id.
        intent.putExtra("deviceID", deviceID);
        intent.putExtra("user_id", userid);
        intent.putExtra("authKey", authKey);

        context.startService(intent);
    }


    /**
     * Used for the five public actions, none of which takes extras. An action string not matched
     * in onHandleIntent is accepted here but then ignored.
     */
    public static void startActionWithoutParam(Context context, String action) {
        Intent intent = new Intent(context, AppIntentService.class);
        intent.setAction(action);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Thread id is" + Thread.currentThread().getId());
        // When the network is unavailable the intent is dropped, not retried, so the caller has to
        // start the action again later. No toast: this is a worker thread without a looper.
        if (intent != null && NetworkUtil.isNetworkAvailable(this)) {
            final String action = intent.getAction();
            Log.d(TAG, "ACTION：" + action);
            // Actions are compared with equals against the constants, so an intent with a null or
            // unknown action falls through every branch and does nothing.
            if (ACTION_SET_DEVICEID.equals(action)) {
                final String deviceID = intent.getStringExtra("deviceID");
                // -1 is returned when the extra is absent, and the check below then skips
                // registration; a user id of 0 still passes.
                final int userid = intent.getIntExtra("user_id", -1);
                final String authKey = intent.getStringExtra("authKey");
                if (userid >= 0) {
                    _doSetDeviceID(deviceID, userid, authKey);
                }
            } else if (ACTION_FETCH_MYFOLLOWING.equals(action)) {
                handleInitMyfollowings();
            } else if (ACTION_FETCH_UNREADMESSAGE.equals(action)) {
                handleFetchUnreadMessage();
            } else if (ACTION_CHECK_APPVERSION.equals(action)) {
                handleCheckAPPUpdate();
            } else if (ACTION_FETCH_MYCITY.equals(action)) {
                handleFetchMyCity();
            }else if (ACTION_GET_NEWTEGS.equals(action)){
                handleGetNewTimeeggCount();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestrory executed.");
    }

    /**
     * No callback is set on this task, so this class never acts on the server's reply to the
     * registration.
     */
    private void _doSetDeviceID(String deviceID, int userid, String authKey) {
        Log.d(TAG, "doSetDeviceID: " + deviceID + "userid:" + userid);

        OtherBL.SetDeviceIDTask mSetDeviceIDTask = new OtherBL.SetDeviceIDTask(userid, authKey, deviceID);
        mSetDeviceIDTask.execute((Void) null);
    }

    private void handleInitMyfollowings() {
        UserBL.FetchFollowListTask mFetchFollowListTask = new UserBL.FetchFollowListTask(CurrentUser.userID, "followings");
        mFetchFollowListTask.setCallback(new JTArrayListCallbackListener() {
            @Override
            public void onCancelled(ArrayList<Object> list, String strObjectID) {

            }

            @Override
            public void onFinish(ArrayList<Object> list, String strObjectID) {
                // The cached list is cleared before the null check, so a null result leaves an
                // empty following list rather than the old ids.
                CurrentUser.clearFollowingList();

                if (list != null) {
                    Log.d(TAG, "FetchFollowListTask.list.size()" + list.size());
                    for (int i = 0; i < list.size(); i++) {
                        // Each element is cast to JTUser, and only its user id is kept.
                        JTUser item = (JTUser) list.get(i);
                        CurrentUser.addFollowing(item.getUser_id());
                    }
                }

            }
        });

        mFetchFollowListTask.execute((Void) null);
    }


    private void handleFetchUnreadMessage() {
        OtherBL.FetchMessageTask mFetchMessageTask = new OtherBL.FetchMessageTask(CurrentUser.userID);
        mFetchMessageTask.setCallback(new JTArrayListCallbackListener() {
            @Override
            public void onCancelled(ArrayList<Object> list, String strObjectID) {
                // A cancelled fetch resets the count to 0 without sending the broadcast, so
                // listeners refresh only after the next finished fetch.
                CurrentUser.setCountUnreadMsg(0);
            }

            @Override
            public void onFinish(ArrayList<Object> list, String strObjectID) {
                Log.d(TAG, "FetchMessageTask.message.size()" + list.size());
                // Counting stops as soon as unread reaches 10, because the break runs when it
                // passes 9. So the stored count is capped there: 15 unread messages give 10, and 4
                // give 4.
                int unread = 0;
                for (int i = 0; i < list.size(); i++) {
                    JTMessage item = (JTMessage) list.get(i);
                    if (item.isUnread()) {
                        unread++;
                        if (unread > 9) {
                            break;
                        }
                    }
                }
                Log.d(TAG, "unread:" + unread);
                CurrentUser.setCountUnreadMsg(unread);
                // the home screens' badges listen for this
                JTLocalBroadcastHelper.sendBrodcast(JTLocalBroadcastHelper.ACTION_ID_RECEIEVE_SYSMESSAGE);
            }
        });

        mFetchMessageTask.execute((Void) null);
    }

    private void handleCheckAPPUpdate() {
        String versionname = Util.getVersionName(GalaxyApplication.getContext());
        Log.d(TAG, "handleCheckAPPUpdate.versionname: " + versionname);
        OtherBL.CheckAPPUpdateTask task_checkupdate = new OtherBL.CheckAPPUpdateTask(versionname);

        task_checkupdate.setCallback(new JTCallbackListener() {
            @Override
            public void onFinish(JTResponse response) {
                // The flag is reset first, so a failed request and an up-to-date reply both leave
                // it at 0, and a 1 left by an earlier check is cleared.
                CurrentUser.setCountAPPVersion(0);
                if (response.success) {
                    // isUpdated defaults to true, so a reply without that key counts as up to
                    // date. The flag becomes 1 only when isUpdated is false and download_url is
                    // non-empty; the broadcast below is sent either way.
                    boolean isUpdated = Util.getBoolean(response.data, "isUpdated", true);
                    String strDownloadURL = Util.getString(response.data, "download_url", "");
                    if (!isUpdated && !TextUtils.isEmpty(strDownloadURL)) {
                        CurrentUser.setCountAPPVersion(1);
                    }
                }
                // the home screens' new-version dots listen for this
                JTLocalBroadcastHelper.sendBrodcast_appVersionChecked();
            }

            @Override
            public void onCancelled(JTResponse response) {

            }
        });
        task_checkupdate.execute((Void) null);
    }

    /**
     * Rebuilds the current user's list of distinct cities from the cities of the time eggs the
     * server returns.
     */
    private void handleFetchMyCity() {
        Log.d(TAG, "handleFetchMyTimeeggs: " + CurrentUser.userID);
        TimeeggBL.GetMyTimeEggListTask task_my = new TimeeggBL.GetMyTimeEggListTask(CurrentUser.userID);
        task_my.setCallback(new JTArrayListCallbackListener() {
            @Override
            public void onCancelled(ArrayList<Object> list, String strObjectID) {

            }

            @Override
            public void onFinish(ArrayList<Object> tegList, String strObjectID) {
                CurrentUser.clearCityList();

                // An egg with no city gets the localized unknown-city text, both in the list and
                // on the egg object itself, so all such eggs share one unknown entry.
                String cityname_Unknown = getString(R.string.message_unknown);
                Log.d(TAG, "handleFetchMyTimeeggs " + tegList.size() + " timeeggs.");
                for (int i = 0; i < tegList.size(); i++) {
                    JTTimeegg teg = (JTTimeegg) tegList.get(i);
                    // Only eggs whose owner id equals the current user id add a city; any other
                    // egg in the result is skipped.
                    if(teg.getUser_id() == CurrentUser.userID) {
                        String cityname = teg.getCity();
                        if (TextUtils.isEmpty(cityname)) {
                            cityname = cityname_Unknown;
                            teg.setCity(cityname);
                        }

                        // containCity keeps the list free of duplicates, so ten eggs in one city
                        // add it once.
                        if (!cityname.isEmpty() && !CurrentUser.containCity(cityname)) {
                            CurrentUser.addCity(cityname);
                        }
                    }
                }
            }
        });
        task_my.execute((Void) null);
    }

    /**
     * Starts two independent fetches, public and following. Each one compares its new list size
     * with the count stored by the previous run.
     */
    private void handleGetNewTimeeggCount() {
        Log.d(TAG, "handleGetNewTimeeggCount: ");

        Log.d(TAG, "loadData:GetPublicTimeEggListTask: " + CurrentUser.userID);
        TimeeggBL.GetPublicTimeEggListTask task_public = new TimeeggBL.GetPublicTimeEggListTask(CurrentUser.userID);
        task_public.setCallback(new JTArrayListCallbackListener() {
            @Override
            public void onCancelled(ArrayList<Object> list, String strObjectID) {

            }

            @Override
            public void onFinish(ArrayList<Object> list, String strObjectID) {
                // The new size is stored before the comparison, so the next run compares against
                // it. Example: stored 5 and fetched 7 stores 7 and notifies, while a drop from 7
                // to 6 stores 6 silently. When the stored count is 0, the size is stored without
                // notifying.
                int count = CurrentUser.getCountPublicTEGs();
                CurrentUser.setCountPublicTEGs(list.size());
                Log.d(TAG, "onFinish: list:" + list.size());
                if (list.size() > count && count != 0 ){
                    notifyNewTEGS();
                }

            }
        });
        task_public.execute((Void) null);

        Log.d(TAG, "loadData:GetFollowingTimeEggListTask: " + CurrentUser.userID);
        TimeeggBL.GetFollowingTimeEggListTask task_following = new TimeeggBL.GetFollowingTimeEggListTask(CurrentUser.userID);
        task_following.setCallback(new JTArrayListCallbackListener() {
            @Override
            public void onCancelled(ArrayList<Object> list, String strObjectID) {

            }

            @Override
            public void onFinish(ArrayList<Object> list, String strObjectID) {
                // Same rule as the public count, but with a separate counter, so both fetches can
                // call notifyNewTEGS in one run.
                int count = CurrentUser.getCountFollowingTEGs();
                CurrentUser.setCountFollowingTEGs(list.size());
                Log.d(TAG, "onFinish: list:" + list.size());
                if (list.size() > count && count != 0 ){
                    notifyNewTEGS();
                }
            }
        });
        task_following.execute((Void) null);
    }

    private void notifyNewTEGS(){
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity, and setAutoCancel removes the notification
        // after the tap.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        Notification notification = new NotificationCompat.Builder(GalaxyApplication.getContext())
                .setContentTitle("有新蛋")
                .setContentText("真的有新蛋")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.logo)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // With the fixed id 1, a later call replaces the shown notification instead of adding a
        // second one. So the public and following checks together still leave one notification.
        manager.notify(1, notification);
    }

}
