/*
 * The app's usage-statistics hooks (page views and a few counted events). No analytics SDK is in
 * the build, so each hook only writes the event to the log and sends nothing.
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Every hook ends in a debug log line under one tag and nothing else; none returns a value or
 * keeps state between calls.
 */
public class UMENGUtil {
    /**
     * One tag for every line, so filtering the log on it shows the output of all the hooks.
     */
    private static final String TAG = "UMENGUtil";

    /**
     * Logs the activity's simple class name, such as "onResume: HomeActivity"; a null activity
     * throws NullPointerException from getClass, and so does onPause.
     */
    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume: " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause: " + activity.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        Log.d(TAG, "onPageStart: " + page);
    }

    public static void onPageEnd(String page) {
        Log.d(TAG, "onPageEnd: " + page);
    }

    /**
     * The Context parameter of these event hooks is not read; only the event id and the given
     * token or user id reach the log.
     */
    public static void onEventByUMENG_TEGViewCount(Context context, String tegToken) {
        onEvent("TEGViewCount", tegToken);
    }

    public static void onEventByUMENG_UCityLineViewCount(Context context, String userid) {
        onEvent("UCityLineViewCount", userid);
    }

    public static void onEventByUMENG_TEGShareCount(Context context, String tegToken) {
        onEvent("TEGShareCount", tegToken);
    }

    public static void onEventByUMENG_UserErthShareCount(Context context, String userid) {
        onEvent("UserEarthShareCount", userid);
    }

    /**
     * Events with no subject pass an empty value, so their line ends in "[]".
     */
    public static void onEventByUMENT_ADDTEG(Context context) {
        onEvent("ADDTEG", "");
    }

    public static void onEventByUMENT_ADDBAG(Context context) {
        onEvent("ADDBAG", "");
    }

    public static void onEventByUMENT_DRAGECITYLINE(Context context) {
        onEvent("DRAGECITYLINE", "");
    }

    /**
     * Builds "onEvent: <id> [<value>]"; for example TEGShareCount with token "abc" logs "onEvent:
     * TEGShareCount [abc]", and a null value prints as "null" through string concatenation.
     */
    private static void onEvent(String eventID, String value) {
        Log.d(TAG, "onEvent: " + eventID + " [" + value + "]");
    }
}
