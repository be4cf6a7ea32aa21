/*
 * Loads the public time-egg list into a vertical RecyclerView and keeps it current through
 * pull-to-refresh, a back-to-top button and per-row detail, comment, share and delete actions.
 * Every load goes through initData_tegList, which starts a GetPublicTimeEggListTask; its listener
 * clears the adapter and refills it. The task field is non-null while a load runs, so it also
 * blocks overlapping loads. Rows opened in another screen are recorded as pending positions and
 * refreshed once in onResume. Summed scroll distance is compared with MaxDY to tell
 * UpAndDownHelper how to lay out the back-to-top button.
 */
package com.cyrator.timeeggs.galaxy.home.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseFragment;
import com.cyrator.timeeggs.galaxy.home.UpAndDownHelper;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.sharetosns.ShareToSNSFragment;
import com.cyrator.timeeggs.galaxy.timeegg.CommentActivity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.adapter.TimeeggAdapter;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;

import java.util.ArrayList;

public class DiscoveryListviewFragment extends absBaseFragment {
    private static final String TAG = "DiscoveryListviewFragme";
    private View mRootView = null;
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView tegListView;
    private TimeeggAdapter timeeggAdapter;
    private FloatingActionButton mBtnBackTotop;
    private View mNoTimeeggView = null;
    /**
     * True only for a swipe-started load, so the SwipeRefreshLayout spinner is shown instead of
     * the full progress bar; it is reset when the load finishes or is cancelled, and when a load
     * is already running.
     */
    private boolean isRefresh = false;
    /**
     * The three pending positions use -1 for "nothing to refresh"; onResume refreshes each marked
     * row once and then clears it.
     */
    private int mToBeReloadPosition = -1;
    private int mToBeReloadPosition_Comment = -1;
    private int mToBeReloadPosition_Share = -1;
    /**
     * Non-null while a delete runs; any further delete request is ignored until the callback
     * clears it.
     */
    private TimeeggBL.DeleteTimeeggTask mDeleteTimeeggTask = null;
    /**
     * Counts list refills, so a delete callback can tell whether its captured position still
     * refers to the same list.
     */
    private int mListGeneration = 0;
    //<editor-fold desc="收缩 Behavior 辅助对象">
    private TimeeggBL.GetPublicTimeEggListTask mGetPublicTimeEggListTask;
    /**
     * Running sum of vertical scroll deltas, used as the distance from the top; it is reset on
     * back-to-top and on every reload.
     */
    private int mDyScroll = 0;
    /**
     * This starting value is replaced in onCreateView by a screen-height-based value before any
     * scrolling can happen.
     */
    private int MaxDY = 500;// 根据屏幕大小计算
    private UpAndDownHelper mUpAndDownHelper = null;
    //</editor-fold>

    public static DiscoveryListviewFragment newInstance() {
        DiscoveryListviewFragment fragment = new DiscoveryListviewFragment();
        return fragment;
    }

