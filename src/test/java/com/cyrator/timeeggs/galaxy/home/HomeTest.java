/*
 * Drives HomeActivity under Robolectric against the server that ServerTest provides. Each test
 * signs up and logs in a fresh account and seeds eggs through the business-layer tasks. It then
 * opens the home screen, clicks views and checks which screen or service was started next, with
 * which extras. Every launched controller goes into the shared opened list, so closeHomes can tear
 * it down after the test, and freshBroadcastManager resets the LocalBroadcastManager singleton
 * first; SettingsTest calls both as well. Asynchronous loads are waited out with await until a
 * condition holds.
 */
package com.cyrator.timeeggs.galaxy.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.Broker;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.common.AppIntentService;
import com.cyrator.timeeggs.galaxy.mattmsg.IMUserListActivity;
import com.cyrator.timeeggs.galaxy.mattmsg.MQTTClientHandler;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.settings.SettingsActivity;
import com.cyrator.timeeggs.galaxy.timeegg.CommentActivity;
import com.cyrator.timeeggs.galaxy.timeegg.NewCreatPhotoTimeggActivity;
import com.cyrator.timeeggs.galaxy.timeegg.NewCreatTimeggActivity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGCreateActivity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.LoginActivity;
import com.cyrator.timeeggs.galaxy.user.UserCitylineEarthActivity;
import com.cyrator.timeeggs.galaxy.user.UserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.UserTimeEggMapActivity;
import com.cyrator.timeeggs.galaxy.user.UserViewpagerMapActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

/** The home screen of a logged-in user: cards, drawer, FABs and the helper's start work. */
public class HomeTest extends ServerTest {

    /**
     * The permissions that the creator tests grant and then report back to
     * onRequestPermissionsResult, with one 0 per entry; 0 is PackageManager.PERMISSION_GRANTED.
     */
    static final String[] MAP = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    /**
     * Creates one egg with shanghaiEgg through the create task. It fails the test with the
     * server's msg if the call did not succeed, and returns the response so callers can read
     * fields such as tg_id from data.
     */
    static JTResponse newEgg(String title) {
        JTResponse created = run(new TimeeggBL.CreateTimeEggTask(shanghaiEgg(title, true)));
        assertTrue(created.msg, created.success);
        return created;
    }

    /** Launches HomeActivity as the launcher does, the splash already played. */
    static HomeActivity home() {
        // With the splash flag set, HomeActivity does not redirect to SplashActivity; SplashTest
        // shows that redirect when the flag is false.
        CurrentDataInfo.setSplashPlayed("KEY_SPLASH_2018914");
        // setup() drives create, start, postCreate, resume and visible, so the screen is fully
        // shown before any test clicks it.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        // Recorded so closeHomes destroys this screen after the test.
        opened.add(c);
        return c.get();
    }

    /**
     * Static, so it outlives a single instance; SettingsTest's throwaway HomeTest instances see
     * the same list. home() and helperStartWork fill it, and closeHomes empties it.
     */
    static final ArrayList<ActivityController<HomeActivity>> opened = new ArrayList<>();

