/*
 * Opens ToyMapActivity, finds its MapboxMapFragment, and checks through Robolectric's toast shadow
 * that the refresh button and then a location fix each produce their expected toast. The fix is
 * pushed into the fragment with MapTests.fix, and the address toast is waited for rather than
 * asserted, because resolving a fix to an address finishes later.
 */
package com.cyrator.timeeggs.galaxy.map;

import static org.junit.Assert.assertEquals;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.toy.ToyMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** ToyMapActivity hosts MapboxMapFragment on the Mapbox stand-in and toasts each map event. */
public class ToyMapTest extends ServerTest {

    @Test
    public void aFixIsReportedAndResolvedToAnAddress() throws Exception {
        // Granted before the activity is built, so its setup already runs with location permission
        // held.
        MapTests.grantLocation();
        ToyMapActivity toy = Robolectric.buildActivity(ToyMapActivity.class).setup().get();
        MapboxMapFragment map = (MapboxMapFragment) toy.getSupportFragmentManager().findFragmentById(R.id.map_fragment);

        toy.findViewById(R.id.main_button_reflesh).performClick();
        // The refresh click is expected to toast at once, so the latest toast is read without
        // waiting.
        assertEquals("ToyMapActivity.f5", ShadowToast.getTextOfLatestToast());

        // The fix at 31.2304, 121.4737 is handed to the map instance, with absBaseMapFragment as
        // the class argument.
        MapTests.fix(absBaseMapFragment.class, map, 31.2304, 121.4737);
        await(() -> "ToyMapActivity.onUpdateMyAddress".equals(ShadowToast.getTextOfLatestToast()));
    }
}
