/*
 * Turns a user's city map or a time egg into a WeChat webpage message and sends it through a
 * static IWXAPI handle. shareUserEarthH5 and shareTEGH5 collect a page URL from ShareUtil, a
 * title, a description and a cover image URL, each with fallbacks, and then call doShare. doShare
 * builds the request, reloads mAPI from the wxapi wrapper and sends either at once or after Glide
 * has loaded a thumbnail. mAPI is static state shared by all of these methods and by registerApp
 * and unRegisterApp.
 */
package com.cyrator.timeeggs.galaxy.sharetosns;

import android.app.Activity;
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
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.ShareUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.List;

/**
 * Static wrapper around one shared IWXAPI instance: the handle of wxapi.WechatAPI, which callers
 * should use. registerApp, unRegisterApp, isWeChatInstalled and doShare hand on to it, so a
 * registration made through either wrapper serves both.
 */
public class WechatAPI {

    private final static String TAG = "WechatAPI";

    // IWXAPI 是第三方app和微信通信的openapi接口
    private static IWXAPI mAPI;
    private static final int THUMB_SIZE = 90;

    /**
     * Creates and registers only once (in wxapi.WechatAPI). Later calls keep the first instance
     * until unRegisterApp clears it.
     */
    public static void registerApp(Activity activity) {
        // Keeps the handle returned by the wxapi wrapper; doShare replaces it again on each share.
        mAPI = com.cyrator.timeeggs.galaxy.wxapi.WechatAPI.registerApp(activity);
    }

    public static void unRegisterApp() {
        com.cyrator.timeeggs.galaxy.wxapi.WechatAPI.unRegisterApp();
        // Cleared here; doShare fetches a handle again before it sends.
        mAPI = null;
    }

    /**
     * Reports false before either wrapper's registerApp, so share buttons built earlier stay
     * hidden.
     */
    public static boolean isWeChatInstalled() {
        return com.cyrator.timeeggs.galaxy.wxapi.WechatAPI.isWeChatInstalled();
    }

    /**
     * Joins up to three names with commas. Example: ["A","B","C","D"] gives "A,B,C...", exactly
     * three gives "A,B,C", and an empty list gives an empty string.
     */
    private static String getCityNames(List<String> cityList) {
        String citynames = "";
        for (int i = 0; i < cityList.size(); i++) {
            if (i > 0) {
                citynames += ",";
            }
            citynames += cityList.get(i);
            // Checked after the third name is appended, so at most three names appear, with "..."
            // only when more exist.
            if (i == 2 && cityList.size() > 3) {
                citynames += "...";
                break;
            }

        }
        return citynames;
    }

    /**
     * Does nothing for a null user. Both format strings come from resources: the title takes the
     * username, and the description takes username, city count and joined city names in that
     * order, so the resource placeholders must match those types and that order.
     */
    public static void shareUserEarthH5(JTUser user, int scene) {
        if (user != null) {
            String token = user.getAccesstoken();
            String h5 = ShareUtil.getAPIServerShareUserEarthURL(token);
            String strFormat_title = GalaxyApplication.getContext().getString(R.string.message_share_earth_defaulttitle);
            String title = String.format(strFormat_title, user.getUsername());
            int cityCount = user.getCityCount();
            String cityName = getCityNames(user.getCityNameList());
            String strFormat = GalaxyApplication.getContext().getString(R.string.message_share_earth_defaultdesc);
            String desc = String.format(strFormat, user.getUsername(), cityCount, cityName);

            String coverURL = user.getUseravart();
            if (coverURL == null) {
                coverURL = "";
            }
            // The literal text "null", in any letter case, is treated like a missing avatar, so
            // doShare sends without a thumbnail.
            if (coverURL.equalsIgnoreCase("null")) {
                coverURL = "";
            }

            Log.d(TAG, "shareUserEarthH5: title:" + title);
            Log.d(TAG, "shareUserEarthH5: desc:" + desc);
            Log.d(TAG, "shareUserEarthH5: coverURL:" + coverURL);
            doShare(h5, title, desc, coverURL, scene);
        }
    }

