/*
 * Signs up an author who posts two public eggs: one set explicitly to Beijing's city and
 * coordinates, and one left with MapTests.egg's own place, whose access token is kept as shanghai.
 * A second account then logs in, so the screens are opened as a viewer rather than as the author.
 * open() builds MainActivity, waits for the Shanghai marker, taps it, and builds
 * UserCitylineActivity from the Intent that the tap records. The three tests check the per-city
 * egg list and the draggable city bar, the toolbar's follow and earth actions, and the guide that
 * is shown only once.
 */
package com.cyrator.timeeggs.galaxy.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.cyrator.timeeggs.galaxy.MainActivity;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.common.view.CitylineDragView;
import com.cyrator.timeeggs.galaxy.timeegg.adapter.TimeeggAdapter;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.UserCitylineActivity;
import com.cyrator.timeeggs.galaxy.user.UserCitylineEarthActivity;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A user's city line (UserCitylineActivity), opened by tapping the user's egg on MainActivity's map. */
public class UserCitylineTest extends ServerTest {
    static int accounts = 30;
    /**
     * The author's user id from signupAndLogin. The follow test uses it to read the author's
     * follower count from the server.
     */
    int author;
    /**
     * Access token of the second egg. open() uses it to pick that egg's marker from the map.
     */
    String shanghai;

    @Before
    public void twoCities() throws Exception {
        // The pre-increment bumps the counter before it is used, so no two sign-ups share a
        // number.
        author = signupAndLogin("139000007" + ++accounts);
        JTTimeegg beijing = MapTests.egg("in beijing", true);
        beijing.setCity("北京市");
        beijing.setLatitude("39.90");
        beijing.setLongitude("116.40");
        // Created while the author is still logged in, so the egg belongs to the author.
        run(new TimeeggBL.CreateTimeEggTask(beijing));
        shanghai = run(new TimeeggBL.CreateTimeEggTask(MapTests.egg("in shanghai", true))).data.getString("access_token");
        // From here on the logged-in user is the viewer, not the author.
        signupAndLogin("139000007" + ++accounts);
        MapTests.grantLocation();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Taps the Shanghai egg's marker on MainActivity's map and opens the city line it starts. */
    UserCitylineActivity open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AMAPMapFragment map = (AMAPMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map_container);
        // Markers arrive only after the server answers, so the tap waits until the Shanghai marker
        // exists.
        await(() -> map.isMarkerExist(shanghai));
        @SuppressWarnings("unchecked")
        List<Marker> markers = (List<Marker>) MapTests.field(AMAPMapFragment.class, map, "mTimeeggMarkers");
        for (Marker m : markers) {
            // Each marker carries its JTTimeegg as its object, and only the marker whose token
            // matches shanghai is tapped.
            if (shanghai.equals(((JTTimeegg) m.getObject()).getAccess_token())) MapTests.tap(map, m);
        }
        // Robolectric records the started Intent without launching it, so the screen is built from
        // that Intent below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserCitylineActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserCitylineActivity.class, intent).setup().get();
    }

    /**
     * Returns the single listed egg's title, or null when the list holds zero or several eggs. A
     * title match therefore also proves the list shows exactly one egg.
     */
    static String shownTitle(UserCitylineActivity screen) {
        RecyclerView list = screen.findViewById(R.id.timeegg_list_view_recycler);
        List<JTTimeegg> eggs = ((TimeeggAdapter) list.getAdapter()).getDataList();
        return eggs.size() == 1 ? eggs.get(0).getTitle() : null;
    }

    @Test
    public void eggsPerCityAndDraggingToTheOtherCity() throws Exception {
        UserCitylineActivity screen = open();
        CitylineDragView bar = screen.findViewById(R.id.dragview_container_cities);
        // The screen opens on the tapped egg's city, so the Shanghai egg should be the one shown.
        await(() -> bar.getVisibility() == View.VISIBLE && "in shanghai".equals(shownTitle(screen)));
        // The two eggs lie in two different cities.
        assertEquals("2", ((TextView) screen.findViewById(R.id.count_cities)).getText().toString());

        // drag the current (Shanghai) card aside to the right: Beijing, on the left, comes nearest the centre
        View card = null;
        // Finds the card whose city_name reads the Shanghai city name.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View c = bar.getChildAt(i);
            if ("上海市".contentEquals(((TextView) c.findViewById(R.id.city_name)).getText())) card = c;
        }
        // The card's centre, in the bar's own coordinates, because the touch events are dispatched
        // to the bar.
        float x = card.getLeft() + card.getWidth() / 2f, y = card.getTop() + card.getHeight() / 2f;
        // All events share down time t, and their event times advance in steps of 10 ms.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves, each one tenth of the bar's width further right. For a bar 1000 px wide,
            // x grows by 100 px per step and ends 1000 px past the start.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x + step * bar.getWidth() / 10f, y, 0));
        }
        // The UP comes 200 ms after the down, at the same full-width offset as the last move.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + bar.getWidth(), y, 0));
        // Once the drag settles, the Beijing city becomes current and its egg replaces the
        // Shanghai one.
        await(() -> "in beijing".equals(shownTitle(screen)));
    }

    @Test
    public void theMenuFollowsTheOwnerAndOpensTheEarthPage() throws Exception {
        UserCitylineActivity screen = open();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Menu items are updated only after the owner's data loads, so the earth item's visibility
        // is the signal to wait for.
        await(() -> menu.findItem(R.id.nav_usercityline_earth_show).isVisible());
        // The viewer does not follow the author yet, so the item offers the follow action.
        assertEquals(screen.getString(R.string.action_follow), menu.findItem(R.id.nav_btn_follow).getTitle().toString());

        shadowOf(screen).clickMenuItem(R.id.nav_btn_follow);
        await(() -> {
            try {
                // A null mUpdateFollowingTask is taken to mean the follow request has finished.
                return MapTests.field(UserCitylineActivity.class, screen, "mUpdateFollowingTask") == null;
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so reflection failures are rethrown
                // as AssertionError.
                throw new AssertionError(e);
            }
        });
        // The server now counts the viewer as the author's one follower.
        assertEquals("1", run(new UserBL.GetUserSettingsTask(author)).data.optString("follower_count"));

        shadowOf(screen).clickMenuItem(R.id.nav_usercityline_earth_show);
        // Choosing the earth item only records the start of UserCitylineEarthActivity, and its
        // class is checked.
        assertEquals(UserCitylineEarthActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theGuideIsShownOnce() throws Exception {
        UserCitylineActivity first = open();
        View guide = first.findViewById(R.id.guide_1);
        await(() -> guide.getVisibility() == View.VISIBLE);
        // Tapping the guide hides it at once.
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());

        // A second screen, opened by the same logged-in viewer, must remember that the guide was
        // already shown.
        UserCitylineActivity again = open();
        // Waits until the content has loaded before checking the guide, so the check is not made
        // too early.
        await(() -> "in shanghai".equals(shownTitle(again)));
        assertEquals(View.GONE, again.findViewById(R.id.guide_1).getVisibility());
    }
}
