/*
 * Stand-in for the Mapbox Android SDK 5.x (its native core cannot load on this host), written from
 * the app's callers: answers MapView.getMapAsync.
 */
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
