/*
 * Slides one view in and out with the moveup and movedown animations, keeping it invisible while
 * hidden. doLayoutUpAndDown records the last requested state in isShowGotoNext and only starts an
 * animation when a request differs from it, so repeated calls with the same value do nothing.
 */
package com.cyrator.timeeggs.galaxy.home;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cyrator.timeeggs.galaxy.R;

public class UpAndDownHelper {
    private static final String TAG = "UpAndDownHelper";
    private Context mContext;

    /**
     * Set to true when the move-up is requested and to false when the move-down is requested. A
     * second show request made during a move-up is therefore ignored instead of restarting it.
     */
    private boolean isShowGotoNext = false;
    private View viewUpAndDown = null;
    private Animation animMoveUp = null;
    private Animation animMoveDown = null;

    public UpAndDownHelper(Context context, View viewUpAndDown) {
        this.mContext = context;
        this.viewUpAndDown = viewUpAndDown;
        this.initAnim();
    }

    public void initAnim() {
        // The view starts hidden. The doLayoutUpAndDown(false) call at the end of this method does
        // nothing, because the flag is still false, so the view stays invisible until the first
        // show request.
        viewUpAndDown.setVisibility(View.INVISIBLE);
        animMoveUp = AnimationUtils.loadAnimation(mContext, R.anim.moveup);
        animMoveDown = AnimationUtils.loadAnimation(mContext, R.anim.movedown);
        animMoveUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view is made visible at the start of the move-up so the slide-in can be
                // seen.
                viewUpAndDown.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewUpAndDown.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animMoveDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is only hidden once the move-down ends, so the slide-out stays visible
                // while it runs.
                viewUpAndDown.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        doLayoutUpAndDown(false);
    }

    /**
     * layout
     *
     * @param isAnimation true to move the view up (show it), false to move it down (hide it)
     */
    public void doLayoutUpAndDown(boolean isAnimation) {
        Log.d(TAG, "doLayoutUpAndDown: isShowGotoNext:" + isShowGotoNext);
        // Example: with the flag false, a call with true moves the view up; a second call with
        // true does nothing. A later call with false moves it down, and a repeat of false then
        // does nothing.
        if (isAnimation && !isShowGotoNext) {
            isShowGotoNext = true;
            viewUpAndDown.startAnimation(animMoveUp);
            return;
        }
        if (!isAnimation && isShowGotoNext) {
            isShowGotoNext = false;
            viewUpAndDown.startAnimation(animMoveDown);
            return;
        }
    }

}
