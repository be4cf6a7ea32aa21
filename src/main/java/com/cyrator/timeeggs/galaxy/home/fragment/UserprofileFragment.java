/*
 * Shows one user's profile: a header with name, avatar and three counters, a row of action buttons
 * that depends on who is viewing whom, and a swipe-to-refresh list of that user's timeeggs.
 * onCreate reads the user from the arguments. onCreateView wires the views and listeners, then
 * calls initData, which starts a settings request, an is-following request and a timeegg list
 * request. Each async task sits in a field that is non-null while it runs and that its listener
 * sets back to null. That blocks duplicate requests and lets onDestroy cancel whatever is still
 * pending. Item positions opened in other screens are remembered and refreshed in onResume.
 */
package com.cyrator.timeeggs.galaxy.home.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseFragment;
import com.cyrator.timeeggs.galaxy.common.cache.UserTegListHandler;
import com.cyrator.timeeggs.galaxy.home.UpAndDownHelper;
import com.cyrator.timeeggs.galaxy.map.AMAPMapFragment;
import com.cyrator.timeeggs.galaxy.map.absBaseMapFragment;
import com.cyrator.timeeggs.galaxy.mattmsg.IMChatActivity;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.sharetosns.ShareToSNSFragment;
import com.cyrator.timeeggs.galaxy.timeegg.CommentActivity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.adapter.TimeeggAdapter;
import com.cyrator.timeeggs.galaxy.timeegg.adapter.TimeeggHeaderAdapter;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.EditUserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.UserCitylineEarthActivity;
import com.cyrator.timeeggs.galaxy.user.UserListActivity;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class UserprofileFragment extends absBaseFragment {
    private final static String TAG = "UserprofileFragment";

    /**
     * Number of header rows in front of the first timeegg in the adapter; the static-content view
     * is its one header, and onDyScroll skips work while the first visible position is below this
     * count.
     */
    private int HEADCOUNT = 1;


    //view model
    private LinearLayoutManager layoutManager = null;
    private View mRootView = null;

    private RecyclerView tegListView = null;
    private TextView userNameView = null;
    private ImageView userImgView = null;
    private LinearLayout mViewStaticsContent = null;
    private TextView viewCountMyTimeeggs = null;
    private TextView viewCountFollowers = null;
    private TextView viewCountFollowings = null;
    private View mNoTimeeggView = null;
    private TextView mTxtNodata = null;

    private FloatingActionButton mBtnBackTotop;
    private View viewFollow = null;
    private TextView txtFollow = null;
    private ImageView iconFollow = null;
    private Button btnFollow = null;
    private View viewEditProfile = null;
    private TextView txtEditProfile = null;
    private ImageView iconEditProfile = null;
    private Button btnEditProfile = null;
    private View viewIMMsg = null;
    private TextView txtIMMsg = null;
    private ImageView iconIMMsg = null;
    private Button btnIMMsg = null;

    private View viewShareEarth = null;
    private TextView txtShareEarth = null;
    private ImageView iconShareEarth = null;
    private Button btnShareEarth = null;
    /**
     * When true, invalidateButton shows the share-cityline button to any signed-in viewer of a
     * non-anonymous profile, both on their own profile and on others'.
     */
    private boolean enableShareEarthToSNS = true;

    private TimeeggHeaderAdapter timeeggAdapter = null;

    private SwipeRefreshLayout mRefreshLayout = null;

    // saved param
    private int mUserID = -1;
    /**
     * Never null after onCreate when arguments were supplied, because a missing user object is
     * rebuilt from the id, name and photo.
     */
    private JTUser mUser = null;
    private String mUsername = "";
    private String mUserimageUrl = "";


    /**
     * Counters as text, as read from the settings response; the "0" defaults let
     * doShowUserDataInView parse them before the first response arrives.
     */
    private String countTimeeggs = "0";
    private String countFollower = "0";
    private String countFollowing = "0";
    /**
     * Numeric copy of the follower count, moved by plus or minus one when the follow state
     * toggles, so the header changes at once without waiting for the server.
     */
    private int intCountFollower = 0;
    /**
     * Whether the current user follows the shown user; set from the is-following response and
     * flipped by doUpdateFollowing.
     */
    private boolean isFollowing = false;

    // async task
    private UserBL.GetUserSettingsTask userSettingsTask = null;
    /**
     * Each task field stays non-null from creation until its listener's onFinish or onCancelled
     * clears it, which is how duplicate requests are refused.
     */
    private UserBL.IsFollowingTask isFollowingTask = null;
    private UserBL.UpdateFollowingTask updateFollowingTask = null;
    private TimeeggBL.GetUserTimeEggListTask getUserTimeEggListTask = null;
    private TimeeggBL.GetMyTimeEggListTask getMyTimeEggListTask = null;
    /**
     * True while a timeegg list load is in progress, whether started by a pull or by initData;
     * onRefresh uses it to refuse a second load.
     */
    private boolean isRefresh = false;

    // interaction listener
    private OnFragmentInteractionListener mListener;

    /**
     * Adapter positions waiting to be redrawn when the fragment resumes, for detail, comment and
     * share; -1 means nothing is pending.
     */
    private int mToBeReloadPosition = -1;
    private int mToBeReloadPosition_Comment = -1;
    private int mToBeReloadPosition_Share = -1;

    /**
     * Running sum of vertical scroll deltas since the last reset; the back-to-top helper is told
     * whether it exceeds MaxDY.
     */
    private int mDyScroll = 0;
    private int mViewStaticContentHeight = 0;
    private float mViewStaticContentY = 0f;
    private int mLastDy;
    private int mLastNewHeight;
    private UpAndDownHelper mUpAndDownHelper = null;
    /**
     * Threshold for the back-to-top button; the default 500 is replaced in onCreateView by
     * DialogUtil.getScreenHeight with factor 1.1f before any scroll can read it.
     */
    private int MaxDY = 500;

    //earth map
    private boolean enableBearview = false;
    /**
     * Last visible position the map was last moved for, so the same position does not trigger a
     * second move; -1 forces the next move.
     */
    private int mBakPostion = -1;
    private AMAPMapFragment mapFragment = null;
    /**
     * Distinct city names from the last loaded list, in first-seen order, with empty cities
     * replaced by the unknown-city label; attached to other users before opening the cityline
     * screen.
     */
    private List<String> mUserCityNameList = new ArrayList<>();

    public UserprofileFragment() {
        // Required empty public constructor
    }

    public void setListener(OnFragmentInteractionListener mListener) {
        this.mListener = mListener;
    }

    public int getUserid() {
        return mUserID;
    }

    /**
     * Packs the arguments under the keys that onCreate reads back; user may be null, in which case
     * onCreate builds one from the other three values.
     */
    public static UserprofileFragment newInstance(int userid, String userName, String userimageUrl, JTUser user) {
        UserprofileFragment fragment = new UserprofileFragment();
        Bundle args = new Bundle();
        args.putInt("UserID", userid);
        args.putString("UserName", userName);
        args.putString("UserPhoto", userimageUrl);
        args.putSerializable("JTUser", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUserID = getArguments().getInt("UserID", -1);
            Log.d(TAG, "onCreate: userid " + mUserID);
            mUsername = getArguments().getString("UserName", "");
            mUserimageUrl = getArguments().getString("UserPhoto", "");
            // If no user object was passed, one is built from the id, name and photo, with an
            // empty access token, so later code can always call mUser.
            mUser = (JTUser) getArguments().getSerializable("JTUser");
            if (mUser == null) {
                mUser = new JTUser(mUserID, mUsername, mUserimageUrl);
                mUser.setAccesstoken("");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        mRootView = inflater.inflate(R.layout.fragment_userprofile, container, false);
        mProgressView = (ProgressBar) mRootView.findViewById(R.id.simple_progress);

        tegListView = (RecyclerView) mRootView.findViewById(R.id.timeegg_list_view_recycler);

        mNoTimeeggView = mRootView.findViewById(R.id.no_timeeggs_view);
        mNoTimeeggView.setVisibility(View.GONE);
        mTxtNodata = (TextView) mRootView.findViewById(R.id.txt_system_message);
        mTxtNodata.setText("");

        userNameView = (TextView) mRootView.findViewById(R.id.owner_name);
        userImgView = (ImageView) mRootView.findViewById(R.id.owner_photo);
        // An empty URL is passed first so the avatar view shows whatever MediaUtil shows for no
        // image until doShowUserDataInView supplies the real URL.
        MediaUtil.showAvart_square(getActivity(), "", userImgView);


        // The counters block is inflated on its own, not inside the root, because it is handed to
        // the adapter as the list header and scrolls with the timeeggs.
        mViewStaticsContent = (LinearLayout) View.inflate(getContext(), R.layout.item_static_content, null);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mViewStaticsContent.setLayoutParams(layout);
        viewCountMyTimeeggs = (TextView) mViewStaticsContent.findViewById(R.id.count_mytimeeggs);
        viewCountFollowers = (TextView) mViewStaticsContent.findViewById(R.id.count_followers);
        // Tapping the follower or following counter opens the user list for mUserID, with a mode
        // string telling which list to show.
        mViewStaticsContent.findViewById(R.id.count_followers_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserListActivity.startActivity(getActivity(), mUserID, "followers");
            }
        });
        viewCountFollowings = (TextView) mViewStaticsContent.findViewById(R.id.count_followings);
        mViewStaticsContent.findViewById(R.id.count_followings_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserListActivity.startActivity(getActivity(), mUserID, "followings");
            }
        });

        // Each action group is looked up and null-checked because findViewById returns null when
        // the layout lacks that id; each group starts hidden until invalidateButton picks which
        // ones to show.
        viewFollow = mRootView.findViewById(R.id.view_follow);
        if (viewFollow != null) {
            viewFollow.setVisibility(View.GONE);
            txtFollow = (TextView) mRootView.findViewById(R.id.txt_follow);
            iconFollow = (ImageView) mRootView.findViewById(R.id.icon_follow);
            btnFollow = (Button) mRootView.findViewById(R.id.button_follow);
            btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doUpdateFollowing();
                }
            });
        }

        viewEditProfile = mRootView.findViewById(R.id.view_editprofile);
        if (viewEditProfile != null) {
            viewEditProfile.setVisibility(View.GONE);
            txtEditProfile = (TextView) mRootView.findViewById(R.id.txt_editprofile);
            iconEditProfile = (ImageView) mRootView.findViewById(R.id.icon_editprofile);
            btnEditProfile = (Button) mRootView.findViewById(R.id.button_editprofile);
            btnEditProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The avatar view is passed when present, so the edit screen gets it as an
                    // extra argument; otherwise the plain overload is used.
                    if (userImgView != null) {
                        EditUserProfileActivity.startActivity(getActivity(), userImgView);
                    } else {
                        EditUserProfileActivity.startActivity(getActivity());
                    }

                }
            });
        }

        viewIMMsg = mRootView.findViewById(R.id.view_immsg);
        if (viewIMMsg != null) {
            viewIMMsg.setVisibility(View.GONE);
            txtIMMsg = (TextView) mRootView.findViewById(R.id.txt_immsg);
            iconIMMsg = (ImageView) mRootView.findViewById(R.id.icon_immsg);
            btnIMMsg = (Button) mRootView.findViewById(R.id.button_immsg);
            btnIMMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IMChatActivity.startActivity(getActivity(), mUser);
                }
            });
        }
        // Resets the scroll sum and the map position before jumping to the top, so the helper
        // receives false (0 is never above MaxDY); stopScroll halts any fling still adding deltas.
        mBtnBackTotop = (FloatingActionButton) mRootView.findViewById(R.id.fab_backtotop);
        mBtnBackTotop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDyScroll = 0;
                mBakPostion = -1;
                layoutManager.scrollToPosition(0);
                tegListView.stopScroll();
                // Stored so the header height is recorded as fully shown after returning to the
                // top.
                mLastNewHeight = mViewStaticContentHeight;
                mUpAndDownHelper.doLayoutUpAndDown(mDyScroll > MaxDY);
            }
        });
        MaxDY = DialogUtil.getScreenHeight(getActivity(), 1.1f);
        // The helper owns the back-to-top button's show and hide behaviour; it is created here,
        // before the list can scroll or a load can finish and call it.
        mUpAndDownHelper = new UpAndDownHelper(getActivity(), mBtnBackTotop);
        viewShareEarth = mRootView.findViewById(R.id.view_sharecityline);
        if (viewShareEarth != null) {
            viewShareEarth.setVisibility(View.GONE);
            txtShareEarth = (TextView) mRootView.findViewById(R.id.txt_sharecityline);
            iconShareEarth = (ImageView) mRootView.findViewById(R.id.icon_sharecityline);
            btnShareEarth = (Button) mRootView.findViewById(R.id.button_sharecityline);
            btnShareEarth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For another user's profile, the city names gathered from their loaded
                    // timeeggs are attached before opening the cityline screen; the current user's
                    // own object is passed unchanged.
                    if (mUser.getUser_id() != CurrentUser.userID) {
                        mUser.setCityNameList(mUserCityNameList);
                    }
                    UserCitylineEarthActivity.startActivity(getActivity(), mUser);
                }
            });
        }

        mRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.teg_list_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a load is already running only stops the spinner; the running
                // load's listener will reset isRefresh.
                if (isRefresh) {
                    mRefreshLayout.setRefreshing(false);
                    return;
                }
                // Setting isRefresh before initData makes initData_tegList skip its own progress
                // bar and leave the pull spinner as the only indicator.
                isRefresh = true;
                initData();
                mLastNewHeight = mViewStaticContentHeight;
            }
        });

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        tegListView.setLayoutManager(layoutManager);
        tegListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mDyScroll += dy;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        break;
                    // The helper is only updated once scrolling stops, not on every frame.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        mUpAndDownHelper.doLayoutUpAndDown(mDyScroll > MaxDY);
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                    default:
                        break;
                }
            }
        });
        // The adapter starts empty; GetUserTimeeggListListener clears and refills it on every
        // load.
        timeeggAdapter = new TimeeggHeaderAdapter(getActivity(), R.layout.item_timeegg_v, new ArrayList<JTTimeegg>());
        timeeggAdapter.setShowPWindow(enableBearview);
        timeeggAdapter.setInteractionListener(new TimeeggAdapter.InteractionListener() {
            @Override
            public void onTimeeggClicked(int position, JTTimeegg timeegg, View view) {
                if (timeegg == null) {
                    return;
                }
                // Remembered so onResume can redraw that item after the detail screen returns, in
                // case it changed there.
                mToBeReloadPosition = position;
                TEGDetailActivity.startActivity(UserprofileFragment.this.getActivity(), timeegg, view);
            }

            @Override
            public void onShareTEGClicked(final int position, final JTTimeegg timeegg) {
                ShareToSNSFragment fragment = ShareToSNSFragment.newInstance(true);
                fragment.setTimeegg(timeegg);
                fragment.setListener(new ShareToSNSFragment.OnListener() {
                    @Override
                    public void onTimeeggShared(int shareResult) {
                        // Marks the position for redraw only when the share menu reports a share
                        // result.
                        mToBeReloadPosition_Share = position;
                    }

                    @Override
                    public void onMenuClosed() {

                    }
                });
                // Cleared before the menu opens, so only a share made from this menu marks its
                // position.
                mToBeReloadPosition_Share = -1;
                UserprofileFragment.this.replaceFragment_animation(R.id.sharetosns_container, fragment);
            }

            @Override
            public void onCommentTEGClicked(int position, JTTimeegg timeegg) {
                if (timeegg == null) {
                    return;
                }
                // Remembered so onResume redraws the item's comment part after the comment screen
                // returns.
                mToBeReloadPosition_Comment = position;
                CommentActivity.startActivity(getActivity(), timeegg);
            }

            @Override
            public void onDeleteClicked(int position, JTTimeegg timeegg) {

            }
        });
        tegListView.setAdapter(timeeggAdapter);
        // The counters block becomes the adapter's header row, which is why timeegg positions
        // start after HEADCOUNT.
        timeeggAdapter.setHeaderView(mViewStaticsContent);
        tegListView.setItemAnimator(new DefaultItemAnimator());

        // The first load runs as soon as the view exists; pull-to-refresh later runs the same
        // initData again.
        initData();
        return mRootView;
    }

    /**
     * Moves the map to follow the visible timeeggs, and only when enableBearview is on and the
     * list has items. It reads the first and last visible items. It returns early when the last
     * position is the one already handled or the header is still on screen. It moves between the
     * two items only when the map already has a marker for the last item's access token, and only
     * then records that position.
     */
    private void onDyScroll(int dy) {
        if (!enableBearview) {
            return;
        }
        if (timeeggAdapter.getNoHeaderItemCount() <= 0) {
            return;
        }
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        JTTimeegg firstTeg = timeeggAdapter.getData(firstPosition);
        Log.d(TAG, "onScrollStateChanged.bv:firstPosition: " + firstPosition);
        Log.d(TAG, "onScrollStateChanged.bv:title: " + firstTeg.getTitle());

        int lastPostion = layoutManager.findLastVisibleItemPosition();
        JTTimeegg teg = timeeggAdapter.getData(lastPostion);
        Log.d(TAG, "onScrollStateChanged.bv:lastPostion: " + lastPostion);
        Log.d(TAG, "onScrollStateChanged.bv:title: " + teg.getTitle());
        if (mBakPostion == lastPostion) {
            return;
        }
        if (firstPosition < HEADCOUNT) {
            return;
        }
        if (mapFragment.isMarkerExist(teg.getAccess_token())) {
            mBakPostion = lastPostion;
            mapFragment.doMoveByTEG(firstTeg, teg, 1.0f,true, true, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {

                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the empty-list view and redraws every item marked while another screen was
        // open, then clears each mark so it is applied only once.
        doShowNoTimeeggView();
        if (timeeggAdapter != null) {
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
    }

    @Override
    public void onDestroy() {
        // Cancels only tasks still referenced; since listeners null their field on finish or
        // cancel, a non-null field is a request that may still be running.
        if (userSettingsTask != null && !userSettingsTask.isCancelled()) {
            userSettingsTask.cancel(true);
        }
        if (isFollowingTask != null && !isFollowingTask.isCancelled()) {
            isFollowingTask.cancel(true);
        }
        if (updateFollowingTask != null && !updateFollowingTask.isCancelled()) {
            updateFollowingTask.cancel(true);
        }
        if (getUserTimeEggListTask != null && !getUserTimeEggListTask.isCancelled()) {
            getUserTimeEggListTask.cancel(true);
        }
        if (getMyTimeEggListTask != null && !getMyTimeEggListTask.isCancelled()) {
            getMyTimeEggListTask.cancel(true);
        }
        if (timeeggAdapter != null) {
            // Lets the adapter release its own resources before the fragment goes away.
            timeeggAdapter.OnDestory();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the settings listener, which checks for null, does not notify a host the
        // fragment has left.
        mListener = null;
    }

    /**
     * Implemented by the host to hear when the settings response has updated the user's name and
     * avatar.
     */
    public interface OnFragmentInteractionListener {
        void onUserInfoChanged(JTUser user);
    }


    /**
     * Picks the visible actions. An anonymous profile also hides the whole refresh layout, and
     * with an anonymous viewer or profile all actions are hidden. On one's own profile, follow is
     * hidden and edit plus messaging are shown. On another's, follow and messaging are shown and
     * edit is hidden. Share-cityline follows enableShareEarthToSNS in both signed-in cases.
     */
    private void invalidateButton() {
        if (mUser.isAnonymous()) {
            mRefreshLayout.setVisibility(View.GONE);
        }

        if (CurrentUser.isAnonymous() || mUser.isAnonymous()) {
            viewFollow.setVisibility(View.GONE);
            viewEditProfile.setVisibility(View.GONE);
            viewIMMsg.setVisibility(View.GONE);
            viewShareEarth.setVisibility(View.GONE);
        } else if (CurrentUser.userID == mUserID) {
            viewFollow.setVisibility(View.GONE);
            viewEditProfile.setVisibility(View.VISIBLE);
            viewIMMsg.setVisibility(View.VISIBLE);
            viewShareEarth.setVisibility(View.GONE);
            if (enableShareEarthToSNS) {
                viewShareEarth.setVisibility(View.VISIBLE);
            }
        } else {
            viewFollow.setVisibility(View.VISIBLE);
            viewEditProfile.setVisibility(View.GONE);
            viewIMMsg.setVisibility(View.VISIBLE);
            viewShareEarth.setVisibility(View.GONE);
            if (enableShareEarthToSNS) {
                viewShareEarth.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Redraws buttons, cached user data and follow state first, so the screen is filled before any
     * response arrives, then starts the requests. For an anonymous profile it only clears the
     * spinners and stops, since there is nothing to fetch.
     */
    private void initData() {
        invalidateButton();
        doShowUserDataInView();
        doShowIsFollowingInView();
        if (mUser.isAnonymous()) {
            isRefresh = false;
            mRefreshLayout.setRefreshing(false);
            showProgress(false);
            return;
        }
        if (!mUser.isAnonymous() && enableBearview) {
            // The map is only added when enableBearview is on; otherwise mapFragment stays null
            // and the list listener skips adding markers.
            addMapFragment(R.id.mapfragment_container);
        }

        userSettingsTask = new UserBL.GetUserSettingsTask(mUserID);
        userSettingsTask.setCallback(new UserSettingUserBLListner());
        userSettingsTask.execute((Void) null);
        // The follow state is only asked for when a signed-in viewer looks at someone else's
        // profile; otherwise isFollowing keeps its value.
        if (!CurrentUser.isAnonymous() && CurrentUser.userID != mUserID) {
            isFollowingTask = new UserBL.IsFollowingTask(CurrentUser.userID, mUserID);
            isFollowingTask.setCallback(new IsFollowingUserBLListner());
            isFollowingTask.execute((Void) null);
        }
        initData_tegList();
    }

    /**
     * Starts one timeegg list load. On a first load it disables pulling and shows the progress
     * bar. When called from a pull, isRefresh is already true and the pull spinner stays the only
     * indicator. It returns at once if either list task is still referenced.
     */
    private void initData_tegList() {
        if (mUser.isAnonymous()) {
            isRefresh = false;
            mRefreshLayout.setRefreshing(false);
            showProgress(false);
            return;
        }
        // a timeegg list request is already running
        if (getUserTimeEggListTask != null || getMyTimeEggListTask != null) {
            return;
        }
        if (!isRefresh) {
            mRefreshLayout.setEnabled(false);
            isRefresh = true;
            showProgress(true);
        }
        // The current user's own profile uses the own-list task and any other user the per-user
        // task, but both report to the same listener.
        if (CurrentUser.userID == mUserID) {
            getMyTimeEggListTask = new TimeeggBL.GetMyTimeEggListTask(mUserID);
            getMyTimeEggListTask.setCallback(new GetUserTimeeggListListener());
            getMyTimeEggListTask.execute((Void) null);
        } else {
            getUserTimeEggListTask = new TimeeggBL.GetUserTimeEggListTask(mUserID);
            getUserTimeEggListTask.setCallback(new GetUserTimeeggListListener());
            getUserTimeEggListTask.execute((Void) null);
        }
    }

    /**
     * Changes the follow state before the server answers, and is ignored while an earlier update
     * is pending. Example: with 10 followers and not following, a tap shows 11 and the unfollow
     * label, then sends true. If the request fails, the listener flips back to 10 and the follow
     * label.
     */
    private void doUpdateFollowing() {
        if (updateFollowingTask != null) {
            return;
        }
        isFollowing = !isFollowing;
        if (isFollowing) {
            intCountFollower++;
        } else {
            intCountFollower--;
        }
        doShowUserDataInView();
        doShowIsFollowingInView();

        updateFollowingTask = new UserBL.UpdateFollowingTask(CurrentUser.userID, mUserID, isFollowing);
        updateFollowingTask.setCallback(new UpdateFollowingUserBLListner());
        updateFollowingTask.execute((Void) null);
    }

    /**
     * Shows the no-data view by default and hides it only when the adapter reports at least one
     * item; a missing adapter leaves it visible.
     */
    private void doShowNoTimeeggView() {
        if (mNoTimeeggView == null) {
            return;
        }
        mNoTimeeggView.setVisibility(View.VISIBLE);
        if (timeeggAdapter != null) {
            if (timeeggAdapter.getNoHeaderItemCount() > 0) {
                mNoTimeeggView.setVisibility(View.GONE);
            }
        }
    }

    private void doShowIsFollowingInView() {
        // Icon and label show the action a tap would take: unfollow while following, follow
        // otherwise.
        if (isFollowing) {
            iconFollow.setImageResource(R.drawable.d_follow_large);
            txtFollow.setText(getString(R.string.action_unfollow2));
        } else {
            iconFollow.setImageResource(R.drawable.d_unfollow_large);
            txtFollow.setText(getString(R.string.action_follow));
        }
    }

    /**
     * Writes name, avatar and the three counters, capping each counter above 999. For example,
     * "1000" or 1250 shows as "999+" while "999" shows as is. Followers come from the int copy so
     * optimistic changes appear at once.
     */
    private void doShowUserDataInView() {
        if (userNameView != null) {
            userNameView.setText(mUsername);
        }
        if (userImgView != null) {
            MediaUtil.showAvart_square(getActivity(), mUserimageUrl, userImgView);
        }
        String showText = countTimeeggs;
        if (Integer.valueOf(countTimeeggs) >= 1000) {
            showText = "999+";
        }

        viewCountMyTimeeggs.setText(showText);

        String showText2 = "" + intCountFollower;
        if (intCountFollower >= 1000) {
            showText2 = "999+";
        }
        viewCountFollowers.setText(showText2);

        showText = countFollowing;
        if (Integer.valueOf(countFollowing) >= 1000) {
            showText = "999+";
        }
        viewCountFollowings.setText(showText);
    }

    /**
     * Creates the map fragment with its centre marker hidden and puts it in the given container.
     * Only a marker click does anything: the marker's object is cast to a timeegg and its access
     * token opens the detail screen.
     */
    private void addMapFragment(final int rid) {
        mapFragment = AMAPMapFragment.getNewInstance_bv();
        mapFragment.doSetCenterMarkerVisible(false);
        mapFragment.setListener(new absBaseMapFragment.OnMapFragmentInteractionListener() {
            @Override
            public void onReFlesh() {
            }

            @Override
            public void onMarkerDragEnd(Location endLocation) {

            }

            @Override
            public void onMapMoveFinished(boolean byclick) {

            }

            @Override
            public void onMapLoaded() {

            }

            @Override
            public void onMarkClicked(Object m) {
                JTTimeegg timeegg = (JTTimeegg) m;
                TEGDetailActivity.startActivity(getActivity(), timeegg.getAccess_token());
            }

            @Override
            public void onInfoWindowClick() {
            }
        });
        this.replaceFragment_animation(rid, mapFragment);
    }

    class IsFollowingUserBLListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse resultObject) {
            isFollowingTask = null;
            // Only a successful answer changes the state, so a failed request leaves the previous
            // state; the button is only redrawn on success.
            if (resultObject.success) {
                isFollowing = Util.getBoolean(resultObject.data, "isFollowing", false);
                doShowIsFollowingInView();
            }
        }

        @Override
        public void onCancelled(JTResponse resultObject) {
            isFollowingTask = null;

        }
    }

    class UpdateFollowingUserBLListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse resultObject) {
            updateFollowingTask = null;

            // The response is handed to doSimpleResponse before checking success; on failure the
            // same flip as doUpdateFollowing is applied again, undoing the change.
            doSimpleResponse(resultObject);
            if (!resultObject.success) {
                isFollowing = !isFollowing;
                if (isFollowing) {
                    intCountFollower++;
                } else {
                    intCountFollower--;
                }
                doShowUserDataInView();
                doShowIsFollowingInView();
            }
        }

        @Override
        public void onCancelled(JTResponse resultObject) {
            updateFollowingTask = null;

        }
    }

    class GetUserTimeeggListListener implements JTArrayListCallbackListener {
        /**
         * Handles a finished list load. It clears both task fields and the refresh state, then
         * empties the adapter and resets the scroll sums so the helper is told false. It then adds
         * each timeegg while collecting distinct city names, caches the list, adds map markers and
         * updates the empty view.
         */
        @Override
        public void onFinish(ArrayList<Object> resultObject, String params) {
            getUserTimeEggListTask = null;
            getMyTimeEggListTask = null;
            isRefresh = false;
            mRefreshLayout.setEnabled(true);
            mRefreshLayout.setRefreshing(false);
            showProgress(false);
            Log.d(TAG, "GetUserTimeeggListListener_onFinish: list.size()" + resultObject.size());

            mUserCityNameList.clear();
            final String cityUnknown = getString(R.string.message_unknown);
            if (timeeggAdapter != null) {
                timeeggAdapter.clearData();
                mDyScroll = 0;
                mLastDy = 0;
                mBakPostion = -1;
                mUpAndDownHelper.doLayoutUpAndDown(mDyScroll > MaxDY);
            }
            ArrayList<JTTimeegg> tegList = new ArrayList<>();
            for (int i=0; i<resultObject.size(); i++) {
                JTTimeegg timeegg = (JTTimeegg)resultObject.get(i);
                timeegg.initBags(null);
                String cityname = timeegg.getCity();
                // A missing city is replaced on the item itself with the unknown-city label, so
                // the list and the city names show the same text.
                if (TextUtils.isEmpty(cityname)) {
                    cityname = cityUnknown;
                    timeegg.setCity(cityname);
                }
                // contains keeps each city once, in the order it first appears.
                if (!TextUtils.isEmpty(cityname) && !mUserCityNameList.contains(cityname)) {
                    mUserCityNameList.add(cityname);
                }
                if (timeeggAdapter != null) {
                    timeeggAdapter.addData(timeegg);
                }
                tegList.add(timeegg);
            }
            // Only a non-empty list of another user is cached, keyed by the request's params
            // string.
            if (tegList.size() > 0 && mUserID != CurrentUser.userID) {
                UserTegListHandler.put(params, tegList);
            }

            if (mapFragment != null) {
                // Markers are only added when a map exists and the result has at least one item.
                if (resultObject != null && resultObject.size() >= 1) {
                    mapFragment.doAddTimeeggMarkers(resultObject, false);
                }
            }
            doShowNoTimeeggView();
        }

        @Override
        public void onCancelled(ArrayList<Object> resultObject, String params) {
            getUserTimeEggListTask = null;
            getMyTimeEggListTask = null;
            isRefresh = false;
            mRefreshLayout.setEnabled(true);
            mRefreshLayout.setRefreshing(false);
            showProgress(false);

        }
    }

    class UserSettingUserBLListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse resultObject) {
            userSettingsTask = null;
            if (resultObject.success) {
                mUsername = Util.getString(resultObject.data, "username", "");
                mUserimageUrl = Util.getString(resultObject.data, "img_url", "");
                mUser.setUsername(mUsername);
                mUser.setUseravart(mUserimageUrl);

                countTimeeggs = Util.getString(resultObject.data, "timeegg_count", "0");
                countFollower = Util.getString(resultObject.data, "follower_count", "0");
                intCountFollower = Integer.parseInt(countFollower);
                countFollowing = Util.getString(resultObject.data, "following_count", "0");
                if (mListener != null) {
                    mListener.onUserInfoChanged(mUser);
                }
                doShowUserDataInView();
            }
        }

        @Override
        public void onCancelled(JTResponse resultObject) {
            userSettingsTask = null;

        }
    }

    /**
     * RecyclerView subclass with the three standard constructors plus a setter that stores a
     * content height.
     */
    public class TegRefreshView extends RecyclerView {
        private int mContentHeight;

        public TegRefreshView(Context context) {
            super(context);
        }

        public TegRefreshView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public TegRefreshView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public void setmContentHeight(int mContentHeight) {
            this.mContentHeight = mContentHeight;
        }
    }
}
