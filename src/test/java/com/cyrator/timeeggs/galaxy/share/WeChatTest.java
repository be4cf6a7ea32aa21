/*
 * Tests give WXEntryActivity the intents that the WeChat open SDK builds while posing as the
 * WeChat app, then follow the screen through server-backed sign-in and a share reply. ServerTest
 * supplies the server and await. CurrentUser and GalaxyApplication.isDebug are static state shared
 * between tests, so the debug flag is reset after each test. The sign-in test binds a mobile for
 * an unknown account first, then checks that the same WeChat code later signs in straight to home
 * with the same user id.
 */
package com.cyrator.timeeggs.galaxy.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.countrycode.Country;
import com.cyrator.timeeggs.galaxy.home.HomeActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** WeChat's replies reaching WXEntryActivity: sign-in (with binding a mobile first) and a share. */
public class WeChatTest extends ServerTest {

    /** The intent WeChat sends back, built with the SDK as WeChat builds it (sdk-runtime.md). */
    static Intent fromWeChat(BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        // Only getPackageName is overridden, so the SDK sees WeChat's package as the caller while
        // activity starts still go through the real application.
        Context wechat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = new Bundle();
        // toBundle writes the reply's fields as SDK extras, which the entry activity reads back.
        resp.toBundle(args.bundle);
        MMessageActV2.send(wechat, args);
        // send starts the activity on the wrapped application, so the recorded intent is taken
        // from the application's shadow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        return intent;
    }

    /**
     * Builds a successful sign-in reply. The test server names the account after the code, as
     * "WeChat c1" below shows.
     */
    static SendAuth.Resp auth(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        return resp;
    }

    @After
    public void release() {
        // isDebug is static, so it is reset here; otherwise later tests would see debug-only
        // behaviour.
        GalaxyApplication.isDebug = false;
    }

    @Test
    public void unknownAccountBindsAMobileThenSignsInDirectly() {
        GalaxyApplication.isDebug = true; // a debug build fills in the verify code it is sent
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(auth("c1"))).setup().get();
        View form = entry.findViewById(R.id.mobile_bind_form);
        // The bind form appears only after the server call for an unknown account returns, hence
        // the wait.
        await(() -> form.getVisibility() == View.VISIBLE);

        // the country code picker answers +86
        entry.findViewById(R.id.countrycode_button).performClick();
        ShadowActivity shadow = shadowOf(entry);
        Intent pick = shadow.getNextStartedActivity();
        // The picker's result is delivered by hand with a Country extra; its 86 is expected later
        // in CurrentUser.mobilecode.
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("Country", new Country("CN", "China", 86, "")));
        ((EditText) entry.findViewById(R.id.mobile)).setText("13900000101");
        entry.findViewById(R.id.verfitycode_button).performClick();
        EditText verifycode = entry.findViewById(R.id.verifycode);
        // In debug the code is filled in after the send request returns, so the field is polled.
        await(() -> verifycode.getText().length() > 0);
        String code = verifycode.getText().toString();

        // a mistyped code is called wrong, not expired
        verifycode.setText(code.equals("1111") ? "2222" : "1111");
        entry.findViewById(R.id.btn_bindwechat).performClick();
        TextInputLayout codeLayout = entry.findViewById(R.id.verifycode_input_layout);
        // The error must start with this text; getError is null until the server answers.
        await(() -> codeLayout.getError() != null && codeLayout.getError().toString().startsWith("验证码错误"));

        verifycode.setText(code);
        entry.findViewById(R.id.btn_bindwechat).performClick();

        await(entry::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(CurrentUser.isLogin());
        assertEquals("WeChat c1", CurrentUser.userName);
        assertEquals(86, CurrentUser.mobilecode);
        int bound = CurrentUser.userID;

        // the same WeChat account again: bound now, so it signs in at once
        CurrentUser.logout();
        WXEntryActivity again = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(auth("c1"))).setup().get();
        await(again::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(bound, CurrentUser.userID);
    }

    @Test
    public void shareReplyClosesTheEntryScreen() {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // Only create() runs, which is enough: a share reply is handled and the screen finished
        // during onCreate.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp)).create().get();
        assertTrue(entry.isFinishing());
    }
}
