/*
 * Extends TimeeggAdapter with an optional header view at adapter position 0, which shifts every
 * data position by one while a header is set. Binding and getData map adapter positions back to
 * data positions. The overridden notify hooks take data positions and move them forward before
 * notifying the RecyclerView.
 */
package com.cyrator.timeeggs.galaxy.timeegg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import java.util.List;

public class TimeeggHeaderAdapter extends TimeeggAdapter{

    private View mHeaderView;
    public static final int TYPE_HEADER = 0;  //说明是带有Header的
    public static final int TYPE_NORMAL = 1;

    public TimeeggHeaderAdapter(Context context, int resourceId, List<JTTimeegg> uuidPosts){
        super(context, resourceId, uuidPosts);
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * Records the header, announces an insert at position 0, and returns this so calls can be
     * chained.
     */
    public TimeeggHeaderAdapter setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyItemInserted(0);
        return this;
    }

    @Override
    public int getItemViewType(int position) {
        if(mHeaderView == null)
            return TYPE_NORMAL;

        if(position == 0)
            return TYPE_HEADER;

        return TYPE_NORMAL;
    }

    //创建ViewHolder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //自己按照viewType的类型去写布局
        if(mHeaderView != null && viewType == TYPE_HEADER){
            // The header holder wraps the supplied view itself, so that view instance is shown as
            // is and nothing is ever bound to it.
            return new RecyclerView.ViewHolder(mHeaderView) {
                @Override
                public String toString() {
                    return super.toString();
                }
            };
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    //绑定ViewHolder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payload) {
        if(getItemViewType(position) == TYPE_HEADER)
            return;

        // The data position is the adapter position minus one when a header is set. For
        // example, adapter position 3 binds data item 2.
        super.onBindViewHolder(holder, mHeaderView == null ? position : position - 1, payload);
    }

    @Override
    public JTTimeegg getData(int position){
        if(mHeaderView != null) {
            position = position-1;
            if (position < 0)
                return null;
        }

        return super.getData(position);
    }

    //链接到RecyclerView的时候，有几个item
    @Override
    public int getItemCount() {
        int lResult = super.getItemCount();

        return mHeaderView == null ? lResult : lResult+1;
    }

    /**
     * Number of data rows, not counting the header.
     */
    public int getNoHeaderItemCount() {
        return super.getItemCount();
    }

    // Data position of the holder, skipping the header if there is one
    public int getRealPosition(RecyclerView.ViewHolder holder) {
        int position = holder.getLayoutPosition();
        return mHeaderView == null ? position : position - 1;
    }

    @Override
    protected void CustomNotifyItemInserted(int position){
        // The notify hooks receive data positions. With a header each position moves down by one,
        // so data item 0 is announced at adapter position 1.
        notifyItemInserted(mHeaderView==null?position:position+1);
    }

    @Override
    protected void CustomNotifyItemRangeChanged(int positionStart, int itemCount){
        notifyItemRangeChanged(mHeaderView==null?positionStart:positionStart+1, itemCount);

    }

    @Override
    protected void CustomNotifyItemRemoved(int position){
        notifyItemRemoved(mHeaderView==null?position:position+1);
    }

    @Override
    protected void CustomnotifyItemChanged(int position){
        notifyItemChanged(mHeaderView==null?position:position+1);
    }

    @Override
    protected void CustomnotifyItemChanged(int position, Object payload){
        notifyItemChanged(mHeaderView==null?position:position+1, payload);
    }
}