    /** Receivers left by screens of earlier tests stay in the broadcast manager's singleton: start afresh. */
    @Before
    public void freshBroadcastManager() {
        // Nulls the private static mInstance, so the next getInstance call builds a new manager
        // for the current application. Without this, receivers registered by earlier tests'
        // screens would still get this test's broadcasts.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    /** Home screens are destroyed after each test: the broadcast manager outlives the test's application. */
    @After
    public void closeHomes() {
        // Screens that are already destroyed are skipped, so none is driven through pause, stop
        // and destroy a second time.
        for (ActivityController<HomeActivity> c : opened) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        // Emptied so the next test starts with no controllers to close.
        opened.clear();
    }

    /** The next screen started (a permission request has no component and is passed over). */
    static String next(Activity a) {
        // null means no further screen was started.
        Intent i = nextIntent(a);
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Consumes intents from the shadow's queue of started activities, dropping those without a
     * component, such as permission requests. It returns the first intent that names a screen, or
     * null once the queue is empty. Because each call removes what it reads, assertions must read
     * screens in the order they were started.
     */
    static Intent nextIntent(Activity a) {
        Intent i;
        do {
            // getNextStartedActivity removes the intent it returns from the queue.
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && i.getComponent() == null);
        return i;
    }

    /** The card the pager shows now. */
    static View card(HomeActivity home) {
        // The card container fragment is registered under the tag card; the pages live in its
        // child fragment manager.
        Fragment cards = home.getSupportFragmentManager().findFragmentByTag("card");
        // Several page fragments can exist at once. The page taken is the one whose user-visible
        // hint is set and whose view has been created.
        for (Fragment f : cards.getChildFragmentManager().getFragments()) {
            if (f instanceof com.cyrator.timeeggs.galaxy.home.fragment.TimeeggCardFragment
                    && f.getUserVisibleHint() && f.getView() != null) return f.getView();
        }
        // null before any page is visible, for example while the adapter is still empty.
        return null;
    }

    /**
     * A card counts as loaded once its simple_progress spinner is GONE. A missing card gives
     * false, so await keeps waiting.
     */
    static boolean cardReady(HomeActivity home) {
        View card = card(home);
        return card != null && card.findViewById(R.id.simple_progress).getVisibility() == View.GONE;
    }

    @Test
    public void cardsLoadPageAndAct() throws Exception {
        // The returned user id is compared later with the like, profile and list extras.
        int me = signupAndLogin("13810000001");
        // The first egg's id is kept to show that the liked card is not this one.
        int tgId = newEgg("egg one").data.getInt("tg_id");
        newEgg("egg two");
        HomeActivity home = home();
        ViewPager pager = home.findViewById(R.id.card_pager);
        // Waits until the adapter holds at least both eggs before the pages are read.
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 2);
        await(() -> cardReady(home));
        String first = ((TextView) card(home).findViewById(R.id.teg_title)).getText().toString();
        pager.setCurrentItem(1);
        await(() -> cardReady(home));
        String second = ((TextView) card(home).findViewById(R.id.teg_title)).getText().toString();
        // Page 0 shows the egg created last and page 1 the one created first.
        assertEquals("egg two", first);
        assertEquals("egg one", second);
        pager.setCurrentItem(0);
        await(() -> cardReady(home));
        View card = card(home);

        // like reaches the stand-in
        card.findViewById(R.id.btn_like).performClick();
        // The adapter's egg at position 0 is the one behind the current card, that is egg two, so
        // likedId differs from tgId, as the final assertion confirms.
        int likedId = ((com.cyrator.timeeggs.galaxy.home.PagerAdapter.TimeeggPagerAdapter) pager.getAdapter())
                .getTimeegg(0).getTg_id();
        // The like reaches the server asynchronously, so the likers list is fetched again on each
        // poll until it holds exactly the current user.
        await(() -> {
            ArrayList<Object> likers = runList(new TimeeggBL.FetchLikersTask(likedId));
            return likers.size() == 1 && ((JTUser) likers.get(0)).getUser_id() == me;
        });
        assertTrue(tgId != likedId);

        card.findViewById(R.id.btn_comment).performClick();
        assertEquals(CommentActivity.class.getName(), next(home));
        card.findViewById(R.id.owner_btn).performClick();
        Intent profile = nextIntent(home);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The current user created the egg, so the owner profile must carry that id. The default 0
        // makes a missing extra fail.
        assertEquals(me, profile.getIntExtra("UserID", 0));
        card.findViewById(R.id.btn_cityline).performClick();
        assertEquals(UserCitylineEarthActivity.class.getName(), next(home));
    }

    @Test
    public void drawerHeaderStatsItemsAndSettings() throws Exception {
        // A fresh account with one egg fixes the drawer's counts at known values.
        int me = signupAndLogin("13810000002");
        newEgg("counted");
        HomeActivity home = home();
        NavigationView nav = home.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals(CurrentUser.userName, ((TextView) header.findViewById(R.id.nav_header_user_name)).getText().toString());
        // The counts arrive after a fetch, so the check waits on the egg count first. The single
        // egg then counts as one city and not as a private egg.
        await(() -> "1".contentEquals(((TextView) header.findViewById(R.id.count_timeegg)).getText()));
        assertEquals("1", ((TextView) header.findViewById(R.id.count_city)).getText().toString());
        assertEquals("0", ((TextView) header.findViewById(R.id.count_private_timeegg)).getText().toString());

        header.findViewById(R.id.nav_cl_header_user).performClick();
        Intent profile = nextIntent(home);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(me, profile.getIntExtra("UserID", 0));

        // Each pair is a drawer item and the Type extra it must send. Type 3, the follow item,
        // opens UserViewpagerMapActivity; every other type opens UserTimeEggMapActivity.
        int[][] items = {{R.id.item_public_egg, 0}, {R.id.item_private_egg, 1}, {R.id.item_nearby_egg, 2},
                {R.id.item_follow_egg, 3}, {R.id.item_islike_egg, 4}, {R.id.item_comment_egg, 5}};
        for (int[] item : items) {
            // Fires the menu item as a tap would; 0 means no flags.
            nav.getMenu().performIdentifierAction(item[0], 0);
            Intent list = nextIntent(home);
            assertEquals((item[1] == 3 ? UserViewpagerMapActivity.class : UserTimeEggMapActivity.class).getName(),
                    list.getComponent().getClassName());
            // Default -1, so a missing Type fails even for the item that expects 0.
            assertEquals(item[1], list.getIntExtra("Type", -1));
            assertEquals(me, list.getIntExtra("UserID", 0));
        }
        home.findViewById(R.id.footer_item_setting).performClick();
        assertEquals(SettingsActivity.class.getName(), next(home));
    }

    @Test
    public void anonymousUsersAreSentToLogin() {
        // Anonymous login makes the drawer item, the message FAB and the add FAB each send the
        // user to LoginActivity instead of acting.
        CurrentUser.loginAsAnonymous();
        HomeActivity home = home();
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.item_public_egg, 0);
        assertEquals(LoginActivity.class.getName(), next(home));
        home.findViewById(R.id.fab_msg).performClick();
        assertEquals(LoginActivity.class.getName(), next(home));
        home.findViewById(R.id.fab_add).performClick();
        assertEquals(LoginActivity.class.getName(), next(home));
    }

