/*
 * Stand-in for the GalleryLayoutManager library (not served by Maven Central), written from the
 * app's callers. A horizontal RecyclerView layout manager that lays its items out in a row centred
 * on the selected item, scrolls sideways, snaps the item nearest the centre to the centre, hands
 * each child to an ItemTransformer on every layout and scroll, and tells an OnItemSelectedListener
 * when a scroll comes to rest on a different centred item.
 */
package github.hellocsl.layoutmanager.gallery;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays items out in one horizontal row around an anchor item, then scrolls sideways by adding
 * children at the edge they move toward and recycling those that leave the view. The snap helper
 * and the scroll listener are installed once per RecyclerView by attach. The listener reports a
 * new centred item only when scrolling stops. Every layout and scroll ends with the
 * ItemTransformer pass over the children.
 */
public class GalleryLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    public static final int HORIZONTAL = 0;

    private final OrientationHelper mHelper;
    private final LinearSnapHelper mSnapHelper = new LinearSnapHelper();
    private RecyclerView mRecyclerView;
    private int mCurSelectedPosition = 0;
    private int mPendingPosition = RecyclerView.NO_POSITION;
    private ItemTransformer mItemTransformer;
    private OnItemSelectedListener mOnItemSelectedListener;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                dispatchSelectionIfChanged();
            }
        }
    };

    /**
     * Only HORIZONTAL is supported.
     */
    public GalleryLayoutManager(int orientation) {
        // The published GalleryLayoutManager also lays items out vertically. This one has no
        // vertical constant, and any orientation but HORIZONTAL (0) throws
        // IllegalArgumentException here.
        if (orientation != HORIZONTAL) {
            throw new IllegalArgumentException("only HORIZONTAL is supported");
        }
        mHelper = OrientationHelper.createHorizontalHelper(this);
    }

    /**
     * Makes this the recycler view's layout manager and centres the item at selectedPosition.
     * Attaching again to the same view only re-centres.
     */
    public void attach(RecyclerView recyclerView, int selectedPosition) {
        if (recyclerView == null) {
            throw new IllegalArgumentException("The attach RecyclerView must not be null!");
        }
        mCurSelectedPosition = Math.max(0, selectedPosition);
        mPendingPosition = mCurSelectedPosition;
        if (mRecyclerView != recyclerView) {
            if (mRecyclerView != null) {
                mRecyclerView.removeOnScrollListener(mScrollListener);
            }
            mRecyclerView = recyclerView;
            recyclerView.setLayoutManager(this);
            mSnapHelper.attachToRecyclerView(recyclerView);
            recyclerView.addOnScrollListener(mScrollListener);
        }
        requestLayout();
    }

    public void setItemTransformer(ItemTransformer itemTransformer) {
        mItemTransformer = itemTransformer;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        if (state.isPreLayout()) {
            return;
        }
        // The anchor is the pending position from attach/scrollToPosition (centred), else the
        // child now nearest the centre (kept where it is), else the selected position.
        int anchorPosition;
        int anchorStart = Integer.MIN_VALUE;
        if (mPendingPosition != RecyclerView.NO_POSITION) {
            anchorPosition = mPendingPosition;
            mPendingPosition = RecyclerView.NO_POSITION;
        } else if (getChildCount() > 0) {
            View center = findCenterView();
            anchorPosition = getPosition(center);
            anchorStart = mHelper.getDecoratedStart(center);
        } else {
            anchorPosition = mCurSelectedPosition;
        }
        anchorPosition = Math.min(Math.max(anchorPosition, 0), itemCount - 1);

        detachAndScrapAttachedViews(recycler);
        View anchor = addAndMeasure(recycler, anchorPosition, -1);
        if (anchorStart == Integer.MIN_VALUE) {
            anchorStart = getParentCenter() - mHelper.getDecoratedMeasurement(anchor) / 2;
        }
        layoutAt(anchor, anchorStart);
        fillStart(recycler);
        fillEnd(recycler, state);
        transformChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dx == 0) {
            return 0;
        }
        int itemCount = state.getItemCount();
        int remaining = Math.abs(dx);
        int consumed = 0;
        // Scrolls in steps: up to the edge of the attached children, adding the next child there,
        // and at either end of the data no further than the centre of the first or last item.
        while (remaining > 0) {
            int room;
            if (dx > 0) {
                View last = getChildAt(getChildCount() - 1);
                if (getPosition(last) == itemCount - 1) {
                    room = Math.max(0, childCenter(last) - getParentCenter());
                    int step = Math.min(remaining, room);
                    offsetChildrenHorizontal(-step);
                    consumed += step;
                    break;
                }
                room = mHelper.getDecoratedEnd(last) - getWidth();
                if (room <= 0) {
                    View view = addAndMeasure(recycler, getPosition(last) + 1, -1);
                    layoutAt(view, mHelper.getDecoratedEnd(last));
                    continue;
                }
                int step = Math.min(remaining, room);
                offsetChildrenHorizontal(-step);
                consumed += step;
                remaining -= step;
            } else {
                View first = getChildAt(0);
                if (getPosition(first) == 0) {
                    room = Math.max(0, getParentCenter() - childCenter(first));
                    int step = Math.min(remaining, room);
                    offsetChildrenHorizontal(step);
                    consumed += step;
                    break;
                }
                room = -mHelper.getDecoratedStart(first);
                if (room <= 0) {
                    View view = addAndMeasure(recycler, getPosition(first) - 1, 0);
                    layoutAt(view, mHelper.getDecoratedStart(first) - mHelper.getDecoratedMeasurement(view));
                    continue;
                }
                int step = Math.min(remaining, room);
                offsetChildrenHorizontal(step);
                consumed += step;
                remaining -= step;
            }
        }
        recycleOutOfBounds(recycler);
        fillStart(recycler);
        fillEnd(recycler, state);
        transformChildren();
        return dx > 0 ? consumed : -consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new CenterSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) {
            return null;
        }
        int firstPosition = getPosition(getChildAt(0));
        return new PointF(targetPosition < firstPosition ? -1 : 1, 0);
    }

    private View addAndMeasure(RecyclerView.Recycler recycler, int position, int index) {
        View view = recycler.getViewForPosition(position);
        addView(view, index);
        measureChildWithMargins(view, 0, 0);
        return view;
    }

    /**
     * Lays a measured child out with its decorated start at start, centred vertically.
     */
    private void layoutAt(View view, int start) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        int width = getDecoratedMeasuredWidth(view);
        int height = getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
        int space = getHeight() - getPaddingTop() - getPaddingBottom();
        int top = getPaddingTop() + (space - height) / 2 + lp.topMargin;
        int left = start + lp.leftMargin;
        layoutDecorated(view, left, top, left + width, top + getDecoratedMeasuredHeight(view));
    }

    private void fillStart(RecyclerView.Recycler recycler) {
        while (getChildCount() > 0) {
            View first = getChildAt(0);
            int position = getPosition(first) - 1;
            int start = mHelper.getDecoratedStart(first);
            if (position < 0 || start <= 0) {
                return;
            }
            View view = addAndMeasure(recycler, position, 0);
            layoutAt(view, start - mHelper.getDecoratedMeasurement(view));
        }
    }

    private void fillEnd(RecyclerView.Recycler recycler, RecyclerView.State state) {
        while (getChildCount() > 0) {
            View last = getChildAt(getChildCount() - 1);
            int position = getPosition(last) + 1;
            int end = mHelper.getDecoratedEnd(last);
            if (position >= state.getItemCount() || end >= getWidth()) {
                return;
            }
            View view = addAndMeasure(recycler, position, -1);
            layoutAt(view, end);
        }
    }

    private void recycleOutOfBounds(RecyclerView.Recycler recycler) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (mHelper.getDecoratedEnd(child) < 0 || mHelper.getDecoratedStart(child) > getWidth()) {
                removeAndRecycleView(child, recycler);
            }
        }
    }

    private int getParentCenter() {
        return mHelper.getStartAfterPadding() + mHelper.getTotalSpace() / 2;
    }

    private int childCenter(View child) {
        return mHelper.getDecoratedStart(child) + mHelper.getDecoratedMeasurement(child) / 2;
    }

    private View findCenterView() {
        View closest = null;
        int closestDistance = Integer.MAX_VALUE;
        int center = getParentCenter();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(childCenter(child) - center);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = child;
            }
        }
        return closest;
    }

    private void transformChildren() {
        if (mItemTransformer == null) {
            return;
        }
        int center = getParentCenter();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int size = Math.max(1, mHelper.getDecoratedMeasurement(child));
            float fraction = (childCenter(child) - center) / (float) size;
            mItemTransformer.transformItem(this, child, fraction);
        }
    }

    private void dispatchSelectionIfChanged() {
        View center = getChildCount() > 0 ? findCenterView() : null;
        if (center == null) {
            return;
        }
        int position = getPosition(center);
        if (position != RecyclerView.NO_POSITION && position != mCurSelectedPosition) {
            mCurSelectedPosition = position;
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemSelected(mRecyclerView, center, position);
            }
        }
    }

    /**
     * Scrolls until the target item sits in the centre.
     */
    private static class CenterSmoothScroller extends LinearSmoothScroller {
        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }
    }

    /**
     * Called for every child on each layout and scroll. fraction is the distance of the child's
     * centre from the centre of the list, in widths of that child: 0 for the centred item, -1 for
     * one item to its left, 1 for one item to its right.
     */
    public interface ItemTransformer {
        void transformItem(GalleryLayoutManager layoutManager, View item, float fraction);
    }

    public interface OnItemSelectedListener {
        /**
         * Called when a scroll comes to rest with a different item in the centre.
         */
        void onItemSelected(RecyclerView recyclerView, View item, int position);
    }
}
