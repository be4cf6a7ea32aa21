/*
 * Stand-in for the Aliyun push SDK (not served by Maven Central), written from the app's callers:
 * the callback through which the push service reports the outcome of a call.
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {

    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
