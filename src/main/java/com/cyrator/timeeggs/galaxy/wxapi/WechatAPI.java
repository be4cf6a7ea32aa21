/*
 * Wraps the WeChat Open SDK behind static methods that share one IWXAPI handle, used for login and
 * for sharing web pages. registerApp creates and registers that handle, and every other call
 * relies on it, so it must run before sharing or login; unRegisterApp releases it. The two share
 * methods build a link, title, description and cover URL from a user or a time egg, then pass them
 * to doShare. doShare sends the request right away with the app logo as thumbnail, or sends it
 * later from a Glide callback once the cover has loaded.
 */
package com.cyrator.timeeggs.galaxy.wxapi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.GlideApp;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.ShareUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;

public class WechatAPI {
    private static final String TAG      = "WechatAPI";
    /**
     * Passed to MediaUtil.getOSSCMD as the size of the thumbnail requested for the cover image.
     */
    private static final int    THUMB_SIZE = 90;
    /**
     * Null until registerApp runs and again after unRegisterApp; isWeChatInstalled and
     * loginByWechat return early while it is null, but doShare and testShare call it directly.
     */
    private static IWXAPI mAPI;

    public WechatAPI() {
    }

    /**
     * Only the first call creates the handle, so later calls return it unchanged and ignore their
     * context; a null context falls back to the application context.
     */
    public static IWXAPI registerApp(@Nullable Context context) {
        Log.d(TAG, "registerApp: ");
        if (mAPI != null) {
            return mAPI;
        }

        context = context == null ? GalaxyApplication.getContext() : context;
        mAPI = WXAPIFactory.createWXAPI(context, GalaxyApplication.getWechatAppid(), true);
        mAPI.registerApp(GalaxyApplication.getWechatAppid());
        return mAPI;
    }

    /**
     * Clearing the field lets a later registerApp create and register a fresh handle.
     */
    public static void unRegisterApp() {
        Log.d(TAG, "unRegisterApp: ");
        if (mAPI == null) {
            return;
        }
        mAPI.unregisterApp();
        mAPI = null;
    }

    public static boolean isWeChatInstalled() {
        if (mAPI == null) {
            return false;
        }
        return mAPI.isWXAppInstalled();
    }

    /**
     * Keeps at most three names and marks any cut with "...": ["A","B","C","D"] gives "A,B,C...",
     * while ["A","B","C"] gives "A,B,C" and an empty list gives "".
     */
    private static String getCityNames(List<String> cityNames) {
        //合并城市列表
        String tmpCityNames = "";
        for (int i = 0; i < cityNames.size(); i++) {
            if (i > 0) {
                tmpCityNames += ",";
            }
            tmpCityNames += cityNames.get(i);
            if (i == 2 && cityNames.size() > 3) {
                tmpCityNames += "...";
                break;
            }
        }
        return tmpCityNames;
    }

    /**
     * Fills the earth share title and description from format strings with the username, the city
     * count and the shortened city list, and uses the avatar as cover.
     */
    public static void shareUserEarthH5(JTUser user, int scence) {
        if (user == null) {
            return;
        }

        String earthPageURL = ShareUtil.getAPIServerShareUserEarthURL(user.getAccesstoken());
        String title = String.format(GalaxyApplication.getContext().getString(R.string.message_share_earth_defaulttitle), user.getUsername());
        int cityCount = user.getCityCount();
        String cityNames = getCityNames(user.getCityNameList());
        String description = String.format(GalaxyApplication.getContext().getString(R.string.message_share_earth_defaultdesc),
                user.getUsername(),
                cityCount,
                cityNames);
        String coverURL = user.getUseravart();


        // A missing avatar, or the literal text "null", becomes empty so that doShare uses the
        // logo thumbnail.
        if (coverURL == null) {
            coverURL = "";
        }
        if (coverURL.equalsIgnoreCase("null")) {
            coverURL = "";
        }

        Log.d(TAG, "shareUserEarthH5: title:" + title);
        Log.d(TAG, "shareUserEarthH5: desc:" + description);
        Log.d(TAG, "shareUserEarthH5: coverURL:" + coverURL);

        doShare(earthPageURL, title, description, coverURL, scence);

    }


