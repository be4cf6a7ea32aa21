/*
 * Shows public time eggs as swipeable cards in a ViewPager, with a map that draws the city line of
 * the selected card. _initData resets the pager, the map and the paging counters, then
 * doGetTEGList starts a background task for one page. The GetTimeeggListListnerPublic callback
 * appends the results to the adapter, reveals the map, and on page 0 draws the first card's route.
 * Selecting a card draws its route and fetches the next page near the end, and repeated drags at
 * the first card force a reload. isRefleshing blocks reloads and prefetches while a request runs,
 * and local broadcasts for public eggs also trigger a reload.
 */
package com.cyrator.timeeggs.galaxy.home.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseFragment;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.home.FrameDisTouchLayout;
import com.cyrator.timeeggs.galaxy.home.HomeActivity;
import com.cyrator.timeeggs.galaxy.home.PagerAdapter.TimeeggPagerAdapter;
import com.cyrator.timeeggs.galaxy.map.AMAPMapFragment;
import com.cyrator.timeeggs.galaxy.map.absBaseMapFragment;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.NetworkStateHandler;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTCity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeMapegg;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.UserCitylineMapActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryCardviewFragment extends absBaseFragment {
    private static final String TAG = "DiscoveryCardviewFragme";
    private View mRootView;
    private ViewPager mViewPager;
    private TimeeggPagerAdapter mPageAdapter;
    private FrameDisTouchLayout mapContainter;
    private View mViewNoEgg;

    private boolean isRefleshing = false;//防止页面切换时导致重复加载
    /**
     * mCurrentPage is the page last requested, and mCurrentPage_old is the one before it, so a
     * page that comes back empty can be rolled back.
     */
    private int mCurrentPage = 0;
    private int mCurrentPage_old = 0;

    private AMAPMapFragment mapFragment = null;


    /**
     * Set on every page selection; the shown code only writes it.
     */
    private JTTimeegg mLastTimeegg=null;

    private int countPullRight=0;//停在第一页时的拖动计数，超过阈值则刷新
    public static DiscoveryCardviewFragment newInstance() {
        return new DiscoveryCardviewFragment();
    }

    public DiscoveryCardviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_discovery_cardview, container, false);
        mProgressView = (ProgressBar) mRootView.findViewById(R.id.simple_progress);

        mViewNoEgg = mRootView.findViewById(R.id.view_system_message);
        if(mViewNoEgg!=null){
            mViewNoEgg.setVisibility(View.INVISIBLE);
            Button mRetry = (Button) mRootView.findViewById(R.id.btn_system_message);
            mRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doReload();
                }
            });
        }
        mViewPager = (ViewPager) mRootView.findViewById(R.id.card_pager);
        mPageAdapter= new TimeeggPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While the pager rests on the first card, each scroll callback during a drag
                // reports position 0 with zero offset, so the counter grows with how long the user
                // keeps pulling against the start.
                if(position==0&&positionOffset==0&&positionOffsetPixels==0){
                    Log.d(TAG, "onPageScrolled:at begin "+countPullRight);
                    countPullRight++;
                }

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected: "+position);
                // The cast at the next call requires every card's egg to be a JTTimeMapegg,
                // because the route is drawn from its city line.
                JTTimeegg tEG = mPageAdapter.getTimeegg(position);
                Log.d(TAG, "onPageSelected: "+position+":title"+tEG.getTitle());
                if(mLastTimeegg==null){
                    mLastTimeegg =tEG;
                }

                _addCityline2Map((JTTimeMapegg) tEG);
                mLastTimeegg=tEG;
                //接近最后一页，加载下一页
                if(!isRefleshing&&(position+5)>=mPageAdapter.getCount()){
                    // With 20 cards, selecting position 15 gives 15+5 >= 20, so the next page is
                    // requested; isRefleshing stops a second request until this one finishes.
                    Log.d(TAG, "to load page.... "+(mCurrentPage+1));
                    doGetTEGList(mCurrentPage+1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
        Log.d(TAG, "onPageScrollStateChanged: "+state);
                // Each gesture is judged once it settles. More than 10 counts, for example 11
                // callbacks pulling at the first card, triggers doReload, and the counter is
                // always reset so the next gesture starts from zero.
                if(state==ViewPager.SCROLL_STATE_IDLE){
                    if(countPullRight>10){
                        Log.d(TAG, "onPageScrolled:bing go!!!!!!!! ");
                        doReload();
                    }
                    countPullRight=0;
                }
            }
        });
        // An 8dp gap separates cards, and three cards on each side of the current one stay alive.
        mViewPager.setPageMargin(Util.dp2px(getActivity(),8));
        mViewPager.setOffscreenPageLimit(3);
        _setFabLayout(mViewPager);

        mapContainter = (FrameDisTouchLayout)mRootView.findViewById(R.id.mapfragment_container);
        mapContainter.setVisibility(View.INVISIBLE);//等待有数据再显示
        // The map fragment is created before _initData so the result callback finds mapFragment
        // set and can reveal the container and draw the first route.
        _initMapFragment(R.id.mapfragment_container);
        _initData();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adapter refresh is skipped when there are no cards yet.
        if(mPageAdapter!=null&&mPageAdapter.getCount()>0)
        mPageAdapter.refreshPage();
    }

    @Override
    public void onDestroy() {
        // Cancels the last started page request, interrupting it if running, before the adapter is
        // torn down.
        if(task_public != null && !task_public.isCancelled()) {
            task_public.cancel(true);
        }
        if(mPageAdapter!=null)
        mPageAdapter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        // Receivers are registered on attach and removed on detach, so reload broadcasts only
        // reach an attached fragment.
        _onInit_localBroadcast();
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        _onDestory_localBroadcast();
        super.onDetach();
    }

    /*
    * 重新加载数据，正在加载时忽略
     */
    public void doReload() {
        if(isRefleshing)return;
        _initData();
    }

    private void _initData() {
        Log.d(TAG, "_initData: ");
        // Without a network the current cards are left untouched; only the progress view and the
        // loading flag are reset.
        if(!NetworkStateHandler.isNetWorkAvailable()){
            showProgress(false);
            isRefleshing=false;
            return;
        }

        if(mPageAdapter!=null) {
            // The pager is moved to the first card before the adapter is emptied, so the reload
            // starts at position 0.
            isRefleshing = true;
            mViewPager.setCurrentItem(0);
            mPageAdapter.clearData();
        }

        if(mapFragment!=null)
            mapFragment.MapClear();

        // Resetting to page 0 matters because the empty-state view and _showFirstCardMarker act
        // only when mCurrentPage is 0.
        mCurrentPage=0;
        mCurrentPage_old =0;
        countPullRight=0;
        doGetTEGList(0);
    }


    /**
     * Holds only the most recently started request, which onDestroy cancels.
     */
    private TimeeggBL.GetPublicTimeEggList2Task task_public = null;
    private void doGetTEGList(int page) {
        Log.d(TAG, "doGetTEGList: ");
        showProgress(true);

        // The flag is raised before the task starts and cleared in both onFinish and onCancelled.
        isRefleshing = true;
        mCurrentPage_old =mCurrentPage;
        mCurrentPage = page;

        task_public = new TimeeggBL.GetPublicTimeEggList2Task(CurrentUser.userID, page);
        task_public.setCallback(new GetTimeeggListListnerPublic());
        task_public.execute((Void) null);

    }
    class GetTimeeggListListnerPublic implements JTArrayListCallbackListener {

        @Override
        public void onFinish(ArrayList<Object> tegList, String defaultMessage) {
            Log.d(TAG, "onFinish: tegList.size():"+tegList.size());
            // The empty-state view is hidden first and shown again only for an empty first page.
            mViewNoEgg.setVisibility(View.INVISIBLE);
            if (tegList.size() <= 0) {
                if(mCurrentPage ==0)
                    mViewNoEgg.setVisibility(View.VISIBLE);
                else
                    mCurrentPage = mCurrentPage_old;
            }
            // An empty list adds nothing to the adapter, so existing cards stay.
            _setAdpaterData(tegList);
            _showFirstCardMarker(tegList);
            showProgress(false);
            isRefleshing = false;
        }
        @Override
        public void onCancelled(ArrayList<Object> tegList, String defaultMessage) {
            Log.d(TAG, "onCancelled: ");
            showProgress(false);
            isRefleshing = false;
        }
    }

    /**
     * Only a first-page load draws a route here; later pages leave the map showing the selected
     * card's route.
     */
    private void _showFirstCardMarker(ArrayList<Object> teglist) {
        if(mCurrentPage >0){
            return;
        }
        if(mapFragment==null){
            return;
        }
        if(teglist!=null&&teglist.size()>0){
            // The first entry is cast to JTTimeMapegg, so page results must hold map eggs.
            JTTimeMapegg tmEgg = (JTTimeMapegg) teglist.get(0);
            if(tmEgg==null){
                return;
            }
            _addCityline2Map(tmEgg);
        }
    }


    private void _setAdpaterData(ArrayList<Object> tegList) {
        Log.d(TAG, "_setAdpaterData: tegList.size:"+tegList.size());
            //动态创建适配器并填充数据
            if (tegList != null && tegList.size() > 0) {
                if (mPageAdapter == null) {
                    mPageAdapter = new TimeeggPagerAdapter(getChildFragmentManager());
                    mViewPager.setAdapter(mPageAdapter);
                }
                ArrayList<JTTimeegg> timeeggs_public = new ArrayList<>();
                // Entries that are not JTTimeegg are dropped before they reach the adapter.
                for (Object teg : tegList) {
                    if(teg instanceof JTTimeegg) {
                        JTTimeegg tEG = (JTTimeegg) teg;
                        timeeggs_public.add(tEG);
                    }
                }
                mPageAdapter.addData(timeeggs_public);
                // The map container, hidden since onCreateView, becomes visible once cards exist
                // and a map fragment is present.
                if(mapFragment!=null)
                    mapContainter.setVisibility(mPageAdapter.getCount()>0?View.VISIBLE:View.INVISIBLE);
            }
    }

    private void _addCityline2Map(JTTimeMapegg tEG) {
        // The previous card's route is cleared so only one city line is on the map.
        mapFragment.clearAllCityline();
        JTTimeMapegg.CityLineBean cityLineBean = tEG.getCityLineBean();
                List<JTCity> cityList = new ArrayList<>();
        // Builds one JTCity for each of the first getCity_no() orders, so getOrders() must hold at
        // least that many. With city_no 3 and current 1, cities 0, 1 and 2 are built and only city
        // 1 gets the egg's GPS location and is clickable.
        for (int i = 0; i < cityLineBean.getCity_no(); i++) {
            JTTimeMapegg.CityLineOrderBean co = (JTTimeMapegg.CityLineOrderBean) cityLineBean.getOrders().get(i);
            JTCity cy = new JTCity(co);
            if (i == cityLineBean.getCurrent()) {
                cy.setLocation(tEG.getGPSLocation());
                cy.setClickable(true);
            }
            cityList.add(cy);
        }
        mapFragment.doAddCityLineMarkers(cityList, true,tEG);
    }


    /**
     * Runs only inside HomeActivity. It waits for the pager's first layout so its screen position
     * is known, then removes the listener so it fires once.
     */
    private void _setFabLayout(final View view) {
        if(view==null)return;
        if(getActivity() instanceof HomeActivity) {
            final View fabAddView = getActivity().findViewById(R.id.fab_add_menu);
            final ViewTreeObserver observer= view.getViewTreeObserver();
            observer
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    int[] locations = new int[2];
                                    view.getLocationOnScreen(locations);
                                    // Places the add-menu FAB 181dp above the top of the pager on
                                    // screen.
                                    fabAddView.setY(locations[1] - Util.dp2px(getActivity(),181));
                                }
                            });
        }
    }

    private void _initMapFragment(int vid) {
        if(mapContainter !=null)
            mapContainter.setVisibility(View.INVISIBLE);
        mapFragment = AMAPMapFragment.getNewInstance(300);
        mapFragment.setListener(new absBaseMapFragment.OnMapFragmentInteractionListener() {
            @Override
            public void onMarkerDragEnd(Location clocation) {

            }

            @Override
            public void onInfoWindowClick() {

            }
            @Override
            public void onMapLoaded() {
                // The center marker is hidden after the map loads and after every move, so it
                // never shows on this card view.
                mapFragment.doSetCenterMarkerVisible(false);
            }

            @Override
            public void onMapMoveFinished(boolean bUserMove) {
                mapFragment.doSetCenterMarkerVisible(false);
            }

            @Override
            public void onReFlesh() {
            }

            @Override
            public void onMarkClicked(Object markTag) {
                // Only markers tagged with a JTCity open UserCitylineMapActivity. The clickable
                // city is the one at the city line's current index.
                if(markTag instanceof JTCity){
                    JTCity jtCity = (JTCity) markTag;
                    UserCitylineMapActivity.startActivity(getActivity(),jtCity);
                }
            }
        });
        // The map fragment is placed into the container passed in as vid.
        replaceFragment_animation(vid, mapFragment);
    }

    private BroadcastReceiver localReceiver_addamarkerfinished;
    private BroadcastReceiver localReceiver_tegcreated;
    private BroadcastReceiver localReceiver_tegdeleted;
    private void _onInit_localBroadcast() {
        // Reloads only when the created egg is public, since this list shows public eggs; the egg
        // comes from the "NewTimeegg" extra.
        localReceiver_tegcreated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: teg created:");
                JTTimeegg newTimeegg = (JTTimeegg) intent.getSerializableExtra("NewTimeegg");
               if(newTimeegg!=null){
                   if(newTimeegg.isPublic())
                       doReload();
               }
            }
        };
        // Registered on the application-context LocalBroadcastManager, the same instance
        // _onDestory_localBroadcast unregisters from.
        LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).registerReceiver(localReceiver_tegcreated,
                JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.TEG_CREATED"));

        localReceiver_tegdeleted = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The deleted egg is read from the "Timeegg" extra, a different key from the
                // create broadcast.
                JTTimeegg tegnew = (JTTimeegg) intent.getSerializableExtra("Timeegg");
               if(tegnew!=null){
                   if(tegnew.isPublic())
doReload();
               }
            }
        };
        LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).registerReceiver(localReceiver_tegdeleted,
                JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.TEG_DELETE"));
    }
    private void _onDestory_AMF_Broadcast() {
        if(localReceiver_addamarkerfinished!=null){
            LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).unregisterReceiver(localReceiver_addamarkerfinished);
            localReceiver_addamarkerfinished=null;
        }
    }
    private void _onDestory_localBroadcast() {
        // Each field is set to null after unregistering, so a second call does nothing.
        if(localReceiver_tegcreated!=null){
            LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).unregisterReceiver(localReceiver_tegcreated);
            localReceiver_tegcreated=null;
        }
        if(localReceiver_tegdeleted!=null){
            LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).unregisterReceiver(localReceiver_tegdeleted);
            localReceiver_tegdeleted=null;
        }
    }

}
