/*
 * The author posts eggs in two cities, and a second user follows the author. The follow-eggs
 * drawer item then opens UserViewpagerMapActivity. The test waits for two cards, then reads the
 * map fragment's city markers and route lines to check that two cities are joined by one line.
 * Tapping the clickable city marker records the start of UserCitylineMapActivity with that city's
 * JTCity. Built from that Intent, the new screen's strip lists only that city's single egg.
 */
package com.cyrator.timeeggs.galaxy.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.amap.api.maps.model.Marker;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTCity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.UserCitylineMapActivity;
import com.cyrator.timeeggs.galaxy.user.UserViewpagerMapActivity;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Followed users' eggs as cards over their city routes; the current city's marker opens its eggs. */
public class UserViewpagerMapTest extends ServerTest {

    @Test
    public void cardsDrawTheRouteAndTheCityMarkerOpensTheCitysPhotoStrip() throws Exception {
        // The author's id, which the follow below targets.
        int author = signupAndLogin("13900000721");
        JTTimeegg beijing = MapTests.egg("in beijing", true);
        beijing.setCity("北京市");
        beijing.setLatitude("39.90");
        beijing.setLongitude("116.40");
        run(new TimeeggBL.CreateTimeEggTask(beijing));
        // The second egg keeps MapTests.egg's own place, so the two eggs are in different cities.
        run(new TimeeggBL.CreateTimeEggTask(MapTests.egg("in shanghai", true)));
        int me = signupAndLogin("13900000722");
        // The follow is made on the server, before the screen is built, so the cards load with it.
        assertTrue(run(new UserBL.UpdateFollowingTask(me, author, true)).success);

        UserViewpagerMapActivity screen = Robolectric.buildActivity(UserViewpagerMapActivity.class,
                MapTests.drawer(MapTests.home(), R.id.item_follow_egg)).setup().get();
        ViewPager cards = screen.findViewById(R.id.card_pager);
        AMAPMapFragment map = (AMAPMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapfragment_container);
        // One card for each of the author's two eggs.
        await(() -> cards.getAdapter().getCount() == 2);
        @SuppressWarnings("unchecked")
        List<Marker> stops = (List<Marker>) MapTests.field(AMAPMapFragment.class, map, "mCityLineMarkers");
        // One stop marker per city.
        assertEquals(2, stops.size());
        // A single line joins the two stops.
        assertEquals(1, ((List<?>) MapTests.field(AMAPMapFragment.class, map, "mCityLines")).size());

        // Of the two stops, the clickable one is taken as the current city.
        Marker current = stops.get(0).isClickable() ? stops.get(0) : stops.get(1);
        MapTests.tap(map, current);
        // The tap only records the Intent, and the new screen is built from it below.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserCitylineMapActivity.class.getName(), opened.getComponent().getClassName());
        // The tapped city travels as the serializable JTCity extra, and its name must match the
        // marker's title.
        JTCity city = (JTCity) opened.getSerializableExtra("JTCity");
        assertEquals(current.getTitle(), city.getCityName());

        UserCitylineMapActivity cityScreen = Robolectric.buildActivity(UserCitylineMapActivity.class, opened).setup().get();
        RecyclerView strip = cityScreen.findViewById(R.id.timeegg_list_view_recycler);
        // Each city has one of the author's eggs.
        await(() -> strip.getAdapter().getItemCount() == 1);
        JTTimeegg shown = (JTTimeegg) ((UserCitylineMapActivity.PicAdapter) strip.getAdapter()).getList().get(0);
        assertEquals(city.getCityName(), shown.getCity());
    }
}
