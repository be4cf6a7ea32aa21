/*
 * Tests IMClientHandler.onStartApp with both offline directions. Logged in as bob, the test saves
 * two messages into the current user's server offline box, then logs back in as the current user
 * and stores a local message to bob with status 10. After start-up, the two messages are local and
 * unread and a summary notification mentions 2. The server box is empty, and the local message has
 * status 11 and sits in bob's box. login switches which account the tasks act for.
 */
package com.cyrator.timeeggs.galaxy.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cyrator.timeeggs.galaxy.db.IMMessageDBHelper;
import com.cyrator.timeeggs.galaxy.mattmsg.IMClientHandler;
import com.cyrator.timeeggs.galaxy.mattmsg.IMOfflineMsgBL;
import com.cyrator.timeeggs.galaxy.mattmsg.MQTTMessage;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** On connect: the server's offline messages are stored, counted in a notification and cleared; unsent ones go out. */
public class IMOfflineTest extends IMTest {

    @Test
    public void connectFetchesClearsAndResends() throws Exception {
        int bob = signupAndLogin("13900000401");
        // signupAndLogin leaves the second account logged in, so the saves below first need login
        // as bob.
        int me = signupAndLogin("13900000402");
        // what bob's app hands the server while I am offline
        login("13900000401", "secret1");
        for (String text : new String[]{"one", "two"}) {
            JTResponse saved = run(new IMOfflineMsgBL.SaveOfflineMsgTask(me,
                    new MQTTMessage(new JTUser(bob, "bob", ""), me, text).toString()));
            assertTrue(saved.msg, saved.success);
        }
        login("13900000402", "secret1");
        // a message of mine that never went out
        MQTTMessage unsent = new MQTTMessage(CurrentUser.getUser(), bob, "pending");
        // Status 10 is the value this test expects onStartApp to resend and change to 11.
        unsent.setStatus(10);
        long unsentId = IMMessageDBHelper.addMsg(unsent);

        IMClientHandler.onStartApp();

        // Both effects come from the asynchronous start-up, so the test waits for the two unread
        // messages and the status change together.
        await(() -> IMMessageDBHelper.getUnreadMsg(bob) == 2 && IMMessageDBHelper.getLastMsg(bob).getMsgStatus() == 11);
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The summary notification is looked up under id 3.
        Notification summary = notifications.getNotification(3);
        assertTrue(summary.extras.getString(Notification.EXTRA_TITLE).contains("2"));
        // The last message with bob is still the row added above, so the resend updated it and did
        // not add a new one.
        assertEquals(unsentId, IMMessageDBHelper.getLastMsg(bob).getID());
        assertEquals(0, runList(new IMOfflineMsgBL.FetchOfflineMessageTask(me)).size());
        // the unsent one reached bob's offline box (he is offline)
        login("13900000401", "secret1");
        assertEquals("pending", ((MQTTMessage) runList(new IMOfflineMsgBL.FetchOfflineMessageTask(bob)).get(0)).getMsgContent());
    }
}
