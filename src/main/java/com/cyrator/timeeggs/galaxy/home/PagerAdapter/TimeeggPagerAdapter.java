/*
 * Shows a list of time eggs as pages, one TimeeggCardFragment per egg. When getItem builds a page
 * for an egg that has no bags, the egg is queued and its bag list is loaded in the background.
 * Each loader keeps at most one task running; its listener clears the task field, updates the egg,
 * and calls the loader again for the next queued item. Tokens added to tobeRefleshToken make
 * getItemPosition return POSITION_NONE, so notifyDataSetChanged rebuilds those pages once.
 */
package com.cyrator.timeeggs.galaxy.home.PagerAdapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.home.fragment.TimeeggCardFragment;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggPostBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Timeegg Pager Adapter
 */
public class TimeeggPagerAdapter extends FragmentStatePagerAdapter {

    private FragmentManager mFragmentManager;
    private static final String TAG = "TimeeggPagerAdapter";
    /**
     * Page order: a page's position is its index here, and the count maps store these indexes.
     */
    private List<JTTimeegg> mTimeeggList = new ArrayList<>();
    private TimeeggBL.GetTimeEggBagListTask mGetTEGBagListTask = null;
    private TimeeggBL.FetchLikersTask mFetchLikersTask = null;
    private TimeeggPostBL.GetTimeEggPostListTask mGetTEGPostListTask = null;

    /**
     * Maps a token to its egg while the egg waits for its bag list; entries are removed when the
     * bags arrive.
     */
    private HashMap<String, JTTimeegg> tobeLoadingList = new HashMap<>();
    /**
     * FIFO queue of tokens waiting for a bag-list task; getTEGBaglist always takes the head.
     */
    private ArrayList<String> tobeLoadingArrList = new ArrayList<>();
    /**
     * Maps an egg id to its page position, so the liker count can be written back to the right
     * egg.
     */
    private HashMap<Integer, Integer> tobeLoadingList_likercount = new HashMap<>();
    /**
     * Maps a token to its page position, so the comment count can be written back to the right
     * egg.
     */
    private HashMap<String, Integer> tobeLoadingList_commentcount = new HashMap<>();
    /**
     * Tokens of pages to rebuild on the next notifyDataSetChanged; each token is removed once
     * used.
     */
    private List<String> tobeRefleshToken = new ArrayList<>();
    private final int mLayoutID = R.layout.item_timeegg_full;

    public TimeeggPagerAdapter(FragmentManager fm) {
        super(fm);
        mFragmentManager = fm;
    }

    public JTTimeegg getTimeegg(int position) {
        if (mTimeeggList == null)
            return null;
        // Any position past the end returns null. For example, with 3 eggs, position 3 gives null.
        if (position > mTimeeggList.size() - 1)
            return null;
        return mTimeeggList.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        Log.d("DiscoveryCardviewFragme", "getItem: " + position);
        if (position > mTimeeggList.size() - 1)
            return null;
        JTTimeegg timeegg = mTimeeggList.get(position);
        if (timeegg == null)
            return null;
        // An egg that already has bags is marked as loading so it is never queued. Queuing an egg
        // sets the same flag, so each egg is queued at most once.
        if (timeegg.getBags().size() >= 1) {
            timeegg.isLoading = true;
        }
        //queue the bags, like count and comment count of this TEG for loading.
        if (!timeegg.isLoading) {
            timeegg.isLoading = true;
            tobeLoadingArrList.add(timeegg.getAccess_token());
            tobeLoadingList.put(timeegg.getAccess_token(), timeegg);
            tobeLoadingList_likercount.put(new Integer(timeegg.getTg_id()), new Integer(position));
            tobeLoadingList_commentcount.put(timeegg.getAccess_token(), new Integer(position));
            // Each loader only starts a task if none is running. Otherwise the item waits until
            // the running task's listener pulls it.
            getTEGBaglist();
            getTEGLikeCount();
            getTEGCommentCount();
        }
        return TimeeggCardFragment.newInstance(mLayoutID, timeegg);
    }

    @Override
    public int getCount() {
        if (mTimeeggList == null)
            return 0;
        int size = mTimeeggList.size();
        return size;
    }

    /**
     * onDestroy also empties the egg list, so this notify leaves the pager with no pages.
     */
    public void clearData() {
        this.onDestroy();
        notifyDataSetChanged();
    }

