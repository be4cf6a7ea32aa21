/*
 * One test takes the place picker through the create flow. TEGCreateActivity is built from a plain
 * caller, and its location button gives the TEGCreateMapActivity intent; the create screen is then
 * stopped, as it would be under the picker. In the picker the pin is dragged, the address is
 * awaited, the zoom bar is drawn and dragged, and the pick is applied. The result goes back into
 * the restarted create screen. dragEnd reaches the fragment's drag listener the same way
 * MapTests.tap reaches its click listener.
 */
package com.cyrator.timeeggs.galaxy.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.common.view.JTScrollBarView;
import com.cyrator.timeeggs.galaxy.timeegg.TEGCreateActivity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGCreateMapActivity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGeoLocation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The place picker as the create screen opens it: the dragged pin's address, the zoom bar, the result. */
public class CreateMapTest extends ServerTest {

    /** Hands the marker to the drag listener the fragment gave its AMap, as the map does at a drag's end. */
    static void dragEnd(AMAPMapFragment fragment, Marker marker) throws Exception {
        // The AMap held by the fragment keeps its listeners in the object stored in its field a,
        // so that object is searched.
        Object delegate = MapTests.field(AMap.class, MapTests.field(AMAPMapFragment.class, fragment, "map"), "a");
        // The listener is found by its field type rather than a name; only fields declared on that
        // object's own class are searched, and the first match is used.
        for (Field f : delegate.getClass().getDeclaredFields()) {
            if (f.getType() == AMap.OnMarkerDragListener.class) {
                f.setAccessible(true);
                ((AMap.OnMarkerDragListener) f.get(delegate)).onMarkerDragEnd(marker);
                return;
            }
        }
        throw new AssertionError("no drag listener");
    }

    @Test
    public void theDraggedPinsAddressIsShownAndReturnedAndTheZoomBarZooms() throws Exception {
        signupAndLogin("13900000751");
        MapTests.grantLocation();
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TEGCreateActivity.startActivity(caller, null);
        ActivityController<TEGCreateActivity> create = Robolectric.buildActivity(TEGCreateActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup();
        create.get().findViewById(R.id.teg_location_button).performClick();
        ShadowActivity.IntentForResult open = shadowOf(create.get()).getNextStartedActivityForResult();
        // Pausing and stopping the create screen matches it being covered by the picker; restart
        // and resume at the end bring it back to take the result.
        create.pause().stop();
        TEGCreateMapActivity screen = Robolectric.buildActivity(TEGCreateMapActivity.class, open.intent).setup().get();
        AMAPMapFragment map = (AMAPMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map_container);
        AMap amap = (AMap) MapTests.field(AMAPMapFragment.class, map, "map");

        // the pin dragged to the Bund
        @SuppressWarnings("unchecked")
        Marker pin = ((List<Marker>) MapTests.field(AMAPMapFragment.class, map, "mTimeeggMarkers")).get(0);
        // setPosition moves the pin as a drag would; dragEnd then reports the drag's end to the
        // fragment.
        pin.setPosition(new LatLng(31.2304, 121.4737));
        dragEnd(map, pin);
        TextView address = map.getView().findViewById(R.id.location_address);
        // The address is not set at once on the drag's end, so it is polled.
        await(() -> address.getText().toString().startsWith("上海市"));

        // the zoom bar is drawn with the map: its line and indicator
        JTScrollBarView bar = map.getView().findViewById(R.id.zoom_bar);
        List<Integer> colors = new ArrayList<>();
        View frame = (View) bar.getParent();
        // The overridden drawLine records each line's paint colour and draws nothing; the bitmap
        // only gives the canvas its size.
        frame.draw(new Canvas(Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        assertTrue(colors.contains(screen.getResources().getColor(R.color.colorPrimary)));

        // the zoom bar dragged down by a quarter of its length
        float before = amap.getCameraPosition().zoom;
        List<CameraUpdate> moves = MapTests.cameraUpdates(map);
        // Touches start at the bar's centre.
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves of a twentieth of the height each reach a quarter below the start, where UP
        // lands: for a height of 400, the moves go 20, 40 to 100 px down.
        for (int step = 1; step <= 5; step++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x, y + step * bar.getHeight() / 20f, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y + bar.getHeight() / 4f, 0));
        // dragging down zooms in
        assertTrue(MapTests.zoom(moves.get(moves.size() - 1)) >= before + 3);

        shadowOf(screen).clickMenuItem(R.id.apply);
        // Apply returns RESULT_OK with the picked place as the serializable GEOLocation extra.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JTGeoLocation picked = (JTGeoLocation) shadowOf(screen).getResultIntent().getSerializableExtra("GEOLocation");
        assertEquals("上海市", picked.getCity());
        // receiveResult hands the picker's result intent to the create screen, as onActivityResult
        // would receive it.
        shadowOf(create.get()).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        create.restart().resume();
        TextView place = create.get().findViewById(R.id.teg_location);
        await(() -> place.getText().toString().contains("上海市"));
    }
}
