/*
 * Base for adapters that keep a fixed pool of pre-built views instead of recycling them. mViewList
 * and mViewHolder are parallel lists, where index i of each belongs to the same pooled view;
 * subclasses fill both and bind data by that index.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch.adapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class RotarySwitchItemAdapter {

    protected List<View>       mViewList;
    protected List<ViewHolder> mViewHolder;

    protected Context mContext;
    protected int mResourceID;

    protected int mMaxViewCount;

    public RotarySwitchItemAdapter(Context context, int resourceID,
                                   int maxViewCount) {
        this.mViewList = new ArrayList<>();
        this.mViewHolder = new ArrayList<>();
        this.mContext = context;
        this.mResourceID = resourceID;
        this.mMaxViewCount = maxViewCount;

    }

    public List<View> getViewList() {
        return mViewList;
    }

    abstract class ViewHolder {
    }

    public View getMidView(int position) {
        return mViewList.get(position);
    }

    public int getBottomMargin () { return 0;}

    /**
     * position indexes the view pool, not a data list; in the subclasses the flag toggles the date
     * view.
     */
    abstract public void onBindView(int position, Object data,Object presentData, boolean re_cal);

}
