/*
 * Binds chat messages to rows of a RecyclerView, each row inflated from one caller-given layout.
 * The layout holds a left bubble for the other user and a right bubble for the current user, and
 * only one of them is shown per message. The list passed to the constructor is kept by reference,
 * and the add, clear and destroy methods change it and notify the view. Binding reads per-message
 * state (the date-header flag and selection) and adapter state (checkbox mode, the other user and
 * the click listener), so setOtherUser and setOnItemClickLitener should be called before rows are
 * bound.
 */
package com.cyrator.timeeggs.galaxy.mattmsg;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.Listener.OnItemClickLitener;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;
import java.util.List;

public class IMMsgAdapter extends RecyclerView.Adapter {
    private static  final  String TAG= "IMMsgAdapter";
    /**
     * Shared by reference with the caller's list; the constructor turns a null list into a new
     * empty one, so getItemCount never sees null.
     */
    private List<MQTTMessage> mDataList;
    private Context mContext;
    private int resourceID;
    private LayoutInflater inflater;
    private JTUser mOtherUser;
    /**
     * Selection mode: when true each row shows a checkbox bound to the message's selected state;
     * when false, binding clears the selection of every message it binds.
     */
    private boolean isShowCheckbox=false;
    private OnItemClickLitener mOnItemClickLitener;

    public IMMsgAdapter(Context context, int resourceId, List<MQTTMessage> objects){
        mContext = context;
        mDataList = objects;
        if(mDataList ==null){
            mDataList = new ArrayList<>();
        }
        inflater=LayoutInflater.from(mContext);
        resourceID=resourceId;
    }

