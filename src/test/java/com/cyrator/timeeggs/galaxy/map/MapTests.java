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
import com.cyrator.timeeggs.galaxy.home.HomeActivity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** What the map tests share: eggs to create, the program's start, and a device fix. */
final class MapTests {
    static JTTimeegg egg(String title, boolean isPublic) {
        JTTimeegg egg = new JTTimeegg();
        egg.setTitle(title);
        egg.setDescription("a walk");
        egg.setTg_time("2018-09-14");
        egg.setLatitude("31.23");
        egg.setLongitude("121.47");
        egg.setLocation("外滩");
        egg.setCity("上海市");
        egg.setCountry("中国");
        egg.setPublic(isPublic);
        JTTimebag bag = new JTTimebag();
        bag.setContent("first visit");
        egg.setFirstBag(bag);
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
        for (Field f : delegate.getClass().getDeclaredFields()) {
            if (f.getType() == com.amap.api.maps.AMap.OnMarkerClickListener.class) {
                f.setAccessible(true);
                return ((com.amap.api.maps.AMap.OnMarkerClickListener) f.get(delegate)).onMarkerClick(marker);
            }
        }
        throw new AssertionError("no marker listener");
    }

    static Object field(Class<?> declaring, Object owner, String name) throws Exception {
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
