/*
 * Drives the egg creation wizards step by step under Robolectric and checks what the server then
 * stores. The helpers reach into the app: a reflective location listener hands it a device
 * location, and a reflective marker tap selects an egg. step, next and pickDate idle the main
 * looper so fragments and dialogs settle. fillFirstStep performs the first step shared by two
 * tests, including the album round trip. Three flows are covered: a new private egg through every
 * step, a bag added to an existing egg picked on the map, and the photo wizard taking its place
 * and time from EXIF.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.Marker;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.home.MainActivityHelper;
import com.cyrator.timeeggs.galaxy.map.AMAPMapFragment;
import com.cyrator.timeeggs.galaxy.map.LocationClientHandler;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.fragment.TEGCreateMapFragment;
import com.cyrator.timeeggs.galaxy.timeegg.fragment.TEGCreateMoodsFragment;
import com.cyrator.timeeggs.galaxy.timeegg.fragment.TEGCreateTimeFragment;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The creation wizard, NewCreatTimeggActivity, step by step to the stand-in server. */
public class WizardTest extends EggScreens {

    /** The device's fix, handed to the app's own AMap location listener. */
    static void deviceFix(double lat, double lon) throws Exception {
        // The listener is a private inner class of LocationClientHandler, so it is found by its
        // binary name and its constructor is opened before a new instance receives the location.
        Constructor<?> c = Class.forName(LocationClientHandler.class.getName() + "$AMap_MyLocationListener").getDeclaredConstructor();
        c.setAccessible(true);
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Error code 0 marks the location as a success, so the listener treats it as a real
        // reading.
        fix.setErrorCode(0);
        ((AMapLocationListener) c.newInstance()).onLocationChanged(fix);
    }

