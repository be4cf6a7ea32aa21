/*
 * Lays out nine pre-inflated cards as a fan around a ring, showing the bags around the current bag
 * index with that bag in the middle slot. Rotation input reaches it through doRotateStarted,
 * onRotated and doRotateFinished, which shift the fan through angle_offset. When a rotation
 * finishes, preview mode stands the middle card upright at full ring scale, makes it clickable and
 * places an action view at its corner. onLayout does all placement and fills each card through
 * setBagOn, so every state change ends with requestLayout. Cards stay hidden until a positive
 * radius is set and the bag list is non-empty.
 */
package com.cyrator.timeeggs.galaxy.common.view;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.OrderUtil;

import java.util.ArrayList;
import java.util.List;

public class TimebagPreView extends BagListView {

    /**
     * Callbacks for a click on the previewed card and on the action view's button.
     */
    public interface OnListener {

        void onPreviewClicked(JTTimebag bag);

        void onActionButtonClicked();

    }

    @SuppressWarnings("all")
    private final static String TAG = "TimebagPreView";
    // initData
    private final int BagPreview_ResID = R.layout.fragment_bagpreview;
    private final int BackView_ResID = R.layout.fragment_backview;
    /**
     * One slot per bag, from mBagIndex - 4 to mBagIndex + 4.
     */
    private final int MAX_VIEW_COUNT = 9;//总是9个

