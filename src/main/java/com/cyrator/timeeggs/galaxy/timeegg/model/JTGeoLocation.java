/*
 * Holds one place as text: latitude and longitude strings cut to six decimals by their setters,
 * plus country, city, a location label and a coordinate-type name. getLat and getLon parse the
 * strings on demand, and isNonGPS and getGPSLocation build on them, with getGPSLocation using the
 * coordinate type as the Location provider.
 */
package com.cyrator.timeeggs.galaxy.timeegg.model;

import android.location.Location;

import java.io.Serializable;

// 记录Timeegg的Location。
public class JTGeoLocation implements Serializable {

    private String latitude = "0";
    private String longitude = "0";
    private String country = "";
    private String city = "";
    private String location = "";
    private String gpstype = "gcj02ll";

    public JTGeoLocation()
    {
    }

    public String getGpstype()
    {
        return gpstype;
    }

    public void setGpstype(String  stype)
    {
        gpstype = stype;
    }

    public String getLatitude() {
        return latitude;
    }

    // 保留小数点后 length 位
    private String getFormatted(String source,int length)
    {
        String out = source;
        // Cuts, never rounds: for "39.9069012345" with length 6 the dot is at 2, endIdx becomes 9
        // and the result is "39.906901". Text without a dot, starting with a dot, or already short
        // enough comes back unchanged.
        int endIdx = source.indexOf(".");
        if ( endIdx > 0)
        {
            endIdx += (length+1);
        }
        if ( endIdx > 0 && endIdx < source.length())
        {
            out = source.substring(0,endIdx);
        }
        return out;
    }
    public void setLatitude(String latitude) {
        this.latitude = getFormatted(latitude,6);
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = getFormatted(longitude,6);
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public double getLon() {
        double lon = 0.0;
        try {
            // Null or non-numeric text lands in the catch and gives 0.0.
            lon = new Double(longitude).doubleValue();
        } catch (Exception e) {
        }
        return lon;
    }

    public double getLat() {
        double lat = 0.0;
        try {
            lat = new Double(latitude).doubleValue();
        } catch (Exception e) {
        }
        return lat;
    }

    public boolean isNonGPS() {

        // True when both coordinates are within 0.01 of zero, which includes unparsable text since
        // it reads as 0.
        return Math.abs(this.getLat()) < 0.01
                && Math.abs(this.getLon()) < 0.01;
    }


	public Location getGPSLocation()
	{
		Location  loc = new Location(gpstype);
		loc.setLatitude(getLat());
		loc.setLongitude(getLon());
		return loc;
	}
}
