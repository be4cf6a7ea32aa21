/*
 * Builds and posts Android system notifications for chat messages, offline-message summaries,
 * server messages, nearby time-egg entries and debug events, and each one opens a different screen
 * when tapped. Every entry point first makes sure its notification channels exist, because Android
 * O and later require a channel for each notification. It then fills a NotificationCompat.Builder
 * and posts it through NotificationManager. When a nearby notification has an image URL, Glide
 * loads the image asynchronously and the notification is posted only from the load callback,
 * whether the load succeeds or fails; a chat notification is posted at once and again with the
 * sender's photo once it loads. The tag and ID chosen for each kind decide which earlier
 * notification a new one replaces.
 */
package com.cyrator.timeeggs.galaxy.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.GlideApp;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.home.HomeActivity;
import com.cyrator.timeeggs.galaxy.mattmsg.IMChatActivity;
import com.cyrator.timeeggs.galaxy.mattmsg.IMUserListActivity;
import com.cyrator.timeeggs.galaxy.mattmsg.MQTTMessage;
import com.cyrator.timeeggs.galaxy.timeegg.ShareReceiveActivity;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.HashSet;
import java.util.Set;

public class JTNotificationHandler {
    private static final String TAG = "JTNotificationHandler";

    /**
     * to cancel the notification
     *
     * @param strTag
     * @param NID
     */
    public static void cancelNotification(String strTag, int NID) {
        // Tag and ID must match those used when posting; for example, TAG_USERIM with the sender's
        // user ID removes that sender's chat notification.
        NotificationManager mNotificationManager = (NotificationManager) GalaxyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(strTag, NID);
        if (TAG_USERIM.equals(strTag)) {
            sShownIMUsers.remove(NID);
        }
    }

    /**
     * Senders whose chat notification is posted and not yet cancelled through cancelNotification;
     * a sender's photo that loads later is only added to a notification still in this set.
     */
    private static final Set<Integer> sShownIMUsers = new HashSet<>();


    /**
     * Public entry point: it shows nothing for a count below one. For a count of 3, the title
     * becomes the message_getofflinemsg format filled with 3.
     */
    public static void doNotifyIMMsgOfflineMsg(int nLen) {
        if (nLen < 1) {
            return;
        }
        doNotifyIMMsgOfflineMsg(nLen, null, null);
    }

