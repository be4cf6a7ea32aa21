/*
 * Draws a count badge on top of the button's normal drawing. setCount clamps the value and caches
 * the text to show. onDraw places a fixed-size circle at the top right of the content rect and
 * centres that text on it. Radius and text size are set once in dp from the display density.
 */
package com.cyrator.timeeggs.galaxy.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

/**
 * A FloatingActionButton with a small red count badge drawn over its top right corner. A count of
 * 0 hides the badge; counts above 99 show "99+".
 */
public class CounterFab extends FloatingActionButton {

    private static final int MAX_COUNT = 99;
    private static final String MAX_COUNT_TEXT = "99+";

    private final Rect mContentBounds = new Rect();
    private final Rect mTextBounds = new Rect();
    private final Paint mCirclePaint;
    private final Paint mTextPaint;
    private final float mCircleRadius;

    private int mCount;
    private String mText;

    public CounterFab(Context context) {
        this(context, null);
    }

    public CounterFab(Context context, AttributeSet attrs) {
        super(context, attrs);

        final float density = getResources().getDisplayMetrics().density;
        // 8 dp; at density 2.0 that is a 16 px radius, a 32 px wide badge, with 20 px text.
        mCircleRadius = 8 * density;

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(Color.RED);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(10 * density);
    }

    // 设置徽章上的数字，0 表示不显示
    public void setCount(int count) {
        if (count < 0) {
            count = 0;
        }
        // Unchanged counts skip the redraw; mText is still null while the count has never left 0,
        // and onDraw returns before reading it in that case.
        if (count == mCount) {
            return;
        }
        mCount = count;
        // For example 42 shows "42" and 150 shows "99+".
        mText = mCount > MAX_COUNT ? MAX_COUNT_TEXT : String.valueOf(mCount);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mCount <= 0) {
            return;
        }

        // Falls back to the whole view when getContentRect reports no content rect.
        if (!getContentRect(mContentBounds)) {
            mContentBounds.set(0, 0, getWidth(), getHeight());
        }
        // The badge stays inside the view, which clips what is drawn outside it.
        final float cx = mContentBounds.right - mCircleRadius;
        final float cy = mContentBounds.top + mCircleRadius;
        canvas.drawCircle(cx, cy, mCircleRadius, mCirclePaint);

        mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
        canvas.drawText(mText, cx, cy + mTextBounds.height() / 2f, mTextPaint);
    }
}