    public DiscoveryListviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_discovery_listview, container, false);

        //<editor-fold desc="初始化成员变量">
        mProgressView = (ProgressBar) mRootView.findViewById(R.id.simple_progress);
        mNoTimeeggView = mRootView.findViewById(R.id.no_timeegg);
        mNoTimeeggView.setVisibility(View.GONE);
        mRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.teg_list_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Set before the load starts so initData_tegList skips the full-screen progress
                // bar.
                isRefresh = true;
                initData_tegList();
            }
        });
        //</editor-fold>

        //<editor-fold desc="初始化列表">
        tegListView = (RecyclerView) mRootView
                .findViewById(R.id.timeegg_list_view_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        tegListView.setLayoutManager(layoutManager);
        //<editor-fold desc="初始化适配器">
        timeeggAdapter = new TimeeggAdapter(getActivity(), R.layout.item_timeegg_v_discovery, new ArrayList<JTTimeegg>());
        timeeggAdapter.setMeidaSquare(false);
        timeeggAdapter.setInteractionListener(new TimeeggAdapter.InteractionListener() {
            @Override
            public void onTimeeggClicked(int position, JTTimeegg data, View view) {
                if (data == null) return;
                // Remembered so that onResume refreshes this row when the detail screen returns.
                mToBeReloadPosition = position;
                TEGDetailActivity.startActivity(getActivity(), data, view);
            }

            @Override
            public void onDeleteClicked(int position, JTTimeegg data) {
                attemptDeleteTimeegg(position, data);
            }


            @Override
            public void onShareTEGClicked(int position, JTTimeegg data) {
                Boolean isOverlay = true;
                ShareToSNSFragment fragment = ShareToSNSFragment.newInstance(isOverlay);
                fragment.setTimeegg(data);
                fragment.setListener(new ShareToSNSFragment.OnListener() {
                    @Override
                    public void onTimeeggShared(int i) {
                        // A row is marked only when the menu reports a real share, so closing the
                        // menu without sharing refreshes nothing.
                        mToBeReloadPosition_Share = position;
                    }

                    @Override
                    public void onMenuClosed() {

                    }
                });
                // Cleared before the menu opens so that only a share reported by this menu marks a
                // row.
                mToBeReloadPosition_Share = -1;
                replaceFragment_animation(R.id.sharetosns_container, fragment);
            }

            @Override
            public void onCommentTEGClicked(int position, JTTimeegg data) {
                if (data == null) return;

                // Remembered so that onResume refreshes this row's comment view after
                // CommentActivity returns.
                mToBeReloadPosition_Comment = position;
                CommentActivity.startActivity(getActivity(), data);
            }
        });
        //</editor-fold>

        tegListView.setAdapter(timeeggAdapter);
        tegListView.setItemAnimator(new DefaultItemAnimator());
        tegListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d(TAG, "onScrollStateChanged: " + newState);
                // The helper is told only when scrolling settles, not on every frame. Example:
                // with MaxDY 2000, scrolls of +1500 and +800 give 2300, so it gets true.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mUpAndDownHelper.doLayoutUpAndDown(mDyScroll > MaxDY);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is negative when scrolling up, so moving back toward the top lowers the
                // total.
                mDyScroll += dy;
            }
        });
        mBtnBackTotop = (FloatingActionButton) mRootView.findViewById(R.id.fab_backtotop);
        mBtnBackTotop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //回到顶部
                mDyScroll = 0;
                layoutManager.scrollToPosition(0);
                // Stopping a running fling keeps it from adding more dy after the jump.
                tegListView.stopScroll();
                mUpAndDownHelper.doLayoutUpAndDown(mDyScroll > MaxDY);
            }
        });
        //</editor-fold>

        MaxDY = DialogUtil.getScreenHeight(getActivity(), (float) 1.1);// 根据屏幕大小计算
        // The helper must exist before initData, because the load callback and the scroll listener
        // call it without a null check.
        mUpAndDownHelper = new UpAndDownHelper(getActivity(), mBtnBackTotop);
        initData();
        return mRootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The empty view is checked again on each return, because the list may have changed while
        // the fragment was hidden.
        doShowNoTimeeggView();
        if (timeeggAdapter == null) return;
        if (mToBeReloadPosition >= 0) {
            timeeggAdapter.doUpdateTEGView(mToBeReloadPosition);
            mToBeReloadPosition = -1;
        }
        if (mToBeReloadPosition_Comment >= 0) {
            timeeggAdapter.doUpdateTEGView_Comment(mToBeReloadPosition_Comment);
            mToBeReloadPosition_Comment = -1;
        }
        if (mToBeReloadPosition_Share >= 0) {
            timeeggAdapter.doUpdateTEGView_Share(mToBeReloadPosition_Share);
            mToBeReloadPosition_Share = -1;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling running tasks keeps their callbacks from working on views after the fragment
        // is gone.
        if (mGetPublicTimeEggListTask != null && !mGetPublicTimeEggListTask.isCancelled()) {
            mGetPublicTimeEggListTask.cancel(true);
        }
        if (mDeleteTimeeggTask != null && !mDeleteTimeeggTask.isCancelled()) {
            mDeleteTimeeggTask.cancel(true);
        }
        if (timeeggAdapter != null) {
            timeeggAdapter.OnDestory();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // <editor-fold desc="Custom Methods">
    private void doShowNoTimeeggView() {
        // The empty view is shown by default. It is hidden only when the adapter holds at least
        // one item, so it stays visible if there is no adapter yet.
        if (mNoTimeeggView == null) return;
        mNoTimeeggView.setVisibility(View.VISIBLE);
        if (timeeggAdapter == null) return;
        if (timeeggAdapter.getItemCount() <= 0) {
        } else {
            mNoTimeeggView.setVisibility(View.GONE);
        }
    }

    private void initData() {
        initData_tegList();
    }

    private void initData_tegList() {
        // A request that arrives while a load is running, such as a second swipe, is dropped and
        // its spinner stopped; the running load's callback still refills the list.
        if (mGetPublicTimeEggListTask != null) {
            isRefresh = false;
            mRefreshLayout.setRefreshing(false);
            return;
        }
        if (!isRefresh) {
            showProgress(true);
        }
        Integer userID = CurrentUser.userID;
        Log.d(TAG, "loadData:GetPublicTimeEggListTask userid: " + CurrentUser.userID);
        // The task receives the current user id and 0.
        mGetPublicTimeEggListTask = new TimeeggBL.GetPublicTimeEggListTask(userID, 0);
        mGetPublicTimeEggListTask.setCallback(new GetTimeeggListListnerPublic());
        mGetPublicTimeEggListTask.execute((Void) null);
    }



    /**
     * This only checks the item and asks for confirmation; doDeleteTimeegg repeats the same checks
     * because a delete may start while the dialog is open.
     */
    private void attemptDeleteTimeegg(final int position, final JTTimeegg data) {
        if (mDeleteTimeeggTask != null) {
            return;
        }
        if (data == null) {
            return;
        }
        // Anonymous users and items owned by another user return here with no message.
        if (CurrentUser.isAnonymous() || data.getUser_id() != CurrentUser.userID) {
            return;
        }
        DialogUtil.showAlert(getActivity(), getString(R.string.message_deleteteg_title),
                getString(R.string.message_deleteteg_desc),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDeleteTimeegg(position, data);
                    }
                }, null);
    }

    private void doDeleteTimeegg(final int position, final JTTimeegg data) {
        if (mDeleteTimeeggTask != null) {
            return;
        }
        if (data == null) {
            return;
        }
        if (CurrentUser.isAnonymous() || data.getUser_id() != CurrentUser.userID) {
            return;
        }

        // The timeegg's own access token is what the delete task sends to identify the item.
        String access_token = data.getAccess_token();
        showProgress(true);
        final int listGeneration = mListGeneration;
        mDeleteTimeeggTask = new TimeeggBL.DeleteTimeeggTask(access_token);
        mDeleteTimeeggTask.setCallback(new JTCallbackListener() {
            @Override
            public void onFinish(JTResponse response) {
                // The guard is cleared first, so a new delete can start even after a failed one.
                mDeleteTimeeggTask = null;
                showProgress(false);
                doSimpleResponse(response);
                // The row is removed only on success, at the position captured when the delete was
                // clicked, unless the list was refilled meanwhile; then the list is loaded again.
                if (response.success) {
                    if (listGeneration == mListGeneration) {
                        timeeggAdapter.removeData(position);
                    } else {
                        initData_tegList();
                    }
                }
            }

            @Override
            public void onCancelled(JTResponse response) {
                mDeleteTimeeggTask = null;
                showProgress(false);
            }
        });
        mDeleteTimeeggTask.execute((Void) null);
    }
    // </editor-fold>

    // <editor-fold desc="Listener:GetTimeeggListListner">
    class GetTimeeggListListnerPublic implements JTArrayListCallbackListener {
        @Override
        public void onFinish(ArrayList<Object> list, String message) {
            // Clearing the task lets the next refresh start.
            mGetPublicTimeEggListTask = null;
            mListGeneration++;
            isRefresh = false;
            mRefreshLayout.setRefreshing(false);
            showProgress(false);
            Log.d(TAG, "GetUserTimeeggListListener_onFinish: list.size()" + list.size());
            if (timeeggAdapter != null) {
                // The list is replaced, not appended to; the scroll sum is reset and the helper is
                // told false.
                timeeggAdapter.clearData();
                mDyScroll = 0;
                mUpAndDownHelper.doLayoutUpAndDown(mDyScroll > MaxDY);
            }
            // position counts only the items added, so skipped items leave no gaps. Example: in a
            // list of three where the second is skipped, items go to indices 0 and 1.
            int position = 0;
            for (int i = 0; i < list.size(); i++) {
                JTTimeegg tg = (JTTimeegg) list.get(i);
                // initBags(null) runs on every item, including the ones skipped below.
                tg.initBags(null);

                Log.d(TAG, "onFinish:userid: " + tg.getUser_id());
                Log.d(TAG, "onFinish:userid: " + tg.getTitle());

                // timeeggs of user id 66 are not listed
                if (tg.getUser_id() == 66) {
                    continue;
                }
                if (timeeggAdapter != null) timeeggAdapter.addData(position++, tg);
            }
            // The empty view is updated after the refill; an empty or fully filtered list leaves
            // it visible.
            doShowNoTimeeggView();
        }

        @Override
        public void onCancelled(ArrayList<Object> list, String message) {
            // A cancelled load resets the flags and indicators but keeps the rows already shown.
            mGetPublicTimeEggListTask = null;
            isRefresh = false;
            mRefreshLayout.setRefreshing(false);
            showProgress(false);
        }
    }
// </editor-fold>

}
