/*
 * Shows a map screen of time eggs for the current city, the user's private eggs and public eggs,
 * and lets the user start creating a new egg from the map centre. A refresh first loads the city
 * list, whose tokens are then used to filter the private and public responses, so no egg is drawn
 * twice. A shared counter hides the progress bar and re-enables refresh only after both of those
 * later responses arrive. Three rotary-switch child fragments can group the loaded eggs by user,
 * city or year, with mRingMode tracking which one is open. A local broadcast adds newly created
 * eggs to the map, and a marker-fence handler reacts when a fence is entered.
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
import android.widget.Button;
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
 * Hosts the map child fragment and the three rotary-switch child fragments. All of its state lives
 * on the main thread, and task callbacks read and write the same lists, so a new load must not
 * start while one is running; enableReFlesh enforces this.
 */
public class DiscoveryCityMapviewFragment extends absBaseFragment {
    private static final String TAG = "DiscoveryCityMapviewFra";

    /**
     * Takes no arguments, so each instance starts from the field defaults and from onCreate.
     */
    public static DiscoveryCityMapviewFragment newInstance() {
        DiscoveryCityMapviewFragment fragment = new DiscoveryCityMapviewFragment();
        return fragment;
    }

    public DiscoveryCityMapviewFragment() {
    }

    //The map fragment
    private AMAPMapFragment mapFragment = null;
    /**
     * Holds false and is never read by the code shown here.
     */
    private final boolean mIsShowLocation = false;

    /**
     * Set to false when a load starts and back to true when the load ends or is cancelled; while
     * false, map refresh requests are ignored.
     */
    private boolean enableReFlesh = true;
    // API load count
    private int mCurrentAPICount = 0;
    /**
     * Two because exactly two tasks report into the counter: private eggs and public eggs. The
     * city task is not counted.
     */
    private final int API_Max_Count = 2;

    //Async task
    private TimeeggBL.GetPublicTimeEggListTask task_public = null;
    private TimeeggBL.GetMyPrivateTimeEggListTask task_myprivate = null;
    private TimeeggBL.GetCityTimeEggListTask task_cityeggs = null;

    /**
     * Collects eggs across the private and public responses of one load, so the rotary groups
     * cover both. It is cleared only when a new load starts.
     */
    private ArrayList<Object> mTEGList = null;

    /**
     * Used as a set of access tokens of city eggs already drawn on the map; each key maps to
     * itself.
     */
    private HashMap<String, String> mCityTEGTokenList = new HashMap<>();

    //RotarySwitch
    private HashMap<String, JTUserExt> mUserExtList = null;
    private JTGoupTimeegg mCityTimeggData = null;
    private ArrayList<Object> mYearNameList = null;
    private JTGoupTimeegg mYearTimeggData = null;
    /**
     * When false, doDataSetting, addFilterFragment and doShowDiaRingButton return at once, and
     * doShowDialRing only resets mRingMode to 0 and hides the ring container.
     */
    private boolean enableDialRing = false;
    /**
     * 0 means no ring is open; 1, 2 and 3 mean the user, city or year ring is open. Negative
     * values are only passed in to close the matching ring and are stored as they are.
     */
    private int mRingMode = 0;

    /**
     * Toggled on each tap of the ring button, and decides whether that tap opens or closes the
     * ring UI.
     */
    private boolean mIsOpenRingFABList = false;

    private RotarySwitchUserFragment mRSUserFragment;
    private RotarySwitchCityFragment mRSCityFragment;
    private RotarySwitchYearFragment mRSTimeFragment;
    private FrameLayout rotarySwitchContainer;

    private FloatingActionButton mFabAddTEG;
    private FloatingActionButton mFabRing;
    private FloatingActionButton mFabRingUser;
    private FloatingActionButton mFabRingCity;
    private FloatingActionButton mFabRingTime;

    /**
     * Created in onCreate, before any view exists; its listener uses mCongView and mapFragment, so
     * it must only fire after onCreateView.
     */
    private MarkerFenceHandler mMarkerFenceHandler = null;
    private LottieAnimationView mCongView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lists must exist before any task callback runs, because doDataSetting and
        // _initData_TegList use them without null checks.
        _initList();
        initMarkerFenceHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The setup below runs in a fixed order. The map fragment must exist before
        // _initRingLayout and _initData, which call into it. The ring layout creates the rotary
        // fragments and the ring container that addFilterFragment and doShowDialRing need.
        // _initEventLayout sets mCongView before the fence listener can use it.
        final View rootView = inflater.inflate(R.layout.fragment_discovery_citymapview, container, false);
        //
        mProgressView = (ProgressBar) rootView.findViewById(R.id.simple_progress);

