/*
 * Stand-in for the Mapbox Android SDK 5.x (its native core cannot load on this host), written from
 * the app's callers: the description of a marker to add to a MapboxMap.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * A new marker built from these options.
     */
    public Marker getMarker() {
        if (position == null) {
            throw new IllegalStateException("a marker needs a position");
        }
        return new Marker(position);
    }
}
