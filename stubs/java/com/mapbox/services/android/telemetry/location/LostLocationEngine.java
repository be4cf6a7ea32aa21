/*
 * Stand-in for the Mapbox telemetry location classes (shipped with the Mapbox SDK 5.x, whose
 * native core cannot load on this host), written from the app's callers: a LocationEngine that
 * hands on to android.location.LocationManager for real fixes, delivered on the main looper.
 */
package com.mapbox.services.android.telemetry.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LostLocationEngine extends LocationEngine {

    private static final String TAG = "LostLocationEngine";
    private static final long UPDATE_INTERVAL_MS = 1000;

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            for (LocationEngineListener listener : locationListeners) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LostLocationEngine(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Connecting needs no wait here, but onConnected still comes on the main looper, so listeners
     * added right after activate hear it too.
     */
    @Override
    public void activate() {
        if (connected) {
            return;
        }
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    for (LocationEngineListener listener : locationListeners) {
                        listener.onConnected();
                    }
                }
            }
        });
    }

    @Override
    public void deactivate() {
        removeLocationUpdates();
        handler.removeCallbacksAndMessages(null);
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public Location getLastLocation() {
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        for (String provider : locationManager.getAllProviders()) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                Log.w(TAG, "getLastLocation: no location permission", e);
                return null;
            }
        }
        return best;
    }

    @Override
    public void requestLocationUpdates() {
        if (!connected || locationManager == null) {
            return;
        }
        try {
            locationManager.requestLocationUpdates(getProvider(), UPDATE_INTERVAL_MS, 0,
                    locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.w(TAG, "requestLocationUpdates: no location permission", e);
        }
    }

    @Override
    public void removeLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * High accuracy uses GPS, no power the passive provider, anything else the network provider;
     * a provider the device lacks falls back to the passive one.
     */
    private String getProvider() {
        String provider;
        if (priority >= 3) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (priority <= 0) {
            provider = LocationManager.PASSIVE_PROVIDER;
        } else {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        if (!locationManager.getAllProviders().contains(provider)) {
            provider = LocationManager.PASSIVE_PROVIDER;
        }
        return provider;
    }
}
