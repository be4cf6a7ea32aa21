/*
 * A SurfaceView that plays one video with its own IMediaPlayer, in the way of android.widget
 * VideoView: the player is opened when both the address and the surface exist, released when the
 * surface goes, and start/pause/seek asked for before it is prepared are done once it is. It keeps
 * the video's proportions, shows an optional buffering indicator, toggles its MediaController on a
 * touch, and tells an OnControllerEventsListener when the controller's button plays or pauses.
 */
package com.cyrator.timeeggs.galaxy.media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * mCurrentState follows the player, while mTargetState records what the caller last asked for.
 * onPrepared applies the target and any pending seek, so calls made early are not lost.
 */
public class VideoPlayerView extends SurfaceView {
    private static final String TAG = "VideoPlayerView";

    /**
     * The controller's play/pause button was used.
     */
    public interface OnControllerEventsListener {
        void OnVideoResume();

        void onVideoPause();
    }

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * mCurrentState moves IDLE, PREPARING, PREPARED, then PLAYING, PAUSED or PLAYBACK_COMPLETED,
     * and goes to ERROR on failure. release() resets it to IDLE.
     */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;

    private Uri mUri;
    private IMediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Position to seek to once prepared; 0 means no pending seek.
     */
    private long mSeekWhenPrepared = 0;

    private MediaController mMediaController;
    private ProgressBar mBufferingIndicator;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private OnControllerEventsListener mOnControllerEventsListener;

    public VideoPlayerView(Context context) {
        this(context, null);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Registered at construction so that surfaceCreated, not the caller, opens a video whose
        // address was set before the surface existed.
        getHolder().addCallback(mSHCallback);
    }

