/*
 * Binds conversation entries (IMUser) to RecyclerView rows, showing each user's name, avatar,
 * online state, latest message with its date, and an unread badge. The list is held by reference
 * and can be replaced, updated, appended to or pruned, and each change is followed by the matching
 * notify call so the view rebinds. The refresh methods reload a user from IMUserDBHelper and their
 * unread count from IMMessageDBHelper, then swap the changed row in. Row clicks and long clicks
 * go, with the bound position, to the listener set through setOnItemClickLitener.
 */
package com.cyrator.timeeggs.galaxy.mattmsg;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.Listener.OnItemClickLitener;
import com.cyrator.timeeggs.galaxy.db.IMMessageDBHelper;
import com.cyrator.timeeggs.galaxy.db.IMUserDBHelper;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.BadgeUtil;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;
import java.util.List;

public class IMUserAdapter extends RecyclerView.Adapter {
    private static  final  String TAG= "IMUserAdapter";
    private List<IMUser> mDataList;
    private Context mContext;
    private int resourceID;
    private LayoutInflater inflater;
    private OnItemClickLitener mOnItemClickLitener;
    /**
     * Holds one row's views; the badge container and its count text start hidden and are shown
     * only for rows with unread messages.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        View mView;
        ImageView mUserOnline;
        ImageView mUserImg;
        TextView  mUserName;
        TextView  mMsgContent;
        TextView  mMsgDate;
        FrameLayout  mIconBage;
        TextView mBadgeMessage;

        public MyViewHolder(View view) {
            super(view);
            mView=view;
            mUserOnline=(ImageView)view.findViewById(R.id.user_online);
            mUserImg=(ImageView)view.findViewById(R.id.user_avart);
            mUserImg.setVisibility(View.VISIBLE);
            mUserName=(TextView)view.findViewById(R.id.user_name);
            mUserName.setVisibility(View.VISIBLE);
            mMsgContent=(TextView)view.findViewById(R.id.msg_content);
            mMsgContent.setVisibility(View.VISIBLE);
            mMsgDate=(TextView)view.findViewById(R.id.msg_date);
            mMsgDate.setVisibility(View.VISIBLE);
            mIconBage =(FrameLayout)view.findViewById(R.id.icon_badge);
            mIconBage.setVisibility(View.GONE);
            mBadgeMessage=(TextView)mIconBage.findViewById(R.id.msg);
            mBadgeMessage.setVisibility(View.GONE);
        }
    }

    public IMUserAdapter(Context context, int resourceId, List<IMUser> objects){
        mContext = context;
        mDataList = objects;
        if(mDataList ==null){
            mDataList = new ArrayList<>();
        }
        inflater=LayoutInflater.from(mContext);
        resourceID=resourceId;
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
        IMUser item= mDataList.get(position);
        JTUser user=item.getUser();
        MQTTMessage msg=item.getMsg();
        final  MyViewHolder myViewHolder=(MyViewHolder)holder;
        myViewHolder.mMsgContent.setVisibility(View.VISIBLE);
        myViewHolder.mUserName.setText(user.getUsername());
        // A user id of -1 marks the system-message entry, which gets a larger name, a fixed icon,
        // and no message preview or online indicator. Other rows load the avatar, and because of
        // the cast this requires the context to be an Activity.
        if(user.getUser_id()==-1){
            myViewHolder.mUserName.setTextSize(18);
            myViewHolder.mUserImg.setImageResource(R.drawable.icon_sysmsg);
            myViewHolder.mMsgContent.setVisibility(View.GONE);
            myViewHolder.mUserOnline.setVisibility(View.GONE);
        }else{
            myViewHolder.mUserName.setTextSize(14);
            MediaUtil.showAvart((Activity) mContext,user.getUseravart(),myViewHolder.mUserImg);
            myViewHolder.mUserOnline.setVisibility(View.VISIBLE);
        }
        // The online icon is chosen for every row, including the system entry, whose indicator is
        // hidden.
        if(IMClientHandler.isOnline(user.getUser_id()))
            myViewHolder.mUserOnline.setImageResource(R.drawable.icon_online);
        else
            myViewHolder.mUserOnline.setImageResource(R.drawable.icon_offline);

        // Text is reset first so that a recycled row whose entry has no message shows empty fields
        // instead of the previous entry's text.
        myViewHolder.mMsgDate.setText("");
        myViewHolder.mMsgContent.setText("");
        if(msg!=null){
            String date=DateUtil.showDateFriendly_IMUserList(msg.getTimestamp());
            myViewHolder.mMsgDate.setText(date);
            myViewHolder.mMsgContent.setText(msg.getMsgContent());
        }

        myViewHolder.mIconBage.setVisibility(View.GONE);
        // The badge is hidden first and shown only for a positive unread count, so a count of zero
        // or less shows nothing on a recycled row.
        if(item.getUnreadCount()>0){
            BadgeUtil.showBadgeCount(myViewHolder.mBadgeMessage,item.getUnreadCount());
            myViewHolder.mIconBage.setVisibility(View.VISIBLE);
        }

        // Old listeners are removed first so a recycled row never keeps callbacks when no listener
        // is set.
        myViewHolder.mView.setOnLongClickListener(null);
        myViewHolder.mView.setOnClickListener(null);
        if(mOnItemClickLitener!=null){
            myViewHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickLitener.onItemLongClick(v,position);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            myViewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickLitener.onItemClick(v,position);
                }
            });
        }
    }

    public void clearData() {
        if(mDataList !=null) {
            mDataList.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Adopts the given list itself, so later adds and removals change the caller's list.
     */
    public  void setDataList(List<IMUser> datalist){
        mDataList=datalist;
        notifyDataSetChanged();
    }
    public void updateData(int pos, IMUser data){
        if(mDataList ==null)
            mDataList =new ArrayList<>();
        // A position past the end appends instead: with 3 entries, pos 3 or 7 adds at index 3, and
        // notifyItemChanged is still called with pos.
        if(pos>mDataList.size()-1){
            mDataList.add(data);
            notifyItemChanged(pos);
            return;
        }
        mDataList.set(pos,data);
        notifyItemChanged(pos);
    }

