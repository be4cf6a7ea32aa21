/*
 * Shows time eggs as RecyclerView cards, filled in two stages. A full bind of an egg whose
 * isLoading is false queues its keys in three wait queues and starts at most one background task
 * per queue, for bags, likers and comment posts; each listener stores the result in the egg, drops
 * the key, rebinds the row and starts the next key. Once bags arrive isLoading is true, and the
 * full bind shows title, content, date and cover and wires the row's listeners. Like and comment
 * results rebind with payload 1 or 2, which redraws only that count.
 */
package com.cyrator.timeeggs.galaxy.timeegg.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TimeeggAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference: the caller's list, getDataList and doOnDestory all see and change the
     * same list.
     */
    private List<JTTimeegg> mTegList;
    private Context mContext;
    private LayoutInflater inflater;
    private OnItemClickLitener mOnItemClickLitener;
    private InteractionListener mInteractionListener;
    private int resourceID;
    // true: square cards; false: cards 2/3 as high as wide
    private boolean mIsMediaSquare = false;
    // true: a click on a row opens the action popup instead of the egg
    private boolean mIsShowPWindow = false;

    /**
     * A non-null field means a task of that kind is in flight; each listener sets its field back
     * to null before asking for the next key, so one task per kind runs at a time.
     */
    private TimeeggBL.GetTimeEggBagListTask mGetTEGBagListTask = null;
    private TimeeggBL.FetchLikersTask mFetchLikersTask = null;
    private TimeeggBL.GetTimeEggPostListTask mGetTEGPostListTask = null;
    private static final String TAG = "TimeeggAdapter";

    /**
     * Wait queues map a key to an adapter position. Bags and comment counts use the access token
     * as key; like counts use tg_id. A repeated key overwrites the earlier position. Listeners
     * find the row in mTegList by this key.
     */
    private HashMap<String, Integer> tobeLoadingList = new HashMap<>();
    /**
     * Keys are boxed tg_id values; the likers listener turns the string it gets back into an
     * Integer to remove them.
     */
    private HashMap<Integer, Integer> tobeLoadingList_likercount = new HashMap<>();
    private HashMap<String, Integer> tobeLoadingList_commentcount = new HashMap<>();


    /**
     * The list is stored, not copied, so addData and removeData change the caller's list too.
     */
    public TimeeggAdapter(Context context, int resource, List<JTTimeegg> timeeggList) {
        mContext = context;
        mTegList = timeeggList;
        inflater = LayoutInflater.from(mContext);
        resourceID = resource;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // One view type: every row inflates resourceID, and MyViewHolder then sizes the card and
        // the begin and end spacers.
        View view = inflater.inflate(
                resourceID, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    /**
     * Left empty because RecyclerView binds through the payload overload below, which does all the
     * work.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }


    /**
     * An empty payloads list means a full bind; a non-empty one carries the Integer 1 (like count)
     * or 2 (comment count) sent by the listeners, and only that count is redrawn, leaving
     * listeners, title and cover as last bound. Lock icons, tegDate2 and the icon states are set
     * in both cases.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position, List payloads) {

        JTTimeegg timeegg = mTegList.get(position);
        final MyViewHolder myViewHolder = (MyViewHolder) holder;

        // Lock views show only for eggs that are not public.
        if (myViewHolder.viewLocker1 != null)
            myViewHolder.viewLocker1.setVisibility(timeegg.isPublic() ? View.GONE : View.VISIBLE);

        if (myViewHolder.viewLocker2 != null)
            myViewHolder.viewLocker2.setVisibility(timeegg.isPublic() ? View.GONE : View.VISIBLE);

        // Cleared first so a recycled row does not keep another egg's date while this egg has no
        // bag yet.
        if (myViewHolder.tegDate2 != null) {
            myViewHolder.tegDate2.setText("");
            JTTimebag bag = timeegg.getFirstBag();
            if (bag != null) {
                String strDate = DateUtil.getDateFromSeconds(bag.getTimebag_time(), "yyyy-MM-dd");
                myViewHolder.tegDate2.setText(strDate);
            }
        }

        //延时加载图标
        DialogUtil.showImageButton(myViewHolder.btnTegLike, timeegg.getCountLike() > 0);
        // Each icon is passed true only when its count is above zero, so the icons follow the
        // results of the like and comment fetches.
        DialogUtil.showImageButton(myViewHolder.btnTegComment, timeegg.getCountComment() > 0);

        //局部刷新加载图标的数量
        if (!payloads.isEmpty()) {
            // Only the first payload decides which count is redrawn.
            int type = (int) payloads.get(0);
            if (type == 1) {
                if (myViewHolder.tegCountLike != null) {
                    String strLike = "" + timeegg.getCountLike();
                    // Counts of 1000 or more show as "999+": 1500 likes display "999+", while 999
                    // displays "999".
                    if (timeegg.getCountLike() >= 1000) {
                        strLike = "999+";
                    }
                    myViewHolder.tegCountLike.setText(strLike);
                }
            } else if (type == 2) {
                if (myViewHolder.tegCountComment != null) {
                    String strComment = "" + timeegg.getCountComment();
                    if (timeegg.getCountComment() >= 1000) {
                        strComment = "999+";
                    }
                    myViewHolder.tegCountComment.setText(strComment);
                }
            }
        } else {
            // 时间标的头
            if (myViewHolder.beginView != null) {
                myViewHolder.beginView.setVisibility(View.GONE);
                // Spacers are reset to GONE before the check because views are recycled; the begin
                // spacer shows only on row 0 and the end spacer only on row size-1.
                if ((position) == 0)
                    myViewHolder.beginView.setVisibility(View.VISIBLE);
            }

            // 时间标的尾巴
            if (myViewHolder.endView != null) {
                myViewHolder.endView.setVisibility(View.GONE);
                if (mTegList.size() - 1 == (position))
                    myViewHolder.endView.setVisibility(View.VISIBLE);
            }

            //初始化默认空模板
            myViewHolder.coveryImage.setVisibility(View.GONE);
            // Cover and title start hidden on every full bind and are shown again only once the
            // egg's bags are loaded.
            myViewHolder.tegTitle.setVisibility(View.GONE);

            if (myViewHolder.tegCountLike != null) {
                String strLike = "" + timeegg.getCountLike();
                if (timeegg.getCountLike() >= 1000) {
                    strLike = "999+";
                }
                myViewHolder.tegCountLike.setText(strLike);
            }

            if (myViewHolder.tegCountComment != null) {
                String strComment = "" + timeegg.getCountComment();
                if (timeegg.getCountComment() >= 1000) {
                    strComment = "999+";
                }
                myViewHolder.tegCountComment.setText(strComment);
            }

            // isLoading false means the bags have not arrived: TEGBagListener sets it true and
            // rebinds, and doUpdateTEGView sets it false to make the next full bind fetch
            // everything again.
            if (!timeegg.isLoading) {
                //开始读BAG的数据，显示进度
                myViewHolder.mProgressView.setVisibility(View.VISIBLE);
                // Listeners are removed while loading so a recycled view cannot open or act on the
                // egg it showed before.
                myViewHolder.viewAction.setOnClickListener(null);
                myViewHolder.viewAction.setOnLongClickListener(null);
                if (mInteractionListener != null && myViewHolder.btnTegComment != null) {
                    myViewHolder.btnTegComment.setOnClickListener(null);
                }

                //加入等待队列
                tobeLoadingList.put(timeegg.getAccess_token(), new Integer(position));
                // A row bound again before its fetch finishes puts the same keys again; each map
                // keeps one entry per key, so no second fetch is queued for it.
                tobeLoadingList_likercount.put(new Integer(timeegg.getTg_id()), new Integer(position));
                tobeLoadingList_commentcount.put(timeegg.getAccess_token(), new Integer(position));

                //开始执行对BAG加载等待队列的消化
                getTEGBaglist();

                //开始执行对LIKE加载等待队列的消化
                getTEGLikeCount();

                //开始执行对 Comment count 加载等待队列的消化
                getTEGCommentCount();

            } else {
                //隐藏进度
                myViewHolder.mProgressView.setVisibility(View.GONE);

                //设置监听
                final int myPos = position;
                // Position and egg are captured at bind time; after inserts or removals the range
                // notifications rebind later rows so these values are refreshed.
                final JTTimeegg myTEG = timeegg;
                // mOnItemClickLitener and mInteractionListener are independent: when both are set,
                // a click calls both.
                myViewHolder.viewAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnItemClickLitener != null) {
                            mOnItemClickLitener.onItemClick(view, myPos);
                        }
                        if (mInteractionListener != null) {
                            if (mIsShowPWindow) {
                                showActionWindow(view, myPos, myTEG);
                            } else {
                                mInteractionListener.onTimeeggClicked(myPos, myTEG, myViewHolder.coveryImage);
                            }
                        }
                    }
                });
                // A long press offers share, and delete for the owner's own eggs.
                myViewHolder.viewAction.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Without an InteractionListener the long press is left unconsumed.
                        if (mInteractionListener == null) return false;
                        showActionWindow(view, myPos, myTEG);
                        return true;
                    }
                });
                // Without an InteractionListener the comment icon stays part of the row's click.
                if (mInteractionListener != null && myViewHolder.btnTegComment != null) {
                    myViewHolder.btnTegComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mInteractionListener.onCommentTEGClicked(myPos, myTEG);
                        }
                    });
                }

                // 时间标的日期
                if (myViewHolder.tegDate != null) {
                    // Cleared for the same reason as tegDate2, so an egg without bags shows no
                    // stale date.
                    myViewHolder.tegDate.setText("");
                    JTTimebag bag = timeegg.getFirstBag();
                    if (bag != null) {
                        String strDate = DateUtil.getDateFromSeconds(bag.getTimebag_time(), "yyyy-MM-dd");
                        myViewHolder.tegDate.setText(strDate);
                    }
                }

                // 时间标的标题
                myViewHolder.tegTitle.setVisibility(View.VISIBLE);
                String title = timeegg.getTitle();
                // Titles over 22 characters are cut to 22 plus "...": a 30-character title
                // displays as 25 characters. An empty title then falls back to the default string.
                if (title.length() > 22) {
                    title = title.substring(0, 22) + "...";
                }
                if (TextUtils.isEmpty(title)) {
                    title = mContext.getString(R.string.message_tegbag_default_content);
                }
                myViewHolder.tegTitle.setText(title);

                // 时间标的内容
                if (myViewHolder.tegContent != null) {
                    // Text comes from the first bag; with no bag, or an empty content, the default
                    // string is shown.
                    String strContent = "";
                    JTTimebag firstBag = timeegg.getFirstBag();
                    if (firstBag != null) {
                        strContent = firstBag.getContent();
                    }
                    if (TextUtils.isEmpty(strContent)) {
                        strContent = mContext.getString(R.string.message_tegbag_default_content);
                    }
                    myViewHolder.tegContent.setText(strContent);
                }

                // 时间标的封面
                String strCoveryURL = timeegg.getCoverURL();
                // Only a non-null, non-empty URL loads a cover; the progress view is shown again
                // and passed to showImage together with the image view.
                if ((strCoveryURL != null) && (!strCoveryURL.isEmpty())) {
                    //加载了有封面
                    //显示进度
                    myViewHolder.mProgressView.setVisibility(View.VISIBLE);
                    //显示封面
                    myViewHolder.coveryImage.setVisibility(View.VISIBLE);
                    // The result of getOSSCMD for "SIZE_M" is appended to the URL itself before
                    // loading.
                    strCoveryURL = strCoveryURL + MediaUtil.getOSSCMD((Activity) mContext, "SIZE_M", strCoveryURL);
                    //封面加载结束后，隐藏进度
                    MediaUtil.showImage((Activity) mContext, strCoveryURL, myViewHolder.coveryImage, myViewHolder.mProgressView);
                } else {
                    //加载了没有封面
                    myViewHolder.coveryImage.setVisibility(View.GONE);
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        return mTegList.size();
    }

    /**
     * Views missing from the inflated layout stay null; the bind checks the optional ones, but
     * title, cover, progress bar and action view are used unchecked, so every row layout needs
     * them.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tegTitle;
        TextView tegContent;
        ImageView btnTegLike;
        ImageView btnTegComment;
        TextView tegDate;
        TextView tegDate2;
        TextView tegCountLike;
        TextView tegCountComment;

        ProgressBar mProgressView;
        ImageView coveryImage;
        View viewAction;

        View beginView;
        View endView;

        View viewLocker1;
        View viewLocker2;


        public MyViewHolder(View view) {
            super(view);
            tegTitle = (TextView) view.findViewById(R.id.teg_title);
            tegDate = (TextView) view.findViewById(R.id.teg_date);
            tegDate2 = (TextView) view.findViewById(R.id.teg_date2);
            viewAction = view.findViewById(R.id.view_action);

            btnTegLike = (ImageView) view.findViewById(R.id.teg_like);
            // Icons start hidden; the bind shows each one once its count is positive.
            DialogUtil.showImageButton(btnTegLike, false);

            btnTegComment = (ImageView) view.findViewById(R.id.teg_comment);
            DialogUtil.showImageButton(btnTegComment, false);

            tegCountLike = (TextView) view.findViewById(R.id.teg_count_like);
            tegCountComment = (TextView) view.findViewById(R.id.teg_count_comment);
            tegContent = (TextView) view.findViewById(R.id.teg_content);

            mProgressView = (ProgressBar) view.findViewById(R.id.simple_progress);
            coveryImage = (ImageView) view.findViewById(R.id.teg_covery);

            View tegCardView = view.findViewById(R.id.tegcard_view);

            // Card size reads mIsMediaSquare when the holder is created, so setMeidaSquare must be
            // called before rows are created; existing holders keep their size.
            setLayout_Card(tegCardView);

            beginView = view.findViewById(R.id.begin_view);
            if (beginView != null) {
                beginView.setVisibility(View.GONE);
                setLayout_Padding(beginView);
            }
            endView = view.findViewById(R.id.end_view);
            if (endView != null) {
                endView.setVisibility(View.GONE);
                setLayout_Padding(endView);
            }

            viewLocker1 = view.findViewById(R.id.teg_locker_form1);
            if (viewLocker1 != null) {
                // Lock views start visible and the bind hides them for public eggs.
                viewLocker1.setVisibility(View.VISIBLE);
            }

            viewLocker2 = view.findViewById(R.id.teg_locker_form2);
            if (viewLocker2 != null) {
                viewLocker2.setVisibility(View.VISIBLE);
            }


        }
    }

    private void setLayout_Card(View tegCardView) {
        if (tegCardView != null) {

            // 卡片宽度为屏幕的 80%，高度为宽度的 2/3
            ViewGroup.LayoutParams params = tegCardView.getLayoutParams();

            int cardwidth = DialogUtil.getScreenWidth((Activity) mContext, 0.8f);
            // Integer division runs before the multiply: a card 1000 px wide gets 1000 / 3 * 2 =
            // 666 px, or 1000 px when square.
            int cardheight = mIsMediaSquare ? cardwidth : cardwidth / 3 * 2;
            params.width = cardwidth;
            params.height = cardheight;
            tegCardView.setLayoutParams(params);
        }
    }

    private void setLayout_Padding(View view) {
        if (view != null) {

            // 增加边距
            ViewGroup.LayoutParams params = view.getLayoutParams();

            // Width is the 0.1f screen share minus 5 px: on a 1080-px-wide screen, 108 - 5 gives
            // 103 px.
            params.width = DialogUtil.getScreenWidth((Activity) mContext, 0.1f) - 5;
            view.setLayoutParams(params);
        }
    }


    /**
     * Empties the list and notifies, then cancels the running tasks and empties the queues, so
     * later results find no row to update.
     */
    public void clearData() {
        mTegList.clear();
        notifyDataSetChanged();
        doOnDestory();
    }

    public void addData(int position, JTTimeegg timeegg) {
        // Rows from the insert point onward are rebound so their click listeners capture their new
        // positions.
        mTegList.add(position, timeegg);
        CustomNotifyItemInserted(position);
        CustomNotifyItemRangeChanged(position, mTegList.size());
    }

    public void addData(JTTimeegg timeegg) {
        // Appends at the end, so only the new row and none before it are rebound.
        addData(mTegList.size(), timeegg);
    }

    public void removeData(int position) {
        // Out-of-range positions are ignored.
        if (getData(position) == null) return;
        mTegList.remove(position);
        CustomNotifyItemRemoved(position);
        // Rows after it shift up one; rebinding refreshes their captured positions.
        CustomNotifyItemRangeChanged(position, mTegList.size() - position);
    }

    /**
     * The egg at a data position, null when there is none.
     */
    public JTTimeegg getData(int position) {
        if (position < 0 || position >= mTegList.size()) return null;
        return mTegList.get(position);
    }

    /**
     * Reloads the row after its egg was opened elsewhere: bags, likes and comments are fetched
     * again by the full bind.
     */
    public void doUpdateTEGView(int position) {
        JTTimeegg timeegg = getData(position);
        if (timeegg == null) return;
        timeegg.isLoading = false;
        // A full bind with isLoading false queues the row again and shows the progress bar until
        // bags return.
        CustomnotifyItemChanged(position);
    }

    /**
     * Fetches the row's comment count again, after its egg was commented on elsewhere.
     */
    public void doUpdateTEGView_Comment(int position) {
        JTTimeegg timeegg = getData(position);
        if (timeegg == null) return;
        // Only the comment queue is refilled; the bags and like count stay as they are, and a
        // payload-2 rebind follows when the posts return.
        tobeLoadingList_commentcount.put(timeegg.getAccess_token(), position);
        getTEGCommentCount();
    }

    /**
     * Redraws the row after its egg was shared.
     */
    public void doUpdateTEGView_Share(int position) {
        if (getData(position) == null) return;
        CustomnotifyItemChanged(position);
    }

    public void setMeidaSquare(boolean isMediaSquare) {
        mIsMediaSquare = isMediaSquare;
    }

    public void setShowPWindow(boolean isShowPWindow) {
        mIsShowPWindow = isShowPWindow;
    }

    public void setInteractionListener(InteractionListener listener) {
        mInteractionListener = listener;
    }

    /**
     * The popup of a row's actions: share, and delete when the egg is the current user's.
     */
    private void showActionWindow(View anchor, final int position, final JTTimeegg timeegg) {
        // Item id 1 is share and id 2 delete; delete is added only when the egg's user_id equals
        // the current user's id, and any item other than 1 goes to onDeleteClicked.
        PopupMenu popup = new PopupMenu(mContext, anchor);
        popup.getMenu().add(0, 1, 0, R.string.menu_share);
        if (timeegg.getUser_id() == CurrentUser.userID) {
            popup.getMenu().add(0, 2, 1, R.string.menu_teg_delete);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Without an InteractionListener the menu click is left unhandled.
                if (mInteractionListener == null) return false;
                if (item.getItemId() == 1) {
                    mInteractionListener.onShareTEGClicked(position, timeegg);
                } else {
                    mInteractionListener.onDeleteClicked(position, timeegg);
                }
                return true;
            }
        });
        popup.show();
    }

    // Change notifications by data position; TimeeggHeaderAdapter moves them past its header.
    protected void CustomNotifyItemInserted(int position) {
        notifyItemInserted(position);
    }

    protected void CustomNotifyItemRangeChanged(int positionStart, int itemCount) {
        notifyItemRangeChanged(positionStart, itemCount);
    }

    protected void CustomNotifyItemRemoved(int position) {
        notifyItemRemoved(position);
    }

    protected void CustomnotifyItemChanged(int position) {
        notifyItemChanged(position);
    }

    protected void CustomnotifyItemChanged(int position, Object payload) {
        notifyItemChanged(position, payload);
    }


    /**
     * Returns the live list, so changes through it bypass the adapter's notifications.
     */
    public List<JTTimeegg> getDataList() {
        return mTegList;
    }

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }


    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    /**
     * Callbacks of the list screens for a row's egg: open it, delete it, share it, comment on it.
     * position is the row's adapter position.
     */
    public interface InteractionListener {
        void onTimeeggClicked(int position, JTTimeegg timeegg, View view);

        void onDeleteClicked(int position, JTTimeegg timeegg);

        void onShareTEGClicked(int position, JTTimeegg timeegg);

        void onCommentTEGClicked(int position, JTTimeegg timeegg);
    }

    /**
     * Asks each running task to cancel, empties the three wait queues and clears the shared list;
     * the task fields are not reset here, only by the listeners' callbacks.
     */
    private void doOnDestory() {
        if (mGetTEGBagListTask != null) {
            if (!mGetTEGBagListTask.isCancelled())
                mGetTEGBagListTask.cancel(true);
        }

        if (mGetTEGPostListTask != null) {
            if (!mGetTEGPostListTask.isCancelled())
                mGetTEGPostListTask.cancel(true);
        }

        if (mFetchLikersTask != null) {
            if (!mFetchLikersTask.isCancelled())
                mFetchLikersTask.cancel(true);
        }

        if (tobeLoadingList != null) {
            tobeLoadingList.clear();
        }

        if (tobeLoadingList_commentcount != null) {
            tobeLoadingList_commentcount.clear();
        }

        if (tobeLoadingList_likercount != null) {
            tobeLoadingList_likercount.clear();
        }

        if (mTegList != null) {
            mTegList.clear();
        }
    }

    public void OnDestory() {
        Log.d(TAG, "OnDestory: ");
        doOnDestory();
    }

    /**
     * Linear scan; TextUtils.equals also matches two null tokens. Returns -1 when no row has the
     * token, such as after its egg was removed.
     */
    private int indexOfToken(String token) {
        for (int i = 0; i < mTegList.size(); i++) {
            if (TextUtils.equals(token, mTegList.get(i).getAccess_token())) return i;
        }
        return -1;
    }

    /**
     * Linear scan by tg_id, returning -1 when no row has it.
     */
    private int indexOfTgId(Integer tgId) {
        for (int i = 0; i < mTegList.size(); i++) {
            if (mTegList.get(i).getTg_id() == tgId.intValue()) return i;
        }
        return -1;
    }

    /**
     * Starts a bag fetch for one queued token unless one is already running. It is called after
     * each bind and again by TEGBagListener after each result, so the queue drains one token at a
     * time. HashMap order is unspecified, so tokens are not fetched in row order. An empty token
     * ends the drain without starting a task.
     */
    private void getTEGBaglist() {
        String token = "";
        if (mGetTEGBagListTask == null) {

            if (tobeLoadingList.isEmpty()) {
                mGetTEGBagListTask = null;
                return;
            }

            Set<String> myset = tobeLoadingList.keySet();
            Iterator iterator = myset.iterator();
            if (iterator.hasNext()) {
                token = (String) iterator.next();
            }

            if (token.isEmpty()) {
                mGetTEGBagListTask = null;
                return;
            } else {

                mGetTEGBagListTask = new TimeeggBL.GetTimeEggBagListTask(token);
                mGetTEGBagListTask.setCallback(new TEGBagListener());
                mGetTEGBagListTask.execute((Void) null);
            }
        }
        return;
    }

    /**
     * Same drain as getTEGBaglist for likers, keyed by tg_id; only a positive id starts a fetch.
     */
    private void getTEGLikeCount() {
        Integer tgID = 0;
        if (mFetchLikersTask == null) {

            if (tobeLoadingList_likercount.isEmpty()) {
                mFetchLikersTask = null;
                return;
            }

            Set<Integer> myset = tobeLoadingList_likercount.keySet();
            Iterator iterator = myset.iterator();
            if (iterator.hasNext()) {
                tgID = (Integer) iterator.next();
            }

            if (tgID <= 0) {
                mFetchLikersTask = null;
                return;
            } else {

                mFetchLikersTask = new TimeeggBL.FetchLikersTask(tgID);
                mFetchLikersTask.setCallback(new FetchLikersListener());
                mFetchLikersTask.execute((Void) null);
            }
        }
        return;
    }


    /**
     * Same drain for comment posts, keyed by access token; the count shown is the size of the
     * returned post list.
     */
    private void getTEGCommentCount() {
        String token = "";
        if (mGetTEGPostListTask == null) {

            if (tobeLoadingList_commentcount.isEmpty()) {
                mGetTEGPostListTask = null;
                return;
            }

            Set<String> myset = tobeLoadingList_commentcount.keySet();
            Iterator iterator = myset.iterator();
            if (iterator.hasNext()) {
                token = (String) iterator.next();
            }

            if (token.isEmpty()) {
                mGetTEGPostListTask = null;
                return;
            } else {

                mGetTEGPostListTask = new TimeeggBL.GetTimeEggPostListTask(token);
                mGetTEGPostListTask.setCallback(new GetPostListListener());
                mGetTEGPostListTask.execute((Void) null);
            }
        }
        return;
    }

    class TEGBagListener implements JTArrayListCallbackListener {

        @Override
        public void onFinish(ArrayList<Object> bagList, String tegToken) {
            // Cleared first so the getTEGBaglist call at the end can start the next task.
            mGetTEGBagListTask = null;
            // The row is found by the token the task returns. If its egg is gone, the result is
            // dropped.
            int position = indexOfToken(tegToken);
            if (position < 0) {
                tobeLoadingList.remove(tegToken);
                getTEGBaglist();
                return;
            }

            JTTimeegg tobeLoadingTEG = mTegList.get(position);

            // Marks bags as loaded so the full rebind below shows content instead of queueing the
            // egg again.
            tobeLoadingTEG.isLoading = true;
            tobeLoadingList.remove(tegToken);

            Log.d(TAG, "onFinish: bagList.size()" + bagList.size());
            tobeLoadingTEG.initBags(bagList);
            // No payload, so the row gets a full bind.
            CustomnotifyItemChanged(position);
            //继续加载下一个
            getTEGBaglist();
        }

        @Override
        public void onCancelled(ArrayList<Object> bagList, String tegToken) {
            mGetTEGBagListTask = null;
            // Only the cancelled token leaves the queue, so draining resumes with the rest; a
            // task cancelled for want of a network does not start again for the same token.
            tobeLoadingList.remove(tegToken);
            getTEGBaglist();
        }
    }

    class FetchLikersListener implements JTArrayListCallbackListener {

        @Override
        public void onFinish(ArrayList<Object> likeList, String strTegID) {
            mFetchLikersTask = null;
            Log.d(TAG, "onFinish: list.size()" + (likeList == null ? 0 : likeList.size()) + "strTegID:" + strTegID);
            // The task reports the id as a string; Integer.valueOf turns it back into the boxed
            // key used by the queue, and throws NumberFormatException on a non-numeric string.
            Integer tegID = Integer.valueOf(strTegID);

            int position = indexOfTgId(tegID);

            //更新 like的数量
            tobeLoadingList_likercount.remove(tegID);

            // A null list or a row no longer in the list leaves the count as it was; the key is
            // already removed, so draining goes on.
            if (likeList == null || position < 0) {
            } else {
                JTTimeegg timeegg = mTegList.get(position);
                // The like count is the number of likers returned: 3 likers give a count of 3,
                // then a payload-1 rebind redraws only the like text and icon.
                timeegg.setCountLike(likeList.size());
                CustomnotifyItemChanged(position, 1);
            }
            getTEGLikeCount();
        }

        @Override
        public void onCancelled(ArrayList<Object> bagList, String tegID) {
            // Only the running marker is cleared; the key stays queued and is picked up at the
            // next getTEGLikeCount call, from a full bind or another like result.
            mFetchLikersTask = null;
        }
    }

    class GetPostListListener implements JTArrayListCallbackListener {

        @Override
        public void onFinish(ArrayList<Object> postList, String tegToken) {
            mGetTEGPostListTask = null;

            Log.d(TAG, "onFinish: list.size()" + (postList == null ? 0 : postList.size()));

            int position = indexOfToken(tegToken);

            // The key leaves the queue whether or not the row still exists.
            tobeLoadingList_commentcount.remove(tegToken);

            if (postList == null || position < 0) {
            } else {
                JTTimeegg timeegg = mTegList.get(position);
                // The comment count is the number of posts returned, redrawn by a payload-2
                // rebind.
                timeegg.setCountComment(postList.size());
                CustomnotifyItemChanged(position, 2);
            }
            getTEGCommentCount();
        }

        @Override
        public void onCancelled(ArrayList<Object> bagList, String tegToken) {
            // As for likers, the key stays queued until the next getTEGCommentCount call.
            mGetTEGPostListTask = null;
        }
    }

}
