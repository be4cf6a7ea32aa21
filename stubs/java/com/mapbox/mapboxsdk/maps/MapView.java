/*
 * Stand-in for the Mapbox Android SDK 5.x: the real MapView renders through a native core that
 * cannot load on this host, so this one, written from the app's callers, is a plain FrameLayout
 * that draws a flat land-coloured background. It owns a MapboxMap holding the camera and markers,
 * hands it out through getMapAsync on the main looper, and keeps the camera across a saved
 * instance state.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends FrameLayout {

    private static final int LAND_COLOR = 0xFFE9E5DC;
    private static final String STATE_CAMERA = "com.mapbox.mapboxsdk.maps.MapView.camera";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MapboxMap mapboxMap = new MapboxMap(this);
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getBackground() == null) {
            setBackgroundColor(LAND_COLOR);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            double[] camera = savedInstanceState.getDoubleArray(STATE_CAMERA);
            if (camera != null && camera.length == 5) {
                mapboxMap.restoreCameraPosition(new CameraPosition(new LatLng(camera[0], camera[1]),
                        camera[2], camera[3], camera[4]));
            }
        }
    }

    // A flat map has no rendering to start, pause or trim, so these lifecycle calls have no work.
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /**
     * After this, getMapAsync answers no more and pending camera reports are dropped.
     */
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[]{camera.target.getLatitude(),
                camera.target.getLongitude(), camera.zoom, camera.tilt, camera.bearing});
    }

    /**
     * The map is handed to callback on the main looper, never from within this call.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(mapboxMap);
                }
            }
        });
    }

    void postOnMainLooper(Runnable runnable) {
        if (!destroyed) {
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }
}
