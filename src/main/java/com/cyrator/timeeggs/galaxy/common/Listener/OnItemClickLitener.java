package com.cyrator.timeeggs.galaxy.common.Listener;

import android.view.View;

/**
 * Item tap and long-press callbacks by position, plus an index-and-restore-flag click variant.
 */
public interface OnItemClickLitener {
    public void onItemClick(View view,int position);
    public void onItemLongClick(View view,int position);
    public void onItemClick(int whichitem,boolean Restore);
}