    /**
     * Builds an empty new egg for user me, lets the real startActivity produce the intent, and
     * sets up the wizard from it; the controller is returned so tests can pause, stop and resume
     * the screen.
     */
    static ActivityController<NewCreatTimeggActivity> open(int me) {
        JTTimeegg egg = MainActivityHelper.getEmptyNewTimeegg();
        egg.setUser_id(me);
        FragmentActivity caller = caller();
        NewCreatTimeggActivity.startActivity(caller, egg);
        return Robolectric.buildActivity(NewCreatTimeggActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup();
    }

    static Fragment step(FragmentActivity screen) {
        // Idling first runs pending fragment transactions, so the container holds the step
        // currently shown.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The next button, tapped more than a second after the last tap (it ignores double taps). */
    static void next(NewCreatTimeggActivity screen) throws Exception {
        // 1100 ms is just over the one-second double-tap window, so consecutive next calls are
        // never ignored; each tap costs that much real time.
        Thread.sleep(1100);
        screen.findViewById(R.id.fab_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the mood with this label in the mood step's gallery. */
    static void pickMood(NewCreatTimeggActivity screen, String label) {
        // Only children already laid out in the gallery are searched, so the label must be on
        // screen; every item whose label matches is clicked.
        RecyclerView moods = step(screen).getView().findViewById(R.id.rv_type_list);
        for (int i = 0; i < moods.getChildCount(); i++) {
            View item = moods.getChildAt(i);
            if (label.equals(String.valueOf(((TextView) item.findViewById(R.id.tv_bottom)).getText()))) item.performClick();
        }
    }

    static AMAPMapFragment map(NewCreatTimeggActivity screen) {
        // The map is a child fragment of the current step, so this works only while the map step
        // is showing.
        return (AMAPMapFragment) step(screen).getChildFragmentManager().findFragmentById(R.id.map_container);
    }

    /** Picks a day in the content step's date dialog; the time it shows stays. */
    static void pickDate(Fragment step, int year, int month, int day) {
        step.getView().findViewById(R.id.teg_date_pickerbutton).performClick();
        // The date button opens an AlertDialog holding the DatePicker, and that dialog is the
        // latest one shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Step 0: text, a day (2017-05-01), a photo from the album (the screen pauses while the picker shows), then private. */
    static void fillFirstStep(ActivityController<NewCreatTimeggActivity> controller, String title) throws Exception {
        NewCreatTimeggActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.teg_title)).setText(title);
        ((EditText) screen.findViewById(R.id.teg_desc)).setText("by the river");
        // DatePicker months are zero-based, so (2017, 4, 1) is 1 May 2017.
        pickDate(step(screen), 2017, 4, 1);
        screen.findViewById(R.id.chooseTitlePhoto).performClick();
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        // The photo button must have started an ACTION_GET_CONTENT picker for a result; reading it
        // here also consumes it.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // The screen is paused and stopped before the picked photo arrives and is restarted
        // afterwards, so the result is delivered while the screen is stopped, as it is on a
        // device.
        controller.pause().stop();
        albumPicked(screen, photo().getPath());
        controller.restart().resume();
        await(() -> screen.findViewById(R.id.imageView1) != null);
        // Choosing private ends step 0; the wizard must move on to the map step, which the callers
        // check.
        screen.findViewById(R.id.btn_publish_private).performClick();
    }

    @Test
    public void stepsThroughTheWizardAndPostsTheEggWithItsPhoto() throws Exception {
        int me = signupAndLogin("13900000661");
        grantAll();
        // The location is in central Shanghai, so the map step's address must contain 上海 and the
        // egg's city must be 上海市.
        deviceFix(31.2304, 121.4737);
        ActivityController<NewCreatTimeggActivity> controller = open(me);
        NewCreatTimeggActivity screen = controller.get();
        fillFirstStep(controller, "wizard egg");

        assertTrue(step(screen) instanceof TEGCreateMapFragment);
        AMAPMapFragment map = map(screen);
        await(() -> map.getView() != null && String.valueOf(((android.widget.TextView) map.getView().findViewById(R.id.location_address)).getText()).contains("上海"));
        // Four taps walk the remaining steps; the step type is checked on every pass, so the loop
        // does not depend on which pass shows the moods or the time.
        for (int i = 1; i <= 4; i++) {
            if (step(screen) instanceof TEGCreateMoodsFragment) pickMood(screen, "高兴");
            // In the time step, month 8 is September, so the day set is 14 September 2018, the
            // date the posted egg's time must start with.
            if (step(screen) instanceof TEGCreateTimeFragment) {
                ((DatePicker) step(screen).getView().findViewById(R.id.datePicker)).updateDate(2018, 8, 14);
                // the screen goes to the background and back; the picked day stays
                controller.pause().resume();
            }
            next(screen);
        }
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        JTTimeegg mine = (JTTimeegg) runList(new TimeeggBL.GetMyTimeEggListTask(me)).get(0);
        assertEquals("wizard egg", mine.getTitle());
        assertTrue(mine.getFormatTg_time(), mine.getFormatTg_time().startsWith("2018-09-14"));
        assertEquals("上海市", mine.getCity());
        // fillFirstStep chose private, so the egg must not be public.
        assertTrue(!mine.isPublic());
        JTTimebag bag = (JTTimebag) runList(new TimeeggBL.GetTimeEggBagListTask(mine.getAccess_token())).get(0);
        // The single album photo picked in step 0 must be the bag's only image.
        assertEquals(1, bag.getImages().size());
        // the picked mood comes back on the bag, as the card's watermark reads it
        assertEquals("glad", bag.getMoods());
    }

    /** Taps the egg's marker through the map's own AMap listener (map/MapTests.tap). */
    static void tapEgg(AMAPMapFragment map, String token) throws Exception {
        // mTimeeggMarkers is a private field of the map fragment; it is copied into a new list so
        // the loop does not iterate the live field while taps run.
        Field field = AMAPMapFragment.class.getDeclaredField("mTimeeggMarkers");
        field.setAccessible(true);
        // MapTests.tap is reached by name and invoked with a null receiver, so it runs as a static
        // method on this map and marker.
        Class<?> mapTests = Class.forName("com.cyrator.timeeggs.galaxy.map.MapTests");
        Method tap = mapTests.getDeclaredMethod("tap", AMAPMapFragment.class, Marker.class);
        tap.setAccessible(true);
        for (Marker m : new ArrayList<>((List<Marker>) field.get(map))) {
            // Each marker's object is a JTTimeegg, and only the marker whose access token matches
            // is tapped.
            if (token.equals(((JTTimeegg) m.getObject()).getAccess_token())) tap.invoke(null, map, m);
        }
    }

    @Test
    public void choosingMyEggOnTheMapAddsABagToIt() throws Exception {
        int me = signupAndLogin("13900000662");
        // The older egg is created by this same user before the wizard opens, so it shows on the
        // map as one of the user's own eggs.
        String token = run(new TimeeggBL.CreateTimeEggTask(newEgg("old egg", false))).data.getString("access_token");
        grantAll();
        deviceFix(31.2304, 121.4737);
        ActivityController<NewCreatTimeggActivity> controller = open(me);
        NewCreatTimeggActivity screen = controller.get();
        fillFirstStep(controller, "a second visit");

        AMAPMapFragment map = map(screen);
        await(() -> map.isMarkerExist(token));
        tapEgg(map, token);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog makes the wizard add its content to the tapped egg instead of
        // creating a new egg.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After an egg is chosen on the map, only three taps (steps 2 to 4) are made before the
        // screen must finish.
        for (int i = 2; i <= 4; i++) next(screen);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        List<Object> bags = runList(new TimeeggBL.GetTimeEggBagListTask(token));
        // The old egg now holds two bags: its original one and the added one at index 1.
        assertEquals(2, bags.size());
        // the mood step, left alone, gives the added bag the mood it shows in the middle (幸运)
        assertEquals("lucky", ((JTTimebag) bags.get(1)).getMoods());
        // the day picked in the first step, left alone in the time step, is the bag's day
        assertEquals("2017-05-01", DateUtil.getDateFromSeconds(((JTTimebag) bags.get(1)).getTimebag_time(), "yyyy-MM-dd"));
        // The user still has a single egg, so the wizard created no second one.
        assertEquals(1, runList(new TimeeggBL.GetMyTimeEggListTask(me)).size());
    }

    /** A camera photo taken on the Bund, with its place and time in EXIF. */
    static File geotaggedPhoto() throws Exception {
        File photo = File.createTempFile("bund", ".jpg");
        // An 8×8 image is written as a JPEG first, so ExifInterface has a real JPEG file to
        // rewrite.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // GPS values are rational degrees, minutes and seconds: 31°14′ N and 121°29′ E, a point in
        // Shanghai.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,14/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,29/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // The EXIF date uses colons, so 2018:09:14 10:30:00 must come back as the egg's time
        // "2018-09-14 10:30".
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2018:09:14 10:30:00");
        exif.saveAttributes();
        return photo;
    }

    @Test
    public void photoWizardTakesPlaceAndTimeFromThePhotoAndPosts() throws Exception {
        int me = signupAndLogin("13900000663");
        grantAll();
        JTTimeegg egg = MainActivityHelper.getEmptyNewTimeegg();
        egg.setUser_id(me);
        FragmentActivity caller = caller();
        // The photo wizard opens the same way as open() does, but it starts the album picker by
        // itself once it is set up.
        NewCreatPhotoTimeggActivity.startActivity(caller, egg);
        ActivityController<NewCreatPhotoTimeggActivity> controller = Robolectric.buildActivity(NewCreatPhotoTimeggActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup();
        NewCreatPhotoTimeggActivity screen = controller.get();
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // This is the same album round trip as in fillFirstStep: the result arrives while the
        // screen is stopped.
        controller.pause().stop();
        albumPicked(screen, geotaggedPhoto().getPath());
        controller.restart().resume();
        await(() -> screen.findViewById(R.id.imageView1) != null);
        ((EditText) screen.findViewById(R.id.teg_title)).setText("on the bund");
        // a day picked here survives the screen going to the background and back
        pickDate(step(screen), 2017, 4, 1);
        controller.pause().resume();
        // The date picked by hand stays on screen across pause and resume, yet the posted time
        // checked below is the photo's EXIF time.
        assertTrue(String.valueOf(((TextView) step(screen).getView().findViewById(R.id.teg_date)).getText()).startsWith("2017-05-01"));
        screen.findViewById(R.id.btn_publish_public).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The place list is filled from the photo's GPS tags; its first entry must name a Shanghai
        // place before next is tapped.
        RecyclerView places = step(screen).getView().findViewById(R.id.rv_photo_location);
        await(() -> places.getChildCount() > 0
                && String.valueOf(((TextView) places.getChildAt(0).findViewById(R.id.tv_text)).getText()).startsWith("上海"));
        next(screen);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        JTTimeegg mine = (JTTimeegg) runList(new TimeeggBL.GetMyTimeEggListTask(me)).get(0);
        assertEquals("on the bund", mine.getTitle());
        assertEquals("上海市", mine.getCity());
        assertTrue(mine.isPublic());
        // The egg's time comes from the photo's EXIF date rather than the 2017-05-01 picked
        // earlier.
        assertEquals("2018-09-14 10:30", mine.getFormatTg_time());
        JTTimebag bag = (JTTimebag) runList(new TimeeggBL.GetTimeEggBagListTask(mine.getAccess_token())).get(0);
        assertEquals(1, bag.getImages().size());
    }
}
