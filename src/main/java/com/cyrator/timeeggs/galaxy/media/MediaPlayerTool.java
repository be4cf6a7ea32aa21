/*
 * Owns the app's single shared video player (an IMediaPlayer) and what it draws into, so that a
 * screen can take over a playback another screen started. A screen sets the data source, the
 * SurfaceTexture of its VideoFrameView and a VideoListener, then calls prepare(); playback starts
 * as soon as the player is prepared. MediaController drives it through MediaPlayerControl.
 */
package com.cyrator.timeeggs.galaxy.media;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A single shared instance keeps the player, the texture and the listener alive across screens, so
 * a later screen can pick up the same playback. Every progress tick runs on the main looper
 * through mHandler.
 */
public class MediaPlayerTool implements MediaController.MediaPlayerControl {
    private static final String TAG = "MediaPlayerTool";
    // 播放进度回调间隔（毫秒）
    private static final int PROGRESS_INTERVAL = 500;

    /**
     * start() raises onStart each time a prepared player starts, reset() raises onStop, and the
     * progress runnable sends onPlayProgress. The info listener sends onBufferingStartEnd(true) at
     * buffering start and false at the end. onError comes from player errors and from a failed
     * prepare(). onRotationInfo and onBufferProgress are not called from this class.
     */
    public interface VideoListener {
        void onStart();

        void onRotationInfo(int rotation);

        void onStop();

        void onCompletion();

        void onPlayProgress(long progress);

        void onBufferingStartEnd(boolean status);

        void onError(IMediaPlayer mp, int framework_err, int impl_err);

        void onBufferProgress(int progress);
    }

    private static MediaPlayerTool sInstance;

    /**
     * synchronized so that two threads asking at the same moment still share one instance.
     */
    public static synchronized MediaPlayerTool getInstance() {
        if (sInstance == null) {
            sInstance = new MediaPlayerTool();
        }
        return sInstance;
    }

    private IMediaPlayer mMediaPlayer;
    private String mDataSource;
    /**
     * mPreparing is true from prepareAsync() until the prepared or error callback. mPrepared gates
     * every call into the player. mStartWhenPrepared records that playback should begin once
     * preparing ends.
     */
    private boolean mPreparing = false;
    private boolean mPrepared = false;
    private boolean mStartWhenPrepared = false;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Kept here so that a player made later by initMediaPLayer() gets the same volume.
     */
    private float mVolume = 1;

    private SurfaceTexture mSurfaceTexture;
    /**
     * mSurface wraps mSurfaceTexture for the player. The two are always replaced and released
     * together.
     */
    private Surface mSurface;
    private VideoFrameView mVideoFrameView;
    private VideoListener mVideoListener;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MediaPlayerTool() {
    }

    /**
     * Drops the current player, its source and its texture; a listener set earlier hears onStop.
     */
    public void reset() {
        // Stops the progress ticks before the player they read goes away.
        stopProgress();
        // Read before the player is nulled, so onStop is sent only when a player actually existed.
        // A reset with no player is silent.
        boolean hadPlayer = mMediaPlayer != null;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPreparing = false;
        mPrepared = false;
        mStartWhenPrepared = false;
        mDataSource = null;
        mVideoWidth = 0;
        mVideoHeight = 0;
        // The Surface is released before its texture. The texture itself is released only when no
        // current view shows it. mSurfaceTexture is cleared either way, so a later
        // setSurfaceTexture() cannot release it a second time.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        releaseUnusedTexture();
        mSurfaceTexture = null;
        if (hadPlayer && mVideoListener != null) {
            mVideoListener.onStop();
        }
    }

    /**
     * Makes the player if there is none.
     */
    public void initMediaPLayer() {
        // Safe to call repeatedly; prepare() relies on this to reuse an existing player.
        if (mMediaPlayer != null) return;
        mMediaPlayer = new AndroidMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnInfoListener(mInfoListener);
        mMediaPlayer.setVolume(mVolume, mVolume);
        // A texture that arrived before the player existed is attached here.
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
    }

    /**
     * The address of the video that prepare() opens.
     */
    public void setDataSource(String path) {
        mDataSource = path;
    }

