/*
 * Builds a fixed pool of time-bag cards and binds one JTTimebag at a time into a chosen slot. init
 * inflates mMaxViewCount hidden cards sized from the screen width, storing a MyViewHolder at the
 * same index. onBindView then resets the slot's views and shows a video thumbnail, the first
 * photo, or a shortened text preview, plus an optional date and updated badge. Remote images load
 * through MediaUtil with the slot's progress bar.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;

public class RotarySwitchItemBagAdapter extends RotarySwitchItemAdapter {

    public RotarySwitchItemBagAdapter(Context context, int resourceID,
                                      int maxViewCount) {
        super(context, resourceID, maxViewCount);
        init();
    }

    @Override
    public int getBottomMargin() {
        // Reads only the first holder, so the pool must hold at least one card, and the card's
        // layout params must be margin params.
        MyViewHolder viewHolder = (MyViewHolder) mViewHolder.get(0);
        ViewGroup.MarginLayoutParams rlp = (ViewGroup.MarginLayoutParams) viewHolder.cardView.getLayoutParams();
        return rlp.bottomMargin;
    }

    private void init() {

        // item width is twice 0.2 of the screen width, height is 6/9 of it
        int itemWidth = (int) DialogUtil.getScreenWidth(
                (Activity) mContext, 0.2f)*2;
        // The cast binds before the doubling: if getScreenWidth returned 216.7, itemWidth is
        // 216*2=432 and itemheight is 432/9*6=288.
        int itemheight = (int) (itemWidth / 9f * 6);
        // Replaces the list created by the super constructor; mViewHolder keeps the super's list.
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
            // getLayoutParams returns the params object just set, so these sizes land on
            // layoutParams, which is set again below.
            imageLayoutPramas.width = itemWidth;
            imageLayoutPramas.height = itemheight;
            view.setLayoutParams(layoutParams);
            // Cards start hidden. onBindView hides a card for bad data but never makes one
            // visible, so showing it is left to the caller.
            view.setVisibility(View.INVISIBLE);
            
            MyViewHolder viewHolder = new MyViewHolder(view);
            mViewHolder.add(viewHolder);
            mViewList.add(view);
        }
    }

    @Override
    public void onBindView(int position, Object data,Object presentData, boolean isShowDate) {
        JTTimebag bag = null;
        if (data instanceof JTTimebag) {
            bag = (JTTimebag) data;
        }


        // Anything that is not a JTTimebag, including null, hides the slot and leaves its old
        // contents in place.
        if (bag == null) {
            mViewList.get(position).setVisibility(View.INVISIBLE);
            return;
        }
        MyViewHolder holder = (MyViewHolder) mViewHolder.get(position);
        View  bagUpdatedView = holder.bagUpdatedView;
        bagUpdatedView.setVisibility(View.GONE);

        // The updated badge shows only when presentData is a user other than CurrentUser.userID
        // and CurrentDataInfo.isUpdated(0, created_at) holds.
        if (presentData instanceof JTUser) {
            JTUser user = (JTUser) presentData;
            if (user != null && user.getUser_id() != CurrentUser.userID) {
                if (CurrentDataInfo.isUpdated(0,bag.getCreated_at())) {
                    bagUpdatedView.setVisibility(View.VISIBLE);
                }
            }
        }

        View bagDateView = holder.bagDateView;
        bagDateView.setVisibility(View.INVISIBLE);

        if (isShowDate) {
            bagDateView.setVisibility(View.VISIBLE);
        }
        TextView bagDate = holder.bagDate;
        bagDate.setText(
                DateUtil.getDateFromSeconds(bag.getTimebag_time(), "MM-dd"));

        TextView bagContent = holder.bagContent;

        String content = bag.getContent();
        String destContent = TextUtils.isEmpty(content) ? "" : content;

        // The text preview keeps at most 7 characters: "abcdefghij" becomes "abcdefg...", while a
        // 7-character text is shown whole.
        int count = 7;
        if (destContent.length() > count) {
            destContent = destContent.substring(0, count) + "...";
        }

        bagContent.setText(destContent);

        bagContent.setVisibility(View.VISIBLE);
        // Pooled views are rebound to different bags, so progress, bitmap and icons are reset
        // before deciding what to show; otherwise the previous bag's image would linger.
        ProgressBar progressbar = holder.progressbar;
        progressbar.setVisibility(View.GONE);
        ImageView bagImage = holder.bagPhoto;
        bagImage.setImageBitmap(null);
        bagImage.setVisibility(View.INVISIBLE);
        ImageView bagVideo = holder.bagVideo;
        bagVideo.setVisibility(View.INVISIBLE);


        // Video takes priority over photos: this branch returns early. With an empty video URL,
        // only the video icon shows, over a blank, hidden image.
        if (bag.hasVideo()) {
            bagVideo.setVisibility(View.VISIBLE);
            // bag content is not shown for videos
            bagContent.setVisibility(View.INVISIBLE);

            String fileUrl = bag.getVideo();
            if (!TextUtils.isEmpty(fileUrl)) {
                fileUrl = fileUrl + MediaUtil.getOSSCMD((Activity) mContext,
                                                        "SIZE_XS", fileUrl,
                                                        "video");
                progressbar.setVisibility(View.VISIBLE);
                MediaUtil.showImage((Activity) mContext,fileUrl, bagImage,
                                    progressbar);
                bagImage.setVisibility(View.VISIBLE);

            }
            return;
        }

        if (bag.hasPhoto()) {
            // Uses only the first image; an empty path is passed on without the size suffix.
            String photo = (String) bag.getImages().get(0);
            photo = TextUtils.isEmpty(photo) ? photo :
                    photo + MediaUtil.getOSSCMD((Activity) mContext, "SIZE_XS",
                                                photo);


            progressbar.setVisibility(View.VISIBLE);
            MediaUtil.showImage((Activity) mContext,photo, bagImage, progressbar);
            bagImage.setVisibility(View.VISIBLE);
            bagContent.setVisibility(View.INVISIBLE);
            bagVideo.setVisibility(View.INVISIBLE);

        } else {
            // With neither video nor photo, the image stays hidden and the text preview remains
            // visible.
            MediaUtil.showImage((Activity) mContext,"", bagImage);
            bagImage.setVisibility(View.INVISIBLE);
        }

    }

    class MyViewHolder extends ViewHolder {
        ImageView  bagPhoto;
        ImageView  bagVideo;
        TextView   bagContent;
        View       bagDateView;
        TextView   bagDate;
        CardView   cardView;
        ProgressBar progressbar;
        View       bagUpdatedView;

        public MyViewHolder(View itemView) {
            super();
            this.bagPhoto = itemView.findViewById(R.id.bag_image);
            this.bagVideo = itemView.findViewById(R.id.bag_video);
            this.bagContent = itemView.findViewById(R.id.bag_content);
            this.bagDateView = itemView.findViewById(R.id.bag_date_view);
            this.bagDate = itemView.findViewById(R.id.bag_date);
            this.cardView = itemView.findViewById(R.id.timebag_card);
            this.progressbar = itemView.findViewById(R.id.simple_progress);
            this.bagUpdatedView = itemView.findViewById(R.id.bag_updated);
        }
    }

}
