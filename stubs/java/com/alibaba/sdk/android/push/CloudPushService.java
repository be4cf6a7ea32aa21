/*
 * Stand-in for the Aliyun push SDK (not served by Maven Central), written from the app's callers:
 * the push service obtained from PushServiceFactory.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {

    /**
     * Registers this device with the push service. The outcome arrives later, on the main looper,
     * through the callback.
     */
    void register(Context context, CommonCallback callback);

    /**
     * The id this device is registered under, or null before the first successful register.
     */
    String getDeviceId();
}
