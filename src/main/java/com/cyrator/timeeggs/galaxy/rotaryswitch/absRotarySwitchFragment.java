/*
 * Base of the rotary switch fragments (user, city, year): a dial (RotarySwitchView) over a
 * horizontal strip of items, with the annual rings and the sub-item cards of the current item
 * around it. The dial drives either the item strip or, in ring mode, the current item's sub-item
 * list. When a turn ends on an item, the subclass loads that item's sub-items (doSetSubItemList);
 * once they are accepted the fragment is in ring mode, until the action button on the preview card
 * takes it back. The views are built in code; subclasses call super.onCreateView first and then
 * set mItemAdapter and the sub-item adapter.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseFragment;
import com.cyrator.timeeggs.galaxy.rotaryswitch.adapter.CommonItemAdapter;
import com.cyrator.timeeggs.galaxy.rotaryswitch.view.AnnualRingView;
import com.cyrator.timeeggs.galaxy.rotaryswitch.view.RotarySwitchView;
import com.cyrator.timeeggs.galaxy.rotaryswitch.view.SubItemPreView;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGoupTimeegg;

import java.util.ArrayList;
import java.util.List;

public abstract class absRotarySwitchFragment extends absBaseFragment {
    private static final String TAG = "absRotarySwitchFrag";

    //////////// UI
    protected RotarySwitchView mRotarySwitchView;
    protected AnnualRingView mAnnualRingView;
    protected SubItemPreView mSubItemListView;
    protected RecyclerView mItemListView;
    // 由子类在 onCreateView 中设置
    protected CommonItemAdapter mItemAdapter;
    private LinearLayoutManager mItemListLayoutManager;
    private View mRootView;

    //////////// Data
    // 子项分组数据（城市、年份），用户转盘为 null
    protected JTGoupTimeegg mGroupTimeegg;
    // 转盘是否在控制子项列表
    protected boolean mIsRingMode = false;
    private int mCurrentItemIndex = -1;
    private int mCurrentItemOffset = 0;
    /**
     * Items handed to doSetData before the views exist; they are shown in onViewCreated.
     */
    private ArrayList<Object> mPendingItems = null;
    private OnRotarySwitchInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The dial views cast their context to Activity.
        Context context = getActivity();

        FrameLayout rootView = new FrameLayout(context);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRootView = rootView;

        // 横向的项目列表，只由转盘控制
        mItemListView = new RecyclerView(context);
        mItemListLayoutManager = new LinearLayoutManager(context);
        mItemListLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mItemListView.setLayoutManager(mItemListLayoutManager);
        mItemListView.setItemAnimator(new DefaultItemAnimator());
        mItemListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        rootView.addView(mItemListView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));

        // 年轮
        mAnnualRingView = new AnnualRingView(context);
        mAnnualRingView.setWillNotDraw(false);
        rootView.addView(mAnnualRingView, matchParent());

        // 转盘
        mRotarySwitchView = new RotarySwitchView(context);
        mRotarySwitchView.setWillNotDraw(false);
        rootView.addView(mRotarySwitchView, matchParent());

        // 子项卡片
        mSubItemListView = new SubItemPreView(context);
        rootView.addView(mSubItemListView, matchParent());

        mRotarySwitchView.doSetListener(new RotaryViewOnRotateListener());
        mAnnualRingView.doSetCallBack(new AnnualRingView.CallBack() {
            @Override
            public void radiusChangTo(int radiusPX, int maxRadiusPX) {
                mSubItemListView.doSetRadius(radiusPX, maxRadiusPX);
            }
        });
        mSubItemListView.doSetListener(new SubItemPreView.OnListener() {
            @Override
            public void onPreviewClicked(Object subItem) {
                if (mListener != null) {
                    mListener.onSubItemClicked(subItem);
                }
            }

            @Override
            public void onActionButtonClicked() {
                doSetRingMode(false);
                if (mListener != null) {
                    mListener.onActionButtonClicked();
                }
            }
        });

        // The dial, the rings and the cards share one centre, moved down by the dial's offset; the
        // item strip is moved down with it.
        float topOffset = mRotarySwitchView.doGetDY();
        mRotarySwitchView.setCenterYOffset(topOffset);
        mAnnualRingView.setCenterYOffset(topOffset);
        mSubItemListView.setCenterYOffset(topOffset);
        mItemListView.setTranslationY(topOffset);

        // The strip's centring offset is known only after the first layout.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mCurrentItemOffset = getOffset(mItemListView);
                        if (mCurrentItemIndex > 0) {
                            mItemListLayoutManager.scrollToPositionWithOffset(mCurrentItemIndex, mCurrentItemOffset);
                        }
                    }
                });

        return rootView;
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The subclass has set mItemAdapter by now.
        if (mPendingItems != null) {
            ArrayList<Object> items = mPendingItems;
            mPendingItems = null;
            doSetData(items, mGroupTimeegg);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mItemAdapter != null) {
            mItemAdapter.OnDestory();
        }
    }

    /**
     * Shows a new item list, starting at its last entry (the end padding), out of ring mode.
     * group holds the sub-items of each item for the city and year switches.
     */
    public void doSetData(ArrayList<Object> items, JTGoupTimeegg groupTimeegg) {
        mGroupTimeegg = groupTimeegg;
        if (items == null) {
            items = new ArrayList<>();
        }
        if (mItemAdapter == null) {
            mPendingItems = items;
            return;
        }
        doSetRingMode(false);
        mItemAdapter.setData(items);
        mCurrentItemIndex = mItemAdapter.getItemCount() - 1;
        mCurrentItemOffset = getOffset(mItemListView);
        showItemByOffset(0);
    }

    /**
     * Empties the switch: items, rings, cards and the dial's centre.
     */
    public void doClearData() {
        mPendingItems = null;
        doSetRingMode(false);
        if (mItemAdapter != null) {
            mItemAdapter.clearData();
        }
        mCurrentItemIndex = -1;
        if (mRotarySwitchView != null) {
            mRotarySwitchView.doStopFling();
            mRotarySwitchView.doClearInfo();
        }
    }

    /**
     * Drops data a subclass keeps between loads; the base keeps none.
     */
    public void doClearCacheData() {
    }

    // 停止转盘的惯性转动
    public void doClose() {
        if (mRotarySwitchView != null) {
            mRotarySwitchView.doStopFling();
        }
    }

    /**
     * Turning ring mode on clears nothing, while turning it off clears the rings, the cards and the
     * dial's top text.
     */
    protected void doSetRingMode(boolean isRingMode) {
        mIsRingMode = isRingMode;
        if (mRotarySwitchView != null) {
            mRotarySwitchView.doSetHiddenUserImage(!mIsRingMode);
            mRotarySwitchView.doSetStyle(!mIsRingMode);
        }
        if (!mIsRingMode) {
            if (mAnnualRingView != null) {
                mAnnualRingView.doClearData();
            }
            if (mSubItemListView != null) {
                mSubItemListView.doClearData();
            }
            if (mRotarySwitchView != null) {
                mRotarySwitchView.doSetTopinfo("");
                mRotarySwitchView.invalidate();
            }
        }
    }

    /**
     * Returns the current item, or null when there is none (then the dial's centre is cleared).
     * Subclasses show the item on the dial.
     */
    protected Object doShowCurrentItem() {
        if (mItemAdapter == null) {
            return null;
        }
        List<Object> list = mItemAdapter.getDataList();
        if (list.size() <= 0) {
            mCurrentItemIndex = -1;
            if (mRotarySwitchView != null) {
                mRotarySwitchView.doClearInfo();
            }
            return null;
        }
        mCurrentItemIndex = Math.min(Math.max(mCurrentItemIndex, 0), list.size() - 1);
        return list.get(mCurrentItemIndex);
    }

    /**
     * On a padding item the dial shows an arrow towards the items: turn right at the start, turn
     * left at the end.
     */
    protected void doSetShowEmptyItem(Object item) {
        if (mItemAdapter == null || mRotarySwitchView == null || !mItemAdapter.isEmptyItem(item)) {
            return;
        }
        if (mCurrentItemIndex == 0) {
            mRotarySwitchView.doSetInfo(R.drawable.turnright, "", "");
        }
        if (mCurrentItemIndex == mItemAdapter.getItemCount() - 1) {
            mRotarySwitchView.doSetInfo(R.drawable.turnleft, "", "");
        }
    }

    /**
     * Loads the sub-items of item into the rings and the cards (both already hold item as their
     * parent item) and turns ring mode on once they are accepted. direction is the last turn of
     * the dial: -1, 0 or 1. Returns whether the sub-items were (or are being) set.
     */
    abstract boolean doSetSubItemList(Object item, int direction);

    /**
     * Moves the current item by offset, clamped to the list, scrolls the strip to it and shows it.
     */
    private Object showItemByOffset(int offset) {
        if (mItemAdapter == null || mItemAdapter.getItemCount() <= 0) {
            return doShowCurrentItem();
        }
        int newIdx = mCurrentItemIndex + offset;
        newIdx = Math.max(newIdx, 0);
        newIdx = Math.min(newIdx, mItemAdapter.getItemCount() - 1);
        mCurrentItemIndex = newIdx;
        // At index 0 the leading spacer of the first row centres it.
        mCurrentItemOffset = (mCurrentItemIndex > 0) ? mCurrentItemOffset : 0;
        mItemListLayoutManager.scrollToPositionWithOffset(mCurrentItemIndex, mCurrentItemOffset);
        return doShowCurrentItem();
    }

    private int getOffset(View view) {
        if (null == view) {
            return 0;
        }
        // Start offset that centres an item as wide as the strip is tall.
        return ((view.getWidth() - view.getPaddingStart() - view.getPaddingEnd() - view.getHeight()) / 2);
    }

    public void doSetListener(OnRotarySwitchInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Turns of the dial: the item strip out of ring mode, the current item's sub-items in it.
     */
    public class RotaryViewOnRotateListener implements RotarySwitchView.OnRotateListener {

        @Override
        public void onRotateFinished(int direction, int selectedIndex) {
            if (mIsRingMode) {
                mSubItemListView.doRotateFinished();
                // Offset 0 reads the sub-item now shown without moving.
                Object subItem = mAnnualRingView.doGetItemByOffset(0);
                if (mListener != null) {
                    mListener.onShowSubItemDetail(subItem, mAnnualRingView.doGetItemIndex(), mAnnualRingView.doGetPItem());
                }
            } else {
                // The item's image reappears with the zoom animation.
                mRotarySwitchView.doSetHighLightUser();
                Object item = doShowCurrentItem();
                if (mListener != null) {
                    mListener.onShowItemDetail(item, mCurrentItemIndex);
                }
                if (item != null && !mItemAdapter.isEmptyItem(item)) {
                    mAnnualRingView.doSetPItem(item);
                    mSubItemListView.doSetPItem(item);
                    doSetSubItemList(item, direction);
                }
            }
        }

        @Override
        public void onRotated(float deltaAngle, float deltaIndex) {
            if (mIsRingMode) {
                mSubItemListView.onRotated(deltaIndex);
            } else if (mItemListView != null && mCurrentItemIndex >= 0) {
                // A whole step moves the strip by its height; onRotateTo resets the drift.
                mCurrentItemOffset -= (int) (mItemListView.getHeight() * deltaIndex);
                mItemListLayoutManager.scrollToPositionWithOffset(mCurrentItemIndex, mCurrentItemOffset);
            }
        }

        @Override
        public void onRotateTo(int direction, int selectedIndex) {
            if (mIsRingMode) {
                // The sub-items move opposite to the dial's step.
                int offset = -direction;
                mAnnualRingView.doGetItemByOffset(offset);
                Object subItem = mSubItemListView.doGetItemByOffset(offset);
                mRotarySwitchView.doSetTopinfo(mSubItemListView.doGetCurrentItemYYYYMM());
                mRotarySwitchView.invalidate();
                if (mListener != null) {
                    mListener.onShowSubItemChangeTo(subItem);
                }
            } else {
                mCurrentItemOffset = getOffset(mItemListView);
                Object item = showItemByOffset(direction);
                if (mListener != null) {
                    mListener.onShowItemChangeTo(item);
                }
            }
        }

        @Override
        public void onRotateStarted() {
            if (mIsRingMode) {
                mSubItemListView.doRotateStarted();
            }
        }

        @Override
        public void onCenterClicked() {
            Object item = doShowCurrentItem();
            if (item != null && !mItemAdapter.isEmptyItem(item) && mListener != null) {
                mListener.onItemClicked(item);
            }
        }
    }

    /**
     * Items are the entries of the strip (users, city names or years); sub-items are the entries
     * of the current item's rings (bags or time eggs).
     */
    public interface OnRotarySwitchInteractionListener {
        void onActionButtonClicked();

        void onItemClicked(Object item);

        void onShowItemChangeTo(Object item);

        void onShowItemDetail(Object item, int position);

        void onShowSubItemDetail(Object subItem, int position, Object item);

        void onShowSubItemChangeTo(Object subItem);

        void onSubItemClicked(Object subItem);
    }
}
