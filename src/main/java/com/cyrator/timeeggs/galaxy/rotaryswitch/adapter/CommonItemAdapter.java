/*
 * Backs a horizontal RecyclerView whose items all inflate one layout. The list is padded with a
 * marker item at each end, and the first and last rows get a spacer so they can sit near the
 * screen's centre. Subclasses override onBindViewHolder, call this version first for the spacers,
 * then fill the shared CommonItemViewHolder views from mDataList. setData is the path for new
 * contents: it clears, re-inserts and pads, notifying the RecyclerView of each change.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;

import java.util.List;

public class CommonItemAdapter extends RecyclerView.Adapter {
    private static final String TAG = "CommonItemAdapter";
    /**
     * Holds the caller's list as given, not a copy, and is read and mutated in place.
     */
    protected List<Object>      mDataList;
    protected Context mContext;
    private int resourceID;

    private boolean isAddEmptyItem = true;
    /**
     * Marker that setData puts at both ends. Subclasses replace it after super() returns, and
     * isEmptyItem compares against it.
     */
    protected  Object emptyItem = null;

    public CommonItemAdapter(Context context, int resourceID,
                             List<Object> dataList) {
        this.mContext = context;
        this.mDataList = dataList;
        this.resourceID = resourceID;
        emptyItem = new Object();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        View recyclerView = LayoutInflater.from(mContext).inflate(resourceID,
                                                                  parent, false);
        CommonItemViewHolder viewHolder = new CommonItemViewHolder(recyclerView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CommonItemViewHolder viewHolder = (CommonItemViewHolder) holder;
        // horizontal margin
        int hMargin = (int) DialogUtil.getScreenWidth(
                (Activity) mContext, 0.5f);

        // The cast above requires mContext to be an Activity. For example, if getScreenWidth
        // returned 540 and the image were 120 high, the spacer would be 540 - 60 = 480 wide.
        if (viewHolder.itemImageView != null) {
            hMargin = hMargin - viewHolder.itemImageView.getLayoutParams().height/2;
        }

        if (viewHolder.beginView!=null) {
            // Holders are recycled, so each spacer is hidden on every bind and shown again only
            // for position 0 (leading) or the last position (trailing); otherwise a reused holder
            // would keep its spacer.
            viewHolder.beginView.setVisibility(View.GONE);
            // first item gets a leading spacer
            if (position == 0) {
                ViewGroup.LayoutParams layoutParams = viewHolder.beginView.getLayoutParams();
                layoutParams.width = hMargin;
                viewHolder.beginView.setLayoutParams(layoutParams);
                viewHolder.beginView.setVisibility(View.VISIBLE);
            }
        }
        if (viewHolder.endView!=null) {
            viewHolder.endView.setVisibility(View.GONE);
            // if last item
            if (mDataList.size() - 1 == position) {

                ViewGroup.LayoutParams layoutParams = viewHolder.endView.getLayoutParams();
                layoutParams.width = hMargin;
                viewHolder.endView.setLayoutParams(layoutParams);
                viewHolder.endView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }


    public void clearData() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    private void addData(int position,Object data) {
        mDataList.add(position, data);
        notifyItemInserted(position);
        // Rebinds from the insertion point onward, so rows whose first or last status changed
        // redraw their spacers.
        notifyItemRangeChanged(position, mDataList.size());
    }

    /**
     * dataList must be a different list from mDataList, since clearData empties mDataList before
     * the loop reads dataList.
     */
    public void setData(List<Object> dataList) {
        clearData();
        int position = 0;
        for ( Object data : dataList) {
            addData(position,data);
            position++;
        }
        // Pads only non-empty input. For [A, B], inserting at 0 gives [E, A, B]; index 0+2+1=3
        // then appends, giving [E, A, B, E].
        if (isAddEmptyItem && dataList.size() >= 1) {
            addData(0,emptyItem);
            addData(0+dataList.size()+1,emptyItem);
        }

    }

    public List<Object> getDataList() {
        return mDataList;
    }

    /**
     * Clears the list without notifying the RecyclerView.
     */
    public void OnDestory() {
        Log.d(TAG, "OnDestory: ");
        if (mDataList != null)
            mDataList.clear();

    }

    public boolean isEmptyItem(Object item) {
        // With the default marker, a fresh Object, only that exact instance matches.
        if (item == null) return false;
        boolean isEqual = item.equals(emptyItem);
        Log.d(TAG, "isEmptyItem:isEqual: " + isEqual);
        return isEqual;
    }

    public class CommonItemViewHolder extends RecyclerView.ViewHolder {

        ImageView itemImageView;
        TextView  itemNameView;
        View beginView;
        View endView;

        View      itemUpdatedView;

        public CommonItemViewHolder(View itemView) {
            super(itemView);
            // The layout must contain item_updated, since its visibility is set without a null
            // check; the image, name and spacer views may be absent.
            itemUpdatedView = itemView.findViewById(R.id.item_updated);
            itemUpdatedView.setVisibility(View.GONE);
            itemImageView = (ImageView) itemView.findViewById(R.id.item_image);
            itemNameView = (TextView) itemView.findViewById(R.id.item_name);
            beginView = itemView.findViewById(R.id.begin_view);

            if (beginView != null) {
                beginView.setVisibility( View.GONE);
            }
            endView = itemView.findViewById(R.id.end_view);
            if (endView != null) {
                endView.setVisibility( View.GONE);
            }

        }
    }
}
