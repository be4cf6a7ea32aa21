/*
 * Sends messages from the chat screen through the app's real MQTT client. chatWith opens a chat
 * for a user id. type fills in the post box and taps submit. With bob online as a Peer, the test
 * checks the payload bob receives, the stored copy with status 11, the conversation's last
 * message, the right-hand bubble and the cleared input. With bob offline, it waits for the same
 * stored status, logs in as bob and fetches what the server kept.
 */
package com.cyrator.timeeggs.galaxy.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.db.IMMessageDBHelper;
import com.cyrator.timeeggs.galaxy.db.IMUserDBHelper;
import com.cyrator.timeeggs.galaxy.mattmsg.IMChatActivity;
import com.cyrator.timeeggs.galaxy.mattmsg.IMClientHandler;
import com.cyrator.timeeggs.galaxy.mattmsg.IMOfflineMsgBL;
import com.cyrator.timeeggs.galaxy.mattmsg.MQTTMessage;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

/** Sending from the chat screen: stored, then published to an online user or kept by the server for an offline one. */
public class IMSendTest extends IMTest {

    /**
     * The recipient is chosen by uid; "bob" only fills the user's display name in the start
     * intent.
     */
    private IMChatActivity chatWith(int uid) {
        return Robolectric.buildActivity(IMChatActivity.class,
                IMChatActivity.getStartIntent(new JTUser(uid, "bob", ""))).setup().get();
    }

    private static void type(IMChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.post_content)).setText(text);
        // The post is submitted with whatever text the box holds at the moment of the click.
        chat.findViewById(R.id.btn_post_submit).performClick();
    }

    @Test
    public void sendToOnlineUser() throws Exception {
        int bob = signupAndLogin("13900000201");
        int me = signupAndLogin("13900000202");
        try (Peer other = new Peer(bob, true)) {
            IMClientHandler.onStartApp();
            // The test waits for both users, so the send takes the path to an online recipient
            // that this test covers.
            await(() -> IMClientHandler.isOnline(me) && IMClientHandler.isOnline(bob));
            IMChatActivity chat = chatWith(bob);

            // The surrounding spaces check trimming: the message is received, stored and shown as
            // "hello bob".
            type(chat, "  hello bob  ");

            await(() -> other.inbox.size() == 1);
            // The payload is parsed with MQTTMessage's string constructor, which reads the format
            // that toString produces on the sending side.
            MQTTMessage got = new MQTTMessage(other.inbox.get(0));
            assertEquals("hello bob", got.getMsgContent());
            assertEquals(me, got.getFromUserid());
            assertEquals(bob, got.getToUserid());
            MQTTMessage stored = IMMessageDBHelper.getLastMsg(bob);
            assertEquals("hello bob", stored.getMsgContent());
            assertEquals(11, stored.getMsgStatus());
            assertEquals("hello bob", IMUserDBHelper.getIMUser(bob).getMsg().getMsgContent());
            View row = row(chat, R.id.message_list, 0);
            assertEquals(View.VISIBLE, row.findViewById(R.id.right_view).getVisibility());
            assertEquals("hello bob", ((TextView) row.findViewById(R.id.right_content)).getText().toString());
            // An empty box confirms that the input is cleared after a successful send.
            assertEquals("", ((EditText) chat.findViewById(R.id.post_content)).getText().toString());
        }
    }

    @Test
    public void sendToOfflineUserGoesToTheServer() throws Exception {
        int bob = signupAndLogin("13900000203");
        int me = signupAndLogin("13900000204");
        IMClientHandler.onStartApp();
        await(() -> IMClientHandler.isOnline(me));
        IMChatActivity chat = chatWith(bob);

        type(chat, "are you there?");

        // Waiting for the stored status makes sure the send has finished before the login switches
        // to bob.
        await(() -> IMMessageDBHelper.getLastMsg(bob).getMsgStatus() == 11);
        login("13900000203", "secret1");
        // The fetch runs with bob's login and returns the messages the server kept for bob while
        // bob was offline.
        ArrayList<Object> kept = runList(new IMOfflineMsgBL.FetchOfflineMessageTask(bob));
        assertEquals(1, kept.size());
        MQTTMessage msg = (MQTTMessage) kept.get(0);
        assertEquals("are you there?", msg.getMsgContent());
        assertEquals(me, msg.getFromUserid());
        // A positive id shows that the server assigned an id when it kept the message.
        assertTrue(msg.getID() > 0);
    }
}
