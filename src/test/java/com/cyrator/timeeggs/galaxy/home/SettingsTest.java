/*
 * Tests SettingsActivity opened the same way the home drawer opens it. open() starts HomeActivity,
 * taps the settings footer and builds SettingsActivity from the intent home started, so its extras
 * arrive as in the app. click() finds a row by its title string and taps its action view. The
 * checks then read CurrentUser settings, the next started screen or the latest dialog. Setup and
 * teardown reuse HomeTest's broadcast-manager reset and home-screen cleanup.
 */
package com.cyrator.timeeggs.galaxy.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.settings.SettingsActivity;
import com.cyrator.timeeggs.galaxy.timeegg.CommentActivity;
import com.cyrator.timeeggs.galaxy.user.AboutUsActivity;
import com.cyrator.timeeggs.galaxy.user.LoginActivity;
import com.cyrator.timeeggs.galaxy.user.ResetpwdActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** SettingsActivity, opened from the drawer's settings footer of HomeActivity. */
public class SettingsTest extends ServerTest {

    /** Clicks the settings row with this title. */
    static void click(SettingsActivity settings, int title) {
        // Scans only the rows the RecyclerView has attached. A row that is not laid out is not
        // found, and the AssertionError names the missing text.
        RecyclerView list = settings.findViewById(R.id.settingItemList);
        // The title id is resolved to text and compared with contentEquals, since getText returns
        // a CharSequence.
        String text = settings.getString(title);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.settingitem_title);
            if (t != null && text.contentEquals(t.getText())) {
                // The tap goes to the row's item_action view, not to the row itself.
                row.findViewById(R.id.item_action).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static SettingsActivity open() {
        // The caller must already be logged in; HomeTest.home() also marks the splash as played.
        HomeActivity home = HomeTest.home();
        home.findViewById(R.id.footer_item_setting).performClick();
        Intent intent = HomeTest.nextIntent(home);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Before
    public void freshBroadcastManager() {
        // HomeTest's hooks are instance methods working only on static state, so a throwaway
        // instance does the same reset and cleanup here.
        new HomeTest().freshBroadcastManager();
    }

    @After
    public void closeHomes() {
        new HomeTest().closeHomes();
    }

    @Test
    public void switchesFeedbackAboutAndResetPassword() throws Exception {
        signupAndLogin("13820000001");
        // Both switches start on, so one click on each row must leave both off.
        CurrentUser.doUpdateSettingNearby(true);
        CurrentUser.doUpdateAutoPlayVideo(true);
        SettingsActivity settings = open();
        click(settings, R.string.setting_nearbyonoff);
        click(settings, R.string.setting_auto_play_video_onoff);
        assertFalse(CurrentUser.doGetSettingNearby());
        assertFalse(CurrentUser.doGetAutoPlayVideo());

        click(settings, R.string.action_feedback);
        Intent feedback = HomeTest.nextIntent(settings);
        assertEquals(CommentActivity.class.getName(), feedback.getComponent().getClassName());
        // Feedback opens CommentActivity with the application's feedback token as Token.
        assertEquals(GalaxyApplication.getFeedbackToken(), feedback.getStringExtra("Token"));
        click(settings, R.string.action_about_us);
        assertEquals(AboutUsActivity.class.getName(), HomeTest.next(settings));
        click(settings, R.string.action_reset_pwd_in_short);
        assertEquals(ResetpwdActivity.class.getName(), HomeTest.next(settings));
    }

    @Test
    public void clearCacheAndVersionCheck() throws Exception {
        signupAndLogin("13820000002");
        // an older installed version than the stand-in's, so the check offers the download
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // The installed versionName is lowered before settings open, so the version check finds a
        // newer version.
        info.versionName = "0.9.0";
        SettingsActivity settings = open();
        click(settings, R.string.action_clearcache);
        AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
        // Only the prefix of the dialog message is compared with the clear-cache description.
        assertTrue(shadowOf(clear).getMessage().toString().startsWith(settings.getString(R.string.message_clearcache_desc)));
        clear.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        click(settings, R.string.action_appversion);
        // The version check answers asynchronously. Once it records a count of 1, a dialog must be
        // showing.
        await(() -> CurrentDataInfo.getCountAPPVersion() == 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutReturnsHomeToLogin() throws Exception {
        signupAndLogin("13820000003");
        HomeActivity home = HomeTest.home();
        home.findViewById(R.id.footer_item_setting).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, HomeTest.nextIntent(home)).setup().get();
        click(settings, R.string.action_log_out);
        // Confirms the log-out dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main thread, so the finishing of both screens and the
        // restart take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertTrue(home.isFinishing());
        assertFalse(CurrentUser.isLogin());
        Intent restart = HomeTest.nextIntent(home);
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        // create() alone is enough here: with nobody logged in and the splash already played, the
        // new home goes straight to LoginActivity.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, restart).create().get();
        assertEquals(LoginActivity.class.getName(), HomeTest.next(again));
    }
}
