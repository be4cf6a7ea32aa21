/*
 * Opens three detail screens from the intents built by their own startActivity helpers, each given
 * an egg that was first created on the server. The bag screen shows the bag's text, place and
 * photo, and a tap on the photo opens the content pager. The content screen lists a video bag and
 * finishes on a tap. The map screen shows the user's egg next to another user's egg in the same
 * city.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.map.AMAPMapFragment;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** NewTEGDetailBagActivity, TEGDetailContentActivity and TEGDetailMapActivity from their intents. */
public class OtherDetailsTest extends EggScreens {

    /**
     * Creates the egg and then reads it back from the user's own list, so the returned egg carries
     * the access token the server assigned; get(0) assumes this user has no other eggs.
     */
    static JTTimeegg myEgg(int me, String title, boolean isPublic) throws Exception {
        JTResponse created = run(new TimeeggBL.CreateTimeEggTask(newEgg(title, isPublic)));
        assertTrue(created.msg, created.success);
        return (JTTimeegg) runList(new TimeeggBL.GetMyTimeEggListTask(me)).get(0);
    }

    @Test
    public void bagScreenShowsTheBagWithItsPhotoAndOpensThePager() throws Exception {
        int me = signupAndLogin("13900000671");
        JTTimeegg egg = myEgg(me, "private egg", false);
        JTTimebag bag = (JTTimebag) runList(new TimeeggBL.GetTimeEggBagListTask(egg.getAccess_token())).get(0);

        NewTEGDetailBagActivity.startActivity(caller(), bag, egg);
        NewTEGDetailBagActivity screen = EggDetailTest.open(NewTEGDetailBagActivity.class);
        assertEquals("on the bund", ((TextView) screen.findViewById(R.id.first_content)).getText().toString());
        assertEquals("上海市, 中国", ((TextView) screen.findViewById(R.id.teg_address)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.teg_type).getVisibility());
        await(() -> screen.findViewById(R.id.imageView1) != null);
        screen.findViewById(R.id.imageView1).performClick();
        // The main looper is idled so whatever the click queued has run before the application's
        // next started activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent pager = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TEGDetailContentPageActivity.class.getName(), pager.getComponent().getClassName());
    }

    @Test
    public void contentScreenShowsTheBagsMediaAndClosesOnATap() throws Exception {
        // videoEgg signs up its own user and returns an egg whose first bag is the server's video
        // bag, so the content list has exactly one row, showing the video background.
        JTTimeegg egg = VideoTest.videoEgg("13900000672");
        TEGDetailContentActivity.startActivity(caller(), egg, egg.getFirstBag());
        TEGDetailContentActivity screen = EggDetailTest.open(TEGDetailContentActivity.class);
        RecyclerView list = screen.findViewById(R.id.bag_list_view_recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, CommentTest.row(list, 0).findViewById(R.id.bag_video_bg).getVisibility());
        screen.findViewById(R.id.action_view).performClick();
        // isFinishing is checked right after the click, with no looper idle, so the tap must
        // finish the screen synchronously.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mapScreenShowsTheEggAndTheSameCitysEggs() throws Exception {
        // A first user creates the neighbour's egg and a second user then logs in, so the map must
        // show an egg that belongs to someone else; both eggs come from newEgg and so share its
        // city.
        signupAndLogin("13900000673");
        String other = EggDetailTest.createEgg("a neighbour");
        int me = signupAndLogin("13900000674");
        grantAll();
        JTTimeegg egg = myEgg(me, "my egg", true);

        TEGDetailMapActivity.startActivity(caller(), egg, null);
        TEGDetailMapActivity screen = EggDetailTest.open(TEGDetailMapActivity.class);
        AMAPMapFragment map = (AMAPMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map_container);
        // Both markers are looked up by access token: the user's own egg and the other user's egg.
        await(() -> map.isMarkerExist(egg.getAccess_token()) && map.isMarkerExist(other));
    }
}
