/*
 * One city of a user's city line: its name, owner, first egg id, first/last egg dates and where it
 * is. The position is kept as plain numbers (android.location.Location is not Serializable) and
 * handed out as a new Location; a city that was never placed has no location (null).
 */
package com.cyrator.timeeggs.galaxy.timeegg.model;

import android.location.Location;

import com.cyrator.timeeggs.galaxy.utils.DateUtil;

import java.io.Serializable;

public class JTCity implements Serializable {

    private String cityName = "";
    private int user_id = 0;
    private int first_tg_id = 0;
    private String firstTEGDate = "";
    private String lastTEGDate = "";
    private boolean isClickable = false;

    private boolean hasLocation = false;
    private String gps_type = "gcj02ll";
    private double latitude = 0;
    private double longitude = 0;

    public JTCity(String cityname) {
        cityName = cityname;
    }

    /**
     * Copies one stop of a city line. Dates come from the first and latest egg times (seconds);
     * the position is taken only when both coordinates are numbers.
     */
    public JTCity(JTTimeMapegg.CityLineOrderBean bean) {
        cityName = bean.getCityname();
        user_id = bean.getUser_id();
        first_tg_id = bean.getFirst_tg_id();
        if (bean.getFirst_tg_time() > 0) {
            firstTEGDate = DateUtil.getDateFromSeconds(bean.getFirst_tg_time(), "yyyy-MM-dd");
        }
        if (bean.getLatest_tg_created_time() > 0) {
            lastTEGDate = DateUtil.getDateFromSeconds(bean.getLatest_tg_created_time(), "yyyy-MM-dd");
        }
        try {
            latitude = Double.parseDouble(bean.getLatitude());
            longitude = Double.parseDouble(bean.getLongitude());
            hasLocation = true;
        } catch (Exception e) {
            hasLocation = false;
        }
    }

    public String getCityName() {
        return cityName;
    }

    public int getUser_id() {
        return user_id;
    }

    public int getFirst_tg_id() {
        return first_tg_id;
    }

    public String getFirstTEGDate() {
        return firstTEGDate;
    }

    public void setFirstTEGDate(String firstTEGDate) {
        this.firstTEGDate = firstTEGDate;
    }

    public void setLastTEGDate(String lastTEGDate) {
        this.lastTEGDate = lastTEGDate;
    }

    public void setClickable(boolean clickable) {
        isClickable = clickable;
    }

    public Location getLocation() {
        if (!hasLocation) {
            return null;
        }
        Location loc = new Location(gps_type);
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }

    /**
     * A null location clears the position.
     */
    public void setLocation(Location location) {
        hasLocation = location != null;
        if (location != null) {
            gps_type = location.getProvider();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }
}
