/*
 * Holds the signed-in user's identity and session state in static fields that the whole app
 * shares, and keeps in JTPreference whatever must outlive the process. Each identity write goes to
 * preferences first, and then the private rememberMe reloads every identity field from them, so
 * the public fields mirror what is stored. loginFromPref rebuilds a session from stored values,
 * login and loginAsAnonymous start one, and logout wipes the stored identity along with the
 * in-memory counters, following list and city list. Device ID, guide flags and the two settings
 * are read and written straight through preferences with no cached copy.
 */
package com.cyrator.timeeggs.galaxy.user.model;

import android.text.TextUtils;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.common.JTPreference;

import java.util.ArrayList;
import java.util.List;

public class CurrentUser {
    private static final String keyDeviceID = "KEY_DEVICEID";
    private static final String KEY_CURRENT_CITY = "CurrentUser.KEY_CURRENT_CITY";
    private static final String sKEY_GUIDE_TIMELINE_1 = "GUIDE_TIMELINE_1";
    private static final String sKEY_GUIDE_CREATEMAP = "GUIDE_CREATEMAP";
    private static final String sKEY_SETTING_NEARBY = "SETTING_NEARBY";
    private static final String sKEY_SETTING_AUTOPLAYVIDEO = "SETTING_AUTOPLAYVIDEO";
    /**
     * Public mirrors of stored preferences, overwritten on each rememberMe, so a direct assignment
     * lasts only until the next login, logout or loginFromPref.
     */
    public static int userID = 0;
    public static String userName = "";
    public static String imgUrl = "";
    public static String authKey = "";
    public static String mobile = "";
    public static int mobilecode = 0;
    /**
     * Set only by loginFromPref, login, loginAsAnonymous and logout, and in each of them
     * mIsAnonymous ends true only when mIsLogin is also true.
     */
    private static boolean mIsLogin = false;
    private static boolean mIsAnonymous = false;
    private static int countUnreadMsg = 0;
    private static int countPublicTEGs = 0;
    private static int countFollowingTEGs = 0;
    /**
     * User IDs kept as decimal strings, so 42 is stored as "42"; addFollowing does not check for
     * duplicates.
     */
    private static ArrayList<String> followingUserIDList = new ArrayList<>();
    private static List<String> cityList = new ArrayList<>();
    private static String mCurrentCityName = "";

    public static void setCurrentCity(String city) {
        mCurrentCityName = city;
    }

    public static String getCurrentCity() {
        return mCurrentCityName;
    }

    public static void clearFollowingList() {
        followingUserIDList.clear();
    }

    public static void addFollowing(int userID) {
        followingUserIDList.add("" + userID);
    }

    /**
     * The argument is a String, so List.remove(Object) runs rather than removal by index, and only
     * the first matching entry goes: an ID added twice still counts as followed after one removal.
     */
    public static void removeFollowing(int userID) {
        followingUserIDList.remove("" + userID);
    }

    public static boolean isFollowing(int userID) {
        return followingUserIDList.contains("" + userID);
    }

    public static void clearCityList() {
        cityList.clear();
    }

    public static boolean containCity(String city) {
        return cityList.contains(city);
    }

    public static void addCity(String city) {
        cityList.add(city);
    }

    /**
     * Returns the live list itself, so a caller's changes alter the shared state, and logout
     * empties the very list the caller holds.
     */
    public static List<String> getCityList() {
        return cityList;
    }

    public static int getCountPublicTEGs() {
        return countPublicTEGs;
    }

    public static void setCountPublicTEGs(int count) {
        countPublicTEGs = count;
    }

    public static int getCountFollowingTEGs() {
        return countFollowingTEGs;
    }

    public static void setCountFollowingTEGs(int count) {
        countFollowingTEGs = count;
    }


    // 新版本标记只存一处：CurrentDataInfo
    public static int getCountAPPVersion() {
        return CurrentDataInfo.getCountAPPVersion();
    }

    public static void setCountAPPVersion(int countAPPVersion) {
        CurrentDataInfo.setCountAPPVersion(countAPPVersion);
    }

    public static int getCountUnreadMsg() {
        return countUnreadMsg;
    }

    public static void setCountUnreadMsg(int countUnreadMsg) {
        CurrentUser.countUnreadMsg = countUnreadMsg;
    }

    public static boolean isLogin() {
        return mIsLogin;
    }

    public static boolean isAnonymous() {
        return mIsAnonymous;
    }

    /**
     * A code below 1 is saved as 86, so 0 becomes 86 while 44 stays 44; every identity field is
     * then reloaded from preferences.
     */
    public static void rememberMe(String aMobile, int aMobileCode) {
        int i = aMobileCode < 1 ? 86 : aMobileCode;
        JTPreference.save2Pref("mobile", aMobile);
        JTPreference.save2Pref("mobile_code", i);
        rememberMe();
    }

    public static void rememberMe(String username) {
        JTPreference.save2Pref("username", username);
        rememberMe();
    }

