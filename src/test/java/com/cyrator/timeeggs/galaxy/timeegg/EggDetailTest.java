/*
 * Holds the detail-screen tests and three static helpers that the other egg tests use. createEgg
 * posts an egg through the server, open builds the next started activity from the application's
 * shadow, and confirm presses the positive button of the latest dialog. The tests page between two
 * bags, like, comment, open the author and delete the post. They also delete the whole egg, and
 * they open the photo pager, the map and the feedback egg from the menu.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.user.UserProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The egg detail screen: bags, like, comment, delete a post, delete the egg, the pager. */
public class EggDetailTest extends EggScreens {

    /**
     * Creates an egg through the server and returns its access token. Failure fails the test, with
     * the server's message.
     */
    static String createEgg(String title) throws Exception {
        JTResponse created = run(new TimeeggBL.CreateTimeEggTask(newEgg(title, true)));
        assertTrue(created.msg, created.success);
        return created.data.getString("access_token");
    }

    static <T extends Activity> T open(Class<T> type) {
        // Reading from the application's shadow covers screens started from the application
        // context. The class check fails early if a different screen was started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs work the button posts, so its effect is visible before the next wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageBagsLikeCommentAndDeleteThePost() throws Exception {
        signupAndLogin("13900000611");
        String token = createEgg("two visits");
        JTTimebag second = new JTTimebag();
        second.setContent("came back in winter");
        // This time, in epoch seconds, is shown below as 2018-12-16.
        second.setTimebag_time(1545000000L);
        assertTrue(run(new TimeeggBL.AddBagTask(second, token)).success);

        TEGDetailActivity.startActivity(RuntimeEnvironment.getApplication(), token);
        TEGDetailActivity detail = open(TEGDetailActivity.class);
        TextView title = detail.findViewById(R.id.teg_title);
        TextView bagContent = detail.findViewById(R.id.tegbag_content);
        TextView bagDate = detail.findViewById(R.id.tegbag_date);
        // the bag nearest today comes first
        await(() -> title.getText().toString().equals("two visits") && bagDate.getText().toString().equals("2018-12-16"));
        // Moves to the earlier bag, the one createEgg made, dated 2018-09-14 with its content.
        detail.findViewById(R.id.btn_last_tegbag).performClick();
        assertEquals("2018-09-14", bagDate.getText().toString());
        assertEquals("on the bund", bagContent.getText().toString());

        TextView summary = detail.findViewById(R.id.teg_summary);
        detail.findViewById(R.id.btn_likeTEG).performClick();
        // After the like, the summary is expected to contain the second summary text.
        await(() -> summary.getText().toString().contains(detail.getString(R.string.message_tegdetail_summary2)));

        detail.findViewById(R.id.btn_addcomment).performClick();
        ((EditText) detail.findViewById(R.id.post_content)).setText("lovely");
        detail.findViewById(R.id.btn_post_submit).performClick();
        ListView posts = detail.findViewById(R.id.post_list_view);
        await(() -> posts.getAdapter().getCount() == 1);
        // getView with a null convertView builds a fresh row; its buttons act on the adapter's
        // data at position 0.
        posts.getAdapter().getView(0, null, posts).findViewById(R.id.post_owner_button).performClick();
        assertEquals(UserProfileActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        posts.getAdapter().getView(0, null, posts).findViewById(R.id.post_delete).performClick();
        confirm();
        await(() -> posts.getAdapter().getCount() == 0);
        // The server's post list is empty too, not only the screen.
        assertTrue(runList(new TimeeggBL.GetTimeEggPostListTask(token)).isEmpty());
    }

    @Test
    public void theOwnerDeletesTheEgg() throws Exception {
        signupAndLogin("13900000612");
        String token = createEgg("short lived");
        // Listening starts before the delete, so the broadcast is caught.
        List<Intent> deleted = listen(JTLocalBroadcastHelper.ACTION_ID_TEG_DELETE);
        TEGDetailActivity.startActivity(RuntimeEnvironment.getApplication(), token);
        TEGDetailActivity detail = open(TEGDetailActivity.class);
        TextView title = detail.findViewById(R.id.teg_title);
        await(() -> title.getText().toString().equals("short lived"));

        shadowOf(detail).clickMenuItem(R.id.nav_teg_delete);
        confirm();
        await(detail::isFinishing);
        assertEquals(1, deleted.size());
        // Either outcome passes: the fetch fails, or the egg is returned marked deleted.
        assertTrue(!run(new TimeeggBL.GetATimeeggTask(token)).success
                || new com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg(run(new TimeeggBL.GetATimeeggTask(token)).data).isDeleted());
    }

    @Test
    public void feedbackMapAndThePhotoPager() throws Exception {
        signupAndLogin("13900000613");
        String token = createEgg("with a photo");
        TEGDetailActivity.startActivity(RuntimeEnvironment.getApplication(), token);
        TEGDetailActivity detail = open(TEGDetailActivity.class);
        TextView title = detail.findViewById(R.id.teg_title);
        await(() -> title.getText().toString().equals("with a photo")
                && detail.getSupportFragmentManager().findFragmentById(R.id.media_preview) != null);

        detail.findViewById(R.id.imageView1).performClick();
        // Idling lets the tap's posted start be recorded before open reads it.
        shadowOf(Looper.getMainLooper()).idle();
        TEGDetailContentPageActivity pager = open(TEGDetailContentPageActivity.class);
        assertEquals(1, ((android.support.v4.view.ViewPager) pager.findViewById(R.id.conten_pager)).getAdapter().getCount());

        detail.findViewById(R.id.btn_tegmap).performClick();
        open(TEGCreateMapActivity.class);

        shadowOf(detail).clickMenuItem(R.id.nav_feedback);
        // The feedback menu opens another detail screen, whose title loads as "Feedback".
        TEGDetailActivity feedback = open(TEGDetailActivity.class);
        TextView feedbackTitle = feedback.findViewById(R.id.teg_title);
        await(() -> feedbackTitle.getText().toString().equals("Feedback"));
    }
}
