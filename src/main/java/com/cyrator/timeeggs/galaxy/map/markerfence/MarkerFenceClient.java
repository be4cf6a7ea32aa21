/*
 * Checks a token-keyed map of circular marker fences by plain distance. Each updateLocation call
 * measures the distance from the given point to every fence, moves the fence between unknown, in,
 * stayed and out states, and reports each change to the optional listener. Fences are added,
 * removed or cleared by token.
 */
package com.cyrator.timeeggs.galaxy.map.markerfence;

import android.util.Log;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;

import java.util.HashMap;

/**
 * 标点用电子围栏
 */
public class MarkerFenceClient {
    public static final int MARKERFENCE_UNKNOWN = 0;
    public static final int MARKERFENCE_IN = 1;
    public static final int MARKERFENCE_OUT = 2;
    public static final int MARKERFENCE_STAYED = 4;
    /**
     * Time a fence must stay in MARKERFENCE_IN before it is reported as MARKERFENCE_STAYED,
     * compared against differences of DateUtil.getTimestamp values.
     */
    private static final int MIN_DURATION = 10 * 60 * 1000;
    private static final int DEFAULT_RADIUS = 50;
    private static final String TAG = "MarkerFenceClient";
    /**
     * Static, so the radius given to the most recent constructor applies to every client instance.
     */
    private static int mRadius = DEFAULT_RADIUS;
    private MarkerFenceListener mListener;
    /**
     * 当前数据库
     */
    private HashMap<String, MarkerFence> mFenceBase;

    public MarkerFenceClient(int radius) {
        mFenceBase = new HashMap<>();

        mRadius = radius;
        mFenceBase.clear();
    }

    /**
     * 设置监听器
     */
    public void setListener(MarkerFenceListener listener) {
        mListener = listener;
    }

    /**
     * 刷新围栏
     */
    public void updateLocation(LatLng location) {
        Log.d(TAG, "updateLocation: ");

        // The listener is called inside this loop, so one call can report one event per fence.
        for (String token : mFenceBase.keySet()) {
            //围栏信息
            MarkerFence fence = mFenceBase.get(token);
            //距离
            float distance = AMapUtils.calculateLineDistance(location
                    , fence.getPosition());
            Log.d(TAG, "updateLocation: token:" + token + ".distance:" + distance);
            //正在围栏
            if (distance <= mRadius) {
                //关注状态
                int status = fence.getStatus();

                //状态:第二次触发围栏:制定时刻后判定为停留
                if (status == MARKERFENCE_IN) {
                    // Example: entered at time 0; the first update with delta over MIN_DURATION
                    // sets STAYED and restamps; later updates inside see STAYED and report
                    // nothing until the fence is left.
                    long delta = DateUtil.getTimestamp() - fence.getUpdatetime();
                    // Within MIN_DURATION nothing is reported, so repeated updates inside do not
                    // repeat IN.
                    if (delta > MIN_DURATION) {
                        //状态变化
                        fence.setStatus(MARKERFENCE_STAYED);
                        //事件响应
                        if (mListener != null) {
                            mListener.onMarkerFenceActioned(token, MARKERFENCE_STAYED);
                        }
                    }
                }
                //状态:第一次触发围栏:判定为进入
                else if (status != MARKERFENCE_STAYED) {
                    //状态变化
                    fence.setStatus(MARKERFENCE_IN);
                    //事件响应
                    if (mListener != null) {
                        // Reached from UNKNOWN or OUT; a new fence starts UNKNOWN, so its
                        // first update inside reports IN.
                        mListener.onMarkerFenceActioned(token, MARKERFENCE_IN);
                    }
                }
            }
            //否则在围栏外
            else {
                //之前不在围栏外
                if (fence.getStatus() != MARKERFENCE_OUT) {
                    //状态变化
                    fence.setStatus(MARKERFENCE_OUT);
                    //事件响应
                    if (mListener != null) {
                        // OUT is reported once per exit; a new fence first seen outside goes from
                        // UNKNOWN to OUT and is reported too.
                        mListener.onMarkerFenceActioned(token, MARKERFENCE_OUT);
                    }
                }
            }
        }
    }

    /**
     * 添加围栏
     */
    public void addMarkerFence(String token, LatLng position) {
        Log.d(TAG, "addMarkerFence: ");
        MarkerFence fence = new MarkerFence(token, position);
        // An existing token is replaced by a fresh fence in the UNKNOWN state.
        mFenceBase.put(token, fence);
    }

    /**
     * 删除
     */
    public void removeMarkerFence(String token) {
        Log.d(TAG, "removeMarkerFence: ");
        mFenceBase.remove(token);
    }

    /**
     * 清空
     */
    public void clearFences() {
        Log.d(TAG, "clearFences: ");
        mFenceBase.clear();
    }

    /**
     * 监听器
     */
    public interface MarkerFenceListener {
        /**
         * token is the fence's map key; status is one of the MARKERFENCE_ constants.
         */
        public void onMarkerFenceActioned(String token, int status);
    }
}
