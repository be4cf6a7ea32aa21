/*
 * Stand-in for the Mapbox telemetry location classes (shipped with the Mapbox SDK 5.x, whose
 * native core cannot load on this host), written from the app's callers.
 */
package com.mapbox.services.android.telemetry.location;

import android.location.Location;

public interface LocationEngineListener {

    /**
     * The engine is ready for requestLocationUpdates.
     */
    void onConnected();

    void onLocationChanged(Location location);
}