    /**
     * Holds one row's views; the constructor hides both bubbles, the checkbox and the date header,
     * so nothing shows until onBindViewHolder picks what to display.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        View         mView;
        View         mLeftView, mRightView;
        ImageView    mLeftUserphotoView, mRightUserphotoView;
        TextView     mLeftContentView, mRightContentView, mMsgDate;
        CheckBox     mCheckbox;
        public MyViewHolder(View view) {
            super(view);
            mView=view;
            mLeftView =(View) view.findViewById(R.id.left_view);
            mLeftView.setVisibility(View.GONE);
            mLeftUserphotoView=(ImageView) view.findViewById(R.id.left_userphoto);
            mLeftContentView=(TextView)view.findViewById(R.id.left_content);
            mRightView =(View) view.findViewById(R.id.right_view);
            mRightView.setVisibility(View.GONE);
            mRightUserphotoView=(ImageView) view.findViewById(R.id.right_userphoto);
            mRightContentView=(TextView)view.findViewById(R.id.right_content);
            mCheckbox =(CheckBox)view.findViewById(R.id.msg_checkbox);
            mCheckbox.setSelected(false);
            mCheckbox.setVisibility(View.GONE);
            mMsgDate=(TextView)view.findViewById(R.id.msg_date);
            mMsgDate.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= inflater.inflate(resourceID, parent, false);
        MyViewHolder vh=new MyViewHolder(view);
        return vh;
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        MQTTMessage item= mDataList.get(position);
        final  MyViewHolder myViewHolder=(MyViewHolder)holder;
        //clear checkbox state
        myViewHolder.mCheckbox.setOnCheckedChangeListener(null);
        // The first message is always marked with setMsgCFlag before the flag is read, so row 0's
        // date header depends on that mark; other rows keep whatever flag their message already
        // carries.
        if(position==0)
            item.setMsgCFlag();
        if(item.getMsgCFlag()==1){
            String date=DateUtil.showDateFriendly_Chatroom(item.getTimestamp());
            myViewHolder.mMsgDate.setText(date);
            myViewHolder.mMsgDate.setVisibility(View.VISIBLE);
        }else{
            myViewHolder.mMsgDate.setVisibility(View.GONE);
        }

        if(isShowCheckbox){
            myViewHolder.mCheckbox.setVisibility(View.VISIBLE);
            myViewHolder.mCheckbox.setChecked(item.isSelected());
            if(mOnItemClickLitener!=null){
                // Reports the new checked state with the row's current position; it is attached only
                // if a listener exists at bind time, so a listener set later takes effect at the
                // next bind.
                myViewHolder.mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(mOnItemClickLitener!=null){
                            mOnItemClickLitener.onItemClick(myViewHolder.getAdapterPosition(),isChecked);
                        }
                    }
                });
            }
        }else{
            // Leaving selection mode also resets the model, so a later return to selection mode
            // starts with each rebound row unchecked.
            item.setSelected(false);
            myViewHolder.mCheckbox.setVisibility(View.GONE);
            myViewHolder.mCheckbox.setChecked(false);
        }

        // Both bubbles are hidden before one is shown, since a recycled row may still show the
        // side used by its previous message.
        myViewHolder.mLeftView.setVisibility(View.GONE);
        myViewHolder.mRightView.setVisibility(View.GONE);
        // A message whose sender id equals CurrentUser.userID goes on the right with the current
        // user's avatar; every other message goes on the left. Both avatar calls cast the context
        // to Activity, so the adapter must be built with an Activity context.
        if(item.getFromUserid()== CurrentUser.userID){
            myViewHolder.mRightView.setVisibility(View.VISIBLE);
            JTUser user=CurrentUser.getUser();
            MediaUtil.showAvart((Activity) mContext,user.getUseravart(),myViewHolder.mRightUserphotoView);
            myViewHolder.mRightContentView.setText(item.getMsgContent());
        } else {
            myViewHolder.mLeftView.setVisibility(View.VISIBLE);
            // Without setOtherUser the left avatar is not loaded and keeps whatever image the
            // recycled view last had.
            if(mOtherUser!=null)
                MediaUtil.showAvart((Activity) mContext,mOtherUser.getUseravart(),myViewHolder.mLeftUserphotoView);
            // Avatar taps report the view and the position through the other onItemClick form,
            // unlike checkbox changes, which report the position and the checked state.
            myViewHolder.mLeftUserphotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mOnItemClickLitener!=null){
                        mOnItemClickLitener.onItemClick(myViewHolder.mLeftUserphotoView,myViewHolder.getAdapterPosition());
                    }
                }
            });
            myViewHolder.mLeftContentView.setText(item.getMsgContent());
        }
        //加载数据完成以后，注意一定要清理，否则会导致复用出现问题
        myViewHolder.mView.setOnLongClickListener(null);
        myViewHolder.mView.setOnClickListener(null);
    }

    public  void setOtherUser(JTUser otherUser){
        mOtherUser=otherUser;
    }

    public void clearData(){
        if(mDataList!=null) {
            mDataList.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts at index 0 and notifies the insertion; null data is ignored.
     */
    public void addDataInFront(MQTTMessage data) {
        if(data==null)
            return;
        if(mDataList==null)
            mDataList=new ArrayList<>();
        mDataList.add(0,data);
        notifyItemInserted(0);
        notifyItemRangeChanged(0,1);
    }

    public void addData(MQTTMessage data) {
        if(data==null)
            return;
        if(mDataList==null)
            mDataList=new ArrayList<>();
        mDataList.add(data);
        // Example: with 4 messages after the add, last is 3 and rows from 3 onward are rebound.
        int last=mDataList.size()-1;
        notifyItemInserted(last);
        notifyItemRangeChanged(last,mDataList.size());
    }

    public MQTTMessage getData(int position){
        if(mDataList==null)
            return null;
        if(position>=0&& position< mDataList.size())
            return mDataList.get(position);
        return null;
    }

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener){
        mOnItemClickLitener=onItemClickLitener;
    }

    /**
     * Empties the list without notifying the view, so it is meant for teardown, not for refreshing
     * the screen.
     */
    public void OnDestory() {
        Log.d(TAG, "OnDestory: ");
        if(mDataList!=null){
            mDataList.clear();
        }
    }

}
