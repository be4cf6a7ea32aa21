/*
 * Stand-in for blurkit's BlurLayout (not served by Maven Central), written from the app's callers.
 * The real layout renders a blurred copy of what lies behind it at a set frame rate; this plain
 * stand-in draws a fixed translucent dark overlay behind its children instead, so the blur
 * settings and the start/pause/lock calls have nothing to change in what it draws.
 */
package com.flurgle.blurkit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BlurLayout extends FrameLayout {

    private static final int OVERLAY_COLOR = 0x66000000;

    public BlurLayout(Context context) {
        this(context, null);
    }

    public BlurLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBlurRadius(int radius) {
    }

    public void setDownscaleFactor(float factor) {
    }

    public void setFPS(int fps) {
    }

    public void startBlur() {
    }

    public void pauseBlur() {
    }

    public void lockView() {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay goes under the children, where the real layout draws its blurred backdrop.
        canvas.drawColor(OVERLAY_COLOR);
        super.dispatchDraw(canvas);
    }
}
