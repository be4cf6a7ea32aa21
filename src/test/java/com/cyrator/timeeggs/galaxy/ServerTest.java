package com.cyrator.timeeggs.galaxy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrator.timeeggs.galaxy.base.absBaseArrayListTask;
import com.cyrator.timeeggs.galaxy.base.absBaseTask;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.ApiServer;

/** Base of the tests that reach the stand-in API server (started on the port the app's setting names). */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static ApiServer server;

    /** Started inside the test's sandbox, once Robolectric has put Conscrypt first (build-recipe.md). */
    @Before
    public void startServer() throws Exception {
        if (server == null) server = ApiServer.start(18443);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs a task as the app does and returns what its listener was given. */
    public static JTResponse run(absBaseTask task) {
        AtomicReference<JTResponse> result = new AtomicReference<>();
        task.setCallback(new JTCallbackListener() {
            @Override public void onFinish(JTResponse response) { result.set(response); }
            @Override public void onCancelled(JTResponse response) { throw new AssertionError("cancelled"); }
        });
        task.execute();
        await(() -> result.get() != null);
        return result.get();
    }

    public static ArrayList<Object> runList(absBaseArrayListTask task) {
        AtomicReference<ArrayList<Object>> result = new AtomicReference<>();
        task.setCallback(new JTArrayListCallbackListener() {
            @Override public void onFinish(ArrayList<Object> list, String id) { result.set(list); }
            @Override public void onCancelled(ArrayList<Object> list, String id) { throw new AssertionError("cancelled"); }
        });
        task.execute();
        await(() -> result.get() != null);
        return result.get();
    }

    /** A public or private egg in Shanghai with an empty first bag, as the create screen builds it. */
    public static JTTimeegg shanghaiEgg(String title, boolean isPublic) {
        JTTimeegg egg = new JTTimeegg();
        egg.setTitle(title);
        egg.setDescription("on the bund");
        egg.setTg_time("2018-09-14");
        egg.setLatitude("31.23");
        egg.setLongitude("121.47");
        egg.setLocation("外滩");
        egg.setCity("上海市");
        egg.setCountry("中国");
        egg.setPublic(isPublic);
        egg.setFirstBag(new JTTimebag());
        return egg;
    }

    /** A small JPEG file, as the album hands one over. */
    public static File photo() throws Exception {
        File photo = File.createTempFile("pic", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        return photo;
    }

    /** Signs up a new account with a verify code, logs it in as the app does, and returns its id. */
    public static int signupAndLogin(String mobile) throws Exception {
        JTResponse code = run(new UserBL.GerVerifyCodeTask(mobile, 86));
        assertTrue(code.msg, code.success);
        String verifycode = "" + code.data.getInt("verifycode");
        JTResponse signup = run(new UserBL.UserSignupTask(mobile, "secret1", verifycode, 86));
        assertTrue(signup.msg, signup.success);
        return login(mobile, "secret1");
    }

    public static int login(String mobile, String password) throws Exception {
        JTResponse login = run(new UserBL.UserLoginTask(mobile, password, 86));
        assertTrue(login.msg, login.success);
        CurrentUser.login(login.data.getInt("user_id"), login.data.getString("username"),
                login.data.getString("img_url"), login.data.getString("auth_key"));
        return CurrentUser.userID;
    }
}
