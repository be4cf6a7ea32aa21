/*
 * Stand-in for the Aliyun push SDK (not served by Maven Central), written from the app's callers.
 * There is no push server here: registering gives the device a random id that is kept in the
 * app's SharedPreferences, so it is the same on every run, and the answer is delivered on the main
 * looper as the real service answers asynchronously.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {

    private static final String PREFS_NAME = "cloud_push_service";
    private static final String KEY_DEVICE_ID = "device_id";

    private static Context sContext;
    private static CloudPushService sService;

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sService == null) {
            sService = new LocalPushService();
        }
    }

    /**
     * init must have been called first.
     */
    public static synchronized CloudPushService getCloudPushService() {
        if (sService == null) {
            throw new IllegalStateException("PushServiceFactory.init(Context) must be called first");
        }
        return sService;
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static class LocalPushService implements CloudPushService {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void register(Context context, final CommonCallback callback) {
            String deviceId = getDeviceId();
            if (deviceId == null) {
                // First registration on this install: the id is created once and kept.
                deviceId = UUID.randomUUID().toString().replace("-", "");
                prefs().edit().putString(KEY_DEVICE_ID, deviceId).commit();
            }
            if (callback != null) {
                final String response = "success";
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(response);
                    }
                });
            }
        }

        @Override
        public String getDeviceId() {
            return prefs().getString(KEY_DEVICE_ID, null);
        }
    }
}
