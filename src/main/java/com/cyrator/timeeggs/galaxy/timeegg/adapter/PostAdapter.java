/*
 * Supplies list rows for JTPost items: each row shows the author's photo, name, post text and
 * update date, and passes taps on the author and on the delete button to the listener in the
 * public field. Rows reuse recycled views through a ViewHolder kept in the view's tag, so every
 * text, visibility and click listener is set again on each bind. The adapter's context must be an
 * Activity, because it is cast to one for the photo loader.
 */
package com.cyrator.timeeggs.galaxy.timeegg.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTPost;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.List;

public class PostAdapter extends ArrayAdapter<JTPost> {

    /**
     * May be null; both click handlers check it when the tap happens, so it can be set after rows
     * are already shown.
     */
    public OnItemClickLitener listener;
    private int resourceID;
    private static final String TAG = "PostAdapter";

    public PostAdapter(@NonNull Context context,
                       @LayoutRes int resource,
                       @NonNull List<JTPost> objects) {
        super(context, resource, objects);
        this.resourceID = resource;
    }


    @Override
    public @NonNull
    View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final JTPost post = getItem(position);
        // The row position the delete listener reports; it is fixed when this row is bound.
        final int aPostion=position;
        final View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceID, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.authorPhoto=(ImageView)view.findViewById(R.id.post_owner_photo);
            viewHolder.authorName = (TextView) view.findViewById(R.id.post_owner_name);
            viewHolder.content = (TextView) view.findViewById(R.id.post_content);
            viewHolder.postdate = (TextView) view.findViewById(R.id.post_date);
            viewHolder.btnOwner=(Button)view.findViewById(R.id.post_owner_button);
            viewHolder.btnDelete = (ImageButton) view.findViewById(R.id.post_delete);
            // The holder travels with the view, so a recycled convertView skips the findViewById
            // lookups in the else branch.
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        //显示 头像
        Activity activity = (Activity) getContext();
        // The context was cast to Activity just above, so an adapter built with any other context
        // throws ClassCastException here on the first bind.
        String photoURL = post.getImg_url();
        Log.d(TAG,"photoURL:"+photoURL);
        MediaUtil.showAvart(activity, photoURL, viewHolder.authorPhoto);
        //显示 姓名
        viewHolder.authorName.setText(post.getUsername());
        //显示 类容
        viewHolder.content.setText(post.getContent());
        //显示 更新日期
        viewHolder.postdate.setText(DateUtil.getDateFromSeconds(post.getUpdated_at(), "yyyy-MM-dd"));
        //显示 删除按钮
        if (post.canDelete(CurrentUser.userID)){
            // Shown only when canDelete accepts the current user's id.
            viewHolder.btnDelete.setVisibility(View.VISIBLE);
            //删除按钮的响应事件
            viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onDeleteClicked(aPostion);
                    }
                }
            });
        }else{
            // An invisible view receives no clicks, so a delete listener left on a recycled view
            // from an earlier post is not reached; INVISIBLE, unlike GONE, keeps the button's
            // layout space.
            viewHolder.btnDelete.setVisibility(View.INVISIBLE);
        }
        //姓名的响应事件
        viewHolder.btnOwner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Reports the post's author id, not the row position.
                    listener.onOwnerClicked(post.getAuthor());
                }
            }
        });

        return view;
    }


    /**
     * onOwnerClicked receives the post's author id; onDeleteClicked receives the row position
     * captured when that row was bound.
     */
    public interface OnItemClickLitener
    {
        void onOwnerClicked(int ownerID);

        void onDeleteClicked(int position);
    }

    /**
     * Child views looked up once per inflated row and reused on every later bind of that view.
     */
    class ViewHolder {
        ImageView authorPhoto;
        TextView authorName;
        TextView content;
        TextView postdate;
        Button btnOwner;
        ImageButton btnDelete;
    }
}