    /**
     * Readies the view in its activity: the volume keys change the media volume, and the view can
     * take the focus.
     */
    public void initVideoView(Activity activity) {
        // Makes the volume keys change the media stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Only the state fields are reset; an existing player is left as it is.
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        // A new address drops any seek remembered for the previous one.
        mSeekWhenPrepared = 0;
        // Does nothing until the surface exists; surfaceCreated calls it again.
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setMediaController(MediaController controller) {
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = controller;
        if (controller != null) {
            // The controller gets the wrapper mControl, not this view, so its play/pause button
            // also notifies OnControllerEventsListener.
            controller.setMediaPlayer(mControl);
            controller.setAnchorView(this);
            // Disabled until prepared; the prepared listener enables it.
            controller.setEnabled(isInPlaybackState());
        }
    }

    public MediaController getMediaController() {
        return mMediaController;
    }

    public void setMediaBufferingIndicator(ProgressBar indicator) {
        mBufferingIndicator = indicator;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnControllerEventsListener(OnControllerEventsListener l) {
        mOnControllerEventsListener = l;
    }

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        // The target is set even when not yet prepared, so onPrepared starts playback.
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // Nothing happens unless the player is actually playing, but the target still becomes
        // PAUSED, so a preparing video will not start.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public void seekTo(long msec) {
        // Example: seekTo(30000) while preparing stores 30000. onPrepared calls seekTo(30000)
        // again, which now reaches the player and clears the field to 0.
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public long getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return isInPlaybackState() ? mMediaPlayer.getDuration() : 0;
    }

    /**
     * Lays the view out again, e.g. after the screen turned.
     */
    public void requestVideoLayout() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize() gives the video size when the parent sets no limit, and the parent's
        // size otherwise.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // 按视频比例缩放到可用空间内
            if ((long) mVideoWidth * height > (long) width * mVideoHeight) {
                height = (int) ((long) width * mVideoHeight / mVideoWidth);
            } else if ((long) mVideoWidth * height < (long) width * mVideoHeight) {
                width = (int) ((long) height * mVideoWidth / mVideoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the finger going down toggles the controls. Returning true claims every touch, so
        // the rest of each gesture comes here too.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isInPlaybackState() && mMediaController != null) {
            toggleMediaControlsVisiblity();
        }
        return true;
    }

    private void toggleMediaControlsVisiblity() {
        if (mMediaController.isShowing()) {
            mMediaController.hide();
        } else {
            mMediaController.show();
        }
    }

    /**
     * True only in PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED with a player present.
     */
    private boolean isInPlaybackState() {
        return mMediaPlayer != null
                && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    private void openVideo() {
        if (mUri == null || mSurfaceHolder == null) {
            // 等地址和画面都准备好
            return;
        }
        // release(false) keeps mTargetState, so a start() asked for earlier survives the reopen.
        release(false);
        try {
            mMediaPlayer = new AndroidMediaPlayer();
            // The listeners are attached before prepareAsync() so that no early callback is
            // missed.
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            mMediaPlayer.setDataSource(getContext(), mUri);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
            showBuffering(true);
        } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
            Log.w(TAG, "Unable to open content: " + mUri, e);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Routing the failure through the same listener hides the controller, clears the
            // indicator and informs the caller's error listener.
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            // reset() runs before release().
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    private void showBuffering(boolean show) {
        if (mBufferingIndicator != null) {
            mBufferingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void readVideoSize(IMediaPlayer mp) {
        int width = mp.getVideoWidth();
        int height = mp.getVideoHeight();
        if (width > 0 && height > 0 && (width != mVideoWidth || height != mVideoHeight)) {
            mVideoWidth = width;
            mVideoHeight = height;
            // setFixedSize() sizes the surface buffer to the video. requestLayout() lets onMeasure
            // apply the new proportions.
            getHolder().setFixedSize(width, height);
            requestLayout();
        }
    }

    // 控制条上的播放/暂停
    private final MediaController.MediaPlayerControl mControl = new MediaController.MediaPlayerControl() {
        @Override
        public void start() {
            // The view's own start() and pause() do not notify; only calls coming through this
            // wrapper do.
            VideoPlayerView.this.start();
            if (mOnControllerEventsListener != null) mOnControllerEventsListener.OnVideoResume();
        }

        @Override
        public void pause() {
            VideoPlayerView.this.pause();
            if (mOnControllerEventsListener != null) mOnControllerEventsListener.onVideoPause();
        }

        @Override
        public boolean isPlaying() {
            return VideoPlayerView.this.isPlaying();
        }

        @Override
        public long getDuration() {
            return VideoPlayerView.this.getDuration();
        }

        @Override
        public long getCurrentPosition() {
            return VideoPlayerView.this.getCurrentPosition();
        }

        @Override
        public void seekTo(long msec) {
            VideoPlayerView.this.seekTo(msec);
        }
    };

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // PREPARED is set first so that the seekTo() and start() below reach the player.
            mCurrentState = STATE_PREPARED;
            showBuffering(false);
            readVideoSize(mp);
            if (mMediaController != null) {
                mMediaController.setEnabled(true);
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            // Copied first because seekTo() clears the field.
            long seekToPosition = mSeekWhenPrepared;
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }
            if (mTargetState == STATE_PLAYING) {
                start();
                // show() hides the controls again after its default timeout.
                if (mMediaController != null) mMediaController.show();
            } else if (mMediaController != null) {
                // 停在某个位置时显示控制条
                mMediaController.show();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            // The target also becomes COMPLETED, so a reopen after the surface returns stays
            // stopped instead of playing again.
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mMediaController != null) {
                mMediaController.show();
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.d(TAG, "Error: " + what + "," + extra);
            // Both states become ERROR, so isInPlaybackState() is false and touches no longer
            // toggle the controls.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            showBuffering(false);
            if (mMediaController != null) {
                mMediaController.hide();
            }
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mp, what, extra);
            }
            // 已处理，不再回调完成
            return true;
        }
    };

    private final IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // The buffering indicator follows buffering start and end. A size read at the first
            // rendered frame covers the case where the prepared listener got none.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    showBuffering(true);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    showBuffering(false);
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    readVideoSize(mp);
                    break;
            }
            // The caller's listener decides the result; with none set, false is returned.
            if (mOnInfoListener != null) {
                return mOnInfoListener.onInfo(mp, what, extra);
            }
            return false;
        }
    };

    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The holder is stored before openVideo(), which needs it.
            mSurfaceHolder = holder;
            openVideo();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // 画面没了就释放播放器；回来时重新打开并跳到之前的位置
            mSurfaceHolder = null;
            if (mMediaController != null) mMediaController.hide();
            showBuffering(false);
            // Example: paused at 42000 ms, the player is released. When the surface returns,
            // openVideo() and onPrepared seek back to 42000. The kept target decides whether
            // playback resumes.
            if (isInPlaybackState()) mSeekWhenPrepared = mMediaPlayer.getCurrentPosition();
            release(false);
        }
    };
}
