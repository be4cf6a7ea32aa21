/*
 * Runs the system message inbox end to end. A second user comments on the first user's egg, which
 * produces one message for the egg's owner. The owner then reads it in MessageListActivity,
 * follows its two links, sees it marked read on the server, and selects and deletes it. A short
 * second test checks that a message JSON without variables fails isValidate.
 */
package com.cyrator.timeeggs.galaxy.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.common.OtherBL;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggPostBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTMessage;
import com.cyrator.timeeggs.galaxy.utils.SpanClickUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The system message inbox. */
public class MessageListTest extends ServerTest {

    @Test
    public void readTheInboxFollowItsLinksThenSelectAndDelete() throws Exception {
        // The owner signs up and creates the egg, and the commenter's signup then makes the
        // commenter current so the comment is posted in their name. The login below switches back,
        // so the inbox loads the owner's messages.
        int owner = signupAndLogin("13850000001");
        String token = ProfileTest.newEgg("river egg");
        int commenter = signupAndLogin("13850000002");
        // The name is captured now, while the commenter is current, because the message text names
        // them.
        String commenterName = CurrentUser.userName;
        assertTrue(run(new TimeeggPostBL.AddPostTask(token, "nice")).success);
        login("13850000001", "secret1");

        MessageListActivity inbox = Robolectric.buildActivity(MessageListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class)).setup().get();
        RecyclerView rows = inbox.findViewById(R.id.message_list);
        // Exactly one row is expected: the message about the comment.
        await(() -> rows.getChildCount() == 1);
        TextView content = rows.getChildAt(0).findViewById(R.id.message_content);
        // The template takes the commenter's name first, then the egg title.
        assertEquals(String.format(inbox.getString(R.string.message_templet_34_30), commenterName, "river egg"),
                content.getText().toString());

        // the links: the commenter's profile and the egg
        Spanned text = (Spanned) content.getText();
        SpanClickUtil.TextClick[] links = text.getSpans(0, text.length(), SpanClickUtil.TextClick.class);
        assertEquals(2, links.length);
        // The span starts its activity through the application context, so the intent is read from
        // the application's shadow, not from the inbox.
        links[0].onClick(content);
        Intent user = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(commenter, user.getIntExtra("UserID", -1));
        links[1].onClick(content);
        Intent egg = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TEGDetailActivity.class.getName(), egg.getComponent().getClassName());
        assertEquals(token, egg.getStringExtra("Token"));

        // fetched messages are marked read
        await(() -> !((JTMessage) runList(new OtherBL.FetchMessageTask(owner)).get(0)).isUnread());
        // The local unread counter has also dropped to zero.
        assertEquals(0, CurrentUser.getCountUnreadMsg());

        // select and delete
        shadowOf(inbox).clickMenuItem(R.id.nav_msg_edit);
        // Running the main looper's posted work puts the list into select mode before a row is
        // clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        rows.getChildAt(0).performClick();
        // The select title shows how many rows are selected.
        assertEquals("1", ((TextView) inbox.findViewById(R.id.select_title)).getText().toString());
        shadowOf(inbox).clickMenuItem(R.id.nav_msg_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm text is formatted with the number of selected messages, 1 here.
        assertEquals(String.format(inbox.getString(R.string.message_sysmessage_delete_desc), 1), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The row leaves the adapter as soon as the delete is confirmed; the delete on the server
        // is then awaited.
        assertEquals(0, rows.getAdapter().getItemCount());
        await(() -> runList(new OtherBL.FetchMessageTask(owner)).isEmpty());
    }

    @Test
    public void aMessageWithoutVariablesIsDropped() throws Exception {
        // This message has an id, a template and a type but no variables, and isValidate returns
        // false for it.
        assertFalse(new JTMessage(new JSONObject("{\"id\":7,\"template_id\":34,\"type\":30}")).isValidate());
    }
}
