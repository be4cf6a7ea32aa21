/*
 * Combines two matrices into the image matrix: a base matrix that fits the drawable centred in the
 * padded view, and a supplementary matrix holding the user's zoom and pan. Touch events feed a
 * ScaleGestureDetector and a GestureDetector. Their pinch, double-tap and drag callbacks change
 * only the supplementary matrix, then checkAndApplyMatrix corrects its position and applies base
 * followed by it. A new drawable, scale type or size resets both through resetMatrix.
 */
package com.cyrator.timeeggs.galaxy.home;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView with pinch-to-zoom, drag and double-tap zoom. The gestures work while the scale
 * type is MATRIX: the image is first fitted to the centre of the view, and the user's zoom and drag
 * are laid over that. With any other scale type it is a plain ImageView. A single tap is a click.
 * While zoomed in, a ViewPager parent only turns the page once the image is dragged to its edge.
 */
public class PinchImageView extends ImageView {

    /**
     * Upper limit of the supplementary scale, relative to the fitted size; the pinch handler keeps
     * that scale between 1 and this value.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    // 图片适应视图的基础矩阵
    private Matrix mBaseMatrix;
    // 用户缩放、拖动的矩阵
    private Matrix mSuppMatrix;
    /**
     * Scratch objects reused on every gesture event rather than allocated each time.
     */
    private Matrix mDrawMatrix;
    private RectF mDisplayRect;
    private float[] mValues;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mBaseMatrix = new Matrix();
        mSuppMatrix = new Matrix();
        mDrawMatrix = new Matrix();
        mDisplayRect = new RectF();
        mValues = new float[9];

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                float scale = getSuppScale();
                // Clamps the step so the result lands exactly on a limit: at scale 3.5 a factor of
                // 1.5 would give 5.25, so it becomes 4 / 3.5 ≈ 1.14; at 1.2 a factor of 0.5
                // becomes 1 / 1.2 ≈ 0.83, back to the fitted size.
                if (scale * factor < 1f) {
                    factor = 1f / scale;
                } else if (scale * factor > MAX_SCALE) {
                    factor = MAX_SCALE / scale;
                }
                // Scales about the point between the fingers, so the content under them stays put
                // before checkAndApplyMatrix re-centres or clamps it.
                mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                checkAndApplyMatrix();
                return true;
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once the tap is known not to be the first half of a double tap, and
                // routes it to the view's click listener.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getSuppScale();
                // The 1.01 margin absorbs float drift; at scale 1 the factor is 2, and at 1.005 it
                // is about 1.99, so either way the result is 2x about the tap point.
                if (scale > 1.01f) {
                    mSuppMatrix.reset();
                } else {
                    float factor = DOUBLE_TAP_SCALE / scale;
                    mSuppMatrix.postScale(factor, factor, e.getX(), e.getY());
                }
                checkAndApplyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Ignores drags while a pinch is running so a two-finger move does not also pan.
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                // The distances are the previous position minus the current one, so they are
                // negated to move the image with the finger.
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                checkAndApplyMatrix();
                return true;
            }
        });

        resetMatrix();
    }

    // 手势只在 MATRIX 模式下有效
    private boolean isPinchEnabled() {
        return mBaseMatrix != null && getScaleType() == ScaleType.MATRIX && getDrawable() != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isPinchEnabled()) {
            return super.onTouchEvent(event);
        }

        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // Two fingers: the parent must not take the gesture away while pinching.
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isPinchEnabled()) {
            return super.canScrollHorizontally(direction);
        }
        RectF rect = getDisplayRect();
        // A 1 px tolerance stops float rounding from claiming room to pan; a fitted image returns
        // false in both directions, which lets a ViewPager take the swipe.
        if (direction < 0) {
            return rect.left < -1f;
        }
        return rect.right > getWidth() + 1f;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /**
     * Fits the drawable to the centre of the view and drops the user's zoom and drag.
     */
    private void resetMatrix() {
        // Called from ImageView's constructor (android:src) before init has run.
        if (mBaseMatrix == null) {
            return;
        }
        mSuppMatrix.reset();
        mBaseMatrix.reset();

        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout the size is 0, and drawables such as ColorDrawable report -1 as intrinsic
        // size; in those cases the base matrix stays identity.
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }

        // With other scale types ImageView sets its own matrix, so this one is applied only in
        // MATRIX mode.
        if (getScaleType() == ScaleType.MATRIX) {
            applyMatrix();
        }
    }

    private float getSuppScale() {
        mSuppMatrix.getValues(mValues);
        // Reading only MSCALE_X is enough because the supplementary matrix only ever receives
        // equal x and y scale factors and translations.
        return mValues[Matrix.MSCALE_X];
    }

    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        if (drawable == null) {
            mDisplayRect.setEmpty();
        } else {
            mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mDrawMatrix.mapRect(mDisplayRect);
        }
        return mDisplayRect;
    }

    /**
     * Keeps the image on screen: centred on an axis where it is smaller than the view, and with no
     * gap at the edges where it is larger.
     */
    private void checkAndApplyMatrix() {
        RectF rect = getDisplayRect();
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        float dx = 0;
        float dy = 0;
        // Example for a 1000 px wide content area: an image 600 wide at left 100 gets dx 100,
        // centring it at 200 to 800; one 1500 wide at left 50 gets dx -50 to close the gap.
        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        mSuppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    private void applyMatrix() {
        // Base fit first, then the user's zoom and pan on top of it.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);
    }
}
