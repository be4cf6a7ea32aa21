/*
 * Tests create eggs through TEGCreateActivity, started for result from a caller activity. The main
 * test fills in title, description, date, visibility, an album photo and a map place, then posts.
 * It checks the result intent, the single created broadcast and the stored egg and bag on the
 * server. The map trip stops and restarts the create screen through its controller to check that
 * the date survives. Two shorter tests cover an anonymous user, whose egg is parked on
 * GalaxyApplication without being posted, and an empty title, which the owner's profile list shows
 * as the default text.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** Creating an egg on TEGCreateActivity, with its date, visibility, photo and place. */
public class CreateEggTest extends EggScreens {

    @Test
    public void createAPrivateEggWithAPhotoAndAPlace() throws Exception {
        int me = signupAndLogin("13900000601");
        grantAll();
        // The created broadcast is collected from before the screen starts; exactly one is
        // expected after posting.
        List<Intent> created = listen(JTLocalBroadcastHelper.ACTION_ID_TEG_CREATED);
        FragmentActivity caller = caller();
        // Starts with no egg; the other tests pass one built by newEgg.
        TEGCreateActivity.startActivity(caller, null);
        ShadowActivity.IntentForResult open = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(619, open.requestCode);
        // The controller is kept so that the lifecycle can be driven around the map trip.
        ActivityController<TEGCreateActivity> controller = Robolectric.buildActivity(TEGCreateActivity.class, open.intent).setup();
        TEGCreateActivity screen = controller.get();

        ((EditText) screen.findViewById(R.id.teg_title)).setText("bund at night");
        ((EditText) screen.findViewById(R.id.teg_desc)).setText("lights on the river");
        screen.findViewById(R.id.teg_date_pickerbutton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2018, 8, 14);
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setHour(21);
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs work posted by the dialog's button before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView date = screen.findViewById(R.id.teg_date);
        assertEquals("2018-09-14 21:05", date.getText().toString());
        // One click switches visibility to private, which the label then shows.
        screen.findViewById(R.id.teg_type_action_button).performClick();
        assertEquals(screen.getString(R.string.teg_type_private), ((TextView) screen.findViewById(R.id.teg_type_text)).getText().toString());

        // a photo from the album, answered as the system picker answers
        File photo = photo();
        screen.findViewById(R.id.choosePhoto).performClick();
        // The picker start is not recorded at the click itself, so the test polls for it.
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        albumPicked(screen, photo.getPath());
        await(() -> screen.getSupportFragmentManager().findFragmentById(R.id.media_preview) != null);

        // a place dragged on the map, with the address the geocoder gives
        screen.findViewById(R.id.teg_location_button).performClick();
        ShadowActivity.IntentForResult mapOpen = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(621, mapOpen.requestCode);
        // Pausing and stopping the create screen mimics it being covered by the map; the restart
        // at 500 follows the delivered result.
        controller.pause().stop();
        TEGCreateMapActivity map = Robolectric.buildActivity(TEGCreateMapActivity.class, mapOpen.intent).setup().get();
        Location shanghai = new Location("gps");
        shanghai.setLatitude(31.2304);
        shanghai.setLongitude(121.4737);
        // The drag-end callback is called directly with a Shanghai location; the geocoded address
        // is expected to contain the given city text.
        map.onMarkerDragEnd(shanghai);
        shadowOf(map).clickMenuItem(R.id.apply);
        assertTrue(map.isFinishing());
        // The map's result is routed to the create screen by hand, as in the other tests.
        shadowOf(screen).receiveResult(mapOpen.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        controller.restart().resume();
        TextView place = screen.findViewById(R.id.teg_location);
        await(() -> place.getText().toString().contains("上海市"));
        // the date is kept as it was across the trip to the map
        assertEquals("2018-09-14 21:05", date.getText().toString());

        shadowOf(screen).clickMenuItem(R.id.post);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JTTimeegg back = (JTTimeegg) shadowOf(screen).getResultIntent().getSerializableExtra("NewTimeegg");
        assertTrue(back.getTg_id() > 0);
        // Exactly one created broadcast was sent.
        assertEquals(1, created.size());

        JTTimeegg mine = (JTTimeegg) runList(new TimeeggBL.GetMyTimeEggListTask(me)).get(0);
        assertEquals(back.getAccess_token(), mine.getAccess_token());
        assertEquals("bund at night", mine.getTitle());
        assertEquals("上海市", mine.getCity());
        assertTrue(!mine.isPublic());
        // The server keeps tg_time as a string of seconds. The picked "2018-09-14 21:05" is
        // converted with the same pattern and turned into a string before comparing.
        assertEquals(DateUtil.covertDateToSeconds("2018-09-14 21:05", "yyyy-MM-dd HH:mm") + "", mine.getTg_time());
        JTTimebag bag = (JTTimebag) runList(new TimeeggBL.GetTimeEggBagListTask(mine.getAccess_token())).get(0);
        // The first bag holds the album photo as its only image.
        assertEquals(1, bag.getImages().size());
    }

    @Test
    public void anAnonymousUsersEggIsKeptForAfterLogin() throws Exception {
        CurrentUser.loginAsAnonymous();
        FragmentActivity caller = caller();
        TEGCreateActivity.startActivity(caller, newEgg("", true));
        TEGCreateActivity screen = Robolectric.buildActivity(TEGCreateActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) screen.findViewById(R.id.teg_title)).setText("before login");
        // There is no wait: with no login nothing is posted, and the screen finishes at once.
        shadowOf(screen).clickMenuItem(R.id.post);

        assertTrue(screen.isFinishing());
        // The egg is kept on GalaxyApplication so that it can be used after login.
        assertEquals("before login", GalaxyApplication.getShareReceiveTEG().getTitle());
        assertFalse(CurrentUser.isLogin());
    }

    @Test
    public void anEggWithoutATitleShowsTheDefaultTextInTheOwnersList() throws Exception {
        int me = signupAndLogin("13900000602");
        FragmentActivity caller = caller();
        TEGCreateActivity.startActivity(caller, newEgg("", true));
        TEGCreateActivity screen = Robolectric.buildActivity(TEGCreateActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(screen).clickMenuItem(R.id.post);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        com.cyrator.timeeggs.galaxy.user.UserProfileActivity.startActivity(caller, me);
        android.support.v7.widget.RecyclerView list = EggDetailTest.open(com.cyrator.timeeggs.galaxy.user.UserProfileActivity.class)
                .findViewById(R.id.timeegg_list_view_recycler);
        await(() -> list.getAdapter().getItemCount() == 1);
        // CommentTest.row lays out the profile list so that its first row exists.
        TextView title = CommentTest.row(list, 0).findViewById(R.id.teg_title);
        // An egg posted with an empty title is listed with the default text.
        assertEquals(screen.getString(R.string.message_tegbag_default_content), title.getText().toString());
    }
}
