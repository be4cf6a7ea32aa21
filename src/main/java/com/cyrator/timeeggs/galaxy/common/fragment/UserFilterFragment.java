/*
 * Drives a horizontal user list and a time-bag ring display from one rotary dial view. In user
 * mode, dial rotation scrolls the RecyclerView, and each completed step goes through
 * showUserbyOffset. That method clamps the index and pushes the chosen user into the dial, ring
 * and preview views. In ring mode the same dial callbacks are forwarded to the bag preview and
 * annual-ring views instead. The isRingMode flag selects the branch and is changed only by
 * _doSetRingMode: doSetUserBaglist turns it on once the ring view accepts data, while
 * doSetUserList or the preview's action button turn it off and clear the bag views. Events reach
 * the host through the listener set with doSetListener.
 */
package com.cyrator.timeeggs.galaxy.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.SoundvibratorManager;
import com.cyrator.timeeggs.galaxy.common.view.CircleDragAnnualRingView;
import com.cyrator.timeeggs.galaxy.common.view.CircleDragView;
import com.cyrator.timeeggs.galaxy.common.view.TimebagPreView;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.user.adapter.UserExtAdapter;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.OrderUtil;

import java.util.ArrayList;
import java.util.List;

public class UserFilterFragment extends Fragment {
    private static final String TAG = "UserFilterFragment";
    //////////// Params
    private OnFragmentInteractionListener mListener;
    private final int COUNTDOWN_SECOND = 2;
    /**
     * Position of the user shown at the dial; doSetUserList starts it at the last item, and an
     * empty list seen by a center click sets it to -1.
     */
    private int currentUserListIndex = 0;
    /**
     * Pixel offset passed to scrollToPositionWithOffset; onRotated shifts it by fractions of a
     * step and each completed step resets it to the centering value.
     */
    private int currentUserListOffset = 0;
    /**
     * Chooses whether dial callbacks drive the user list or the bag views.
     */
    private boolean isRingMode = false;
    /**
     * When false, the fragment plays its own knob and vibration sounds through
     * SoundvibratorManager; the same value is passed to the dial's doEnableSound.
     */
    private boolean isDefaultSound = false;
    private ArrayList<Object> mBagList = null;
    /**
     * Index into mBagList after normalization by OrderUtil, or -1 when no bag list is set.
     */
    private int mBagCurrentIndex = -1;
    ///////////// UI ///////////////////////
    private View rootView;
    private RecyclerView userListView;
    private UserExtAdapter userListAdapter;
    private CircleDragView circleDrageView;
    private TimebagPreView mBagListView;
    private CircleDragAnnualRingView mCircleDragAnnualRingView;
    private LinearLayoutManager mUserListViewLayoutManager;

    public UserFilterFragment() {
        // Required empty public constructor
    }

