/*
 * Plays a bag's video through the MediaPlayerTool singleton, drawing into a VideoFrameView while a
 * VideoTouchView turns slides and taps into controller actions. The "isResume" extra selects
 * between two start paths: reuse the size, surface texture and rotation the singleton already
 * holds, or reset it and prepare the bag's video into a new texture. A MediaController is bound to
 * the tool and anchored to the touch view. onPause records whether the player was running and
 * pauses it unless finish() has set dontPause, and onResume restarts playback only if it was
 * running at that pause.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.media.MediaController;
import com.cyrator.timeeggs.galaxy.media.MediaPlayerTool;
import com.cyrator.timeeggs.galaxy.media.VideoFrameView;
import com.cyrator.timeeggs.galaxy.media.VideoTouchView;
import com.cyrator.timeeggs.galaxy.media.callback.VideoBackListener;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoPlayerActivity2 extends absBaseActivity implements VideoBackListener {

    private VideoFrameView mVideoFrameView;
    private VideoTouchView mVideoTouchView;
    private MediaPlayerTool mMediaPlayerTool;
    private ProgressBar mPb;
    /**
     * Set from the player's position in onPause.
     */
    private long LastPosition = 0;
    private JTTimebag mBag;
    private JTTimeegg mTimeegg;
    private String mToken;
    private String startText = "初始化播放器...";
    private MediaController mMediaController;
    /**
     * Read from the "isResume" extra; true selects the reuse path in playVisibleVideo, and false,
     * the default, starts fresh.
     */
    private boolean isResume;
    /**
     * Whether the player was playing when onPause ran, so that onResume restarts only playback
     * that was running at that pause.
     */
    private boolean pausePlaying;

    public void initToolBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(null);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets full-screen, a null background and keep-screen-on on the window before the layout
        // is set.
        initToolBar();
        setContentView(R.layout.activity_video_player2);
        mVideoFrameView = (VideoFrameView) findViewById(R.id.video_textureView);
        mVideoTouchView = (VideoTouchView) findViewById(R.id.videoTouchView);
        mPb = (ProgressBar) findViewById(R.id.simple_progress);
        Intent intent = getIntent();
        if (intent != null) {
            JTTimeegg teg = (JTTimeegg) intent.getSerializableExtra("Timeegg");
            JTTimebag bag = (JTTimebag) intent.getSerializableExtra("bag");
            mToken = intent.getStringExtra("Token");
            // The egg's access token replaces any "Token" extra, and a passed bag takes precedence
            // over the egg's getCoveryBag.
            if (teg != null) {
                mTimeegg = teg;
                mToken = mTimeegg.getAccess_token();
            }
            if (bag != null) {
                mBag = bag;
            } else {
                mBag = teg.getCoveryBag();
            }
            isResume = intent.getBooleanExtra("isResume", false);
        }
        // init needs mTimeegg for the title and mBag for the data source, so it runs after the
        // extras are read.
        init();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        final boolean result = super.onKeyDown(keyCode, event);
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE && mMediaController != null)) {
            mMediaController.KeyDownVolume(keyCode, event);
        }
        return result;
    }

    private void init() {
        // The player is a shared instance, so its source, texture and position outlive this
        // activity; the reuse path depends on this.
        mMediaPlayerTool = MediaPlayerTool.getInstance();
        mMediaController = new MediaController(this);
        attachMediaController();
        mMediaController.setTitle(mTimeegg.getTitle());
        mMediaController.setVideoBackEvent(this);
        playVisibleVideo(isResume);

    }

    private void attachMediaController() {
        if (mMediaController != null) {
            // Binds the controller to the shared player and anchors it to the touch layer; it does
            // nothing if no controller exists yet.
            mMediaController.setMediaPlayer(mMediaPlayerTool);
            mMediaController.setAnchorView(mVideoTouchView);
            mMediaController.setEnabled(true);
        }
    }


    private void toggleMediaControlsVisiblity() {
        if (mMediaController != null) {
            if (mMediaController.isShowing()) {
                mMediaController.hide();
            } else {
                mMediaController.show();
            }
        }
    }

    /**
     * dd true reuses the singleton's current playback and hides the spinner; dd false resets the
     * player, initializes it, sets the bag's video as the source and shows the spinner until
     * onStart or buffering end hides it.
     */
    private void playVisibleVideo(boolean dd) {
        if (!dd) {
            mMediaPlayerTool.reset();
        }
        if (dd) {
            mPb.setVisibility(View.GONE);
        } else {
            mPb.setVisibility(View.VISIBLE);
            mMediaPlayerTool.initMediaPLayer();
            mMediaPlayerTool.setDataSource(mBag.getVideo());
        }
        // Slide percentages and finger-up go to the controller for seeking, and a tap toggles its
        // visibility.
        mVideoTouchView.setOnTouchSlideListener(new VideoTouchView.OnTouchSlideListener() {
            @Override
            public void onSlide(float percent) {
                if (mMediaController != null)
                    mMediaController.slide(percent);
            }

            @Override
            public void onUp() {
                if (mMediaController != null)
                    mMediaController.onUp();
            }

            @Override
            public void onClick() {
                toggleMediaControlsVisiblity();
            }
        });
        // Volume is set to 1 on both paths.
        mMediaPlayerTool.setVolume(1);
        mMediaPlayerTool.setVideoListener(new MediaPlayerTool.VideoListener() {
            @Override
            public void onStart() {
                mPb.setVisibility(View.GONE);
            }

            @Override
            public void onRotationInfo(int dd) {
                // Rotation reported by the player is applied to the frame view.
                mVideoFrameView.setRotation(dd);
            }

            @Override
            public void onStop() {


                // When playback stops, the controller's progress display is cleared.
                mMediaController.progressClear();
            }

            @Override
            public void onCompletion() {
                mMediaPlayerTool.pause();
            }

            @Override
            public void onPlayProgress(long progress) {

            }

            @Override
            public void onBufferingStartEnd(boolean status) {
                // true means buffering began and shows the spinner; false means it ended and hides
                // it.
                if (status) {
                    mPb.setVisibility(View.VISIBLE);
                } else {
                    mPb.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(IMediaPlayer mp, int framework_err, int impl_err) {
                // The controller is hidden on every error; the dialog appears only when
                // framework_err is -100.
                if (mMediaController != null) {
                    mMediaController.hide();
                }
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
            }

            @Override
            public void onBufferProgress(int progress) {

            }
        });
        if (dd) {
            // Reuse path: the view takes the player's known video size, existing surface texture
            // and rotation, then postInvalidate schedules a redraw.
            mVideoFrameView.setPreVideoSize(mMediaPlayerTool.getAvailableVideoSize());
            mVideoFrameView.resetTextureView(mMediaPlayerTool.getAvailableSurfaceTexture());
            mMediaPlayerTool.setVideoFrameView(mVideoFrameView);
            mVideoFrameView.setRotation(mMediaPlayerTool.getRotation());
            mVideoFrameView.postInvalidate();
        } else {
            // Fresh path: the view builds a new texture, which is handed to the player before
            // prepare, after the data source was set above.
            mVideoFrameView.resetTextureView();
            mMediaPlayerTool.setVideoFrameView(mVideoFrameView);
            mMediaPlayerTool.setSurfaceTexture(mVideoFrameView.getSurfaceTexture());
            mMediaPlayerTool.prepare();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        if (mMediaPlayerTool != null) {
            if (!mMediaPlayerTool.isPlaying()) {
                // Restarts only when the player was playing at the last onPause; playback the user
                // had paused stays paused.
                if (pausePlaying)
                    mMediaPlayerTool.start();
            }
        }

    }

    /**
     * Set by finish(); the onPause that follows finishing then leaves the shared player running
     * and its state unrecorded.
     */
    boolean dontPause;

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaPlayerTool != null) {
            if (!dontPause) {
                // Read before pause, because isPlaying would be false afterward.
                pausePlaying = mMediaPlayerTool.isPlaying();
                mMediaPlayerTool.pause();
                LastPosition = mMediaPlayerTool.getCurrentPosition();
            }
        }
        // The controller is hidden on every pause, including after finish().
        if (mMediaController != null) {
            mMediaController.hide();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaController != null) {
            mMediaController.hide();
        }
        if (mVideoFrameView != null && mVideoFrameView.isDrawingCacheEnabled()) {
            mVideoFrameView.destroyDrawingCache();
        }
    }

    @Override
    public void back() {
        onBackPressed();
    }


    public static void startActivity(Context context, JTTimeegg teg, JTTimebag bag, boolean isShareToken) {
        Intent intent = new Intent(context, VideoPlayerActivity2.class);
        intent.putExtra("Timeegg", teg);
        intent.putExtra("bag", bag);
        intent.putExtra("isResume", isShareToken);
        context.startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void finish() {
        super.finish();
        // Setting this after super.finish() still takes effect, because the framework delivers
        // onPause later, not inside finish().
        dontPause = true;
    }
}
