/*
 * Shows time eggs on a map and lets the user filter them by user, city or year through three
 * rotary-switch child fragments. onCreateView builds the map child, the FABs and the ring
 * fragments, then starts a load that runs two list tasks (the user's private eggs and everyone's
 * public eggs). Each task's callback regroups its list into the user, city and year collections,
 * adds markers, and counts itself toward the loading indicator. The counter, the refresh flag and
 * the grouped collections are fields shared by the load path, the ring callbacks and the FAB
 * handlers. A local broadcast adds the marker of a newly created egg, and in debug mode the
 * private list feeds a marker fence instead of the ring data.
 */
package com.cyrator.timeeggs.galaxy.home.fragment;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseFragment;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.map.AMAPMapFragment;
import com.cyrator.timeeggs.galaxy.map.LocationClientHandler;
import com.cyrator.timeeggs.galaxy.map.MapMarkerIconHandler;
import com.cyrator.timeeggs.galaxy.map.MapMarkerTegIconHandler;
import com.cyrator.timeeggs.galaxy.map.absBaseMapFragment;
import com.cyrator.timeeggs.galaxy.map.markerfence.MarkerFenceClient;
import com.cyrator.timeeggs.galaxy.map.markerfence.MarkerFenceHandler;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.NetworkStateHandler;
import com.cyrator.timeeggs.galaxy.permission.PermissionHandler;
import com.cyrator.timeeggs.galaxy.rotaryswitch.RotarySwitchCityFragment;
import com.cyrator.timeeggs.galaxy.rotaryswitch.RotarySwitchUserFragment;
import com.cyrator.timeeggs.galaxy.rotaryswitch.RotarySwitchYearFragment;
import com.cyrator.timeeggs.galaxy.rotaryswitch.absRotarySwitchFragment;
import com.cyrator.timeeggs.galaxy.timeegg.TEGCreateActivity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGoupTimeegg;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.UserCitylineActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUserExt;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.cyrator.timeeggs.galaxy.utils.ListUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple (view/mapview) {@link Fragment} subclass.
 * Use the {@link DiscoveryMapviewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DiscoveryMapviewFragment extends absBaseFragment {

    private static final String TAG = "DiscoveryMapviewFragmen";


    //region 常量、成员变量
    private AMAPMapFragment mapFragment = null;  //使用高德地图
    /**
     * Passed as the first argument to AMAPMapFragment.getNewInstance; being final and false, that
     * argument does not vary between instances.
     */
    private final boolean mIsShowLocation = false;

    //Loading 相关
    private boolean enableReFlesh = true;// 是否允许刷新, true: 允许, false: 禁止
    /**
     * Counts list callbacks, finished or cancelled, for the current load; _initData_TegList resets
     * it to 0 and _doUpdateLoadingStatus compares it with API_Max_Count.
     */
    private int mCurrentAPICount = 0; // 记录 加载列表 API 请求次数
    /**
     * Matches the two list tasks started per load, so the progress bar hides and refresh reopens
     * only after both have called back, e.g. private at count 1, public at count 2.
     */
    private final int API_Max_Count = 2; // 记录 加载列表 API 最大请求次数
    //endregion 常量、成员变量

    //region 地图列表
    private TimeeggBL.GetPublicTimeEggListTask task_public = null;
    private TimeeggBL.GetMyPrivateTimeEggListTask task_myprivate = null;

    /**
     * Buffer of the current load: doDataSetting appends each incoming list and groups all it holds,
     * so the second list is grouped together with the first.
     */
    private ArrayList<Object> mTEGList = null; //时光蛋List
    /**
     * Keys are the decimal user id built as "" + id, the same format getScreenUserList uses for
     * lookups; each value holds that user's most recently updated egg.
     */
    private HashMap<String, JTUserExt> mUserExtList = null; // 地图上看到的用户及其最新时光列表;  Key为String类型的userID;
    private JTGoupTimeegg mCityTimeggData = null; // 时光蛋数据按城市分组
    private ArrayList<Object> mYearNameList = null; // 有时光数据的年份列表(只有年份,按年份倒序排列好的)
    private JTGoupTimeegg mYearTimeggData = null; // 时光蛋数据按年份分组
    //endregion 地图列表

    //region 转盘相关
    private boolean enableDialRing = false;// 是否允许使用转盘(表盘相关)

    private FloatingActionButton mFabAddTEG;

    //选转开关的展开状态
    private static final int MODE_CLOSE = 0;
    /**
     * The negated values (-1, -2, -3) passed to doShowDialRing close the matching ring; mRingMode
     * then keeps the negative value until the next call.
     */
    private static final int MODE_USER = 1;
    private static final int MODE_CITY = 2;
    private static final int MODE_TIME = 3;

    //选转开关的选中状态
    private int mRingMode = 0;

    /**
     * Holds all three ring fragments; doShowDialRing shows it only while mRingMode is positive,
     * and the non-debug ring toggle shows it while the toggle is open.
     */
    private FrameLayout rotarySwitchContainer;
    private RotarySwitchCityFragment mRSCityFragment;
    private RotarySwitchYearFragment mRSTimeFragment;
    private RotarySwitchUserFragment mRSUserFragment;
    /**
     * Flipped on every tap of mFabRing, so it records whether the ring toggle is open.
     */
    private boolean mIsOpenRingFABList = false;
    private FloatingActionButton mFabRing;
    private FloatingActionButton mFabRingUser;
    private FloatingActionButton mFabRingCity;
    private FloatingActionButton mFabRingTime;
    //endregion 转盘相关

    //region 标签围栏相关
    private MarkerFenceHandler mMarkerFenceHandler = null;
    private LottieAnimationView mCongView;
    //endregion 标签围栏相关

    //region 广播相关
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver localReceiver_tegcreated;
    //endregion 广播相关

    //region 委托函数
    private OnFragmentInteractionListener mlistener = null;
    //endregion 委托函数

    //region Fragment基础函数
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DiscoveryMapviewFragment.
     */
    public static DiscoveryMapviewFragment newInstance() {
        DiscoveryMapviewFragment fragment = new DiscoveryMapviewFragment();
        return fragment;
    }

    public DiscoveryMapviewFragment() {
        // Required empty public constructor
    }

    /**
     * The lists and the fence handler are built here, before onCreateView, because the load
     * started from onCreateView writes into the lists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _initList();
        initMarkerFenceHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_discovery_mapview, container, false);
        mProgressView = (ProgressBar)view.findViewById(R.id.simple_progress);

        // Order matters: _initRingLayout calls methods on mapFragment, addFilterFragment adds the
        // ring fragments that _initRingLayout creates, and _initData needs the FABs and the rings
        // to exist.
        addMapFragment(R.id.mapfragment_container);
        _initRingLayout(view);
        addFilterFragment(R.id.rotaryswitch_container);
        _initEventLayout(view);

        _initData();
        _onInit_localBroadcast();

        return view;
    }

    /**
     * Collapses every ring when the fragment pauses, so none is expanded when the user comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        //暂停会关闭 选转开关
        if(mRSUserFragment != null) {
            mRSUserFragment.doClose();
        }
        if(mRSCityFragment != null) {
            mRSCityFragment.doClose();
        }
        if(mRSTimeFragment != null) {
            mRSTimeFragment.doClose();
        }
    }

    /**
     * The center marker follows the add FAB: shown only when that FAB exists and is visible, and
     * the locker-mode check runs last so it overrides both branches.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapFragment.setIsShowCenterMarker(true);
        if(mFabAddTEG != null) {
            mapFragment.doSetCenterMarkerVisible(mFabAddTEG.getVisibility() == View.VISIBLE);
        } else {
            mapFragment.doSetCenterMarkerVisible(false);
        }

        if(GalaxyApplication.isLockerMode) {
            mapFragment.doSetCenterMarkerVisible(false);
        }
    }

    /**
     * Unregisters the receiver and cancels both list tasks before _clearList nulls the
     * collections, so that callbacks and broadcasts do not run against the cleared fields;
     * super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        _onDestory_localBroadcast();
        if(task_myprivate != null && !task_myprivate.isCancelled()) {
            task_myprivate.cancel(true);
        }
        if(task_public != null && !task_public.isCancelled()) {
            task_public.cancel(true);
        }

        _clearList();

        if(mMarkerFenceHandler != null) {
            mMarkerFenceHandler.onDestory();
        }

        super.onDestroy();
    }
    //endregion Fragment基础函数

    //region Functions
    private void addMapFragment(int containerId) {
        /// TODO: 1.地图跟随用户的实时位置，转盘模式
        mapFragment = AMAPMapFragment.getNewInstance(mIsShowLocation, true);
        // Routes map events back to this fragment: marker taps open the detail screen,
        // pull-to-refresh reloads, and camera moves update the center marker and, in debug mode,
        // the fence.
        mapFragment.setListener(new absBaseMapFragment.OnMapFragmentInteractionListener() {
            @Override
            public void onMarkClicked(Object data) {
                // Assumes every marker payload is a JTTimeegg; any other object throws
                // ClassCastException here.
                JTTimeegg timeegg = (JTTimeegg) data;
                //click由新页面显示
                TEGDetailActivity.startActivity(getActivity(), (timeegg).getAccess_token());
            }

            @Override
            public void onInfoWindowClick() {

            }

            @Override
            public void onMapLoaded() {

            }

            @Override
            public void onReFlesh() {
                // A refresh during a running load is dropped, because _initData_TegList sets
                // enableReFlesh to false until both callbacks arrive.
                if (!enableReFlesh) {
                    return;
                }
                _initData(); // 同时刷新多个地图列表，注意doShowRing
            }

            @Override
            public void onMapMoveFinished(boolean isOverZoomStatus) {
                // Repeats the onResume rules after each camera move: locker mode or a missing add
                // FAB hides the center marker.
                if(GalaxyApplication.isLockerMode) mapFragment.doSetCenterMarkerVisible(false);
                if(mFabAddTEG == null) mapFragment.doSetCenterMarkerVisible(false);

                //Debug模式下 标签围栏
                if (GalaxyApplication.isDebug && isOverZoomStatus && mMarkerFenceHandler != null && mapFragment.isMaxZoom()) { // 标签围栏检测
                    // The fence is fed the map center only in debug mode, and only when the move
                    // ended over-zoomed at maximum zoom.
                    mMarkerFenceHandler.updateLocation(mapFragment.doGetCenterLocation());
                }
            }

            @Override
            public void onMarkerDragEnd(Location location) {

            }
        });

        addChildFragment(containerId, mapFragment);
    }

    /**
     * Fresh, empty collections; doDataSetting and the ring open methods expect all five to be
     * non-null.
     */
    private void _initList() {
        mTEGList = new ArrayList<>();
        mUserExtList = new HashMap<>();
        mCityTimeggData = new JTGoupTimeegg();
        mYearNameList = new ArrayList<>();
        mYearTimeggData = new JTGoupTimeegg();
    }

    /**
     * Empties and then nulls every collection, so no list callback may run afterwards; onDestroy
     * cancels both tasks before calling this.
     */
    private void _clearList() {
        if(mUserExtList != null) {
            mUserExtList.clear();
            mUserExtList = null;
        }
        if(mCityTimeggData != null) {
            mCityTimeggData.clearAll();
            mCityTimeggData = null;
        }
        if(mYearNameList != null) {
            mYearNameList.clear();
            mYearNameList = null;
        }
        if(mYearTimeggData != null) {
            mYearTimeggData.clearAll();
            mYearTimeggData = null;
        }
        if(mTEGList != null) {
            mTEGList.clear();
            mTEGList = null;
        }
    }

    /**
     * Invalidates the cached data of all three rings before a reload so a ring never shows groups
     * from the previous load, then starts the list requests.
     */
    private void _initData() {
        Log.d(TAG, "initData: ");

        //Loading数据时，清除选转开关的缓存数据
        if(mRSUserFragment != null) {
            mRSUserFragment.doClearCacheData();
        }
        if(mRSCityFragment != null) {
            mRSCityFragment.doClearCacheData();
        }
        if(mRSTimeFragment != null) {
            mRSTimeFragment.doClearCacheData();
        }
        // Resets the ring mode directly; the ring fragments themselves are closed later by
        // doShowDialRing(MODE_CLOSE) in _initData_TegList.
        mRingMode = MODE_CLOSE;

        _initData_TegList();
    }

    private void _initData_TegList() {
        Log.d(TAG, "initData_TegList: ");

        // Without a network it returns before touching the progress bar, the refresh flag or the
        // markers, so the map keeps its current data and no callbacks follow.
        if(!NetworkStateHandler.isNetWorkAvailable()) {
            return;
        }

        // Shows progress, blocks further refreshes and disables the ring buttons;
        // _doUpdateLoadingStatus and the finish callbacks undo these.
        showProgress(true);
        enableReFlesh = false; // 禁止刷新, 等待本次刷新完成
        doShowDiaRingButton(false);

        // Removes highlight, all egg markers and both icon caches so markers from the two new
        // lists are not stacked on the old ones.
        if(mapFragment != null) {
            mapFragment.doClearHighlight();
            mapFragment.doClearAllTimeeggMarkers();
            MapMarkerIconHandler.clear();
            MapMarkerTegIconHandler.clear();

            doShowDialRing(MODE_CLOSE, true);
        }

        // The reset must also come before the two execute calls, since each callback increments
        // this counter.
        mCurrentAPICount = 0; // 注意要这样初始化时,上述初始化数据操作后面才能有效
        mTEGList.clear();

        //region WebAPI Call. 获得当前用户查看的时光蛋列表
        Log.d(TAG, "loadData:GetMyTimeEggListTask userid: " + CurrentUser.userID);

        // Both tasks run concurrently and call back in either order; each callback updates the
        // shared collections and markers on its own.
        task_myprivate = new TimeeggBL.GetMyPrivateTimeEggListTask();
        task_myprivate.setCallback(new GetTimeeggListListnerPrivate());
        task_myprivate.execute((Void) null);
        //endregion WebAPI Call

        //region WebAPI Call. 获得全用户的最新时光蛋列表
        Log.d(TAG, "loadData:GetPublicTimeEggListTask userid: " + CurrentUser.userID);

        task_public = new TimeeggBL.GetPublicTimeEggListTask(CurrentUser.userID);
        task_public.setCallback(new GetTimeeggListListnerPublic());
        task_public.execute((Void) null);
        //endregion  WebAPI Call
    }

    /**
     * 设置加载成功的地图数据
     * @param tegList
     */
    private void doDataSetting(ArrayList<Object> tegList) {
        // Appends the list, then rebuilds every grouping from scratch, so after each call the
        // groupings hold exactly what mTEGList held at that moment.
        mTEGList.addAll(tegList);

        mUserExtList.clear();
        mCityTimeggData.clearAll();
        mYearNameList.clear();
        mYearTimeggData.clearAll();

        //转盘数据-地图上看到的用户及其最新时光列表
        ListUtil.sortTEGByUpdateDTDesc(mTEGList);
        // The double cast requires every element to be a JTTimeegg. After the descending
        // update-time sort the first egg seen per user is kept, e.g. user 7 with updates at 100
        // and 50 keeps the one at 100.
        for (JTTimeegg tmp : (ArrayList<JTTimeegg>) (ArrayList) mTEGList) {
            String currentProcessID = "" + tmp.getUser_id(); // user ID

            if(!mUserExtList.containsKey(currentProcessID)) {
                JTUserExt userExt = new JTUserExt(tmp.getUser());
                userExt.setLastestTEG(tmp);
                mUserExtList.put(currentProcessID, userExt);
            }
        }

        //转盘数据-城市, 年份
        //数据的年份时间列表(只有年份,按年份倒序排列好的), 供转盘组件使用
        /// USE CASE: 转盘组件, 负责显示地图当前屏幕有时光蛋的城市(存在时间)
        /// USE CASE: 转盘组件, 负责显示有时光蛋的年份
        ListUtil.sortTEGByTgTimeDesc(mTEGList);
        // Re-sorted by egg time, descending, so city and year groups receive their eggs newest
        // first, in the order of the sorted list.
        for (JTTimeegg tmp : (ArrayList<JTTimeegg>) (ArrayList) mTEGList) {
            //城市
            String currentCity = tmp.getCity();
            // Eggs with an empty city are left out of the city grouping but still counted under
            // their year.
            if (!TextUtils.isEmpty(currentCity)) {
                mCityTimeggData.addTimeeggEnd(currentCity, tmp); // add time egg by group
            }

            //年份
            String yearName = DateUtil.getDateFromSeconds(tmp.getTgTimeLong(), "yyyy");
            // The year is the tg_time value, read as seconds, formatted with the pattern "yyyy";
            // an empty result skips both the year list and the year group.
            if (!TextUtils.isEmpty(yearName)) {
                // Because of the descending sort, distinct years arrive newest first, e.g. eggs
                // from 2019, 2019 and 2017 add "2019" and then "2017" only once each.
                if (!mYearNameList.contains(yearName)) {
                    mYearNameList.add(yearName);
                }
                mYearTimeggData.addTimeeggEnd(yearName, tmp); // add time egg by group
            }
        }
        // The field is replaced by whatever list getOrderedYearList returns; doOpenTimeRing passes
        // this field to the year ring.
        mYearNameList = ListUtil.getOrderedYearList(mYearNameList); // 时光按年份听地区降序
        // Once the other list has called back, grouping is complete and the buffer is emptied; the
        // groupings keep their own references to the eggs. Otherwise the next load empties it.
        if (mCurrentAPICount >= API_Max_Count) {
            mTEGList.clear(); //说明:都已经分类好了，删除list释放内存
        }
    }

    /**
     * 两个数据列表加载完成才能更新Loding图标
     */
    private void _doUpdateLoadingStatus() {
        // Called once per callback, finished or cancelled; the second call reaches API_Max_Count
        // (2), hides progress and reopens refresh, while a missing callback leaves refresh
        // blocked.
        mCurrentAPICount++;
        if (mCurrentAPICount >= API_Max_Count) { // 当所有列表刷新完毕
            showProgress(false);
            enableReFlesh = true;// 刷新完毕, 允许下次刷新请求
        }
    }

    /**
     * Adds the three rings hidden under the tags "1", "2" and "3", which showFilterFragment uses
     * to find them; it needs _initRingLayout to have created them.
     */
    private void addFilterFragment(int containerId) {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        fragmentTransaction.add(containerId, mRSUserFragment, "1");
        fragmentTransaction.add(containerId, mRSCityFragment, "2");
        fragmentTransaction.add(containerId, mRSTimeFragment, "3");

        fragmentTransaction.hide(mRSUserFragment);
        fragmentTransaction.hide(mRSCityFragment);
        fragmentTransaction.hide(mRSTimeFragment);

        fragmentTransaction.commit();
    }

    //显示选择转盘
    private void showFilterFragment(Fragment fragment) {
        // Hides all three tagged rings and shows only the one passed in; passing null just hides
        // all of them.
        FragmentManager fm = getChildFragmentManager();
        Fragment user = fm.findFragmentByTag("1");
        Fragment city = fm.findFragmentByTag("2");
        Fragment time = fm.findFragmentByTag("3");

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.hide(user).hide(city).hide(time);
        if (fragment != null) transaction.show(fragment);
        transaction.commit();
    }
    
    private void _initRingLayout(View rootView) {
        //可以播报时光的FAB, 也是用于关闭转盘的FAB
        mFabAddTEG = (FloatingActionButton) rootView.findViewById(R.id.fab_add);
        // The center marker starts hidden and is shown only if the layout has an add FAB.
        mapFragment.doSetCenterMarkerVisible(false);
        if (mFabAddTEG != null) {
            mapFragment.doSetCenterMarkerVisible(true);
            mFabAddTEG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Creating an egg needs the map permissions; doGotoCreateTEG runs only from
                    // the onGranted callback.
                    permissionHandler = new PermissionHandler(getActivity(), new PermissionHandler.CallbackListener()
                    {
                        @Override
                        public void onGranted()
                        {
                            doGotoCreateTEG();
                        }
                    });
                    permissionHandler.checkForMap();
                }
            });
        }

        mFabRing = (FloatingActionButton) rootView.findViewById(R.id.fab_ring);
        mFabRing.setVisibility(View.VISIBLE);
        mFabRing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sub-FAB fields read below are assigned later in _initRingLayout, which is
                // safe because the click can only happen after this method returns.
                mIsOpenRingFABList = !mIsOpenRingFABList;

                // In debug mode the toggle reveals the three sub-FABs and goes through
                // doShowDialRing; otherwise it opens the user ring directly and keeps the sub-FABs
                // hidden.
                if(GalaxyApplication.isDebug) {
                    if (mIsOpenRingFABList) {
                        mFabRing.setImageResource(R.drawable.close_white);

                        mFabRingUser.setVisibility(View.VISIBLE);
                        mFabRingCity.setVisibility(View.VISIBLE);
                        mFabRingTime.setVisibility(View.VISIBLE);

                        doShowDialRing(MODE_USER, true);

                        mapFragment.doCloseCluster();
                    } else {
                        mFabRing.setImageResource(R.drawable.ring_white);

                        mFabRingUser.setVisibility(View.GONE);
                        mFabRingCity.setVisibility(View.GONE);
                        mFabRingTime.setVisibility(View.GONE);

                        doShowDialRing(MODE_CLOSE, true);

                        mapFragment.doShowCluster();
                    }
                } else {
                    // The non-debug path bypasses doShowDialRing and mRingMode, setting the
                    // container visibility and the add FAB itself, and hides clustering while the
                    // ring is open.
                    mFabRingUser.setVisibility(View.GONE);
                    mFabRingCity.setVisibility(View.GONE);
                    mFabRingTime.setVisibility(View.GONE);

                    if(mIsOpenRingFABList) {
                        mFabRing.setImageResource(R.drawable.close_white);

                        rotarySwitchContainer.setVisibility(View.VISIBLE);
                        doOpenUserRing(true);
                        doCloseAddFAB();

                        mapFragment.doCloseCluster();
                    } else {
                        mFabRing.setImageResource(R.drawable.ring_white);

                        rotarySwitchContainer.setVisibility(View.INVISIBLE);
                        doCloseUserRing(true);
                        doOpenAddFAB();

                        mapFragment.doShowCluster();
                    }
                }
            }
        });
        // The ring FAB ends up visible only when enableDialRing is true; the VISIBLE set earlier
        // is overridden here.
        mFabRing.setVisibility(View.GONE);
        if(enableDialRing) {
            mFabRing.setVisibility(View.VISIBLE);
        }

        //选择转盘中的，用户
        mFabRingUser = (FloatingActionButton) rootView.findViewById(R.id.fab_ring_user);
        mFabRingUser.setVisibility(View.GONE);
        mFabRingUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each sub-FAB toggles its own ring: with mRingMode at MODE_USER (1) a tap sends
                // -1 and closes it, and any other mode sends 1 and opens it.
                if(mRingMode == MODE_USER)
                    doShowDialRing(-MODE_USER, true);
                else
                    doShowDialRing(MODE_USER, true);
            }
        });

        //选择转盘中的，城市
        mFabRingCity = (FloatingActionButton) rootView.findViewById(R.id.fab_ring_city);
        mFabRingCity.setVisibility(View.GONE);
        mFabRingCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mRingMode == MODE_CITY)
                    doShowDialRing(-MODE_CITY, true);
                else
                    doShowDialRing(MODE_CITY, true);
            }
        });

        //选择转盘中的，年份
        mFabRingTime = (FloatingActionButton) rootView.findViewById(R.id.fab_ring_time);
        mFabRingTime.setVisibility(View.GONE);
        mFabRingTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mRingMode == MODE_TIME)
                    doShowDialRing(-MODE_TIME, true);
                else
                    doShowDialRing(MODE_TIME, true);
            }
        });

        // Looked up before any ring fragment is created; doShowDialRing and the non-debug toggle
        // change its visibility.
        rotarySwitchContainer = (FrameLayout) rootView.findViewById(R.id.rotaryswitch_container);

        // User ring: items are JTUserExt entries from getScreenUserList, and the sub-items are
        // JTTimebag objects.
        mRSUserFragment = RotarySwitchUserFragment.newInstance();
        mRSUserFragment.doSetListener(new absRotarySwitchFragment.OnRotarySwitchInteractionListener() {
            @Override
            public void onActionButtonClicked() {
                //点中收起转盘时，关闭高亮
                if(mapFragment != null)
                    mapFragment.doClearHighlight();
            }

            @Override
            public void onItemClicked(Object o) {
                if(o == null) return;
                JTUserExt userExt = (JTUserExt)o;
                if(userExt != null) {
                    //// FIXME: 是否方便放到Activity里面？在本Activity完成业务操作比较紧密。
                    JTTimeegg userExtTimeegg = userExt.getLastestTEG();
                    if(userExtTimeegg != null)  {
                        UserCitylineActivity.startActivity(getActivity(), userExtTimeegg);
                    }
                }
            }

            @Override
            public void onShowItemChangeTo(Object o) {
                if(o == null) return;

                //根据用户ID，在地图上显示该用户的所有时光列表
                if(mapFragment != null) {
                    // Casts the item to JTUser and filters the map to that user's eggs by id.
                    int userid = ((JTUser)o).getUser_id();
                    mapFragment.doShowUserTimeeggsByUserid(userid);
                }
            }

            @Override
            public void onShowItemDetail(Object o, int position) {
            }

            @Override
            public void onShowSubItemDetail(Object o, int position, Object item) {
                JTTimebag timeegg = (JTTimebag)o;
                if(timeegg == null) return;

                // Moves the camera to the bag's location with the same zoom and duration arguments
                // the other rings use, then highlights the marker matching the bag's egg token.
                mapFragment.doMoveToPositionByAMAP(timeegg.getGPSLocation(), 5.0F, 0.4F);
                mapFragment.doHighlight(timeegg.getTimeeggToken());
            }

            @Override
            public void onShowSubItemChangeTo(Object o) {
            }

            @Override
            public void onSubItemClicked(Object o) {
                if(o == null) return;

                //根据该用户，在地图上显示该时光集的时光蛋列表
                JTTimebag timebag = (JTTimebag)o;
                Log.d(TAG, "onBagClicked: ");

                String token = timebag.getTimeeggToken();
                if(!TextUtils.isEmpty(token)) {
                    Log.d(TAG, "token: " + token);
                    TEGDetailActivity.startActivity(getActivity(), token, timebag.getTimebag_id());
                }
            }
        });

        mRSCityFragment = RotarySwitchCityFragment.newInstance();
        mRSCityFragment.doSetListener(new absRotarySwitchFragment.OnRotarySwitchInteractionListener() {
            @Override
            public void onActionButtonClicked() {
                //点中收起转盘时，关闭高亮
                if(mapFragment != null) {
                    mapFragment.doClearHighlight();
                    // Besides clearing the highlight it sends -1, the same value every close path
                    // sends, to reset the per-user marker filter.
                    mapFragment.doShowUserTimeeggsByUserid(-1);
                }
            }

            @Override
            public void onItemClicked(Object o) {
                if(o == null) return;

                //todo: OnItemClicked 当前城市位置的时光集
                //根据该城市，在地图上显示该城区内所有有时光蛋列表

            }

            @Override
            public void onShowItemChangeTo(Object o) {
            }

            @Override
            public void onShowItemDetail(Object o, int position) {
            }

            @Override
            public void onShowSubItemDetail(Object o, int position, Object subItem) {
                // A city sub-item filters the map to the owner of that egg before moving and
                // highlighting, so the highlighted marker is among the shown ones.
                JTTimeegg timeegg = (JTTimeegg)o;
                if(timeegg == null || mapFragment == null) return;

                //点击试转盘某城市时，取时光集第一张时光蛋
                int userid = timeegg.getUser().getUser_id();

                mapFragment.doShowUserTimeeggsByUserid(userid);
                mapFragment.doMoveToPositionByAMAP(timeegg.getGPSLocation(), 5.0F, 0.4F);
                mapFragment.doHighlight(timeegg.getAccess_token());
            }

            @Override
            public void onShowSubItemChangeTo(Object o) {
            }

            @Override
            public void onSubItemClicked(Object item) {
                // The instanceof test also rejects null, so the city line screen opens only for
                // JTTimeegg items.
                if (item != null && item instanceof JTTimeegg) {
                    JTTimeegg timeegg = (JTTimeegg) item;
                    UserCitylineActivity.startActivity(getActivity(), timeegg);
                }
            }
        });

        mRSTimeFragment = RotarySwitchYearFragment.newInstance();
        mRSTimeFragment.doSetListener(new absRotarySwitchFragment.OnRotarySwitchInteractionListener() {
            @Override
            public void onActionButtonClicked() {
                //点中收起转盘时，关闭高亮
                if(mapFragment != null) {
                    mapFragment.doClearHighlight();
                }
            }

            @Override
            public void onItemClicked(Object o) {
                if(o == null) return;

                //todo: OnItemClicked 当前年份的时光列表
                //根据年份，在地图上显示该年内所有有时光蛋列表

            }

            @Override
            public void onShowItemChangeTo(Object o) {
                if(mapFragment != null) {
                    // The item is cast to String, the year name taken from mYearNameList, and the
                    // map is filtered to that year.
                    String yearName = (String) o;
                    mapFragment.doShowUserTimeeggsByYear(yearName);
                }
            }

            @Override
            public void onShowItemDetail(Object o, int position) {
            }

            @Override
            public void onShowSubItemDetail(Object o, int position, Object subItem) {
                JTTimeegg timeegg = (JTTimeegg)o;
                if(timeegg == null || mapFragment == null) return;

                mapFragment.doMoveToPositionByAMAP(timeegg.getGPSLocation(), 5.0F, 0.4F);
                mapFragment.doHighlight(timeegg.getAccess_token());
            }

            @Override
            public void onShowSubItemChangeTo(Object o) {
            }

            @Override
            public void onSubItemClicked(Object item) {
                if (item != null && item instanceof JTTimeegg) {
                    JTTimeegg timeegg = (JTTimeegg) item;
                    UserCitylineActivity.startActivity(getActivity(), timeegg);
                }
            }
        });
    }

    //region 地图Loading时，按钮不可点击，一切等待地图加载完成
    //请求地图数据，按钮不可点击
    private void doShowDiaRingButton(Boolean isShow) {
        // Enables or disables all four ring buttons together; the null checks let it run before
        // _initRingLayout has assigned them.
        if(mFabRing != null) mFabRing.setEnabled(isShow);
        if(mFabRingUser != null) mFabRingUser.setEnabled(isShow);
        if(mFabRingCity != null) mFabRingCity.setEnabled(isShow);
        if(mFabRingTime != null) mFabRingTime.setEnabled(isShow);
    }
    //endregion 地图Loading时，按钮不可点击，一切等待地图加载完成

    //region 关闭或显示播报时光按钮
    private void doOpenAddFAB() {
        // Hides the center marker first, shows it only when the add FAB exists, and lets locker
        // mode hide it last.
        mapFragment.doSetCenterMarkerVisible(false);

        if(mFabAddTEG != null) {
            mFabAddTEG.setVisibility(View.VISIBLE);
            mapFragment.doSetCenterMarkerVisible(true);
        }

        if(GalaxyApplication.isLockerMode) {
            mapFragment.doSetCenterMarkerVisible(false);
        }
    }

    /**
     * Hides the add FAB with INVISIBLE rather than GONE, so it keeps its place in the layout,
     * together with the center marker.
     */
    private void doCloseAddFAB() {
        if(mFabAddTEG != null) {
            mFabAddTEG.setVisibility(View.INVISIBLE);
        }
        mapFragment.doSetCenterMarkerVisible(false);
    }
    //endregion 关闭或显示播报时光按钮

    //region 关闭或显示选择转盘
    private void doOpenUserRing(boolean isClearing) {
        // With isClearing the ring is refilled from the users currently on screen; the shown code
        // leaves the second data argument null for this ring.
        if(mRSUserFragment == null) return;

        if(isClearing) {
            mRSUserFragment.doClearData();
            mRSUserFragment.doSetData(getScreenUserList(), null);
        }

        showFilterFragment(mRSUserFragment);
        mFabRingUser.setImageResource(R.drawable.close_white);
    }

    /**
     * Closing any ring also resets the map's user filter and highlight, so the full marker set
     * returns.
     */
    private void doCloseUserRing(boolean isClearing) {
        if(mRSUserFragment == null) return;

        if(isClearing)
            mRSUserFragment.doClearData();

        mRSUserFragment.doClose();
        mFabRingUser.setImageResource(R.drawable.ring_user);

        if(mapFragment != null) {
            mapFragment.doShowUserTimeeggsByUserid(-1);
            mapFragment.doClearHighlight();
        }
    }

    private void doOpenCityRing(boolean isClearing) {
        if(mRSCityFragment == null) return;

        if(isClearing) {
            mRSCityFragment.doClearData();
            // The city ring gets the on-screen city names and the full city grouping from the last
            // doDataSetting.
            mRSCityFragment.doSetData(getScreenCitynameList(), mCityTimeggData);
        }

        showFilterFragment(mRSCityFragment);
        mFabRingCity.setImageResource(R.drawable.close_white);
    }

    private void doCloseCityRing(boolean isClearing) {
        if(mRSCityFragment == null) return;

        if(isClearing)
            mRSCityFragment.doClearData();

        mRSCityFragment.doClose();
        mFabRingCity.setImageResource(R.drawable.ring_city);

        if(mapFragment != null) {
            mapFragment.doShowUserTimeeggsByUserid(-1);
            mapFragment.doClearHighlight();
        }
    }

    private void doOpenTimeRing(boolean isClearing) {
        if(mRSTimeFragment == null) return;

        if(isClearing) {
            mRSTimeFragment.doClearData();
            // The year ring gets the ordered year list and the year grouping built by
            // doDataSetting.
            mRSTimeFragment.doSetData(mYearNameList, mYearTimeggData);
        }

        showFilterFragment(mRSTimeFragment);
        mFabRingTime.setImageResource(R.drawable.close_white);
    }

    private void doCloseTimeRing(boolean isClearing) {
        if(mRSTimeFragment == null) return;

        if(isClearing)
            mRSTimeFragment.doClearData();

        mRSTimeFragment.doClose();
        mFabRingTime.setImageResource(R.drawable.ring_time);

        if(mapFragment != null) {
            mapFragment.doShowUserTimeeggsByUserid(-1);
            mapFragment.doClearHighlight();
        }
    }

    // 正值打开对应转盘, 负值关闭对应转盘
    private void doShowDialRing(int mode, boolean isClearing) {
        // When enableDialRing is false every call only resets the mode and hides the container,
        // whatever mode is passed.
        if(!enableDialRing){
            mRingMode = MODE_CLOSE;
            rotarySwitchContainer.setVisibility(View.INVISIBLE);
            return;
        }

        int lastRingMode = mRingMode;
        mRingMode = mode;
        switch (mode) {
            // The negative cases close only the named ring and bring back the add FAB; the other
            // rings keep their state.
            case -MODE_TIME :
                doCloseTimeRing(true);
                doOpenAddFAB();
                break;
            case -MODE_CITY :
                doCloseCityRing(true);
                doOpenAddFAB();
                break;
            case -MODE_USER :
                doCloseUserRing(true);
                doOpenAddFAB();
                break;
            // Each opening case hides the add FAB and closes the other two rings first, so at most
            // one ring is open.
            case MODE_USER:
                doCloseAddFAB();
                doCloseCityRing(true);
                doCloseTimeRing(true);

                doOpenUserRing(true);
                break;
            case MODE_CITY:
                doCloseAddFAB();
                doCloseUserRing(true);
                doCloseTimeRing(true);

                doOpenCityRing(true);
                break;
            case MODE_TIME:
                doCloseAddFAB();
                doCloseUserRing(true);
                doCloseCityRing(true);
                doOpenTimeRing(true);
                break;
            case MODE_CLOSE:
            default:
                doCloseUserRing(true);
                doCloseCityRing(true);
                doCloseTimeRing(true);

                doOpenAddFAB();
                break;
        }

        // Only positive modes show the container: opening the city ring (2) shows it, and closing
        // it (-2) or MODE_CLOSE (0) hides it.
        rotarySwitchContainer.setVisibility(mRingMode > MODE_CLOSE ? View.VISIBLE : View.INVISIBLE);
    }

    /// USE CASE: 用户定位框内的用户列表
    private ArrayList<Object> getScreenUserList() {
        // Keeps only the on-screen users that have an entry in mUserExtList, in the order the map
        // returns them; returns an empty list without a map.
        ArrayList<Object> screenUserList = new ArrayList<>();
        if(mapFragment == null) return screenUserList;

        ArrayList<? extends JTUser> screenMarkerUserList = mapFragment.doGetScreenUserList();
        for (JTUser user : screenMarkerUserList) {
            int userid = user.getUser_id();

            // The key is built as "" + id to match the format used when mUserExtList was filled.
            JTUserExt userExt = (JTUserExt) mUserExtList.get("" + userid);
            if (userExt != null) {
                screenUserList.add(userExt);
                Log.d(TAG, "screenUserList: [" + user.getUser_id() + "]" + user.getUsername());
            }
        }

        return screenUserList;
    }

    /// USE CASE: 当前地图上有Marker的时间城市列表
    private ArrayList<Object> getScreenCitynameList() {
        ArrayList<Object> screenCitynameList = new ArrayList<>();
        if(mapFragment == null) return screenCitynameList;

        // Returns the map's list itself rather than the empty list created above, which is only
        // used when there is no map.
        return mapFragment.doGetScreenCitynameList();
    }
    //endregion 关闭或显示选择转盘

    //region 跳转播报时光页面
    private void doGotoCreateTEG() {

        // Opens the create screen seeded with today's date and the position chosen in
        // getNewTimeeggData; the result comes back through the TEG_CREATED broadcast.
        TEGCreateActivity.startActivityForResult(getActivity(), getNewTimeeggData());
    }

    private JTTimeegg getNewTimeeggData() {
        // Builds a public egg dated today with an empty city, positioned at the map center, or at
        // the device location in locker mode.
        JTTimeegg newTEG = new JTTimeegg();

        newTEG.setFormatTg_time(DateUtil.getToday());

        //默认为公开播报
        newTEG.setPublic(true);
        newTEG.setCity("");

        //屏幕中心的位置需经纬度转换
        Location mLocation = mapFragment.doGetCenterLocation();
        // In locker mode the device location replaces the map center; if it is null, latitude,
        // longitude and GPS type stay unset.
        if(GalaxyApplication.isLockerMode) {
            mLocation = LocationClientHandler.getMyLocation();
        }
        if(mLocation != null ) {
            // The converted location's provider is stored as the GPS type, and the coordinates are
            // stored as strings built from its doubles.
            Location convertLocation = GPSUtil.convertGSP2AMAP(mLocation); //高德地图
            newTEG.setGPSType(convertLocation.getProvider());
            newTEG.setLatitude("" + convertLocation.getLatitude());
            newTEG.setLongitude("" + convertLocation.getLongitude());
        }

        return newTEG;
    }
    //endregion 跳转播报时光页面

    //region 标签围栏检测与测试函数
    private void initMarkerFenceHandler() {
        // Built in onCreate and fed eggs by the private list callback in debug mode and map
        // centers by onMapMoveFinished; onDestroy stops it.
        mMarkerFenceHandler = new MarkerFenceHandler();
        mMarkerFenceHandler.setListener(new MarkerFenceClient.MarkerFenceListener() {
            @Override
            public void onMarkerFenceActioned(String token, int status) {
                // Only status 1 triggers the animation, highlight and toast; every other status is
                // ignored.
                if (1 == status) {//进入本token事件的触发
                    Log.d(TAG, "in:token:" + token + ".location:");

                    //todo: 标签围栏积分与徽章
                    mCongView.playAnimation();

                    //选中标签的高亮(测试)
                    mapFragment.doHighlightCenter(token);
                    /// USE CASE: 标签围栏检测框内的用户播报的时光蛋显示(高亮)

                    Toast.makeText(getActivity(), "你已经打开了一颗神秘蛋[" + token + "]", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    private void _initEventLayout(View rootView){

        // The confetti view starts GONE and not clickable, so it never blocks map touches; the
        // listener shows it only while the animation runs.
        mCongView = (LottieAnimationView) rootView.findViewById(R.id.cong_icon);
        mCongView.setClickable(false);
        mCongView.setVisibility(View.GONE);
        mCongView.setAnimation(R.raw.confetti);
        // End and cancel both hide the view, so an interrupted animation does not leave it on
        // screen.
        mCongView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mCongView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mCongView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mCongView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }
    //endregion 标签围栏检测与测试函数

    //region 广播接收器 - 需要注册：_onInit_localBroadcast；取消注册：_onDestory_localBroadcast
    private void _onInit_localBroadcast() {
        //region 添加蛋成功,接收成功事件
        localReceiver_tegcreated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Expects a serializable JTTimeegg under the extra "NewTimeegg"; a missing extra
                // is ignored.
                JTTimeegg newTEG = (JTTimeegg)intent.getSerializableExtra("NewTimeegg");
                if(newTEG != null) {
                    mapFragment.doAddTimeeggMarker(newTEG, true); //1.增加地图上新时光的标记
                    mapFragment.doMoveToPositionByAMAP(newTEG.getGPSLocation()); //2.移动到新时光标记
                }
            }
        };
        // Registered from onCreateView and unregistered in onDestroy through the fields stored
        // here.
        localBroadcastManager =  LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.registerReceiver(localReceiver_tegcreated, JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.TEG_CREATED"));
        //endregion 添加蛋成功,接收成功事件
    }

    private void _onDestory_localBroadcast() {
        //region 注销广播
        if(localBroadcastManager != null && localReceiver_tegcreated != null) {
            // Both null checks let onDestroy run even if registration never happened.
            localBroadcastManager.unregisterReceiver(localReceiver_tegcreated);
        }
        //endregion 注销广播
    }
    //endregion 广播接收器

    //endregion Functions

    //region 委托函数 - Delegate / Interface Method
    public void setListener(OnFragmentInteractionListener listener){
        // Only onLoadDataFinished is delivered, and only from the public list callback.
        this.mlistener = listener;
    }

    /**
     * The callback fires after the public list has been grouped and added to the map.
     */
    public interface OnFragmentInteractionListener {
        void onLoadDataFinished();
    }

    /**
     * Callback of the private list task; it counts toward loading completion before doing anything
     * else.
     */
    class GetTimeeggListListnerPrivate implements JTArrayListCallbackListener {
        @Override
        public void onFinish(ArrayList<Object> tegList, String msg) {
            Log.d(TAG, "GetTimeeggListListnerPrivate.onFinish: ");

            // Counting first means a failure further down in this method still advances the
            // loading counter.
            _doUpdateLoadingStatus(); // 更新地图在转盘上的Loading状态

            //Debug模式,需要添加本地围栏
            if (GalaxyApplication.isDebug) {
                // In debug mode the private eggs become fence markers and fence targets instead of
                // ring data and normal markers.
                mapFragment.clearAllFenceMarkers();
                mapFragment.addFenceMarkers(tegList);
                if (mMarkerFenceHandler != null) {
                    mMarkerFenceHandler.doStart(tegList);
                }
            } else {
                // The non-debug path matches the public callback: regroup, add markers, then
                // re-enable the ring buttons.
                doDataSetting(tegList);
                mapFragment.doAddTimeeggMarkers(tegList); // for map

                doShowDiaRingButton(true);
            }
        }

        @Override
        public void onCancelled(ArrayList<Object> tegList, String msg) {
            _doUpdateLoadingStatus(); // 更新地图在转盘上的Loading状态
        }
    }

    /**
     * Callback of the public list task; unlike the private one it counts only after its data is on
     * the map.
     */
    class GetTimeeggListListnerPublic implements JTArrayListCallbackListener {
        @Override
        public void onFinish(ArrayList<Object> tegList, String msg) {
            //注意更新CurrentDataInfo.
            CurrentDataInfo.doSetTEGUpdateInfo(tegList);

            // CurrentDataInfo is updated with the list before the list is grouped and added as
            // markers.
            doDataSetting(tegList);
            mapFragment.doAddTimeeggMarkers(tegList); // for map

            doShowDiaRingButton(true);

            // The listener is notified after counting, so on a finished public list it runs
            // whether or not the private list is done.
            _doUpdateLoadingStatus(); // 更新地图在转盘上的Loading状态
            if (mlistener != null) {
                mlistener.onLoadDataFinished();
            }
        }

        @Override
        public void onCancelled(ArrayList<Object> tegList, String msg) {
            // A cancelled public task still counts, but it adds no data and does not notify the
            // listener.
            _doUpdateLoadingStatus(); // 更新地图在转盘上的Loading状态
        }
    }
    //endregion 委托函数
}
