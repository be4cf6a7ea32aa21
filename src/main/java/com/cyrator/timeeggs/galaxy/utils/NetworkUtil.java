/*
 * Answers network questions from ConnectivityManager's active network. Each method returns false,
 * or NETWORK_TYPE_NONE for the type, when the service or an active network is missing, so callers
 * never get null.
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    /** 判断网络使用情况 */

    /** 网络类型未知 */
    public final static int NETWORK_TYPE_NONE = -1;

    /**
     * isConnected is stricter than isAvailable below: a network can be available while it is still
     * connecting and cannot yet pass data.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean ret = false;
        ConnectivityManager connManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo info =  connManager.getActiveNetworkInfo();
            if (info != null) {
                ret = info.isConnected();
            }
        }

        return ret;
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean ret = false;
        ConnectivityManager connManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo info =  connManager.getActiveNetworkInfo();
            if (info != null) {
                ret = info.isAvailable();
            }
        }

        return ret;
    }

    /** 获取网络的类型 */
    public static int getAPNType(Context context) {
        // Returns the active network's ConnectivityManager type constant, such as TYPE_WIFI or
        // TYPE_MOBILE, or -1 when nothing is active.
        int ret = NETWORK_TYPE_NONE;
        ConnectivityManager connManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo networkInfo =  connManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                ret = networkInfo.getType();
            }
        }

        return ret;
    }

    /** 获取当前网络是否为Wifi */
    public static boolean isWifi(Context context) {
        boolean ret = false;
        ConnectivityManager connManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo networkINfo = connManager.getActiveNetworkInfo();
            if (networkINfo != null) {
                // Only the active network counts, so if Wi-Fi is on while traffic goes over mobile
                // data, this returns false.
                if ( networkINfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    ret = true;
                }
            }
        }
        return ret;
    }


}
