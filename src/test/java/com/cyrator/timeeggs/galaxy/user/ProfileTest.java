/*
 * Tests the profile screens: editing one's own avatar and name, refusing a blank name, and viewing
 * another user's profile with its eggs, counts, shared cities and follow button. It also covers
 * following back from the followers list, where unfollowing needs a confirm. The static newEgg
 * helper, also used by ProfileTabTest and MessageListTest, creates an egg for whoever is logged
 * in. Each test therefore orders its signups and logins to decide which user owns which eggs and
 * who is current when a screen loads.
 */
package com.cyrator.timeeggs.galaxy.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.common.AppIntentService;
import com.cyrator.timeeggs.galaxy.home.HomeActivity;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Own profile, a user's profile, follow lists. */
public class ProfileTest extends ServerTest {

    /** A public egg of the current user, in Shanghai; returns its token. */
    static String newEgg(String title) {
        // run returns the server's JTResponse. On failure the assertion stops the test with the
        // server's message as its text.
        JTResponse created = run(new TimeeggBL.CreateTimeEggTask(shanghaiEgg(title, true)));
        assertTrue(created.msg, created.success);
        // optString gives an empty string, not null, when access_token is missing.
        return created.data.optString("access_token");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void editOwnAvatarAndNameThenTheDrawerShowsThem() throws Exception {
        signupAndLogin("13840000001");
        // The permissions are granted before the screen is built, so clicking the avatar button
        // leads straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditUserProfileActivity edit = Robolectric.buildActivity(EditUserProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditUserProfileActivity.class)).setup().get();

        edit.findViewById(R.id.nav_btn_change_avart).performClick();
        ShadowActivity.IntentForResult album = shadowOf(edit).getNextStartedActivityForResult();
        // The avatar button starts a content picker for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        File photo = File.createTempFile("avatar", ".jpg");
        // Any few bytes will do: the test only checks that they come back unchanged from the
        // uploaded image's URL.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 7, 8, 9};
        Files.write(photo.toPath(), bytes);
        // Returns the temp file's URI as the picked item.
        shadowOf(edit).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ((EditText) edit.findViewById(R.id.input_user_name)).setText("Nova");
        shadowOf(edit).clickMenuItem(R.id.save);
        // Saving finishes the screen once the upload and the name change are done, so the test
        // waits for that.
        await(edit::isFinishing);

        assertEquals("Nova", CurrentUser.userName);
        // The URL itself is the assertion message, so a failure shows it.
        assertTrue(CurrentUser.imgUrl, CurrentUser.imgUrl.startsWith("https://127.0.0.1"));
        // Downloads the uploaded image and compares it byte for byte with the picked file.
        try (InputStream in = new URL(CurrentUser.imgUrl).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        CurrentDataInfo.setSplashPlayed("KEY_SPLASH_2018914");
        // A newly built HomeActivity must show the new name in its drawer header.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals("Nova", ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_user_name)).getText().toString());
    }

    @Test
    public void aBlankNameIsRefused() throws Exception {
        signupAndLogin("13840000002");
        String before = CurrentUser.userName;
        EditUserProfileActivity edit = Robolectric.buildActivity(EditUserProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditUserProfileActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.input_user_name)).setText("   ");
        shadowOf(edit).clickMenuItem(R.id.save);
        // The refusal happens locally: there is no await, the screen stays open and CurrentUser
        // keeps the old name.
        assertEquals(edit.getString(R.string.error_invalid_username), text(edit, R.id.errmsg));
        assertFalse(edit.isFinishing());
        assertEquals(before, CurrentUser.userName);
    }

    @Test
    public void viewAUsersProfileAndFollowThem() throws Exception {
        int star = signupAndLogin("13840000003");
        newEgg("star egg");
        // The star's egg is created while the star is current. This signup then makes the fan
        // current, so the next egg is the fan's. Both eggs are in Shanghai, which gives the two
        // users one shared city.
        int fan = signupAndLogin("13840000004");
        newEgg("fan egg");
        // the app fills the user's own cities at start (AppIntentService)
        Robolectric.buildIntentService(AppIntentService.class,
                new Intent(RuntimeEnvironment.getApplication(), AppIntentService.class).setAction(AppIntentService.ACTION_FETCH_MYCITY))
                .create().handleIntent();
        // The shared-city count checked below depends on this list holding Shanghai.
        await(() -> CurrentUser.containCity("上海市"));

        // startActivity only fires an intent from the application context. The test takes that
        // intent and builds the activity from it.
        UserProfileActivity.startActivity(RuntimeEnvironment.getApplication(), star);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        RecyclerView eggs = profile.findViewById(R.id.timeegg_list_view_recycler);
        Button follow = profile.findViewById(R.id.button_follow);
        // The egg list and the follow button's label both fill in asynchronously, so the test
        // waits for both.
        await(() -> eggs.getAdapter().getItemCount() == 1 && follow.getText().length() > 0);
        assertEquals("1", text(profile, R.id.count_mytimeeggs));
        assertEquals("0", text(profile, R.id.count_followers));
        // The template takes the number of cities shared with the viewed user, 1 here.
        assertEquals(String.format(profile.getString(R.string.message_meetincity_withothers), 1), text(profile, R.id.user_meet_citycount_msg));
        assertEquals("上海市", text(profile, R.id.user_meet_citycount_detail));
        assertEquals(profile.getString(R.string.action_follow), follow.getText().toString());

        follow.performClick();
        // The label and the follower count change right after the click, before the server
        // confirms; the follow itself is then awaited on the server.
        assertEquals(profile.getString(R.string.action_unfollow), follow.getText().toString());
        assertEquals("1", text(profile, R.id.count_followers));
        await(() -> run(new UserBL.IsFollowingTask(fan, star)).data.optBoolean("isFollowing"));
        // On this screen, clicking again unfollows with no confirm dialog.
        follow.performClick();
        await(() -> !run(new UserBL.IsFollowingTask(fan, star)).data.optBoolean("isFollowing"));
        assertEquals("0", text(profile, R.id.count_followers));
    }

    @Test
    public void followBackFromTheFollowersListThenUnfollowAfterTheConfirm() throws Exception {
        int star = signupAndLogin("13840000005");
        int fan = signupAndLogin("13840000006");
        // The fan's follow of the star is set up directly. The star then logs back in to find the
        // fan among their followers.
        assertTrue(run(new UserBL.UpdateFollowingTask(fan, star, true)).success);
        login("13840000005", "secret1");

        // from the own profile's followers count
        UserProfileActivity.startActivity(RuntimeEnvironment.getApplication(), star);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The followers count opens a UserListActivity listing the followers.
        profile.findViewById(R.id.count_followers_view).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.user_list);
        await(() -> rows.getChildCount() == 1);
        Button action = rows.getChildAt(0).findViewById(R.id.user_action);
        // The star does not follow the fan yet, so the row offers Follow.
        assertEquals(list.getString(R.string.action_follow), action.getText().toString());

        action.performClick();
        // Following from the row needs no confirm; the test waits for the server state.
        await(() -> run(new UserBL.IsFollowingTask(star, fan)).data.optBoolean("isFollowing"));
        // Idling lets the row be rebound, so the button is looked up again instead of reusing the
        // old view.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Button action2 = rows.getChildAt(0).findViewById(R.id.user_action);
        assertEquals(list.getString(R.string.action_unfollow), action2.getText().toString());

        action2.performClick();
        // The dialog's text names the user in the row. The follow stays in place until its
        // positive button is pressed, which the next assertion checks.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(list.getString(R.string.message_unfollow_desc), ((TextView) rows.getChildAt(0).findViewById(R.id.user_name)).getText()),
                shadowOf(confirm).getMessage().toString());
        assertTrue(run(new UserBL.IsFollowingTask(star, fan)).data.optBoolean("isFollowing"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !run(new UserBL.IsFollowingTask(star, fan)).data.optBoolean("isFollowing"));
    }
}
