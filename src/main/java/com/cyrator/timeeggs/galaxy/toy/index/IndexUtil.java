/*
 * Makes a view a square of the given width, centres it in a ConstraintLayout parent and then
 * shifts it vertically.
 */
package com.cyrator.timeeggs.galaxy.toy.index;

import android.support.constraint.ConstraintLayout;
import android.view.View;

public class IndexUtil {


    public static void layoutCircleView(View view, int width, int height){
        // Copies the current params and pins all four sides to the parent, which centres the view.
        // translationY moves where the view is drawn without changing its layout.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(view.getLayoutParams());
        layoutParams.width = width;
        layoutParams.height = width;
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        view.setTranslationY(height);
        view.setLayoutParams(layoutParams);

    }
}
