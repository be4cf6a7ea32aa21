/*
 * Stand-in for the Mapbox location layer plugin (shipped for the Mapbox SDK 5.x, whose native core
 * cannot load on this host), written from the app's callers. The real plugin draws the user's
 * position on the map; on this plain map the layer is a marker that follows the fixes of the
 * given LocationEngine while the layer is enabled and the plugin is started.
 */
package com.mapbox.mapboxsdk.plugins.locationlayer;

import android.location.Location;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.telemetry.location.LocationEngine;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;

public final class LocationLayerPlugin {

    private final MapboxMap mapboxMap;
    private final LocationEngine locationEngine;
    private boolean enabled;
    private Marker locationMarker;

    private final LocationEngineListener engineListener = new LocationEngineListener() {
        @Override
        public void onConnected() {
            locationEngine.requestLocationUpdates();
        }

        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }
    };

    public LocationLayerPlugin(MapView mapView, MapboxMap mapboxMap, LocationEngine locationEngine) {
        this.mapboxMap = mapboxMap;
        this.locationEngine = locationEngine;
    }

    /**
     * Mode 0 hides the layer; any other mode shows the user's position and starts following the
     * engine.
     */
    public void setLocationLayerEnabled(int locationLayerMode) {
        enabled = locationLayerMode != 0;
        if (enabled) {
            onStart();
        } else {
            onStop();
            if (locationMarker != null) {
                mapboxMap.removeMarker(locationMarker);
                locationMarker = null;
            }
        }
    }

    public void onStart() {
        if (!enabled || locationEngine == null) {
            return;
        }
        locationEngine.addLocationEngineListener(engineListener);
        if (locationEngine.isConnected()) {
            locationEngine.requestLocationUpdates();
        }
        showLocation(locationEngine.getLastLocation());
    }

    public void onStop() {
        if (locationEngine != null) {
            locationEngine.removeLocationEngineListener(engineListener);
        }
    }

    private void showLocation(Location location) {
        if (location == null) {
            return;
        }
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        if (locationMarker == null) {
            locationMarker = mapboxMap.addMarker(new MarkerOptions().position(position));
        } else {
            locationMarker.setPosition(position);
        }
    }
}
