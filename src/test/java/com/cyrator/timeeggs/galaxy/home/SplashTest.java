package com.cyrator.timeeggs.galaxy.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.JTPreference;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.splash.SplashActivity;
import com.cyrator.timeeggs.galaxy.user.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** First run: the splash pages with its indicator, Skip closes, Enter opens home, shown once. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashPagesSkipsEntersAndIsShownOnce() {
        // a fresh install (the app's stores are static and outlive an earlier test's application)
        JTPreference.save2Pref("KEY_SPLASH_2018914", false);
        CurrentUser.logout();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();
        Intent toSplash = HomeTest.nextIntent(home);
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());

        // Skip closes the splash and opens nothing
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
        splash.findViewById(R.id.btn_skip).performClick();
        assertTrue(splash.isFinishing());
        assertNull(HomeTest.next(splash));

        // paging moves the indicator's focused dot; Enter on the last page opens home
        splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
        ViewPager pager = splash.findViewById(R.id.content_pager);
        LinearLayout indicator = splash.findViewById(R.id.pager_indicator);
        assertEquals(3, indicator.getChildCount());
        View enter = splash.findViewById(R.id.btn_enter);
        assertEquals(View.INVISIBLE, enter.getVisibility());
        shadowOf(Looper.getMainLooper()).idle(); // the first layout
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, enter.getVisibility());
        assertEquals(R.drawable.dot_focused, shadowOf(indicator.getChildAt(2).getBackground()).getCreatedFromResId());
        enter.performClick();
        assertTrue(splash.isFinishing());
        Intent next = HomeTest.nextIntent(splash);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        // the splash is not shown again: nobody is logged in, so home goes on to login
        home = Robolectric.buildActivity(HomeActivity.class, next).create().get();
        assertEquals(LoginActivity.class.getName(),
                HomeTest.next(home));
    }
}
