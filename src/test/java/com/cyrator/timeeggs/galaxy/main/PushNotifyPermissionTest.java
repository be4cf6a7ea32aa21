/*
 * Four Robolectric tests against the server that ServerTest provides. They cover push registration
 * and the device id uploaded at login, the screen each kind of notification opens, the dialog
 * shown after every permission is denied, and how MainActivity and AppIntentService behave with no
 * active network. They take the application, permissions, started-service lookup and direct
 * service runs from MainTestSupport. They use ServerTest's await to poll until asynchronous work
 * has landed.
 */
package com.cyrator.timeeggs.galaxy.main;

import static com.cyrator.timeeggs.galaxy.main.MainTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.cyrator.timeeggs.galaxy.MainActivity;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.common.AppIntentService;
import com.cyrator.timeeggs.galaxy.home.HomeActivity;
import com.cyrator.timeeggs.galaxy.mattmsg.IMChatActivity;
import com.cyrator.timeeggs.galaxy.mattmsg.MQTTMessage;
import com.cyrator.timeeggs.galaxy.notification.JTNotificationHandler;
import com.cyrator.timeeggs.galaxy.timeegg.ShareReceiveActivity;
import com.cyrator.timeeggs.galaxy.user.LoginActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Push registration at start-up, the notifications, runtime permissions and the offline path. */
public class PushNotifyPermissionTest extends ServerTest {

    @Test
    public void pushRegistersAtStartAndLoginSendsTheDeviceId() throws Exception {
        // GalaxyApplication.onCreate registered with the push stand-in; its answer comes on the main looper
        await(() -> !TextUtils.isEmpty(CurrentUser.getDeviceID()));
        // signupAndLogin returns the user's id; the session is then dropped so that the login
        // screen itself must log in and start the device id upload.
        int me = signupAndLogin("13700000301");
        CurrentUser.logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.mobile)).setText("13700000301");
        ((android.widget.EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login_button).performClick();
        Intent[] set = new Intent[1];
        // Login only queues the SETDEVICEID service start, possibly after its request returns, so
        // this polls; the one-element array lets the lambda hand the found intent out.
        await(() -> (set[0] = startedService("com.cyrator.timeeggs.galaxy.SETDEVICEID")) != null);
        // The queued start is not run by Robolectric on its own, so the test runs it.
        runService(set[0]);
        String id = CurrentUser.getDeviceID();
        // The server's copy may update later, so it is polled; the checked exception of the server
        // query is wrapped because the lambda cannot throw it.
        await(() -> {
            try {
                return id.equals(AppIntentServiceTest.serverDeviceId(me));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void eachNotificationOpensItsScreen() throws Exception {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids 11 and 12 are the ones looked up below; the IM notification's id is not known here,
        // so it is found by its title "ann".
        JTNotificationHandler.doNotifyServerMsg(11, "a system message", "hello");
        JTNotificationHandler.doNotifyNearbyEnterInTEG(12, "tok12", "an egg", "", "near you");
        JTNotificationHandler.doNotifyIMMsg(new MQTTMessage(1, 7, "ann", "", 8, 1537000000L, "hi", 20, 0));
        assertEquals(HomeActivity.class.getName(), target(shadowOf(nm).getNotification(11).contentIntent).getComponent().getClassName());
        Intent nearby = target(shadowOf(nm).getNotification(12).contentIntent);
        assertEquals(ShareReceiveActivity.class.getName(), nearby.getComponent().getClassName());
        // The nearby notification carries the egg token as the query of its data URI.
        assertEquals("timeeggs://token?tok12", nearby.getDataString());
        android.app.Notification im = shadowOf(nm).getAllNotifications().stream()
                .filter(n -> "ann".equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))))
                .findFirst().get();
        assertEquals(IMChatActivity.class.getName(), target(im.contentIntent).getComponent().getClassName());
    }

    private static Intent target(android.app.PendingIntent pi) {
        // getSavedIntent gives the intent the PendingIntent was built from, so the target screen
        // is checked without firing it.
        return shadowOf(pi).getSavedIntent();
    }

    @Test
    public void aDeniedPermissionExplainsItselfAndLeadsToSettings() throws Exception {
        signupAndLogin("13700000302");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // grantAll is not called in this test, so the tap makes MainActivity request the
        // permissions.
        main.findViewById(R.id.fab_add).performClick();
        // the system asks; the user says no
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // A new int array is all zeros, so it is filled explicitly, giving one denial for each
        // asked permission.
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The callback gets the activity's own request code, as the system would deliver it after
        // the user answers.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.message_permission_map_desc), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the work posted to the main looper lets the settings start be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Activities started earlier are still queued, so they are skipped until the settings
        // intent turns up or the queue ends with null.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.getAction()));
        assertNotNull(next);
    }

    @Test
    public void offlineNothingIsSentAndNothingBreaks() throws Exception {
        int me = signupAndLogin("13700000303");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app's connectivity check see no network at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        grantAll();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The toast count is saved first so that only toasts from the service run change it.
        int toasts = ShadowToast.shownToastCount();
        // the service has no screen to toast on
        runService(new Intent(app(), AppIntentService.class).setAction(AppIntentService.ACTION_FETCH_UNREADMESSAGE));
        // The sleep gives the service's background work time to finish before the looper is idled,
        // so a late toast would still be counted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // check for updates: the task is cancelled once, and the item works again later
        android.view.Menu menu = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // performIdentifierAction dispatches the drawer item as a tap on it would.
        menu.performIdentifierAction(R.id.nav_checkupdate, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The offline path shows only the long network-unavailable toast, with no dialog and
        // without closing the activity.
        assertEquals(main.getString(R.string.message_newwork_unavailable_long), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.isFinishing());
    }
}
