/*
 * Checks the ways an egg or a user's earth page is shared. Each link is built from
 * GalaxyApplication's API server URL and then fetched from the server to confirm it serves the egg
 * or city. weChatInstalled replaces the static handle inside WechatAPI with a proxy that reports
 * WeChat as installed and records each request the app sends. The detail screen, a card on
 * Home2Activity's me tab and the earth page each open their share panel and send one web page to a
 * chat. ShareUtil's link goes through the system chooser instead.
 */
package com.cyrator.timeeggs.galaxy.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.home.Home2Activity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.UserCitylineEarthActivity;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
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
import org.robolectric.shadows.ShadowPopupMenu;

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

    /**
     * weChatInstalled replaces WechatAPI's static handle, so it is unregistered after each test to
     * keep it from reaching the next.
     */
    @After
    public void release() {
        WechatAPI.unRegisterApp();
    }

    /**
     * Reads the whole response body as UTF-8 text, and try-with-resources closes the stream even
     * when an assertion fails.
     */
    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** A user who has an egg, as the cards hand it to the earth page. */
    static JTUser userWithEarth(String mobile) throws Exception {
        // Logs the new user in, so the egg below is created as that user.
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
        // The JTUser is built locally with the logged-in name and an empty third argument. Only
        // its id, name and token matter here.
        JTUser user = new JTUser(id, CurrentUser.userName, "");
        // The server's access token for the user, which the cityline links carry.
        user.setAccesstoken(run(new UserBL.GetUserAccessTokenTask(id)).data.getString("access_token"));
        return user;
    }

    /**
     * The Home path registers wxapi.WechatAPI (MainActivityHelper); here WeChat answers that it is
     * installed, and the SDK still handles the requests it is sent, which are returned.
     */
    static List<BaseReq> weChatInstalled() throws Exception {
        // Registered with a null context. The returned SDK object answers every call the proxy
        // passes on.
        IWXAPI sdk = WechatAPI.registerApp(null);
        List<BaseReq> sent = new ArrayList<>();
        // The proxy answers isWXAppInstalled with true directly. It records each sendReq and then
        // passes it on, and it passes every other call to the SDK unchanged.
        IWXAPI wechat = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("isWXAppInstalled")) return true;
                    if (method.getName().equals("sendReq")) sent.add((BaseReq) args[0]);
                    return method.invoke(sdk, args);
                });
        // mAPI is static, so the reflective set below takes null as its target. App code that goes
        // through WechatAPI then reaches the proxy.
        Field handle = WechatAPI.class.getDeclaredField("mAPI");
        handle.setAccessible(true);
        handle.set(null, wechat);
        // The list starts empty and fills as the app sends requests.
        return sent;
    }

    /** The link of the one web page sent to a WeChat chat. */
    static String sentLink(List<BaseReq> sent) {
        // Exactly one request must have been sent, and it must go to a single chat
        // (WXSceneSession), not to the timeline.
        assertEquals(1, sent.size());
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        return ((WXWebpageObject) req.message.mediaObject).webpageUrl;
    }

    @Test
    public void eggDetailSharesTheEggsPageToWeChat() throws Exception {
        signupAndLogin("13900000203");
        // shanghaiEgg is ServerTest's egg, and its token names the egg's share page.
        String token = run(new TimeeggBL.CreateTimeEggTask(shanghaiEgg("shared from detail", true))).data.getString("access_token");
        List<BaseReq> sent = weChatInstalled();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TEGDetailActivity.startActivity(host, token);
        TEGDetailActivity detail = Robolectric.buildActivity(TEGDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        View share = detail.findViewById(R.id.btn_shareTEG);
        // The share button appears only once the egg has loaded.
        await(() -> share.getVisibility() == View.VISIBLE);
        // The share panel is the parent of action_view and starts hidden.
        View panel = (View) detail.findViewById(R.id.action_view).getParent();
        assertEquals(View.GONE, panel.getVisibility());

        share.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Sending to chat closes the panel again.
        detail.findViewById(R.id.btn_shareto_wx).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(GalaxyApplication.getAPIServerURL() + "teg/timeeggs/wechat-share?token=" + token, sentLink(sent));
        assertTrue(get(sentLink(sent)).contains("shared from detail"));
    }

    @Test
    public void anEggCardOfTheMeTabSharesTheEggsPageToWeChat() throws Exception {
        signupAndLogin("13900000204");
        String token = run(new TimeeggBL.CreateTimeEggTask(shanghaiEgg("shared from a card", true))).data.getString("access_token");
        List<BaseReq> sent = weChatInstalled();
        CurrentDataInfo.setSplashPlayed("KEY_SPLASH_2018914");
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        home.findViewById(R.id.navigation_me).performClick();
        // The me fragment and its view are created after the tab click, so both are awaited.
        await(() -> home.getSupportFragmentManager().findFragmentByTag("me") != null
                && home.getSupportFragmentManager().findFragmentByTag("me").getView() != null);
        View me = home.getSupportFragmentManager().findFragmentByTag("me").getView();
        RecyclerView cards = me.findViewById(R.id.timeegg_list_view_recycler);
        // A card counts as ready once its action area has a long-click listener.
        await(() -> firstAction(cards) != null && firstAction(cards).hasOnLongClickListeners());

        // a long press on the card offers its actions; "share" opens the panel over the tab
        firstAction(cards).performLongClick();
        PopupMenu actions = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric does not show the popup, so the listener is called directly with item id 1,
        // the share action.
        shadowOf(actions).getOnMenuItemClickListener().onMenuItemClick(actions.getMenu().findItem(1));
        // The panel's buttons appear in the tab's view only after the share action.
        await(() -> me.findViewById(R.id.btn_shareto_wx) != null);
        assertEquals(View.VISIBLE, ((View) me.findViewById(R.id.action_view).getParent()).getVisibility());
        me.findViewById(R.id.btn_shareto_wx).performClick();
        assertEquals(GalaxyApplication.getAPIServerURL() + "teg/timeeggs/wechat-share?token=" + token, sentLink(sent));
        assertTrue(get(sentLink(sent)).contains("shared from a card"));
    }

    /** The action area of the card for the only egg, once its bags are loaded. */
    static View firstAction(RecyclerView cards) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            View action = cards.getChildAt(i).findViewById(R.id.view_action);
            if (action != null) return action;
        }
        return null;
    }

    @Test
    public void earthPageSharesItsLinkThroughTheWrapperTheHomePathRegisters() throws Exception {
        JTUser user = userWithEarth("13900000201");
        List<BaseReq> sent = weChatInstalled();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserCitylineEarthActivity.startActivity(host, user);
        Intent intent = shadowOf(host).getNextStartedActivity();
        UserCitylineEarthActivity earth = Robolectric.buildActivity(UserCitylineEarthActivity.class, intent).setup().get();
        // On the earth page, the share panel is the parent of action_view and starts hidden.
        View panel = (View) earth.findViewById(R.id.action_view).getParent();
        assertEquals(View.GONE, panel.getVisibility());

        // The toolbar's share item opens the panel.
        shadowOf(earth).clickMenuItem(R.id.nav_share_usercitylineearth);
        assertEquals(View.VISIBLE, panel.getVisibility());
        View toChat = earth.findViewById(R.id.btn_shareto_wx);
        assertEquals(View.VISIBLE, toChat.getVisibility());
        toChat.performClick();

        // Sending closes the panel, and the one recorded request is then examined.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, sent.size());
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        String link = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
        // The shared link is the cityline share link alone, without the preview's mode and zoom.
        assertEquals(GalaxyApplication.getAPIServerURL() + "teg/timeeggs/cityline-share?access_token="
                + user.getAccesstoken(), link);
        // A non-empty thumbnail is attached to the message.
        assertTrue(req.message.thumbData.length > 0);
        // The title names the user.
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

        // The link is handed to the system share chooser instead of WeChat, so no proxy is
        // installed in this test.
        ShareUtil.toShareATimeeggLink(screen, token);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND Intent, which carries the link as EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        // It is the same wechat-share link that the WeChat path sends.
        assertEquals(GalaxyApplication.getAPIServerURL() + "teg/timeeggs/wechat-share?token=" + token, link);
        assertTrue(get(link).contains("a shared egg"));
    }
}
