/*
 * Lays out a fixed set of adapter-supplied card views along an arc around a circle, one card per
 * angle step, centred on the current item, and fades the outer ones. Rotation input arrives as
 * doRotateStarted, then repeated onRotated calls that shift angle_offset, then doRotateFinished,
 * which switches to preview mode. In preview mode the middle card grows and becomes clickable, its
 * neighbours move apart, and an action view is placed at its top-right corner. Every state change
 * only stores values and calls requestLayout, so placement, scaling, alpha and binding all happen
 * in onLayout.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.rotaryswitch.adapter.RotarySwitchItemAdapter;
import com.cyrator.timeeggs.galaxy.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;

public class SubItemPreView extends BagListView {
    private static final String TAG = "TimebagPreView";

    /**
     * Listener for preview card and action button clicks.
     */
    public interface OnListener {
        void onPreviewClicked(Object timebag);

        void onActionButtonClicked();
    }

    private final int BackView_ResID = R.layout.fragment_backview;

    /**
     * Number of card views laid out; change it through doSetMaxViewCount so MID_INDEX is
     * recomputed, e.g. 9 gives a middle index of 4.
     */
    public int MAX_VIEW_COUNT = 9;
    private int MID_INDEX = (MAX_VIEW_COUNT - 1) / 2;

    /**
     * Degrees between neighbouring cards; ANGLE_FOR_PREVIEW is the extra gap opened on each side
     * of the middle card in preview mode.
     */
    private int ANGLE_SPAN = 25;
    private int ANGLE_FOR_PREVIEW = 12;
    private final float SCALE_MID_CARD = 2.2f;

    /**
     * mRadius is the circle radius used for placement, and mRadius divided by mMaxRadius scales
     * every card; both are -1 after doClearData.
     */
    private int mRadius = 0, mMaxRadius = 0;
    /**
     * Degrees added to every card's angle while a rotation is in progress.
     */
    private float angle_offset = 0;
    private boolean isPreview = false;

    private View mActionView;
    private OnListener mListener;

    /**
     * Attached only to the middle card in preview mode and removed from all cards on every other
     * layout, so it reports the item at mItemIndex.
     */
    private final OnClickListener myOnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                Object timebag = mItemList.get(mItemIndex);
                mListener.onPreviewClicked(timebag);
            }
        }
    };

    public void doSetAngleSpan(int angleSpan, int anglePreview) {
        ANGLE_SPAN = angleSpan;
        ANGLE_FOR_PREVIEW = anglePreview;
    }

    public void doSetMaxViewCount(int count) {
        MAX_VIEW_COUNT = count;
        // Integer division keeps the middle index left of centre for even counts, e.g. 8 gives 3.
        MID_INDEX = (MAX_VIEW_COUNT - 1) / 2;
    }

    private RotarySwitchItemAdapter mAdapter = null;

    public SubItemPreView(Context context) {
        super(context);

        init();
    }

    public SubItemPreView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SubItemPreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Inflates the action view without a parent, keeps it hidden until a preview layout shows it,
     * and forwards its button clicks to the listener.
     */
    private void init() {
        // build action view
        mActionView = LayoutInflater.from(mContext).inflate(BackView_ResID, null);
        mActionView.setVisibility(INVISIBLE);
        addView(mActionView);

        ((Button) mActionView.findViewById(R.id.button_action)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onActionButtonClicked();
                }
            }
        });
    }

    @Override
    public Object doGetItemByOffset(int offset) {
        // At the first or last item the offset is kept so the overshoot allowed by onRotated stays
        // visible; elsewhere it is reset before moving.
        if (mItemIndex == 0 || mItemIndex == mItemList.size() - 1) {
            // keep anim
        }
        else {
            // clear anim
            angle_offset = 0;
        }

        return super.doGetItemByOffset(offset);
    }

    public void doRotateStarted() {
        angle_offset = 0;
        isPreview = false;

        requestLayout();
    }

    /**
     * value is in item steps, so 0.5 with a 25 degree span adds 12.5 degrees; at the first item
     * the offset cannot exceed 16 and at the last it cannot go below -16, limiting overshoot past
     * the ends.
     */
    public void onRotated(float value) {
        angle_offset += value * ANGLE_SPAN;

        // assure boundary
        if (mItemIndex == 0) {
            angle_offset = Math.min(angle_offset, 16.0f);
        }
        if (mItemIndex >= 0 && mItemIndex + 1 == mItemList.size()) {
            angle_offset = Math.max(angle_offset, -16.0f);
        }

        requestLayout();
    }

    public void doRotateFinished() {
        angle_offset = 0;
        isPreview = true;

        Log.d(TAG, "doRotateFinished: isPreview:" + isPreview);

        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        Log.d(TAG, "onLayout: isPreview:" + isPreview);

        Log.d("aaa", "onLayout: isPreview::" + isPreview);


        // bottom margin of the item views
        int bottom = 0;

        if (mAdapter != null) {
            bottom = mAdapter.getBottomMargin();
        }

        // scale relative to the max radius
        float scale = 1.0f;
        if (mMaxRadius > 0 && mRadius > 0) {
            scale = (mRadius * 1.0f) / mMaxRadius;
        }

        // Angle of the first card: with 9 cards and a 25 degree span it is -100, and preview mode
        // subtracts 12 more, giving -112.
        float angle = (ANGLE_SPAN * -1 * (MID_INDEX) + angle_offset);
        if (isPreview) {
            // adjust angle
            angle -= ANGLE_FOR_PREVIEW;
        }

        // hide action view
        mActionView.setVisibility(INVISIBLE);

        // List index shown by the first card; indexes outside the list are bound as null in
        // setBagOn.
        int itemIndex = mItemIndex - MID_INDEX;
        List<View> viewList = new ArrayList<View>();

        if (mAdapter != null) {
            viewList = mAdapter.getViewList();
        }

        // refresh mcard-views
        float realScale = 1.0f;
        for (int viewIndex = 0; viewIndex < viewList.size(); ++viewIndex) {
            View view = viewList.get(viewIndex);

            view.setOnClickListener(null);

            // hide temporary for pure scale
            // mRadius is -1 after doClearData
            view.setVisibility(INVISIBLE);

            // Cards are visible only with a non-empty list and a positive radius, so cleared data
            // hides them all.
            if (mItemList.size() > 0 && mRadius > 0) {
                view.setVisibility(VISIBLE);
            }

            // Ordinary cards get 10/22 of the radius scale and the preview card SCALE_MID_CARD/2.2
            // of it, making the preview card 2.2 times larger.
            float realScale_tmp = 10.0f / 22 * scale;

            if (viewIndex == MID_INDEX && isPreview) {
                realScale_tmp = scale * (SCALE_MID_CARD / 2.2f);

                view.setOnClickListener(myOnClick);

                realScale = realScale_tmp;
                // The preview card stands upright at 0 degrees; after it the angle grows by the
                // span plus the preview gap, so with defaults the angles run -112, -87, -62, -37,
                // 0, 37, 62, 87, 112.
                angle = 0;
            }

            view.setScaleX(realScale_tmp);
            view.setScaleY(realScale_tmp);

            // calculate radius
            int tRadius = (view.getHeight() / 2 - bottom);
            tRadius = (int) (tRadius * realScale_tmp);

            // translate position by circle and angle
            onLayoutAlignByAngle(view, angle, mRadius + tRadius);
            view.setRotation(angle);

            // set alpha
            {
                // Cards fade over one span beyond three spans plus half the preview gap; with
                // defaults, alpha is 1 up to 81 degrees, 0.24 at 100 and 0 from 106 on.
                float alphaSpan = Math.abs(angle) - ANGLE_SPAN * (MID_INDEX - 1) - ANGLE_FOR_PREVIEW / 2;
                float alpha = 1.0f;
                if (alphaSpan > 0) {
                    alpha -= Math.min(alphaSpan, ANGLE_SPAN) / ANGLE_SPAN;
                }
                view.setAlpha(alpha);
            }

            // Only the card showing the current item in preview mode is bound as on.
            setBagOn(viewIndex, itemIndex, itemIndex == mItemIndex && isPreview);

            ++itemIndex;
            angle += ANGLE_SPAN;
            if (viewIndex == MID_INDEX && isPreview) {
                angle += ANGLE_FOR_PREVIEW;
            }
        }
        // end refresh mcard-views

        View view_preview = null;
        if (mAdapter != null) {
            view_preview = mAdapter.getMidView(MID_INDEX);
        }

        // The action view takes the preview card's visibility and is first centred on that card.
        if (isPreview && view_preview != null) {
            mActionView.setVisibility(view_preview.getVisibility());

            onLayoutAlignViewCenter(view_preview, mActionView);

            // layout action view at the top right of the preview card
            int f = (int) (mActionView.getLeft() + mActionView.getWidth() / 2 + view_preview.getWidth() * realScale / 2);
            int h = (int) (mActionView.getTop() + mActionView.getHeight() / 2 - view_preview.getHeight() * realScale / 2);

            mActionView.layout(f, h, f + mActionView.getWidth(), h + mActionView.getHeight());
        }
    }

    private void setBagOn(int viewIndex, int realIndex, boolean on) {
        Object obj = null;

        int index = realIndex;

        // The list item is bound only when ListUtil.getListFixedIndex leaves a non-negative index
        // unchanged; otherwise the card is bound with null.
        if ((ListUtil.getListFixedIndex(mItemList, index)) == index && index >= 0) {
            obj = mItemList.get(index);
        }

        if (mAdapter != null) {
            mAdapter.onBindView(viewIndex, obj, mPItem, on);
        }
    }

    public void doSetRadius(int minRadius, int maxRadius) {
        // A call with the same minimum radius is ignored, even if the maximum changed.
        if (minRadius == mRadius) {
            return;
        }

        mRadius = minRadius;
        mMaxRadius = maxRadius;

        requestLayout();
    }

    @Override
    public void doClearData() {
        super.doClearData();

        // -1 marks cleared data: onLayout then hides every card, and the scale stays 1 because the
        // radius check fails.
        mRadius = -1;
        mMaxRadius = mRadius;

        requestLayout();
    }

    @Override
    public boolean doSetData(Object item, ArrayList<Object> list, int index) {
        boolean ret = super.doSetData(item, list, index);

        if (ret == false) {
            return false;
        }

        // Resets the rotation offset unless the new index is at either end; the returned item is
        // not used.
        doGetItemByOffset(0);

        requestLayout();

        return true;
    }

    public void doSetListener(OnListener listener) {
        mListener = listener;
    }

    public void doSetAdapter(RotarySwitchItemAdapter adapter) {
        mAdapter = adapter;
        if (mAdapter == null) {
            return;
        }

        // Each adapter view becomes a child here so that onLayout can position it.
        List<View> viewList = mAdapter.getViewList();
        for (View view : viewList) {
            addView(view);
        }
    }
}
