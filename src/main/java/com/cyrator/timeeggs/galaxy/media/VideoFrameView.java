/*
 * The TextureView that MediaPlayerTool draws its video into. It keeps the video's proportions
 * inside the space it is given, and can take over the SurfaceTexture an earlier view left with the
 * player, so that a new screen goes on showing the same playback. The texture it makes itself is
 * announced to the player when it becomes available.
 */
package com.cyrator.timeeggs.galaxy.media;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoFrameView extends TextureView {

    /**
     * Lets the player follow this view's texture (set by MediaPlayerTool.setVideoFrameView).
     */
    interface SurfaceCallback {
        void onSurfaceAvailable(SurfaceTexture surfaceTexture);

        /**
         * @return whether the view may release the texture (false while the player still uses it)
         */
        boolean onSurfaceDestroyed(SurfaceTexture surfaceTexture);
    }

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private SurfaceCallback mSurfaceCallback;

    public VideoFrameView(Context context) {
        this(context, null);
    }

    public VideoFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(mTextureListener);
    }

    void setSurfaceCallback(SurfaceCallback callback) {
        mSurfaceCallback = callback;
    }

    /**
     * The size of the video shown (null or 0 when not known yet); the view keeps its proportions.
     */
    public void setPreVideoSize(Point size) {
        int width = size == null ? 0 : size.x;
        int height = size == null ? 0 : size.y;
        if (width != mVideoWidth || height != mVideoHeight) {
            mVideoWidth = width;
            mVideoHeight = height;
            requestLayout();
        }
    }

    /**
     * Gets the view ready for a new video: its own texture is made when it is first drawn.
     */
    public void resetTextureView() {
        setPreVideoSize(null);
    }

    /**
     * Shows the given texture (one the player already draws into) instead of making a new one.
     */
    public void resetTextureView(SurfaceTexture surfaceTexture) {
        if (surfaceTexture != null && surfaceTexture != getSurfaceTexture()) {
            setSurfaceTexture(surfaceTexture);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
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

    private final SurfaceTextureListener mTextureListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (mSurfaceCallback != null) mSurfaceCallback.onSurfaceAvailable(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return mSurfaceCallback == null || mSurfaceCallback.onSurfaceDestroyed(surface);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };
}
