/*
 * Share helpers for a time egg: they build share-page URLs on the API server and hand a text link
 * to other apps through Android's ACTION_SEND chooser. toShareATimeeggLink is the public path: it
 * builds the wechat-share URL from a token and passes it to toShareText with a localized chooser
 * title. toSharee narrows the chooser to targets whose package names contain fixed strings, and
 * enableShare only reports WechatAPI.isWeChatInstalled(). No state is kept between calls.
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.wxapi.WechatAPI;

import java.util.ArrayList;
import java.util.List;

public class ShareUtil {

    public static boolean enableShare(){
        return WechatAPI.isWeChatInstalled();
    }

    public static String getAPIServerShareUserEarthURL(String tegToken) {
        // The token is appended as is, so it must already be URL-safe; this page takes it as
        // access_token, while the wechat-share page below takes it as token.
        String url = GalaxyApplication.getAPIServerURL() + "teg/timeeggs/cityline-share?access_token=" + tegToken;
        return url;
    }

    public static String getAPIServerShareTEGURL(String tegToken) {
        String url = GalaxyApplication.getAPIServerURL() + "teg/timeeggs/wechat-share?token=" + tegToken;
        return url;
    }

    public static void toShareATimeeggLink(Activity activity, String tegToken){
        String h5URL = ShareUtil.getAPIServerShareTEGURL(tegToken);

        String actionTitle= activity.getResources().getString(
                R.string.action_sharelinkto_long);
        toShareText(activity, h5URL, actionTitle);
    }

    private static void toShareText(Activity activity, String value, String actionTitle){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, value);
        shareIntent.setType("text/plain");

        // createChooser makes the system show its app picker with actionTitle as the heading, even
        // when a default app for plain text is set.
        activity.startActivity(Intent.createChooser(shareIntent, actionTitle));
    }

    private static void toSharee(Activity activity, String value, String actionTitle){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, value);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Asks which installed activities accept the generic plain-text send, then builds one
        // explicit intent per kept target, so each intent opens that exact activity.
        List<ResolveInfo> resInfo = activity.getPackageManager()
                .queryIntentActivities(sendIntent, 0);
        ArrayList<Intent> targetIntents = new ArrayList<Intent>();
        for (ResolveInfo resolveInfo : resInfo) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            // only QQ and WeChat targets are offered
            if (!(activityInfo.packageName.contains("com.tencent.mobileqq") || activityInfo.packageName.contains("com.tencent.mm"))) {
                continue;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(activityInfo.packageName);
            intent.putExtra(Intent.EXTRA_TEXT, value);
            intent.setClassName(activityInfo.packageName, activityInfo.name);
            targetIntents.add(intent);
        }

        // The first kept target becomes the chooser's main intent and the rest are added through
        // EXTRA_INITIAL_INTENTS, so the picker lists only these targets.
        Intent chooser = Intent.createChooser(targetIntents.remove(0), actionTitle);

        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetIntents.toArray(new Parcelable[]{}));
        activity.startActivity(chooser);
    }

    private static void toShare2(Activity activity, String value){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "bbbb");
        shareIntent.setType("text/plain");

        //set the title display on android share dialog
        String strTitle= activity.getResources().getString(
                R.string.action_sharelinkto_long);
        activity.startActivity(Intent.createChooser(shareIntent, strTitle));
    }

    public static void xxxtoShare(Activity activity, String value) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, value);
        sendIntent.setType("text/plain");
        // Same plain-text chooser as toShareText, but with a fixed English title instead of a
        // string resource.
        activity.startActivity(Intent.createChooser(sendIntent, "Share to..."));
    }
}
