/*
 * Shows a message count on a badge: counts of 0 or less hide it as INVISIBLE, keeping its space,
 * counts of 1 to 9 show the number, and anything above 9 shows "9+".
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.view.View;
import android.widget.TextView;

/**
 * 设置Icon通告牌
 */
public class BadgeUtil {

    public static void showBadgeCount(TextView tvMessages, int count) {
        tvMessages.setText(count + "");
        if (count <= 0) {
            tvMessages.setVisibility(View.INVISIBLE);
        } else {
            if (count > 9) {
                tvMessages.setText("9+");
            }
            tvMessages.setVisibility(View.VISIBLE);
        }
    }
}
