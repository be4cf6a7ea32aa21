/*
 * Shows JTUserExt rows in the shared RecyclerView layout. After the base adds the edge spacers,
 * each row gets an avatar; other users whose data CurrentDataInfo reports as updated also get an
 * updated badge. Names are set but kept hidden.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUserExt;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.List;

public class UserExtAdapter extends CommonItemAdapter {

    private static final String TAG        = "UserExtAdapter";
    /**
     * Padding marker with user id -1. setData puts it at both ends, and its negative id is what
     * hides the avatar below.
     */
    private              JTUserExt emptyUser = new JTUserExt(-1, "", "");


    public UserExtAdapter(Context context, int resourceID,
                          List<Object> dataList) {
        super(context, resourceID, dataList);
        this.emptyItem = emptyUser;
    }

    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Every entry, padding included, must be a JTUserExt or this cast fails.
        JTUserExt userExt = (JTUserExt) mDataList.get(position);
        int user_id = userExt.getUser_id();

        CommonItemViewHolder viewHolder = (CommonItemViewHolder) holder;
        if (viewHolder.itemUpdatedView != null) {
            viewHolder.itemUpdatedView.setVisibility(View.GONE);
            // Ids of 0 or below, such as the -1 padding, never get a badge, and neither does the
            // signed-in user.
            if (user_id > 0 && user_id != CurrentUser.userID) {
                if (CurrentDataInfo.isUpdated(userExt.getTEGCreateDT(), userExt.getTEGUpdateDT())) {
                    viewHolder.itemUpdatedView.setVisibility(View.VISIBLE);
                }
            }

        }
        if (viewHolder.itemNameView != null) {
            viewHolder.itemNameView.setVisibility(View.GONE);
            viewHolder.itemNameView.setText(userExt.getUsername());
        }
        if (viewHolder.itemImageView != null) {
            if (user_id < 0) {
                viewHolder.itemImageView.setVisibility(View.INVISIBLE);
            }
            else {
                viewHolder.itemImageView.setVisibility(View.VISIBLE);
                MediaUtil.showAvart((Activity) mContext,userExt.getUseravart(), viewHolder.itemImageView);
            }
        }
        
    }

}
