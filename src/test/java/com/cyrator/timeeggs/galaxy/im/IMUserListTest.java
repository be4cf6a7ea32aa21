/*
 * Tests the conversation list with a message injected through receiveOnlineMsg, without publishing
 * through the broker. Row 0 is the system-messages entry and opens MessageListActivity. Row 1 is
 * bob's conversation. A long press on it shows a dialog, and its positive button removes the row
 * from the list and deletes both the conversation record and its messages.
 */
package com.cyrator.timeeggs.galaxy.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.db.IMMessageDBHelper;
import com.cyrator.timeeggs.galaxy.db.IMUserDBHelper;
import com.cyrator.timeeggs.galaxy.mattmsg.IMClientHandler;
import com.cyrator.timeeggs.galaxy.mattmsg.IMUserListActivity;
import com.cyrator.timeeggs.galaxy.mattmsg.MQTTMessage;
import com.cyrator.timeeggs.galaxy.user.MessageListActivity;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The conversation list: the system-messages row opens the system inbox; a long press deletes a conversation. */
public class IMUserListTest extends IMTest {

    @Test
    public void systemRowAndDeleteAConversation() throws Exception {
        int bob = signupAndLogin("13900000601");
        int me = signupAndLogin("13900000602");
        // The same string a Peer would publish is handed straight to the client's receive path, so
        // bob's conversation exists before the list is built.
        IMClientHandler.receiveOnlineMsg(new MQTTMessage(new JTUser(bob, "bob", ""), me, "hello").toString());
        IMUserListActivity list = Robolectric.buildActivity(IMUserListActivity.class, IMUserListActivity.getStartIntent()).setup().get();

        row(list, R.id.imuser_list, 0).performClick();
        // The click on row 0 only records the start; the test checks which activity was targeted.
        assertEquals(MessageListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        assertEquals("bob", ((TextView) row(list, R.id.imuser_list, 1).findViewById(R.id.user_name)).getText().toString());
        row(list, R.id.imuser_list, 1).performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The item count drops from 2 to 1, leaving only the system-messages row, so the test
        // waits for it before checking the database.
        await(() -> ((RecyclerView) list.findViewById(R.id.imuser_list)).getAdapter().getItemCount() == 1);
        assertNull(IMUserDBHelper.getIMUser(bob));
        assertNull(IMMessageDBHelper.getLastMsg(bob));
    }
}
