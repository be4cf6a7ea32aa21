/*
 * Shows year strings in the shared RecyclerView layout, with each row's image taken from
 * RotarySwitchYearFragment.getYearSign and tinted white. The text is set but hidden, and the
 * updated badge is always off.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.rotaryswitch.RotarySwitchYearFragment;

import java.util.List;

public class YearInfoAdapter extends CommonItemAdapter {

    private static final String TAG = "YearInfoAdapter";
    private String emptyYear = "";
    public YearInfoAdapter(Context context, int resourceID, List<Object> dataList) {
        super(context, resourceID, dataList);
        // Padding marker for setData; because isEmptyItem compares with equals, an equal year
        // string also counts as padding.
        this.emptyItem = emptyYear;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        CommonItemViewHolder viewHolder = (CommonItemViewHolder) holder;
        // Entries must be Strings; the cast fails on anything else.
        String city = (String) mDataList.get(position);

        if (viewHolder.itemUpdatedView != null) {
            viewHolder.itemUpdatedView.setVisibility(View.GONE);
        }
        if (viewHolder.itemNameView != null) {
            viewHolder.itemNameView.setVisibility(View.GONE);
            viewHolder.itemNameView.setText(city);
        }
        if (viewHolder.itemImageView != null) {
            viewHolder.itemImageView.setVisibility(View.VISIBLE);
            int resourceID = RotarySwitchYearFragment.getYearSign(city);
            viewHolder.itemImageView.setImageResource(resourceID);

            // The tint is applied on every bind, so every row, padding included, draws its sign in
            // color_white.
            ColorStateList csl = ColorStateList.valueOf(ContextCompat.getColor(
                    GalaxyApplication.getContext(),R.color.color_white));
            viewHolder.itemImageView.setImageTintList(csl);
        }
    }

}
