/*
 * Gives ViewPager pages a tilted, shrunken gallery look: each page is shifted, scaled and rotated
 * around Y according to its offset from the centre, so it is full size and untilted only at
 * position 0.
 */
package com.cyrator.timeeggs.galaxy.common.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class GalleryPageTransformer implements ViewPager.PageTransformer {

    private static final float MAX_TRANSLATE = 20.0f;
    private static final float MAX_ROTATION = 20.0f;
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        // Pages more than one slot left hold the values the next branch reaches at -1, so nothing
        // jumps at the boundary.
        if (position < -1) {    // [-Infinity,-1)
            view.setTranslationX(MAX_TRANSLATE);
            view.setScaleX(MIN_SCALE);
            view.setScaleY(MIN_SCALE);
            view.setRotationY(-MAX_ROTATION);
        } else if (position <= 0) {    // [-1,0]
            // Both halves use -20 * position: +20 at -1 and -20 at +1, which matches the clamped
            // branches.
            view.setTranslationX(-MAX_TRANSLATE * position);
            // Scale grows linearly from 0.75 at -1 to 1 at 0; at -0.5 it is 0.75 + 0.5 * 0.25 =
            // 0.875.
            float scale = MIN_SCALE + (1 + position) * (1 - MIN_SCALE);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotationY(MAX_ROTATION * position);
        } else if (position <= 1) {    // (0,1]
            view.setTranslationX(-MAX_TRANSLATE * position);
            // Mirrors the left side, shrinking from 1 at 0 to 0.75 at 1.
            float scale = MIN_SCALE + (1 - position) * (1 - MIN_SCALE);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotationY(MAX_ROTATION * position);
        } else {    // (1,+Infinity]
            view.setTranslationX(-MAX_TRANSLATE );
            view.setScaleX(MIN_SCALE );
            view.setScaleY(MIN_SCALE );
            view.setRotationY(MAX_ROTATION );
        }


    }

}
