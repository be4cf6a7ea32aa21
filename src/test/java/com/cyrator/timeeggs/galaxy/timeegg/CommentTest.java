/*
 * One test drives the comment screen against the server: a post, a reply to it, and a reply to
 * that reply. It then checks the stored reply links, refreshes to pick up a post added outside the
 * screen, opens an author's profile, and deletes a row. row lays out the RecyclerView so that view
 * holders exist, and pullToRefresh fires the refresh listener as a pull would. The adapter count
 * is polled after each step because every action finishes on a server answer.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggPostBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTPost;
import com.cyrator.timeeggs.galaxy.user.UserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The comments screen: refresh, post, reply to a post and to a reply, delete, open an author. */
public class CommentTest extends EggScreens {

    /**
     * View holders exist only after measure and layout. The fixed 1080×4000 exact size gives the
     * rows room, and findViewHolderForAdapterPosition returns null for any position not laid out,
     * so asking for it throws.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void pullToRefresh(SwipeRefreshLayout refresh) throws Exception {
        // Reads the support library's private listener field so that onRefresh is called as a real
        // pull would call it. The reflection depends on that field keeping the name mListener.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
    }

    @Test
    public void postReplyToAPostAndAReplyThenDelete() throws Exception {
        signupAndLogin("13900000631");
        String token = EggDetailTest.createEgg("talk about it");
        CommentActivity.startActivity(RuntimeEnvironment.getApplication(), token);
        CommentActivity screen = EggDetailTest.open(CommentActivity.class);
        RecyclerView list = screen.findViewById(R.id.post_list_view);
        EditText text = screen.findViewById(R.id.post_content);

        text.setText("first!");
        screen.findViewById(R.id.btn_post_submit).performClick();
        await(() -> list.getAdapter().getItemCount() == 1);

        row(list, 0).performClick();
        // Tapping a row makes it the reply target, shown as an "@name" hint in the input.
        assertEquals("@" + CurrentUser.userName, text.getHint().toString());
        text.setText("answer");
        screen.findViewById(R.id.btn_post_submit).performClick();
        await(() -> list.getAdapter().getItemCount() == 2);

        row(list, 1).performClick();
        assertEquals("@" + CurrentUser.userName, text.getHint().toString());
        text.setText("answer to the answer");
        screen.findViewById(R.id.btn_post_submit).performClick();
        await(() -> list.getAdapter().getItemCount() == 3);
        JTPost post = (JTPost) runList(new TimeeggPostBL.GetTimeEggPostListTask(token)).get(0);
        // The second reply's reply_id equals the first reply's pr_id, so a reply to a reply is
        // linked to that reply.
        assertEquals(post.getReplies().get(0).getPr_id(), post.getReplies().get(1).getReply_id());

        // someone else posts meanwhile; a pull brings it in
        assertEquals(true, run(new TimeeggPostBL.AddPostTask(token, "second")).success);
        pullToRefresh(screen.findViewById(R.id.comment_list_refresh));
        // The count reaches 4: the first post, its two replies and the new post.
        await(() -> list.getAdapter().getItemCount() == 4);

        row(list, 0).findViewById(R.id.post_owner_button).performClick();
        assertEquals(UserProfileActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        int before = list.getAdapter().getItemCount();
        // The last row is deleted. The assertion only requires the count to drop, not by how much.
        row(list, before - 1).findViewById(R.id.post_delete).performClick();
        EggDetailTest.confirm();
        await(() -> list.getAdapter().getItemCount() < before);
    }
}
