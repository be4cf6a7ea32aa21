/*
 * Keeps a few app values in the private shared-preferences file named "data". Typed save2Pref
 * overloads write a key, and typed getters read it back with a fixed fallback. Whichever method
 * runs first opens the file into the static pref field using the application context, so no setup
 * call is needed. Getters return -1 for long and int, "" for String and false for boolean when the
 * key is missing or holds another type, and callers cannot tell these fallbacks from stored
 * values.
 */
package com.cyrator.timeeggs.galaxy.common;

import android.content.SharedPreferences;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;

public class JTPreference {

    /**
     * Opened on first use and then shared by every method of this class.
     */
    private static SharedPreferences pref;
    /**
     * Replaced by each save. apply updates the in-memory values at once and writes to disk in the
     * background, so a read right after a save sees the new value.
     */
    private static SharedPreferences.Editor editor;
    private static final String APP_DOWNLOAD_ID = "APP_DOWNLOAD_ID";
    private static final String APP_DOWNLOAD_PATH = "APP_DOWNLOAD_PATH";

    public static void setAPPDownloadID(long apkDownloadID) {
        save2Pref(APP_DOWNLOAD_ID, apkDownloadID);
    }

    public static long getAPPDownloadID() {
        // Returns -1 when no download id has been saved.
        return getLongFromPref(APP_DOWNLOAD_ID);
    }

    public static void setAPPDownloadPath(String path) {
        save2Pref(APP_DOWNLOAD_PATH, path);
    }

    public static String getAPPDownloadPath() {
        return getStringFromPref(APP_DOWNLOAD_PATH);
    }




    public static void save2Pref(String key, long value) {
        if (pref == null) {
            pref = GalaxyApplication.getContext()
                    .getSharedPreferences("data",
                            GalaxyApplication.getContext().MODE_PRIVATE);
        }
        editor = pref.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void save2Pref(String key, int value) {
        if (pref == null) {
            pref = GalaxyApplication.getContext()
                    .getSharedPreferences("data",
                            GalaxyApplication.getContext().MODE_PRIVATE);
        }
        editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void save2Pref(String key, String value) {
        if (pref == null) {
            pref = GalaxyApplication.getContext()
                    .getSharedPreferences("data",
                            GalaxyApplication.getContext().MODE_PRIVATE);
        }
        editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }


    public static void save2Pref(String key, boolean value) {
        if (pref == null) {
            pref = GalaxyApplication.getContext()
                    .getSharedPreferences("data",
                            GalaxyApplication.getContext().MODE_PRIVATE);
        }
        editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }


    public static long getLongFromPref(String key) {
        long value = -1;

        if (pref == null) {
            pref = GalaxyApplication.getContext()
                    .getSharedPreferences("data",
                            GalaxyApplication.getContext().MODE_PRIVATE);
        }

        try {
            // A value stored under this key with another type makes getLong throw
            // ClassCastException; the catch then keeps -1.
            value = pref.getLong(key, -1);
        } catch (ClassCastException e) {

        }

        return value;
    }

    /**
     * Like getLongFromPref(key), with the caller's default for a missing key or a value of another
     * type.
     */
    public static long getLongFromPref(String key, long defValue) {
        long value = defValue;

        if (pref == null) {
            pref = GalaxyApplication.getContext()
                    .getSharedPreferences("data",
                            GalaxyApplication.getContext().MODE_PRIVATE);
        }

        try {
            value = pref.getLong(key, defValue);
        } catch (ClassCastException e) {

        }

        return value;
    }

    public static int getIntFromPref(String key) {
        int value = -1;

        if (pref == null) {
            pref = GalaxyApplication.getContext()
                    .getSharedPreferences("data",
                            GalaxyApplication.getContext().MODE_PRIVATE);
        }

        try {
            value = pref.getInt(key, -1);
        } catch (ClassCastException e) {

        }

        return value;
    }

    public static String getStringFromPref(String key) {
        if (pref == null) {
            pref = GalaxyApplication.getContext()
                    .getSharedPreferences("data",
                            GalaxyApplication.getContext().MODE_PRIVATE);
        }

        String value = "";

        try {
            // The fallback is "", not null, so a missing key can be tested with isEmpty.
            value = pref.getString(key, "");
        } catch (ClassCastException e) {

        }

        return value;
    }


    public static boolean getBooleanFromPref(String key) {
        boolean value = false;

        if (pref == null) {
            pref = GalaxyApplication.getContext()
                    .getSharedPreferences("data",
                            GalaxyApplication.getContext().MODE_PRIVATE);
        }

        try {
            value = pref.getBoolean(key, false);
        } catch (ClassCastException e) {

        }

        return value;
    }
}
