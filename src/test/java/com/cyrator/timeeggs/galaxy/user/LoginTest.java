/*
 * Drives the login screen under Robolectric, using ServerTest's helpers such as signupAndLogin,
 * run and await. Every test reaches LoginActivity the way the app does: it starts HomeActivity
 * while logged out and follows the intent that HomeActivity fires. The static helpers
 * loginFromStart, type and errmsg are shared with SignupTest. The tests cover a successful login
 * that stores the session and sends the device id, a wrong password, an empty mobile field refused
 * before any request, anonymous login, and a picked country code flowing back into the form.
 */
package com.cyrator.timeeggs.galaxy.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.MainActivity;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.common.AppIntentService;
import com.cyrator.timeeggs.galaxy.common.JTPreference;
import com.cyrator.timeeggs.galaxy.home.HomeActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The login screen, reached from the program's start. */
public class LoginTest extends ServerTest {

    /** HomeActivity sends a logged-out user to the login screen; that screen is returned. */
    static ActivityController<LoginActivity> loginFromStart() {
        // Logging out first means HomeActivity sees no session, which is the case where it
        // redirects to the login screen.
        CurrentUser.logout();
        // Marks the splash under this key as already played, as ProfileTest and ProfileTabTest
        // also do before they build a home screen, so that the next started activity checked below
        // is the login screen.
        CurrentDataInfo.setSplashPlayed("KEY_SPLASH_2018914");
        // Only create() runs, and the redirect has already been recorded by then; the home screen
        // is never resumed.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Builds the login screen from the exact intent HomeActivity fired, so its extras reach
        // LoginActivity; setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(LoginActivity.class, next).setup();
    }

    /**
     * Sets the text of the EditText with this id. A view of any other type gives a
     * ClassCastException.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Reads the one-line error view (id errmsg), which both the login and the signup screens use.
     */
    static String errmsg(Activity a) {
        return ((TextView) a.findViewById(R.id.errmsg)).getText().toString();
    }

    @Test
    public void logInKeepsTheSessionSendsTheDeviceIdAndGoesOnToMain() throws Exception {
        // The returned id is the user id that is later expected in the preferences and in
        // CurrentUser. The login below relies on this account having the password secret1.
        int id = signupAndLogin("13820000001");
        // The device id is set before the login, so the service started after login can carry it.
        CurrentUser.setDeviceID("device-1");
        LoginActivity login = loginFromStart().get();
        type(login, R.id.mobile, "13820000001");
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login_button).performClick();
        // The click starts an asynchronous request, and a successful login ends with the activity
        // finishing, so the test waits for that.
        await(login::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // the session is in the preferences: a fresh start reads it back
        assertEquals(id, JTPreference.getIntFromPref("user_id"));
        // Clearing the in-memory key and then reloading from the preferences acts like a fresh
        // start. isLogin passing afterwards shows the session came from stored values, not from
        // memory.
        CurrentUser.authKey = "";
        CurrentUser.loginFromPref();
        assertTrue(CurrentUser.isLogin());
        assertEquals(id, CurrentUser.userID);
        // the device id goes to the server under the new session
        Intent service = shadowOf(login.getApplication()).getNextStartedService();
        assertEquals(AppIntentService.class.getName(), service.getComponent().getClassName());
        // The extras are checked as a string because only the presence of the device id matters
        // here, not the key it is stored under.
        assertTrue(service.getExtras().toString().contains("device-1"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        signupAndLogin("13820000002");
        LoginActivity login = loginFromStart().get();
        type(login, R.id.mobile, "13820000002");
        type(login, R.id.password, "wrong-one");
        login.findViewById(R.id.login_button).performClick();
        // startsWith leaves room for extra text after the incorrect-password string.
        await(() -> errmsg(login).startsWith(login.getString(R.string.error_incorrect_password)));
        // The screen stays open and no session is set.
        assertFalse(login.isFinishing());
        assertFalse(CurrentUser.isLogin());
    }

    @Test
    public void emptyMobileIsCaughtBeforeAnyRequest() {
        // No account is needed because the check runs locally: the assertions follow the click
        // with no await.
        LoginActivity login = loginFromStart().get();
        type(login, R.id.mobile, "");
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.error_field_required), errmsg(login));
        // Focus moves to the empty field.
        assertTrue(login.findViewById(R.id.mobile).hasFocus());
        assertFalse(login.isFinishing());
    }

    @Test
    public void anonymousButtonLogsInAsTheAnonymousAccount() {
        LoginActivity login = loginFromStart().get();
        // Anonymous login takes effect at once: the assertions follow the click with no await.
        login.findViewById(R.id.loginAnonymous_button).performClick();
        assertTrue(CurrentUser.isLogin());
        assertTrue(CurrentUser.isAnonymous());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedCountryCodeComesBackToTheLogin() {
        // The controller is kept so the login screen can be paused and resumed around the
        // delivered result.
        ActivityController<LoginActivity> controller = loginFromStart();
        LoginActivity login = controller.get();
        Button cc = login.findViewById(R.id.countrycode_button);
        // +86 is the default before any pick.
        assertEquals("+86", cc.getText().toString());
        cc.performClick();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(CountrycodeActivity.class.getName(), request.intent.getComponent().getClassName());

        CountrycodeActivity picker = Robolectric.buildActivity(CountrycodeActivity.class, request.intent).setup().get();
        ListView list = picker.findViewById(R.id.countrycode_list_view);
        // Scans every row for text containing JP. japan stays -1 if no row matches, and if several
        // rows match, the last one wins.
        int japan = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains("JP")) japan = i;
        }
        assertTrue(japan >= 0);
        shadowOf(list).performItemClick(japan);
        assertTrue(picker.isFinishing());
        // The picker finishes with RESULT_OK, and its result intent carries the chosen row.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // as the system does: the result, then the caller resumes
        controller.pause();
        // Delivers the picker's result intent to the login screen, matched to the pending request
        // by that request's intent.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        controller.resume();
        // The button now shows +81, the calling code of the JP row picked above.
        assertEquals("+81", cc.getText().toString());
    }
}