    public void setVolume(int volume) {
        // Stored even without a player; initMediaPLayer() applies it later.
        mVolume = volume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(mVolume, mVolume);
        }
    }

    public void setVideoListener(VideoListener listener) {
        mVideoListener = listener;
    }

    /**
     * The view the video is shown in: its size follows the video, and its texture, once made, is
     * what the player draws into.
     */
    public void setVideoFrameView(VideoFrameView view) {
        mVideoFrameView = view;
        if (view != null) {
            // The old view keeps this callback too, but onSurfaceAvailable ignores any texture the
            // current view does not hold.
            view.setSurfaceCallback(mSurfaceCallback);
            // readVideoSize() pushes the size only when it changes. A view taking over a running
            // playback therefore needs the known size here.
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                view.setPreVideoSize(getAvailableVideoSize());
            }
        }
    }

    /**
     * The texture the player draws into (null until the view has made one).
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        // The same texture again is a no-op, so the Surface the player is drawing into is not torn
        // down and rebuilt.
        if (surfaceTexture == mSurfaceTexture) return;
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        releaseUnusedTexture();
        mSurfaceTexture = surfaceTexture;
        if (surfaceTexture != null) {
            mSurface = new Surface(surfaceTexture);
        }
        // With a null texture this passes a null Surface, which detaches the player from any
        // output.
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
    }

    /**
     * Opens the data source; the video starts once it is prepared.
     */
    public void prepare() {
        initMediaPLayer();
        // With no source the player is still created, but nothing is opened and the start flag is
        // left as it was.
        if (TextUtils.isEmpty(mDataSource)) return;
        // Set before prepareAsync() so that onPrepared calls start() on its own.
        mStartWhenPrepared = true;
        try {
            mMediaPlayer.setDataSource(mDataSource);
            if (mSurface != null) {
                mMediaPlayer.setSurface(mSurface);
            }
            mMediaPlayer.prepareAsync();
            mPreparing = true;
        } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
            Log.e(TAG, "prepare: " + mDataSource, e);
            mPreparing = false;
            // Both flags are cleared so that isPlaying() reports false. The listener then gets
            // MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO as the detail.
            mStartWhenPrepared = false;
            if (mVideoListener != null) {
                mVideoListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    @Override
    public void start() {
        // Before preparation ends this only records the wish; onPrepared calls start() again.
        // onStart fires on every real start, including a resume after pause.
        if (mPrepared) {
            mMediaPlayer.start();
            mStartWhenPrepared = false;
            startProgress();
            if (mVideoListener != null) mVideoListener.onStart();
        } else {
            mStartWhenPrepared = true;
        }
    }

    @Override
    public void pause() {
        // Clearing the wish stops a pending prepare from starting playback.
        mStartWhenPrepared = false;
        stopProgress();
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * True while playing, and while a video that starts when prepared is being prepared.
     */
    @Override
    public boolean isPlaying() {
        if (mPrepared) return mMediaPlayer.isPlaying();
        // A video that will start once prepared already counts as playing, so MediaController
        // shows the pause icon while it loads.
        return mPreparing && mStartWhenPrepared;
    }

    @Override
    public long getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        // 0 until prepared, so MediaController.slide() returns early and the seek bar stays put.
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public void seekTo(long msec) {
        // A seek asked for before preparation is dropped, not remembered.
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
        }
    }

    /**
     * The video's size in pixels, 0 x 0 until it is known.
     */
    public Point getAvailableVideoSize() {
        return new Point(mVideoWidth, mVideoHeight);
    }

    /**
     * The texture the player draws into, for a new VideoFrameView to show.
     */
    public SurfaceTexture getAvailableSurfaceTexture() {
        return mSurfaceTexture;
    }

    /**
     * Degrees to turn the view by. android.media.MediaPlayer already turns the picture as the
     * video's rotation says, so there is nothing left to turn.
     */
    public int getRotation() {
        return 0;
    }

    // 当前视图不再持有的旧纹理才释放
    private void releaseUnusedTexture() {
        // Example: if the current view still shows the player's texture, the view owns its
        // release, so it is kept here.
        if (mSurfaceTexture != null
                && (mVideoFrameView == null || mVideoFrameView.getSurfaceTexture() != mSurfaceTexture)) {
            mSurfaceTexture.release();
        }
    }

    private void readVideoSize(IMediaPlayer mp) {
        int width = mp.getVideoWidth();
        int height = mp.getVideoHeight();
        // Called both when the player is prepared and when the first frame renders. The first
        // positive size is stored, and a repeat of the same size is a no-op.
        if (width > 0 && height > 0 && (width != mVideoWidth || height != mVideoHeight)) {
            mVideoWidth = width;
            mVideoHeight = height;
            if (mVideoFrameView != null) {
                mVideoFrameView.setPreVideoSize(getAvailableVideoSize());
            }
        }
    }

    private void startProgress() {
        // Removing before posting keeps a single chain of ticks even when start() is called twice.
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.post(mProgressRunnable);
    }

    private void stopProgress() {
        mHandler.removeCallbacks(mProgressRunnable);
    }

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The chain stops by itself once the player pauses or completes; start() restarts it.
            if (mPrepared && mMediaPlayer.isPlaying()) {
                if (mVideoListener != null) mVideoListener.onPlayProgress(mMediaPlayer.getCurrentPosition());
                mHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    private final VideoFrameView.SurfaceCallback mSurfaceCallback = new VideoFrameView.SurfaceCallback() {
        @Override
        public void onSurfaceAvailable(SurfaceTexture surfaceTexture) {
            // 只跟随当前视图的纹理
            if (mVideoFrameView != null && mVideoFrameView.getSurfaceTexture() == surfaceTexture) {
                setSurfaceTexture(surfaceTexture);
            }
        }

        // Returning false makes the view keep the texture, so getAvailableSurfaceTexture() can
        // hand it to the next view.
        @Override
        public boolean onSurfaceDestroyed(SurfaceTexture surfaceTexture) {
            // 播放器还在使用的纹理留给下一个视图
            return surfaceTexture != mSurfaceTexture;
        }
    };

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mPreparing = false;
            // The flags are set before start(), which calls into the player only when mPrepared is
            // true.
            mPrepared = true;
            readVideoSize(mp);
            if (mStartWhenPrepared) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            stopProgress();
            if (mVideoListener != null) mVideoListener.onCompletion();
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.e(TAG, "onError: " + what + "," + extra);
            mPreparing = false;
            // The player is treated as unusable from here on: every control call returns 0 or does
            // nothing until a new prepare().
            mPrepared = false;
            mStartWhenPrepared = false;
            stopProgress();
            if (mVideoListener != null) mVideoListener.onError(mp, what, extra);
            return true;
        }
    };

    private final IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // Any other info code is ignored; true is returned for every code.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    if (mVideoListener != null) mVideoListener.onBufferingStartEnd(true);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    if (mVideoListener != null) mVideoListener.onBufferingStartEnd(false);
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    readVideoSize(mp);
                    break;
            }
            return true;
        }
    };
}
