/*
 * A FrameLayout that can keep a ViewPager reference set through bindViewPager. Its
 * dispatchTouchEvent passes every event straight to FrameLayout, so touches are delivered just as
 * in a plain FrameLayout.
 */
package com.cyrator.timeeggs.galaxy.home;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FrameDisTouchLayout extends FrameLayout {

    /**
     * Assigned only by bindViewPager and null until that call.
     */
    private ViewPager viewPager;

    public FrameDisTouchLayout(Context context) {
        super(context);
    }

    public FrameDisTouchLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameDisTouchLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void bindViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
