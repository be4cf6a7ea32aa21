/*
 * Keeps circular geofences around the time eggs the current user follows and posts a notification
 * when the user enters one. doCreate clears old state and, if the nearby setting is on, builds a
 * GeoFenceClient with a broadcast receiver and schedules a periodic fetch whose results flow
 * through setGenFencesBy into addGenFenceBy. Each fence uses the egg's access token as its custom
 * id and as its key in tegData, so an entry broadcast maps back to its egg. On entry the egg's
 * bags are loaded, doNotify posts the notification, removes the fence and records a reminder time.
 */
package com.cyrator.timeeggs.galaxy.map.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.fence.GeoFence;
import com.amap.api.fence.GeoFenceClient;
import com.amap.api.fence.GeoFenceListener;
import com.amap.api.location.DPoint;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.notification.JTNotificationHandler;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GeoFenceHandler {
    private static final String TAG = "GeoFenceHandler";

    /**
     * 地理围栏广播action
     */
    private static final String GEOFENCE_BROADCAST_ACTION = "com.location.apis.geofencedemo.broadcast";

    /**
     * 自定义地理围栏半径
     */
    private final float mRadiusFence = 100f;

    /**
     * 周期设置Fence
     */
    private final int UpdateSeconds = 10 * 60;
    /**
     * 延时启动
     */
    private final int DelaySeconds = 8;
    /**
     * 周期启动
     */
    private ScheduledExecutorService scheduledPool;

    /**
     * 地理围栏客户端
     */
    private GeoFenceClient mGeoFenceClient = null;

    /**
     * 是否注册
     */
    private boolean isRegister = false;

    /**
     * 记录已经添加成功围栏
     */
    private HashMap<String, JTTimeegg> tegData = new HashMap<>();
    /**
     * 记录已经提醒围栏
     */
    private HashMap<String, Long> tegData_reminder = new HashMap<>();

    /**
     * Construction does no setup; the receiver field is built here, but registration, client
     * creation and scheduling all wait for doCreate.
     */
    public GeoFenceHandler() {

    }

    /**
     * 创建入口
     */
    public void doCreate() {
        // Old fences and records are cleared even when the nearby setting is off, so calling
        // doCreate with the setting off leaves no fences behind.
        Log.d(TAG, "doCreate");

        //移除前一个围栏
        clearGeoFence();

        //没有打开设置的用户则直接退出
        if (!CurrentUser.doGetSettingNearby()) {
            return;
        }

        //开启新的围栏
        initGenFence();

        // Fences only appear after the first scheduled fetch, DelaySeconds (8) after this call,
        // and its network callback.
        startSetFollowingTegFence();
    }

    /**
     * 销毁入口属于外部方法
     */
    public void doDestory() {
        Log.d(TAG, "destoryGeoFence");
        // Unregisters only if registerGEOFenceReceiver ran; the receiver is kept for a later
        // doCreate.
        if (mGeoFenceReceiver != null && isRegister) {
            isRegister = false;
            GalaxyApplication.getContext().unregisterReceiver(mGeoFenceReceiver);
        }

        // Runs before the client is nulled so removeGeoFence still reaches the live client and all
        // fences go with the records.
        clearGeoFence();

        this.mGeoFenceClient = null;
    }

    /**
     * 清除所有的GEO的围栏,属于内部方法
     */
    private void clearGeoFence() {
        Log.d(TAG, "clearGeoFence");
        //清除记录
        tegData.clear();
        tegData_reminder.clear();
        //清除围栏
        if (mGeoFenceClient != null) {
            mGeoFenceClient.removeGeoFence();
        }
        //停止周期任务
        if (scheduledPool != null) {
            scheduledPool.shutdownNow();
            scheduledPool = null;
        }
    }

    /**
     * 初始化地理围栏,属于内部方法
     */
    private void initGenFence() {
        Log.d(TAG, "initGenFence");

        clearGeoFence();

        //注册广播
        registerGEOFenceReceiver();

        //创建一个地理围栏管理器
        mGeoFenceClient = new GeoFenceClient(GalaxyApplication.getContext());
        //触发动作:进入、离开、停留
        mGeoFenceClient.setActivateAction(7);

        setListener();

        //创建用于添加地理围栏的PendingIntent
        mGeoFenceClient.createPendingIntent(GEOFENCE_BROADCAST_ACTION);
    }

    /**
     * 创建添加地理围栏的回调
     */
    private void setListener() {
        GeoFenceListener fenceListenter = new GeoFenceListener() {

            @Override
            public void onGeoFenceCreateFinished(
                    List<GeoFence> geoFenceList, int errorCode, String customId) {
                // errorCode 0 means the fences were created; customId is the access token that
                // addGenFenceBy passed to addGeoFence.
                if (errorCode == 0) {//判断围栏是否创建成功
                    //geoFenceList是已经添加的围栏列表，可据此查看创建的围栏
                    for (GeoFence fence : geoFenceList) {
                        Log.d(TAG, "onGeoFenceCreateFinished:(id "
                                + fence.getFenceId() + ")" + customId);
                    }
                } else {
                    Log.d(TAG, "onGeoFenceCreateFinished:failed(" + errorCode
                            + ")" + customId);
                }
            }
        };
        //添加围栏时设置监听
        mGeoFenceClient.setGeoFenceListener(fenceListenter);
    }

    /**
     * 注册广播
     */
    private void registerGEOFenceReceiver() {
        Log.d(TAG, "registerGEOFenceReceiver");

        IntentFilter filter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        // The filter also matches connectivity broadcasts, which onReceive drops by checking the
        // action first.
        filter.addAction(GEOFENCE_BROADCAST_ACTION);
        // Registered on the application context, so it stays registered until doDestory
        // unregisters it.
        GalaxyApplication.getContext().registerReceiver(mGeoFenceReceiver, filter);
        isRegister = true;
    }

    /**
     * 接收触发围栏后的广播
     */
    private BroadcastReceiver mGeoFenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals(GEOFENCE_BROADCAST_ACTION)) {
                return;
            }
            Log.d(TAG, "BroadcastReceiver.onReceive");
            Bundle bundle = intent.getExtras();
            // Reads the extras the fence PendingIntent carries: the event code, the custom id
            // given to addGeoFence (the access token), the fence id and the GeoFence itself.
            int status = bundle.getInt("event");
            String customId = bundle.getString("customId");
            String fenceId = bundle.getString("fenceid");

            GeoFence fence = bundle.getParcelable("fence");

            // Null when the fence was already notified or cleared; loadBagBeforeNotify then
            // returns at once.
            JTTimeegg teg = tegData.get(customId);

            // Every event code is stored as the current status, including non-entry events, before
            // filtering for entry.
            CurrentDataInfo.setCurrentGeoStatus(status);
            //1:进入地理围栏
            if (status == 1) {
                Log.d(TAG, "onReceive:fenceId:" + fenceId + "." + "IN" + customId);
                loadBagBeforeNotify(teg, fence);
            }
        }
    };

    /**
     * 设置围栏
     */
    private void setGenFencesBy(ArrayList<Object> channelList) {
        Log.d(TAG, "addGenFencesBy");

        //没有获得地理围栏
        if (channelList == null) {
            // A null list from the fetch adds nothing and keeps the existing fences.
            return;
        }

        //依次添加地理围栏
        for (JTTimeegg teg : (ArrayList<JTTimeegg>) (Object) channelList) {
            // Elements are read as JTTimeegg; the double cast only satisfies the compiler, so any
            // other element type fails with ClassCastException inside the loop.
            addGenFenceBy(teg);
        }
    }

    /**
     * 添加围栏
     */
    private void addGenFenceBy(JTTimeegg teg) {

        Log.d(TAG, "addGenFenceBy");

        //没有地理围栏
        if (teg == null) {
            return;
        }

        //地理围栏客户端没有初始化
        if (mGeoFenceClient == null) {
            return;
        }

        //清理记录没有初始化
        if (tegData == null) {
            tegData = new HashMap<>();
        }

        //清理记录没有初始化
        if (tegData_reminder == null) {
            tegData_reminder = new HashMap<>();
        }

        //获取id
        String id = teg.getAccess_token();

        // Example: notified at timestamp 1000; an egg with updated_at 900 is skipped, one with
        // updated_at 1200 has its reminder record removed and is fenced again.
        if (tegData_reminder.containsKey(id)) {
            long last = tegData_reminder.get(id);
            //提醒后无更新，不需要重复提醒
            if (teg.getUpdated_at() <= last) {
                Log.d(TAG, "addGenFenceBy:reminded");
                return;
            }
            //提醒后更新，可提醒，清除提醒记录
            else {
                Log.d(TAG, "addGenFenceBy:reminded&upated");
                tegData_reminder.remove(id);
            }
        }
        //添加过，不重复添加
        if (tegData.containsKey(id)) {
            // Checked after the reminder record, so an updated egg whose fence still exists is not
            // added twice.
            Log.d(TAG, "addGenFenceBy:existed");
            return;
        }
        // The egg is stored in tegData before addGeoFence, so the record exists by the time a
        // broadcast for this id can arrive.
        Log.d(TAG, "addGenFenceBy:added");

        //获得地理围栏中心
        Location location = teg.getGPSLocation();

        //保存地理围栏对应的数据
        tegData.put(id, teg);

        //设置周边报警
        DPoint center = new DPoint();
        //设置圆形地理围栏的中心点。
        center.setLatitude(location.getLatitude());
        // The center is the egg's getGPSLocation position; the token as custom id is what
        // onReceive uses to find the egg.
        center.setLongitude(location.getLongitude());
        //添加。
        mGeoFenceClient.addGeoFence(center, mRadiusFence,
                id);
    }

    /**
     * 执行通知之前载入包
     */
    private void loadBagBeforeNotify(final JTTimeegg teg, final GeoFence fence) {
        //围栏记录已不存在
        if (teg == null) {
            return;
        }
        // The egg's public flag is passed to the bag list task as its following flag.
        boolean isFollowing = teg.isPublic();
        final String id = teg.getAccess_token();

        // Fetches the egg's bag list so doNotify can take the newest bag for the notification's
        // image and text.
        TimeeggBL.GetTimeEggBagListTask task = new TimeeggBL.GetTimeEggBagListTask(id, isFollowing);
        task.setCallback(new JTArrayListCallbackListener() {
            @Override
            public void onFinish(ArrayList<Object> bagList, String accessToken) {
                //获取最新值
                JTTimeegg gotTeg = tegData.get(accessToken);
                //非法值处理
                if (gotTeg == null) {
                    // The egg is looked up again by the token the task reports, so if its record
                    // was removed while the request ran, no notification is posted.
                    return;
                }

                Log.d(TAG, "onFinish: bagList.size()" + bagList.size());
                // initBags fills the stored egg, so getLastBag in doNotify sees the fetched bags.
                gotTeg.initBags(bagList);

                doNotify(gotTeg, fence);
            }

            @Override
            public void onCancelled(ArrayList<Object> unused, String accessToken) {
                // On cancellation the egg captured at entry is notified without fresh bags,
                // skipping the tegData check done in onFinish.
                doNotify(teg, fence);
            }
        });
        task.execute((Void) null);
    }

    /**
     * 开启通知并且删除围栏及记录
     */
    private void doNotify(JTTimeegg teg, GeoFence fence) {
        if (teg == null || fence == null) {
            // The egg supplies the notification content and the fence is removed from the client
            // afterwards, so both are required.
            return;
        }
        // Without a bag the image URL stays empty.
        String url = "";
        String title = teg.getTitle();

        //获取最后一个包
        JTTimebag bag = teg.getLastBag();
        //存在包
        if (bag != null) {
            // With a bag, the image is its cover at SIZE_XS and the text is its content, falling
            // back to the egg title when the content is empty.
            url = bag.getCoveryURLWithSize("SIZE_XS");
            title = bag.getContent();
            if (TextUtils.isEmpty(title)) {
                title = teg.getTitle();
            }
        }

        // Last fallback: empty bag content and an empty title give the egg's location text.
        title = TextUtils.isEmpty(title) ? teg.getLocation() : title;

        Log.d(TAG, "doNotify: coveryUrl" + url);
        JTNotificationHandler.doNotifyNearbyEnterInTEG(teg.getTg_id(), teg.getAccess_token(),
                teg.getUsername(), url, title);

        //加入提醒
        if (tegData_reminder == null) {
            tegData_reminder = new HashMap<>();
        }
        // Records when this egg was notified; addGenFenceBy skips the egg until its updated_at is
        // past this value.
        tegData_reminder.put(teg.getAccess_token(), DateUtil.getTimestamp());

        // Removing the record and the fence makes each entry notify once; a later fetch re-adds
        // the egg only after it is updated.
        tegData.remove(teg.getAccess_token());
        //去掉已经提醒的围栏
        fence.setAble(false);
        if (mGeoFenceClient != null) {
            mGeoFenceClient.removeGeoFence(fence);
        }
    }

    /**
     * 定期启动设置定位Fence
     */
    private void startSetFollowingTegFence() {

        if (scheduledPool == null) {
            // Created on first use, and again after clearGeoFence has shut the previous pool down.
            scheduledPool = Executors.newScheduledThreadPool(2);
        }
        // Fixed-rate schedule: first run DelaySeconds after the call, then every UpdateSeconds
        // (600 s); the TimerTask serves only as a Runnable here.
        scheduledPool.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                //从服务器更新信息,并进行设置地理围栏
                Log.d(TAG, "setFollowingTegFence:setFollowingTegFence userid: "
                        + CurrentUser.userID);
                // CurrentUser.userID is read at each run, so a changed user is picked up on the
                // next period.
                TimeeggBL.GetFollowingTimeEggListTask task
                        = new TimeeggBL.GetFollowingTimeEggListTask(CurrentUser.userID);
                task.setCallback(new JTArrayListCallbackListener() {
                    // Results go through setGenFencesBy, where eggs already fenced, or notified
                    // and not updated since, are skipped, so repeated runs add only new fences.
                    @Override
                    public void onFinish(ArrayList<Object> channelList
                            , String userId) {
                        //成功
                        setGenFencesBy(channelList);
                    }

                    // Failures are ignored; the next scheduled run tries again.
                    @Override
                    public void onCancelled(ArrayList<Object> channelList
                            , String userId) {
                        //失败
                    }
                });
                task.execute((Void) null);
            }
        }, DelaySeconds, UpdateSeconds, TimeUnit.SECONDS);
    }
}
