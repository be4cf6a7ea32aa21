/*
 * Click listener that throttles repeated clicks, remembering only the last clicked view ID.
 */
package com.cyrator.timeeggs.galaxy.common.Listener;

import android.view.View;

import java.util.Calendar;

 /*
防止重复点击:
同一控件两次点击间隔须超过1秒才会再次响应.
*/

public abstract class OnNoDoubleClickListener implements  View.OnClickListener { //点击防止持续点击类
    public static final int MIN_CLICK_DELAY_TIME = 1000;

    private long lastClickTime = 0;
    private int id = -1;

    @Override
    public void onClick(View view) {
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        int cid=view.getId();

        // Switching to another view resets the throttle, so alternating A, B, A clicks all fire at
        // once.
        if (id != cid) { //新的点击点,直接点击
            id = cid;
            lastClickTime = currentTime; //更换最后击后时间
            onNoDoubleClick(view);
            return;
        }

        //非新的点击点
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) { //当前不为新的点击点，超过规定间隔才有效
            lastClickTime = currentTime;
            onNoDoubleClick(view);
        }
    }

    protected abstract void onNoDoubleClick(View v) ;
}