    /**
     * Does nothing for a null egg. The title falls back from the egg's own title to defaultTitle
     * and then to the username; for example, an empty title and an empty defaultTitle give the
     * username.
     */
    public static void shareTEGH5(JTTimeegg timeegg, int scene, String defaultTitle) {
        if (timeegg != null) {
            String token = timeegg.getAccess_token();
            String h5 = ShareUtil.getAPIServerShareTEGURL(token);
            String title = timeegg.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = defaultTitle;
            }
            if (TextUtils.isEmpty(title)) {
                title = timeegg.getUsername();
            }

            // The description falls back from the location to the first bag's content, when a
            // first bag exists, and then to the chosen title, so it is never empty unless the
            // title is.
            String desc = timeegg.getLocation();
            if (TextUtils.isEmpty(desc)) {
                JTTimebag timebag = timeegg.getFirstBag();
                if (timebag != null) {
                    desc = timebag.getContent();
                }
            }
            if (TextUtils.isEmpty(desc)) {
                desc = title;
            }
            // A null or empty cover URL leads doShare to send without a thumbnail.
            String coverURL = timeegg.getCoverURL();
            Log.d(TAG, "shareTEGH5: title:" + title);
            Log.d(TAG, "shareTEGH5: desc:" + desc);
            Log.d(TAG, "shareTEGH5: coverURL:" + coverURL);
            doShare(h5, title, desc, coverURL, scene);
        }
    }

    /**
     * With no image URL the request is sent at once without thumbData. Otherwise the URL gets a
     * suffix from MediaUtil sized by THUMB_SIZE (90), and the request is sent later from Glide's
     * ready callback, after the thumbnail bytes are attached, or from its failure callback without
     * them.
     */
    private static void doShare(String webpageUrl, String title, String description, final String imageURL, final int secne) {

        WXWebpageObject webpage = new WXWebpageObject();
        // The webpage object carries only the URL; the title and description go on the message.
        webpage.webpageUrl = webpageUrl;
        // msg and req are final so the Glide callbacks can complete and send them later, after
        // this method has returned.
        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "webpage" followed by the current time in milliseconds.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = secne;
        mAPI = com.cyrator.timeeggs.galaxy.wxapi.WechatAPI.registerApp(null);

        if (TextUtils.isEmpty(imageURL)) {
            // With no image, the request is sent synchronously within this call.
            mAPI.sendReq(req);
        } else {
            String loadImageURL = imageURL + MediaUtil.getOSSCMD(imageURL, THUMB_SIZE);
            GlideApp.with(GalaxyApplication.getContext())
                    .load(loadImageURL)
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource,
                                                    Transition<? super Drawable> transition) {
                            // The same req built above is sent, so its title, scene and
                            // transaction stay unchanged; only the thumbnail bytes are added.
                            byte[] thumbData = MediaUtil.drawableToByteArray(resource);
                            msg.thumbData = thumbData;
                            req.message = msg;
                            mAPI.sendReq(req);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            // Logs the original URL, not the one with the size suffix that was
                            // actually loaded.
                            Log.d(TAG, "onLoadFailed: " + imageURL);
                            mAPI.sendReq(req);
                        }
                    });
        }
    }

    /**
     * Logs the supported API level and, when WeChat is installed, sends a fixed text message to
     * the chat scene through mAPI as last stored.
     */
    private static void testShare() {
        Log.d(TAG, "testShare:" + mAPI.getWXAppSupportAPI() + "");
        if (!mAPI.isWXAppInstalled()) {
            Log.d(TAG, "isWXAppInstalled:false");
        } else {
            // 初始化一个WXTextObject对象
            WXTextObject textObj = new WXTextObject();
            textObj.text = "test from timeeggs";

            // 用WXTextObject对象初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            // 发送文本类型的消息时，title字段不起作用
            msg.description = "test from timeeggs";

            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("text");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;

            // 调用api接口，发送数据到微信
            mAPI.sendReq(req);
        }
    }

    private static String buildTransaction(final String type) {
        // A null type gives just the millisecond count; doShare passes "webpage" and testShare
        // passes "text".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
