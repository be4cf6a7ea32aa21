/*
 * Shows each user's bag of time eggs on the rotary switch: picking a user sets the avatar and
 * name, then loads that user's bag list into the annual ring and the bag-preview sub list. Bag
 * lists come from a background task, one user at a time. User ids that are still waiting sit in
 * togetUserIDList, along with the rotation direction for each. When a fetch finishes, the list is
 * reversed, cached in an LruCache keyed by user id and shown, and then the next waiting id is
 * fetched. Later visits to that user read the cache and restore the remembered bag position.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.rotaryswitch.adapter.RotarySwitchItemBagAdapter;
import com.cyrator.timeeggs.galaxy.rotaryswitch.adapter.UserExtAdapter;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGoupTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.ListUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class RotarySwitchUserFragment extends absRotarySwitchFragment {
    private static final String TAG = "RotarySwitchUserFrag";
    /**
     * Set to -1 whenever a null bag list clears the views.
     */
    private int mSubItemCurrentIndex = -1;
    /**
     * Holds each user's reversed bag list under the user id as a decimal string, which is the same
     * key mUserList uses.
     */
    private LruCache<String, ArrayList<Object>> mLruCacheUserBagList;

    public static RotarySwitchUserFragment newInstance() {
        RotarySwitchUserFragment fragment = new RotarySwitchUserFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mItemAdapter = new UserExtAdapter(this.getContext(), R.layout.common_item_layout, new ArrayList<>());
        mItemListView.setAdapter(mItemAdapter);
        mRotarySwitchView.doSetListener(new MyRotaryOnRotateListener());
        RotarySwitchItemBagAdapter adapter = new RotarySwitchItemBagAdapter(this.getContext(), R.layout.fragment_bagpreview, mSubItemListView.MAX_VIEW_COUNT);
        mSubItemListView.doSetAdapter(adapter);

        return view;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initLruCache();

    }

    private void initLruCache(){

        if(mLruCacheUserBagList!=null)
            return;
        // Only entryRemoved is overridden, not sizeOf, so by LruCache's default each entry counts
        // as one and cacheSize caps the number of users kept.
        final int cacheSize = Util.getCacheSize();
        mLruCacheUserBagList = new LruCache<String, ArrayList<Object>>(cacheSize) {

            @Override
            protected void entryRemoved(boolean evicted, String key,ArrayList<Object> oldValue, ArrayList<Object> newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a fetch that is still running so its callback does not arrive after the fragment
        // is gone.
        if((this.mTaskUserbaglist != null) &&
                !this.mTaskUserbaglist.isCancelled())
            this.mTaskUserbaglist.cancel(true);
        if(this.mLruCacheUserBagList!=null)
            this.mLruCacheUserBagList.evictAll();
    }


    /**
     * Holds the fetch that is running, or null when none is. doGetUserBagListByAPI starts a new
     * one only while this is null, and both callbacks set it back to null.
     */
    private TimeeggBL.GetUserBagListTask mTaskUserbaglist = null;

    @Override
    public void doSetData(ArrayList<Object> users,JTGoupTimeegg groupTimeegg){
        super.doSetData(users,groupTimeegg);
        // The map is rebuilt from scratch with ids turned into strings, so a later user with the
        // same id replaces an earlier one, and null entries are skipped.
        this.mUserList = new HashMap<>();
        for (Object i : users ) {
            if(i==null)
                continue;
            JTUser u = (JTUser) i;
            this.mUserList.put(u.getUser_id()+"",u);
        }
    }


    private JTUser getUser(String UserID){
        return this.mUserList.get(UserID);
    }


    @Override
    public void doClearCacheData(){
        super.doClearCacheData();
        // Dropping the cached lists makes the next selection of each user fetch again.
        if(mLruCacheUserBagList!=null)
            mLruCacheUserBagList.evictAll();
    }

    private boolean doSetUserBaglist(String userid,ArrayList<Object> bagList,int i){
        mSubItemCurrentIndex= ListUtil.getListFixedIndex(bagList,i);
        // Without the ring view nothing changes and false is returned; a null list clears both
        // views instead.
        if(mAnnualRingView==null)
            return false;
        if(bagList==null){
            if(mSubItemListView!=null)
                mSubItemListView.doClearData();
            if(mAnnualRingView!=null)
                mAnnualRingView.doClearData();
            mSubItemCurrentIndex = -1;
            return false;
        }
        // Returns null if userid was not among the users given to doSetData.
        JTUser user = this.getUser(userid);
        boolean isOk = mAnnualRingView.doSetData(user,bagList,mSubItemCurrentIndex);
        if(isOk)
        {
            this.doSetRingMode(true);
            if(mSubItemListView!=null)
            {
                mSubItemListView.doSetData(user,bagList,mSubItemCurrentIndex);
                if(mRotarySwitchView!=null) {
                    String strtime = mSubItemListView.doGetCurrentItemYYYYMM();
                    mRotarySwitchView.doSetTopinfo(strtime);
                }
            }
        }

        return isOk;
    }

    @Override
    protected Object doShowCurrentItem() {
        Log.d(TAG, "doShowCurrentItem: ");
        JTUser user = (JTUser) super.doShowCurrentItem();
        if (user == null)
            return null;
        Log.d(TAG, "doShowCurrentItem: user.getUsername()" + user.getUsername());
        mRotarySwitchView.doSetInfo(user.getUseravart(), user.getUsername());
        doSetShowEmptyItem(user);
        return user;
    }

    /**
     * Used as a set of user ids waiting for a fetch; the values are always empty strings.
     */
    private final HashMap<String, String> togetUserIDList = new HashMap<String, String>();

    /**
     * Remembered bag position per user, written when a fetch finishes, when a cached list is shown
     * after a rotation, and when a rotation finishes in ring mode.
     */
    private HashMap<String, Integer> mUserBagIndex= new HashMap<>();

    /**
     * Rotation direction stored for each waiting user, read back when that user's fetch finishes.
     */
    private HashMap<String, Integer> mUserBagClockWise= new HashMap<String,Integer>();

    private HashMap<String, JTUser> mUserList= new HashMap<String, JTUser>();

    /**
     * Id of the user whose bag list was last asked for, which is the user now displayed.
     */
    private String mCurrentUserID = null;

    private void getUserBagList(String userID,int clockwise){
        mCurrentUserID = userID;
        // "-1" is what doSetSubItemList passes when there is no user, so nothing is loaded.
        if(userID.equals("-1") )
            return;

        ArrayList<Object> timeeggs = mLruCacheUserBagList.get(userID);
        Log.d(TAG, "getUserBagList:userid:"+userID);
        if(timeeggs!=null){

            Log.d(TAG, "getUserBagList: baglist.size():"+timeeggs.size());
            Integer index = mUserBagIndex.get(userID);
            if(clockwise!=0)
            {
                // A nonzero direction jumps to an end of the list: for 5 bags, a negative value
                // gives index 0 and a positive one gives 4. A zero value keeps the remembered
                // index.
                index = (clockwise<0) ? 0 :timeeggs.size()-1;
                mUserBagIndex.put(userID,index);
            }
            doSetUserBaglist(userID,timeeggs,index);
            return;
        }
        mUserBagClockWise.put(userID,clockwise);
        // On a cache miss the id is only queued; the fetch below may wait until the running task
        // finishes.
        this.togetUserIDList.put(userID,"");

        this.doGetUserBagListByAPI();
    }
    private void doGetUserBagListByAPI(){
        if(this.mTaskUserbaglist != null)
            return;

        if(this.togetUserIDList.isEmpty())
            return;
        String userID="";
        // Takes the first key in HashMap iteration order, so the order in which queued users are
        // fetched is not the order they were asked for.
        for (String key:this.togetUserIDList.keySet()) {
            userID = key;
            break;
        }
        if (TextUtils.isEmpty(userID))
            return;

        Log.d(TAG, "doGetUserBagListByAPI: by:"+userID);
        this.mTaskUserbaglist = new TimeeggBL.GetUserBagListTask(userID);

        JTArrayListCallbackListener listner = new GetTimeeggBagListListner();
        this.mTaskUserbaglist.setCallback(listner);
        this.mTaskUserbaglist.execute((Void) null);
    }

    @Override
    boolean doSetSubItemList(Object i, int subItemCount) {
        JTUser user =(JTUser) i;
        int userID = user!=null?user.getUser_id():-1;
        // subItemCount is passed on as the rotation direction. True is returned at once, even when
        // the list is still being fetched.
        this.getUserBagList(userID+"",subItemCount);
        return true;
    }

    class GetTimeeggBagListListner implements JTArrayListCallbackListener {
        public void onFinish(ArrayList<Object> result, String UserID) {
            Integer index ;
            // The slot is cleared first so the doGetUserBagListByAPI call at the end can start the
            // next queued fetch.
            mTaskUserbaglist = null;


            Collections.reverse(result);
            Integer clockwise =mUserBagClockWise.get(UserID);
            // For 3 bags, a direction of 1 gives index 2 and -1 gives 0; a direction of 0 is then
            // turned to 0 in the next line.
            index = clockwise<0? 0 :result.size()-1;
            index = ListUtil.getListFixedIndex(result,(clockwise==0)?0:index);
            mUserBagIndex.put(UserID,index);

            mLruCacheUserBagList.put(UserID,result);
            togetUserIDList.remove(UserID);

            if(TextUtils.equals(UserID, mCurrentUserID))
                doSetUserBaglist(UserID,result,index);
            // Chains the next waiting user, so the queue drains one fetch at a time.
            doGetUserBagListByAPI();
        }

        public void onCancelled(ArrayList<Object> result, String UserID) {
            // Only frees the slot. Ids still in togetUserIDList are fetched the next time
            // getUserBagList runs.
            mTaskUserbaglist = null;
        }
    }

    class MyRotaryOnRotateListener extends RotaryViewOnRotateListener {
        @Override
        public void onRotateFinished(int newIndex, int oldIndex) {
            super.onRotateFinished(newIndex,oldIndex);
            if(mIsRingMode){
                JTUser user = (JTUser) mAnnualRingView.doGetPItem();
                int userID = user!=null?user.getUser_id():-1;
                // Saves the ring's position under the current user's id so that a later cached
                // visit with direction 0 comes back to it.
                mUserBagIndex.put(userID+"",mAnnualRingView.doGetItemIndex());
            }
        }
    }
}
