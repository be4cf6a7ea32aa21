/*
 * The application: keeps the application context for the static helpers, reads the server
 * settings (res/values/settings.xml), holds the pending deep-link token and shared egg that
 * MainActivity picks up, and hands the shared AMap location client on to LocationClientHandler.
 * onCreate registers the push channel (so a device id exists) and creates the geofence handler.
 */
package com.cyrator.timeeggs.galaxy;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.cyrator.timeeggs.galaxy.map.LocationClientHandler;
import com.cyrator.timeeggs.galaxy.map.geofence.GeoFenceHandler;
import com.cyrator.timeeggs.galaxy.notification.AliCloudMsgHandler;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

public class GalaxyApplication extends Application {
    public static boolean isDebug = false;
    public static boolean isLockerMode = false;
    public static boolean enableUMENG = false;
    /**
     * Empty until onCreate fills it from the manifest meta-data key of the same name.
     */
    public static String UMENG_CHANNEL = "";
    /**
     * Created once in onCreate after the push channel is registered, so it is null until the
     * application has been created.
     */
    public static GeoFenceHandler mGeoFenceHandler;

    private static final String FEEDBACK_TOKEN = "feedback";
    private static final int ANONYMOUS_USERID = 1;
    private static final String ANONYMOUS_AUTHKEY = "anonymous";

    /**
     * Set first thing in onCreate; every settings getter below reads string resources through it,
     * so they throw NullPointerException if called before the application is created.
     */
    private static Context mContext;
    private static String mTEGDetailToken;
    private static JTTimeegg mShareReceiveTEG;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        try {
            // Reads this app's own manifest entry with its meta-data bundle; a
            // NameNotFoundException is only logged, and a missing bundle or key leaves the channel
            // as "".
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                UMENG_CHANNEL = info.metaData.getString("UMENG_CHANNEL", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AliCloudMsgHandler.initCloudChannel(this);
        mGeoFenceHandler = new GeoFenceHandler();
    }

    public static Context getContext() {
        return mContext;
    }

    public static String getAPIServerURL() {
        return mContext.getString(R.string.setting_api_server_url);
    }

    /** The server root, without the trailing "/". */
    public static String getServerURL() {
        String url = getAPIServerURL();
        // Strips one trailing slash only: "a/b/" becomes "a/b", while "a//" becomes "a/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getGeocoderURL() {
        return mContext.getString(R.string.setting_geocoder_url);
    }

    public static String getMQTTBrokerURL() {
        return mContext.getString(R.string.setting_mqtt_broker_url);
    }

    public static String getToyWebURL() {
        return mContext.getString(R.string.setting_toy_web_url);
    }

    public static String getWechatAppid() {
        return mContext.getString(R.string.setting_wechat_appid);
    }

    /** The access token of the egg that collects feedback. */
    public static String getFeedbackToken() {
        return FEEDBACK_TOKEN;
    }

    public static int getAnonymousUserid() {
        return ANONYMOUS_USERID;
    }

    public static String getAnonymousAuthKey() {
        return ANONYMOUS_AUTHKEY;
    }

    public static String getTEGDetailToken() {
        // Null until setTEGDetailToken is called; reading does not clear it, so it stays pending
        // until a caller sets it again, for example to null.
        return mTEGDetailToken;
    }

    public static void setTEGDetailToken(String token) {
        mTEGDetailToken = token;
    }

    public static JTTimeegg getShareReceiveTEG() {
        // Same pattern as the detail token: null until set, unchanged by reads.
        return mShareReceiveTEG;
    }

    public static void setShareReceiveTEG(JTTimeegg timeegg) {
        mShareReceiveTEG = timeegg;
    }

    public static AMapLocationClient getLocationClient(boolean isCreatenew) {
        // Delegates entirely to LocationClientHandler with isCreatenew unchanged; the application
        // itself stores no client reference.
        return LocationClientHandler._doGetLocationClient(isCreatenew);
    }

    public static void doUnRegisterLocationListener(AMapLocationListener l) {
        LocationClientHandler._doUnRegisterLocationListener(l);
    }

    /**
     * Only forwards to LocationClientHandler; the geofence handler created in onCreate is not
     * touched here.
     */
    public static void onDestroyLocationClient() {
        LocationClientHandler.onDestroyLocationClient();
    }
}
