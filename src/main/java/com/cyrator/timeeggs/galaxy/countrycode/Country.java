/*
 * A country for the phone-number country-code picker: ISO region code, display name, dialling
 * code and an optional flag text. Passed between screens as the "Country" extra.
 */
package com.cyrator.timeeggs.galaxy.countrycode;

import java.io.Serializable;

public class Country implements Serializable {

    private String regionCode;
    private String name;
    private int countryCode;
    private String flag;

    public Country(String regionCode, String name, int countryCode, String flag) {
        this.regionCode = regionCode;
        this.name = name;
        this.countryCode = countryCode;
        this.flag = flag;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getName() {
        return name;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public String getFlag() {
        return flag;
    }

    @Override
    public String toString() {
        return "Country{" + regionCode + ", " + name + ", +" + countryCode + ", " + flag + "}";
    }
}
