/*
 * Two users each create an egg at the same point: the first a public one, the second a private
 * one. Still logged in as the second user, the test opens Home2Activity's nearby tab and waits
 * until both tokens have markers on its map. It then taps the other user's marker and expects
 * TEGDetailActivity to start.
 */
package com.cyrator.timeeggs.galaxy.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.amap.api.maps.model.Marker;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.home.Home2Activity;
import com.cyrator.timeeggs.galaxy.home.fragment.DiscoveryCityMapviewFragment;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Home2Activity's "nearby" tab: DiscoveryCityMapviewFragment puts public and my private eggs on its map. */
public class DiscoveryCityMapTest extends ServerTest {

    @Test
    public void theNearbyTabMapsPublicAndPrivateEggsAndATapOpensTheEgg() throws Exception {
        signupAndLogin("13900000741");
        String theirs = run(new TimeeggBL.CreateTimeEggTask(MapTests.egg("square", true))).data.getString("access_token");
        // The second login switches the current user, so mine is a private egg of the logged-in
        // user and theirs is a public egg of someone else.
        signupAndLogin("13900000742");
        String mine = run(new TimeeggBL.CreateTimeEggTask(MapTests.egg("mine", false))).data.getString("access_token");

        MapTests.grantLocation();
        // Uses the same splash key that MapTests.home marks as seen.
        CurrentDataInfo.setSplashPlayed("KEY_SPLASH_2018914");
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        home.findViewById(R.id.navigation_nearby).performClick();
        // The fragment is not there right after the click, so its tag is polled.
        await(() -> home.getSupportFragmentManager().findFragmentByTag("mapcity") != null);
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag("mapcity");
        assertEquals(DiscoveryCityMapviewFragment.class, tab.getClass());
        AMAPMapFragment map = (AMAPMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.mapfragment_container);
        // Markers arrive after the eggs are loaded, so both tokens are polled.
        await(() -> map.isMarkerExist(theirs) && map.isMarkerExist(mine));

        @SuppressWarnings("unchecked")
        List<Marker> markers = (List<Marker>) MapTests.field(AMAPMapFragment.class, map, "mTimeeggMarkers");
        for (Marker m : markers) {
            // Each marker holds its JTTimeegg as its object; only the other user's egg is tapped,
            // and the tap's return value is not checked.
            if (theirs.equals(((JTTimeegg) m.getObject()).getAccess_token())) MapTests.tap(map, m);
        }
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(TEGDetailActivity.class.getName(), detail.getComponent().getClassName());
    }
}
