/*
 * Stand-in for the Mapbox telemetry location classes (shipped with the Mapbox SDK 5.x, whose
 * native core cannot load on this host), written from the app's callers: a source of location
 * fixes that reports to its LocationEngineListeners.
 */
package com.mapbox.services.android.telemetry.location;

import android.location.Location;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LocationEngine {

    /** 0 no power, 1 low power, 2 balanced power and accuracy, 3 high accuracy. */
    protected int priority = 2;
    protected final CopyOnWriteArrayList<LocationEngineListener> locationListeners = new CopyOnWriteArrayList<>();

    /**
     * Connects the engine; listeners hear onConnected once it is ready.
     */
    public abstract void activate();

    public abstract void deactivate();

    public abstract boolean isConnected();

    /**
     * The most recent fix known to the device, or null.
     */
    public abstract Location getLastLocation();

    public abstract void requestLocationUpdates();

    public abstract void removeLocationUpdates();

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void addLocationEngineListener(LocationEngineListener listener) {
        locationListeners.addIfAbsent(listener);
    }

    public boolean removeLocationEngineListener(LocationEngineListener listener) {
        return locationListeners.remove(listener);
    }
}
