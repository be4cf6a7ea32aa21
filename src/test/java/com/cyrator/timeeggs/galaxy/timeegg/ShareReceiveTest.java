/*
 * Sends Android share intents and a token link into ShareReceiveActivity and follows them through
 * MainActivity to the screen that MainActivity starts next. It then checks what that screen or
 * intent carries: shared text fills the title and description, shared images become the egg's
 * local photos, and a token opens the egg's detail.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.MainActivity;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Content shared into the app, and timeeggs:// links, reach the create and detail screens through MainActivity. */
public class ShareReceiveTest extends EggScreens {

    /** The share screen hands on to MainActivity, which opens the next screen. */
    static Intent throughMain(Intent shared) {
        // Only create() runs on the share screen, which must finish by itself; opening
        // MainActivity afterwards is what starts the next screen, read back as the application's
        // next started activity.
        ShareReceiveActivity share = Robolectric.buildActivity(ShareReceiveActivity.class, shared).create().get();
        assertTrue(share.isFinishing());
        EggDetailTest.open(MainActivity.class);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void sharedTextOpensTheCreateScreenPrefilled() throws Exception {
        signupAndLogin("13900000621");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "  a sunny day at the lake  ");
        Intent create = throughMain(send);
        TEGCreateActivity screen = Robolectric.buildActivity(TEGCreateActivity.class, create).setup().get();
        // The shared text has spaces around it, so the description is the trimmed text and the
        // title is its first 10 characters, "a sunny da".
        assertEquals("a sunny da", ((EditText) screen.findViewById(R.id.teg_title)).getText().toString());
        assertEquals("a sunny day at the lake", ((EditText) screen.findViewById(R.id.teg_desc)).getText().toString());
    }

    @Test
    public void sharedImagesBecomeTheEggsPhotos() throws Exception {
        signupAndLogin("13900000622");
        grantAll();
        ArrayList<Uri> images = new ArrayList<>();
        images.add(Uri.fromFile(photo()));
        images.add(Uri.fromFile(photo()));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        Intent create = throughMain(send);
        // The create intent carries the egg under the serializable extra "NewTimeegg"; two shared
        // file URIs must give two local photo paths.
        JTTimeegg egg = (JTTimeegg) create.getSerializableExtra("NewTimeegg");
        assertEquals(2, egg.getFirstBag().getPhotoesLocalPath().size());
    }

    @Test
    public void aTokenLinkOpensTheEggsDetail() throws Exception {
        signupAndLogin("13900000623");
        String token = EggDetailTest.createEgg("linked egg");
        // getStartIntent builds the link intent for the token; the detail screen loads the title
        // from the server, which is why the text is awaited rather than read at once.
        Intent detail = throughMain(ShareReceiveActivity.getStartIntent(token));
        TEGDetailActivity screen = Robolectric.buildActivity(TEGDetailActivity.class, detail).setup().get();
        TextView title = screen.findViewById(R.id.teg_title);
        await(() -> title.getText().toString().equals("linked egg"));
    }
}
