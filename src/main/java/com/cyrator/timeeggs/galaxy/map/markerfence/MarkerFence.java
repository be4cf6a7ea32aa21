/*
 * Holds one marker fence's token, center and last known state, plus when that state was last set;
 * MarkerFenceClient reads and updates it on each location update.
 */
package com.cyrator.timeeggs.galaxy.map.markerfence;

import com.amap.api.maps.model.LatLng;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;

/**
 * 标点用围栏
 */
public class MarkerFence {
    private String mToken;
    private LatLng mPosition;
    /**
     * 围栏事件:进入，在外，原地停留
     */
    private int mStatus;
    /**
     * 围栏状态更新时间
     */
    private long mUpdatetime;

    public MarkerFence(String token, LatLng position) {
        mToken = token;
        mPosition = position;
        mStatus = MarkerFenceClient.MARKERFENCE_UNKNOWN;
        mUpdatetime = DateUtil.getTimestamp();
    }

    public String getToken() {
        return mToken;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
        // Every status change restamps the time, which MarkerFenceClient uses to time how long a
        // fence has been in MARKERFENCE_IN.
        mUpdatetime = DateUtil.getTimestamp();
    }

    public long getUpdatetime() {
        return mUpdatetime;
    }
}