    public void addData(IMUser data) {
        if(data==null)
            return;
        if(mDataList ==null)
            mDataList =new ArrayList<>();
        mDataList.add(data);
        int last= mDataList.size()-1;
        notifyItemInserted(last);
        notifyItemRangeChanged(last, mDataList.size());
    }

    public IMUser getData(int position){
        if(mDataList ==null)
            return null;
        if(position>=0&& position< mDataList.size())
            return mDataList.get(position);
        return null;
    }

    /**
     * Rebinds the first row whose user id matches, without changing any data; the search starts at
     * index 1, so the entry at position 0 is never matched.
     */
    public void validateUserInfo(int userId) {
        for(int i=1;i<mDataList.size();i++) {
            IMUser item=mDataList.get(i);
            if (item.getUser().getUser_id() == userId) {
                notifyItemChanged(i);
                break;
            }
        }
    }
    public void validateUpdateUserInfo(int userId) {
        // Returns without changes when the database has no entry for the user.
        IMUser newUser=IMUserDBHelper.getIMUser(userId);
        if(newUser==null)
            return;
        int unreadCount = IMMessageDBHelper.getUnreadMsg(userId);
        newUser.setUnreadCount(unreadCount);
        for(int i=1;i<mDataList.size();i++) {
            IMUser item=mDataList.get(i);
            if (item.getUser().getUser_id() == newUser.getUser().getUser_id()) {
                mDataList.set(i, newUser);
                // Rebinds from the replaced row to the end; for example, with 6 entries and a
                // match at 2, rows 2 onward are refreshed.
                notifyItemRangeChanged(i,mDataList.size());
                break;
            }
        }
    }

    /**
     * An out-of-range position throws from List.remove before any notify call. After a removal,
     * the rebind range refreshes the positions that shifted down.
     */
    public void removeData(int position) {
        if(mDataList ==null)
            return;
        mDataList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mDataList.size());
    }

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener){
        mOnItemClickLitener=onItemClickLitener;
    }

    /**
     * Empties the list without notifying the view, so it is for teardown only.
     */
    public void OnDestory() {
        Log.d(TAG, "OnDestory: ");
        if(mDataList !=null){
            mDataList.clear();
        }
    }
}
