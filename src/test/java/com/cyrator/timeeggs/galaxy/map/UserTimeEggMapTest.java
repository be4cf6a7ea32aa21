/*
 * Opens UserTimeEggMapActivity through an item of HomeActivity's drawer and checks the eggs it
 * shows, both in its photo strip and as markers on its AMAPMapFragment. The first test checks that
 * a private egg stays out of the public view and that a marker gets focus. The second checks that
 * the liked view is empty, then shows an egg after a like and a retry. The third checks that the
 * nearby view shows only eggs from the city resolved for the device's fix.
 */
package com.cyrator.timeeggs.galaxy.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.home.HomeActivity;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.user.UserTimeEggMapActivity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/** "My eggs" on a map by type (UserTimeEggMapActivity over AMAPMapFragment), from Home's drawer. */
public class UserTimeEggMapTest extends ServerTest {

    /**
     * Builds the screen from the Intent that the chosen drawer item starts from home.
     */
    static UserTimeEggMapActivity open(HomeActivity home, int itemId) {
        return Robolectric.buildActivity(UserTimeEggMapActivity.class, MapTests.drawer(home, itemId)).setup().get();
    }

    /**
     * The map fragment sits in mapfragment_container.
     */
    static AMAPMapFragment map(UserTimeEggMapActivity screen) {
        return (AMAPMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapfragment_container);
    }

    @Test
    public void publicEggsAreMarkersAndAStripAndTheFirstMarkerIsHighlighted() throws Exception {
        signupAndLogin("13900000701");
        // A private egg, created so the public view can be shown to leave it out.
        run(new TimeeggBL.CreateTimeEggTask(MapTests.egg("private", false)));
        // The public egg's token, used to check that its marker exists.
        String token = run(new TimeeggBL.CreateTimeEggTask(MapTests.egg("bund", true))).data.getString("access_token");

        UserTimeEggMapActivity screen = open(MapTests.home(), R.id.item_public_egg);
        RecyclerView strip = screen.findViewById(R.id.timeegg_list_view_recycler);
        AMAPMapFragment map = map(screen);
        // the private egg is not among the public ones
        await(() -> strip.getAdapter().getItemCount() == 1 && map.isMarkerExist(token));
        // MAP_ATEGMARKER_ADDED reached the screen, which highlights the egg's marker
        await(() -> {
            try {
                // The fragment's focused marker, read from its field.
                Marker focus = (Marker) MapTests.field(AMAPMapFragment.class, map, "mMapFocusMarker");
                return focus != null && "bund".equals(focus.getTitle());
            } catch (Exception e) {
                // Reflection failures are rethrown unchecked, because the lambda cannot throw
                // checked exceptions.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void likedIsEmptyUntilALikeThenRetryShowsIt() throws Exception {
        signupAndLogin("13900000702");
        // The response is kept, because its tg_id is needed later for the like.
        JTResponse created = run(new TimeeggBL.CreateTimeEggTask(MapTests.egg("to like", true)));

        UserTimeEggMapActivity screen = open(MapTests.home(), R.id.item_islike_egg);
        View empty = screen.findViewById(R.id.view_system_message);
        // Nothing is liked yet, so the system message view appears in place of the strip.
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.null_timeeggs),
                ((TextView) screen.findViewById(R.id.txt_system_message)).getText().toString());

        // The like is made directly on the server while the screen stays open. The screen only
        // learns of it when the retry button reloads.
        assertTrue(run(new TimeeggBL.LikeTEGTask(created.data.getInt("tg_id"), true)).success);
        screen.findViewById(R.id.btn_system_message).performClick();
        RecyclerView strip = screen.findViewById(R.id.timeegg_list_view_recycler);
        await(() -> strip.getAdapter().getItemCount() == 1);
        // The message view is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, empty.getVisibility());
    }

    @Test
    public void nearbyIsTheCityOfTheDevicesFix() throws Exception {
        signupAndLogin("13900000703");
        run(new TimeeggBL.CreateTimeEggTask(MapTests.egg("in shanghai", true)));
        // A second account, so the nearby egg belongs to another user.
        signupAndLogin("13900000704");

        HomeActivity home = MapTests.home();
        // The Shanghai fix goes to LocationClientHandler with a null instance, not to a fragment.
        MapTests.fix(LocationClientHandler.class, null, 31.2304, 121.4737);
        // The nearby view reads the current city, so it must be resolved before the screen opens.
        await(() -> "上海市".equals(CurrentDataInfo.getCurrentCity()));

        UserTimeEggMapActivity screen = open(home, R.id.item_nearby_egg);
        RecyclerView strip = screen.findViewById(R.id.timeegg_list_view_recycler);
        await(() -> strip.getAdapter().getItemCount() > 0);
        // Every egg in the strip, not just the first, must come from the Shanghai city name.
        for (Object egg : ((UserTimeEggMapActivity.PicAdapter) strip.getAdapter()).getList()) {
            assertEquals("上海市", ((JTTimeegg) egg).getCity());
        }
    }
}
