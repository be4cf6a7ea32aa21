/*
 * Hosts the logo screen. The window enables content transitions and uses an Explode exit
 * transition, and tapping the logo starts a fling on its horizontal scroll property.
 * animateRevealShow makes a view visible with a circular reveal that grows from radius 0.
 */
package com.cyrator.timeeggs.galaxy.toy.index;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.animation.DynamicAnimation;
import android.support.animation.FlingAnimation;
import android.transition.Explode;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;

public class IndexLogoActivity extends absBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must be called before setContentView or the window throws; this feature
        // lets the exit transition set on the next line run.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setExitTransition(new Explode());

        setContentView(R.layout.activity_index_logo);

        ImageView logo = findViewById(R.id.logo);

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new FlingAnimation is built for each tap, and SCROLL_X animates the view's
                // content scroll offset rather than the view's position.
                FlingAnimation flingAnim = new FlingAnimation(v,DynamicAnimation.SCROLL_X);
                flingAnim.start();
            }
        });


    }
    private void animateRevealShow(View myView) {
        int cx = (myView.getLeft() + myView.getRight()) / 2;
        int cy = (myView.getTop() + myView.getBottom()) / 2;
        // The reveal grows from radius 0 to the larger of width and height, for example 200 for a
        // 200 × 100 view, over 1000 ms with an accelerating curve.
        float finalRadius = (float)Math.max(myView.getWidth(), myView.getHeight());

        Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);
        // The view is made visible before start so the growing clip is drawn.
        myView.setVisibility(View.VISIBLE);
        anim.setDuration(1000L);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.start();

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                myView.setVisibility(View.VISIBLE);
            }
        });
    }
}
