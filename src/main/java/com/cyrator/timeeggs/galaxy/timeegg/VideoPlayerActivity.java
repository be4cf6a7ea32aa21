/*
 * Plays one video in a VideoPlayerView, taking the egg and the bag that holds the video address
 * from the launching intent. onCreate reads the extras, then initAnimation updates the start
 * overlay, then initMediaPlayer wires a MediaController and the player listeners and calls
 * loadData, which sets the URI and starts playback. The playback position is kept in LastPosition
 * across pause and resume. An error whose framework code is -100 opens a non-cancelable dialog
 * whose button finishes the activity.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.media.MediaController;
import com.cyrator.timeeggs.galaxy.media.VideoPlayerView;
import com.cyrator.timeeggs.galaxy.media.callback.VideoBackListener;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoPlayerActivity extends absBaseActivity implements VideoBackListener {

    private final static String TAG = VideoPlayerActivity.class.getName();

    private VideoPlayerView mPlayerView;

    /**
     * Written by onPause and used as the seek target in onResume; it starts at 0, so the first
     * onResume after creation seeks to the beginning when the player is not yet playing.
     */
    private long LastPosition = 0;
    private JTTimebag mBag;
    private JTTimeegg mTimeegg;
    private String mToken;
    private RelativeLayout mVideoPrepareLayout;
    /**
     * Status text that grows by one completion marker per stage; each stage shows the whole
     * accumulated string in mPrepareText.
     */
    private String startText = "初始化播放器...";
    private TextView mPrepareText;
    private ProgressBar mPb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        mPlayerView = (VideoPlayerView) findViewById(R.id.playerView);
        mPlayerView.initVideoView(this);
        mVideoPrepareLayout = (RelativeLayout) findViewById(R.id.video_start);
        mPrepareText = (TextView) findViewById(R.id.video_start_info);
        mPb = (ProgressBar) findViewById(R.id.simple_progress);
        Intent intent = getIntent();
        if (intent != null) {
            // The keys "Timeegg" and "bag" match those written by startActivity; when the egg is
            // present, its access token replaces any "Token" extra.
            JTTimeegg teg = (JTTimeegg) intent.getSerializableExtra("Timeegg");
            JTTimebag bag = (JTTimebag) intent.getSerializableExtra("bag");
            mToken = intent.getStringExtra("Token");
            if (teg != null) {
                mTimeegg = teg;
                mToken = mTimeegg.getAccess_token();
                Log.d(TAG, "onCreate: teg.token " + mToken);
            }
            // A bag passed explicitly takes precedence; otherwise the egg's getCoveryBag supplies
            // the video.
            if (bag != null) {
                mBag = bag;
            } else {
                mBag = teg.getCoveryBag();
            }
        }
        // Must run after the extras are read, because initMediaPlayer uses mTimeegg for the title
        // and loadData uses mBag for the URI.
        initAnimation();
        initMediaPlayer();
    }

    private void initMediaPlayer() {
        MediaController mediaController = new MediaController(this);
        mediaController.setTitle(mTimeegg.getTitle());
        mPlayerView.setMediaController(mediaController);
        mPlayerView.requestFocus();
        mPlayerView.setOnInfoListener(onInfoListener);
        mPlayerView.setOnSeekCompleteListener(onSeekCompleteListener);
        mPlayerView.setOnCompletionListener(onCompletionListener);
        mPlayerView.setOnErrorListener(mOnErrorListener);
        mPlayerView.setOnControllerEventsListener(onControllerEventsListener);
        mPlayerView.setMediaBufferingIndicator(mPb);
        mediaController.setVideoBackEvent(this);
        //加载播放器数据
        loadData();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Default key handling runs first and its result is returned unchanged; volume keys are
        // additionally passed on to the controller.
        final boolean result = super.onKeyDown(keyCode, event);
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE && mPlayerView.getMediaController() != null)) {
            mPlayerView.getMediaController().KeyDownVolume(keyCode, event);
        }
        return result;
    }

    /**
     * 控制初始化加载界面
     */
    private void initAnimation() {
        // The start overlay is hidden at once, and its text gains a completion marker after the
        // initial status line.
        mVideoPrepareLayout.setVisibility(View.GONE);
        startText += "【完成】\n";
        mPrepareText.setText(startText);
    }

    public void initToolBar() {
        // Makes the window full-screen, drops its background drawable and keeps the screen on
        // while this activity is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(null);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void loadData() {
        // The buffering spinner stays visible until onPrepared hides it along with the overlay.
        mPb.setVisibility(View.VISIBLE);
        mPlayerView.setVideoURI(Uri.parse(mBag.getVideo()));
        mPlayerView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                startText += "【完成】\n视频缓冲中...";
                mPrepareText.setText(startText);
                mVideoPrepareLayout.setVisibility(View.GONE);
                mPb.setVisibility(View.GONE);
            }
        });
        // start is called right after the URI and prepared listener are set, without waiting for
        // onPrepared.
        mPlayerView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPlayerView != null) {
            // The seek happens only when the player is not playing, so returning from onPause goes
            // back to the position saved there.
            if (!mPlayerView.isPlaying()) {
                mPlayerView.seekTo(LastPosition);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayerView != null) {
            // The position is read before pause, so it is the point where playback left off.
            LastPosition = mPlayerView.getCurrentPosition();
            mPlayerView.pause();
            if (mPlayerView.getMediaController() != null)
                mPlayerView.getMediaController().hide();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayerView != null) {

            // Teardown here only clears the view's drawing cache and hides the controller.
            if (mPlayerView.isDrawingCacheEnabled()) {
                mPlayerView.destroyDrawingCache();
            }
            if (mPlayerView.getMediaController() != null)
                mPlayerView.getMediaController().hide();
        }
    }

    @Override
    public void back() {
        onBackPressed();
    }


    private IMediaPlayer.OnInfoListener onInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {
            // Returning true marks every info event as handled.
            return true;
        }
    };

    private IMediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer iMediaPlayer) {
        }
    };

    private IMediaPlayer.OnCompletionListener onCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            // When playback ends, the player is paused.
            mPlayerView.pause();
        }
    };

    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
            mPlayerView.pause();
            // The dialog appears only for framework_err -100; impl_err is shown as text in the
            // message.
            if (framework_err == -100) {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.video_error_title)
                        .setMessage(String.valueOf(impl_err))
                        .setPositiveButton(R.string.video_error_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mContext.finish();
                            }
                        }).setCancelable(false).show();
            }
            // Returns false for every error, including those that show the dialog.
            return false;
        }
    };

    private VideoPlayerView.OnControllerEventsListener onControllerEventsListener = new VideoPlayerView.OnControllerEventsListener() {
        @Override
        public void OnVideoResume() {
        }

        @Override
        public void onVideoPause() {
        }
    };

    /**
     * Puts the egg and bag under the keys onCreate reads; isShareToken is stored under "isResume".
     */
    public static void startActivity(Context context, JTTimeegg teg, JTTimebag bag, boolean isShareToken) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("Timeegg", teg);
        intent.putExtra("bag", bag);
        intent.putExtra("isResume", isShareToken);
        context.startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPlayerView != null) {
            // Asks the player view to lay the video out again for the new configuration.
            mPlayerView.requestVideoLayout();
        }
    }
}
