/*
 * Covers sign up and password reset, both opened from the login screen through LoginTest's
 * helpers. Each test runs with the debug flag set, and the flag is cleared again afterwards.
 * sendVerifyCode waits for the four-character code and checks that the send button is disabled
 * with its countdown label. The tests cover a successful sign up after opening the terms, a number
 * that is already registered, and a reset after which only the new password logs in.
 */
package com.cyrator.timeeggs.galaxy.user;

import static com.cyrator.timeeggs.galaxy.user.LoginTest.errmsg;
import static com.cyrator.timeeggs.galaxy.user.LoginTest.loginFromStart;
import static com.cyrator.timeeggs.galaxy.user.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign up and reset password from the login screen. The verify code reaches the user by SMS; here
 * the app's debug build fills it in from the server's reply, as its code does.
 */
public class SignupTest extends ServerTest {

    @Before
    public void debugBuild() {
        // The flag is static, so it is reset in @After; otherwise later tests in the same JVM
        // would keep the debug behaviour.
        GalaxyApplication.isDebug = true;
    }

    @After
    public void releaseBuild() {
        GalaxyApplication.isDebug = false;
    }

    /**
     * Clicks the given button on a fresh login screen, checks that the started intent names the
     * expected screen, and builds that screen from the same intent.
     */
    static <T extends Activity> T open(Class<T> screen, int button) {
        LoginActivity login = loginFromStart().get();
        login.findViewById(button).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Asks for a verify code: the button waits, and the code is filled in. */
    static void sendVerifyCode(Activity screen) {
        Button send = screen.findViewById(R.id.verfitycode_button);
        send.performClick();
        TextView code = screen.findViewById(R.id.verifycode);
        // The test waits until the code view holds four characters.
        await(() -> code.getText().length() == 4);
        assertFalse(send.isEnabled());
        // The pattern accepts a label ending in a space, 1, then 19 or 20 and s, so "119s" or
        // "120s" pass and one countdown tick may elapse before the check. The label itself is the
        // failure message.
        assertTrue(send.getText().toString(), send.getText().toString().matches(".* 1(19|20)s"));
    }

    @Test
    public void signUpWithVerifyCodeAfterReadingTheTerms() {
        SignupActivity signup = open(SignupActivity.class, R.id.signup_button);
        type(signup, R.id.mobile, "13830000001");
        sendVerifyCode(signup);
        type(signup, R.id.password, "secret2");
        type(signup, R.id.password2, "secret2");

        signup.findViewById(R.id.signup_agreement).performClick();
        Intent terms = shadowOf(signup).getNextStartedActivity();
        assertEquals(TermServiceActivity.class.getName(), terms.getComponent().getClassName());
        // Building the terms screen from its intent checks that it sets up.
        Robolectric.buildActivity(TermServiceActivity.class, terms).setup();

        // the agreement box (ticked at first) enables the sign-up button
        Button go = signup.findViewById(R.id.signup_button);
        // The first click unticks the box and disables the button; the second click ticks it
        // again.
        signup.findViewById(R.id.agree_button).performClick();
        assertFalse(go.isEnabled());
        signup.findViewById(R.id.agree_button).performClick();
        assertTrue(go.isEnabled());
        go.performClick();
        await(signup::isFinishing);
        assertEquals(signup.getString(R.string.success_sign_up), ShadowToast.getTextOfLatestToast());
        // Logging in with the new number and password shows the account exists; 86 matches the +86
        // default code.
        assertTrue(run(new UserBL.UserLoginTask("13830000001", "secret2", 86)).success);
    }

    @Test
    public void anAlreadyRegisteredNumberShowsItsMessage() throws Exception {
        signupAndLogin("13830000002");
        SignupActivity signup = open(SignupActivity.class, R.id.signup_button);
        type(signup, R.id.mobile, "13830000002");
        sendVerifyCode(signup);
        type(signup, R.id.password, "secret2");
        type(signup, R.id.password2, "secret2");
        signup.findViewById(R.id.signup_button).performClick();
        // The error line starts with the error_sign_up_10002 string, and the screen stays open.
        await(() -> errmsg(signup).startsWith(signup.getString(R.string.error_sign_up_10002)));
        assertFalse(signup.isFinishing());
    }

    @Test
    public void resetPasswordWithVerifyCode() throws Exception {
        signupAndLogin("13830000003");
        ResetpwdActivity reset = open(ResetpwdActivity.class, R.id.resetpwd_button);
        type(reset, R.id.mobile, "13830000003");
        sendVerifyCode(reset);
        type(reset, R.id.password, "newsecret");
        type(reset, R.id.password2, "newsecret");
        reset.findViewById(R.id.resetpwd_button).performClick();
        await(reset::isFinishing);
        // The old password, secret1 as used in the other tests' logins, is refused after the
        // reset, and the new one works.
        assertFalse(run(new UserBL.UserLoginTask("13830000003", "secret1", 86)).success);
        assertTrue(run(new UserBL.UserLoginTask("13830000003", "newsecret", 86)).success);
    }
}
