/*
 * Sends requests for time eggs, their bags, posts and likes to server endpoints and turns the
 * replies into model objects. Each private static helper builds a POST JTRequest and adds form
 * fields, often CurrentUser.userID or authKey read at the moment the helper runs. It sends the
 * request through HttpUtil to a relative action path. It then either returns the JTResponse
 * unchanged or, on success, parses an array from result.data into an ArrayList<Object>. The public
 * nested task classes keep their arguments from construction and call one helper from
 * doInBackground. Each list helper starts with a new list and returns it, so a failed reply gives
 * an empty list rather than null.
 */
package com.cyrator.timeeggs.galaxy.timeegg.bl;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.base.absBaseArrayListTask;
import com.cyrator.timeeggs.galaxy.base.absBaseTask;
import com.cyrator.timeeggs.galaxy.network.HttpUtil;
import com.cyrator.timeeggs.galaxy.network.JTAttachedFile;
import com.cyrator.timeeggs.galaxy.network.JTRequest;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTPost;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeMapegg;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeeggBL
{
    /**
     * Relative action paths passed to HttpUtil.sendHttpRequest; the first nine are list endpoints
     * read through getTimeEggList, two of them by way of getCityTimeEggList.
     */
    private static final String ActionURL_getFollowingTimeEggs = "teg/timeeggs/followings-timeeggs";
    private static final String ActionURL_getPublicTimeEggs = "teg/timeeggs/public-timeeggs";
    private static final String ActionURL_GetUserTimeEggs = "teg/timeeggs/view-user-timeeggs";
    private static final String ActionURL_GetMyTimeEggs = "users/show-timeeggs";
    private static final String ActionURL_GetMyPrivateTimeEggs = "teg/timeeggs/private-timeeggs";
    private static final String ActionURL_GetCityTimeEggs = "teg/timeeggs/city-timeeggs";
    private static final String ActionURL_GetUserCityTimeEggs = "teg/timeeggs/user-city-timeeggs";
    private static final String ActionURL_GetLikedTimeEggs = "teg/timeeggs/liked-timeeggs";
    private static final String ActionURL_GetCommentedTimeEggs = "teg/timeeggs/commented-timeeggs";
    
    private static final String ActionURL_CreateATimeEgg = "teg/timeeggs";
    private static final String ActionURL_DeleteATimeEgg = "teg/timeeggs/delete";
    private static final String ActionURL_GetATimeEgg = "teg/timeeggs/get-timeegg";
    
    private static final String ActionURL_addBag="teg/timeeggs/add-timebag";
    private static final String ActionURL_getBags="teg/timeeggs/fetch-timebags";
    
    private static final String ActionURL_getUserBags="teg/timeeggs/fetch-user-timebags";
    
    private static final String ActionURL_getPosts="teg/timeeggs/posts";
    private static final String ActionURL_addPost="teg/posts/create";
    private static final String ActionURL_deletePost="teg/posts/delete";
    
    private static final String ActionURL_LikeTimeEgg="teg/timeeggs/set-likes";
    private static final String ActionURL_FetchLikers="teg/timeeggs/fetch-likers";
    
    private static final String TAG = "TimeeggBL";
    
    /**
     * Reads data.users[] into JTUser objects. The try wraps the whole loop, so a missing users key
     * gives an empty list, and a bad entry stops the loop while keeping the users parsed before
     * it.
     */
    private static ArrayList<Object> fetchLikers(int teg_id)
    {

        
        JTRequest request = new JTRequest();
        request.method = "POST";
        // Ids go as text; the egg id is sent under tg_id here and in likeTimeegg.
        request.put("tg_id", "" + teg_id);
        
        JTResponse result = HttpUtil.sendHttpRequest(ActionURL_FetchLikers, request);
        ArrayList<Object> userList = new ArrayList<Object>();
        
        if (result.success)
        {
            try
            {
                JSONArray array = result.data.getJSONArray("users");
                for (int i = 0; i < array.length(); i++)
                {
                    JTUser user = new JTUser(array.getJSONObject(i));
                    userList.add(user);
                }
            }
            catch (JSONException e)
            {
            }
        }
        
        return userList;
    }
    
    /**
     * Sets or clears the current user's like on an egg and hands back the raw reply; isLike true
     * is sent as 1 and false as 0.
     */
    private static JTResponse likeTimeegg(int teg_id, boolean isLike)
    {
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("user_id", "" + CurrentUser.userID);
        request.put("tg_id", "" + teg_id);
        request.put("isLike", "" + (isLike ? 1 : 0));
        
        JTResponse result = HttpUtil.sendHttpRequest(ActionURL_LikeTimeEgg, request);
        
        return result;
    }
    
    /**
     * The post is tied to an egg by its access token and to its author by CurrentUser.userID, read
     * when this runs, not when the task was built.
     */
    private static JTResponse addPost(String accessToken, String content)
    {
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("content", content);
        request.put("author_id",""+CurrentUser.userID);
        request.put("access_token", accessToken);
        
        JTResponse result = HttpUtil.sendHttpRequest(ActionURL_addPost, request);
        return result;
    }
    
    /**
     * Returns the raw reply; the caller reads success from it.
     */
    private static JTResponse deletePost(int postid)
    {
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("post_id", ""+postid);
        JTResponse result = HttpUtil.sendHttpRequest(ActionURL_deletePost, request);
        return result;
    }
    
    
    /**
     * Lists an egg's posts from data.posts[]; a null from Util.getJSONArray, as for a reply
     * without that key, leaves the list empty.
     */
    private static ArrayList<Object> getPosts(String accessToken)
    {
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("access_token", accessToken);
        
        ArrayList<Object> postList = new ArrayList<Object>();
        
        JTResponse result = HttpUtil.sendHttpRequest(ActionURL_getPosts, request);

        if (result.success)
        {
            JSONArray postJArr = Util.getJSONArray(result.data, "posts");
            if (postJArr != null) {
                for(int i=0;i<postJArr.length();i++) {
                    // The try sits inside the loop, so one entry that fails to parse is skipped
                    // and the rest are still read, unlike fetchLikers and getTimeEggList, where
                    // one failure ends the loop.
                    try
                    {
                        JSONObject obj = (JSONObject)postJArr.get(i);
                        JTPost post = new JTPost(obj);
                        postList.add(post);
                        
                    }
                    catch (JSONException e)
                    {
                        
                    }
                }
                    
            }
            
        }
        return postList;
    }

    
    /**
     * Same parsing as getBags, but asks for the bags of one user, whose id is given as text,
     * instead of the bags of one egg.
     */
    private static ArrayList<Object> getUserBags(String userid)
    {
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("user_id", userid);
        
        ArrayList<Object> bagList = new ArrayList<Object>();
        
        JTResponse result = HttpUtil.sendHttpRequest(ActionURL_getUserBags, request);

        if (result.success)
        {
            JSONArray timebagsJSONArry = Util.getJSONArray(result.data, "timebags");
            if (timebagsJSONArry != null) {
                for(int i=0;i<timebagsJSONArry.length();i++) {
                    try
                    {
                        JSONObject objBag = (JSONObject)timebagsJSONArry.get(i);
                        JTTimebag bag = new JTTimebag(objBag);
                        bagList.add(bag);
                        
                    }
                    catch (JSONException e)
                    {
                        
                    }
                }
                    
            }
            
        }
        return bagList;
    }
    
    /**
     * Lists one egg's bags from data.timebags[], choosing the egg by its access token; entries
     * that fail to parse are skipped one by one.
     */
    private static ArrayList<Object> getBags(String accessToken)
    {
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("access_token", accessToken);
        
        ArrayList<Object> bagList = new ArrayList<Object>();
        
        JTResponse result = HttpUtil.sendHttpRequest(ActionURL_getBags, request);

        if (result.success)
        {
            JSONArray timebagsJSONArry = Util.getJSONArray(result.data, "timebags");
            if (timebagsJSONArry != null) {
                for(int i=0;i<timebagsJSONArry.length();i++) {
                    try
                    {
                        JSONObject objBag = (JSONObject)timebagsJSONArry.get(i);
                        JTTimebag bag = new JTTimebag(objBag);
                        bagList.add(bag);
                        
                    }
                    catch (JSONException e)
                    {
                        
                    }
                }
                    
            }
            
        }
        return bagList;
    }
    
    
    
    /**
     * Deletes the egg named by its token, sending the current user's auth key with it, and returns
     * the raw reply.
     */
    private static JTResponse deleteTimeegg(String token)
    {
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("access_token", token);
        request.put("auth_key", CurrentUser.authKey);
        
        JTResponse result = HttpUtil.sendHttpRequest(ActionURL_DeleteATimeEgg, request);
        
        return result;
    }
    
    /**
     * Uploads a new bag for the egg named by token, with its text, time, moods and any local media
     * as attached files.
     */
    private static JTResponse addBag(JTTimebag bag,String token)
    {
        Log.d(TAG,"addBag");
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("access_token", token);
        request.put("content", bag.getContent());
        request.put("bag_time", ""+bag.getTimebag_time());
        request.put("moods", bag.getMoods());
        
        ArrayList<JTAttachedFile> files = new ArrayList<JTAttachedFile>();
        
        if (bag.hasLocalPhoto())
        {
            // All local photos share one attachment whose data list is replaced by the bag's list
            // of photo paths.
            JTAttachedFile tegPhotoes = new JTAttachedFile("imageFiles[]",
                    "", "image");
            tegPhotoes.data = bag.getPhotoesLocalPath();
            files.add(tegPhotoes);
        }

        if (bag.hasLocalVideo())
        {
            // The file type is the text after the last dot of the path's last segment: for
            // clip.mp4 it is mp4; with no dot, lastIndexOf gives -1 and the whole name is used.
            Uri uri = Uri.parse(bag.getVideoLocalPath());
            String strFileName = uri.getLastPathSegment();
            String fileType = strFileName.substring(strFileName.lastIndexOf(".") + 1, strFileName.length());
            Log.d(TAG,"fileType:"+fileType);
            // The video goes under the same imageFiles[] field as the photos and follows them in
            // the files list.
            JTAttachedFile tegVideo = new JTAttachedFile("imageFiles[]",
                    "", fileType);
            tegVideo.data.add(bag.getVideoLocalPath());
            files.add(tegVideo);
        }
        // With no local photo or video the files list is still passed, empty.
        JTResponse result = HttpUtil.sendHttpRequest(ActionURL_addBag, request, files);
        
        return result;
    }
    
    /**
     * Fetches one egg by its access token and returns the raw reply for the caller to parse.
     */
    private static JTResponse getATimeegg(String token)
    {
        Log.d(TAG,"getATimeegg");
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("access_token", token);
                
        JTResponse result = HttpUtil.sendHttpRequest(ActionURL_GetATimeEgg, request);
        
        return result;
    }
    
    /**
     * Creates an egg from the JTTimeegg's fields and the media of its first bag, signed with the
     * current user's id and auth key.
     */
    private static JTResponse createTimeegg(JTTimeegg timeegg)
    {
        Log.d(TAG,"createTimeegg");
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("user_id", "" + CurrentUser.userID);
        request.put("auth_key", CurrentUser.authKey);
        request.put("title", timeegg.getTitle());
        request.put("description", timeegg.getDescription());
        request.put("longitude", timeegg.getLongitude());
        request.put("latitude", timeegg.getLatitude());
        request.put("location", timeegg.getLocation());
        request.put("type", timeegg.getType());
        // tg_time arrives as date text and goes to the server as the number DateUtil returns for
        // it.
        String strTGTime = timeegg.getTg_time();
        
        String strFormat = "yyyy-MM-dd HH:mm";
        // The length picks the pattern: 2010-03-13 has 10 characters and uses yyyy-MM-dd, while
        // 2010-03-13 08:30 has 16 and uses yyyy-MM-dd HH:mm; any text of 11 characters or fewer is
        // read as a date alone.
        if (strTGTime.length() <= 11) {
            //only date "2010-03-13"
            strFormat = "yyyy-MM-dd";
        }
        long timestampTGTime = DateUtil.covertDateToSeconds(strTGTime, strFormat);
        Log.d(TAG,"createTimeegg: timestampTGTime:before"+strTGTime);
        Log.d(TAG,"createTimeegg: timestampTGTime:after:"+timestampTGTime);
        // Converting the number back with the full pattern in the log shows whether the round trip
        // kept the chosen date and time.
        Log.d(TAG,"createTimeegg: timestampTGTime:after2:"+DateUtil.getDateFromSeconds(timestampTGTime, "yyyy-MM-dd HH:mm"));

        request.put("tg_time", ""+timestampTGTime);
        request.put("isLocked", "" + (timeegg.getIsLocked()));
        request.put("city", timeegg.getCity());
        request.put("country", timeegg.getCountry());
        request.put("moods", timeegg.getMoods());
        
        
        ArrayList<JTAttachedFile> files = new ArrayList<JTAttachedFile>();
        
        // getFirstBag() is used for both media checks, so the egg must hold a first bag before
        // this runs.
        if (timeegg.getFirstBag().hasLocalPhoto())
        {
            JTAttachedFile tegPhotoes = new JTAttachedFile("imageFiles[]",
                    "", "image");
            tegPhotoes.data = timeegg.getFirstBag().getPhotoesLocalPath();
            files.add(tegPhotoes);
        }

        if (timeegg.getFirstBag().hasLocalVideo())
        {
            Uri uri = Uri.parse(timeegg.getFirstBag().getVideoLocalPath());
            String strFileName = uri.getLastPathSegment();
            String fileType = strFileName.substring(strFileName.lastIndexOf(".") + 1, strFileName.length());
            Log.d(TAG,"fileType:"+fileType);
            JTAttachedFile tegVideo = new JTAttachedFile("imageFiles[]",
                    "", fileType);
            tegVideo.data.add(timeegg.getFirstBag().getVideoLocalPath());
            files.add(tegVideo);
        }
        
        
        
        JTResponse result = HttpUtil.sendHttpRequest(ActionURL_CreateATimeEgg, request, files);
        
        return result;
    }
    
    /**
     * Shortcut for an unpaged list that sends only user_id; eggs are read as plain JTTimeegg here,
     * never as map eggs.
     */
    private static ArrayList<Object> getTimeEggList(String actionURL,int userid) {
     
        Log.d(TAG,"getTimeEggList: userid["+userid+"].action url:["+actionURL+"]");
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("user_id", "" + userid);
        
        return getTimeEggList(actionURL, request, userid, false);
    }

    /**
     * One page (counted from 0) of a list endpoint that also takes user_id.
     */
    private static ArrayList<Object> getTimeEggListPage(String actionURL, int userid, int page, boolean isMapegg) {
        // page is sent as text next to user_id, and the same userid is handed on so eggs owned by
        // that user can take the reply's name and avatar.
        Log.d(TAG,"getTimeEggListPage: userid["+userid+"].page["+page+"].action url:["+actionURL+"]");
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("user_id", "" + userid);
        request.put("page", "" + page);

        return getTimeEggList(actionURL, request, userid, isMapegg);
    }

    /**
     * Eggs in a city; with a user id, only that user's eggs there.
     */
    private static ArrayList<Object> getCityTimeEggList(String actionURL, String city, String userid) {
        Log.d(TAG,"getCityTimeEggList: city["+city+"].userid["+userid+"].action url:["+actionURL+"]");
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("city", city);
        // owner is the id getTimeEggList uses to fill names: 0 with no user id, and also 0 when
        // the text is not a number such as abc; the text 42 gives 42.
        int owner = 0;
        if (userid != null) {
            // The text is sent as given, even when it does not parse as a number.
            request.put("user_id", userid);
            try {
                owner = Integer.parseInt(userid);
            } catch (NumberFormatException e) {
                owner = 0;
            }
        }

        return getTimeEggList(actionURL, request, owner, false);
    }

    /**
     * Sends the request and reads data.timeeggs[] as JTTimeegg, or as JTTimeMapegg (with the
     * owner's stats and city line) when isMapegg is set. userid is the user whose name and avatar
     * the reply's data.username and data.img_url give.
     */
    private static ArrayList<Object> getTimeEggList(String actionURL, JTRequest request, int userid, boolean isMapegg) {

        // Starts empty, so a failed reply, or a JSONException before the first egg, returns an
        // empty list.
        ArrayList<Object> tegList = new ArrayList<Object>();
        
        JTResponse result = HttpUtil.sendHttpRequest(actionURL, request);

        if (result.success)
        {
            try
            {
                // The reply's name and avatar are only used for eggs of userid; the literal text
                // null, in any case, is treated as empty.
                String username = Util.getString(result.data, "username", "");
                if (username.equalsIgnoreCase("null"))
                {
                    username = "";
                }
                String img_url = Util.getString(result.data, "img_url", "");
                if (img_url.equalsIgnoreCase("null"))
                {
                    img_url = "";
                }

                // A missing timeeggs key throws and yields the empty list; a bad entry later stops
                // the loop and keeps the eggs read so far.
                JSONArray timeeggs = result.data.getJSONArray("timeeggs");
                for (int i = 0; i < timeeggs.length(); i++)
                {
                    JTTimeegg timeegg = isMapegg ? new JTTimeMapegg(timeeggs.getJSONObject(i))
                            : new JTTimeegg(timeeggs.getJSONObject(i));

                    // An egg gets the reply's name and avatar only when its owner is userid and it
                    // has no name of its own; with userid 7, an egg of user 7 with an empty name
                    // is filled, while one of user 9 is left as read.
                    if (timeegg.getUser_id() == userid && TextUtils.isEmpty(timeegg.getUsername()))
                    {
                        timeegg.setUsername(username);
                        timeegg.setImg_url(img_url);
                    }

                    tegList.add(timeegg);
                }
            }
            catch (JSONException e)
            {
            }
        }
        return tegList;
    }
    
    /**
     * Loads the users who liked an egg; mObjectID holds the egg id as text.
     */
    public static class FetchLikersTask extends absBaseArrayListTask
    {
        int mTEG_ID;
        
        public FetchLikersTask(int tegid)
        {
            mTEG_ID = tegid;
            mObjectID = new Integer(tegid).toString();
        }
        
        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            return fetchLikers(mTEG_ID);
        }
    }
    
    /**
     * Likes or unlikes an egg for the current user and returns the raw reply.
     */
    public static class LikeTEGTask extends absBaseTask
    {
        int mTEG_ID;
        boolean mLike;
        
        
        public LikeTEGTask(int tegid,boolean isLike)
        {
            mTEG_ID = tegid;
            mLike = isLike;
            
        }
        
        @Override
        protected JTResponse doInBackground(Void... params)
        {
            return likeTimeegg(mTEG_ID,mLike);
        }
    }

    /**
     * Adds a post with the given text to the egg named by its token.
     */
    public static class AddPostTask extends absBaseTask
    {
        String mToken;
        String mContent;
        
        public AddPostTask(String token,String content)
        {
            mToken = token;
            mContent = content;
        }

        @Override
        protected JTResponse doInBackground(Void... params)
        {
            return addPost(mToken,mContent);
        }
    }
    
    /**
     * Deletes one post by its id and returns the raw reply.
     */
    public static class DeletePostTask extends absBaseTask
    {
        int mPostid;
        
        public DeletePostTask(int postid)
        {
            mPostid = postid;
        }

        @Override
        protected JTResponse doInBackground(Void... params)
        {
            return deletePost(mPostid);
        }
    }
    /**
     * get the post list of this time egg
     */
    public static class GetTimeEggPostListTask extends absBaseArrayListTask
    {
        /**
         * The egg's access token, which also becomes mObjectID.
         */
        String accessToken;
        
        public GetTimeEggPostListTask(String token)
        {
            accessToken = token;
            mObjectID = accessToken;
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            return getPosts(accessToken);
        }
    }
    
    /**
     * get the bag list of this time egg
     */
    public static class GetTimeEggBagListTask extends absBaseArrayListTask
    {
        String accessToken;
        
        public GetTimeEggBagListTask(String token)
        {
            accessToken = token;
            mObjectID = accessToken;
        }

        /**
         * The egg's token decides what the server returns, so isPublic changes nothing.
         */
        public GetTimeEggBagListTask(String token, boolean isPublic)
        {
            this(token);
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            return getBags(accessToken);
        }
    }
    
    
    /**
     * get the bag list of this user
     *
     */
    public static class GetUserBagListTask extends absBaseArrayListTask
    {
        String mUserid;
        
        public GetUserBagListTask(String userid)
        {
            mUserid = userid;
            // The user id text doubles as mObjectID.
            mObjectID = userid; 
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            return getUserBags(mUserid);
        }
    }
    
    /**
     * Uploads a bag to an existing egg; the bag object is only read when doInBackground runs, so
     * changes made to it before then are sent.
     */
    public static class AddBagTask extends absBaseTask
    {
        JTTimebag mBag;
        String mToken;
        
        public AddBagTask(JTTimebag bag,String token)
        {
            mBag = bag;
            mToken = token;
            
        }
        
        @Override
        protected JTResponse doInBackground(Void... params)
        {
            return addBag(mBag,mToken);
        }
    }
    
    /**
     * Creates an egg; like AddBagTask, it reads the JTTimeegg only when doInBackground runs.
     */
    public static class CreateTimeEggTask extends absBaseTask
    {
        JTTimeegg mTimeegg;

        public CreateTimeEggTask(JTTimeegg aTimeegg)
        {
            mTimeegg = aTimeegg;
        }

        @Override
        protected JTResponse doInBackground(Void... params)
        {
            return createTimeegg(mTimeegg);
        }
    }

    
    /**
     * Deletes the egg named by token, using the current user's auth key at the time the request is
     * built.
     */
    public static class DeleteTimeeggTask extends absBaseTask
    {
        String mToken;
        
        public DeleteTimeeggTask(String token)
        {
            mToken = token;
        }
        
        @Override
        protected JTResponse doInBackground(Void... params)
        {
            return deleteTimeegg(mToken);
        }
    }
    
    /**
     * Fetches a single egg by token; the reply is returned unparsed.
     */
    public static class GetATimeeggTask extends absBaseTask
    {
        String mToken;
        
        public GetATimeeggTask(String token)
        {
            mToken = token;
        }
        
        @Override
        protected JTResponse doInBackground(Void... params)
        {
            return getATimeegg(mToken);
        }
    }
    
    /**
     * Base for the list tasks keyed by a numeric user id; the id is kept as an int for the request
     * and as text in mObjectID.
     */
    private static abstract class GetTimeEggListTask extends absBaseArrayListTask
    {
        int mUserid;

        public GetTimeEggListTask(int aUserid)
        {
            mUserid = aUserid;
            mObjectID = new Integer(aUserid).toString();
        }
    }

    /**
     * Unpaged list from the followings endpoint for aUserid, read as plain JTTimeegg.
     */
    public static class GetFollowingTimeEggListTask extends GetTimeEggListTask
    {

        public GetFollowingTimeEggListTask(int aUserid)
        {
            super(aUserid);
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            return getTimeEggList(ActionURL_getFollowingTimeEggs, mUserid);
        }
    }

    /**
     * Public eggs, either the whole list or one page.
     */
    public static class GetPublicTimeEggListTask extends GetTimeEggListTask
    {
        // -1: the whole list, without a page
        int mPage = -1;

        public GetPublicTimeEggListTask(int aUserid)
        {
            super(aUserid);
        }

        public GetPublicTimeEggListTask(int aUserid, int page)
        {
            super(aUserid);
            mPage = page;
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            // Only a page of 0 or more sends page; with the default -1 the unpaged path runs, so
            // new GetPublicTimeEggListTask(5, 0) asks for the first page, while new
            // GetPublicTimeEggListTask(5) asks for the whole list.
            if (mPage >= 0)
            {
                return getTimeEggListPage(ActionURL_getPublicTimeEggs, mUserid, mPage, false);
            }
            return getTimeEggList(ActionURL_getPublicTimeEggs, mUserid);
        }
    }

    /**
     * A page of public eggs, each a JTTimeMapegg with its owner's stats and city line.
     */
    public static class GetPublicTimeEggList2Task extends GetTimeEggListTask
    {
        int mPage;

        public GetPublicTimeEggList2Task(int aUserid, int page)
        {
            super(aUserid);
            mPage = page;
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            // Same endpoint as GetPublicTimeEggListTask, but isMapegg true makes each entry a
            // JTTimeMapegg, and a page is always sent.
            return getTimeEggListPage(ActionURL_getPublicTimeEggs, mUserid, mPage, true);
        }
    }

    /**
     * A page of the followed users' eggs, each a JTTimeMapegg with its owner's stats and city line.
     */
    public static class GetFollowingTimeEggList2Task extends GetTimeEggListTask
    {
        int mPage;

        public GetFollowingTimeEggList2Task(int aUserid, int page)
        {
            super(aUserid);
            mPage = page;
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            // Always paged and always map eggs, unlike GetFollowingTimeEggListTask on the same
            // endpoint.
            return getTimeEggListPage(ActionURL_getFollowingTimeEggs, mUserid, mPage, true);
        }
    }

    /**
     * The current user's private eggs.
     */
    public static class GetMyPrivateTimeEggListTask extends GetTimeEggListTask
    {

        public GetMyPrivateTimeEggListTask()
        {
            // CurrentUser.userID is read when the task is built, so a later change of user does
            // not reach a task already made.
            super(CurrentUser.userID);
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            return getTimeEggList(ActionURL_GetMyPrivateTimeEggs, mUserid);
        }
    }

    /**
     * Unpaged list from the liked-eggs endpoint for aUserid.
     */
    public static class GetLikedTimeEggListTask extends GetTimeEggListTask
    {

        public GetLikedTimeEggListTask(int aUserid)
        {
            super(aUserid);
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            return getTimeEggList(ActionURL_GetLikedTimeEggs, mUserid);
        }
    }

    /**
     * Unpaged list from the commented-eggs endpoint for aUserid.
     */
    public static class GetCommentedTimeEggListTask extends GetTimeEggListTask
    {

        public GetCommentedTimeEggListTask(int aUserid)
        {
            super(aUserid);
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            return getTimeEggList(ActionURL_GetCommentedTimeEggs, mUserid);
        }
    }

    /**
     * The eggs in a city; mObjectID is the city name.
     */
    public static class GetCityTimeEggListTask extends absBaseArrayListTask
    {
        String mCity;

        public GetCityTimeEggListTask(String city)
        {
            mCity = city;
            mObjectID = city;
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            // null leaves out user_id, so owner is 0 and only eggs whose user id is 0 and whose
            // name is empty could take the reply's name.
            return getCityTimeEggList(ActionURL_GetCityTimeEggs, mCity, null);
        }
    }

    /**
     * One user's eggs in a city; mObjectID is the city name.
     */
    public static class GetCityTimeEggList2Task extends absBaseArrayListTask
    {
        String mCity;
        String mUserid;

        public GetCityTimeEggList2Task(String city, String userid)
        {
            mCity = city;
            mUserid = userid;
            mObjectID = city;
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            // The user id goes as text and is parsed to an int for name filling, giving 0 when it
            // is not a number.
            return getCityTimeEggList(ActionURL_GetUserCityTimeEggs, mCity, mUserid);
        }
    }

    /**
     * Unpaged list from the view-user endpoint for aUserid.
     */
    public static class GetUserTimeEggListTask extends GetTimeEggListTask
    {

        public GetUserTimeEggListTask(int aUserid)
        {
            super(aUserid);
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            return getTimeEggList(ActionURL_GetUserTimeEggs, mUserid);
        }
    }

    /**
     * Takes the id from the caller, unlike GetMyPrivateTimeEggListTask, which reads
     * CurrentUser.userID itself.
     */
    public static class GetMyTimeEggListTask extends GetTimeEggListTask
    {

        public GetMyTimeEggListTask(int aUserid)
        {
            super(aUserid);
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params)
        {
            return getTimeEggList(ActionURL_GetMyTimeEggs, mUserid);
        }
    }
}