    public void onDestroy() {
        if (mGetTEGBagListTask != null && !mGetTEGBagListTask.isCancelled()) {
            mGetTEGBagListTask.cancel(true);
        }
        if (mGetTEGPostListTask != null && !mGetTEGPostListTask.isCancelled()) {
            mGetTEGPostListTask.cancel(true);
        }
        if (mFetchLikersTask != null && !mFetchLikersTask.isCancelled()) {
            mFetchLikersTask.cancel(true);
        }
        if (tobeLoadingList != null)
            tobeLoadingList.clear();
        if (tobeLoadingArrList != null)
            tobeLoadingArrList.clear();
        if (tobeLoadingList_commentcount != null)
            tobeLoadingList_commentcount.clear();
        if (tobeLoadingList_likercount != null)
            tobeLoadingList_likercount.clear();
        if (mTimeeggList != null)
            mTimeeggList.clear();
        if (tobeRefleshToken != null)
            tobeRefleshToken.clear();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // With an empty list, every fragment gets POSITION_NONE and is removed. Otherwise only
        // fragments whose token is marked are rebuilt, and the token is removed so the rebuild
        // happens once.
        if (mTimeeggList != null && mTimeeggList.size() > 0) {
            TimeeggCardFragment fragment = (TimeeggCardFragment) object;
            String tegtoken = fragment.getTEGAccesToken();
            if (tobeRefleshToken.contains(tegtoken)) {
                tobeRefleshToken.remove(tegtoken);
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }
        return POSITION_NONE;
    }

    /**
     * The new egg goes to the front; the shown pages and its token are marked so the pages are
     * rebuilt at their new positions.
     */
    public void addOneData(JTTimeegg aTimeegg) {
        mTimeeggList.add(0, aTimeegg);
        for (Map.Entry<Integer, Integer> entry : tobeLoadingList_likercount.entrySet())
            entry.setValue(entry.getValue() + 1);
        for (Map.Entry<String, Integer> entry : tobeLoadingList_commentcount.entrySet())
            entry.setValue(entry.getValue() + 1);
        for (Fragment fragment : mFragmentManager.getFragments()) {
            if (fragment instanceof TimeeggCardFragment)
                tobeRefleshToken.add(((TimeeggCardFragment) fragment).getTEGAccesToken());
        }
        notifyDataSetChanged(aTimeegg.getAccess_token());
    }

    /**
     * Calls reFreshLikeAndComment on every attached card fragment, without changing adapter data
     * or positions.
     */
    public void refreshPage() {
        //refresh the page data:like and comment
        List<Fragment> fragmentList = mFragmentManager.getFragments();
        for (int i = 0; i < fragmentList.size(); i++) {
            Fragment fragment = fragmentList.get(i);
            if (fragment instanceof TimeeggCardFragment) {
                ((TimeeggCardFragment) fragment).reFreshLikeAndComment();
            }
        }
    }

    public void addData(ArrayList<JTTimeegg> teggList) {
        mTimeeggList.addAll(teggList);
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged(String token) {
        tobeRefleshToken.add(token);
        notifyDataSetChanged();
    }

    /**
     * Pops the head of the queue. If the token is empty or its egg is no longer in
     * tobeLoadingList, no task starts, and the rest of the queue waits until getItem calls this
     * again.
     */
    private void getTEGBaglist() {
        if (mGetTEGBagListTask != null)
            return;

        if (tobeLoadingArrList.isEmpty() || tobeLoadingArrList.size() <= 0) {
            mGetTEGBagListTask = null;
            return;
        }
        String tegtoken = tobeLoadingArrList.get(0);
        tobeLoadingArrList.remove(0);
        if (tegtoken.isEmpty()) {
            mGetTEGBagListTask = null;
            return;
        }
        JTTimeegg aTeg = tobeLoadingList.get(tegtoken);
        if (aTeg == null) {
            mGetTEGBagListTask = null;
            return;
        }
        boolean isPublic = aTeg.isPublic();
        // Passes the egg's public flag along with the token when building the task.
        mGetTEGBagListTask = new TimeeggBL.GetTimeEggBagListTask(tegtoken, isPublic);
        mGetTEGBagListTask.setCallback(new TEGBagListener());
        mGetTEGBagListTask.execute((Void) null);
    }

    private void getTEGLikeCount() {
        if (mFetchLikersTask != null) {
            return;
        }

        if (tobeLoadingList_likercount.isEmpty()) {
            mFetchLikersTask = null;
            return;
        }
        // Takes the first key in the HashMap's iteration order, which is not insertion order, so
        // liker counts are not fetched in page order. An id of 0 or less starts nothing.
        Integer teggId = 0;
        for (Integer eggId : tobeLoadingList_likercount.keySet()) {
            teggId = eggId;
            break;
        }
        if (teggId <= 0) {
            mFetchLikersTask = null;
            return;
        }
        mFetchLikersTask = new TimeeggBL.FetchLikersTask(teggId);
        mFetchLikersTask.setCallback(new FetchLikersListener());
        mFetchLikersTask.execute((Void) null);
    }

    private void getTEGCommentCount() {
        if (mGetTEGPostListTask != null) {
            return;
        }

        if (tobeLoadingList_commentcount.isEmpty()) {
            mGetTEGPostListTask = null;
            return;
        }
        // Takes whichever token the HashMap yields first; an empty token starts nothing.
        String accesstoken = "";
        for (String token : tobeLoadingList_commentcount.keySet()) {
            accesstoken = token;
            break;
        }
        if (accesstoken.isEmpty()) {
            mGetTEGPostListTask = null;
            return;
        }
        mGetTEGPostListTask = new TimeeggPostBL.GetTimeEggPostListTask(accesstoken);
        mGetTEGPostListTask.setCallback(new GetPostListListener());
        mGetTEGPostListTask.execute((Void) null);
    }

    class GetPostListListener implements JTArrayListCallbackListener {
        @Override
        public void onFinish(ArrayList<Object> postList, String strTegtoken) {
            // The task field is cleared first, so the getTEGCommentCount call at the end can start
            // the next fetch.
            mGetTEGPostListTask = null;
            Log.d(TAG, "onFinish: postList.size()" + (postList == null ? 0 : postList.size()) + ".token:" + strTegtoken);
            Integer position = tobeLoadingList_commentcount.get(strTegtoken);
            tobeLoadingList_commentcount.remove(strTegtoken);
            if (postList == null) {
                getTEGCommentCount();
                return;
            }
            // The comment count is the number of posts returned, written to the egg at the
            // position stored when it was queued.
            mTimeeggList.get(position).setCountComment(postList.size());
            notifyDataSetChanged();
            getTEGCommentCount();
        }

        @Override
        public void onCancelled(ArrayList<Object> object, String s) {
            mGetTEGPostListTask = null;
        }
    }

    class FetchLikersListener implements JTArrayListCallbackListener {
        @Override
        public void onFinish(ArrayList<Object> likeList, String strTegId) {
            mFetchLikersTask = null;
            Log.d(TAG, "onFinish: likeList.size()" + (likeList == null ? 0 : likeList.size()) + "strTegID:" + strTegId);
            // The egg id comes back as a string and is parsed to Integer to match the map's key.
            Integer tegId = Integer.valueOf(strTegId);
            Integer position = tobeLoadingList_likercount.get(tegId);
            tobeLoadingList_likercount.remove(tegId);
            if (likeList == null) {
                getTEGLikeCount();
                return;
            }
            mTimeeggList.get(position).setCountLike(likeList.size());
            notifyDataSetChanged();
            getTEGLikeCount();
        }

        @Override
        public void onCancelled(ArrayList<Object> object, String s) {
            mFetchLikersTask = null;
        }
    }

    class TEGBagListener implements JTArrayListCallbackListener {
        @Override
        public void onFinish(ArrayList<Object> bagList, String strToken) {
            // Clearing the task field first lets the getTEGBaglist call at the end start the next
            // queued token.
            mGetTEGBagListTask = null;
            JTTimeegg aTEG = tobeLoadingList.get(strToken);
            aTEG.isLoading = true;
            tobeLoadingList.remove(strToken);
            Log.d(TAG, "onFinish: bagList.size()" + bagList.size());
            aTEG.initBags(bagList);
            // Marks this egg's token so getItemPosition rebuilds its page with the loaded bags.
            notifyDataSetChanged(aTEG.getAccess_token());
            getTEGBaglist();
        }

        @Override
        public void onCancelled(ArrayList<Object> bagList, String strToken) {
            mGetTEGBagListTask = null;
            // The cancelled token goes back to the end of the queue, and the token-to-egg map is
            // replaced with an empty one.
            tobeLoadingArrList.add(strToken);
            tobeLoadingList = new HashMap<>();
        }
    }
}
