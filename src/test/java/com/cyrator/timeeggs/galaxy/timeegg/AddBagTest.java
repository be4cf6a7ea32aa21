/*
 * One end-to-end test adds a bag with a video to an egg and follows it through both the screens
 * and the server. It creates the egg through the server task, opens its detail, starts the add
 * screen for result, answers the video picker with a temp file, and posts. It then routes the add
 * screen's result back to the detail and checks both the shown date and the server's bag list.
 * Finally it opens a second add screen, picks a photo there, and checks the pager that the tap
 * opens. Sign-up, permissions, photo picking and await come from EggScreens, and the screen
 * helpers from EggDetailTest.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Adding a bag with a video from the egg's detail, which then reloads its bags. */
public class AddBagTest extends EggScreens {

    @Test
    public void addAVideoBagFromTheDetail() throws Exception {
        signupAndLogin("13900000641");
        grantAll();
        String token = EggDetailTest.createEgg("growing egg");
        TEGDetailActivity.startActivity(RuntimeEnvironment.getApplication(), token);
        TEGDetailActivity detail = EggDetailTest.open(TEGDetailActivity.class);
        TextView title = detail.findViewById(R.id.teg_title);
        // Both conditions are polled together because the click below needs the egg loaded and the
        // button shown.
        await(() -> title.getText().toString().equals("growing egg") && detail.findViewById(R.id.fab_addContent).isShown());

        detail.findViewById(R.id.fab_addContent).performClick();
        ShadowActivity.IntentForResult open = shadowOf(detail).getNextStartedActivityForResult();
        // The request code is checked so that the result routed back at 308 is matched to this
        // request.
        assertEquals(620, open.requestCode);
        TEGAddBagActivity add = Robolectric.buildActivity(TEGAddBagActivity.class, open.intent).setup().get();
        ((EditText) add.findViewById(R.id.teg_desc)).setText("the river in spring");
        ((EditText) add.findViewById(R.id.teg_date)).setText("2019-04-01 09:00");
        add.findViewById(R.id.chooseVideo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals("video/*", pick.intent.getType());
        File video = File.createTempFile("clip", ".mp4");
        // A few bytes are written so that the .mp4 file is not empty; the content is not checked
        // anywhere.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The picker is answered as the system would answer it, with a file Uri in the result
        // data.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        shadowOf(add).clickMenuItem(R.id.post);
        await(add::isFinishing);

        // Separately built activities do not pass results between themselves in Robolectric, so
        // the add screen's code and intent are handed to the detail by hand.
        shadowOf(detail).receiveResult(open.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        TextView bagDate = detail.findViewById(R.id.tegbag_date);
        // The bag's date is shown without its time: "2019-04-01 09:00" becomes "2019-04-01".
        await(() -> bagDate.getText().toString().equals("2019-04-01"));
        ArrayList<Object> bags = runList(new TimeeggBL.GetTimeEggBagListTask(token));
        // The egg's original bag plus the added one makes 2, and the new one is at index 1.
        assertEquals(2, bags.size());
        JTTimebag added = (JTTimebag) bags.get(1);
        assertEquals("the river in spring", added.getContent());
        // The server keeps the .mp4 suffix in the stored video path.
        assertTrue(added.getVideo().endsWith(".mp4"));

        // a photo tapped on the next add screen reaches the detail behind, which shows the video bag
        detail.findViewById(R.id.fab_addContent).performClick();
        TEGAddBagActivity again = Robolectric.buildActivity(TEGAddBagActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        albumPicked(again, photo().getPath());
        await(() -> again.findViewById(R.id.imageView1) != null);
        again.findViewById(R.id.imageView1).performClick();
        // Idling the main looper runs the posted work, so the pager start is recorded before open
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        TEGDetailContentPageActivity pager = EggDetailTest.open(TEGDetailContentPageActivity.class);
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.conten_pager)).getAdapter().getCount());
    }
}
