/*
 * Paints a badge over the support library's drawer-arrow icon after the base draw. The circle is
 * placed from the current bounds and optional text is centred on it. Text size is computed once in
 * the constructor from the intrinsic height. Both setters invalidate only when the value really
 * changes, so repeated calls with the same value do not redraw.
 */
package com.cyrator.timeeggs.galaxy.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

/**
 * The drawer (hamburger) icon with a small red badge at its top right corner. The badge shows a
 * short text, such as the unread count, and is drawn only while enabled.
 */
public class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {

    // 徽章相对图标大小的比例
    private static final float SIZE_FACTOR = .3f;
    /**
     * Used for both the circle's radius and its inset from the top-right corner: with 48 by 48
     * bounds at the origin the centre is (38.4, 9.6) and the radius 9.6, so the circle just
     * touches the top and right edges.
     */
    private static final float RADIUS_FACTOR = .2f;

    private Paint backgroundPaint;
    private Paint textPaint;
    private String text;
    private boolean enabled = true;

    public BadgeDrawerArrowDrawable(Context context) {
        super(context);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.RED);
        backgroundPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(SIZE_FACTOR * getIntrinsicHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (!enabled) {
            return;
        }

        final Rect bounds = getBounds();
        final float x = (1 - RADIUS_FACTOR) * bounds.width() + bounds.left;
        final float y = RADIUS_FACTOR * bounds.height() + bounds.top;
        canvas.drawCircle(x, y, RADIUS_FACTOR * bounds.width(), backgroundPaint);

        if (text == null || text.length() == 0) {
            return;
        }

        final Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // The baseline sits half the text height below the circle centre so the glyphs look
        // vertically centred; that half is integer division.
        canvas.drawText(text, x, y + textBounds.height() / 2, textPaint);
    }

    // 显示/隐藏徽章
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            invalidateSelf();
        }
    }

    public void setText(String text) {
        if (this.text == null || !this.text.equals(text)) {
            this.text = text;
            invalidateSelf();
        }
    }
}
