/*
 * Tests MainActivity after signup and login, against the test server. Each test grants
 * permissions, builds the activity with start and checks one area: markers from the public and
 * followings lists, the title after a location fix, an egg returned from the FAB, the drawer's
 * screens and dialogs, the update download, the header, double back, and an outside link. next
 * pops the next recorded start without launching it. Where the following screen matters, that
 * screen is built from the popped intent.
 */
package com.cyrator.timeeggs.galaxy.main;

import static com.cyrator.timeeggs.galaxy.main.MainTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.app.DownloadManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.cyrator.timeeggs.galaxy.MainActivity;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.map.absBaseMapFragment;
import com.cyrator.timeeggs.galaxy.timeegg.ShareReceiveActivity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGCreateActivity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.AboutUsActivity;
import com.cyrator.timeeggs.galaxy.user.EditUserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.LoginActivity;
import com.cyrator.timeeggs.galaxy.user.MessageListActivity;
import com.cyrator.timeeggs.galaxy.user.ResetpwdActivity;
import com.cyrator.timeeggs.galaxy.user.UserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** MainActivity after login: the map of eggs, the title city, the FAB, the drawer, badges, back, links. */
public class MainActivityTest extends ServerTest {

    @Before
    public void permissions() {
        grantAll();
    }

    /**
     * setup runs create, start and resume, and makes the activity visible.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String title(MainActivity main) {
        // String.valueOf turns a null title into "null" rather than throwing, so a missing title
        // fails the comparison instead of crashing.
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    /**
     * Each call consumes one recorded intent, so calls must follow the order in which the activity
     * started screens.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theMapShowsMyPublicAndFollowedEggs() throws Exception {
        int friend = signupAndLogin("13700000101");
        String friendsEgg = createEgg("friend's egg", true);
        int me = signupAndLogin("13700000102");
        assertTrue(run(new UserBL.UpdateFollowingTask(me, friend, true)).success);
        // me's egg is private, yet it still appears on me's own map.
        String myPrivateEgg = createEgg("my private egg", false);

        List<String> markers = markerTokens();
        MainActivity main = start();
        await(() -> markers.contains(myPrivateEgg) && markers.contains(friendsEgg));
        // the friend's egg comes from both the public and the followings list
        await(() -> markers.stream().filter(friendsEgg::equals).count() == 2);
        TextView count = main.findViewById(R.id.debug_map_10);
        // Three eggs are counted: me's private egg plus friend's egg once from each list. "蛋总数"
        // means egg total.
        await(() -> count.getText().toString().startsWith("蛋总数（3）"));
    }

    @Test
    public void theTitleShowsTheCityOfTheFix() throws Exception {
        signupAndLogin("13700000103");
        MainActivity main = start();
        absBaseMapFragment map = (absBaseMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map_container);
        // The map fragment's location listener is private, so reflection fetches it and feeds it a
        // fix by hand.
        Field f = absBaseMapFragment.class.getDeclaredField("amap_locationListener");
        f.setAccessible(true);
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        // Error code 0 is set on the fix, and the coordinates are expected to resolve to 上海
        // (Shanghai).
        fix.setErrorCode(0);
        ((AMapLocationListener) f.get(map)).onLocationChanged(fix);
        await(() -> title(main).contains("上海"));
        // The title is the current-city label, then " : ", then the city stored in CurrentUser.
        assertEquals(main.getString(R.string.msg_current_city) + " : " + CurrentUser.getCurrentCity(), title(main));
    }

    @Test
    public void anEggMadeFromTheFabAppearsOnTheMap() throws Exception {
        signupAndLogin("13700000104");
        MainActivity main = start();
        List<String> markers = markerTokens();
        main.findViewById(R.id.fab_add).performClick();
        // The FAB starts its screen for a result, so the intent comes from
        // getNextStartedActivityForResult; receiveResult below needs that same intent.
        Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TEGCreateActivity.class.getName(), create.getComponent().getClassName());

        // what TEGCreateActivity does and hands back
        JTTimeegg egg = (JTTimeegg) create.getSerializableExtra("NewTimeegg");
        egg.setTitle("from the fab");
        egg.setCity("杭州市");
        // The egg is created on the server here, as TEGCreateActivity would do, and its token is
        // copied into the egg handed back.
        String token = run(new TimeeggBL.CreateTimeEggTask(egg)).data.getString("access_token");
        egg.setAccess_token(token);
        // RESULT_OK with the egg in the "NewTimeegg" extra is what makes MainActivity add the
        // egg's marker.
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra("NewTimeegg", egg));
        await(() -> markers.contains(token));
        // The returned egg's city is added to CurrentUser's cities.
        assertTrue(CurrentUser.containCity("杭州市"));
    }

    @Test
    public void theDrawerOpensEachScreen() throws Exception {
        signupAndLogin("13700000105");
        MainActivity main = start();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // After a normal login the drawer hides the test item.
        assertFalse(menu.findItem(R.id.nav_test).isVisible());

        // items and screens are paired by index; the feedback item, for example, opens
        // TEGDetailActivity.
        int[] items = {R.id.nav_sys_message, R.id.nav_reset_pwd, R.id.nav_editprofile, R.id.nav_feedback, R.id.nav_aboutus};
        Class<?>[] screens = {MessageListActivity.class, ResetpwdActivity.class, EditUserProfileActivity.class,
                TEGDetailActivity.class, AboutUsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction returns true only when the item is handled.
            assertTrue(menu.performIdentifierAction(items[i], 0));
            assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
        }

        menu.performIdentifierAction(R.id.nav_clearcache, 0);
        AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
        // startsWith is used because the dialog's message holds more text after the description.
        assertTrue(shadowOf(clear).getMessage().toString().startsWith(main.getString(R.string.message_clearcache_desc)));
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the clear button before the test moves on to logout.
        shadowOf(Looper.getMainLooper()).idle();

        menu.performIdentifierAction(R.id.nav_logout, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logging out clears the login, finishes main and restarts MainActivity.
        assertFalse(CurrentUser.isLogin());
        assertTrue(main.isFinishing());
        Intent restart = next(main);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Only create is needed: the restarted activity, with no user logged in, has already sent
        // the user to login by that point.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).create().get();
        assertEquals(LoginActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void checkForUpdatesOffersTheDownloadAndItsInstall() throws Exception {
        signupAndLogin("13700000106");
        // an older install than the server's version
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9.0";
        MainActivity main = start();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(R.id.nav_checkupdate, 0);
        // The version check answers from the server asynchronously, so the dialog is awaited.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.message_needtoupdateapk), shadowOf(dialog).getMessage().toString());
        TextView badge = menu.findItem(R.id.nav_checkupdate).getActionView().findViewById(R.id.msg);
        // The update item's badge shows the 1 set by the version check.
        assertEquals("1", badge.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager dm = (DownloadManager) app().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The id saved in JTPreference must match the id of the enqueued request for getRequest to
        // find it.
        long id = com.cyrator.timeeggs.galaxy.common.JTPreference.getAPPDownloadID();
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        // The download URL points at the test server's HTTPS address.
        assertTrue(shadowOf(request).getUri().toString().startsWith("https://127.0.0.1:18443/downloads/"));

        // The test marks the request successful before broadcasting DOWNLOAD_COMPLETE with its id,
        // so the app's receiver finds a finished download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // endsWith is used because the toast puts other text before the success message.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(main.getString(R.string.success_downloadapk)));
    }

    @Test
    public void theHeaderShowsMeAndOpensMyProfile() throws Exception {
        int me = signupAndLogin("13700000107");
        MainActivity main = start();
        NavigationView nav = main.findViewById(R.id.nav_view);
        TextView name = nav.getHeaderView(0).findViewById(R.id.nav_header_user_name);
        assertEquals(CurrentUser.userName, name.getText().toString());
        name.performClick();
        Intent profile = next(main);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The default of -1 makes a missing UserID extra fail the comparison.
        assertEquals(me, profile.getIntExtra("UserID", -1));
    }

    @Test
    public void backTwiceExits() throws Exception {
        signupAndLogin("13700000108");
        MainActivity main = start();
        main.onBackPressed();
        assertEquals(main.getString(R.string.message_presstwicetoexit), ShadowToast.getTextOfLatestToast());
        // The first back press only shows the toast; the second, below, finishes the activity.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aLinkFromOutsideOpensTheEgg() throws Exception {
        signupAndLogin("13700000109");
        String token = createEgg("linked egg", true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("timeeggs://token?" + token));
        ShareReceiveActivity share = Robolectric.buildActivity(ShareReceiveActivity.class, link).create().get();
        Intent toMain = next(share);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // MainActivity, built from the intent that ShareReceiveActivity forwarded, opens the egg's
        // detail screen with the same token.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        Intent detail = next(main);
        assertEquals(TEGDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(token, detail.getStringExtra("Token"));
    }
}
