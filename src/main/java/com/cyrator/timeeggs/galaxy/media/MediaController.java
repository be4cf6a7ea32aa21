/*
 * The controls bar laid over a video: a top bar with a back button and the title, and a bottom bar
 * with play/pause, a seek bar and the position/duration texts. It drives a MediaPlayerControl
 * (MediaPlayerTool, or the one VideoPlayerView hands it), adds itself to its anchor (or to the
 * anchor's parent), hides itself a few seconds after it is shown, and turns the slides reported by
 * VideoTouchView into a seek.
 */
package com.cyrator.timeeggs.galaxy.media;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.media.callback.VideoBackListener;

import java.util.Locale;

public class MediaController extends FrameLayout {

    /**
     * The player the controls act on.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        boolean isPlaying();

        long getDuration();

        long getCurrentPosition();

        void seekTo(long msec);
    }

    // 显示后自动隐藏的时间（毫秒）
    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int PROGRESS_MAX = 1000;

    private MediaPlayerControl mPlayer;
    private VideoBackListener mBackListener;

    private TextView mTitleView;
    private ImageButton mPauseButton;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mEndTime;

    private boolean mShowing = false;
    private boolean mDragging = false;

    // 手势拖动：开始时的位置（-1 表示没有在拖动）和目标位置
    private long mSlideStartPosition = -1;
    private long mSlideTargetPosition = 0;

    public MediaController(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_media_controller, this, true);

        View backButton = findViewById(R.id.mediacontroller_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBackListener != null) mBackListener.back();
            }
        });

        mTitleView = (TextView) findViewById(R.id.mediacontroller_title);
        mCurrentTime = (TextView) findViewById(R.id.mediacontroller_time_current);
        mEndTime = (TextView) findViewById(R.id.mediacontroller_time_total);

        mPauseButton = (ImageButton) findViewById(R.id.mediacontroller_play_pause);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
                show();
            }
        });

        mProgress = (SeekBar) findViewById(R.id.mediacontroller_seekbar);
        mProgress.setMax(PROGRESS_MAX);
        mProgress.setOnSeekBarChangeListener(mSeekListener);

        setVisibility(View.GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        updatePausePlay();
    }

    /**
     * Lays the controls over the anchor: inside it when it is a ViewGroup, else next to it in its
     * parent.
     */
    public void setAnchorView(View view) {
        ViewParent oldParent = getParent();
        if (oldParent instanceof ViewGroup) {
            ((ViewGroup) oldParent).removeView(this);
        }
        ViewGroup host = null;
        if (view instanceof ViewGroup) {
            host = (ViewGroup) view;
        } else if (view != null && view.getParent() instanceof ViewGroup) {
            host = (ViewGroup) view.getParent();
        }
        if (host != null) {
            host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setVideoBackEvent(VideoBackListener listener) {
        mBackListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // 父类构造时可能还没有子视图
        if (mPauseButton != null) mPauseButton.setEnabled(enabled);
        if (mProgress != null) mProgress.setEnabled(enabled);
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    // timeout 为 0 时一直显示，直到 hide()
    private void show(int timeout) {
        if (!mShowing) {
            setProgress();
            setVisibility(View.VISIBLE);
            mShowing = true;
        }
        updatePausePlay();
        removeCallbacks(mShowProgress);
        post(mShowProgress);
        removeCallbacks(mFadeOut);
        if (timeout != 0) {
            postDelayed(mFadeOut, timeout);
        }
    }

    public void hide() {
        if (mShowing) {
            removeCallbacks(mShowProgress);
            removeCallbacks(mFadeOut);
            setVisibility(View.GONE);
            mShowing = false;
        }
    }

    /**
     * A volume key went down: the system changes the volume, the controls are shown meanwhile.
     */
    public void KeyDownVolume(int keyCode, KeyEvent event) {
        show();
    }

    /**
     * A horizontal slide over the video; percent is the distance from where the finger went down,
     * as a share of the view's width (negative to the left). One full width is the whole video.
     */
    public void slide(float percent) {
        if (mPlayer == null) return;
        long duration = mPlayer.getDuration();
        if (duration <= 0) return;
        if (mSlideStartPosition < 0) {
            mSlideStartPosition = mPlayer.getCurrentPosition();
        }
        long target = mSlideStartPosition + (long) (percent * duration);
        if (target < 0) target = 0;
        if (target > duration) target = duration;
        mSlideTargetPosition = target;

        mDragging = true;
        show(0);
        removeCallbacks(mShowProgress);
        mProgress.setProgress((int) (PROGRESS_MAX * target / duration));
        mCurrentTime.setText(stringForTime(target));
    }

    /**
     * The finger left the screen: a slide in progress seeks to where it ended.
     */
    public void onUp() {
        if (mSlideStartPosition < 0) return;
        mSlideStartPosition = -1;
        mDragging = false;
        if (mPlayer != null) {
            mPlayer.seekTo(mSlideTargetPosition);
        }
        show();
    }

    /**
     * Playback stopped: the seek bar and the texts go back to zero.
     */
    public void progressClear() {
        removeCallbacks(mShowProgress);
        mProgress.setProgress(0);
        mProgress.setSecondaryProgress(0);
        mCurrentTime.setText(stringForTime(0));
        mEndTime.setText(stringForTime(0));
    }

    private void doPauseResume() {
        if (mPlayer == null) return;
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    private void updatePausePlay() {
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private long setProgress() {
        if (mPlayer == null || mDragging) return 0;
        long position = mPlayer.getCurrentPosition();
        long duration = mPlayer.getDuration();
        if (duration > 0) {
            mProgress.setProgress((int) (PROGRESS_MAX * position / duration));
        }
        mCurrentTime.setText(stringForTime(position));
        mEndTime.setText(stringForTime(duration));
        return position;
    }

    private static String stringForTime(long timeMs) {
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    // 显示期间每秒刷新进度
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            long pos = setProgress();
            updatePausePlay();
            if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
                postDelayed(mShowProgress, 1000 - (pos % 1000));
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            show(0);
            mDragging = true;
            removeCallbacks(mShowProgress);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (!fromUser || mPlayer == null) return;
            long newPosition = mPlayer.getDuration() * progress / PROGRESS_MAX;
            mCurrentTime.setText(stringForTime(newPosition));
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            if (mPlayer != null) {
                mPlayer.seekTo(mPlayer.getDuration() * bar.getProgress() / PROGRESS_MAX);
            }
            show();
        }
    };
}
