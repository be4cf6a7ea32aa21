/*
 * Draws a vertical progress track with a round indicator and turns vertical drags into a progress
 * value from 0 to 100. A ViewDragHelper captures only the inner ImageView. Its vertical clamp
 * callback adds each drag delta to the indicator's current centre, converts that back to a
 * percentage through setProgress, notifies the CallBack and returns 0, so the child itself never
 * moves. onDraw recomputes the geometry from the measured size and paints the line and indicator
 * at the stored progress, so mProgress is the state that dragging and drawing share.
 */
package com.cyrator.timeeggs.galaxy.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseView;

public class JTScrollBarView extends absBaseView {
    /**
     * Colour resource ids, resolved through getResources() on every draw; COLOR_LINE paints both
     * the track and the ring around the indicator.
     */
    private int COLOR_LINE = R.color.colorPrimary;

    private int COLOR_INDICATOR = R.color.color_white;

    private static final String TAG = "JTScrollBarView";
    private ViewDragHelper mViewDragHelper;
    private ImageView mDragView = null;

    /**
     * Geometry filled in by initSize from the measured size; mTopBound and mBottomBound are the
     * extreme positions of the indicator's centre.
     */
    private int mLineWidth = 0;
    private int mIndicatorRadious = 0;
    private int mLeftBound = 0;
    private int mTopBound = 0;
    private int mBottomBound = 0;
    /**
     * Percentage kept between 0 and 100 by setProgress.
     */
    private float mProgress = 0;

    private CallBack mCallback;

    /**
     * Receives the clamped progress after each vertical drag step; setProgress alone does not call
     * it.
     */
    public interface CallBack {
        void changeTo(float progress);
    }


    public JTScrollBarView(@NonNull Context context) {
        super(context);
        initDragHelper();
        initLayout();
    }

    public JTScrollBarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDragHelper();
        initLayout();
    }

    public JTScrollBarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDragHelper();
        initLayout();
    }

    public void setCallback(CallBack aCallback) {
        mCallback = aCallback;
    }

    private void initLayout() {
        // A FrameLayout without a background skips onDraw, which draws the line and the indicator.
        setWillNotDraw(false);
        mDragView = new ImageView(getContext());
        // This child is what the drag helper captures; no image is set on it here, and the visible
        // indicator is the circle drawn in onDraw.
        addView(mDragView);
    }

    private void initSize() {
        // Example: 60 wide and 400 high gives radius 20, mLeftBound 10, mTopBound 20, mBottomBound
        // 380 and a line width of 7 (60 / 8 in integer division).
        mIndicatorRadious = getMeasuredWidth() / 3;

        mLeftBound = getMeasuredWidth() / 2 - mIndicatorRadious;
        mTopBound = mIndicatorRadious;
        mBottomBound = getMeasuredHeight() - mIndicatorRadious;

        mLineWidth = getMeasuredWidth() / 8;
    }

    private void initDragHelper() {
        mViewDragHelper = ViewDragHelper.create(this, 1f, mDragCallback);
    }

    private ViewDragHelper.Callback mDragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return mDragView == null ? false : child.equals(mDragView);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Pins the child's left edge at mLeftBound whatever the horizontal movement.
            return mLeftBound;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            Log.d(TAG, "clampViewPositionVertical " + top + "," + dy);

            // dy is applied to the centre derived from the current progress, not to the child's
            // top. Example with bounds 20 to 380 and progress 50: the centre is 200, dy 36 gives
            // 236, so progress becomes (236 - 20) / 360 × 100 = 60.
            int newY = getIndicatorCenterY(dy);
            float progress = ((newY * 1.0f - mTopBound) / (mBottomBound - mTopBound)) * 100;
            setProgress(progress);
            if (mCallback != null)
                mCallback.changeTo(mProgress);
            // Keeps the child at top 0; the indicator moves by redrawing, not by moving the view.
            return 0;
        }
    };

    private int getIndicatorCenterY(int dy) {

        // Clamping to the bounds makes a drag past either end stop at progress 0 or 100.
        int newY = Math.round(mProgress * (mBottomBound - mTopBound) / 100 + mTopBound + dy);
        newY = Math.max(mTopBound, newY);
        newY = Math.min(newY, mBottomBound);
        Log.d(TAG, "newY： " + newY + "dy:" + dy);

        return newY;
    }

    @Override
    public void computeScroll() {
        // Advances any settling the helper started and redraws each frame until it ends.
        if (mViewDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean isIntercept = false;
        if (mViewDragHelper != null) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    isIntercept = mViewDragHelper.shouldInterceptTouchEvent(event);
                    break;
                default:
                    // Up, cancel and other actions end any drag the helper is tracking.
                    mViewDragHelper.cancel();
                    isIntercept = super.onInterceptTouchEvent(event);

            }
        }
        return isIntercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isProcess = false;
        if (mViewDragHelper != null) {
            // Reporting every event as handled keeps the rest of the gesture arriving here.
            mViewDragHelper.processTouchEvent(event);
            isProcess = true;
        }
        return isProcess;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        initSize();
        onLayoutAlignCenter(mDragView);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d(TAG, "onDraw: ");

        // Recomputed here too, so drawing follows the current measured size even without a new
        // layout.
        initSize();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(mLineWidth);
        paint.setColor(getResources().getColor(COLOR_LINE));

        // The track stops one indicator radius from each edge, matching the range the indicator's
        // centre can take.
        canvas.drawLine(mCenterX, 0 + mIndicatorRadious,
                mCenterX, getHeight() - mIndicatorRadious, paint);
        // The ring's stroke is half the track width and is drawn at the radius minus that width,
        // so the stroke, centred on that circle, stays inside the white disc.
        int outerWidth = mLineWidth / 2;

        //draw indicator
        int indicatorCenterY = getIndicatorCenterY(0);

        Paint paint_indicator = new Paint();
        paint_indicator.setAntiAlias(true);
        paint_indicator.setStrokeCap(Paint.Cap.ROUND);
        paint_indicator.setStyle(Paint.Style.FILL);
        paint_indicator.setColor(getResources().getColor(COLOR_INDICATOR));

        canvas.drawCircle(mCenterX, indicatorCenterY, mIndicatorRadious, paint_indicator);

        Paint paint_circle = new Paint();
        paint_circle.setAntiAlias(true);
        paint_circle.setStrokeCap(Paint.Cap.ROUND);
        paint_circle.setStyle(Paint.Style.STROKE);
        paint_circle.setStrokeWidth(outerWidth);
        paint_circle.setColor(getResources().getColor(COLOR_LINE));

        canvas.drawCircle(mCenterX, indicatorCenterY,
                mIndicatorRadious - outerWidth, paint_circle);
    }

    /**
     * @param progress range (0~100%)
     */
    public void setProgress(float progress) {
        // Clamps to the range, e.g. 130 becomes 100 and -5 becomes 0, then schedules a redraw on
        // the next animation frame.
        this.mProgress = Math.max(0, progress);
        this.mProgress = Math.min(mProgress, 100);
        Log.d(TAG, "setProgress:" + mProgress);
        ViewCompat.postInvalidateOnAnimation(this);
    }

}
