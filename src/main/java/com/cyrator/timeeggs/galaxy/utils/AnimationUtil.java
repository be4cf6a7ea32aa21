/*
 * Builds the animations that open and close a blurred content panel. getRevealAnimator returns a
 * one-second circular reveal or collapse centred on a view, and the caller must start it.
 * getZoomOut and getZoomIn return half-second scale animations for a BlurLayout. Their listeners
 * lower the blur's frame rate while running and, when finished, swap visibility between the panel
 * and the button that opens it, so the caller only has to start the animation on the panel.
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;

import com.flurgle.blurkit.BlurLayout;

public class AnimationUtil {

    /** 获取动画 */
    public static Animator getRevealAnimator(View contentView, Boolean isZoomout) {
// get the center for the clipping circle
        int cx = contentView.getWidth() / 2;
        // Center of the view's box in its own coordinates, which the
        // circular reveal clips around.
        int cy = contentView.getHeight() / 2;

// get the final radius for the clipping circle
        float radius = Math.max(contentView.getWidth(), contentView.getHeight());

// create the animator for this view (zoom out grows from zero, otherwise shrinks to zero)
        Animator anim;
        // Both sizes are read at call time, so the view must already be laid out; before layout
        // they are 0 and so is the radius. Using the larger side always reaches the corners: a
        // 400x300 view has centre (200,150), half-diagonal 250 and radius 400. A null isZoomout
        // throws NullPointerException when it is unboxed here.
        if (isZoomout) {
           anim = ViewAnimationUtils.createCircularReveal(contentView, cx, cy, 0, radius);
        } else {
            anim = ViewAnimationUtils.createCircularReveal(contentView, cx, cy, radius, 0);
        }

        anim.setDuration(1000);
        return anim;
    }

    /** 获取动画 */
    public static ScaleAnimation getZoomOut(final BlurLayout contentView, final ImageButton btnShowcontent) {
        // Scales both axes from 10% to full size around a pivot at 95% of the view's width and at
        // its bottom edge, so the panel grows out of a point near its bottom-right corner.
        ScaleAnimation scaleToLargeAnimation = new ScaleAnimation(
                 0.1f
                ,1.0f
                , 0.1f
                ,1.0f
                ,Animation.RELATIVE_TO_SELF
                ,0.95f
                ,Animation.RELATIVE_TO_SELF
                ,1.0f
        );
        scaleToLargeAnimation.setRepeatCount(0);
        scaleToLargeAnimation.setRepeatMode(Animation.REVERSE);
        // Fill-after keeps the final scale applied after the 500 ms run.
        scaleToLargeAnimation.setFillAfter(true);
        scaleToLargeAnimation.setDuration(500);
        scaleToLargeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The blur redraws at 1 frame per second while scaling. At the end the zoom-out
                // restores 30, while the zoom-in leaves it at 1 because the panel is then hidden.
                contentView.setFPS(1);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (contentView != null) {
                    contentView.clearAnimation();
                    contentView.setFPS(30);
                    contentView.setVisibility(View.VISIBLE);
                    btnShowcontent.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return  scaleToLargeAnimation;
    }


    /** 获取动画 */
    public static ScaleAnimation getZoomIn(final BlurLayout contentView, final ImageButton btnShowcontent) {
        ScaleAnimation scaleToHiddenAnimation = new ScaleAnimation(
                1.0f
                ,0.1f
                , 1.0f
                ,0.1f
                ,Animation.RELATIVE_TO_SELF
                ,0.95f
                ,Animation.RELATIVE_TO_SELF
                ,1.0f
        );
        scaleToHiddenAnimation.setRepeatCount(0);
        scaleToHiddenAnimation.setRepeatMode(Animation.REVERSE);
        scaleToHiddenAnimation.setFillAfter(true);
        scaleToHiddenAnimation.setDuration(500);

        scaleToHiddenAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                contentView.setFPS(1);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (contentView != null) {
                    contentView.clearAnimation();
                    contentView.setFPS(1);
                    contentView.setVisibility(View.GONE);
                    btnShowcontent.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return scaleToHiddenAnimation;
    }
}
