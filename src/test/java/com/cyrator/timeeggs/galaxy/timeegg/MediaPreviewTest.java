/*
 * Checks that a photo dropped in the create screen's media preview never reaches the server: the
 * egg starts with two local photos, one is removed with its drop button, and after posting, the
 * egg's bag holds a single image.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The media preview on the create screen: the user drops one of the picked photos before posting. */
public class MediaPreviewTest extends EggScreens {

    @Test
    public void aPhotoDroppedInThePreviewIsNotPosted() throws Exception {
        int me = signupAndLogin("13900000691");
        grantAll();
        JTTimeegg egg = newEgg("two photos, one kept", true);
        // newEgg already carries one photo, so after this line the create screen receives two
        // paths and shows two previews, imageView1 and imageView2.
        egg.getFirstBag().getPhotoesLocalPath().add(photo().getPath());
        FragmentActivity caller = caller();
        TEGCreateActivity.startActivity(caller, egg);
        // The screen is built from the intent that TEGCreateActivity.startActivity gave the
        // caller, so the egg arrives exactly as the real caller would send it.
        TEGCreateActivity screen = Robolectric.buildActivity(TEGCreateActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        await(() -> screen.findViewById(R.id.imageView2) != null);

        View drop = screen.findViewById(R.id.imageButton1);
        assertEquals(View.VISIBLE, drop.getVisibility());
        drop.performClick();
        // With one of the two previews gone, the second view disappears while the first stays.
        await(() -> screen.findViewById(R.id.imageView2) == null);
        assertNotNull(screen.findViewById(R.id.imageView1));

        shadowOf(screen).clickMenuItem(R.id.post);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JTTimeegg mine = (JTTimeegg) runList(new TimeeggBL.GetMyTimeEggListTask(me)).get(0);
        JTTimebag bag = (JTTimebag) runList(new TimeeggBL.GetTimeEggBagListTask(mine.getAccess_token())).get(0);
        // Two photos went in and one was dropped, so 2 − 1 = 1 image must be on the server's bag.
        assertEquals(1, bag.getImages().size());
    }
}
