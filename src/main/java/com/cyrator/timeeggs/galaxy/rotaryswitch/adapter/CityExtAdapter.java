/*
 * Shows city strings in a RecyclerView. CommonItemAdapter sizes the edge spacers first, then each
 * row gets the image returned by RotarySwitchCityFragment.getCityResID; the name is set but kept
 * hidden.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrator.timeeggs.galaxy.rotaryswitch.RotarySwitchCityFragment;

import java.util.List;

public class CityExtAdapter extends CommonItemAdapter {

    private static final String TAG = "CityExtAdapter";
    private String emptyCity = "";
    public CityExtAdapter(Context context, int resourceID, List<Object> dataList) {
        super(context, resourceID, dataList);
        // Replaces the base's new Object() marker, so setData pads both ends with emptyCity.
        // Because isEmptyItem compares with equals, any city string equal to it also counts as
        // padding.
        this.emptyItem = emptyCity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        CommonItemViewHolder viewHolder = (CommonItemViewHolder) holder;
        // Every entry, padding included, must be a String or this cast fails.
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
            int resourceID = RotarySwitchCityFragment.getCityResID(city);
            viewHolder.itemImageView.setImageResource(resourceID);
        }
    }

}
