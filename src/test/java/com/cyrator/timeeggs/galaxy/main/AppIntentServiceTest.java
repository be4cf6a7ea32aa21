/*
 * Tests AppIntentService's actions against the test server: fetching unread messages and
 * followings, fetching cities and checking the app version, sending the device id, and notifying
 * new eggs in debug mode. When MainActivity is built, the test waits until a service start with
 * the wanted action is recorded. Each action is then run with runService. Results are read from
 * CurrentUser, from local broadcasts, from the notification manager or, for the device id, from
 * the server's user record.
 */
package com.cyrator.timeeggs.galaxy.main;

import static com.cyrator.timeeggs.galaxy.main.MainTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.MainActivity;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.common.AppIntentService;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggPostBL;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** AppIntentService's actions, started as MainActivity starts them, answered by the stand-in server. */
public class AppIntentServiceTest extends ServerTest {

    @Before
    public void permissions() {
        // Permissions are granted before every test, so that activity and service paths that check
        // permissions are not stopped.
        grantAll();
    }

    @After
    public void noDebug() {
        // isDebug is a static field, so it is reset after every test; otherwise the debug test
        // would change the behaviour of later tests.
        GalaxyApplication.isDebug = false;
    }

    /** The device id the stand-in server holds for a user. */
    static String serverDeviceId(int userId) throws Exception {
        // The reflection path is server.store.users[userId].deviceId. A renamed field throws
        // NoSuchFieldException, and a user id the server does not hold gives a
        // NullPointerException at the next lookup.
        Field storeField = server.getClass().getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(server);
        Field users = store.getClass().getDeclaredField("users");
        users.setAccessible(true);
        // userId is boxed to an Integer for get, so the lookup matches only if the map's keys are
        // Integers.
        Object user = ((Map<?, ?>) users.get(store)).get(userId);
        Field deviceId = user.getClass().getDeclaredField("deviceId");
        deviceId.setAccessible(true);
        return (String) deviceId.get(user);
    }

    @Test
    public void unreadMessagesAndFollowingsAreFetchedAtStart() throws Exception {
        // me creates an egg, friend comments on it, then me logs back in and follows friend.
        // Together this gives one unread message and one following.
        int me = signupAndLogin("13700000201");
        String mine = createEgg("commented egg", true);
        int friend = signupAndLogin("13700000202");
        assertTrue(run(new TimeeggPostBL.AddPostTask(mine, "nice")).success);
        login("13700000201", "secret1");
        assertTrue(run(new UserBL.UpdateFollowingTask(me, friend, true)).success);
        // A mutable counter is needed because the anonymous receiver cannot change a local int;
        // the await lambda reads the same object.
        AtomicInteger sysmsg = new AtomicInteger();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sysmsg.incrementAndGet();
            }
        }, JTLocalBroadcastHelper.getFilter(JTLocalBroadcastHelper.ACTION_ID_RECEIEVE_SYSMESSAGE));

        // Building MainActivity only records the service starts. After the following fetch is
        // seen, the test runs both actions itself with runService.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> startedServiceSeen(AppIntentService.ACTION_FETCH_MYFOLLOWING));
        runService(new Intent(app(), AppIntentService.class).setAction(AppIntentService.ACTION_FETCH_UNREADMESSAGE));
        runService(new Intent(app(), AppIntentService.class).setAction(AppIntentService.ACTION_FETCH_MYFOLLOWING));
        // A count of exactly 1 means the unread fetch broadcast once.
        await(() -> sysmsg.get() == 1 && CurrentUser.isFollowing(friend));
        // The one unread message is friend's comment on me's egg.
        assertEquals(1, CurrentUser.getCountUnreadMsg());
    }

    private static boolean startedServiceSeen(String action) {
        // startedService returns null when no recorded intent has that action.
        return startedService(action) != null;
    }

    @Test
    public void myCitiesAndTheAppVersionAreFetched() throws Exception {
        signupAndLogin("13700000203");
        createEgg("city egg", false);
        // The installed version is set below the server's version, so the check reports 1 in the
        // count that listeners read.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9.0";
        AtomicInteger checked = new AtomicInteger();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The count is captured inside the receiver, so the test checks the value that
                // existed when the broadcast went out.
                checked.set(CurrentUser.getCountAPPVersion());
            }
        }, JTLocalBroadcastHelper.getFilter(JTLocalBroadcastHelper.ACTION_ID_APPVERSION_CHECKED));
        runService(new Intent(app(), AppIntentService.class).setAction(AppIntentService.ACTION_FETCH_MYCITY));
        runService(new Intent(app(), AppIntentService.class).setAction(AppIntentService.ACTION_CHECK_APPVERSION));
        // the home screens' new-version dots hear of the result at once
        await(() -> CurrentUser.containCity("上海市") && checked.get() == 1);
    }

    @Test
    public void theDeviceIdReachesTheServer() throws Exception {
        int me = signupAndLogin("13700000204");
        // startActionSetDeviceID only starts the service. The intent is then looked up by its
        // action string and run.
        AppIntentService.startActionSetDeviceID(app(), "device-42", me, CurrentUser.authKey);
        runService(startedService("com.cyrator.timeeggs.galaxy.SETDEVICEID"));
        await(() -> {
            try {
                return "device-42".equals(serverDeviceId(me));
            } catch (Exception e) {
                // The await lambda cannot throw checked exceptions, so a reflection failure is
                // rethrown as an AssertionError and fails the test.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void inDebugNewEggsPostTheNotification() throws Exception {
        signupAndLogin("13700000205");
        createEgg("old egg", true);
        // The order matters: isDebug and a stored public count of 1 are set after the first egg
        // and before the second is created.
        GalaxyApplication.isDebug = true;
        CurrentUser.setCountPublicTEGs(1);
        createEgg("new egg", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The one-element array lets the lambda keep the intent it found for the runService call
        // that follows.
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = startedService(AppIntentService.ACTION_GET_NEWTEGS)) != null);
        runService(intent[0]);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        // Tapping the notification brings the user back to MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
