/*
 * Leads the user through a list of time eggs one fence at a time, using a MarkerFenceClient with
 * radius 150. doStart copies the eggs into a queue and fences the first; each location update is
 * converted by GPSUtil and passed to the client. When the current fence is entered a sound plays,
 * that fence is removed and the next queued egg is fenced. Every fence event, entry or not, is
 * then forwarded to the outer listener.
 */
package com.cyrator.timeeggs.galaxy.map.markerfence;

import android.location.Location;
import android.util.Log;

import com.amap.api.maps.model.LatLng;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.SoundvibratorManager;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;

import java.util.ArrayList;

public class MarkerFenceHandler {
    private static final String TAG = "MarkerFenceHandler";
    /**
     * 自定义地理围栏半径
     */
    private final int mRadiusFence = 150;
    /**
     * 是否播放提示音
     */
    private final boolean IsPlaySound = true;
    /**
     * 客户端
     */
    private MarkerFenceClient mMarkerFenceClient = null;
    /**
     * 围栏列表
     */
    private ArrayList<Object> mTegList;
    /**
     * 声音管理器
     */
    private SoundvibratorManager mSVPlayer = null;
    /**
     * 声音ID
     */
    private final int SOUND_ID = R.raw.knob;
    /**
     * 响应消息
     */
    private MarkerFenceClient.MarkerFenceListener mListener;

    /**
     * 构造函数
     */
    public MarkerFenceHandler() {
        // The client exists from construction, so updateLocation works before doStart but has no
        // fences to check.
        initClient();
    }

    /**
     * 初始化
     */
    private void initClient() {
        Log.d(TAG, "initClient: ");
        mMarkerFenceClient = new MarkerFenceClient(mRadiusFence);
        mMarkerFenceClient.setListener(new MarkerFenceClient.MarkerFenceListener() {
            @Override
            public void onMarkerFenceActioned(String token, int status) {
                // Example: queue [A, B, C]; doStart fences A, entering A plays the sound, removes
                // A's fence and fences B, leaving C queued.
                if (MarkerFenceClient.MARKERFENCE_IN == status) {
                    Log.d(TAG, "in: token:" + token + ".location:");
                    doPlaySound();
                    mMarkerFenceClient.removeMarkerFence(token);
                    addFence();
                }

                // Forwarded after the internal handling, so the outer listener sees the fence
                // already swapped.
                if (mListener != null) {
                    mListener.onMarkerFenceActioned(token, status);
                }
            }
        });
    }

    /**
     * 设置监听器
     */
    public void setListener(MarkerFenceClient.MarkerFenceListener listener) {
        mListener = listener;
    }

    /**
     * 开始
     */
    public void doStart(ArrayList<Object> tegList) {
        Log.d(TAG, "doStart: ");
        //清空
        if (mMarkerFenceClient != null) {
            // Earlier fences are removed even if the new list is empty.
            mMarkerFenceClient.clearFences();
        }

        //添加
        mTegList = new ArrayList<>();
        // tegList must not be null; its elements are copied, so addFence's removals leave the
        // caller's list unchanged.
        mTegList.addAll(tegList);

        //开始
        addFence();
    }

    /**
     * 添加围栏
     */
    private void addFence() {
        Log.d(TAG, "addFence: ");
        //未初始化
        if (mTegList == null) {
            return;
        }
        if (mMarkerFenceClient == null) {
            return;
        }
        // Elements are read as JTTimeegg; any other element type fails with ClassCastException.
        for (JTTimeegg teg : (ArrayList<JTTimeegg>) (Object) mTegList) {
            //非法值处理
            if (teg == null) {
                continue;
            }
            //获取
            String token = teg.getAccess_token();
            mMarkerFenceClient.addMarkerFence(token, teg.getPosition());
            Log.d(TAG, "addFence: token:" + token
                    + ".title:" + teg.getTitle()
                    + ".location:" + teg.getLocation());
            // Removes the fenced egg and breaks at once, so the for-each loop never continues over
            // the changed list; an empty queue adds nothing.
            mTegList.remove(teg);
            break;
        }
    }

    /**
     * 刷新围栏
     */
    public void updateLocation(Location location) {
        Log.d(TAG, "updateLocation: ");
        //非法值处理
        if (location == null) {
            return;
        }
        //未初始化
        if (mMarkerFenceClient == null) {
            return;
        }

        // Each fix goes through GPSUtil.convertGSP2AMAP first, so distances are measured on the
        // converted coordinates.
        Location amapLoc = GPSUtil.convertGSP2AMAP(location);
        LatLng loc = new LatLng(amapLoc.getLatitude(), amapLoc.getLongitude());
        mMarkerFenceClient.updateLocation(loc);
    }

    /**
     * 销毁
     */
    public void onDestory() {
        // With the listener cleared and the client null, no more events arrive, updateLocation and
        // addFence return early, and a later doStart only stores the list.
        mListener = null;
        if (mMarkerFenceClient != null) {
            mMarkerFenceClient.setListener(null);
            mMarkerFenceClient = null;
        }
        if (mTegList != null) {
            mTegList.clear();
            mTegList = null;
        }
    }

    /**
     * 播放提示音
     */
    private void doPlaySound() {
        // The player and its sounds are created on first use.
        doInitSound();

        // Plays the sound registered under key "3", which doInitSound maps to R.raw.sc.
        mSVPlayer.doPlay("3");
    }

    /**
     * 初始化声音
     */
    private void doInitSound() {
        if(mSVPlayer == null) {
            mSVPlayer = new SoundvibratorManager(GalaxyApplication.getContext());
            mSVPlayer.addSound(SOUND_ID);
            mSVPlayer.addSound("1",R.raw.sa);
            mSVPlayer.addSound("2",R.raw.sb);
            mSVPlayer.addSound("3",R.raw.sc);
        }
    }
}
