/*
 * Follows one message from another user's device to the app's screens. A Peer client publishes on
 * me's im topic, and the test waits until the message is stored as unread and a notification
 * tagged for bob is posted. It then checks that the conversation row, which is already on screen,
 * shows the text, the count and the badge. Opening that row starts the chat, which removes the
 * notification. A second message, published while the chat is open, is stored with status 21 and
 * shown in the chat, with no notification and no badge.
 */
package com.cyrator.timeeggs.galaxy.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.db.IMMessageDBHelper;
import com.cyrator.timeeggs.galaxy.mattmsg.IMChatActivity;
import com.cyrator.timeeggs.galaxy.mattmsg.IMClientHandler;
import com.cyrator.timeeggs.galaxy.mattmsg.IMUserListActivity;
import com.cyrator.timeeggs.galaxy.mattmsg.MQTTMessage;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A live message: stored, listed with its unread count and notified; shown in the chat when that is open. */
public class IMReceiveTest extends IMTest {

    /**
     * The cast fails the test with a ClassCastException if the id does not name a TextView inside
     * the row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void receiveIntoTheListThenIntoTheOpenChat() throws Exception {
        int bob = signupAndLogin("13900000301");
        int me = signupAndLogin("13900000302");
        // The client must be subscribed before bob publishes: the messages are sent with retained
        // false, so the broker does not keep them for a client that connects later.
        IMClientHandler.onStartApp();
        await(() -> IMClientHandler.isOnline(me));
        // The list is built before any message arrives, so the test shows that a list already on
        // screen picks up the new conversation.
        IMUserListActivity list = Robolectric.buildActivity(IMUserListActivity.class, IMUserListActivity.getStartIntent()).setup().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        JTUser bobUser = new JTUser(bob, "bob", "");
        try (Peer other = new Peer(bob, true)) {
            other.publish("teg/im/" + me, new MQTTMessage(bobUser, me, "hi there").toString(), false);

            // The unread count and the notification are awaited together; an assertion made right
            // after publishing would race the client's delivery.
            await(() -> IMMessageDBHelper.getUnreadMsg(bob) == 1 && notifications.getNotification("TAG_USERIM", bob) != null);
            // Position 1 is used because position 0 holds the system-messages row, as
            // IMUserListTest shows.
            View row = row(list, R.id.imuser_list, 1);
            assertEquals("bob", text(row, R.id.user_name));
            assertEquals("hi there", text(row, R.id.msg_content));
            // The "1" shown here is the same unread count that the wait above read from the
            // database.
            assertEquals("1", text(row, R.id.msg));
            assertEquals(View.VISIBLE, row.findViewById(R.id.icon_badge).getVisibility());

            row.performClick();
            // The click only records the intent, so the chat screen is built from it by hand on
            // the next lines.
            Intent open = shadowOf(list).getNextStartedActivity();
            assertEquals(IMChatActivity.class.getName(), open.getComponent().getClassName());
            IMChatActivity chat = Robolectric.buildActivity(IMChatActivity.class, open).setup().get();
            assertEquals("hi there", text(row(chat, R.id.message_list, 0), R.id.left_content));
            assertNull(notifications.getNotification("TAG_USERIM", bob));

            other.publish("teg/im/" + me, new MQTTMessage(bobUser, me, "second").toString(), false);

            // Before the chat is checked, the wait confirms that the stored last message is the
            // second one and that its status has become 21.
            await(() -> "second".equals(IMMessageDBHelper.getLastMsg(bob).getMsgContent())
                    && IMMessageDBHelper.getLastMsg(bob).getMsgStatus() == 21);
            assertEquals("second", text(row(chat, R.id.message_list, 1), R.id.left_content));
            assertNull(notifications.getNotification("TAG_USERIM", bob));
            // Looking up the row again runs a fresh layout, so the hidden badge reflects the state
            // after the chat has consumed the message.
            assertEquals(View.GONE, row(list, R.id.imuser_list, 1).findViewById(R.id.icon_badge).getVisibility());
        }
    }
}
