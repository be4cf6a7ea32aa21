package com.cyrator.timeeggs.galaxy.map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.home.HomeActivity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** What the map tests share: eggs to create, the program's start, and a device fix. */
final class MapTests {
    static JTTimeegg egg(String title, boolean isPublic) {
        JTTimeegg egg = ServerTest.shanghaiEgg(title, isPublic);
        egg.setDescription("a walk");
        egg.getFirstBag().setContent("first visit");
        return egg;
    }

    /** The launcher's start after the splash was seen, with the location permissions granted. */
    static HomeActivity home() {
        grantLocation();
        CurrentDataInfo.setSplashPlayed("KEY_SPLASH_2018914");
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The user allows location, as PermissionHandler.checkForMap asks. */
    static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    /** Taps a drawer item of Home and returns the screen it starts. */
    static Intent drawer(HomeActivity home, int itemId) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
        return shadowOf(home).getNextStartedActivity();
    }

    /** Hands the app's own AMap listener (field amap_locationListener of owner) a fix, as the device would. */
    static void fix(Class<?> declaring, Object owner, double lat, double lon) throws Exception {
        Field field = declaring.getDeclaredField("amap_locationListener");
        field.setAccessible(true);
        AMapLocationListener listener = (AMapLocationListener) field.get(owner);
        assertNotNull("location was never started", listener);
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setErrorCode(0);
        listener.onLocationChanged(fix);
    }

    /** Taps a marker as the map does: through the marker listener the fragment gave its AMap. */
    static boolean tap(AMAPMapFragment fragment, com.amap.api.maps.model.Marker marker) throws Exception {
        Object delegate = field(com.amap.api.maps.AMap.class, field(AMAPMapFragment.class, fragment, "map"), "a");
        delegate = WATCHED.getOrDefault(delegate, delegate);
        for (Field f : delegate.getClass().getDeclaredFields()) {
            if (f.getType() == com.amap.api.maps.AMap.OnMarkerClickListener.class) {
                f.setAccessible(true);
                return ((com.amap.api.maps.AMap.OnMarkerClickListener) f.get(delegate)).onMarkerClick(marker);
            }
        }
        throw new AssertionError("no marker listener");
    }

    private static final Map<Object, Object> WATCHED = new IdentityHashMap<>();

    /**
     * The camera updates the fragment hands its AMap from now on, passed on to the SDK as before
     * (the map core that would apply them never runs here, so the camera itself does not move).
     */
    static List<com.amap.api.maps.CameraUpdate> cameraUpdates(AMAPMapFragment fragment) throws Exception {
        Object amap = field(AMAPMapFragment.class, fragment, "map");
        Field a = com.amap.api.maps.AMap.class.getDeclaredField("a");
        a.setAccessible(true);
        Object sdk = a.get(amap);
        List<com.amap.api.maps.CameraUpdate> updates = new ArrayList<>();
        Object watched = Proxy.newProxyInstance(a.getType().getClassLoader(), new Class<?>[]{a.getType()},
                (proxy, method, args) -> {
                    if (args != null && args.length > 0 && args[0] instanceof com.amap.api.maps.CameraUpdate) {
                        updates.add((com.amap.api.maps.CameraUpdate) args[0]);
                    }
                    try {
                        return method.invoke(sdk, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        a.set(amap, watched);
        WATCHED.put(watched, sdk);
        return updates;
    }

    /** The zoom a camera update asks for. */
    static float zoom(com.amap.api.maps.CameraUpdate update) {
        com.autonavi.amap.mapcore.AbstractCameraUpdateMessage m = update.getCameraUpdateFactoryDelegate();
        return m.cameraPosition != null ? m.cameraPosition.zoom : m.zoom;
    }

    static Object field(Class<?> declaring, Object owner, String name) throws Exception {
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
