/*
 * Adds fixed-pixel gaps around RecyclerView items through getItemOffsets, giving only the first
 * item a leading gap so that neighbouring items are separated by one space, not two.
 */
package com.cyrator.timeeggs.galaxy.timeegg.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LinearSpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space;
    private int orientation;
    public LinearSpacesItemDecoration(int space, int orientation){
        this.space = space;
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
        // With orientation 0 each item gets only a bottom gap, plus a top gap at adapter position
        // 0. Any other value gives top, bottom and right gaps, plus a left gap at position 0.
        if(orientation == 0) {
            outRect.bottom = space;
            if (parent.getChildAdapterPosition(view) == 0)
                outRect.top = space;
        }else {
            outRect.top = outRect.bottom = outRect.right = space;
            if (parent.getChildAdapterPosition(view) == 0)
                outRect.left = space;
        }
    }

}
