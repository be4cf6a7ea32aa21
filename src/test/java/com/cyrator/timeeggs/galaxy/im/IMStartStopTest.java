/*
 * Checks that building HomeActivity connects the logged-in user and that destroying it disconnects
 * them. The test watches from two sides: IMClientHandler.isOnline, and an observing Peer that
 * reads the presence topics.
 */
package com.cyrator.timeeggs.galaxy.im;

import static org.junit.Assert.assertFalse;

import com.cyrator.timeeggs.galaxy.home.HomeActivity;
import com.cyrator.timeeggs.galaxy.mattmsg.IMClientHandler;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The home screen starts the IM client for a logged-in user and stops it when it closes. */
public class IMStartStopTest extends IMTest {

    @Test
    public void homeConnectsAndDisconnectsTheUser() throws Exception {
        CurrentDataInfo.setSplashPlayed("KEY_SPLASH_2018914");
        int me = signupAndLogin("13900000101");
        // With online set to false, the Peer only subscribes to presence and announces nothing.
        // Its uid of 0 only names its client "peer-0".
        try (Peer other = new Peer(0, false)) {
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            await(() -> "online".equals(other.presence.get(me)) && IMClientHandler.isOnline(me));

            home.pause().stop().destroy();
            // isOnline is already false when destroy returns, but the broker's "offline" presence
            // reaches the Peer asynchronously, so that part is awaited.
            assertFalse(IMClientHandler.isOnline(me));
            await(() -> "offline".equals(other.presence.get(me)));
        }
    }
}
