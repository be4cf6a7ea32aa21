package com.cyrator.timeeggs.galaxy.base;

import android.os.AsyncTask;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.NetworkStateHandler;

import java.util.ArrayList;

/**
 * Base class of the async network tasks whose result is a list.
 */
public abstract class absBaseArrayListTask extends
        AsyncTask<Void, Integer, ArrayList<Object>> {
    private static final String TAG = "absBaseArrayListTask";
    // 任务唯一识别ID，回调时带回，便于在任务结果中进行判断

    JTArrayListCallbackListener mListener;
    /**
     * Passed back unchanged with every finish or cancel callback.
     */
    public String mObjectID;

    public void setCallback(JTArrayListCallbackListener mListener) {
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
    protected void onPostExecute(ArrayList<Object> responses) {
        Log.d(TAG, "onPostExecute");
        // With no listener set, the result is dropped.
        if (mListener != null)
            mListener.onFinish(responses,mObjectID);
    }

    @Override
    protected void onCancelled(ArrayList<Object> responses) {
        // super.onCancelled(result) also calls onCancelled(), which AsyncTask leaves empty, so the
        // listener hears of the cancel once.
        super.onCancelled(responses);
        if (mListener != null)
            mListener.onCancelled(responses,mObjectID);
    }

}
