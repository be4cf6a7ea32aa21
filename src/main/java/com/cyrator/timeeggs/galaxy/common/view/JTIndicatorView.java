/*
 * Draws a row of page dots and marks one as focused. initIndicator rebuilds the dots and resets
 * the positions; showIndicator then moves the focused drawable from the previous dot to the new
 * one. Both do nothing visible for one page or fewer.
 */
package com.cyrator.timeeggs.galaxy.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrator.timeeggs.galaxy.R;

public class JTIndicatorView extends LinearLayout {

    private static final String TAG = "JTIndicatorView";
    private int oldPosition = 0;
    private int currentPosition = 0;
    public JTIndicatorView(Context context) {
        super(context);
    }

    public JTIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initIndicator(int size) {

        removeAllViews();
        oldPosition = 0;
        currentPosition = 0;
        // With a size of 0 or 1 no dots are added, so the later showIndicator check skips all
        // work.
        if(size > 1 ){
            for (int i = 0; i < size; i++ ){
                ImageView imageView = new ImageView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
                params.width = 20;
                params.height = 20;
                params.setMargins(10,20,10,20);
                imageView.setLayoutParams(params);
                imageView.setBackgroundResource(R.drawable.dot_normal);
                addView(imageView);

            }

        }
    }

    public void showIndicator(int position) {
        if(getChildCount() > 1) {
            // The position is clamped to the dot range. For example, with 5 dots, 9 becomes 4 and
            // -2 becomes 0.
            if (position > getChildCount() - 1)
                position = getChildCount() - 1;
            if (position <= 0)
                position = 0;
            // After initIndicator both positions are 0, so the first call resets dot 0 before
            // focusing the new one.
            oldPosition = currentPosition;
            currentPosition = position;

            ((ImageView) (getChildAt(oldPosition))).setBackgroundResource(R.drawable.dot_normal);
            ((ImageView) (getChildAt(currentPosition))).setBackgroundResource(R.drawable.dot_focused);
        }
    }
}