    public static UserFilterFragment newInstance() {
        UserFilterFragment fragment = new UserFilterFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_user_filter, container, false);
        View emptyview = (View) rootView.findViewById(R.id.emptyview);
        ViewGroup.LayoutParams params_emptyview = emptyview.getLayoutParams();
        // The spacer is sized to the full screen width and a height DialogUtil derives with factor
        // 0.3f.
        params_emptyview.width = DialogUtil.getScreenWidth(getActivity());
        params_emptyview.height = DialogUtil.getScreenHeight(getActivity(), 0.3f);
        emptyview.setLayoutParams(params_emptyview);
        userListView = (RecyclerView) rootView.findViewById(R.id.user_list_view_recycler);
        mUserListViewLayoutManager = new LinearLayoutManager(getContext());
        // Horizontal layout, so the offsets from getOffset and getMaxOffset act along the list's
        // width.
        mUserListViewLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        userListView.setLayoutManager(mUserListViewLayoutManager);
        userListAdapter = new UserExtAdapter(getContext(), R.layout.user_layout_for_userfilter, new ArrayList<JTUser>());
        userListView.setAdapter(userListAdapter);
        userListView.setItemAnimator(new DefaultItemAnimator());
        // The user list is driven by the dial only, so swallow all touches
        userListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        circleDrageView = (CircleDragView) rootView.findViewById(R.id.circleDragView);
        circleDrageView.doEnableSound(isDefaultSound);
        circleDrageView.doSetListener(new CircleDragView.OnRotateListener() {
            private SoundvibratorManager svPlayer = null;
            private int SOUND_ID = R.raw.knob;

            @Override
            public void onCenterClicked() {
                // A negative index blocks center clicks until doSetUserList or showUserbyOffset
                // sets it again. A shrunken list is clamped, e.g. index 5 with 3 items becomes 2.
                if (0 <= currentUserListIndex) {
                    List<JTUser> list = userListAdapter.getDataList();
                    if (list.size() > 0) {
                        currentUserListIndex = Math.min(currentUserListIndex, list.size() - 1);
                        JTUser user = list.get(currentUserListIndex);
                        if (user != null && mListener != null) {
                            mListener.onUserClicked(user);
                        }
                    } else {
                        // Empty list: -1 blocks further center clicks.
                        currentUserListIndex = -1;
                    }
                }
            }

            @Override
            public void onRotateStarted() {
                if (isRingMode && mBagListView != null) {
                    mBagListView.doRotateStarted();
                }
            }

            @Override
            public void onRotated(float angle, float percent) {
                Log.d(TAG, "onRotated: angle:" + angle);
                if (isRingMode) {
                    if (mBagListView != null) {
                        mBagListView.onRotated(percent);
                    }

                } else {
                    // Percent is the fraction of a rotation step, scaled by the list height and
                    // truncated to int; with height 300 and percent 0.1, the offset drops by 30 px
                    // so the list follows the finger between steps.
                    currentUserListOffset -= (int) (getMaxOffset(userListView) * percent);
                    mUserListViewLayoutManager.scrollToPositionWithOffset(currentUserListIndex, currentUserListOffset);
                }
            }

            // Creates the sound manager lazily on first play, loading the knob sound plus three
            // keyed sounds used by doPlay(String).
            private void doInitSound() {
                if (svPlayer == null) {
                    svPlayer = new SoundvibratorManager(getContext());
                    svPlayer.addSound(SOUND_ID);
                    svPlayer.addSound("1", R.raw.sa);
                    svPlayer.addSound("2", R.raw.sb);
                    svPlayer.addSound("3", R.raw.sc);
                }
            }

            private void doPlay() {
                if (!isDefaultSound) {
                    doInitSound();
                    svPlayer.doPlay();
                }
            }

            private void doPlay(String vibratorId) {
                if (!isDefaultSound) {
                    doInitSound();
                    svPlayer.doPlay(vibratorId);
                }
            }

            @Override
            public void onRotateTo(int currentIndex, int offset) {
                // Stays empty in user mode, so each user step clears the dial's extra text; in
                // ring mode it holds the current bag's year.
                String strYear = "";
                if (isRingMode) {
                    // The index is negated, so the ring steps in the opposite direction to the
                    // user list.
                    currentIndex *= -1;
                    mCircleDragAnnualRingView.doShowBagByOffset(currentIndex);
                    JTTimebag bag1 = mBagListView.doShowBagByOffset(currentIndex);
                    if (null != bag1) {
                        Log.d(TAG, "onRotateTo:getTimebag_id1: " + bag1.getTimebag_id());
                        strYear = mBagListView.doGetCurrentBagYear();
                    }

                    doPlay("2");

                    if (mListener != null) {
                        mListener.onShowBagChanged(bag1);
                    }

                } else {
                    doPlay();
                    // Resets the offset to the centering value, discarding the partial shift
                    // accumulated by onRotated, before moving to the next user.
                    currentUserListOffset = getOffset(userListView);
                    int userid = showUserbyOffset(currentIndex);
                    if (mListener != null) {
                        mListener.onShowUserChanged(userid);
                    }
                }
                circleDrageView.doSetOther(strYear);
            }

            @Override
            public void onRotateFinished(int currentIndex) {
                if (isRingMode) {
                    mBagListView.doRotateFinished();
                    if (mListener != null) {
                        // Offset 0 asks the ring view for the bag it already shows, without
                        // moving.
                        JTTimebag bag = mCircleDragAnnualRingView.doShowBagByOffset(0);
                        JTUser user = mCircleDragAnnualRingView.doGetUser();
                        int userid = -1;
                        if (null != user) {
                            userid = user.getUser_id();
                        }
                        mListener.onShowBagDetail(bag, mCircleDragAnnualRingView.doGetBagIndex(), userid);
                    }
                } else {
                    if (mListener != null) {
                        // Offset 0 re-clamps and re-shows the current user without moving it.
                        int userid = showUserbyOffset(0);
                        mListener.onShowUserDetail(userid);
                    }
                }
            }
        });
        mCircleDragAnnualRingView = (CircleDragAnnualRingView) rootView.findViewById(R.id.circleDragAnnualRingView);
        mCircleDragAnnualRingView.doSetCallBack(new CircleDragAnnualRingView.CallBack() {
            @Override
            public void radiusChangTo(int radius, int maxRadius) {
                // Keeps the preview's radius in step with the annual ring's radius.
                mBagListView.doSetRadius(radius, maxRadius);
            }
        });
        mBagListView = (TimebagPreView) rootView.findViewById(R.id.bag_list_view);
        mBagListView.doSetListener(new TimebagPreView.OnListener() {
            @Override
            public void onPreviewClicked(JTTimebag timebag) {
                mListener.onBagClicked(timebag);
            }

            @Override
            public void onActionButtonClicked() {
                // Leaves ring mode, clearing the bag views and the dial text, before notifying the
                // host.
                _doSetRingMode(false);
                mListener.onActionButtonClicked();
            }
        });
        // Runs after the first layout, when view sizes are known, and removes itself so later
        // layouts don't reposition the views.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //Position circleDragView
                        float topoffset = circleDrageView.doGetOuterRadius() * 2.0f / 9.0f * 6.0f - circleDrageView.doGetIndicatorRadius() * 2.0f;
                        circleDrageView.setCenterYOffset(topoffset);
                        mCircleDragAnnualRingView.setCenterYOffset(topoffset);
                        //Position userListView
                        userListView.setTranslationY(topoffset);
                        //Position mBagListView
                        mBagListView.setCenterYOffset(topoffset);
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        return rootView;
    }

    private int getOffset(View view) {
        if (null == view) {
            return 0;
        }
        // Left offset that centers a square item whose side equals the view's height; with width
        // 1080, no padding and height 300, it gives 390. Returns 0 before the view exists.
        return ((view.getWidth() - view.getPaddingStart() - view.getPaddingEnd() - view.getHeight()) / 2);
    }

    private int getMaxOffset(View view) {
        if (null == view) {
            return 0;
        }
        // Scale for onRotated: one full step moves the list by the view's height.
        return view.getHeight();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no host callbacks are sent after detach; most callbacks check it for null.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (userListAdapter != null) {
            // Lets the adapter release its resources when the fragment is destroyed.
            userListAdapter.OnDestory();
        }
    }

    public void doClose() {
        // Stops any fling still spinning the dial.
        if (circleDrageView != null) {
            circleDrageView.doStopFling();
        }
    }

    /**
     * Clears both bag views and stops the dial without changing isRingMode.
     */
    public void doClearData() {
        if (mCircleDragAnnualRingView != null) {
            mCircleDragAnnualRingView.doClearData();
        }
        if (mBagListView != null) {
            mBagListView.doClearData();
        }
        if (circleDrageView != null) {
            circleDrageView.doStopFling();
        }
    }

    /**
     * Returns true only when the ring view accepts the data; only then does it switch to ring
     * mode, load the preview with the same list and index, and show the current bag's year on the
     * dial. A null list clears both bag views and resets the index to -1. Before onCreateView
     * nothing is shown and it returns false, though the list and index are still stored.
     */
    public boolean doSetUserBaglist(String userid, ArrayList<Object> bagList, int bagIndex) {
        boolean isSuccess = false;
        mBagList = bagList;
        mBagCurrentIndex = OrderUtil.getListFixedIndex(bagList, bagIndex);
        if (mCircleDragAnnualRingView != null) {
            if (bagList == null) {
                if (mBagListView != null) {
                    mBagListView.doClearData();
                }
                mCircleDragAnnualRingView.doClearData();
                mBagCurrentIndex = -1;
            } else {
                isSuccess = mCircleDragAnnualRingView.doSetData(userid, bagList, mBagCurrentIndex);
                if (isSuccess) {
                    _doSetRingMode(true);
                    if (mBagListView != null) {
                        mBagListView.doSetData(userid, bagList, mBagCurrentIndex);
                        if (circleDrageView != null) {
                            String strYear = mBagListView.doGetCurrentBagYear();
                            circleDrageView.doSetOther(strYear);
                        }
                    }
                }
            }
        }
        return isSuccess;
    }

    /**
     * Starts at the last user. The first size read comes from the argument; the second, after
     * setData, from the adapter. It leaves ring mode first, which clears the bag views. Before
     * onCreateView, getOffset(null) returns 0 and the adapter steps are skipped.
     */
    public void doSetUserList(ArrayList<JTUser> userList) {
        currentUserListIndex = userList.size() - 1;
        currentUserListOffset = getOffset(userListView);
        _doSetRingMode(false);
        if (null != userListAdapter) {
            userListAdapter.setData(userList);
            currentUserListIndex = userListAdapter.getDataList().size() - 1;
            showUserbyOffset(0);
        }
    }

    private void _doSetRingMode(boolean isEnabledRing) {
        isRingMode = isEnabledRing;
        if (circleDrageView != null) {
            circleDrageView.doSetHiddenUserImage(!isRingMode);
            circleDrageView.doSetStyle(!isRingMode);
        }
        if (!isRingMode) {
            if (mCircleDragAnnualRingView != null) {
                mCircleDragAnnualRingView.doClearData();
            }
            if (mBagListView != null) {
                mBagListView.doClearData();
            }
            if (circleDrageView != null) {
                circleDrageView.doSetOther("");
            }
        }
    }

    /**
     * Moves the current index by offset, clamped to the list, and shows that user in all three
     * views, returning its id, or -1 for an empty list. For example, index 4 with 6 items and
     * offset +3 gives 7, clamped to 5. It needs the views from onCreateView.
     */
    private int showUserbyOffset(int offset) {
        int userid;
        if (userListAdapter.getItemCount() <= 0) {
            circleDrageView.doSetUser(null);
            mCircleDragAnnualRingView.doSetUser(null);
            mBagListView.doSetUser(null);
            userid = -1;
        } else {
            int newIdx = currentUserListIndex + offset;
            newIdx = Math.max(newIdx, 0); //avoid negative idx
            newIdx = Math.min(newIdx, userListAdapter.getItemCount() - 1); //avoid exceed limit
            currentUserListIndex = newIdx;
            // Forces the offset to 0 at the first item, so the list starts flush.
            currentUserListOffset = (currentUserListIndex > 0) ? currentUserListOffset : 0;
            mUserListViewLayoutManager.scrollToPositionWithOffset(currentUserListIndex, currentUserListOffset);
            JTUser user = userListAdapter.getDataList().get(currentUserListIndex);
            // An entry with id -1 does not set the dial's user: at the first position the dial
            // shows the turn-right icon, at the last the turn-left icon. The ring and preview
            // still receive the entry.
            if (user.getUser_id() == -1) {
                if (newIdx == 0) {
                    circleDrageView.doSetInfo(R.drawable.turnright, "", "");
                }
                if (newIdx == userListAdapter.getItemCount() - 1) {
                    circleDrageView.doSetInfo(R.drawable.turnleft, "", "");
                }
            } else {
                circleDrageView.doSetUser(user);
            }
            mCircleDragAnnualRingView.doSetUser(user);
            mBagListView.doSetUser(user);
            userid = user.getUser_id();
        }
        return userid;
    }

    /**
     * Set by the host; onDetach sets it back to null.
     */
    public void doSetListener(OnFragmentInteractionListener listner) {
        mListener = listner;
    }

    /**
     * Callbacks for dial clicks, steps and finished rotations in both modes, plus preview clicks;
     * user ids are -1 when no user is shown.
     */
    public interface OnFragmentInteractionListener {
        void onBagClicked(JTTimebag bag);

        void onUserClicked(JTUser user);

        void onActionButtonClicked();

        void onShowUserChanged(int userid);

        void onShowBagChanged(JTTimebag bag);

        void onShowUserDetail(int userid);

        void onShowBagDetail(JTTimebag bag, int index, int userid);
    }
}
