/*
 * Stand-in for the Mapbox Android SDK 5.x (its native core cannot load on this host), written from
 * the app's callers: a marker annotation on the map, kept as plain data.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {

    private LatLng position;

    Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
