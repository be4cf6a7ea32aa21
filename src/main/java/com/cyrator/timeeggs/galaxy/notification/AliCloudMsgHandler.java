/*
 * Registers the app with Alibaba Cloud Push and stores the device ID it returns in CurrentUser,
 * then lets a logged-in, non-anonymous user send that ID to the server. The device ID is stored
 * only from the register success callback, so initCloudChannel must have succeeded before
 * sendDeviceID2Server has an ID to send. The shared isInitAliCloud flag is set only on success, so
 * a failed registration is tried again on the next init call, and reset clears the flag so the
 * next call registers again.
 */
package com.cyrator.timeeggs.galaxy.notification;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.common.AppIntentService;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

public class AliCloudMsgHandler {
    private static final String TAG = "AliCloudMsgHandler";
    /**
     * Set only in the register success callback and cleared by reset; while true, initCloudChannel
     * returns at once.
     */
    private static boolean isInitAliCloud;

    public static void reset() {
        isInitAliCloud = false;
    }

    /**
     * 初始化云推送通道
     *
     * @param applicationContext
     */
    public static void initCloudChannel(Context applicationContext) {
        Log.d(TAG, "initCloudChannel: ");
        if (isInitAliCloud) {
            return;
        }
        // The factory is initialised before the push service is fetched from it, and registration
        // then runs asynchronously; the outcome arrives only through the callback.
        PushServiceFactory.init(applicationContext);
        final CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                isInitAliCloud = true;
                String strDeviceID = pushService.getDeviceId();
                Log.d(TAG, "init cloudchannel success." + "strDeviceID:" + strDeviceID);
                // The push service's device ID becomes the value that sendDeviceID2Server later
                // reads from CurrentUser.
                CurrentUser.setDeviceID(strDeviceID);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }

    public static void sendDeviceID2Server() {
        Log.d(TAG, "sendDeviceID2Server: " + CurrentUser.isLogin());
        Log.d(TAG, "sendDeviceID2Server: " + CurrentUser.isAnonymous());
        // The request carries the user's ID and auth key, so nothing is sent for a logged-out or
        // anonymous user.
        if (!CurrentUser.isLogin()) {
            return;
        }
        if (CurrentUser.isAnonymous()) {
            return;
        }
        //Device id
        String strDeviceID = CurrentUser.getDeviceID();
        Log.d(TAG, "sendDeviceID2Server:" + strDeviceID);
        //Send push device id
        AppIntentService.startActionSetDeviceID(GalaxyApplication.getContext(), strDeviceID, CurrentUser.userID, CurrentUser.authKey);
    }
}
