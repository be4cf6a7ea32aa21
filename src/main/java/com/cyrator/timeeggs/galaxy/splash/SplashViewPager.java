/*
 * A ViewPager subclass with only the two standard constructors, so it can be built in code or
 * inflated from layout XML, and it pages like a plain ViewPager.
 */
package com.cyrator.timeeggs.galaxy.splash;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.cyrator.timeeggs.galaxy.common.view.JTIndicatorView;

public class SplashViewPager extends ViewPager
{
    private JTIndicatorView mIndicator;

    public SplashViewPager(@NonNull Context context) {
        super(context);
    }

    public SplashViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
