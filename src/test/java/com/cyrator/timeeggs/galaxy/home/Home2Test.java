/*
 * Drives Home2Activity under Robolectric with a logged-in account and the splash marked as played,
 * clicks each bottom-navigation item and waits until the matching fragment is the one visible in
 * the fragment container. shown scans the fragment manager for visible fragments in that container
 * and fails if two are visible at once, so each tab switch must hide the previous tab. The profile
 * tab is checked against CurrentUser's name and the action bar title, and the message tab against
 * its list adapter. The test ends on the card tab where it began and then takes the activity down.
 */
package com.cyrator.timeeggs.galaxy.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.home.fragment.DiscoveryCardviewFragment;
import com.cyrator.timeeggs.galaxy.home.fragment.DiscoveryCityMapviewFragment;
import com.cyrator.timeeggs.galaxy.home.fragment.UserprofileFragment;
import com.cyrator.timeeggs.galaxy.mattmsg.IMUserListFragment;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Home2Activity, from its own intent: the bottom navigation swaps the card, profile, city map and message tabs. */
public class Home2Test extends ServerTest {

    @Before
    public void freshBroadcastManager() {
        // The support LocalBroadcastManager keeps its instance in a static field that outlives a
        // single test; nulling it makes the next getInstance build a fresh one for this test.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    /** The one tab fragment on screen in the container. */
    static Fragment shown(Home2Activity home) {
        // Stays null when no fragment in the container is visible, which lets await keep polling
        // during a switch.
        Fragment shown = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.fragment_container && f.isVisible()) {
                // A second visible fragment in the container fails the test at once.
                assertEquals(null, shown);
                shown = f;
            }
        }
        return shown;
    }

    @Test
    public void bottomNavigationShowsEachTab() throws Exception {
        signupAndLogin("13810000021");
        // Sets the same splash key that StartApp sets before it shows the home screen.
        CurrentDataInfo.setSplashPlayed("KEY_SPLASH_2018914");
        // setup runs create through resume and visible, so the card tab is checked at once without
        // awaiting.
        ActivityController<Home2Activity> c = Robolectric.buildActivity(Home2Activity.class).setup();
        Home2Activity home = c.get();
        assertTrue(shown(home) instanceof DiscoveryCardviewFragment);

        home.findViewById(R.id.navigation_me).performClick();
        // A tab switch can finish on a later pass of the main looper, so await idles the looper
        // until the fragment shows.
        await(() -> shown(home) instanceof UserprofileFragment);
        TextView name = shown(home).getView().findViewById(R.id.owner_name);
        // The name shown is the one the login response put into CurrentUser.
        assertEquals(CurrentUser.userName, name.getText().toString());
        assertEquals(home.getString(R.string.title_activity_myprofile), home.getSupportActionBar().getTitle());

        home.findViewById(R.id.navigation_nearby).performClick();
        await(() -> shown(home) instanceof DiscoveryCityMapviewFragment);

        home.findViewById(R.id.navigation_msg).performClick();
        await(() -> shown(home) instanceof IMUserListFragment);
        RecyclerView list = shown(home).getView().findViewById(R.id.imuser_list);
        // the system messages row heads the conversation list
        assertEquals(1, list.getAdapter().getItemCount());

        home.findViewById(R.id.navigation_square).performClick();
        await(() -> shown(home) instanceof DiscoveryCardviewFragment);
        assertNotNull(home.findViewById(R.id.card_pager));
        // Running pause, stop and destroy lets the activity's teardown callbacks run before the
        // next test.
        c.pause().stop().destroy();
    }
}
