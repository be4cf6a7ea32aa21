/*
 * Binds a List of JTUser objects into RecyclerView rows that show an avatar, a user name and a
 * follow or unfollow button. Tapping the name or the avatar opens UserProfileActivity for that
 * user. Taps on the button go to the caller's OnItemClickLitener along with the row's view and
 * position. The button's label and state come from the shared CurrentUser state: the signed-in
 * user's own row has no button, and the button is disabled for anonymous users. The constructor
 * keeps the caller's list by reference, and the data methods change it in place.
 */
package com.cyrator.timeeggs.galaxy.user.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.user.UserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter {
    private static final String TAG = "UserAdapter";
    private Context mContext;
    private int resourceID;
    private List<JTUser> mUserList;
    private OnItemClickLitener mOnItemClickLitener;

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView userImageView;
        TextView userUsenameView;
        Button btnUserAction;

        /**
         * Any of these lookups is null when the given layout lacks that id, and onBindViewHolder
         * checks each one before using it.
         */
        public MyViewHolder(View view) {
            super(view);
            userImageView = (ImageView) view.findViewById(R.id.user_avart);
            userUsenameView = (TextView) view.findViewById(R.id.user_name);
            btnUserAction = (Button)view.findViewById(R.id.user_action);
        }
    }

    /**
     * The context is cast to Activity when avatars are loaded, so it must be an Activity.
     */
    public UserAdapter(Context context, int resource, List<JTUser> userList) {
        super();
        mContext = context;
        mUserList = userList;
        resourceID = resource;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(resourceID,parent,false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final JTUser user = mUserList.get(position);
        // Captured by the click listeners below, so each listener opens the profile of the user
        // bound at that time.
        final int userid = user.getUser_id();

        MyViewHolder myViewHolder = (MyViewHolder)holder;
        if (myViewHolder.userUsenameView != null) {
            myViewHolder.userUsenameView.setVisibility(View.VISIBLE);
            myViewHolder.userUsenameView.setText(user.getUsername());
            myViewHolder.userUsenameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserProfileActivity.startActivity(mContext, userid);
                }
            });
        }
        if (myViewHolder.userImageView != null) {
            myViewHolder.userImageView.setVisibility(View.VISIBLE);
            MediaUtil.showAvart((Activity) mContext, user.getUseravart(), myViewHolder.userImageView);
            myViewHolder.userImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserProfileActivity.startActivity(mContext, userid);
                }
            });
        }

        if (myViewHolder.btnUserAction != null) {
            myViewHolder.btnUserAction.setVisibility(View.INVISIBLE);

            // On the user's own row the button is removed from the layout and its listener is
            // cleared, so a recycled holder cannot fire an action here.
            if (CurrentUser.userID == userid){
                myViewHolder.btnUserAction.setVisibility(View.GONE);
                myViewHolder.btnUserAction.setOnClickListener(null);}
            else {
                // The label is the follow string unless CurrentUser.isFollowing reports this user
                // as already followed, in which case it is the unfollow string.
                String msg = mContext.getString(R.string.action_follow);
                if (CurrentUser.isFollowing(userid))
                    msg = mContext.getString(R.string.action_unfollow);

                myViewHolder.btnUserAction.setVisibility(View.VISIBLE);
                myViewHolder.btnUserAction.setText(msg);
                // Anonymous users get no new listener and a disabled button, so they see the label
                // but cannot act on it.
                if (!CurrentUser.isAnonymous())
                myViewHolder.btnUserAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnItemClickLitener != null) {
                            mOnItemClickLitener.onItemClick(view, position);
                        }
                    }
                });
                myViewHolder.btnUserAction.setEnabled(!CurrentUser.isAnonymous());
            }

        }

    }

    @Override
    public int getItemCount() {
        return mUserList.size();
    }

    public void clearData() {
        mUserList.clear();
        notifyDataSetChanged();
    }

    public void addData(int position, JTUser user) {
        mUserList.add(position, user);
        notifyItemInserted(position);
        // Rebinds the rows from position onward so their click listeners capture the shifted
        // positions.
        notifyItemRangeChanged(position, mUserList.size());
    }

    public List<JTUser> getDataList() {
        return mUserList;
    }

    public void removeData(int position) {
        mUserList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mUserList.size());
    }

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    /**
     * Clears the shared list without notifying the RecyclerView.
     */
    public void OnDestory() {
        Log.d(TAG, "OnDestory: ");
        if (mUserList != null) {
            mUserList.clear();
        }
    }
}
