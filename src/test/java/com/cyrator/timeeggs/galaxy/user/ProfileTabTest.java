/*
 * Checks the "me" tab of Home2Activity for a user with one egg and one follower: the counts, the
 * egg list, the own-profile buttons, and the follower list and cities screen that the tab opens.
 * It then logs in as the follower, who has no eggs, and waits for the empty view on a new home
 * screen. Follow data is set up directly through UserBL tasks rather than through the UI.
 */
package com.cyrator.timeeggs.galaxy.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.home.Home2Activity;
import com.cyrator.timeeggs.galaxy.home.fragment.UserprofileFragment;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The "me" tab of Home2Activity (UserprofileFragment): counts, own eggs, the follow list and the met cities. */
public class ProfileTabTest extends ServerTest {

    /**
     * Returns the text of the TextView with this id under a fragment's root view.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theMeTabShowsCountsEggsFollowersAndCities() throws Exception {
        // Nulls LocalBroadcastManager's static singleton so the next getInstance builds a fresh
        // one for this test's application instead of reusing an earlier test's instance.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        int star = signupAndLogin("13840000011");
        ProfileTest.newEgg("star egg");
        int fan = signupAndLogin("13840000012");
        // The fan follows the star through the business task directly; the UI is not involved.
        assertTrue(run(new UserBL.UpdateFollowingTask(fan, star, true)).success);
        login("13840000011", "secret1");
        CurrentDataInfo.setSplashPlayed("KEY_SPLASH_2018914");
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();

        home.findViewById(R.id.navigation_me).performClick();
        // The tab's fragment and its view appear asynchronously, so the test waits until a
        // fragment tagged "me" exists and has a view.
        await(() -> home.getSupportFragmentManager().findFragmentByTag("me") != null
                && home.getSupportFragmentManager().findFragmentByTag("me").getView() != null);
        UserprofileFragment me = (UserprofileFragment) home.getSupportFragmentManager().findFragmentByTag("me");
        View root = me.getView();
        RecyclerView eggs = root.findViewById(R.id.timeegg_list_view_recycler);
        // The adapter is expected to report two items while the star has one egg, which the
        // count_mytimeeggs check below confirms.
        await(() -> eggs.getAdapter().getItemCount() == 2 && "1".equals(text(root, R.id.count_followers)));
        assertEquals("1", text(root, R.id.count_mytimeeggs));
        // The follow went from the fan to the star, so the star follows no one.
        assertEquals("0", text(root, R.id.count_followings));
        // on one's own profile: edit, message and footprint; no follow button
        assertEquals(View.GONE, root.findViewById(R.id.view_follow).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.view_editprofile).getVisibility());

        root.findViewById(R.id.count_followers_view).performClick();
        // Screens launched from the fragment are recorded on the host activity's shadow.
        Intent followers = shadowOf(home).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), followers.getComponent().getClassName());
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class, followers).setup().get();
        RecyclerView rows = list.findViewById(R.id.user_list);
        // The single row is the fan.
        await(() -> rows.getChildCount() == 1);

        root.findViewById(R.id.button_sharecityline).performClick();
        Intent cities = shadowOf(home).getNextStartedActivity();
        assertEquals(UserCitylineEarthActivity.class.getName(), cities.getComponent().getClassName());
        // The cities screen receives the whole user as a serializable extra under "User", and it
        // must be the star.
        assertEquals(star, ((JTUser) cities.getSerializableExtra("User")).getUser_id());

        // the fan has no eggs: the tab says so
        login("13840000012", "secret1");
        // A new Home2Activity is built after switching users; the first one still shows the star's
        // tab.
        Home2Activity fansHome = Robolectric.buildActivity(Home2Activity.class).setup().get();
        fansHome.findViewById(R.id.navigation_me).performClick();
        // findViewById can return null until the tab's view exists, so the wait checks for null
        // first.
        await(() -> fansHome.findViewById(R.id.no_timeeggs_view) != null
                && fansHome.findViewById(R.id.no_timeeggs_view).getVisibility() == View.VISIBLE);
    }
}
