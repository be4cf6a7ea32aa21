/*
 * Binds a List of JTMessage objects into RecyclerView rows, built from a layout resource the
 * caller chooses, and shows each message's type, clickable content and date. The adapter has two
 * modes, switched by setShowCheckbox. In normal mode rows report long presses; in checkbox mode
 * each row shows a checkbox tied to the message's selected flag and reports taps and check changes
 * through OnItemClickLitener. The constructor keeps the caller's list by reference, so addData,
 * removeData, clearData and OnDestory change that list in place, and the first three also notify
 * the RecyclerView.
 */
package com.cyrator.timeeggs.galaxy.user.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.user.model.JTMessage;
import com.cyrator.timeeggs.galaxy.utils.SpanClickUtil;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter {
    private static final String TAG = "MessageAdapter";
    private Context mContext;
    private LayoutInflater inflater;
    private int resourceID;
    private List<JTMessage> mDataList;
    private OnItemClickLitener mOnItemClickLitener;
    /**
     * Read only in onBindViewHolder, so a change affects rows only as they are bound again.
     */
    private boolean isShowCheckbox = false;

    /**
     * The two view-based methods report a tap in checkbox mode and a long press in normal mode,
     * and onItemClick(int, boolean) reports the checkbox's new checked state.
     */
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

        void onItemClick(int position, boolean selected);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mType;
        TextView mContent;
        TextView mDate;
        View mView;
        CheckBox mCheckbox;


        public MyViewHolder(View view) {
            super(view);
            mView = view;
            mContent = (TextView) view.findViewById(R.id.message_content);
            // LinkMovementMethod lets clickable spans in the message content respond to taps.
            mContent.setMovementMethod(LinkMovementMethod.getInstance());
            mType = (TextView) view.findViewById(R.id.message_type);
            mDate = (TextView) view.findViewById(R.id.message_date);
            mCheckbox = (CheckBox) view.findViewById(R.id.checkBox);
            mCheckbox.setSelected(false);
            mCheckbox.setVisibility(View.GONE);
        }
    }

    public MessageAdapter(Context context, int id, List<JTMessage> objects) {
        super();
        mContext = context;
        mDataList = objects;
        inflater = LayoutInflater.from(mContext);
        resourceID = id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = inflater.inflate(resourceID, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The final position is captured by the listeners below, so a row reports the index it had
        // when it was last bound.
        final JTMessage message = mDataList.get(position);
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        // Drops the listener a recycled holder kept from an earlier row, so the setChecked below
        // does not report a check change for that other position.
        myViewHolder.mCheckbox.setOnCheckedChangeListener(null);
        if (isShowCheckbox){
            myViewHolder.mCheckbox.setVisibility(View.VISIBLE);
            myViewHolder.mCheckbox.setChecked(message.isSelected());
            myViewHolder.mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    mOnItemClickLitener.onItemClick(position,b);
                }
            });
        }
        else{
            // Leaving checkbox mode also clears the model's selected flag, so old selections do
            // not reappear the next time checkboxes are shown.
            message.setSelected(false);
            myViewHolder.mCheckbox.setVisibility(View.GONE);
            myViewHolder.mCheckbox.setChecked(false);
        }

        myViewHolder.mContent.setText((message.getClickableContent()));
        myViewHolder.mDate.setText(message.getDate());

        // Unread messages get their type text coloured with the span from SpanClickUtil and made
        // bold over its full length; read messages get plain text.
        if (message.isUnread()) {
            int startIndex = 0;
            String strType = message.getType();
            int endIndex = strType.length();

            SpannableStringBuilder spannable = new SpannableStringBuilder(strType);
            spannable.setSpan(SpanClickUtil.getFGColor(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            myViewHolder.mType.setText(spannable);
        } else {
            myViewHolder.mType.setText(message.getType());
        }

        // Both listeners are cleared first because a recycled holder may still carry the one from
        // the other mode; exactly one is set again below.
        myViewHolder.mView.setOnLongClickListener(null);
        myViewHolder.mView.setOnClickListener(null);

        if (!isShowCheckbox) {
            myViewHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mOnItemClickLitener != null) {
                        mOnItemClickLitener.onItemLongClick(view, position);
                    }
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
        } else {
            myViewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickLitener != null) {
                        mOnItemClickLitener.onItemClick(view, position);
                    }
                }
            });
        }


    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Sends no notification, so rows already on screen keep the previous mode until they are
     * rebound, for example after notifyDataSetChanged.
     */
    public void setShowCheckbox(boolean showCheckbox) {
        isShowCheckbox = showCheckbox;
    }

    public void clearData() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    public void addData(int position, JTMessage mcurrentCustomData) {
        mDataList.add(position, mcurrentCustomData);
        notifyItemInserted(position);
        // Rebinds the rows from position onward so their listeners capture the shifted indexes;
        // inserting at 2 in a 5-item list turns the old rows 2..4 into 3..5.
        notifyItemRangeChanged(position, mDataList.size());
    }

    public List<JTMessage> getDataList() {
        return mDataList;
    }
    /**
     * Returns null instead of throwing for a position below 0 or at or past the list size.
     */
    public JTMessage getData(int position) {
        if (position >=0  && position < mDataList.size()  )
            return mDataList.get(position);
        else
            return null;
    }

    public void removeData(int position) {
        mDataList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mDataList.size());
    }


    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    /**
     * Clears the shared list but sends no change notification.
     */
    public void OnDestory() {
        Log.d(TAG, "OnDestory: ");
        if (mDataList != null) {
            mDataList.clear();
        }
    }
}
