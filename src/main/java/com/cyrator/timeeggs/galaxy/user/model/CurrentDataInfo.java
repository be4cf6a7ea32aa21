/*
 * Keeps app-wide flags and last-seen time egg info in JTPreference, plus one in-memory static for
 * the app version count. Creation and update times are each stored as a current/last pair: every
 * setter moves the stored current value into last before saving the new one, and the isUpdated
 * checks compare these pairs. doSetTEGUpdateInfo fills the pairs from a fetched list. The city and
 * geo status setters report whether the saved value changed.
 */
package com.cyrator.timeeggs.galaxy.user.model;

import android.text.TextUtils;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.common.JTPreference;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.ListUtil;

import java.util.ArrayList;

public class CurrentDataInfo {

    private static final String TAG = "CurrentDataInfo";

    public static final String KEY_SPLASH_2018914 = "KEY_SPLASH_2018914";

    /**
     * Held only in memory, so it goes back to 0 whenever the process starts.
     */
    private static int countAPPVersion = 0;//APP的版本号

    /**
     * Marks the splash for the given key as played; getSplashPlayed reads the same key.
     */
    public static void setSplashPlayed(String _key) {
        JTPreference.save2Pref(_key, true);
    }

    public static boolean getSplashPlayed(String _key) {
        return JTPreference.getBooleanFromPref(_key);
    }

    public static int getCountAPPVersion() {
        return countAPPVersion;
    }

    public static void setCountAPPVersion(int _countAPPVersion) {
        countAPPVersion = _countAPPVersion;
    }

    //region 蛋信息
    private final static String KEY_TEG_LAST_CREATED_USERNAME = "TEG_LAST_CREATED_USERNAME";
    private final static String KEY_TEG_LAST_CREATED_TITLE = "TEG_LAST_CREATED_TITLE";

    private final static String KEY_TEG_LAST_CREATED_DT_CURRENT = "TEG_LAST_CREATED_DT_CURRENT";
    private final static String KEY_TEG_LAST_CREATED_DT_LAST = "TEG_LAST_CREATED_DT_LAST";

    private final static String KEY_TEG_LAST_UPDATED_USERNAME = "TEG_LAST_UPDATED_USERNAME";
    private final static String KEY_TEG_LAST_UPDATED_TITLE = "TEG_LAST_UPDATED_TITLE";

    private final static String KEY_TEG_LAST_UPDATED_DT_CURRENT = "TEG_LAST_UPDATED_DT_CURRENT";
    private final static String KEY_TEG_LAST_UPDATED_DT_LAST = "TEG_LAST_UPDATED_DT_LAST";

    /**
     * Taken once when the class loads and used as the default for missing time keys. Before
     * anything is saved, current and last both read as this value, so the "updated" comparisons
     * return false.
     */
    private final static long default_dt = DateUtil.getNowLong();

    public static void setTEGLastCreatedUsername(String _username) {
        JTPreference.save2Pref(KEY_TEG_LAST_CREATED_USERNAME, _username);
    }

    public static String getTEGLastCreatedUsername() {
        return JTPreference.getStringFromPref(KEY_TEG_LAST_CREATED_USERNAME);
    }

    public static void setTEGLastCreatedTitle(String _title) {
        JTPreference.save2Pref(KEY_TEG_LAST_CREATED_TITLE, _title);
    }

    public static String getTEGLastCreatedTitle() {
        return JTPreference.getStringFromPref(KEY_TEG_LAST_CREATED_TITLE);
    }

    /**
     * Shift, then save: with current at 100, setting 150 leaves last at 100 and current at 150, so
     * isUpdatedByCreateDT is true; setting 150 again makes both 150 and it turns false.
     */
    public static void setTEGLastCreateDTCurrent(long _create_dt) {

        //保存上一次的DT为Last
        JTPreference.save2Pref(KEY_TEG_LAST_CREATED_DT_LAST, getTEGLastCreatDTCurrent());

        //保存这一次的DT为Current
        JTPreference.save2Pref(KEY_TEG_LAST_CREATED_DT_CURRENT, _create_dt);

    }

    private static long getTEGLastCreatDTLast() {
        return JTPreference.getLongFromPref(KEY_TEG_LAST_CREATED_DT_LAST, default_dt);
    }

    private static long getTEGLastCreatDTCurrent() {
        return JTPreference.getLongFromPref(KEY_TEG_LAST_CREATED_DT_CURRENT, default_dt);
    }

    public static void setTEGLastUpdatedUsername(String _username) {
        JTPreference.save2Pref(KEY_TEG_LAST_UPDATED_USERNAME, _username);
    }

    public static String getTEGLastUpdatedUsername() {
        return JTPreference.getStringFromPref(KEY_TEG_LAST_UPDATED_USERNAME);
    }

    public static void setTEGLastUpdatedTitle(String _title) {
        JTPreference.save2Pref(KEY_TEG_LAST_UPDATED_TITLE, _title);
    }

    public static String getTEGLastUpdatedTitle() {
        return JTPreference.getStringFromPref(KEY_TEG_LAST_UPDATED_TITLE);
    }