    /**
     * A null title is replaced by the formatted count and null content becomes empty. The notice
     * is always posted untagged under NID_OFFLINEMSG, so each offline summary replaces the one
     * before it.
     */
    private static void doNotifyIMMsgOfflineMsg(int nLen, String strTitle, String strContent) {
        Log.d(TAG, "doNotifyIMMsgOfflineMsg:");
        initChannel();
        Intent intent = IMUserListActivity.getStartIntent();
        PendingIntent pendingIntent = PendingIntent.getActivity(GalaxyApplication.getContext(), 0, intent, 0);
        if (strTitle == null) {
            strTitle = String.format(GalaxyApplication.getContext().getString(R.string.message_getofflinemsg), nLen);
        }
        if (strContent == null) {
            strContent = "";
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(GalaxyApplication.getContext(), NOTIFI_CHANNELID_IMMESSAGE)
                .setContentTitle(strTitle).setContentText(strContent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.logo)
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) GalaxyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NID_OFFLINEMSG, builder.build());

    }

    //全局聊天标签
    public static final String TAG_USERIM = "TAG_USERIM";

    public static void doNotifyIMMsg(final MQTTMessage mqttMessage) {
        if (mqttMessage == null) {
            return;
        }
        Log.d(TAG, "doNotifyIMMsg:");
        initChannel();
        final JTUser strFromUser = mqttMessage.getFromUser();
        Log.d(TAG, "doNotifyIMMsg: user:" + strFromUser.getUsername());
        Intent intent = IMChatActivity.getStartIntent(strFromUser);
        // The sender's user ID is the request code, which gives each sender a distinct
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with those of the newest
        // intent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(GalaxyApplication.getContext(), strFromUser.getUser_id(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Notification ID and tag together give one slot per sender, so a new message from the
        // same sender replaces that sender's previous notification.
        final int USER_ID = mqttMessage.getFromUserid();
        final String strTitle = mqttMessage.getFromUsername();
        String strContent = mqttMessage.getMsgContent();
        final String userImg = mqttMessage.getFromUserphoto();

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(GalaxyApplication.getContext(), NOTIFI_CHANNELID_IMMESSAGE)
                .setContentTitle(strTitle).setContentText(strContent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.logo)
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);

        String strUserImageURL = null;
        // Null, empty and the literal text "null" all count as having no photo. Otherwise the URL
        // gets the suffix that MediaUtil.getOSSCMD returns for it with 90 and an empty string.
        if (userImg != null && !TextUtils.isEmpty(userImg) && !userImg.equalsIgnoreCase("null")) {
            strUserImageURL = userImg + MediaUtil.getOSSCMD(userImg, 90, "");
        }

        // The notification is posted at once, without a large icon, so an open chat with the
        // sender can cancel it when the message broadcast arrives.
        NotificationManager mNotificationManager = (NotificationManager) GalaxyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(TAG_USERIM, USER_ID, notificationBuilder.build());//This id is strUserID the same as notification.
        sShownIMUsers.add(USER_ID);
        if (!TextUtils.isEmpty(strUserImageURL)) {
            Log.d(TAG, "doNotifyIMMsg: userImg:" + strUserImageURL);
            // The avatar is cropped to a circle. Once it loads, the notification is posted again
            // with it as the large icon, unless the chat has cancelled it meanwhile; after a
            // failed load the notification stays as posted.
            GlideApp.with(GalaxyApplication.getContext()).load(strUserImageURL).circleCrop().
                    placeholder(R.drawable.avart_default).
                    into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            Log.d(TAG, "onResourceReady: ");
                            if (!sShownIMUsers.contains(USER_ID)) {
                                return;
                            }
                            Bitmap bitmap = MediaUtil.drawableToBitmap(resource);
                            notificationBuilder.setLargeIcon(bitmap);
                            NotificationManager mNotificationManager = (NotificationManager) GalaxyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.notify(TAG_USERIM, USER_ID, notificationBuilder.build());
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            Log.e(TAG, "onLoadFailed: ");
                        }
                    });

        }
    }

    /**
     * Untagged ID for the offline summary. Server and nearby notices are also posted untagged with
     * IDs chosen by their callers, so any of them using 3 would share this slot.
     */
    private static final int NID_OFFLINEMSG = 3;

    /**
     * A title equal to the fixed offline-message text, ignoring case, is posted as the offline
     * summary with the caller's title and text; the count 0 passed along is never formatted
     * because the title is non-null. Any other title goes to the server-message channel under the
     * caller's nid and opens HomeActivity.
     */
    public static void doNotifyServerMsg(int nid, String strTitle, String strMsg) {
        Log.d(TAG, "doNotifyServerMsg: ");
        if (strTitle.equalsIgnoreCase("收到离线信息")) {
            doNotifyIMMsgOfflineMsg(0, strTitle, strMsg);
        } else {
            doNotifyCommon(NOTIFI_CHANNELID_SEVERMESSAGE, nid, strTitle, strMsg);
        }
    }

    /**
     * initChannel creates the first three IDs and initChannel_4_test creates FORTEST; the
     * INTENTSERVICE ID is not created by this class.
     */
    public static final String NOTIFI_CHANNELID_SEVERMESSAGE = "NOTIFI.CHANNELID.SEVERMESSAGE";
    public static final String NOTIFI_CHANNELID_LOCNEARBY = "NOTIFI.CHANNELID.LOCALNEARBY";
    public static final String NOTIFI_CHANNELID_IMMESSAGE = "NOTIFI.CHANNELID.IMMESSAGE";
    public static final String NOTIFI_CHANNELID_INTENTSERVICE = "NOTIFI_CHANNELID_INTENTSERVICE";


    /**
     * The fixed ID 2 means each new-egg notice replaces the previous one; the text joins the user
     * name with the egg title.
     */
    public static void doNotifyNewTEGS(String strUserName, String strTitle) {
        Log.d(TAG, "doNotifyNewTEGS: ");
        // The FORTEST channel must exist before doNotifyCommon posts to it, and doNotifyCommon
        // itself creates only the three regular channels.
        initChannel_4_test();
        final int NID = 2;
        doNotifyCommon(NOTIFI_CHANNELID_FORTEST, NID, "有人新建了时光蛋", strUserName + "新建了时光蛋【" + strTitle + "】");
    }

    public static void doNotifyNewTEGBAGS(String strUserName, String strTitle) {
        Log.d(TAG, "doNotifyNewTEGBAGS: ");
        initChannel_4_test();
        // The fixed ID 1 keeps only the latest new-content notice on screen, in a slot separate
        // from the new-egg notice's 2.
        final int NID = 1;
        doNotifyCommon(NOTIFI_CHANNELID_FORTEST, NID, "有时光蛋添加了新内容", strUserName + "在时光蛋【" + strTitle + "】内添加了新内容");
    }

    public static void doNotifyNearbyEnterInTEG(final int notifyid, String strTEGID, String strTitle, String strCoveryURL, String strMsg) {
        Log.d(TAG, "doNotifyNearbyTEG:");
        initChannel();
        Intent intent = ShareReceiveActivity.getStartIntent(strTEGID);
        final PendingIntent pendingIntent = PendingIntent.getActivity(GalaxyApplication.getContext(), notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The egg title is placed into the message_nearby_title format string, which then serves
        // as the notification title.
        strTitle = String.format(GalaxyApplication.getContext().getString(R.string.message_nearby_title), strTitle);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(GalaxyApplication.getContext(), NOTIFI_CHANNELID_LOCNEARBY)
                .setContentTitle(strTitle).setContentText(strMsg)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.logo)
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);
        // With no cover URL, the notification is posted at once under the caller's ID and shows
        // only text.
        if (TextUtils.isEmpty(strCoveryURL)) {
            Log.d(TAG, "doNotifyNearbyEnterInTEG: TextUtils.isEmpty(strCoveryURL)");
            NotificationManager mNotificationManager = (NotificationManager) GalaxyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(notifyid, notificationBuilder.build());
        } else {
            // No placeholder is set here, unlike the chat avatar. Either callback posts the
            // notification, so it appears whether or not the cover loads.
            GlideApp.with(GalaxyApplication.getContext()).load(strCoveryURL).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    Bitmap bitmap = MediaUtil.drawableToBitmap(resource);
                    notificationBuilder.setLargeIcon(bitmap);
                    // The cover image serves as the collapsed large icon and as the expanded big
                    // picture; passing null to bigLargeIcon hides the large icon while the
                    // notification is expanded.
                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon(null));
                    NotificationManager mNotificationManager = (NotificationManager) GalaxyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(notifyid, notificationBuilder.build());
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    Log.e(TAG, "onLoadFailed: ");
                    NotificationManager mNotificationManager = (NotificationManager) GalaxyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(notifyid, notificationBuilder.build());
                }
            });

        }
    }

    /**
     * Shared path for server and test notices: it always opens HomeActivity and shows the app logo
     * as both the small and the large icon. It posts untagged under nid, replacing any earlier
     * untagged notification that has the same ID.
     */
    private static void doNotifyCommon(String strChannel, int nid, String strTitle, String strMsg) {
        Log.d(TAG, "doNotifyCommon: ");
        initChannel();
        Intent intent = new Intent(GalaxyApplication.getContext(), HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(GalaxyApplication.getContext(), 0, intent, 0);
        Drawable drawable = GalaxyApplication.getContext().getDrawable(R.drawable.logo);
        // The logo drawable is converted to a Bitmap because setLargeIcon takes a Bitmap, not a
        // resource ID.
        Bitmap IconBitmap = MediaUtil.drawableToBitmap(drawable);
        Notification notification = new NotificationCompat.Builder(GalaxyApplication.getContext(), strChannel)
                .setContentTitle(strTitle).setContentText(strMsg)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(IconBitmap).setAutoCancel(true)
                .setContentIntent(pendingIntent).build();
        NotificationManager mNotificationManager = (NotificationManager) GalaxyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(nid, notification);
    }

    /**
     * Runs on every notify call. Below Android O there are no channels, so it returns early;
     * otherwise it creates or refreshes all three app channels with their localized names and
     * descriptions.
     */
    private static void initChannel() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }
        createNotificationChannel(NOTIFI_CHANNELID_SEVERMESSAGE, GalaxyApplication.getContext().getString(R.string.message_notifi_channel_name_sysmsg), GalaxyApplication.getContext().getString(R.string.message_notifi_channel_desc_sysmsg));
        createNotificationChannel(NOTIFI_CHANNELID_LOCNEARBY, GalaxyApplication.getContext().getString(R.string.message_notifi_channel_name_nearby), GalaxyApplication.getContext().getString(R.string.message_notifi_channel_desc_nearby));
        createNotificationChannel(NOTIFI_CHANNELID_IMMESSAGE, GalaxyApplication.getContext().getString(R.string.message_notifi_channel_name_immsg), GalaxyApplication.getContext().getString(R.string.message_notifi_channel_desc_immsg));

    }

    public static final String NOTIFI_CHANNELID_FORTEST = "NOTIFI.CHANNELID.FORTEST";

    /**
     * This method has no SDK check of its own because createNotificationChannel returns early
     * below Android O.
     */
    private static void initChannel_4_test() {
        createNotificationChannel(NOTIFI_CHANNELID_FORTEST, "Debug", "Only for debug");
    }

    /**
     * Calling NotificationManager.createNotificationChannel with an existing channel ID keeps the
     * importance the user has set and updates the name and description, which is why the channels
     * can be created again on every notification.
     */
    private static void createNotificationChannel(String CHANNEL_ID, CharSequence name, String description) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = (NotificationManager) GalaxyApplication.getContext().getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
