/*
 * Coordinate helpers. Device fixes and photo EXIF are WGS-84; AMap works in GCJ-02 (the offset
 * grid used inside mainland China, none outside). A converted Location's provider names its
 * system ("gcj02ll" or "wgs84ll"), and the app stores that provider as an egg's GPS type.
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.location.Location;
import android.location.LocationManager;

public class GPSUtil {

    private static final String TYPE_GCJ02 = "gcj02ll";
    private static final String TYPE_WGS84 = "wgs84ll";

    private static final double PI = 3.1415926535897932384626;
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    /**
     * WGS-84 to GCJ-02 (AMap). Null stays null.
     */
    public static Location convertGSP2AMAP(Location wgs84) {
        if (wgs84 == null) {
            return null;
        }
        double[] gcj = wgs84ToGcj02(wgs84.getLatitude(), wgs84.getLongitude());
        Location result = new Location(wgs84);
        result.setProvider(TYPE_GCJ02);
        result.setLatitude(gcj[0]);
        result.setLongitude(gcj[1]);
        return result;
    }

    /**
     * GCJ-02 (AMap) back to WGS-84, by a few correction steps (error far below a metre). Null
     * stays null.
     */
    public static Location gcj02_To_Gps84(Location gcj02) {
        if (gcj02 == null) {
            return null;
        }
        double lat = gcj02.getLatitude();
        double lon = gcj02.getLongitude();
        double wgsLat = lat;
        double wgsLon = lon;
        for (int i = 0; i < 4; i++) {
            double[] gcj = wgs84ToGcj02(wgsLat, wgsLon);
            wgsLat += lat - gcj[0];
            wgsLon += lon - gcj[1];
        }
        Location result = new Location(gcj02);
        result.setProvider(TYPE_WGS84);
        result.setLatitude(wgsLat);
        result.setLongitude(wgsLon);
        return result;
    }

    /**
     * The People's Square of Shanghai, in WGS-84: where the earth view starts when nothing else
     * is known.
     */
    public static Location getShanghai() {
        Location location = new Location(TYPE_WGS84);
        location.setLatitude(31.2304);
        location.setLongitude(121.4737);
        return location;
    }

    /**
     * True when there is no position: no location, or one within 0.01 degrees of 0,0.
     */
    public static boolean isNonGPS(Location location) {
        if (location == null) {
            return true;
        }
        return Math.abs(location.getLatitude()) < 0.01 && Math.abs(location.getLongitude()) < 0.01;
    }

    public static boolean isWGS84(Location location) {
        if (location == null) {
            return false;
        }
        String provider = location.getProvider();
        return TYPE_WGS84.equalsIgnoreCase(provider) || LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider);
    }

    private static boolean outOfChina(double lat, double lon) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double[] wgs84ToGcj02(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
        return new double[]{lat + dLat, lon + dLon};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }
}
