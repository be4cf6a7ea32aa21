package com.cyrator.timeeggs.galaxy.base;

import android.os.AsyncTask;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.network.NetworkStateHandler;

/**
 * Base class of the async network tasks whose result is a JTResponse.
 */
public abstract class absBaseTask extends
        AsyncTask<Void, Integer, JTResponse> {
    private static final String TAG = "absBaseTask";

    JTCallbackListener mListener;

    public void setCallback(JTCallbackListener mListener) {
        this.mListener = mListener;
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute");
        super.onPreExecute();
        // 首先检测是否可以网络

        if(!NetworkStateHandler.isNetWorkAvailable()){
            // Cancelling before the background work starts means the listener's onCancelled runs
            // instead of onFinish.
            cancel(true);
        }
    }

    @Override
    protected void onPostExecute(JTResponse response) {
        Log.d(TAG, "onPostExecute");
        // With no listener set, the result is dropped.
        if (mListener != null)
            mListener.onFinish(response);
    }

    @Override
    protected void onCancelled(JTResponse response) {
        // super.onCancelled(result) also calls onCancelled(), which AsyncTask leaves empty, so the
        // listener hears of the cancel once.
        super.onCancelled(response);
        if (mListener != null)
            mListener.onCancelled(response);
    }

}
