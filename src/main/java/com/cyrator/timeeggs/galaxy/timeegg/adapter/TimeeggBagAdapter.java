/*
 * Turns time bags into a flat list of typed rows (date, content, video, image) and shows them in a
 * RecyclerView. addData expands one bag into consecutive rows that share its bag ID, appends them
 * to mBagItemList and notifies the view of the inserted range. onBindViewHolder first hides every
 * sub-view of the row layout, then shows only the one matching the row's type, with an end marker
 * on the last row. clearData and OnDestory empty the same list, and getPosition searches it by bag
 * ID.
 */
package com.cyrator.timeeggs.galaxy.timeegg.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebagItem;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class TimeeggBagAdapter extends RecyclerView.Adapter {
    private static final String TAG = "TimeeggBagAdapter";
    private LayoutInflater inflater;

    //全局的上下文环境
    private Context mContext;

    //动态传入的选项卡的ViewHolder视图布局id
    private int resourceID;

    /**
     * Flat row list shared by binding, counting and searching; one bag usually spans several
     * adjacent entries with the same bag ID.
     */
    private List<JTTimebagItem> mBagItemList;

    public TimeeggBagAdapter(Context context, int resource) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(mContext);
        this.resourceID = resource;
        this.mBagItemList = new ArrayList<JTTimebagItem>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout, which holds all possible sub-views; binding decides
        // which are visible.
        View view = inflater.inflate(resourceID, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    //onBindViewHolder绑定数据
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        JTTimebagItem bagItem = mBagItemList.get(position);

        final MyViewHolder myViewHolder = (MyViewHolder) holder;

        // A click listener is attached only if a callback was registered before this bind, and it
        // reports the position captured at bind time.
        if (mOnItemClickLitener != null) {
            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mOnItemClickLitener != null) {
                        mOnItemClickLitener.onItemClick(v, position);
                    }
                }
            });
        }

        //全部先关闭，然后才显示对应的View
        myViewHolder.mProgressView.setVisibility(View.GONE);
        // Holders are recycled, so views left visible by a previous row type must be hidden before
        // the current type is shown.
        myViewHolder.bagDate_view.setVisibility(View.GONE);
        myViewHolder.bagContent_view.setVisibility(View.GONE);
        myViewHolder.bagImage.setVisibility(View.GONE);
        myViewHolder.bagVideo.setVisibility(View.GONE);
        myViewHolder.bagVideo_bg.setVisibility(View.GONE);
        myViewHolder.end_view.setVisibility(View.GONE);

        //最后一个，显示end的View
        if ((position + 1) == getItemCount())
            myViewHolder.end_view.setVisibility(View.VISIBLE);

        // Types are matched ignoring case; a type matching none of the four branches leaves only
        // the end marker, if this is the last row.
        if (bagItem.getItemType().equalsIgnoreCase("date")) {
            myViewHolder.bagDate_view.setVisibility(View.VISIBLE);
            myViewHolder.bagDate.setText(bagItem.getItemValue());
        } else if (bagItem.getItemType().equalsIgnoreCase("content")) {
            myViewHolder.bagContent_view.setVisibility(View.VISIBLE);
            myViewHolder.bagContent.setText(bagItem.getItemValue());

            // Captured in a final local so the layout listener can reach it after onBindViewHolder
            // returns.
            final TextView bagContent = myViewHolder.bagContent;

            //布局完成后再按实际宽度处理文字分段
            myViewHolder.bagContent.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            //移除监听
                            bagContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // Splitting runs only once the view has been laid out and only for
                            // non-empty text, since it depends on the view's real width.
                            String oldText = bagContent.getText().toString();
                            if (!TextUtils.isEmpty(oldText)) {
                                //指定分段处理
                                String newText = Util.autoSplitText(bagContent);
                                //设置新的分段文字
                                bagContent.setText(newText);

                                //修改视图高度
                                ViewGroup.LayoutParams params = bagContent.getLayoutParams();
                                // Height is line height times line count plus vertical padding,
                                // e.g. 40px lines, 3 lines and 8px padding on each side give
                                // 136px.
                                params.height = (bagContent.getLineHeight() * bagContent.getLineCount() + bagContent.getPaddingTop() + bagContent.getPaddingBottom());
                                bagContent.setLayoutParams(params);
                            }
                        }
                    }
            );

        } else if (bagItem.getItemType().equalsIgnoreCase("image")) {
            // Transition names are 1-based by position, so the row at position 0 gets
            // "tran_show_image_1".
            myViewHolder.bagImage.setTransitionName("tran_show_image_" + (position + 1));

            // The progress bar stays shown until MediaUtil.showImage is given it to manage while
            // the image loads.
            myViewHolder.mProgressView.setVisibility(View.VISIBLE);
            myViewHolder.bagImage.setVisibility(View.VISIBLE);

            String imageUrl = bagItem.getItemValue();
            // The context must be an Activity here, because image rows cast it; the string from
            // getOSSCMD for size "SIZE_M" is appended to the URL.
            imageUrl = imageUrl + MediaUtil.getOSSCMD((Activity) mContext, "SIZE_M", imageUrl);
            MediaUtil.showImage((Activity) mContext, imageUrl, myViewHolder.bagImage, myViewHolder.mProgressView);

        } else if (bagItem.getItemType().equalsIgnoreCase("video")) {
            myViewHolder.bagVideo.setVisibility(View.VISIBLE);
            myViewHolder.bagVideo_bg.setVisibility(View.VISIBLE);

            String video = bagItem.getItemValue();

            // The video value is used directly as a URI string.
            myViewHolder.bagVideo.setVideoURI(Uri.parse(video));
            myViewHolder.bagVideo.setMediaController(MediaUtil.getMediaController(mContext));//设置控制器
        }

    }

    //内部类，继承ViewHolder，承载视图内容
    private class MyViewHolder extends RecyclerView.ViewHolder {

        ProgressBar mProgressView;
        TextView bagDate;
        TextView bagContent;
        ImageView bagImage;
        VideoView bagVideo;

        View end_view, bagDate_view, bagContent_view, bagVideo_bg;

        public MyViewHolder(View view) {
            super(view);

            // All lookups run once per holder, so binding never calls findViewById.
            mProgressView = (ProgressBar) view.findViewById(R.id.simple_progress);

            bagDate = (TextView) view.findViewById(R.id.bag_date);
            bagDate_view = (View) view.findViewById(R.id.bag_date_view);
            bagContent = (TextView) view.findViewById(R.id.bag_content);
            bagContent_view = (View) view.findViewById(R.id.bag_content_view);
            bagImage = (ImageView) view.findViewById(R.id.bag_image);
            bagVideo_bg = (View) view.findViewById(R.id.bag_video_bg);
            bagVideo = (VideoView) view.findViewById(R.id.bag_video);
            end_view = (View) view.findViewById(R.id.end_view);
        }
    }

    //获取总记录数
    @Override
    public int getItemCount() {
        // Counts rows rather than bags, so one bag can add several to the total.
        return mBagItemList.size();
    }

    //清理数据
    public void clearData() {
        mBagItemList.clear();
        this.notifyDataSetChanged();

        doOnDestory();
    }

    /**
     * 根据ID搜索选项卡列表中的位置
     *
     * @param bagID
     *      选项卡ID
     * @return
     *      在列表中的位置
     */
    public int getPosition(int bagID) {
        // Linear scan that returns the first row of the bag, which is its date row when date and
        // content are added first.
        for (int i=0; i<mBagItemList.size(); i++) {
            JTTimebagItem bagItem = mBagItemList.get(i);
            if (bagItem.getBagID() == bagID)
                return i;
        }
        // No match also yields 0, which cannot be told apart from a match on the first row.
        return 0;
    }

    //增加数据，然后刷新
    public void addData(int position, JTTimebag bag) {
        addData(position, bag, true, true);
    }

    /**
     * flag picks where the date and content rows go: before the media rows when true, after them
     * when false; isShowContent false adds media rows only.
     */
    public void addData(int position, JTTimebag bag, boolean flag, boolean isShowContent) {
        // Rows are always appended, so the position argument is not used for placement; pos_begin
        // marks where this bag's rows begin.
        int pos_begin = mBagItemList.size();

        Log.d(TAG, "addData: "+bag.getContent());

        int bagID = bag.getTimebag_id();

        // For example, content "hi", one video and two photos give date, content, video, image,
        // image with flag true, or video, image, image, date, content with flag false.
        if (flag && isShowContent) {
            //add date and content
            String strDate = DateUtil.getDateFromSeconds(bag.getTimebag_time(), "yyyy-MM-dd");
            mBagItemList.add(new JTTimebagItem(bagID, "date", strDate));

            String content = bag.getContent();
            // A bag with no text, video or photo still gets a default content row, and the early
            // return skips the media steps that would add nothing.
            if (TextUtils.isEmpty(content) && !bag.hasVideo() && !bag.hasPhoto()) {
                content = mContext.getString(R.string.message_tegbag_default_content);
                mBagItemList.add(new JTTimebagItem(bagID, "content", content));
                this.notifyItemRangeInserted(pos_begin, mBagItemList.size() - pos_begin);
                return;
            } else if (!TextUtils.isEmpty(content))
                mBagItemList.add(new JTTimebagItem(bagID, "content", content));
        }

        //add video
        if (bag.hasVideo())
            mBagItemList.add(new JTTimebagItem(bagID, "video", bag.getVideo() ));

        //add images
        if (bag.hasPhoto()) {
            ArrayList<String> images = bag.getImages();
            for (int i=0; i<images.size(); i++) {
                mBagItemList.add(new JTTimebagItem(bagID, "image", images.get(i) ));
            }

        }

        // Mirrors the block above but runs after the media rows, giving the reversed order.
        if(!flag && isShowContent) {
            //add date and content
            String strDate = DateUtil.getDateFromSeconds(bag.getTimebag_time(), "yyyy-MM-dd");
            mBagItemList.add(new JTTimebagItem(bagID, "date", strDate));

            String content = bag.getContent();
            if (TextUtils.isEmpty(content) && !bag.hasVideo() && !bag.hasPhoto()) {
                content = mContext.getString(R.string.message_tegbag_default_content);
                mBagItemList.add(new JTTimebagItem(bagID, "content", content));
                this.notifyItemRangeInserted(pos_begin, mBagItemList.size() - pos_begin);
                return;
            } else if (!TextUtils.isEmpty(content))
                mBagItemList.add(new JTTimebagItem(bagID, "content", content));
        }

        // Inserted count is the growth of the list since pos_begin, covering both the media and
        // the date/content rows.
        int itemcount = mBagItemList.size() - pos_begin;
        this.notifyItemRangeInserted(pos_begin, itemcount);
        this.notifyItemRangeChanged(pos_begin, mBagItemList.size());
    }

    // 定义一个接口回调，用于监听点击的事件
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    // 回调对象
    private OnItemClickLitener mOnItemClickLitener;
    /**
     * Must be set before rows are bound, since binding reads the callback to decide whether to
     * attach a listener.
     */
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    /**
     * The null check lets this run even if the list was never created.
     */
    private void doOnDestory() {
        if (mBagItemList != null)
            mBagItemList.clear();
    }

    /**
     * Clears the rows without notifying the adapter, so the view is not told the data changed.
     */
    public void OnDestory() {
        Log.d(TAG, "OnDestory: ");

        doOnDestory();
    }
}