    /**
     * The same shift as the creation pair, applied to update times.
     */
    public static void setTEGLastUpdateDTCurrent(long _update_dt) {

        //保存上一次的DT为Last
        JTPreference.save2Pref(KEY_TEG_LAST_UPDATED_DT_LAST, getTEGLastUpdateDTCurrent());

        //保存这一次的DT为Current
        JTPreference.save2Pref(KEY_TEG_LAST_UPDATED_DT_CURRENT, _update_dt);

    }

    private static long getTEGLastUpdateDTLast() {
        return JTPreference.getLongFromPref(KEY_TEG_LAST_UPDATED_DT_LAST, default_dt);
    }

    private static long getTEGLastUpdateDTCurrent() {
        return JTPreference.getLongFromPref(KEY_TEG_LAST_UPDATED_DT_CURRENT, default_dt);
    }

    public static boolean isUpdatedByCreateDT() {
        return getTEGLastCreatDTCurrent() > getTEGLastCreatDTLast();
    }

    public static boolean isUpdatedByUpdateDT() {
        return getTEGLastUpdateDTCurrent() > getTEGLastUpdateDTLast();
    }

    /**
     * True when the newest stored update time is later than the newest stored creation time.
     */
    public static boolean isUpdated() {

        return getTEGLastUpdateDTCurrent() > getTEGLastCreatDTCurrent();

    }

    /**
     * Compares the given times with the previous (last) values, not the current ones, so an egg
     * newer than the state before the latest save counts as updated.
     */
    public static boolean isUpdated(long created_at, long updated_at) {

        return created_at > getTEGLastCreatDTLast() || updated_at > getTEGLastUpdateDTLast();

    }


    /**
     * Null or empty lists are ignored. The list is sorted in place, first by creation time
     * descending so element 0 is the newest created egg, then by update time descending, so the
     * caller gets it back in update order. After each sort, element 0 is cast to JTTimeegg and its
     * user is read.
     */
    public static void doSetTEGUpdateInfo(ArrayList<Object> tegList) {
        if (tegList == null) {
            return;
        }
        if (tegList.size() <= 0) {
            return;
        }
        //region TimeEgg创建
        ListUtil.sorTEGtByCreateDTDesc(tegList);//添加蛋按照创建时间排序
        JTTimeegg timeegg_created = (JTTimeegg) tegList.get(0);
        Log.d(TAG, "doSetTEGUpdateInfo:timeegg_created.getCreated_at() " +
                timeegg_created.getCreated_at());
        CurrentDataInfo.setTEGLastCreateDTCurrent(timeegg_created.getCreated_at());
        CurrentDataInfo.setTEGLastCreatedUsername(timeegg_created.getUser().getUsername());
        CurrentDataInfo.setTEGLastCreatedTitle(timeegg_created.getTitle());
        //endregion

        //region TimeEgg更新
        ListUtil.sortTEGByUpdateDTDesc(tegList);//添加蛋按照更新时间排序
        JTTimeegg timeegg_updated = (JTTimeegg) tegList.get(0);
        Log.d(TAG, "doSetTEGUpdateInfo:timeegg_updated.getUpdated_at() " +
                timeegg_updated.getUpdated_at());
        CurrentDataInfo.setTEGLastUpdateDTCurrent(timeegg_updated.getUpdated_at());
        CurrentDataInfo.setTEGLastUpdatedUsername(timeegg_updated.getUser().getUsername());
        CurrentDataInfo.setTEGLastUpdatedTitle(timeegg_updated.getTitle());
        //endregion


    }


    //endregion

    //region city信息
    private final static String KEY_CURRENT_CITY_CNAME = "CURRENT_CITY_CNAME";

    /**
     * Null or empty names return false and are not saved. Otherwise the name is saved, and the
     * result is true only when it differs from the previous name ignoring case: a previous
     * "Shanghai" and a new "shanghai" return false.
     */
    public static boolean setCurrentCity(String current_city) {
        if (current_city == null || TextUtils.isEmpty(current_city)) {
            return false;
        }
        String last_city = getCurrentCity();

        JTPreference.save2Pref(KEY_CURRENT_CITY_CNAME, current_city);

        return !last_city.equalsIgnoreCase(getCurrentCity());
    }

    public static String getCurrentCity() {
        return JTPreference.getStringFromPref(KEY_CURRENT_CITY_CNAME);
    }
    //endregion

    //region 当前的地理位置状态
    private final static String KEY_CURRENT_GEO_STATUS = "CURRENT_GEO_STATUS";

    /**
     * Saves the status and returns true when it differs from the value stored before, which is
     * read back after saving.
     */
    public static boolean setCurrentGeoStatus(int GEO_STATUS) {
        int last_geo_status = getCurrentGeoStatus();

        JTPreference.save2Pref(KEY_CURRENT_GEO_STATUS, GEO_STATUS);

        return last_geo_status != getCurrentGeoStatus();
    }

    public static int getCurrentGeoStatus() {
        return JTPreference.getIntFromPref(KEY_CURRENT_GEO_STATUS);
    }
    //endregion

}
