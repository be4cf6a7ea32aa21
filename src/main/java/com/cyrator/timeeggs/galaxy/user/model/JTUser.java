/*
 * A user as the server and the app pass it around: id, name, avatar URL, plus what a user's
 * cityline screens gather (access token for the earth page, city names and cities). Two users are
 * equal when their ids are equal.
 */
package com.cyrator.timeeggs.galaxy.user.model;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTCity;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Serializable, so a user can travel in intents and bundles. equals and hashCode look only at
 * user_id, so name, avatar, token and cities play no part in lookups.
 */
public class JTUser implements Serializable {

    /**
     * Stays 0 when the JSON has no user_id, or when a constructor is given a null JSON object or a
     * null user.
     */
    private int user_id = 0;
    private String username = "";
    private String img_url = "";
    private String accesstoken = "";
    /**
     * Both lists start empty, so a user from any constructor has non-null lists. The setters
     * accept null, and getCityCount guards against it.
     */
    private List<String> cityNameList = new ArrayList<String>();
    private List<JTCity> cityList = new ArrayList<JTCity>();

    public JTUser(int userid, String aUsername, String aUserImgUrl) {
        user_id = userid;
        username = aUsername;
        img_url = aUserImgUrl;
    }

    public JTUser(int userid, String aUsername) {
        this(userid, aUsername, "");
    }

    /**
     * A null source leaves every default in place. The two lists are assigned by reference, not
     * copied, so the copy and the source share them: adding a city through one shows up in the
     * other.
     */
    public JTUser(JTUser user) {
        if (user != null) {
            user_id = user.user_id;
            username = user.username;
            img_url = user.img_url;
            accesstoken = user.accesstoken;
            cityNameList = user.cityNameList;
            cityList = user.cityList;
        }
    }

    /**
     * Reads user_id, username and img_url; missing keys keep 0 and "", and the text "null" counts
     * as no avatar.
     */
    public JTUser(JSONObject object) {
        if (object != null) {
            user_id = Util.getInt(object, "user_id", 0);
            username = Util.getString(object, "username", "");
            img_url = Util.getString(object, "img_url", "");
            if (img_url.equalsIgnoreCase("null")) {
                img_url = "";
            }
        }
    }

    public int getUser_id() {
        return user_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUseravart() {
        return img_url;
    }

    public void setUseravart(String img_url) {
        this.img_url = img_url;
    }

    public String getAccesstoken() {
        return accesstoken;
    }

    public void setAccesstoken(String accesstoken) {
        this.accesstoken = accesstoken;
    }

    /**
     * Counts city names, not cityList entries. A null name list gives 0, and a list of three names
     * gives 3 whatever cityList holds.
     */
    public int getCityCount() {
        return cityNameList == null ? 0 : cityNameList.size();
    }

    public List<String> getCityNameList() {
        return cityNameList;
    }

    public void setCityNameList(List<String> cityNameList) {
        this.cityNameList = cityNameList;
    }

    public List<JTCity> getCityList() {
        return cityList;
    }

    /**
     * The setter takes an ArrayList while the getter hands out a List.
     */
    public void setCityList(ArrayList<JTCity> cityList) {
        this.cityList = cityList;
    }

    public boolean isAnonymous() {
        return user_id == GalaxyApplication.getAnonymousUserid();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JTUser)) return false;
        // Because of instanceof, instances of subclasses compare by id too. JTUser(5, "a") equals
        // JTUser(5, "b").
        return user_id == ((JTUser) o).user_id;
    }

    @Override
    public int hashCode() {
        // The id serves as the hash, which stays consistent with equals, so a HashSet keeps at
        // most one user per id.
        return user_id;
    }
}
