/*
 * Stand-in for the Mapbox Android SDK 5.x: its native core cannot load on this host, so the map
 * is a plain renderer written from the app's callers. Mapbox is the SDK's entry point, holding the
 * access token.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox INSTANCE;

    private final Context context;
    private final String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (INSTANCE == null) {
            Context appContext = context.getApplicationContext();
            INSTANCE = new Mapbox(appContext != null ? appContext : context, accessToken);
        }
        return INSTANCE;
    }
}
