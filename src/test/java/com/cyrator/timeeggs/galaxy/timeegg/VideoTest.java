package com.cyrator.timeeggs.galaxy.timeegg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.media.MediaPlayerTool;
import com.cyrator.timeeggs.galaxy.media.VideoPlayerView;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** VideoPlayerActivity2 from its intent, playing a bag's video from the stand-in server. */
public class VideoTest extends EggScreens {

    /** An egg whose first bag is a video; the bag as the server lists it, its video known to the player. */
    static JTTimeegg videoEgg(String mobile) throws Exception {
        signupAndLogin(mobile);
        JTTimeegg egg = newEgg("a clip", true);
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        egg.getFirstBag().setPhotoesLocalPathEmpty();
        egg.getFirstBag().setVideoLocalPath(clip.getPath());
        JTResponse created = run(new TimeeggBL.CreateTimeEggTask(egg));
        assertTrue(created.msg, created.success);
        egg.setAccess_token(created.data.getString("access_token"));
        JTTimebag bag = (JTTimebag) runList(new TimeeggBL.GetTimeEggBagListTask(egg.getAccess_token())).get(0);
        assertTrue(bag.hasVideo());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bag.getVideo()), new ShadowMediaPlayer.MediaInfo(5000, 10));
        egg.setFirstBag(bag);
        return egg;
    }

    @Test
    public void videoPlayer2PlaysTheBagsVideo() throws Exception {
        JTTimeegg egg = videoEgg("13900000682");
        VideoPlayerActivity2.startActivity(caller(), egg, egg.getFirstBag(), false);
        VideoPlayerActivity2 screen = EggDetailTest.open(VideoPlayerActivity2.class);
        View spinner = screen.findViewById(R.id.simple_progress);
        await(() -> spinner.getVisibility() == View.GONE);
        await(() -> MediaPlayerTool.getInstance().isPlaying());
    }

    @Test
    public void videoPlayerPlaysTheBagsVideoOnceItsSurfaceIsThere() throws Exception {
        JTTimeegg egg = videoEgg("13900000683");
        // the server dies a second into the clip
        ShadowMediaPlayer.MediaInfo dying = new ShadowMediaPlayer.MediaInfo(5000, 10);
        dying.scheduleErrorAtOffset(1000, -100, 7);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(egg.getFirstBag().getVideo()), dying);
        VideoPlayerActivity.startActivity(caller(), egg, egg.getFirstBag(), false);
        VideoPlayerActivity screen = EggDetailTest.open(VideoPlayerActivity.class);
        VideoPlayerView player = screen.findViewById(R.id.playerView);
        // The window gives the view its surface, as the device does once the screen is shown.
        for (SurfaceHolder.Callback callback : shadowOf(player).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(player.getHolder());
        }
        // The player prepares after its preparation delay, on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View spinner = screen.findViewById(R.id.simple_progress);
        await(() -> spinner.getVisibility() == View.GONE);
        await(player::isPlaying);
        // the player says so, with the error's code as the message
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("7", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
