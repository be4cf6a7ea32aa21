/*
 * Item transformer of the type and mood galleries: the centred item is full size and opaque, and
 * the items beside it shrink and fade with their distance from the centre.
 */
package com.cyrator.timeeggs.galaxy.timeegg.fragment;

import android.view.View;

import github.hellocsl.layoutmanager.gallery.GalleryLayoutManager;

public class ScaleTransformer implements GalleryLayoutManager.ItemTransformer {

    private static final float MIN_SCALE = 0.7f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformItem(GalleryLayoutManager layoutManager, View item, float fraction) {
        // fraction: 0 at the centre, ±1 one item away; beyond one item the values stay at the minimum.
        float distance = Math.min(1f, Math.abs(fraction));
        item.setPivotX(item.getWidth() / 2f);
        item.setPivotY(item.getHeight() / 2f);
        float scale = 1f - (1f - MIN_SCALE) * distance;
        item.setScaleX(scale);
        item.setScaleY(scale);
        item.setAlpha(1f - (1f - MIN_ALPHA) * distance);
    }
}