    public static void rememberMe(int user_id, String username, String img_url, String auth_key) {
        JTPreference.save2Pref("user_id", user_id);
        JTPreference.save2Pref("username", username);
        JTPreference.save2Pref("img_url", img_url);
        JTPreference.save2Pref("auth_key", auth_key);
        rememberMe();
    }

    /**
     * Reloads every identity field from preferences, and the code check repeats the below-1 rule
     * so a stored code of 0 still reads back as 86.
     */
    private static void rememberMe() {
        userID = JTPreference.getIntFromPref("user_id");
        userName = JTPreference.getStringFromPref("username");
        imgUrl = JTPreference.getStringFromPref("img_url");
        authKey = JTPreference.getStringFromPref("auth_key");
        mobile = JTPreference.getStringFromPref("mobile");
        int ccode = JTPreference.getIntFromPref("mobile_code");
        ccode = ccode < 1 ? 86 : ccode;
        mobilecode = ccode;
    }

    /**
     * Blanks the stored ID, name, image and auth key but leaves mobile and mobile_code, so the
     * number is still there after logout; the reload then brings the public fields in line.
     */
    private static void forgetMe() {
        JTPreference.save2Pref("user_id", 0);
        JTPreference.save2Pref("username", "");
        JTPreference.save2Pref("img_url", "");
        JTPreference.save2Pref("auth_key", "");
        rememberMe();
    }

    /**
     * Kept under its own key and not touched by forgetMe, so the device ID survives logout.
     */
    public static void setDeviceID(String deviceID) {
        JTPreference.save2Pref(keyDeviceID, deviceID);
    }

    public static String getDeviceID() {
        return JTPreference.getStringFromPref(keyDeviceID);
    }

    /**
     * The guide flags are only ever set to true in this class and forgetMe does not clear them, so
     * they survive logout.
     */
    public static void setGuide1() {
        JTPreference.save2Pref(sKEY_GUIDE_TIMELINE_1, true);
    }

    public static boolean getGuide1() {
        return JTPreference.getBooleanFromPref(sKEY_GUIDE_TIMELINE_1);
    }

    public static void setGuideCREATEMAP() {
        JTPreference.save2Pref(sKEY_GUIDE_CREATEMAP, true);
    }

    public static boolean getGuideCREATEMAP() {
        return JTPreference.getBooleanFromPref(sKEY_GUIDE_CREATEMAP);
    }

    /**
     * Whether nearby eggs are watched (geofences and their notifications); off until switched on.
     */
    public static boolean doGetSettingNearby() {
        return JTPreference.getBooleanFromPref(sKEY_SETTING_NEARBY);
    }

    public static void doUpdateSettingNearby(boolean isOn) {
        JTPreference.save2Pref(sKEY_SETTING_NEARBY, isOn);
    }

    /**
     * Whether videos start playing by themselves; off until switched on.
     */
    public static boolean doGetAutoPlayVideo() {
        return JTPreference.getBooleanFromPref(sKEY_SETTING_AUTOPLAYVIDEO);
    }

    public static void doUpdateAutoPlayVideo(boolean isOn) {
        JTPreference.save2Pref(sKEY_SETTING_AUTOPLAYVIDEO, isOn);
    }

    /**
     * An empty stored auth key means logged out, a key equal to the anonymous key ignoring case
     * means an anonymous session, and any other key means a normal login.
     */
    public static void loginFromPref() {
        rememberMe();
        if (TextUtils.isEmpty(authKey)) {
            mIsLogin = false;
            mIsAnonymous = false;
        } else {
            mIsLogin = true;
            if (authKey.equalsIgnoreCase(GalaxyApplication.getAnonymousAuthKey())) {
                mIsAnonymous = true;
            } else {
                mIsAnonymous = false;
            }
        }
    }

    /**
     * Logs out first so counters and lists left by a previous user are cleared, then stores the
     * anonymous ID and key under the name "Anonymous" with no image.
     */
    public static void loginAsAnonymous() {
        logout();
        rememberMe(GalaxyApplication.getAnonymousUserid(), "Anonymous", "", GalaxyApplication.getAnonymousAuthKey());
        mIsLogin = true;
        mIsAnonymous = true;
    }

    /**
     * Unlike loginAsAnonymous this does not call logout, so the following list, city list and
     * counters from before are kept.
     */
    public static void login(int user_id, String username, String img_url, String auth_key) {
        rememberMe(user_id, username, img_url, auth_key);
        mIsLogin = true;
        mIsAnonymous = false;
    }

    /**
     * forgetMe runs before the flags are cleared; the following and city lists are emptied in
     * place, so a list obtained earlier from getCityList is empty afterwards too.
     */
    public static void logout() {
        forgetMe();
        mIsLogin = false;
        mIsAnonymous = false;
        CurrentDataInfo.setCountAPPVersion(0);
        countUnreadMsg = 0;
        followingUserIDList.clear();
        cityList.clear();
    }

    /**
     * Builds a new JTUser from the current ID, name and image URL on each call.
     */
    public static JTUser getUser() {
        return new JTUser(userID, userName, imgUrl);
    }
}
