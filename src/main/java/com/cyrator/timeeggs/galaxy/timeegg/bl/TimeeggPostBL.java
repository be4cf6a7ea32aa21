/*
 * Builds POST requests for creating, deleting and listing posts and for adding replies, and sends
 * each one through HttpUtil.sendHttpRequest with its own action path. Each nested task class keeps
 * its constructor arguments in fields, and its doInBackground only logs the thread id and forwards
 * those fields to the matching private static helper. The helpers share no state of their own. The
 * only shared value is the static CurrentUser.userID, which is read when a request is built and
 * sent as author_id. Three helpers return the raw JTResponse, while the list helper turns the
 * response into JTPost objects.
 */
package com.cyrator.timeeggs.galaxy.timeegg.bl;

import android.util.Log;

import com.cyrator.timeeggs.galaxy.base.absBaseArrayListTask;
import com.cyrator.timeeggs.galaxy.base.absBaseTask;
import com.cyrator.timeeggs.galaxy.network.HttpUtil;
import com.cyrator.timeeggs.galaxy.network.JTRequest;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTPost;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTPostreply;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeeggPostBL {
    private static final String TAG = "TimeeggPostBL";

    private static final String ActionURL_addPost = "teg/posts/create";
    private static final String ActionURL_addReply = "teg/posts/reply";

    private static final String ActionURL_getPosts = "teg/timeeggs/posts";

    private static final String ActionURL_deletePost = "teg/posts/delete";

    /**
     * author_id comes from CurrentUser.userID at the moment the request is built, not from the
     * caller, so that value must already be set when the task runs. The number becomes a string by
     * concatenation with "".
     */
    private static JTResponse addPost(String token, String content) {
        //teg/posts/create
        JTRequest requst = new JTRequest();
        requst.method = "POST";
        requst.put("content", content);
        requst.put("author_id", "" + CurrentUser.userID);
        requst.put("access_token", token);

        JTResponse response = HttpUtil.sendHttpRequest(ActionURL_addPost, requst);
        return response;
    }

    /**
     * Only post_id goes into the request; no access token or author field is added here.
     */
    private static JTResponse deletePost(int postid) {
        //teg/posts/delete
        JTRequest requst = new JTRequest();
        requst.method = "POST";
        requst.put("post_id", "" + postid);

        JTResponse response = HttpUtil.sendHttpRequest(ActionURL_deletePost, requst);
        return response;
    }

    /**
     * Never returns null. A response whose success flag is false, or one with no "posts" array,
     * gives an empty list. An entry whose read or JTPost construction throws JSONException is
     * skipped, so a three-entry array with one bad entry yields two JTPost objects in server
     * order.
     */
    private static ArrayList<Object> getPosts(String accessToken) {
        //teg/timeeggs/posts
        JTRequest requst = new JTRequest();
        requst.method = "POST";
        requst.put("access_token", accessToken);
        ArrayList<Object> list = new ArrayList<>();
        JTResponse response = HttpUtil.sendHttpRequest(ActionURL_getPosts, requst);

        // The data is parsed only on success; otherwise the empty list created above is returned
        // as is.
        if (response.success) {
            JSONArray posts = Util.getJSONArray(response.data, "posts");

            if (null != posts) {
                for (int i = 0; i < posts.length(); i++) {
                    try {
                        JSONObject post = (JSONObject) posts.get(i);
                        JTPost objPost = new JTPost(post);
                        list.add(objPost);
                    } catch (JSONException e) {
                    }
                }

            }
        }
        return list;
    }

    /**
     * Content and post id come from the reply object and the author comes from CurrentUser.userID.
     */
    private static JTResponse addReply(JTPostreply reply) {
        //teg/posts/reply
        JTRequest requst = new JTRequest();
        requst.method = "POST";
        requst.put("content", reply.getContent());
        requst.put("post_id", "" + reply.getPost_id());
        requst.put("author_id", "" + CurrentUser.userID);

        // reply_id is added only when it is greater than 0, so a reply whose id is 0 or negative
        // is sent without that field at all.
        if (reply.getReply_id() > 0) {
            requst.put("reply_id", "" + reply.getReply_id());
        }
        JTResponse response = HttpUtil.sendHttpRequest(ActionURL_addReply, requst);
        return response;
    }


    /**
     * Holds the token and content until doInBackground passes them to addPost; the resulting
     * JTResponse is what the task produces.
     */
    public static class AddPostTask extends absBaseTask {

        String mToken;
        String mContent;

        public AddPostTask(String token, String content) {
            mToken = token;
            mContent = content;
        }

        @Override
        protected JTResponse doInBackground(Void... params) {
            Log.d(TAG, "AddPostTask.doInBackground:Thread id is" + Thread.currentThread().getId());
            return addPost(mToken, mContent);
        }
    }

    /**
     * Produces a list of JTPost objects rather than a single response, through the array-list base
     * task.
     */
    public static class GetTimeEggPostListTask extends absBaseArrayListTask {

        String accessToken;

        public GetTimeEggPostListTask(String token) {
            accessToken = token;
            // The token is kept twice: once for getPosts and once in the inherited mObjectID
            // field.
            this.mObjectID = token;
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params) {
            Log.d(TAG, "GetTimeEggPostListTask.doInBackground:Thread id is" + Thread.currentThread().getId());
            return getPosts(accessToken);
        }
    }


    /**
     * Forwards the whole JTPostreply to addReply, so the field values the reply holds when
     * doInBackground runs are the ones sent.
     */
    public static class AddReplyTask extends absBaseTask {
        JTPostreply mReply;

        public AddReplyTask(JTPostreply reply) {
            mReply = reply;
        }

        @Override
        protected JTResponse doInBackground(Void... params) {
            Log.d(TAG, "AddReplyTask.doInBackground:Thread id is" + Thread.currentThread().getId());
            return addReply(mReply);
        }
    }

    /**
     * Stores only the post id, which deletePost sends as a string.
     */
    public static class DeletePostTask extends absBaseTask {
        int mPostid;

        public DeletePostTask(int postid) {
            mPostid = postid;
        }

        @Override
        protected JTResponse doInBackground(Void... params) {
            Log.d(TAG, "DeletePostTask.doInBackground:Thread id is" + Thread.currentThread().getId());
            return deletePost(mPostid);
        }
    }
}
