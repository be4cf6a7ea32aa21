/*
 * Reverse-geocodes a WGS84 latitude and longitude into country, city and address text, and hands
 * the result to a callback through GeoBaidu.QueryLocationTask. queryMyAddress records the newest
 * own position as a pending JTGeoLocation with no city, and reQueryMyAddress sends the lookup for
 * it while that entry is pending. A finished lookup clears the entry and broadcasts the placemark.
 * queryAddressByLatLon also works on its own for any coordinate.
 */
package com.cyrator.timeeggs.galaxy.map;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.map.location.GeoBaidu;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGeoLocation;
import com.cyrator.timeeggs.galaxy.utils.Util;

//用于从location计算出address用于在画面显示使用
public class LocationQueryAddressHandler {
    private static final String TAG = "LocationQueryAddressHan";
    /**
     * Pending own-position query; it is null before the first fix and again once a lookup has
     * finished.
     */
    private static JTGeoLocation mMyNewGeoLocation =null;

    //-----------------------------------查询我的位置信息部分-----------------------------------//
    public static void queryMyAddress(Location location) {
        if (location == null)
            return;
        // Each new fix replaces the pending entry, so only the newest position is looked up.
        mMyNewGeoLocation = new JTGeoLocation();
        mMyNewGeoLocation.setLatitude("" + location.getLatitude());
        mMyNewGeoLocation.setLongitude("" + location.getLongitude());
        mMyNewGeoLocation.setCity(null);    // mark query flag for location query
        reQueryMyAddress();
    }
    public static void reQueryMyAddress()
    {
     // Nothing is pending: either no fix has arrived yet or the last lookup already finished.
     if(mMyNewGeoLocation==null)
         return;
        //mMyNewGeoLocation 的city 不为空则已经查询到地址了
        if (TextUtils.isEmpty(mMyNewGeoLocation.getCity())) {
            //手机位置
            Location preLocation = mMyNewGeoLocation.getGPSLocation();
            queryAddressByLatLon(preLocation.getLatitude(), preLocation.getLongitude(), new onQueryAddress() {
                @Override
                public void onUpdateAddress(JTGeoLocation currentPlacemark) {
                    // Cleared before broadcasting, so a later reQueryMyAddress does nothing until
                    // queryMyAddress supplies a new fix. A cancelled task never reaches this
                    // point, which leaves the entry pending so reQueryMyAddress can send it again.
                    mMyNewGeoLocation=null;
                    JTLocalBroadcastHelper.sendBrodcast_MyAddressChanged(currentPlacemark);
                }
            });
        }
    }
    public static void queryAddressByLatLon(double lat, double lon, onQueryAddress queryAddressCallback) {
        Log.d(TAG, "queryAddressByLatLon: ");
        // A zero latitude or longitude is treated as no fix: the method returns and the callback
        // is never invoked.
        if (lat == 0 || lon == 0) {
            return;
        }
        GeoBaidu.QueryLocationTask queryLocationTask = new GeoBaidu.QueryLocationTask(lat, lon,"wgs84ll");//BAIDU MapSDK 要求的类型
        queryLocationTask.setCallback(new JTCallbackListener() {
            @Override
            public void onFinish(JTResponse response) {
                Log.d(TAG, "queryAddressByLatLon: onFinish");
                // Fields start as empty strings, so even a failed response gives the callback a
                // placemark that carries the queried coordinates.
                JTGeoLocation currentplacemark = new JTGeoLocation();
                currentplacemark.setGpstype("wgs84ll");//BAIDU MapSDK 要求的类型
                currentplacemark.setLatitude(""+lat);
                currentplacemark.setLongitude(""+lon);
                currentplacemark.setCountry("");
                currentplacemark.setCity("");
                currentplacemark.setLocation("");




                if (response.success) {
                    if (response.data != null) {
                        String location = Util.getString(response.data, "location", "");//address
                        String country = Util.getString(response.data, "country", "");
                        String currentcity = Util.getString(response.data, "city", "");
                        // Country and address are taken only when a city came back, so a response
                        // with a country but no city leaves all three empty.
                        if (!TextUtils.isEmpty(currentcity)) {
                            currentplacemark.setCountry(country);
                            currentplacemark.setCity(currentcity);
                            currentplacemark.setLocation(location);
                        }
                        Log.d(TAG, "queryAddressByLatLon: currentcity:" + currentplacemark.getCity());
                    }
                }
                // With a null callback the query still runs; only its result is dropped.
                if (queryAddressCallback != null)
                    queryAddressCallback.onUpdateAddress(currentplacemark);


            }

            @Override
            public void onCancelled(JTResponse response) {
                Log.d(TAG, "queryAddressByLatLon: onCancelled");
            }
        });
        // The task runs asynchronously, and the result appears in onFinish.
        queryLocationTask.execute((Void) null);

    }
    public interface  onQueryAddress
    {
        void onUpdateAddress(JTGeoLocation placemark);
    }
//-----------------------------------查询我的位置信息部分-----------------------------------//
}
