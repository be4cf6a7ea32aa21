/*
 * Tests the account flows end to end against the API server that ServerTest starts: sign-up with a
 * verify code, login, refused credentials, following and unfollowing, and the system message a
 * comment raises. Each test drives the app's task classes through run or runList, which idle the
 * main looper until the listener fires, then asserts on the JTResponse or the parsed list. The
 * server lives until the class finishes, so each test signs up its own mobile numbers. Whoever
 * logged in last is the session CurrentUser holds, and the order of logins in a test decides who
 * acts.
 */
package com.cyrator.timeeggs.galaxy.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.common.OtherBL;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTMessage;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggPostBL;

import org.junit.Test;

import java.util.ArrayList;

/** Accounts through UserBL and HttpUtil to the stand-in server. */
public class AccountBLTest extends ServerTest {

    @Test
    public void signUpWithVerifyCodeThenLogIn() throws Exception {
        int id = signupAndLogin("13800000001");
        assertTrue(id > 0);
        // signupAndLogin stores the login's auth_key in CurrentUser, so an empty key here means
        // the login data was not taken over.
        assertFalse(CurrentUser.authKey.isEmpty());
        // the session's key is accepted by the server
        JTResponse settings = run(new UserBL.GetUserSettingsTask(id));
        assertTrue(settings.msg, settings.success);
    }

    @Test
    public void wrongPasswordAndWrongVerifyCodeAreRefused() throws Exception {
        signupAndLogin("13800000002");
        // The account exists with password secret1, so only the password is wrong in this login.
        assertFalse(run(new UserBL.UserLoginTask("13800000002", "wrong", 86)).success);
        // A code is requested first, so the refused sign-up below turns on the code "0" that is
        // given rather than on no code having been sent.
        run(new UserBL.GerVerifyCodeTask("13800000003", 86));
        JTResponse signup = run(new UserBL.UserSignupTask("13800000003", "secret1", "0", 86));
        assertFalse(signup.success);
        // The number from the first sign-up is already registered, so signing it up again must
        // also be refused.
        JTResponse again = run(new UserBL.UserSignupTask("13800000002", "secret1", "0", 86));
        assertFalse(again.success);
    }

    @Test
    public void followSomeone() throws Exception {
        // Both accounts log in in turn; the second login leaves fan as the session in which the
        // follow tasks run.
        int star = signupAndLogin("13800000010");
        int fan = signupAndLogin("13800000011");
        assertTrue(run(new UserBL.UpdateFollowingTask(fan, star, true)).success);
        assertTrue(run(new UserBL.IsFollowingTask(fan, star)).data.getBoolean("isFollowing"));
        // fan is expected as the first entry of the star's followers list.
        assertEquals(fan, ((JTUser) runList(new UserBL.FetchFollowListTask(star, "followers")).get(0)).getUser_id());
        assertTrue(run(new UserBL.UpdateFollowingTask(fan, star, false)).success);
        assertFalse(run(new UserBL.IsFollowingTask(fan, star)).data.getBoolean("isFollowing"));
    }

    @Test
    public void aCommentGivesTheOwnerASystemMessageToRead() throws Exception {
        int owner = signupAndLogin("13800000012");
        // The egg is created while owner is logged in, so owner holds it; its access_token is how
        // AddPostTask addresses it.
        String token = run(new TimeeggBL.CreateTimeEggTask(EggBLTest.newEgg("egg", true))).data.getString("access_token");
        // A second account logs in so that the comment comes from someone other than the owner.
        signupAndLogin("13800000013");
        assertTrue(run(new TimeeggPostBL.AddPostTask(token, "nice")).success);

        // Logging back in as the owner replaces the session before the messages are fetched.
        login("13800000012", "secret1");
        ArrayList<Object> messages = runList(new OtherBL.FetchMessageTask(owner));
        assertEquals(1, messages.size());
        JTMessage message = (JTMessage) messages.get(0);
        assertTrue(message.isUnread());
        assertTrue(message.getClickableContent().toString().contains("egg"));
        // ReadMessageTask takes the ids as strings, so the int id is turned into one by
        // concatenation.
        ArrayList<String> ids = new ArrayList<>();
        ids.add("" + message.getId());
        assertTrue(run(new OtherBL.ReadMessageTask(owner, ids)).success);
        // The list is fetched again, so the read flag checked comes from the server and not from
        // the object already held.
        message = (JTMessage) runList(new OtherBL.FetchMessageTask(owner)).get(0);
        assertFalse(message.isUnread());
    }
}
