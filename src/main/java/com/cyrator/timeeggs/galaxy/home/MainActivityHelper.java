/*
 * Runs the main screen's startup, periodic refresh, teardown and logout work, and opens whatever a
 * share or outside link left pending on GalaxyApplication. doStartEvent registers a reconnect
 * receiver and posts delayed AppIntentService actions, and stops early for anonymous users.
 * doStartTimerTask adds repeating fetches on a lazily built thread pool. doDestory undoes both,
 * and doLogoutFromMainActivity runs that teardown before clearing the user. showInfoFromOutside
 * and doStartLocation cast mContext to an activity, so the helper must be built with the hosting
 * activity.
 */
package com.cyrator.timeeggs.galaxy.home;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.AppIntentService;
import com.cyrator.timeeggs.galaxy.common.cache.UserTegListHandler;
import com.cyrator.timeeggs.galaxy.map.LocationClientHandler;
import com.cyrator.timeeggs.galaxy.map.LocationQueryAddressHandler;
import com.cyrator.timeeggs.galaxy.mattmsg.IMClientHandler;
import com.cyrator.timeeggs.galaxy.network.NetworkStateHandler;
import com.cyrator.timeeggs.galaxy.notification.AliCloudMsgHandler;
import com.cyrator.timeeggs.galaxy.permission.PermissionHandler;
import com.cyrator.timeeggs.galaxy.timeegg.TEGCreateActivity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.cyrator.timeeggs.galaxy.wxapi.WechatAPI;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivityHelper {
    private static final String TAG = "MainActivityHelper";
    private Context mContext;
    /**
     * Null until the first signed-in call to doStartTimerTask, then reused by later calls;
     * doDestory shuts it down but leaves the field set.
     */
    private ScheduledExecutorService scheduledPool;
    /**
     * Kept so doDestory can release the receiver registered in doStartEvent.
     */
    private NetworkStateHandler.NetworkConnectReceiver mNetworkConnectReceiver;

    public MainActivityHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Registers the network receiver and schedules the startup requests.
     */
    public void doStartEvent() {
        // Each time the network comes back, the user's address lookup is run again.
        mNetworkConnectReceiver = NetworkStateHandler.getReceiver(mContext, new NetworkStateHandler.ReConnected() {
            @Override
            public void onReConnected() {
                LocationQueryAddressHandler.reQueryMyAddress();
            }
        });
        NetworkStateHandler.isNetWorkAvailable(mContext);
        AliCloudMsgHandler.sendDeviceID2Server();
        WechatAPI.registerApp(null);
        // The geofence is only created when the user's nearby setting is on.
        if (CurrentUser.doGetSettingNearby()) {
            GalaxyApplication.mGeoFenceHandler.doCreate();
        }

        // `new Handler()` binds to the calling thread's Looper, so doStartEvent must run on a
        // thread that has one, such as the main thread.
        Handler handler_sendTestNotification = new Handler();
        // The version check is posted before the anonymous-user return, so it runs for everyone,
        // 60 * 1000 ms = 60 s after startup.
        handler_sendTestNotification.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 检查app版本更新
                AppIntentService.startActionWithoutParam(mContext, "ACTION_CHECK_APPVERSION");
            }
        }, 60 * 1000);

        // Anonymous users get none of the steps below: no IM start and no collected-TEG or city
        // fetch.
        if (CurrentUser.isAnonymous()) {
            return;
        }

        Handler handler_im = new Handler();
        handler_im.postDelayed(new Runnable() {
            public void run() {
                IMClientHandler.onStartApp();
            }
        }, 10);

        Handler handler = new Handler();
        // Collected TEGs and the user's city are fetched 3000 ms after startup, after the IM start
        // posted at 10 ms.
        handler.postDelayed(new Runnable() {
            public void run() {
                AppIntentService.startActionWithoutParam(mContext, "ACTION_FETCH_MYCOLLECTTEGS");
                AppIntentService.startActionWithoutParam(mContext, "ACTION_FETCH_MYCITY");
            }
        }, 3000);
    }

    /**
     * 1. 开始定时器,定时加载用户信息
     */
    public void doStartTimerTask() {

        // Periodic fetches are only set up for signed-in users.
        if (CurrentUser.isAnonymous()) {
            return;
        }
        if (scheduledPool == null)
            scheduledPool = Executors.newScheduledThreadPool(5);
//定时：20分钟，加载通知，关注的人，收藏的TEG
        TimerTask tempTask = new TimerTask() {
            @Override
            public void run() {
                AppIntentService.startActionWithoutParam(mContext, "ACTION_FETCH_UNREADMESSAGE");
                AppIntentService.startActionWithoutParam(mContext, "ACTION_FETCH_MYFOLLOWING");
                AppIntentService.startActionWithoutParam(mContext, "ACTION_FETCH_MYCOLLECTTEGS");
            }
        };
        // The first run comes 10 s after scheduling, then one run every 20 * 60 = 1200 s (20
        // minutes) until the pool is shut down.
        scheduledPool.scheduleAtFixedRate(tempTask, 10, 20 * 60, TimeUnit.SECONDS);
        // Polling for new TEGs is only scheduled in debug builds: the first run after 3 minutes,
        // then every 2 minutes.
        if (GalaxyApplication.isDebug) {
            //定时:2分钟，加载新的TEG
            TimerTask showNewTEG = new TimerTask() {
                @Override
                public void run() {
                    AppIntentService.startActionWithoutParam(mContext, "ACTION_GET_NEWTEGS");
                }
            };
            scheduledPool.scheduleAtFixedRate(showNewTEG, 3, 2, TimeUnit.MINUTES);
        }
    }

    /**
     * Stops the periodic fetches, IM and location, empties the user TEG cache, and releases the
     * network receiver if doStartEvent registered one.
     */
    public void doDestory() {
        if (scheduledPool != null)
            this.scheduledPool.shutdown();
        IMClientHandler.onExitApp();
        LocationClientHandler.onDestroyLocationClient();
        UserTegListHandler.clear();
        if (mNetworkConnectReceiver != null) {
            mNetworkConnectReceiver.doDestory();
            // logout runs this before onDestroy does: unregister once
            mNetworkConnectReceiver = null;
        }
    }

    /**
     * The geofence is destroyed before the shared teardown. The device-ID call reads
     * CurrentUser.userID and authKey, so it has to come before CurrentUser.logout().
     */
    public void doLogoutFromMainActivity() {
        if (GalaxyApplication.mGeoFenceHandler != null)
            GalaxyApplication.mGeoFenceHandler.doDestory();
        this.doDestory();
        AliCloudMsgHandler.reset();
        AppIntentService.startActionSetDeviceID(mContext, "", CurrentUser.userID, CurrentUser.authKey);
        CurrentUser.logout();
    }

    /**
     * ShowShareTEGDetail
     */
    public void showInfoFromOutside(PermissionHandler permissionHandler) {
        //处理外部打开
        final String tegtoken = GalaxyApplication.getTEGDetailToken();
        //TEG token was not empty,open detail UI.
        if (!TextUtils.isEmpty(tegtoken)) {
            // The token is cleared before opening the detail screen, so the same link is not
            // opened twice; a pending shared TEG is left for a later call.
            GalaxyApplication.setTEGDetailToken(null);
            TEGDetailActivity.startActivity(mContext, tegtoken);
            return;
        }
        final JTTimeegg aTimeegg = GalaxyApplication.getShareReceiveTEG();
        if (aTimeegg == null)
            return;
        //TEG is from share.
        final JTTimebag bagFirst = aTimeegg.getFirstBag();
        // If the shared TEG's first bag has media, the create screen only opens from onGranted,
        // after the read-media permission check. Otherwise it opens at once.
        if (bagFirst != null && bagFirst.hasMedia()) {
            // kept in the activity's field, which the permission result reaches
            ((absBaseActivity) mContext).permissionHandler = new PermissionHandler((Activity) mContext, new PermissionHandler.CallbackListener() {
                @Override
                public void onGranted() {
                    _doOpenCreateTEGUI(aTimeegg);
                }
            });
            ((absBaseActivity) mContext).permissionHandler.checkForReadMedia();
        } else {
            _doOpenCreateTEGUI(aTimeegg);
        }
    }

    /**
     * Starts from a fresh TEG with defaults (today's date, public, empty city), then copies over
     * the shared TEG's values that are present. For example, a null tg_time or an empty title
     * keeps the default.
     */
    private void _doOpenCreateTEGUI(JTTimeegg aTimeegg) {

        JTTimeegg tmpTimeegg = new JTTimeegg();
        //1.time
        tmpTimeegg.setFormatTg_time(DateUtil.getToday());
        //2.visibility
        tmpTimeegg.setPublic(true);
        //3.city
        tmpTimeegg.setCity("");

        if (aTimeegg.getTg_time() != null)
            tmpTimeegg.setTg_time(aTimeegg.getTg_time());
        tmpTimeegg.setPublic(aTimeegg.isPublic());
        // Location info is only copied when the shared TEG is not flagged as non-GPS.
        if (!aTimeegg.isNonGPS()) {
            tmpTimeegg.setGeoLocatonInfo(aTimeegg.getLocationInfo());
        }
        if (!TextUtils.isEmpty(aTimeegg.getTitle())) {
            tmpTimeegg.setTitle(aTimeegg.getTitle());
        }
        if (!TextUtils.isEmpty(aTimeegg.getDescription())) {
            tmpTimeegg.setDescription(aTimeegg.getDescription());
        }
        tmpTimeegg.setFirstBag(aTimeegg.getFirstBag());
        // The pending shared TEG is cleared before launching, so a later showInfoFromOutside call
        // does not open it again.
        GalaxyApplication.setShareReceiveTEG(null);
        TEGCreateActivity.startActivityForResult(mContext, tmpTimeegg);
    }

    public void doStartLocation() {
        //  初始化地图操作
        LocationClientHandler.enableMyLocation((absBaseActivity) mContext);
    }

    /**
     * Builds a blank TEG for the create flow: today's date, public and an empty city. Coordinates
     * are added only when a current location is known, converted with GPSUtil.convertGSP2AMAP and
     * stored as strings. The converted location's provider is stored as the GPS type.
     */
    public static JTTimeegg getEmptyNewTimeegg() {
        JTTimeegg tmpTimeegg = new JTTimeegg();
        //1.time
        tmpTimeegg.setFormatTg_time(DateUtil.getToday());
        //2.visibility
        tmpTimeegg.setPublic(true);
        //3.city
        tmpTimeegg.setCity("");

        //4 geo location
        Location myLoc = LocationClientHandler.getMyLocation();
        if (myLoc != null) {
            Location orgLocation = GPSUtil.convertGSP2AMAP(myLoc);
            tmpTimeegg.setGPSType(orgLocation.getProvider());
            tmpTimeegg.setLatitude("" + orgLocation.getLatitude());
            tmpTimeegg.setLongitude("" + orgLocation.getLongitude());
        }
        return tmpTimeegg;
    }
}
