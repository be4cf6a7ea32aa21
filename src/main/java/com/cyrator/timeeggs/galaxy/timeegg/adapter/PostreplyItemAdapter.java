/*
 * Flattens posts and their replies into one RecyclerView list, with each post followed directly by
 * its replies, and binds every row by showing either the post section or the reply section of one
 * shared layout. For a reply row it looks up the item that reply answers and shows that author and
 * text as a quoted line. Taps on rows, author buttons and the delete button go to the optional
 * listener in mListener. setData rebuilds the list, removeData drops one post together with its
 * replies, and clearData empties it.
 */
package com.cyrator.timeeggs.galaxy.timeegg.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTPost;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTPostreply;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;
import java.util.List;

public class PostreplyItemAdapter extends RecyclerView.Adapter {

   private static final String TAG = "PostreplyItemAdapter";

   /**
    * Flat list in display order, with a post followed by all its replies, so an adapter position
    * indexes this list directly.
    */
   private List<JTPostreplyItem> mDataList = new ArrayList<JTPostreplyItem>();
   private Context mContext;
   private LayoutInflater inflater;
   /**
    * Receives row, author and delete taps. It may be null, and then taps do nothing.
    */
   public OnActionLitener mListener;
   /**
    * Layout inflated for every row. It must contain both post_view and reply_view, because
    * ViewHolder looks up both.
    */
   private int mResourceID;

    public PostreplyItemAdapter(Context context, int resourceId) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        mResourceID = resourceId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows share one view type, so each holder carries both sections and binding switches
        // their visibility.
        View view = inflater.inflate(mResourceID, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        JTPostreplyItem item = mDataList.get(position);

        if (item == null)
            return;

        final ViewHolder viewHolder = (ViewHolder) holder;
        if (item.isPost()) {
            final JTPost post = item.getPost();
            doOnBindPost(viewHolder, position, post);
        } else {
            final JTPostreply reply = item.getReply();
            doOnBindReply(viewHolder, position, reply);
        }

    }

    /**
     * Linear search for the post row with this post_id. An id of zero or less returns null without
     * scanning, and so does an id with no post row.
     */
    private JTPostreplyItem getPostItem(int post_id){
        if (post_id <= 0)
            return null;

        JTPostreplyItem pItem = null;

        for (JTPostreplyItem item: mDataList) {
            if (item.isPost()){
                JTPost post = item.getPost();
                if (post.getPost_id() == post_id)
                {
                    pItem = item;
                    break;
                }
            }
        }
        return pItem;
    }

    /**
     * Finds the row a reply answers. A reply whose pr_id is zero or less answers its post
     * directly. Otherwise the first reply row whose pr_id equals this reply's reply_id is used,
     * falling back to the post when none matches. Example: a reply with pr_id 7, reply_id 3 and
     * post_id 12 quotes the reply with pr_id 3, or post 12 if no such reply is listed.
     */
    private JTPostreplyItem getParentItem(JTPostreply reply){
        if (reply.getPr_id() <= 0)
            return getPostItem(reply.getPost_id());

        JTPostreplyItem pItem = null;

        for (JTPostreplyItem item: mDataList) {
            if (!item.isPost()){
                JTPostreply r = item.getReply();
                if (r.getPr_id() == reply.getReply_id())
                {
                    pItem = item;
                    break;
                }
            }
        }

        if (pItem == null)
            pItem = getPostItem(reply.getPost_id());

        return  pItem;

    }

