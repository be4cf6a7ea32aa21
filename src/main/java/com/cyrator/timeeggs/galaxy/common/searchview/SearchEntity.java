/*
 * Value holder for one search result's address, name and district.
 */
package com.cyrator.timeeggs.galaxy.common.searchview;

public class SearchEntity {
    private String address;
    private String name;
    private String district;

    public SearchEntity(String address, String name, String district) {
        this.address = address;
        this.name = name;
        this.district = district;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Setters return this, so several fields can be changed in one chained call.
     */
    public SearchEntity setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getName() {
        return name;
    }

    public SearchEntity setName(String name) {
        this.name = name;
        return this;
    }

    public String getDistrict() {
        return district;
    }

    public SearchEntity setDistrict(String district) {
        this.district = district;
        return this;
    }
}
