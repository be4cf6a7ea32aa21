/*
 * Tests that the chat's online icon follows its partner's connection. The current user comes
 * online and opens a chat with bob, who is not connected, so the icon shows offline. A Peer
 * connected as bob turns the icon to online, and closing it turns the icon back to offline.
 * IMClientHandler.isOnline agrees each time.
 */
package com.cyrator.timeeggs.galaxy.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.mattmsg.IMChatActivity;
import com.cyrator.timeeggs.galaxy.mattmsg.IMClientHandler;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The chat shows whether its partner is online, and follows the partner going on and off line. */
public class IMPresenceTest extends IMTest {

    private static int icon(IMChatActivity chat) {
        // The resource id the online-status icon's drawable was created from; it is compared with
        // icon_online and icon_offline.
        return shadowOf(((ImageView) chat.findViewById(R.id.user_online)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void chatFollowsThePartnersPresence() throws Exception {
        int bob = signupAndLogin("13900000501");
        int me = signupAndLogin("13900000502");
        IMClientHandler.onStartApp();
        await(() -> IMClientHandler.isOnline(me));
        IMChatActivity chat = Robolectric.buildActivity(IMChatActivity.class,
                IMChatActivity.getStartIntent(new JTUser(bob, "bob", ""))).setup().get();
        assertEquals(R.drawable.icon_offline, icon(chat));

        // Connecting as bob is what makes him online; the icon changes asynchronously, so the test
        // awaits it.
        Peer other = new Peer(bob, true);
        await(() -> icon(chat) == R.drawable.icon_online);
        assertTrue(IMClientHandler.isOnline(bob));

        // Closing the peer's connection takes bob offline again.
        other.close();
        await(() -> icon(chat) == R.drawable.icon_offline);
        assertFalse(IMClientHandler.isOnline(bob));
    }
}
