/*
 * Bob uploads a real PNG as his avatar, so his photo URL points at the local server. The current
 * user comes online and opens a chat with bob, and a Peer connected as bob publishes a message on
 * the current user's topic. After the message is stored with status 21, the main looper is pumped
 * for about three seconds so the photo load can finish. Then no TAG_USERIM notification may exist
 * for bob's id.
 */
package com.cyrator.timeeggs.galaxy.im;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.cyrator.timeeggs.galaxy.db.IMMessageDBHelper;
import com.cyrator.timeeggs.galaxy.mattmsg.IMChatActivity;
import com.cyrator.timeeggs.galaxy.mattmsg.IMClientHandler;
import com.cyrator.timeeggs.galaxy.mattmsg.MQTTMessage;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** A message from a sender with a photo: the open chat with that sender leaves no notification behind. */
public class IMPhotoNotifyTest extends IMTest {

    /** A real picture (8x8 PNG), so the photo loads and is decoded. */
    static File face() throws Exception {
        // A temporary 8x8 RGB image, written as PNG by ImageIO, so the upload is a decodable
        // picture.
        File face = File.createTempFile("face", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", face);
        return face;
    }

    @Test
    public void theOpenChatClearsTheNotificationOfASenderWithAPhoto() throws Exception {
        int bob = signupAndLogin("13900000311");
        JTResponse avatar = run(new UserBL.UpdateUserAvartTask(face().getAbsolutePath()));
        assertTrue(avatar.msg, avatar.success);
        String bobPhoto = run(new UserBL.GetUserSettingsTask(bob)).data.getString("img_url");
        assertTrue(bobPhoto, bobPhoto.startsWith("https://127.0.0.1"));
        int me = signupAndLogin("13900000312");
        IMClientHandler.onStartApp();
        await(() -> IMClientHandler.isOnline(me));
        JTUser bobUser = new JTUser(bob, "bob", bobPhoto);
        IMChatActivity chat = Robolectric.buildActivity(IMChatActivity.class, IMChatActivity.getStartIntent(bobUser)).setup().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // try-with-resources closes the peer's connection when the block ends, even on failure.
        try (Peer other = new Peer(bob, true)) {
            // The topic is teg/im/ followed by the recipient's user id.
            other.publish("teg/im/" + me, new MQTTMessage(bobUser, me, "look at me").toString(), false);

            await(() -> IMMessageDBHelper.getLastMsg(bob) != null && IMMessageDBHelper.getLastMsg(bob).getMsgStatus() == 21);
            // the photo loads after the chat has shown the message
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Notifications are keyed by the tag and the sender's user id, so this checks only the
            // notification for bob.
            assertNull(notifications.getNotification("TAG_USERIM", bob));
        }
        chat.finish();
    }
}
