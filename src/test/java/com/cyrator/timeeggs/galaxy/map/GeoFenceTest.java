/*
 * One test: a second user follows the author of a public egg and turns the nearby setting on, and
 * Home is then started. Until the handler's private tegData map fills, the test idles the main
 * looper in a loop. It then checks that GeoFenceClient holds a single fence whose custom id is the
 * egg token. An entering broadcast built from that fence must lead to exactly one notification.
 */
package com.cyrator.timeeggs.galaxy.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.amap.api.fence.GeoFence;
import com.amap.api.fence.GeoFenceClient;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.map.geofence.GeoFenceHandler;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** With nearby on, Home fences the followed users' eggs; entering a fence gives the nearby notification. */
public class GeoFenceTest extends ServerTest {

    @Test
    public void enteringAFollowedEggsFenceNotifies() throws Exception {
        int author = signupAndLogin("13900000711");
        String token = run(new TimeeggBL.CreateTimeEggTask(MapTests.egg("near you", true))).data.getString("access_token");
        int me = signupAndLogin("13900000712");
        // Following the author is what makes the author's egg one of the followed users' eggs that
        // Home fences.
        assertTrue(run(new UserBL.UpdateFollowingTask(me, author, true)).success);
        CurrentUser.doUpdateSettingNearby(true);

        MapTests.home();
        GeoFenceHandler handler = GalaxyApplication.mGeoFenceHandler;
        // the first run is 8 s after the start
        long end = System.currentTimeMillis() + 20_000;
        while (((java.util.Map<?, ?>) MapTests.field(GeoFenceHandler.class, handler, "tegData")).isEmpty()) {
            assertTrue("no fence", System.currentTimeMillis() < end);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        GeoFenceClient client = (GeoFenceClient) MapTests.field(GeoFenceHandler.class, handler, "mGeoFenceClient");
        // The author's single egg should give exactly one fence.
        await(() -> client.getAllGeoFence().size() == 1);
        assertEquals(token, client.getAllGeoFence().get(0).getCustomId());

        // what the SDK broadcasts on entering
        Intent entered = new Intent("com.location.apis.geofencedemo.broadcast");
        entered.putExtra("event", GeoFence.STATUS_IN);
        entered.putExtra("customId", token);
        entered.putExtra("fenceid", client.getAllGeoFence().get(0).getFenceId());
        entered.putExtra("fence", client.getAllGeoFence().get(0));
        // The extras carry the entering status, the egg token as custom id, and the fence's id and
        // object taken from the client.
        RuntimeEnvironment.getApplication().sendBroadcast(entered);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polled because the notification may follow the broadcast only after some delay; exactly
        // one notification must be shown.
        await(() -> shadowOf(nm).size() == 1);
    }
}