    /**
     * The title comes from the egg's own title if it has one, otherwise from title_from_intent,
     * otherwise from the username. For example, an empty egg title with "Trip" passed in gives
     * "Trip".
     */
    public static void shareTEGH5(JTTimeegg teg, int scence, String title_from_intent) {
        if (teg == null) {
            return;
        }

        String egPageURL = ShareUtil.getAPIServerShareTEGURL(teg.getAccess_token());
        String title = teg.getTitle();
        if (!TextUtils.isEmpty(title)) {
            title_from_intent = title; //use online backend first
        }


        if (TextUtils.isEmpty(title_from_intent)) {
            title = teg.getUsername();
        } else {
            title = title_from_intent;
        }


        String coverURL = "";
        String desc = "";
        // The cover is the first bag's photo, falling back to its video; with no first bag it
        // stays empty.
        JTTimebag firstBag = teg.getFirstBag();
        if (firstBag != null) {
            coverURL = firstBag.getCoverPhoto();
            if (TextUtils.isEmpty(coverURL)) {
                coverURL = firstBag.getCoverVideo();
            }
        }

        // The description falls back from location, to the first bag's content, to the title, so
        // it ends up empty only when the title is empty too.
        desc = teg.getLocation();

        if (TextUtils.isEmpty(desc) && firstBag != null) {
            desc = firstBag.getContent();
        }

        if (TextUtils.isEmpty(desc)) {
            desc = title;
        }


        Log.d(TAG, "shareTEGH5: title:" + title);
        Log.d(TAG, "shareTEGH5: desc:" + desc);
        Log.d(TAG, "shareTEGH5: coverURL:" + coverURL);

        doShare(egPageURL, title, desc, coverURL, scence);
    }


    /**
     * Each path calls sendReq exactly once: right away when there is no cover, otherwise in
     * whichever Glide callback fires.
     */
    private static void doShare(final String linkURL, final String title, final String description, String coverURL, final int scence) {
        final WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = linkURL;

        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = WechatAPI.buildTransaction("webpage");
        req.message = msg;
        req.scene = scence;

        if (TextUtils.isEmpty(coverURL)) {
            msg.thumbData = MediaUtil.drawableToByteArray(GalaxyApplication.getContext().getDrawable(R.drawable.logo));
            mAPI.sendReq(req);


        } else {
            //Build Image thumbnails for share
            String cmd = MediaUtil.getOSSCMD(coverURL, THUMB_SIZE, TextUtils.isEmpty(coverURL) || Util.isImageURL(coverURL) ? "image" : "video");
            // Keeps the URL as it was before the suffix is added, for the failure log.
            final String originURL = coverURL;
            coverURL += cmd;

            GlideApp.with(GalaxyApplication.getContext())
                    .load(coverURL)
                    .into(new SimpleTarget<Drawable>() {

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            Log.e(TAG, "onLoadFailed: " + originURL);
                            // On a failed load the share still goes out, with the logo as its
                            // thumbnail.
                            msg.thumbData = MediaUtil.drawableToByteArray(GalaxyApplication.getContext().getDrawable(R.drawable.logo));
                            mAPI.sendReq(req);


                        }

                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            msg.thumbData = MediaUtil.drawableToByteArray(resource);
                            req.message = msg;
                            mAPI.sendReq(req);


                        }
                    });


        }


    }


    /**
     * Sends a fixed text message to a chat session after checking that WeChat is installed.
     */
    private static void testShare() {
        Log.d(TAG, "testShare:" + mAPI.getWXAppSupportAPI());
        if (!mAPI.isWXAppInstalled()) {
            Log.d(TAG, "isWXAppInstalled:false");
            return;
        }

        WXTextObject textObject = new WXTextObject();
        textObject.text = "test from timeeggs";

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObject;
        msg.description = "test from timeeggs";

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        mAPI.sendReq(req);
    }


    /**
     * Tags the request with its type followed by the current milliseconds, for example "webpage"
     * plus those digits; with a null type only the milliseconds are used.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * Asks WeChat for user-info authorization, using the current timestamp as the state value;
     * does nothing if registerApp has not run.
     */
    public static void loginByWechat() {
        Log.d(TAG, "loginByWechat: ");
        if (mAPI == null) {
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "" + DateUtil.getTimestamp();
        mAPI.sendReq(req);
    }


}
