/*
 * Shows a List of JTUser objects as a row of avatars, with spacer views before the first row and
 * after the last that are sized from the screen width. setData replaces the contents. For a
 * non-empty list it also places the same padding entry at both ends. Rows with a negative user id
 * show an invisible avatar and get no click listener. Taps on an avatar or a name go to
 * OnItemClickLisener with the position and the user id. The constructor keeps the caller's list by
 * reference and changes it in place.
 */
package com.cyrator.timeeggs.galaxy.user.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUserExt;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.List;

public class UserExtAdapter extends RecyclerView.Adapter {
    private static final String TAG = "UserExtAdapter";
    private Context mContext;
    /**
     * Private and never reassigned, so setData adds the padding entries to every non-empty list.
     */
    private boolean isAddEmptyUser = true;
    /**
     * One shared instance serves as both the leading and the trailing padding entry.
     */
    private JTUserExt emptyUser = new JTUserExt(-1,"","");
    private int resourceID;
    private List<JTUser> mUserList;

    private OnItemClickLisener mOnItemClickLisener;

    public interface OnItemClickLisener
    {
        void onUserClick(View view, int position,int userid);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView userImageView;
        TextView userUsenameView;
        View beginView;
        View endView;
        /**
         * The spacers start hidden; onBindViewHolder shows them only on the first and last rows.
         */
        public MyViewHolder(View view) {
            super(view);
            userImageView = (ImageView) view.findViewById(R.id.user_avart);
            userUsenameView = (TextView) view.findViewById(R.id.user_name);
            beginView = view.findViewById(R.id.begin_view);
            if (beginView != null)
                beginView.setVisibility(View.GONE);
            endView = view.findViewById(R.id.end_view);
            if (endView != null)
                endView.setVisibility(View.GONE);
        }
    }

    public UserExtAdapter(Context context, int resource, List<JTUser> userList) {
        super();
        mContext = context;
        mUserList = userList;
        resourceID = resource;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(mContext).inflate(resourceID,parent,false);
        MyViewHolder holder = new MyViewHolder(rootView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final JTUser user = mUserList.get(position);
        final int userid = user.getUser_id();
        final MyViewHolder myViewHolder = (MyViewHolder)holder;

        // Spacer width is DialogUtil.getScreenWidth with factor 0.5, minus half the avatar's
        // layout height; a result of 540 px with an avatar height of 120 px gives 480 px.
        int headerwidth = DialogUtil.getScreenWidth((Activity)mContext,0.5f);
        if (myViewHolder.userImageView != null)
        {
            headerwidth -= myViewHolder.userImageView.getLayoutParams().height/2;
        }
        // Each spacer is hidden first because a recycled holder may have shown it for an end row.
        if (myViewHolder.beginView != null) {
            myViewHolder.beginView.setVisibility(View.GONE);
            if (position == 0 ) {
                ViewGroup.LayoutParams params_begin = myViewHolder.beginView.getLayoutParams();
                params_begin.width = headerwidth;
                myViewHolder.beginView.setLayoutParams(params_begin);
                myViewHolder.beginView.setVisibility(View.VISIBLE);
            }
        }
        if (myViewHolder.endView != null) {
            myViewHolder.endView.setVisibility(View.GONE);
            // True only for the last position; with a single item, both spacers show on the same
            // row.
            if ( mUserList.size() - 1 == position) {
                ViewGroup.LayoutParams params_end = myViewHolder.endView.getLayoutParams();
                params_end.width = headerwidth;
                myViewHolder.endView.setLayoutParams(params_end);
                myViewHolder.endView.setVisibility(View.VISIBLE);
            }
        }
        if (myViewHolder.userUsenameView != null) {
            // The name stays hidden, but its text and listener are still set.
            myViewHolder.userUsenameView.setVisibility(View.GONE);
            myViewHolder.userUsenameView.setText(user.getUsername());
            myViewHolder.userUsenameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickLisener != null) {
                        mOnItemClickLisener.onUserClick(view,position,userid);
                    }
                }
            });
        }
        if (myViewHolder.userImageView != null) {

            // A negative id gives an invisible avatar that still takes up its space, and no new
            // listener is set on it.
            if (userid <0  ) {
                myViewHolder.userImageView.setVisibility(View.INVISIBLE);
            }
            else {
                myViewHolder.userImageView.setVisibility(View.VISIBLE);
                MediaUtil.showAvart((Activity) mContext, user.getUseravart(), myViewHolder.userImageView);
                myViewHolder.userImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnItemClickLisener != null) {
                            mOnItemClickLisener.onUserClick(view, position, userid);
                        }
                    }
                });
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

    private void addData(int position, JTUser user) {
        mUserList.add(position, user);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, mUserList.size());
    }

    /**
     * Clears the rows, then inserts the users one by one. For a non-empty list it inserts the
     * padding entry at 0 and then at list.size() + 1, the new end. With 3 users the loop gives 3
     * rows, padding at 0 gives 4, and padding at 4 gives 5: pad, u1, u2, u3, pad.
     */
    public void setData(List<JTUser> list) {

        clearData();
        int index = 0;
        for ( JTUser user : list) {
            addData(index++,user);
        }
        if ( isAddEmptyUser && list.size() >= 1 ) {
            addData(0,emptyUser);
            addData(list.size() -1 + 2, emptyUser);
        }

    }

    public List<JTUser> getDataList() {
        return mUserList;
    }


    public void setOnItemClickListener(OnItemClickLisener mOnItemClickLisener) {
        this.mOnItemClickLisener = mOnItemClickLisener;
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
