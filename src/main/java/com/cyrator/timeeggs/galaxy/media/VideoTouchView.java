/*
 * A transparent layer over a video that turns touches into controller actions: a horizontal drag
 * is reported as onSlide(share of the view's width moved since the finger went down) and ends with
 * onUp; a tap is reported as onClick.
 */
package com.cyrator.timeeggs.galaxy.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Consumes every down, move, up and cancel event and tracks one gesture at a time: the down point,
 * whether the finger has left the touch slop, and whether the gesture counts as a slide. The
 * gesture is classed only once, at its first move past the slop. A drag that later turns vertical
 * therefore keeps reporting slides, and one that starts vertical never does; other actions fall
 * through to View's default handling.
 */
public class VideoTouchView extends View {

    public interface OnTouchSlideListener {
        void onSlide(float percent);

        void onUp();

        void onClick();
    }

    private OnTouchSlideListener mListener;
    /**
     * Scaled touch-slop distance in pixels; a finger that stays within it on both axes still
     * counts as a tap.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mMoved;
    private boolean mSliding;

    public VideoTouchView(Context context) {
        this(context, null);
    }

    public VideoTouchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnTouchSlideListener(OnTouchSlideListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Reset on each down, so a slide or move from an earlier gesture cannot carry
                // over.
                mMoved = false;
                mSliding = false;
                return true;

            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                // Runs only on the first move past the slop. With a slop of 16, dx 30 and dy 10
                // give a slide; dx 10 and dy 30 give a vertical move that reports nothing.
                if (!mMoved && (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) {
                    mMoved = true;
                    // 只有横向拖动才是快进/快退
                    mSliding = Math.abs(dx) > Math.abs(dy);
                }
                // The share is measured from the down point, not from the last move, so it can be
                // negative or beyond ±1: dx -270 on a 1080-px view gives -0.25. A width of 0 skips
                // the call to avoid dividing by zero.
                if (mSliding && getWidth() > 0 && mListener != null) {
                    mListener.onSlide(dx / getWidth());
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
                // A slide ends with onUp, an unmoved finger is a tap, and a vertical drag ends
                // with neither.
                if (mSliding) {
                    if (mListener != null) mListener.onUp();
                } else if (!mMoved) {
                    performClick();
                }
                mSliding = false;
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancel closes an open slide but never counts as a tap.
                if (mSliding && mListener != null) mListener.onUp();
                mSliding = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Any OnClickListener runs first; the listener's onClick then follows and the click is
        // reported handled.
        boolean handled = super.performClick();
        if (mListener != null) {
            mListener.onClick();
            return true;
        }
        return handled;
    }
}
