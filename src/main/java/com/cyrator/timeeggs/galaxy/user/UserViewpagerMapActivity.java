/*
 * Shows a swipeable pager of time egg cards over a map, and redraws the map's city line for
 * whichever card is selected. onCreate reads the launch extras, wires up the pager, binds the map
 * container to it, installs the map fragment and then starts the first load. Each load clears the
 * adapter and the map, then runs a list task for CurrentUser.userID. When the task finishes, the
 * pager data is replaced and the first card's city line is drawn, or the empty-state view is
 * shown. isRefresh and the current and previous page fields are shared state that guards reloads
 * and rolls back a page number.
 */
package com.cyrator.timeeggs.galaxy.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.base.absBaseArrayListTask;
import com.cyrator.timeeggs.galaxy.home.FrameDisTouchLayout;
import com.cyrator.timeeggs.galaxy.home.PagerAdapter.TimeeggPagerAdapter;
import com.cyrator.timeeggs.galaxy.map.AMAPMapFragment;
import com.cyrator.timeeggs.galaxy.map.absBaseMapFragment;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.NetworkStateHandler;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTCity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeMapegg;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户的Viewpager多卡片的地图
 */
public class UserViewpagerMapActivity extends absBaseActivity {

    private static final String TAG = "UserViewpagerMapActivit";

    /**
     * Indexed by the "Type" extra to set the floating button text, so Type must stay within 0 to
     * 5.
     */
    private static String[] titles = {"公开蛋", "私密蛋", "附近的蛋", "关注用户的蛋", "留言的蛋", "点赞的蛋"};

    //region 常用变量
    private boolean isRefresh = false;
    /**
     * Page asked for by the latest load, and the page before it; an empty result for any page
     * other than 0 rolls mCurrentPage back to the old value.
     */
    private int mCurrentPage = 0;
    private int mCurrentPage_old = 0;
    //endregion

    //region 基本参数
    private int mType;//类别<用于标注不同Activity>
    private int mUserId;//查看用户的userID
    private JTTimeegg mLastTimeegg = null;
    //endregion

    //region 地图组件
    private JTArrayListCallbackListener mDefaultCityMapCallback;
    //endregion

    private ViewPager mViewPager;
    private TimeeggPagerAdapter mPageAdapter;
    private AMAPMapFragment mapFragment;
    private FrameDisTouchLayout mapContainter;
    /**
     * Kept as a field so onDestroy can cancel a load that has not finished.
     */
    private absBaseArrayListTask public_task;//调取接口的task
    private View mViewNoEgg;