    /**
     * Binds a reply row. It hides the post section, wires row and author taps, and fills avatar,
     * name, text and date. It shows the quoted parent only when getParentItem finds one.
     */
    private void doOnBindReply(ViewHolder viewHolder, final int position,  final JTPostreply reply) {
        viewHolder.reply_view.setVisibility(View.VISIBLE);
        viewHolder.post_view.setVisibility(View.GONE);

        // Tapping a reply asks to reply to it, passing its post_id and pr_id along with the
        // adapter position captured at bind time.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
               public void onClick(View v) {
                if (mListener != null)
                    mListener.onAddReply(reply.getPost_id(), reply.getPr_id(), reply.getUsername(), position);
               }
           });

           String photoURL = reply.getImg_url();

           Log.d(TAG, "reply.photoURL:" + photoURL);

           // mContext is cast to Activity, so the adapter must be built with an Activity context
           // or this cast throws.
           MediaUtil.showAvart((Activity)mContext, photoURL, viewHolder.replyAuthorPhoto);

           viewHolder.replyAuthorName.setText(reply.getUsername());

           final View ownerPhoto = viewHolder.replyAuthorPhoto;
           final View ownerName = viewHolder.replyAuthorName;

           viewHolder.replyBtnOwner.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   if (mListener != null)
                        mListener.onOwnerClicked(ownerPhoto, ownerName, reply.getUser());
               }
           });


           viewHolder.replyContent.setText(reply.getContent());

           // updated_at is taken as seconds and multiplied by 1000L to give milliseconds. The long
           // literal makes the product long, so 1500000000 becomes 1500000000000.
           String date = DateUtil.showDateFriendly_reply(reply.getUpdated_at() * 1000L);

           viewHolder.replyDate.setText(date);

           // The quote views are hidden first because holders are recycled. Without this, a row
           // with no parent could keep a quote from an earlier row.
           viewHolder.replyOldAuthorName.setVisibility(View.GONE);
        viewHolder.replyOldContent.setVisibility(View.GONE);

        JTPostreplyItem pItem = getParentItem(reply);

        if (pItem != null)
        {
            String parentName = "";
            String parentContent = "";

            if (pItem.isPost()){
                JTPost post = pItem.getPost();

                parentName = post.getUsername();
                parentContent = post.getContent();
            }else {
                JTPostreply parentR = pItem.getReply();

                parentName = parentR.getUsername();
                parentContent = parentR.getContent();
            }


            // The parent author is shown with a leading @ before its text.
            viewHolder.replyOldAuthorName.setText("@"+parentName);
            viewHolder.replyOldContent.setText(parentContent);


            viewHolder.replyOldAuthorName.setVisibility(View.VISIBLE);
            viewHolder.replyOldContent.setVisibility(View.VISIBLE);
        }

       }

    /**
     * Binds a post row. It hides the reply section, wires taps, and fills author, text and date.
     * It offers delete only when canDelete allows it for CurrentUser.userID.
     */
    private void doOnBindPost(ViewHolder viewHolder, final int position, final JTPost post) {

        viewHolder.reply_view.setVisibility(View.GONE);
        viewHolder.post_view.setVisibility(View.VISIBLE);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a post asks for a top-level reply, which is signalled by the reply id
                // -1.
                if (mListener != null)
                    mListener.onAddReply(post.getPost_id(), -1, post.getUsername(), position);
            }
        });

        String photoURL = post.getImg_url();

        Log.d(TAG, "photoURL:" + photoURL);

        MediaUtil.showAvart((Activity)mContext, photoURL, viewHolder.postAuthorPhoto);

        final View ownerPhoto = viewHolder.postAuthorPhoto;
        final View ownerName = viewHolder.postAuthorName;

        viewHolder.postAuthorName.setText(post.getUsername());

        viewHolder.postBtnOwner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onOwnerClicked(ownerPhoto, ownerName, post.getUser());
            }
        });

        viewHolder.postContent.setText(post.getContent());

        String date = DateUtil.showDateFriendly_reply(post.getUpdated_at() * 1000L);

        viewHolder.postDate.setText(date);

        // The delete button is reset before the check so that a recycled holder never keeps the
        // button or listener from another post.
        viewHolder.postBtnDelete.setVisibility(View.GONE);
        viewHolder.postBtnDelete.setOnClickListener(null);
        if (post.canDelete(CurrentUser.userID)){
            viewHolder.postBtnDelete.setVisibility(View.VISIBLE);
            viewHolder.postBtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onDeleteClicked(position, post.getPost_id());
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Rebuilds the flat list by appending each post and then every reply from its getReplies list,
     * in order, before refreshing the whole view. Posts A with replies r1, r2 and B with none give
     * A, r1, r2, B. getReplies must not return null, or the for-each loop throws.
     */
    public void setData(List<JTPost> list) {
        mDataList.clear();
        for (JTPost post: list) {
            JTPostreplyItem item = new JTPostreplyItem(post);

            mDataList.add(item);
            Log.d(TAG, "setData: post.postid:" + post.getPost_id());
            List<JTPostreply> subList = post.getReplies();
            for (JTPostreply r: subList) {
                Log.d(TAG, "setData: reply.prid:" + r.getPr_id());

                JTPostreplyItem ir = new JTPostreplyItem(r);
                mDataList.add(ir);
            }
        }
       notifyDataSetChanged();

        Log.d(TAG, "setData: ");
    }

    /**
     * Empties the list and tells the RecyclerView to rebind everything.
     */
    public void clearData() {
        mDataList.clear();
        notifyDataSetChanged();
        doOnDestory();
    }

    /**
     * Removes the post row and every reply row whose post_id matches, announcing each removal at
     * the index it held when removed.
     */
    public void removeData(JTPost post){

        for (int i= 0; i<mDataList.size(); i++){
            JTPostreplyItem item = mDataList.get(i);

            if (item.isPost()){
                JTPost p = item.getPost();

                if (p.getPost_id() == post.getPost_id()){
                    mDataList.remove(i);

                    notifyItemRemoved(i);
                    // the next item has shifted into index i
                    i--;
                }
            }else {
                JTPostreply r = item.getReply();

                if (r.getPost_id() == post.getPost_id()){
                    mDataList.remove(i);

                    notifyItemRemoved(i);
                    i--;
                }
            }
        }

    }

    /**
     * Holds the views of both sections of the row layout. doOnBindPost and doOnBindReply decide
     * which section is visible.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View  post_view;
        ImageView postAuthorPhoto;
        TextView postAuthorName;
        TextView postContent;
        TextView postDate;
        Button postBtnOwner;
        ImageButton postBtnDelete;

        View reply_view;
        ImageView replyAuthorPhoto;
        TextView  replyAuthorName;
        TextView  replyContent;
        TextView  replyDate;
        Button  replyBtnOwner;
        TextView  replyOldAuthorName;
        TextView  replyOldContent;

        public ViewHolder(View itemView) {
            super(itemView);

            post_view = itemView.findViewById(R.id.post_view);

            postAuthorPhoto = (ImageView) itemView.findViewById(R.id.post_owner_photo);
            postAuthorName = (TextView) itemView.findViewById(R.id.post_owner_name);
            postContent = (TextView) itemView.findViewById(R.id.post_content);
            postDate = (TextView) itemView.findViewById(R.id.post_date);
            postBtnOwner = (Button) itemView.findViewById(R.id.post_owner_button);
            postBtnDelete = (ImageButton) itemView.findViewById(R.id.post_delete);

            reply_view = itemView.findViewById(R.id.reply_view);

            replyAuthorPhoto = (ImageView) itemView.findViewById(R.id.reply_owner_photo);
            replyAuthorName = (TextView) itemView.findViewById(R.id.reply_owner_name);
            replyContent = (TextView) itemView.findViewById(R.id.reply_content);
            replyDate = (TextView) itemView.findViewById(R.id.reply_date);
            replyBtnOwner = (Button) itemView.findViewById(R.id.reply_owner_button);
            replyOldAuthorName = (TextView) itemView.findViewById(R.id.reply_to_oldusername);
            replyOldContent = (TextView) itemView.findViewById(R.id.reply_to_oldcontent);

        }

    }

    private void doOnDestory() {
        Log.d(TAG, "doOnDestory: ");
        if (mDataList != null)
            mDataList.clear();

    }

    /**
     * Row actions. In onAddReply, reply_id is the pr_id of the tapped reply, or -1 for a post. pos
     * is the adapter position at bind time.
     */
    public interface OnActionLitener {
        public void onOwnerClicked(View ownerPhoto, View ownerName, JTUser user);

        public void  onAddReply(int post_id, int reply_id, String username, int pos);

        public void onDeleteClicked(int pos, int post_id);
    }

    /**
     * One row of the flat list. It holds either a post or a reply, and isPost tells which getter
     * returns a value while the other returns null.
     */
    private class JTPostreplyItem{

        private JTPost  mPost = null;
        private JTPostreply  mReply = null;
        private boolean isPost = true;

        public JTPostreplyItem(JTPost post){
            isPost = true;
            mPost  = post;
        }

        public JTPostreplyItem(JTPostreply reply){
            isPost = false;
            mReply = reply;
        }

        public JTPost getPost() {
            return mPost;
        }

        public JTPostreply getReply() {
            return mReply;
        }

        public boolean isPost() {
            return isPost;
        }
    }

}
