/*
 * Holds one user's list of time bags and a current position in that list, for views that draw the
 * list. doSetUser clears everything before it stores the user, and doSetData accepts bags only
 * when the given user id matches that user's id, so doSetUser must be called first. The position
 * starts at -1. doSetData sets it and doShowBagByOffset moves it, and both pass the candidate
 * through OrderUtil.getBagListFixedIndex. getYYYYMM and doGetCurrentBagYear turn the bag at a
 * position into a year-month or year string.
 */
package com.cyrator.timeeggs.galaxy.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.base.absBaseView;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.OrderUtil;

import java.util.ArrayList;

public class BagListView extends absBaseView {
    private static final String TAG = "BagListView";

    //DATA
    protected JTUser mUser;
    protected ArrayList<JTTimebag> mBagList = new ArrayList<>();
    /**
     * -1 means there is no current bag, and doShowBagByOffset returns null while the index stays
     * negative.
     */
    protected int mBagIndex = -1;

    public BagListView(Context context) {
        super(context);
    }

    public BagListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BagListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /////////////////////////////////////////////////////////////
    //////////////////////////DO API///////////////////////////////
    /////////////////////////////////////////////////////////////
    public ArrayList<JTTimebag> doGetData(){
        // Returns the field itself, so a caller's changes to the list also change what this view
        // draws.
        return mBagList;
    }

    public int doGetBagIndex(){
        return mBagIndex;
    }
    public void doSetUser(JTUser user){
        // Clearing first also drops the old list and position, so the new user never inherits the
        // previous user's bags.
        doClearData();
        mUser = user;
    }

    public JTUser doGetUser() {
        return mUser;
    }

    public void doClearData() {
        mUser = null;
        mBagIndex = -1;
        // Recreates the list if a subclass set it to null, so clear() and later get() calls have a
        // list to work on.
        if(mBagList==null){
            mBagList =  new ArrayList<>();
        }
        mBagList.clear();
    }

    /**
     * The new position is whatever OrderUtil.getBagListFixedIndex returns for mBagIndex+offset.
     * For example, from -1 with offset 1 the candidate is 0. Offset 0 only re-applies that
     * adjustment to the current index.
     */
    public JTTimebag doShowBagByOffset(int offset) {
        JTTimebag bag = null;
        Log.d(TAG, "doShowBagByOffset: mBagIndex:"+mBagIndex +".offset:"+offset);
        mBagIndex = OrderUtil.getBagListFixedIndex(mBagList,mBagIndex+offset);
        Log.d(TAG, "doShowBagByOffset: mBagIndex2:"+mBagIndex);
        if(mBagIndex>=0){
            bag = mBagList.get(mBagIndex);
        }
        return bag;
    }


    //////////////////////////////////////////////////////////
    ///////////////////////core data setting////////////////////
    ////////////////////////////////////////////////////////
    public boolean doSetData(String userid, ArrayList<Object> bagList, int bagIndex) {
        boolean result = false;
        mBagList = new ArrayList<>();
        mBagIndex = -1;
        if(mUser!=null){
            // Appending an empty string turns the id into text whatever its type, so it can be
            // compared with userid.
            String myuserid = mUser.getUser_id()+"" ;
            if (userid != null && userid.equalsIgnoreCase(myuserid)) {
                if (bagList != null) {
                    for (int i=0;i<bagList.size();i++){
                        JTTimebag bag = (JTTimebag)(bagList.get(i));
                        if(bag!=null){
                            mBagList.add((JTTimebag)bag);
                        }
                    }
                    mBagIndex = OrderUtil.getBagListFixedIndex(mBagList,bagIndex);
                    //changing set index
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Builds a six-character year+month key such as 201703 from the bag at bagIndex. An empty or
     * null list, or a null bag, gives an empty string. For a non-empty list, bagIndex must be a
     * valid position.
     */
    public final String getYYYYMM(ArrayList<JTTimebag> bagList,int bagIndex){
        String strYYYYMM = "";

        if (bagList != null &&  bagList.size() > 0) {
            JTTimebag bag = bagList.get(bagIndex);
            if (bag != null) {
                String strYear = DateUtil.getDateFromSeconds(bag.getTimebag_time(), "yyyy");
                String strDateMM = DateUtil.getDateFromSeconds(bag.getTimebag_time(), "MM");
                strYYYYMM = strYear + strDateMM;
            }
        }
        return strYYYYMM;
    }

    public final String doGetCurrentBagYear(){
        //TODO: 自己把CircleDragAnnualRingView里的yyyy单独做一个函数，用他得到对应的年
        String strYYYYMM = getYYYYMM(mBagList,mBagIndex);
        // Only a full six-character key is cut to its first four characters. An empty key is
        // returned unchanged.
        if(strYYYYMM.length() == 6) {
            strYYYYMM = strYYYYMM.substring(0, 4);
        }
        return strYYYYMM;
    }
}