    @Test
    public void fabsOpenMessagesAndCreatorsAndShowDots() throws Exception {
        signupAndLogin("13810000003");
        Application app = RuntimeEnvironment.getApplication();
        // as AppIntentService records a newer version and a fetched unread system message
        CurrentUser.setCountAPPVersion(1);
        CurrentUser.setCountUnreadMsg(1);
        HomeActivity home = home();
        // mCount is a private field of the badge views and is read by reflection. Both counts are
        // set before home() opens, so the screen shows them at creation.
        assertEquals(1, (int) ReflectionHelpers.getField(home.findViewById(R.id.fab_drawer), "mCount"));
        assertEquals(1, (int) ReflectionHelpers.getField(home.findViewById(R.id.fab_msg), "mCount"));

        home.findViewById(R.id.fab_msg).performClick();
        assertEquals(IMUserListActivity.class.getName(), next(home));

        // not yet granted: the system is asked, and the creator opens once the result comes back
        home.findViewById(R.id.fab_add).performClick();
        // The add FAB first asks for permissions; that request intent has no component, so no
        // screen is found.
        assertEquals(null, next(home));
        // The request code comes from the shadow, so the replayed result matches what the activity
        // asked for.
        int code = shadowOf(home).getLastRequestedPermission().requestCode;
        // Granted before the result is delivered, so any later permission check in the activity
        // also passes.
        shadowOf(app).grantPermissions(MAP);
        home.onRequestPermissionsResult(code, MAP, new int[]{0, 0, 0});
        assertEquals(TEGCreateActivity.class.getName(), next(home));

        // The two creator FABs open different creators: fab_add_egg opens the photo one and
        // fab_new_egg opens NewCreatTimeggActivity.
        home.findViewById(R.id.fab_add_egg).performClick();
        assertEquals(NewCreatPhotoTimeggActivity.class.getName(), next(home));
        home.findViewById(R.id.fab_new_egg).performClick();
        assertEquals(NewCreatTimeggActivity.class.getName(), next(home));
    }

