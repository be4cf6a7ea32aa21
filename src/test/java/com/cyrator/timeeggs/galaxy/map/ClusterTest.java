/*
 * A single test creates three public eggs at the same Shanghai point and opens
 * TEGDetailMapActivity for one of them. It reads the fragment's private mClusters and
 * mTimeeggMarkers by reflection. It waits until every egg marker falls into one cluster and checks
 * that only the cluster marker is visible. MapTests.cameraUpdates is installed before the tap on
 * that marker, so the zoom-in request can be read even though the camera itself never moves.
 */
package com.cyrator.timeeggs.galaxy.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.model.Marker;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.map.cluster.Cluster;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailMapActivity;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** TEGDetailMapActivity turns clustering on: eggs close together show as one count marker, and a tap zooms in. */
public class ClusterTest extends ServerTest {

    @Test
    public void nearbyEggsBecomeOneCountMarkerThatZoomsIn() throws Exception {
        signupAndLogin("13900000761");
        run(new TimeeggBL.CreateTimeEggTask(MapTests.egg("first", true)));
        run(new TimeeggBL.CreateTimeEggTask(MapTests.egg("second", true)));
        JTTimeegg shown = MapTests.egg("shown", true);
        // The token from the server reply is set on the egg because startActivity is handed the
        // egg object itself.
        shown.setAccess_token(run(new TimeeggBL.CreateTimeEggTask(shown)).data.getString("access_token"));
        MapTests.grantLocation();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TEGDetailMapActivity.startActivity(host, shown, null);
        // startActivity only records the intent on the host; the intent is then used to build the
        // real screen.
        Intent intent = shadowOf(host).getNextStartedActivity();
        TEGDetailMapActivity screen = Robolectric.buildActivity(TEGDetailMapActivity.class, intent).setup().get();
        AMAPMapFragment map = (AMAPMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map_container);
        @SuppressWarnings("unchecked")
        List<Cluster> clusters = (List<Cluster>) MapTests.field(AMAPMapFragment.class, map, "mClusters");
        @SuppressWarnings("unchecked")
        List<Marker> eggs = (List<Marker>) MapTests.field(AMAPMapFragment.class, map, "mTimeeggMarkers");
        // the Shanghai eggs on the server, the shown one among them, as one marker
        await(() -> eggs.size() >= 3 && clusters.size() == 1 && clusters.get(0).getClusterCount() == eggs.size());
        Marker count = clusters.get(0).getMarker();
        assertTrue(count.isVisible());
        for (Marker egg : eggs) assertFalse(egg.isVisible());

        AMap amap = (AMap) MapTests.field(AMAPMapFragment.class, map, "map");
        // The camera never moves here, so the zoom read before the tap is the base the requested
        // zoom is compared against.
        float before = amap.getCameraPosition().zoom;
        // The recorder has to be in place before the tap, or the camera update is missed.
        List<CameraUpdate> moves = MapTests.cameraUpdates(map);
        assertTrue(MapTests.tap(map, count));
        assertEquals(1, moves.size());
        // A cluster tap asks for two more zoom levels centred on the cluster: from zoom 10 the
        // update asks for 12, within 0.01.
        assertEquals(before + 2, MapTests.zoom(moves.get(0)), 0.01f);
        assertEquals(clusters.get(0).getCenterLatLng(), moves.get(0).getCameraUpdateFactoryDelegate().cameraPosition.target);
        // Tapping a cluster zooms only and starts no screen.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
