package com.cyrator.timeeggs.galaxy.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that does not scroll by itself: it is as tall as all its rows, so it can sit inside a
 * ScrollView and scroll with the rest of the page.
 */
public class PlainListView extends ListView {

    public PlainListView(Context context) {
        super(context);
    }

    public PlainListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlainListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 以最大高度测量，显示全部行
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    /**
     * Tells the adapter that its data changed and lays this view out again, so that its height
     * follows the rows (onMeasure measures all of them).
     */
    public void doReLayoutByHeight() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
        requestLayout();
    }
}