        // Tip shown only when the first city load returns no eggs.
        mViewCityNoEgg = (View) rootView.findViewById(R.id.tip_createnewforcity);
        if (mViewCityNoEgg != null) {
            mViewCityNoEgg.setVisibility(View.GONE);
            // An empty listener still makes the tip clickable, so taps on the tip are consumed by
            // it.
            mViewCityNoEgg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            //close btn
            Button btnClose = mViewCityNoEgg.findViewById(R.id.btn_close);
            if (btnClose != null) {
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewCityNoEgg.setVisibility(View.GONE);
                    }
                });
            }

        }

        // Must come first, because _initRingLayout below calls mapFragment directly.
        addMapFragment(R.id.mapfragment_container);

        _initRingLayout(rootView);

        // Depends on the rotary fragments that _initRingLayout has just created; it returns at
        // once when enableDialRing is false.
        addFilterFragment(R.id.rotaryswitch_container);

        _initEventLayout(rootView);

        // Starts the first load. The view it touches, rotarySwitchContainer, was found in
        // _initRingLayout.
        _initData();

        // Registers the new-egg receiver; onDestroy unregisters it.
        _onInit_localBroadcast();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();


        // Closes any open rotary switch so none stays open across a pause.
        if (mRSUserFragment!= null) mRSUserFragment.doClose();
        if (mRSCityFragment!= null) mRSCityFragment.doClose();
        if (mRSTimeFragment!= null) mRSTimeFragment.doClose();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapFragment.setIsShowCenterMarker(true);
        // The centre marker follows the add button: it is visible only when the add button exists
        // and is visible, and it is always hidden in locker mode (checked below).
        if (mFabAddTEG != null) mapFragment.doSetCenterMarkerVisible(mFabAddTEG.getVisibility() == View.VISIBLE?true:false);
        else mapFragment.doSetCenterMarkerVisible(false);
        //
        if(GalaxyApplication.isLockerMode){
            mapFragment.doSetCenterMarkerVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver first, so a late broadcast cannot add markers while the
        // fragment is being torn down.
        _onDestory_localBroadcast();
        //Clean all data pointer
        if (task_myprivate != null && !task_myprivate.isCancelled()) {
            // Running list tasks are cancelled before _clearList nulls the lists that their
            // callbacks write into.
            task_myprivate.cancel(true);
        }
        if (task_public != null && !task_public.isCancelled()) {
            task_public.cancel(true);
        }
        if (task_cityeggs != null && !task_cityeggs.isCancelled()) {
            task_cityeggs.cancel(true);
        }
        // After this call mTEGList and the group maps are null, so nothing may call doDataSetting
        // or _initData_TegList afterwards.
        _clearList();
        if (mMarkerFenceHandler != null ){
            mMarkerFenceHandler.onDestory();
        }
        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////////
    //region AMAPFragment
    private void addMapFragment(int resourceId) {
        // Routes map events back to this fragment. Refresh requests start a full reload, marker
        // taps open the detail screen, and map moves can drive the fence check.
        absBaseMapFragment.OnMapFragmentInteractionListener listener = new absBaseMapFragment.OnMapFragmentInteractionListener() {
            @Override
            public void onReFlesh() {
                // Drops refresh requests while a load is in progress, so the shared lists and
                // counter are not reset by a second load.
                if(!enableReFlesh) return;
                _initData();
            }

            @Override
            public void onMapLoaded() {

            }

            @Override
            public void onMarkerDragEnd(Location loc) {

            }

            @Override
            public void onMapMoveFinished(boolean byUserMove) {
                // Keeps the centre-marker rule in force after every move: hidden in locker mode or
                // when there is no add button.
                if(GalaxyApplication.isLockerMode){
                    mapFragment.doSetCenterMarkerVisible(false);
                }
                if(mFabAddTEG == null){
                    mapFragment.doSetCenterMarkerVisible(false);
                }
                // The fence location is updated only in debug builds, only for user moves, and
                // only at maximum zoom; every other move returns here.
                if(GalaxyApplication.isDebug == false || byUserMove == false) return;
                if(mMarkerFenceHandler == null || mapFragment.isMaxZoom() == false) return;
                mMarkerFenceHandler.updateLocation(mapFragment.doGetCenterLocation());
            }

            @Override
            public void onMarkClicked(Object obj) {
                // The cast assumes every marker object passed back is a JTTimeegg.
                TEGDetailActivity.startActivity(getActivity(), ((JTTimeegg) obj).getAccess_token());
            }

            @Override
            public void onInfoWindowClick() {

            }
        };
        // Starts with the centre marker hidden; _initRingLayout shows it if the add button exists.
        mapFragment = AMAPMapFragment.getNewInstance(false, false);
        mapFragment.doSetCenterMarkerVisible(false);
        mapFragment.setListener(listener);
        //
        addChildFragment(resourceId, mapFragment);
    }
    //endregion

    /////////////////////////////////////////////////////////////////
    //region TimeeggList

    private void _initList() {
        // Allocates every collection that doDataSetting fills; _clearList releases them again in
        // onDestroy.
        mTEGList = new ArrayList<>();

        mUserExtList = new HashMap<>();
        mCityTimeggData = new JTGoupTimeegg();
        mYearNameList= new ArrayList<>();
        mYearTimeggData= new JTGoupTimeegg();
    }
    /**
     * Empties each collection and nulls it, so any later use fails visibly instead of working on
     * stale data.
     */
    private void _clearList(){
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
     * Clears the rotary switches' cached data and resets mRingMode to 0 before reloading, so no
     * ring keeps showing data from the previous load.
     */
    private void _initData() {
        Log.d(TAG, "initData: ");
        if (mRSUserFragment != null) mRSUserFragment.doClearCacheData();
        if (mRSCityFragment != null) mRSCityFragment.doClearCacheData();
        if (mRSTimeFragment != null) mRSTimeFragment.doClearCacheData();

        mRingMode = 0;
        _initData_TegList();

    }
    private void _initData_TegList() {
        Log.d(TAG, "initData_TegList: ");
        // Without a network the load is skipped entirely: the progress bar is not shown and
        // enableReFlesh stays as it was.
        if (!NetworkStateHandler.isNetWorkAvailable()) {
            return;
        }
        // From here on, the load must end through _doUpdateLoadingStatus reaching the maximum, or
        // through the city task being cancelled; only those paths turn the progress bar off and
        // re-enable refresh.
        showProgress(true);
        enableReFlesh = false;
        doShowDiaRingButton(false);
        // Clears highlights, egg markers and both icon caches, and resets the ring view to mode 0,
        // so the map is empty before new markers arrive.
        if(mapFragment != null) {
            mapFragment.doClearHighlight();
            mapFragment.doClearAllTimeeggMarkers();
            MapMarkerIconHandler.clear();
            MapMarkerTegIconHandler.clear();
            doShowDialRing(0, true);

        }

        //
        mCurrentAPICount = 0;
        // The counter and the list are reset together, so the two coming responses count from 0
        // and append to an empty list.
        mTEGList.clear();
        // The city list is always requested first, because its tokens filter the private and
        // public responses.
        doGetCityEggs();
    }
    /**
     * Loads the current user's private eggs; the result arrives in GetTimeeggListListnerPrivate.
     */
    private void doGetPrivateEggs(){
        Log.d(TAG, "loadData:GetMyTimeEggListTask userid: " + CurrentUser.userID);

        task_myprivate = new TimeeggBL.GetMyPrivateTimeEggListTask();
        task_myprivate.setCallback(new GetTimeeggListListnerPrivate());
        task_myprivate.execute((Void) null);
    }

    /**
     * Loads public eggs for CurrentUser.userID; the result arrives in GetTimeeggListListnerPublic.
     */
    private void doGetPublicEggs(){
        Log.d(TAG, "loadData:GetPublicTimeEggListTask userid: " + CurrentUser.userID);

        task_public = new TimeeggBL.GetPublicTimeEggListTask(CurrentUser.userID);
        task_public.setCallback(new GetTimeeggListListnerPublic());
        task_public.execute((Void) null);
    }

    /**
     * Handles the private-egg response. In debug builds it drives the fence test instead of
     * drawing normal markers.
     */
    class GetTimeeggListListnerPrivate implements JTArrayListCallbackListener {
        @Override
        public void onFinish(ArrayList<Object> nodes, String token) {
            Log.d(TAG, "GetTimeeggListListnerPrivate.onFinish: ");
            // Counted first, so the progress state moves on even if the marker work below throws.
            _doUpdateLoadingStatus();
            if (GalaxyApplication.isDebug) {
                // test marker fence.
                mapFragment.clearAllFenceMarkers();
                // In debug builds the private eggs become fence markers, and the fence handler
                // starts watching them; they are not added to mTEGList or to the normal markers.
                mapFragment.addFenceMarkers((ArrayList<Object>) nodes);
                if (mMarkerFenceHandler != null) {
                    mMarkerFenceHandler.doStart((ArrayList<Object>) nodes);
                }
            } else {
                // clustering for map
                doDataSetting((ArrayList<Object>) nodes);
                // Removes eggs already drawn from the city list before adding markers.
                ArrayList<Object> newEggs = doFilterTEGList(nodes);
                mapFragment.doAddTimeeggMarkers(newEggs);
                doShowDiaRingButton(true);
            }
        }

        @Override
        public void onCancelled(ArrayList<Object> cancelList, String message) {
            _doUpdateLoadingStatus();
        }
    }

    /**
     * Handles the public-egg response: it caches the result, feeds the rotary groups, and draws
     * markers for eggs not already drawn.
     */
    class GetTimeeggListListnerPublic  implements JTArrayListCallbackListener {
        @Override
        public void onFinish(ArrayList<Object> nodes, String token) {
            Log.d(TAG, "GetTimeeggListListnerPublic.onFinish: ");
            // Like the private listener, it counts the response before any other work.
            _doUpdateLoadingStatus();
            // Save in cache.
            CurrentDataInfo.doSetTEGUpdateInfo(nodes);
            // Runs on the unfiltered list, so city eggs that also appear here are still counted in
            // the user, city and year groups.
            doDataSetting((ArrayList<Object>) nodes);
            // clustering for map
            ArrayList<Object> newEggs = doFilterTEGList(nodes);
            mapFragment.doAddTimeeggMarkers(newEggs);

            //check can show ringbutton
            doShowDiaRingButton(true);
        }

        @Override
        public void onCancelled(ArrayList<Object> cancelList, String message) {
            _doUpdateLoadingStatus();
        }
    }
    /**
     * Returns only the eggs whose access token is not in mCityTEGTokenList. For example, with city
     * tokens {a, b} and nodes [a, c], the result is [c]. A null or empty input gives a new empty
     * list.
     */
    private ArrayList<Object> doFilterTEGList(ArrayList<Object> nodes){
        ArrayList<Object> result = new ArrayList<>();
        if(nodes == null || nodes.size() <= 0) return result;
        // With no city tokens the input list itself is returned, not a copy, so callers get the
        // same object they passed in.
        if(mCityTEGTokenList == null || mCityTEGTokenList.size() <= 0) return nodes;

        // Each node is cast to JTTimeegg, so the list must hold only eggs.
        for (Object node : nodes) {
            JTTimeegg teg = (JTTimeegg) node;
            String token = teg.getAccess_token();
            if(mCityTEGTokenList.containsKey(token) == false){
                //add to filtered list
                result.add(node);
            }else{
                Log.d(TAG, "doFilterTEGList: " + teg.getTitle());
            }

        }
        return result;
    }
    /**
     * Loads eggs for the current city, draws them, stores their tokens for filtering, and then
     * starts the private and public loads. With no current city it empties the token map and
     * starts those two loads at once.
     */
    private void doGetCityEggs(){
        String cityname = CurrentDataInfo.getCurrentCity();
        if(TextUtils.isEmpty(cityname)){
            if(mCityTEGTokenList != null) mCityTEGTokenList.clear();
            doGetPrivateEggs();
            doGetPublicEggs();
            return;
        }

        task_cityeggs = new TimeeggBL.GetCityTimeEggListTask(cityname);
        task_cityeggs.setCallback(new JTArrayListCallbackListener() {
            @Override
            public void onFinish(ArrayList<Object> nodes, String token) {
                Log.d(TAG, "GetCityTimeEggListTask.onFinish: ");
                // The no-egg tip appears only the first time an empty city result arrives in this
                // fragment's life; later empty results leave it alone.
                if (nodes.size() <= 0 && mIsFirstEnter) {
                    // Show no nearby teg info tip.
                    mViewCityNoEgg.setVisibility(View.VISIBLE);
                    mIsFirstEnter = false;
                }
                // The map and its tokens are rebuilt for each city result, so filtering uses only
                // the latest city list.
                if(mCityTEGTokenList == null) mCityTEGTokenList = new HashMap<>();
                // Clearing first means tokens from a previous city do not filter out eggs from
                // this load.
                mCityTEGTokenList.clear();
                for(JTTimeegg teg : (ArrayList<JTTimeegg>)(Object)nodes){
                    String token2 = teg.getAccess_token();
                    mCityTEGTokenList.put(token2,token2);
                }
                // Draw markers
                if(nodes.size() >= 1) mapFragment.doAddTimeeggMarkers(nodes);
                //get all timeegg
                doGetPrivateEggs();
                // The two follow-up loads run only after the city result is in, so their filter is
                // already complete.
                doGetPublicEggs();
            }

            @Override
            public void onCancelled(ArrayList<Object> cancelList, String message) {
                // When the city task is cancelled, the private and public loads are never started,
                // so the load ends here instead of through the counter.
                showProgress(false);
                enableReFlesh = true;
            }
        });
        task_cityeggs.execute((Void) null);
    }
    /**
     * Appends a response to mTEGList and rebuilds every rotary group from the whole list, so after
     * both responses the groups cover private and public eggs together.
     */
    private void doDataSetting(ArrayList<Object> nodes){
        // When rings are disabled, nothing is stored and all groups stay empty.
        if(!enableDialRing) return;
        //////////////////////////////////////
        mTEGList.addAll(nodes);
        // All groups are rebuilt from scratch on each call; only mTEGList accumulates.
        mUserExtList.clear();
        mCityTimeggData.clearAll();
        mYearNameList.clear();
        mYearTimeggData.clearAll();
        //sort by UpdateDT
        ListUtil.sortTEGByUpdateDTDesc(mTEGList);
        //Set the lastest user TEG
        for (JTTimeegg teg : (ArrayList<JTTimeegg>) (Object) mTEGList) {
            // Users are keyed by the string form of the user id, the same key that
            // getScreenUserList looks up.
            String uid = "" + teg.getUser_id();
            // Because the list is sorted newest update first, the first egg seen for a user is
            // that user's latest. For example, eggs for user 7 updated at times 300 and 100 store
            // the 300 one.
            if (mUserExtList.containsKey(uid) == false) {
                JTUserExt user = new JTUserExt(teg.getUser());
                user.setLastestTEG(teg);
                //
                mUserExtList.put(uid, user);
            }
        }
        //sort by TGTime
        ListUtil.sortTEGByTgTimeDesc(mTEGList);
        // The list is now ordered by egg time, newest first, so eggs are appended to each city and
        // year group in descending order.
        for (JTTimeegg teg : (ArrayList<JTTimeegg>) (Object) mTEGList) {
            //set city group
            String cityname = teg.getCity();
            // Eggs with no city are left out of the city groups but still go into the year groups.
            if (!TextUtils.isEmpty(cityname)) {
                mCityTimeggData.addTimeeggEnd(cityname, teg);
            }
            //set year name in desc
            String name = DateUtil.getDateFromSeconds(teg.getTgTimeLong(), "yyyy");
            // An egg whose time gives no year string is left out of the year groups entirely.
            if (TextUtils.isEmpty(name)) continue;
            // Each year is kept once. For example, eggs from 2018, 2018 and 2017 give the names
            // [2018, 2017].
            if (mYearNameList.contains(name) == false) {
                mYearNameList.add(name);
            }
            //set time group
            mYearTimeggData.addTimeeggEnd(name, teg);
        }
        // Replaces the list with the order ListUtil gives, which the year ring receives in
        // doOpenTimeRing.
        mYearNameList = ListUtil.getOrderedYearList(mYearNameList);
    }

    /**
     * Called once for each private or public response, finished or cancelled. Progress ends only
     * when the count reaches API_Max_Count.
     */
    private void _doUpdateLoadingStatus() {
        mCurrentAPICount++;
        //
        if (mCurrentAPICount >= API_Max_Count) {
            // For example, the first response makes the count 1 and changes nothing; the second
            // makes it 2, hides the progress bar and re-enables refresh.
            showProgress(false);
            enableReFlesh = true;
        }
    }
    //endregion

    /////////////////////////////////////////////////////////////////
    //region RotarySwitchFragment
    // 显示在最近邻页签
    private View mViewCityNoEgg;
    // 页签被第一次打开
    private boolean mIsFirstEnter = true;
    /**
     * Adds all three rotary fragments to one container with tags "1", "2" and "3" and hides them
     * all. showFilterFragment later finds them by these tags.
     */
    private void addFilterFragment(int resourceId) {
        // With rings disabled the fragments were never created, so nothing is added.
        if(!enableDialRing) return;

        // The fragments must already have been created in _initRingLayout.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(resourceId, mRSUserFragment, "1");
        transaction.add(resourceId, mRSCityFragment, "2");
        transaction.add(resourceId, mRSTimeFragment, "3");

        transaction.hide(mRSUserFragment);
        transaction.hide(mRSCityFragment);
        transaction.hide(mRSTimeFragment);
        transaction.commit();
    }

    /**
     * Hides all three rotary fragments, then shows only the one passed in; passing null hides them
     * all.
     */
    private void showFilterFragment(Fragment showItem) {
        FragmentManager fm = getChildFragmentManager();
        // The tags must match those used in addFilterFragment.
        Fragment userRS = fm.findFragmentByTag("1");
        Fragment cityRS = fm.findFragmentByTag("2");
        Fragment yearRS = fm.findFragmentByTag("3");

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.hide(userRS);
        transaction.hide(cityRS);
        transaction.hide(yearRS);

        if (showItem != null) transaction.show(showItem);
        transaction.commit();
    }

    /**
     * Finds the floating buttons and wires their clicks; when rings are enabled it also creates
     * the three rotary fragments and their listeners. mapFragment must already exist.
     */
    private void _initRingLayout(View root) {
        mFabAddTEG = (FloatingActionButton) root.findViewById(R.id.fab_add);
        if (mFabAddTEG != null) {
            //TODO：when closer ring. need not show
            mapFragment.doSetCenterMarkerVisible(true);
            // The create screen opens only after the map permission check grants access.
            mFabAddTEG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Check map permission before creating a TEG
                    permissionHandler = new PermissionHandler(getActivity(), new PermissionHandler.CallbackListener() {
                        @Override
                        public void onGranted() {
                            doGotoCreateTEG();
                        }
                    });
                    // The handler is stored in a field, so it stays reachable while the permission
                    // result is pending.
                    permissionHandler.checkForMap();
                }
            });
        }

        // This and the sub-button lookups below are used without null checks, so the layout must
        // contain these ids.
        mFabRing = (FloatingActionButton) root.findViewById(R.id.fab_ring);
        // The ring button is hidden unless rings are enabled.
        mFabRing.setVisibility(View.GONE);
        if(enableDialRing) mFabRing.setVisibility(View.VISIBLE);
        mFabRing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag flips before either branch runs, so true here means this tap opens the
                // ring UI.
                mIsOpenRingFABList = !mIsOpenRingFABList;
                // In debug builds the tap shows or hides the three sub-buttons and switches
                // between mode 1 and mode 0.
                if (GalaxyApplication.isDebug) {
                    if (mIsOpenRingFABList) {
                        mFabRing.setImageResource(R.drawable.close_white);
                        //show sub btn
                        mFabRingUser.setVisibility(View.VISIBLE);
                        mFabRingCity.setVisibility(View.VISIBLE);
                        mFabRingTime.setVisibility(View.VISIBLE);
                        doShowDialRing(1, true);
                        mapFragment.doCloseCluster();
                    }
                    else {
                        mFabRing.setImageResource(R.drawable.ring_white);
                        //hide sub btn
                        mFabRingUser.setVisibility(View.GONE);
                        mFabRingCity.setVisibility(View.GONE);
                        mFabRingTime.setVisibility(View.GONE);
                        //
                        doShowDialRing(0, true);
                        mapFragment.doShowCluster();

                    }
                    return;
                }

                //Hide sub btn
                mFabRingUser.setVisibility(View.GONE);
                // In normal builds the sub-buttons stay hidden, and the tap opens or closes the
                // user ring directly without going through doShowDialRing, so mRingMode is not
                // changed here.
                mFabRingCity.setVisibility(View.GONE);
                mFabRingTime.setVisibility(View.GONE);
                //
                if (mIsOpenRingFABList) {
                    // Opening hides the add button and the clustering, and shows the user ring
                    // with fresh data.
                    mFabRing.setImageResource(R.drawable.close_white);
                    rotarySwitchContainer.setVisibility(View.VISIBLE);
                    //Display user ring.
                    doOpenUserRing(true);
                    doCloseAddFAB();
                    mapFragment.doCloseCluster();
                } else {
                    //Close to default
                    mFabRing.setImageResource(R.drawable.ring_white);
                    rotarySwitchContainer.setVisibility(View.INVISIBLE);
                    //
                    doCloseUserRing(true);
                    //
                    doOpenAddFAB();
                    mapFragment.doShowCluster();
                }
            }
        });

        // Each sub-button toggles its own ring. A tap while that mode is active sends the negative
        // mode, which closes it; any other tap opens it and closes the other two.
        mFabRingUser = (FloatingActionButton) root.findViewById(R.id.fab_ring_user);
        mFabRingUser.setVisibility(View.GONE);
        mFabRingUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with mRingMode 1 a tap sends -1; with mode 0 or 2 it sends 1.
                if (mRingMode == 1) {
                    doShowDialRing(-1, true);
                } else{
                    doShowDialRing(1, true);
                }
            }
        });

        mFabRingCity = (FloatingActionButton) root.findViewById(R.id.fab_ring_city);
        mFabRingCity.setVisibility(View.GONE);
        mFabRingCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle for the city ring, using mode 2.
                if (mRingMode == 2){
                    doShowDialRing(-2, true);
                } else{
                    doShowDialRing(2, true);
                }
            }
        });

        mFabRingTime = (FloatingActionButton) root.findViewById(R.id.fab_ring_time);
        mFabRingTime.setVisibility(View.GONE);
        mFabRingTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for the year ring, using mode 3.
                if (mRingMode == 3){
                    doShowDialRing(-3, true);
                } else{
                    doShowDialRing(3, true);
                }
            }
        });

        // Needed by doShowDialRing even when rings are disabled, so it is found before the
        // ring-enabled block.
        rotarySwitchContainer = (FrameLayout) root.findViewById(R.id.rotaryswitch_container);
        //Ini sub-fragment
        if(enableDialRing) {
            //User Fragment
            mRSUserFragment = RotarySwitchUserFragment.newInstance();
            // User ring: changing the shown item filters the map to that user's eggs, a sub-item
            // moves to and highlights its time bag, and taps open the user's city line or the egg
            // detail.
            mRSUserFragment.doSetListener(new absRotarySwitchFragment.OnRotarySwitchInteractionListener() {

                @Override
                public void onActionButtonClicked() {
                    if (mapFragment != null){
                        mapFragment.doClearHighlight();
                    }
                }

                @Override
                public void onItemClicked(Object data) {
                    if (data == null) return;
                    //Show the user's timeeggs
                    JTUserExt user = (JTUserExt) data;
                    // Opens the city line starting from the user's latest egg, as set in
                    // doDataSetting; users with no latest egg do nothing.
                    if( user != null) {
                        JTTimeegg teg = user.getLastestTEG();
                        if (teg != null) {
                            // - Open user city line
                            UserCitylineActivity.startActivity(getActivity(), teg);
                        }
                    }
                }

                @Override
                public void onShowItemDetail(Object data, int seq) {

                }

                @Override
                public void onShowItemChangeTo(Object data) {
                    if (data == null) return;
                    //Show the user's timeeggs
                    if (mapFragment != null){
                        // The item is read as JTUser, so the user-ring data must be of that type;
                        // getScreenUserList supplies JTUserExt objects.
                        int userid = ((JTUser) data).getUser_id();
                        mapFragment.doShowUserTimeeggsByUserid(userid);
                    }
                }

                @Override
                public void onShowSubItemDetail(Object subData, int seq, Object supperData) {
                    JTTimebag currentBag = (JTTimebag) subData;
                    if (currentBag != null) {
                        // Moves the map to the bag's location using the values 5.0 and 0.4, then
                        // highlights the egg that owns the bag.
                        mapFragment.doMoveToPositionByAMAP(currentBag.getGPSLocation(), 5.0F, 0.4F);
                        mapFragment.doHighlight(currentBag.getTimeeggToken());
                    }
                }

                @Override
                public void onShowSubItemChangeTo(Object data) {

                }

                @Override
                public void onSubItemClicked(Object data) {
                    if (data == null) return;
                    // The cast assumes every sub-item in the user ring is a JTTimebag.
                    JTTimebag currentBag = (JTTimebag) data;
                    Log.d(TAG, "onBagClicked: ");
                    String token = currentBag.getTimeeggToken();
                    if (!TextUtils.isEmpty(token)) {
                        Log.d(TAG, "token: " + token);
                        TEGDetailActivity.startActivity(getActivity(), token,
                                currentBag.getTimebag_id());
                    }
                }
            });
            //City Fragment
            mRSCityFragment = RotarySwitchCityFragment.newInstance();
            // City ring: a sub-item shows only its owner's eggs, then moves to and highlights that
            // egg; the action button clears both the highlight and the user filter.
            mRSCityFragment.doSetListener(new absRotarySwitchFragment.OnRotarySwitchInteractionListener() {
                @Override
                public void onActionButtonClicked() {
                    if (mapFragment != null){
                        mapFragment.doClearHighlight();
                        // Passing -1 removes the per-user filter, the same value the close methods
                        // use.
                        mapFragment.doShowUserTimeeggsByUserid(-1);
                    }
                }

                @Override
                public void onItemClicked(Object data) {
                    if(data == null) return;
                }

                @Override
                public void onShowItemDetail(Object data, int seq) {

                }

                @Override
                public void onShowItemChangeTo(Object data) {

                }

                @Override
                public void onShowSubItemDetail(Object subData, int seq, Object supperData) {
                    JTTimeegg bag = (JTTimeegg)subData;
                    if (bag == null || mapFragment == null ) return;
                    // Filters the map to the egg owner's markers before moving to and highlighting
                    // the egg.
                    int tuid = bag.getUser().getUser_id();
                    mapFragment.doShowUserTimeeggsByUserid(tuid);
                    mapFragment.doMoveToPositionByAMAP(bag.getGPSLocation(), 5.0F, 0.4F);
                    //
                    mapFragment.doHighlight(bag.getAccess_token());

                }

                @Override
                public void onShowSubItemChangeTo(Object data) {

                }

                @Override
                public void onSubItemClicked(Object data) {
                    if (data == null || !(data instanceof JTTimeegg)) return;
                    UserCitylineActivity.startActivity(getActivity(), (JTTimeegg) data);
                }
            });
            //Year Fragment
            mRSTimeFragment = RotarySwitchYearFragment.newInstance();
            // Year ring: changing the shown year filters the map to that year, and a sub-item
            // moves to and highlights its egg.
            mRSTimeFragment.doSetListener(new absRotarySwitchFragment.OnRotarySwitchInteractionListener() {
                @Override
                public void onActionButtonClicked() {
                    if (mapFragment != null){
                        mapFragment.doClearHighlight();
                    }
                }

                @Override
                public void onItemClicked(Object data) {
                    if(data == null) return;
                }

                @Override
                public void onShowItemDetail(Object data, int seq) {

                }

                @Override
                public void onShowItemChangeTo(Object data) {
                    // The item is passed on as a year string, matching the names built in
                    // doDataSetting.
                    if (mapFragment != null) mapFragment.doShowUserTimeeggsByYear((String) data);
                }

                @Override
                public void onShowSubItemDetail(Object subData, int seq, Object supperData) {
                    JTTimeegg bag = (JTTimeegg)subData;
                    if (bag == null || mapFragment == null ) return;
                    mapFragment.doMoveToPositionByAMAP(bag.getGPSLocation(), 5.0F, 0.4F);
                    //
                    mapFragment.doHighlight(bag.getAccess_token());
                }

                @Override
                public void onShowSubItemChangeTo(Object data) {

                }

                @Override
                public void onSubItemClicked(Object data) {
                    if (data == null || !(data instanceof JTTimeegg)) return;
                    UserCitylineActivity.startActivity(getActivity(), (JTTimeegg)data);
                }
            });
        }//Enable rings
    }

    /**
     * Enables or disables all ring buttons together. It is disabled when a load starts and enabled
     * again after the eggs are drawn, so rings are not opened on partial data.
     */
    private void doShowDiaRingButton(Boolean enable){
        if(!enableDialRing) return;
        if (mFabRing!= null) mFabRing.setEnabled(enable);
        if (mFabRingUser!= null) mFabRingUser.setEnabled(enable);
        if (mFabRingCity!= null) mFabRingCity.setEnabled(enable);
        if (mFabRingTime!= null) mFabRingTime.setEnabled(enable);
    }

    /**
     * The centre marker is first hidden, shown again only if the add button exists, and hidden
     * last in locker mode; the last rule wins.
     */
    private void doOpenAddFAB(){
        mapFragment.doSetCenterMarkerVisible(false);
        if (mFabAddTEG != null) {
            mFabAddTEG.setVisibility(View.VISIBLE);
            mapFragment.doSetCenterMarkerVisible(true);
        }
        //
        if(GalaxyApplication.isLockerMode){
            mapFragment.doSetCenterMarkerVisible(false);
        }
    }

    /**
     * Hiding the add button also hides the centre marker, so no new egg can be placed while a ring
     * is open.
     */
    private void doCloseAddFAB(){
        if (mFabAddTEG != null) {
            mFabAddTEG.setVisibility(View.INVISIBLE);
        }
        mapFragment.doSetCenterMarkerVisible(false);
    }

    /**
     * With fWithData, it replaces the ring's data with the users whose eggs are on screen, then
     * shows only this fragment.
     */
    private void doOpenUserRing(boolean fWithData){
        if (mRSUserFragment == null) return;
        if (fWithData) {
            mRSUserFragment.doClearData();
            //set list
            mRSUserFragment.doSetData(getScreenUserList(), null);
        }

        // The tag lookup inside requires addFilterFragment to have committed earlier.
        showFilterFragment(mRSUserFragment);
        mFabRingUser.setImageResource(R.drawable.close_white);
    }

    /**
     * Closes the user ring, optionally clears its data, resets its button icon, and removes any
     * user filter and highlight from the map.
     */
    private void doCloseUserRing(boolean fWithData){
        if (mRSUserFragment == null) return;
        if (fWithData) {
            mRSUserFragment.doClearData();
        }
        //
        mRSUserFragment.doClose();
        // remove user show on map.
        mFabRingUser.setImageResource(R.drawable.ring_user);
        // Every close method ends by clearing the user filter and the highlight, so closing any
        // ring leaves every marker visible.
        if (mapFragment != null) {
            mapFragment.doShowUserTimeeggsByUserid(-1);
            mapFragment.doClearHighlight();
        }
    }

    /**
     * Fills the city ring with the on-screen city names and the city groups built in
     * doDataSetting.
     */
    private void doOpenCityRing(boolean fWithData){
        if (mRSCityFragment == null) return;
        if (fWithData) {
            mRSCityFragment.doClearData();
            //set list
            mRSCityFragment.doSetData(getScreenCitynameList(), mCityTimeggData);
        }
        // Shows only the city fragment and marks its button with the close icon.
        showFilterFragment(mRSCityFragment);
        mFabRingCity.setImageResource(R.drawable.close_white);
    }
    /**
     * Same close steps as the user ring, for the city ring.
     */
    private void doCloseCityRing(boolean fWithData){
        if (mRSCityFragment == null) return;
        if (fWithData) {
            mRSCityFragment.doClearData();
        }
        //
        mRSCityFragment.doClose();
        // remove user show on map.
        mFabRingCity.setImageResource(R.drawable.ring_city);
        if (mapFragment != null) {
            mapFragment.doShowUserTimeeggsByUserid(-1);
            mapFragment.doClearHighlight();
        }
    }

    /**
     * Fills the year ring with the ordered year names and the year groups built in doDataSetting.
     */
    private void doOpenTimeRing(boolean fWithData){
        if (mRSTimeFragment == null) return;
        if (fWithData) {
            mRSTimeFragment.doClearData();
            //set list
            mRSTimeFragment.doSetData(mYearNameList, mYearTimeggData);
        }

        showFilterFragment(mRSTimeFragment);
        mFabRingTime.setImageResource(R.drawable.close_white);
    }
    /**
     * Same close steps as the user ring, for the year ring.
     */
    private void doCloseTimeRing(boolean fWithData){
        if (mRSTimeFragment == null) return;
        if (fWithData) {
            mRSTimeFragment.doClearData();
        }
        //
        mRSTimeFragment.doClose();
        // remove user show on map.
        mFabRingTime.setImageResource(R.drawable.ring_time);
        if (mapFragment != null) {
            mapFragment.doShowUserTimeeggsByUserid(-1);
            mapFragment.doClearHighlight();
        }
    }

    /**
     * MUST make sure all data was prepared before call this method.
     * @param mode
     */
    private void doShowDialRing(int mode, boolean fWithData){
        // Opening mode n closes the other two rings and the add button first; a negative mode
        // closes only that ring and brings back the add button. The ring container is visible only
        // for positive modes. For example, mode 2 closes user and time, opens city, and shows the
        // container.
        if(!enableDialRing) {
            // With rings disabled, every request ends in mode 0 with the container hidden,
            // whatever mode was asked for.
            this.mRingMode = 0;
            rotarySwitchContainer.setVisibility(View.INVISIBLE);
            return;
        }
        //
        int tmode = mRingMode;
        // The new mode is stored before the switch, so a negative close mode stays in mRingMode;
        // the next tap on that button then sees a mode other than its own and opens the ring
        // again.
        mRingMode = mode;
        switch (mode){
            // Closing leaves the other rings as they are and only restores the add button and
            // centre marker.
            case -3://Close time ring
                doCloseTimeRing(true);
                doOpenAddFAB();
                break;
            case -2://Close city ring
                doCloseCityRing(true);
                doOpenAddFAB();
                break;
            case -1://Close User
                doCloseUserRing(true);
                doOpenAddFAB();
                break;
            // The add button is hidden before the ring opens, so the ring and the centre marker
            // are never shown together.
            case 1:
                doCloseAddFAB();
                //
                doCloseCityRing(true);
                doCloseTimeRing(true);
                //
                doOpenUserRing(true);
                break;
            case 2:
                doCloseAddFAB();
                //
                doCloseUserRing(true);
                doCloseTimeRing(true);
                doOpenCityRing(true);
                break;
            case 3:
                doCloseAddFAB();
                //
                doCloseUserRing(true);
                doCloseCityRing(true);
                //
                doOpenTimeRing(true);
                break;
            // Mode 0 and any other value close all rings and restore the add button.
            default:
                //hide
                doCloseUserRing(true);
                doCloseCityRing(true);
                doCloseTimeRing(true);
                doOpenAddFAB();
                break;
        }
        //show ring container when rings
        rotarySwitchContainer.setVisibility(mRingMode > 0?View.VISIBLE : View.INVISIBLE);
    }

    //Get the screen teglist
    private ArrayList<Object> getScreenUserList(){
        // Builds the user-ring list by matching users visible on the map to the JTUserExt entries
        // from doDataSetting; visible users with no entry are skipped.
        ArrayList<Object> list = new ArrayList<>();
        if(mapFragment == null) return list;
        // Each visible user is looked up by the same string key, "" + user id, that doDataSetting
        // uses.
        ArrayList<? extends JTUser> mScreenUserList = mapFragment.doGetScreenUserList();
        //
        for(JTUser user : mScreenUserList) {
            int tuid = user.getUser_id();
            Object uext = mUserExtList.get("" + tuid);
            //
            if (uext != null) {
                list.add(uext);
                Log.d(TAG, "screenUserList: [" + tuid + "]" + user.getUsername());
            }
        }
        return list;
    }
    //Get the screen Citylist
    private ArrayList<Object> getScreenCitynameList(){
        // With no map an empty list is returned; otherwise the map's own list of visible city
        // names is returned directly.
        ArrayList<Object> list = new ArrayList<>();
        if(mapFragment == null) return list;
        return mapFragment.doGetScreenCitynameList();
    }

    //endregion

    /////////////////////////////////////////////////////////////////
    //region Other AddTEG
    private void doGotoCreateTEG(){
        //////////////////////////////////////////////////////////////
        JTTimeegg mNewTEGData = getNewTimeeggData();
        //////////////////////////////////////////////////////////////

        TEGCreateActivity.startActivityForResult(getActivity(), mNewTEGData);
    }
    /**
     * Builds the starting data for a new egg: today's date, public, an empty city, and the
     * location converted by GPSUtil. The location is the map centre, or the device location in
     * locker mode, and is left unset when none is available.
     */
    private JTTimeegg getNewTimeeggData() {
        //Can't empty, then set default
        JTTimeegg mCurrentTEGData = new JTTimeegg();
        //set current day
        mCurrentTEGData.setFormatTg_time(DateUtil.getToday());
        //default is public
        mCurrentTEGData.setPublic(true);
        //set city
        mCurrentTEGData.setCity("");
        //Set location
        Location location = mapFragment.doGetCenterLocation();
        // In locker mode the device location replaces the map centre, since the centre marker is
        // hidden there.
        if(GalaxyApplication.isLockerMode){
            location = LocationClientHandler.getMyLocation();
        }
        // A null location leaves the GPS type, latitude and longitude unset.
        if (location != null) {
            Location loc = GPSUtil.convertGSP2AMAP(location);
            // The provider of the converted location is stored as the GPS type, and the
            // coordinates are stored as strings.
            mCurrentTEGData.setGPSType(loc.getProvider());
            mCurrentTEGData.setLatitude("" + loc.getLatitude());
            mCurrentTEGData.setLongitude("" + loc.getLongitude());
        }
        return mCurrentTEGData;
    }
    //endregion

    /////////////////////////////////////////////////////////////////
    //region Extensions


    private void initMarkerFenceHandler() {
        // Only status 1 triggers a reaction. It plays the confetti animation, highlights the
        // fence's egg at the map centre, and shows a toast with its identifier.
        mMarkerFenceHandler = new MarkerFenceHandler();
        mMarkerFenceHandler.setListener(new MarkerFenceClient.MarkerFenceListener() {
            @Override
            public void onMarkerFenceActioned(String ident, int status) {
                //获得了神秘蛋
                if (1 == status) {
                    Log.d(TAG, "in:token:" + ident + ".location:");
                    //
                    mCongView.playAnimation();
                    mapFragment.doHighlightCenter(ident);
                    //TODO:change test code to reality code.
                    Toast.makeText(getActivity(), "你已经打开了一颗神秘蛋[" + ident + "]", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    //endregion

    /////////////////////////////////////////////////////////////////
    //region Local Notification
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver localReceiver_tegcreated;
    /**
     * Sets up the confetti view. It stays hidden and non-clickable except while the animation
     * plays, and it hides again when the animation ends or is cancelled.
     */
    private void _initEventLayout(View rootView) {
        mCongView = rootView.findViewById(R.id.cong_icon);
        // Not clickable, so the overlay never blocks taps on the map below.
        mCongView.setClickable(false);
        mCongView.setVisibility(View.GONE);
        mCongView.setAnimation(R.raw.confetti);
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

    /**
     * Listens for the egg-created action. It adds the new egg's marker to the map and moves the
     * map to it, without a full reload.
     */
    private void _onInit_localBroadcast() {
        _onDestory_localBroadcast();
        // Receiver for Add into my timeegg.
        localReceiver_tegcreated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The egg travels as a Serializable extra under "NewTimeegg"; broadcasts without
                // it are ignored.
                JTTimeegg teg = (JTTimeegg) intent.getSerializableExtra("NewTimeegg");
                if (teg != null) {
                    mapFragment.doAddTimeeggMarker(teg, true);
                    mapFragment.doMoveToPositionByAMAP(teg.getGPSLocation());
                }
            }
        };
        // Local broadcasts stay within this app's process; the matching unregister call is in
        // _onDestory_localBroadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.registerReceiver(localReceiver_tegcreated,
                JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.TEG_CREATED"));
    }

    /**
     * Skips the unregister call when registration never happened, for example when the view was
     * never created.
     */
    private void _onDestory_localBroadcast() {
        if(localBroadcastManager != null && localReceiver_tegcreated!=null) {
            localBroadcastManager.unregisterReceiver(localReceiver_tegcreated);
        }
    }
    //endregion

}
