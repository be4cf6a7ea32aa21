/*
 * Builds a fixed pool of square cards and binds a JTTimeegg's owner into a given slot, showing
 * that user's avatar and name. init inflates mMaxViewCount hidden cards, storing a MyViewHolder at
 * the same index. onBindView clears the slot's leftover state before loading the avatar through
 * MediaUtil. The layout's content, progress and updated views are kept, but they are always
 * cleared or hidden here.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;

public class RotarySwitchItemUserAdapter extends RotarySwitchItemAdapter {

    public RotarySwitchItemUserAdapter(Context context, int resourceID,
                                       int maxViewCount) {
        super(context, resourceID, maxViewCount);
        init();
    }

    @Override
    public int getBottomMargin() {
        // Needs at least one pooled card, and the card's layout params must be margin params.
        MyViewHolder viewHolder = (MyViewHolder) mViewHolder.get(0);
        ViewGroup.MarginLayoutParams rlp = (ViewGroup.MarginLayoutParams) viewHolder.cardView.getLayoutParams();
        return rlp.bottomMargin;
    }

    private void init() {

        // square item, side is 6/9 of twice 0.2 of the screen width
        int itemSize = (int) (DialogUtil.getScreenWidth(
                (Activity) mContext, 0.2f) * 2 / 9f * 6);
        // Replaces the super's list. The side length is cast after all the arithmetic: if
        // getScreenWidth returned 216, 216*2/9*6 gives 288.
        this.mViewList = new ArrayList<>();
        for (int index = 0; index < mMaxViewCount; index++) {

            View view = LayoutInflater.from(mContext).inflate(mResourceID,
                                                              null);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout
                    .LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                  ConstraintLayout.LayoutParams.WRAP_CONTENT);


            view.setLayoutParams(layoutParams);
            ViewGroup.LayoutParams imageLayoutPramas = view
                    .getLayoutParams();
            // These writes reach layoutParams itself, as getLayoutParams returns the object just
            // set.
            imageLayoutPramas.width = itemSize;
            imageLayoutPramas.height = itemSize;
            view.setLayoutParams(layoutParams);
            // Cards begin hidden; onBindView only ever hides them, so the caller must show them.
            view.setVisibility(View.INVISIBLE);

            MyViewHolder viewHolder = new MyViewHolder(view);
            mViewHolder.add(viewHolder);
            mViewList.add(view);
        }

    }

    @Override
    public void onBindView(int position, Object data, Object presentData, boolean isShowDate) {
        JTTimeegg timeegg = null;
        if (data instanceof JTTimeegg) {
            timeegg = (JTTimeegg) data;
        }
        // Non-JTTimeegg data, or an egg without a user, hides the slot without clearing its old
        // contents.
        if (timeegg == null) {
            mViewList.get(position).setVisibility(View.INVISIBLE);
            return;
        }

        JTUser user = timeegg.getUser();
        if (user == null) {
            mViewList.get(position).setVisibility(View.INVISIBLE);
            return;
        }

        MyViewHolder holder = (MyViewHolder) mViewHolder.get(position);
        // The updated badge is always hidden for users, whatever presentData holds.
        holder.itemUpdatedView.setVisibility(View.GONE);

        View itemDateView = holder.itemDateView;
        itemDateView.setVisibility(View.INVISIBLE);

        // isShowDate only toggles the label's container; the text below is set either way.
        if (isShowDate) {
            itemDateView.setVisibility(View.VISIBLE);
        }

        // The date label carries the username here.
        TextView itemDate = holder.itemDate;
        itemDate.setText(user.getUsername());

        TextView itemContent = holder.itemContent;
        itemContent.setText("");
        itemContent.setVisibility(View.INVISIBLE);

        ProgressBar progressbar = holder.progressbar;
        progressbar.setVisibility(View.GONE);

        ImageView itemImage = holder.itemImage;
        // Clearing the bitmap first keeps a reused card from showing the previous user's avatar
        // while the new one loads.
        itemImage.setImageBitmap(null);
        MediaUtil.showAvart_Cache_NonCircle((Activity) mContext,
                                     user.getUseravart(), itemImage);
        itemImage.setVisibility(View.VISIBLE);
    }

    class MyViewHolder extends ViewHolder {
        ImageView  itemImage;
        TextView   itemContent;
        View       itemDateView;
        TextView   itemDate;
        CardView   cardView;
        ProgressBar progressbar;
        View       itemUpdatedView;

        public MyViewHolder(View itemView) {
            super();
            this.itemImage = itemView.findViewById(R.id.item_image);
            this.itemContent = itemView.findViewById(R.id.item_content);
            this.itemDateView = itemView.findViewById(R.id.item_date_view);
            this.itemDate = itemView.findViewById(R.id.item_date);
            this.cardView = itemView.findViewById(R.id.item_card);
            this.progressbar = itemView.findViewById(R.id.simple_progress);
            this.itemUpdatedView = itemView.findViewById(R.id.item_updated);
        }
    }

}
