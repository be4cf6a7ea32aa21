package com.cyrator.timeeggs.galaxy.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.UserCitylineEarthActivity;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.ShareUtil;
import com.cyrator.timeeggs.galaxy.wxapi.WechatAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The share panel and the system share chooser, with links built from the API server setting. */
public class ShareTest extends ServerTest {

    @After
    public void release() {
        WechatAPI.unRegisterApp();
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** A user who has an egg, as the cards hand it to the earth page. */
    static JTUser userWithEarth(String mobile) throws Exception {
        int id = signupAndLogin(mobile);
        JTTimeegg egg = new JTTimeegg();
        egg.setTitle("bund");
        egg.setTg_time("2018-09-14");
        egg.setLatitude("39.9");
        egg.setLongitude("116.4");
        egg.setCity("北京市");
        egg.setCountry("中国");
        egg.setPublic(true);
        assertTrue(run(new TimeeggBL.CreateTimeEggTask(egg)).success);
        JTUser user = new JTUser(id, CurrentUser.userName, "");
        user.setAccesstoken(run(new UserBL.GetUserAccessTokenTask(id)).data.getString("access_token"));
        return user;
    }

    @Test
    public void earthPageSharesItsLinkThroughTheWrapperTheHomePathRegisters() throws Exception {
        JTUser user = userWithEarth("13900000201");
        // the Home path registers wxapi.WechatAPI (MainActivityHelper); here WeChat answers that it is
        // installed, and the SDK still handles the request it is sent
        IWXAPI sdk = WechatAPI.registerApp(null);
        List<BaseReq> sent = new ArrayList<>();
        IWXAPI wechat = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("isWXAppInstalled")) return true;
                    if (method.getName().equals("sendReq")) sent.add((BaseReq) args[0]);
                    return method.invoke(sdk, args);
                });
        Field handle = WechatAPI.class.getDeclaredField("mAPI");
        handle.setAccessible(true);
        handle.set(null, wechat);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserCitylineEarthActivity.startActivity(host, user);
        Intent intent = shadowOf(host).getNextStartedActivity();
        UserCitylineEarthActivity earth = Robolectric.buildActivity(UserCitylineEarthActivity.class, intent).setup().get();
        View panel = (View) earth.findViewById(R.id.action_view).getParent();
        assertEquals(View.GONE, panel.getVisibility());

        shadowOf(earth).clickMenuItem(R.id.nav_share_usercitylineearth);
        assertEquals(View.VISIBLE, panel.getVisibility());
        View toChat = earth.findViewById(R.id.btn_shareto_wx);
        assertEquals(View.VISIBLE, toChat.getVisibility());
        toChat.performClick();

        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, sent.size());
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        String link = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
        assertEquals(GalaxyApplication.getAPIServerURL() + "teg/timeeggs/cityline-share?access_token="
                + user.getAccesstoken(), link);
        assertTrue(req.message.thumbData.length > 0);
        assertTrue(req.message.title.contains(user.getUsername()));
        // the link is a page of the server
        assertTrue(get(link).contains("北京市"));
    }

    @Test
    public void systemChooserSharesTheEggLink() throws Exception {
        signupAndLogin("13900000202");
        JTTimeegg egg = new JTTimeegg();
        egg.setTitle("a shared egg");
        egg.setTg_time("2018-09-14");
        egg.setLatitude("31.23");
        egg.setLongitude("121.47");
        egg.setCity("上海市");
        egg.setPublic(true);
        String token = run(new TimeeggBL.CreateTimeEggTask(egg)).data.getString("access_token");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        ShareUtil.toShareATimeeggLink(screen, token);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(GalaxyApplication.getAPIServerURL() + "teg/timeeggs/wechat-share?token=" + token, link);
        assertTrue(get(link).contains("a shared egg"));
    }
}