    private final int MID_INDEX = 4;
    //滚动效果
    private final int ANGLE_SPAN = 25;//两张card 旋转的角度
    /**
     * 25 / 2 in integer division, so 12 degrees.
     */
    private final int ANGLE_FOR_PREVIEW = ANGLE_SPAN / 2;//预览时向下旋转的角度
    private final float SCALE_MID_CARD = 2.2f;//预览card比其他大（google卡片）
    /**
     * Set by doSetRadius and set to -1 by doClearData; any value of 0 or less keeps every card
     * hidden.
     */
    private int mRadius = 0;
    private int mMaxRadius = 0;
    /**
     * Added to every card's angle during a rotation; reset to 0 when a rotation starts and when it
     * finishes.
     */
    private float angle_offset = 0;//旋转、滑动时，angle的修正值
    /**
     * True from doRotateFinished until the next doRotateStarted.
     */
    private boolean isPreview = false;
    private List<View> mViewList = new ArrayList<>();
    private List<ViewHolder> mViewHolder = new ArrayList<>();
    private View mActionView;
    private OnListener mListener;
    /**
     * Attached only to the middle card in preview mode; reports the bag at the current index.
     */
    private final OnClickListener myOnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                JTTimebag myBag = mBagList.get(TimebagPreView.this.mBagIndex);
                mListener.onPreviewClicked(myBag);
            }
        }
    };
    
    public TimebagPreView(Context context) {
        super(context);
        init();
    }

    public TimebagPreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimebagPreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Cards are sized from the screen width with a 9:6 width-to-height ratio; mContext must be
        // an Activity for this cast.
        float mWidthCard = (DialogUtil.getScreenWidth((Activity) mContext, 0.2f) * 2);
        float mHeighCard = (mWidthCard / 9 * 6);
        mViewList = new ArrayList<>();
        //create views for later display
        for (int i = 0; i < MAX_VIEW_COUNT; i++) {
            View child = LayoutInflater.from(mContext).inflate(BagPreview_ResID, null);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            child.setLayoutParams(layoutParams);
            // This is the params object set just above, so the width and height written here take
            // effect when it is set again.
            ViewGroup.LayoutParams params_bg = child.getLayoutParams();
            params_bg.width = (int) mWidthCard;
            params_bg.height = (int) mHeighCard;
            child.setLayoutParams(layoutParams);
            // Hidden until onLayout finds data and a radius to show.
            child.setVisibility(View.INVISIBLE);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.bagPhoto = (ImageView) child.findViewById(R.id.bag_image);
            viewHolder.bagVideo = (ImageView) child.findViewById(R.id.bag_video);
            viewHolder.bagContent = (TextView) child.findViewById(R.id.bag_content);
            viewHolder.bagDateView = child.findViewById(R.id.bag_date_view);
            viewHolder.bagDate = (TextView) child.findViewById(R.id.bag_date);
            viewHolder.cardView = (CardView) child.findViewById(R.id.timebag_card);
            viewHolder.progressbar = (ProgressBar) child.findViewById(R.id.simple_progress);
            mViewHolder.add(viewHolder);
            mViewList.add(child);
            addView(child);
        }
        //create action view
        mActionView = LayoutInflater.from(mContext).inflate(BackView_ResID, null);
        mActionView.setVisibility(View.INVISIBLE);
        addView(mActionView);
        Button btn = (Button) mActionView.findViewById(R.id.button_action);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onActionButtonClicked();
                }
            }
        });
    }

    @Override
    public JTTimebag doShowBagByOffset(int offset) {
        // Keeps the offset at the first and last bag, where onRotated limits it, and clears it for
        // any bag in between.
        if (!(mBagIndex == 0 || mBagIndex + 1 == mBagList.size())) {
            angle_offset = 0;
        }
        return super.doShowBagByOffset(offset);
    }

    public void doRotateStarted() {
        angle_offset = 0;
        isPreview = false;
        requestLayout();
    }

    public void onRotated(float percent) {
        // A percent of 1 turns the fan by one card span. Example at the first bag: percent 0.8
        // from an offset of 0 gives 20, which is cut to 16.
        angle_offset += (ANGLE_SPAN * percent);
        //第一个和最后一个card滑到中间时候限制最大的伸展角度
        if (mBagIndex == 0) {
            angle_offset = Math.min(angle_offset, ANGLE_SPAN - 9);
        }
        if (mBagIndex >= 0 && mBagIndex + 1 == mBagList.size()) {
            angle_offset = Math.max(angle_offset, -ANGLE_SPAN + 9);
        }
        requestLayout();
    }

    public void doRotateFinished() {
        angle_offset = 0;
        isPreview = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //cardView有bottom margin， 所以在此需要减去
        int cardMarginBottom = ((ViewGroup.MarginLayoutParams) mViewHolder.get(0).cardView.getLayoutParams()).
                bottomMargin;
        float scalebyRing = 1f;
        if (mMaxRadius > 0 && mRadius > 0) {
            // Cards scale with the ring, e.g. radius 300 of a maximum of 600 halves them; with
            // either value 0 or below the scale stays 1.
            scalebyRing = 1.0f * mRadius / mMaxRadius;
        }
        // Slot 0 starts four spans to the left: -100 degrees plus the offset, or -112 in preview.
        float angle = (-(ANGLE_SPAN * 4) + angle_offset);
        if (isPreview) {
            angle -= ANGLE_FOR_PREVIEW;
        }
        mActionView.setVisibility(View.INVISIBLE);
        float midScale = 1;
        // Bag index for slot 0; it rises by one per slot, so slot 4 gets mBagIndex.
        int newBagIndex = mBagIndex - MID_INDEX;
        for (int i = 0; i < mViewList.size(); i++) {
            View view = mViewList.get(i);
            // Cleared on every pass so that only the previewed middle card is clickable.
            view.setOnClickListener(null);
            view.setVisibility(View.INVISIBLE);
            if ((mBagList.size() > 0) && (mRadius > 0)) {
                view.setVisibility(View.VISIBLE);
            }
            // Cards other than the previewed one get 25/55, about 0.45, of the ring scale.
            float scale = (1f * ANGLE_SPAN / 55f) * scalebyRing;//it's magic for angle_span=25 with dimen 55
            // In preview the middle card resets the running angle to 0, and 12 is added after it,
            // so the angles run -112, -87, -62, -37, 0, 37, 62, 87, 112; without preview they run
            // -100 to 100 in steps of 25.
            if ((i == MID_INDEX) && isPreview) {
                angle = 0;
                scale = 1f * scalebyRing;
                midScale = scale;
                view.setOnClickListener(myOnClick);
            }
            view.setScaleX(scale);
            view.setScaleY(scale);
            // Sets the card's centre beyond the ring by half its scaled height less the scaled
            // bottom margin, so the card's lower edge, not counting that margin, sits on the ring.
            int thisRadius = mRadius + (int) (((view.getHeight() / 2) - cardMarginBottom) * scale);
            onLayoutAlignByAngle(view, angle, thisRadius);
            view.setRotation(angle);
            float myAlpha = 1;
            // Cards fade past 81 degrees (75 plus 25 / 4 in integer division): at 100 degrees
            // passAngle is 19 and alpha is 0.24, and at 112 it is capped at 25, so alpha is 0.
            float passAngle = Math.abs(angle) - ANGLE_SPAN * 3 - ANGLE_SPAN / 4;
            if (passAngle > 0) {
                myAlpha = 1 - Math.min(passAngle, ANGLE_SPAN) / ANGLE_SPAN;
            }
            view.setAlpha(myAlpha);
            // Only the middle slot matches mBagIndex, and only in preview is it marked current, so
            // only that card shows its date.
            setBagOn(i, newBagIndex, (newBagIndex == mBagIndex) && isPreview);
            newBagIndex += 1;
            angle += ANGLE_SPAN;
            if ((i == MID_INDEX) && isPreview) {
                angle += ANGLE_FOR_PREVIEW;
            }
        }
        View midView = mViewList.get(MID_INDEX);
        if (isPreview && midView != null) {
            // Follows the middle card's visibility, so it stays hidden when there is no data.
            mActionView.setVisibility(midView.getVisibility());
            onLayoutAlignViewCenter(midView, mActionView);
            // Shifts the action view right by half its width plus half the scaled card width, and
            // its top to half its height above its centre less half the scaled card height; when
            // its centre starts on the card's centre, its top-left corner ends at the card's
            // top-right corner.
            int actionLeft = (int) (mActionView.getLeft() + (mActionView.getWidth() / 2)
                    + (midView.getWidth() * midScale / 2));
            int actionTop = (int) (mActionView.getTop() + (mActionView.getHeight() / 2)
                    - (midView.getHeight() * midScale / 2));
            mActionView.layout(actionLeft, actionTop,
                    actionLeft + mActionView.getWidth(), actionTop + mActionView.getHeight());
        }
    }

    private void setBagOn(int viewIndex, int bagIndex, boolean isCurrent) {
        // Any index that OrderUtil changes, or any negative one, counts as out of range and hides
        // the slot.
        int newBagIndex = OrderUtil.getBagListFixedIndex(mBagList, bagIndex);
        JTTimebag bag = null;
        if (newBagIndex != bagIndex || bagIndex < 0) {
            //out of range
        } else {
            bag = mBagList.get(bagIndex);
        }
        if (bag == null) {
            //超出范围，不显示
            mViewList.get(viewIndex).setVisibility(View.INVISIBLE);
        } else {
            View bagDateView = mViewHolder.get(viewIndex).bagDateView;
            bagDateView.setVisibility(View.INVISIBLE);
            if (isCurrent) {
                bagDateView.setVisibility(View.VISIBLE);
            }
            TextView bagDate = mViewHolder.get(viewIndex).bagDate;
            String strDate = DateUtil.getDateFromSeconds(bag.getTimebag_time(), "yyyy-MM-dd");
            bagDate.setText(strDate);
            TextView bagContent = mViewHolder.get(viewIndex).bagContent;
            String strContent = bag.getContent();
            if (TextUtils.isEmpty(strContent)) {
                strContent = mContext.getString(R.string.message_tegbag_default_content);
            }
            // Text longer than 7 characters is cut to its first 7 plus "...", e.g. a 10-character
            // text shows 7 characters and the ellipsis.
            if (strContent.length() > 7) {
                strContent = strContent.substring(0, 7) + "...";
            }
            bagContent.setText(strContent);
            bagContent.setVisibility(View.VISIBLE);
            ImageView bagVideo = mViewHolder.get(viewIndex).bagVideo;
            // Precedence: a photo hides both the video mark and the text, a video hides the text,
            // and otherwise the text shows.
            if (bag.hasVideo()) {
                bagVideo.setVisibility(View.VISIBLE);
                bagContent.setVisibility(View.INVISIBLE);
            } else {
                bagVideo.setVisibility(View.INVISIBLE);
            }
            ProgressBar progressBar = mViewHolder.get(viewIndex).progressbar;
            // Reset on every call because the nine views are reused for different bags; it is made
            // visible again only for a bag with a photo.
            progressBar.setVisibility(View.GONE);
            ImageView bagImage = mViewHolder.get(viewIndex).bagPhoto;
            // Clears the previous bag's image so a reused card does not keep showing it.
            bagImage.setImageBitmap(null);
            if (bag.hasPhoto()) {
                String strImage = (String) bag.getImages().get(0);
                if (!TextUtils.isEmpty(strImage)) {
                    // The MediaUtil suffix is appended only when the first image path is
                    // non-empty.
                    strImage += MediaUtil.getOSSCMD((Activity) mContext, "SIZE_XS", strImage);
                }
                progressBar.setVisibility(View.VISIBLE);
                MediaUtil.showImage((Activity) mContext, strImage, bagImage, progressBar);
                bagImage.setVisibility(View.VISIBLE);
                bagContent.setVisibility(View.INVISIBLE);
                bagVideo.setVisibility(View.INVISIBLE);
            } else {
                MediaUtil.showImage((Activity) mContext, "", bagImage);
                bagImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void doSetRadius(int radius, int maxRadius) {
        // Relayout happens only when the radius changes; a new maxRadius passed with the same
        // radius is ignored.
        if (radius != mRadius) {
            mRadius = radius;
            mMaxRadius = maxRadius;
            requestLayout();
        }
    }

    @Override
    public void doClearData() {
        super.doClearData();
        // -1 makes onLayout hide every card and skips the ring scale.
        mRadius = -1;
        mMaxRadius = mRadius;
        requestLayout();
    }

    @Override
    public boolean doSetData(String userid, ArrayList<Object> bagList, int bagIndex) {
        if (super.doSetData(userid, bagList, bagIndex)) {
            // Recentres on the bag index just set before the relayout.
            doShowBagByOffset(0);
            requestLayout();
            return true;
        }
        return false;
    }

    public void doSetListener(OnListener listener) {
        mListener = listener;
    }

    /**
     * Cached child views of one card, kept at the same index as that card in mViewList.
     */
    class ViewHolder {
        ImageView bagPhoto;
        ImageView bagVideo;
        TextView bagContent;
        View bagDateView;
        TextView bagDate;
        ProgressBar progressbar;
        CardView cardView;
    }

}
