/*
 * Starts AMap location updates once the map permission is granted, turns each successful fix into
 * a WGS84 android Location, and keeps the latest one in a static field for the whole process.
 * enableMyLocation asks for the permission, and its grant callback builds the single client,
 * registers AMap_MyLocationListener and starts it. Every good fix is stored, broadcast locally and
 * handed to LocationQueryAddressHandler for a reverse-geocode. The client and listener are shared
 * statics, and onDestroyLocationClient tears both down so a later enableMyLocation starts fresh.
 */
package com.cyrator.timeeggs.galaxy.map;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.permission.PermissionHandler;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.cyrator.timeeggs.galaxy.utils.MapUtil;

import java.util.Date;

public class LocationClientHandler {
    private static final String TAG = "LocationClientHandler";
    private static final boolean enableLocation_amap = true;
    private static final boolean enableLocation = true;
    /**
     * Single shared client; it is null until the first grant and null again after
     * onDestroyLocationClient.
     */
    private static AMapLocationClient mLocationClient;
    /**
     * Non-null means updates are running; _initLocationClient uses it as its already-started flag.
     */
    private static AMapLocationListener amap_locationListener;
    private static Location myLocation;


    /**
     * Receives AMap callbacks; only fixes with error code 0 reach the rest of the app, and errors
     * are only logged.
     */
    private static class AMap_MyLocationListener implements AMapLocationListener {
        @Override
        public void onLocationChanged(AMapLocation location) {
            Log.d(TAG, "AMap_MyLocationListener.onLocationChanged");
            if (location == null) {
                return;
            }

            if (location.getErrorCode() == 0) {
                // 高德返回GCJ-02坐标，转换为WGS84
                Location mylocation_amap = new Location(LocationManager.GPS_PROVIDER);
                mylocation_amap.setLatitude(location.getLatitude());
                mylocation_amap.setLongitude(location.getLongitude());
                mylocation_amap = GPSUtil.gcj02_To_Gps84(mylocation_amap);
                // Set on the converted object, because the return value of gcj02_To_Gps84 replaces
                // the original; the time is when the callback ran, not when the fix was taken.
                mylocation_amap.setTime(new Date().getTime());

                // Stored before the broadcast so receivers that call getMyLocation already see the
                // new fix.
                setMyLocation(mylocation_amap);
                JTLocalBroadcastHelper.sendBrodcast_MylocationChanged(mylocation_amap);
                LocationQueryAddressHandler.queryMyAddress(mylocation_amap);
            }
            else{
                Log.e("AmapError","location Error, ErrCode:"
                        + location.getErrorCode() + ", errInfo:"
                        + location.getErrorInfo());

            }
        }



    }
    /**
     * With isCreatenew false this only returns the current client, which may be null; with true it
     * builds a client with options from MapUtil, but only when none exists yet.
     */
    public static AMapLocationClient _doGetLocationClient(boolean isCreatenew) {
        if (isCreatenew & mLocationClient==null) {
            Log.d(TAG, "getLocationClient(new): ");
            mLocationClient = new AMapLocationClient(GalaxyApplication.getContext());
            mLocationClient.setLocationOption(MapUtil.getLocationOption());
        }

        return mLocationClient;
    }
    /**
     * Does nothing when there is no client or no listener.
     */
    public static void _doUnRegisterLocationListener(AMapLocationListener l) {
        if (mLocationClient != null && l != null) {
            Log.d(TAG, "onStopLocationClient: ");
            mLocationClient.unRegisterLocationListener(l);
        }
    }
    /**
     * Unregisters before stopping and destroying, then nulls both fields so the next
     * _initLocationClient builds a new client and listener instead of returning early.
     */
    public static void onDestroyLocationClient() {
        Log.d(TAG, "onDestroyLocationClient: ");
        if (amap_locationListener != null) {
            _doUnRegisterLocationListener(amap_locationListener);
            amap_locationListener=null;
        }
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
    }

    /**
     * 获得手机的GPS信息
     */
    public static void enableMyLocation(absBaseActivity activity) {
        Log.d(TAG, "enableMyLocation: ");
        PermissionHandler permissionHandler = new PermissionHandler(activity, new PermissionHandler.CallbackListener() {
            @Override
            public void onGranted() {
                Log.d(TAG, "enableMyLocation: onGranted()");
                // The grant can arrive after enableMyLocation has returned, so client setup
                // happens here and not in the caller.
                _initLocationClient();
            }
        });
        permissionHandler.checkForMap();

        activity.permissionHandler = permissionHandler;

    }

    private static void _initLocationClient() {
        Log.d(TAG, "initLocationClient: ");
        if (enableLocation_amap) {
            // Without this check, repeated grants or calls would register a second listener on the
            // same client.
            if(amap_locationListener!=null)
                return;
            AMapLocationClient mLocationClient = _doGetLocationClient(true);
            amap_locationListener = new AMap_MyLocationListener();
            mLocationClient.setLocationListener(amap_locationListener);
            mLocationClient.startLocation();
        }

    }
    /**
     * 设置当前位置
     */
    public static void setMyLocation(Location location) {
        myLocation = location;
    }

    /**
     * 返回当前位置
     *
     * @return Location
     */
    public static Location getMyLocation() {
        return myLocation;
    }




}