    /**
     * Passes the user id and type as the "UserID" and "Type" extras. With a non-null view it
     * starts with a shared-element transition named "trans_owner_photo", which casts context to
     * Activity, so context must be one in that case; with a null view it starts plainly.
     */
    public static void startActivity(View v, Context context, int bv_userId, int type) {
        Intent intent = new Intent(context, com.cyrator.timeeggs.galaxy.user.UserViewpagerMapActivity.class);
        intent.putExtra("UserID", bv_userId);
        intent.putExtra("Type", type);
        if (v == null) {
            context.startActivity(intent);
        } else {
            Pair p1 = Pair.create(v, "trans_owner_photo");
            context.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, p1).toBundle());
        }
    }

    /**
     * Launch without a shared element.
     */
    public static void startActivity(Context context, int bv_userId, int type) {
        startActivity(null, context, bv_userId, type);
    }


    //region 基本操作
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewpager_map);
        setFitSystemWindow(false);
        //获得类型
        mType = getIntent().getIntExtra("Type", 0);
        // Missing extras default to 0, so the button text falls back to titles[0].
        mUserId = getIntent().getIntExtra("UserID", 0);
        mProgressView = (ProgressBar) this.findViewById(R.id.simple_progress);
        super.setFabText(titles[mType]);

        mViewPager = findViewById(R.id.card_pager);

        // The empty-state view starts hidden, and its button retries through doReload, which
        // ignores taps while a load is running.
        mViewNoEgg = this.findViewById(R.id.view_system_message);
        if (mViewNoEgg != null) {
            mViewNoEgg.setVisibility(View.INVISIBLE);
            Button btn_system_message = this.findViewById(R.id.btn_system_message);
            btn_system_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doReload();
                }
            });
        }

        //region 设置Adapter
        mPageAdapter = new TimeeggPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected: " + position);

                // Each selected egg is cast to JTTimeMapegg for the map, so the adapter must hold
                // only that subtype; the first card's line is drawn by _setAdpaterData, because
                // showing page 0 raises no selection change.
                JTTimeegg timeegg = mPageAdapter.getTimeegg(position);
                Log.d(TAG, "onPageSelected: " + position + ":title" + timeegg.getTitle());
                if (mLastTimeegg == null) {
                    mLastTimeegg = timeegg;
                }
                //地图添加城市线路
                MapAddCityline((JTTimeMapegg) timeegg);
                mLastTimeegg = timeegg;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mViewPager.setPageMargin(Util.dp2px(mContext, 8));
        mViewPager.setOffscreenPageLimit(3);//缓存，这样即使隐藏，也不会进行重新绘制
        //endregion

        //region 设置地图

        mapContainter = findViewById(R.id.mapfragment_container);
        // initMapFragment runs before _initData so that mapFragment is already set when the first
        // result arrives and when pages are selected.
        mapContainter.bindViewPager(mViewPager);
        initMapFragment(R.id.mapfragment_container);

        //endregion

        _initData();

    }

    /**
     * 地图添加城市线路
     *
     * @param timeegg 当前蛋
     */
    private void MapAddCityline(JTTimeMapegg timeegg) {
        // Old lines are cleared first, so only the selected egg's route stays on the map.
        mapFragment.clearAllCityline();

        JTTimeMapegg.CityLineBean cityline = timeegg.getCityLineBean();

        List<JTCity> list = new ArrayList<>();
        // Builds one JTCity per stop by reading orders by index up to getCity_no(), so orders must
        // hold at least that many entries. Only the stop at getCurrent() is made clickable: with
        // city_no 3 and current 1 there are three markers and only the second can be clicked.
        for (int i = 0; i < cityline.getCity_no(); i++) {
            JTTimeMapegg.CityLineOrderBean cityLineOrderBean = cityline.getOrders().get(i);
            JTCity jtCity = new JTCity(cityLineOrderBean);
            if (i == cityline.getCurrent()) {
                jtCity.setClickable(true);
            }
            list.add(jtCity);
        }
        mapFragment.doAddCityLineMarkers(list, true, timeegg);


    }

    //endregion

    //region 刷新数据
    private void doGetTEGList(int bv_page) {
        Log.d(TAG, "doGetTEGList: ");
        // Progress and isRefresh are set before the task starts and are cleared together in
        // _doUpdateLoadingStatus; the page counters are saved so that an empty later page can be
        // undone.
        showProgress(true);
        isRefresh = true;
        mCurrentPage_old = mCurrentPage;
        mCurrentPage = bv_page;

        //region 调取框架
        public_task = new TimeeggBL.GetFollowingTimeEggList2Task(CurrentUser.userID, bv_page);
        public_task.setCallback(new JTArrayListCallbackListener(){
            @Override
            public void onFinish(ArrayList<Object> tegList, String msg) {
                Log.d(TAG, "onFinish: tegList.size():" + tegList.size());
                //网络任务也需要删除最后一个提示信息
                mViewNoEgg.setVisibility(View.INVISIBLE);
                // An empty first page shows the null_followers message, while an empty later page
                // only restores the previous page number. In both cases the adapter is still
                // replaced below, which leaves it empty.
                if(tegList.size() <= 0){
                    if (mCurrentPage == 0 ) {
                        if (mViewNoEgg != null) {
                            mViewNoEgg.setVisibility(View.VISIBLE);
                            TextView txt_system_message = mViewNoEgg.findViewById(R.id.txt_system_message);
                            txt_system_message.setText(getString(R.string.null_followers));
                        }
                    } else {
                        mCurrentPage = mCurrentPage_old;
                    }
                }
                // The loading state is cleared only on this finish path, after the cards have been
                // replaced.
                updateTimeeggAdapter(tegList);//更新ViewPager
                _doUpdateLoadingStatus();
            }

            @Override
            public void onCancelled(ArrayList<Object> tegList, String msg) {
                UserViewpagerMapActivity.this.showProgress(false);
            }
        });
        public_task.execute((Void) null);
        //endregion

    }

    /**
     * 获得数据设置给Adapter
     *
     * @param tegList
     */
    private void _setAdpaterData(ArrayList<Object> tegList) {
        Log.d(TAG, "_setAdpaterData: " + "tegList.size:" + tegList.size());
        // Null or empty input returns early and leaves the adapter as updateTimeeggAdapter left
        // it, already cleared.
        if (tegList == null || tegList.size() <= 0) {
            return;
        }

        // Creates and attaches an adapter if none exists yet.
        if (mPageAdapter == null) {
            mPageAdapter = new TimeeggPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mPageAdapter);
        }

        ArrayList<JTTimeegg> arrayList = new ArrayList<>();
        // Entries that are not JTTimeegg are dropped before the adapter sees the list.
        for (Object object : tegList) {
            if (object instanceof JTTimeegg) {//为蛋转换数据
                arrayList.add(((JTTimeegg) object));
            }
        }
        mPageAdapter.addData(arrayList);

        //地图添加城市线路
        if(mapFragment != null){
            // Draws the first egg's route here, because landing on page 0 fires no page-selected
            // event.
            MapAddCityline((JTTimeMapegg) arrayList.get(0));
        }


    }

    private void _doUpdateLoadingStatus() {
        showProgress(false);
        isRefresh = false;
    }
    //endregion

    @Override
    protected void onStart() {
        super.onStart();
    }

    //region private 函数
    public void doReload() {
        // Drops reload requests while a request is running, so repeated retry taps cannot start
        // overlapping tasks.
        if (isRefresh) {
            return;
        }
        _initData();
    }

    private void _initData() {
        Log.d(TAG, "_initData: ");
        // With no network, the current cards and map are kept and only the loading state is reset.
        if (!NetworkStateHandler.isNetWorkAvailable()) {
            showProgress(false);
            isRefresh = false;
            return;
        }
        if (mPageAdapter != null) {
            // Moves back to the first card before clearing data, then wipes map overlays and the
            // page counters so the reload starts from page 0.
            mViewPager.setCurrentItem(0);
            mPageAdapter.clearData();
        }
        if (mapFragment != null) {
            mapFragment.MapClear();
        }
        mCurrentPage = 0;
        mCurrentPage_old = 0;
        doGetTEGList(0);
    }

    private void _setLayout(View target) {
        if (target == null) {
            return;
        }
        ViewGroup.LayoutParams params = target.getLayoutParams();
        // Sets the target's width to the value DialogUtil.getScreenWidth returns for a factor of
        // 0.85; a null target is ignored.
        params.width = DialogUtil.getScreenWidth(mContext, 0.85f);
        target.setLayoutParams(params);
    }
    //endregion

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels a load that is still running before the activity is torn down.
        if (public_task != null && !public_task.isCancelled()) {
            public_task.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing after the transition lets the shared-element animation set up in
                // startActivity play in reverse.
                supportFinishAfterTransition();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 更新蛋点的adapter的数据
     *
     * @param tegList
     */
    private void updateTimeeggAdapter(final List tegList) {
        // Copies the raw list into a new Object list, clears the adapter and then refills it, so
        // each result replaces the cards instead of adding to them.
        ArrayList<Object> data = new ArrayList<>();
        data.addAll(tegList);
        mPageAdapter.clearData();
        _setAdpaterData(data);
    }

    /**
     * 初始化地图组件
     *
     * @param actviityID
     */
    private void initMapFragment(int actviityID) {

        // The center marker is hidden. Of the listener's callbacks, only marker clicks do
        // anything, and the fragment is then placed into the given container id.
        mapFragment = AMAPMapFragment.getNewInstance_bv();
        // 是否显示地图 中心点
        mapFragment.doSetCenterMarkerVisible(false);

        mapFragment.setListener(new absBaseMapFragment.OnMapFragmentInteractionListener() {
            @Override
            public void onReFlesh() {

            }

            @Override
            public void onMapLoaded() {

            }

            @Override
            public void onMapMoveFinished(boolean isMoveToMarker) {

            }

            @Override
            public void onMarkerDragEnd(Location loc) {

            }

            @Override
            public void onInfoWindowClick() {

            }

            @Override
            public void onMarkClicked(Object clickData) {
                // JTCity is the marker data built by MapAddCityline and opens
                // UserCitylineMapActivity for that city; other click data is ignored.
                if (clickData instanceof JTCity) {
                    JTCity city = (JTCity) clickData;

                    UserCitylineMapActivity.startActivity(mContext, city);
                    return;
                }
            }
        });

        replaceFragment(actviityID, mapFragment);

    }

}