    @Test
    public void helperStartWork() throws Exception {
        // Starts an external broker process for the IM client; the finally block disconnects and
        // destroys it even when an assertion fails.
        Process broker = Broker.start();
        try {
            int me = signupAndLogin("13810000004");
            // The device id is set while the app starts; an empty id would make the service-extra
            // check below meaningless.
            assertFalse(CurrentUser.getDeviceID().isEmpty()); // push registration at app start
            CurrentUser.doUpdateSettingNearby(false);
            Application app = RuntimeEnvironment.getApplication();
            CurrentDataInfo.setSplashPlayed("KEY_SPLASH_2018914");
            // Built inline rather than through home() so this controller can be paused and resumed
            // later.
            ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
            opened.add(controller);
            HomeActivity home = controller.get();
            // the device id goes to AppIntentService, which sends it to the server
            Intent setId = shadowOf(app).getNextStartedService();
            assertEquals(CurrentUser.getDeviceID(), setId.getStringExtra("deviceID"));
            assertEquals(me, setId.getIntExtra("user_id", 0));
            // the IM client connects for a logged-in user
            await(() -> MQTTClientHandler.isOnline(me));
            // the timed fetches
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            ArrayList<String> actions = new ArrayList<>();
            Intent s;
            while ((s = shadowOf(app).getNextStartedService()) != null) actions.add(s.getAction());
            assertTrue(actions.toString(), actions.contains(AppIntentService.ACTION_FETCH_MYCITY));
            assertTrue(actions.toString(), actions.contains(AppIntentService.ACTION_CHECK_APPVERSION));

            // a link from outside (a pending egg token) opens when the screen resumes
            GalaxyApplication.setTEGDetailToken("tok123");
            // A pause and resume cycle is enough for the pending token to be seen when the screen
            // resumes.
            controller.pause().resume();
            Intent detail = nextIntent(home);
            assertEquals(TEGDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals("tok123", detail.getStringExtra("Token"));
            home.finish();
        } finally {
            // Disconnects first, then kills the broker, so the client is not left talking to a
            // dead process.
            MQTTClientHandler.disConnect();
            broker.destroy();
        }
    }

    @Test
    public void sharedEggWithMediaOpensTheCreatorAfterThePermissionResult() throws Exception {
        signupAndLogin("13810000005");
        JTTimeegg shared = new JTTimeegg();
        JTTimebag bag = new JTTimebag();
        ArrayList<String> photos = new ArrayList<>();
        photos.add("/sdcard/a.jpg");
        bag.setPhotoesLocalPath(photos);
        shared.setFirstBag(bag);
        // A shared egg whose first bag has a local photo path is set before home opens; on start,
        // home asks for READ_EXTERNAL_STORAGE before anything else.
        GalaxyApplication.setShareReceiveTEG(shared);
        HomeActivity home = home();
        // Only the componentless permission request has been started so far.
        assertEquals(null, next(home));
        int code = shadowOf(home).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        home.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(TEGCreateActivity.class.getName(), next(home));
    }
}
