/*
 * Lets the user pick the location of a time egg being created, on an AMap map. The egg arrives
 * through the fragment arguments. Map moves, keyword searches and the egg's stored coordinates all
 * feed setNewLatLng, which refills the shared mNewGeoLocation and starts a reverse address lookup.
 * doFinishNext then writes that location back into the egg. The user's existing eggs are loaded
 * once as markers. Tapping one offers to reuse that egg's token, visibility and location, then
 * move to the next step.
 */
package com.cyrator.timeeggs.galaxy.timeegg.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.FragmentNextActivity;
import com.cyrator.timeeggs.galaxy.common.Listener.OnNoDoubleClickListener;
import com.cyrator.timeeggs.galaxy.common.searchview.JSearchView;
import com.cyrator.timeeggs.galaxy.common.searchview.SearchAdapter;
import com.cyrator.timeeggs.galaxy.common.searchview.SearchEntity;
import com.cyrator.timeeggs.galaxy.common.view.JAlertDialog;
import com.cyrator.timeeggs.galaxy.map.AMAPMapFragment;
import com.cyrator.timeeggs.galaxy.map.LocationClientHandler;
import com.cyrator.timeeggs.galaxy.map.LocationQueryAddressHandler;
import com.cyrator.timeeggs.galaxy.map.absBaseMapFragment;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGeoLocation;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 时光蛋的新建Fragment，选择地点
 *
 */
public class TEGCreateMapFragment extends TegCreateBaseFragment {

    private static final String TAG = "TEGCreateMapFragment";


    /**
     * Holds the egg-list task only while it runs. The callbacks set it back to null, so a non-null
     * value means a request is in flight.
     */
    private TimeeggBL.GetMyTimeEggListTask mGetMyTimeEggListTask;

    // map
    private AMAPMapFragment mapFragment = null;
    private JSearchView mSearchView;
    private SearchAdapter mSearchAdapter;

    /**
     * Holds the picked location, or null until a position is first set. Only a non-null value
     * replaces the egg's location in doFinishNext.
     */
    private JTGeoLocation mNewGeoLocation;

    /** Counts started address lookups; only the latest one may write its result. */
    private int mAddressQuerySeq = 0;

    private JTTimeegg mTimeegg;
    /**
     * Stores the egg under the key "JTTimeegg", which onCreate reads back. Create the fragment
     * through this method; otherwise getArguments() is null and onCreate throws.
     */
    public static TegCreateBaseFragment newInstance(JTTimeegg timeegg) {
        TEGCreateMapFragment fragment = new TEGCreateMapFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("JTTimeegg", timeegg);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTimeegg = (JTTimeegg) getArguments().getSerializable("JTTimeegg");

    }


    /**
     * Inflates the layout and sets mContext before the init calls, because each of them uses
     * mRootView or mContext. The map is only created here. Work that needs a ready map waits for
     * onMapLoaded.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.fragment_tegcreate_map, container, false);
        mContext = getActivity();


        mSearchView = (JSearchView) mRootView.findViewById(R.id.search_view);
        initBtnClose();
        initSearchView();
        initMapFragment();
        initData_TEGList();

        return mRootView;
    }

    /**
     * 初始化地图搜索控件
     */
    private void initSearchView(){

        // The search panel is hidden until this button is pressed. The listener's name suggests
        // repeated taps are debounced.
        mRootView.findViewById(R.id.btn_action_up).setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                mSearchView.showSearch();
            }
        });

        // 搜索控件
        mSearchView.setVoiceSearch(false);
        mSearchView.setCursorDrawable(R.drawable.color_cursor_white);
        mSearchView.setHint(getResources().getString(R.string.search_hint_map));
        mSearchView.setSubmitOnClick(true);

        // adapter
        mSearchAdapter = new SearchAdapter(mContext, null);
        mSearchView.setAdapter(mSearchAdapter);
        // Tapping a suggestion writes district plus address into the query and submits it. This
        // runs onQueryTextSubmit, which starts the POI search.
        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SearchEntity searchEntity = (SearchEntity)mSearchAdapter.getItem(position);
                mSearchView.setQuery(searchEntity.getDistrict() +searchEntity.getAddress(), true);

            }
        });


        //Listen to search view items
        mSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Blank submissions are ignored, so doSearchQuery always gets non-empty text.
                if(!TextUtils.isEmpty(query)){
                    doSearchQuery(query);
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text empties the suggestion list instead of sending a tips request
                // for an empty string.
                if(TextUtils.isEmpty(newText)){
                    mSearchAdapter.updateData(null);
                    return false;

                }
                // 与当前查询文字相同时不再请求输入提示
                if(TextUtils.equals(mSearchView.getQueryText(), newText))
                    return false;

                mSearchView.getSuggestionsListView().setVisibility(View.VISIBLE);
                // The query is trimmed and uses an empty city with setCityLimit(false), so tips
                // are not limited to one city.
                InputtipsQuery inputquery = new InputtipsQuery(newText.trim(), "");
                inputquery.setCityLimit(false);

                Inputtips inputTips = new Inputtips(mContext, inputquery);
                inputTips.setInputtipsListener( new Inputtips.InputtipsListener() {
                    @Override
                    public void onGetInputtips(List<Tip> list, int i) {

                        // The list is rebuilt only when the result code is 1000. For any other
                        // code the adapter keeps its old suggestions.
                        if (i == 1000){
                            List<SearchEntity> searchEntities = new ArrayList<SearchEntity>();
                            for (int j = 0; j < list.size(); j++) {
                                Tip item = list.get(j);
                                searchEntities.add(new SearchEntity(item.getAddress(), item.getName(), item.getDistrict()));
                            }
                            mSearchAdapter.updateData(searchEntities);

                        }
                    }
                });
                inputTips.requestInputtipsAsyn();
                return false;
            }
        });

        // 强制使用的下划线的textview
        mSearchView.setCursorDrawable(R.drawable.shape_cursor);

    }


    @Override
    public void onResume() {
        super.onResume();
        if(mapFragment != null) {
            // Moves the locate button to the left. It also pushes the location view down by 105
            // dp, so it does not overlap the top of the layout. The map must exist; the null check
            // covers the case where onCreateView has not run.
            mapFragment.setBtnLocateLayoutLeft(true);



            mapFragment.setViewLocationTopMargin(Util.dp2px(mContext, 105.0F));
        }

    }

    /**
     * map init 时光蛋Map view处理，只处理信息部分
     */
    private void initTEGInMapView(){

        if(mapFragment != null){
            View topView = View.inflate(mContext, R.layout.map_item_fromlocation_top, null);
            mapFragment.setViewLocationTopView(topView);

        }


        // Picks the start position from the egg. It has three cases. GPS with a city: show it as
        // stored. GPS without a city: show it and also start an address lookup. No GPS: fall back
        // to the current device location.
        JTGeoLocation geoLocation = mTimeegg.getLocationInfo();

        if(!geoLocation.isNonGPS() && !TextUtils.isEmpty(geoLocation.getCity())){
            _moveTo(geoLocation);

        }
        else if(!geoLocation.isNonGPS() && TextUtils.isEmpty(geoLocation.getCity())){
            // 有GPS坐标只是没转换成地址信息
            _moveTo(geoLocation);
            Location newLocation = geoLocation.getGPSLocation();
            setNewLatLng(newLocation);
        }
        else {
            // 无坐标信息使用当前定位
            // 用当前定位的信息
            Location location = LocationClientHandler.getMyLocation();

            // With no device fix the map stays where it is and mNewGeoLocation stays null.
            // doFinishNext then keeps the egg's own location.
            if (location == null) return;

            // Map 返回的就是高德的坐标。所以需要转换一下
            location = GPSUtil.convertGSP2AMAP(location);

            // Unlike the other branches, this one uses mapFragment without a null check. It is
            // only reached from onMapLoaded, after the map exists.
            mapFragment.doMoveToPositionByAMAP(location);
            setNewLatLng(location);
        }
    }

    /**
     * 初始化地图
     */
    private void initMapFragment(){
        mapFragment = new AMAPMapFragment();

        Bundle mapParam = new Bundle();
        // These flags configure the map as a picker. It shows a center marker and location info,
        // but does not jump to the current location, show zoom controls or refresh. The center
        // point becomes the chosen place.
        mapParam.putBoolean("enableLocation", true);      // 允许center pin定位
        mapParam.putBoolean("isShowLocation", true);  // 显示地图上的地址信息
        mapParam.putBoolean("isShowMyAddressResult", false);  // 地点选择
        mapParam.putBoolean("isShowCenterMaker", true);
        mapParam.putBoolean("needMoveToCurrent", false);
        mapParam.putBoolean("isShowZoomBar", false);
        mapParam.putBoolean("isDefaultReflashIcon", false);
        mapParam.putBoolean("enableReflesh", false);
        mapFragment.setArguments(mapParam);

        mapFragment.setListener(new absBaseMapFragment.OnMapFragmentInteractionListener() {

            /**
             * 地图停止移动完成
             */
            @Override
            public void onMapMoveFinished(boolean AMAPInit) {

                Log.d(TAG, "onMapMoveFinished: " );
                // 新的中心点就是最终的位置信息

                Location aLoc = mapFragment.doGetCenterLocation();
                // Whenever panning stops, the map center, after GPSUtil.convertGSP2AMAP, becomes
                // the new candidate location. That discards any city found before.
                Location newLoc =  GPSUtil.convertGSP2AMAP(aLoc);

                setNewLatLng(newLoc);


            }

            @Override
            public void onMarkClicked(Object target) {
                Log.d(TAG, "onMarkClicked: " );
                // Assumes every marker target is a JTTimeegg, which holds for markers added by
                // initData_TEGList.
                JTTimeegg timeegg = (JTTimeegg) target;
                creatTimeEggDialog(timeegg);
            }

            @Override
            public void onMapLoaded() {

                // Runs the egg positioning only after the map reports it is loaded, so moves and
                // info views apply to a ready map.
                initTEGInMapView();

            }

            @Override
            public void onInfoWindowClick() {

            }

            @Override
            public void onMarkerDragEnd(Location newlocation) {

            }

            @Override
            public void onReFlesh() {

            }



        });
        // 地图
        replaceFragment(R.id.map_container, mapFragment);
    }

    private void initData_TEGList() {

        // Stops a second concurrent request while one is still running.
        if(mGetMyTimeEggListTask != null){
            return;
        }

        showProgress(true);
        // Requests the eggs belonging to the current egg's user id. Both onFinish and onCancelled
        // hide the progress view and clear the field, so a later call can start again.
        mGetMyTimeEggListTask = new TimeeggBL.GetMyTimeEggListTask(mTimeegg.getUser_id());
        mGetMyTimeEggListTask.setCallback(new JTArrayListCallbackListener() {
            @Override
            public void onFinish(ArrayList<Object> result, String message) {

                if (result.size() > 0) {

                    ArrayList<JTTimeegg> timeeggs = new ArrayList<>();
                    for (int i = 0; i < result.size(); i++) {
                        Object obj = result.get(i);
                        if (obj instanceof JTTimeegg) {
                            JTTimeegg timeegg = (JTTimeegg) obj;
                            // Each egg in the result is flagged with setCityLine(true) before the
                            // markers are added.
                            timeegg.setCityLine(true);
                            timeeggs.add(timeegg);
                        }
                    }
                    mapFragment.doAddTimeeggMarkers(result, true, false);
                }

                showProgress(false);
                mGetMyTimeEggListTask = null;
            }

            @Override
            public void onCancelled(ArrayList<Object> result, String message) {
                showProgress(false);
                mGetMyTimeEggListTask = null;
            }
        });
        mGetMyTimeEggListTask.execute((Void) null);
    }

    /**
     * 补充输入的时候从Map Query
     * Place。
     *
     * @param searchAddress 被查询地点
     */
    protected void doSearchQuery(String searchAddress) {
        // Asks for only the first page of 10 POIs, with empty type and city, and uses just the
        // first hit.
        PoiSearch.Query mQuery = new PoiSearch.Query(searchAddress, "","");
        mQuery.setPageSize(10);
        mQuery.setPageNum(0);


        PoiSearch poiSearch = new PoiSearch(mContext, mQuery);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult result, int rCode) {

                // Only result code 1000 reaches the results. The other codes show fixed toast keys
                // such as error_net for 1802 and error_key for 1002.
                if (rCode == 1000) {
                    if (result != null && result.getQuery() != null) {// 搜索poi的结果
                            List<PoiItem> poiItems = result.getPois();// 取得搜索到的poiitems

                            List<SuggestionCity> suggestionCities = result.getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会有搜索关键字相关的城市建议

                            // 直接使用第一个结果
                            if (poiItems != null && poiItems.size() > 0) {

                                PoiItem placeItem = poiItems.get(0);

                                // Builds a location from the first POI with empty country and
                                // address text. It is tagged gcj02ll and used only to move the
                                // map. It is not written to mNewGeoLocation here.
                                JTGeoLocation placeLoation = new JTGeoLocation();
                                placeLoation.setLatitude("" + placeItem.getLatLonPoint().getLatitude());
                                placeLoation.setLongitude("" + placeItem.getLatLonPoint().getLongitude());
                                placeLoation.setCountry("");
                                placeLoation.setCity(placeItem.getCityName());
                                placeLoation.setLocation("");
                                placeLoation.setGpstype("gcj02ll");

                                _moveTo(placeLoation);

                            } else if (suggestionCities == null || suggestionCities.size() <= 0) {

                                Toast.makeText(mContext, "no_result", Toast.LENGTH_LONG).show();
                            }
                        }
                    else {
                        Toast.makeText(mContext, "no_result", Toast.LENGTH_LONG).show();
                    }
                } else if (rCode == 1802) {
                    Toast.makeText(mContext, "error_net", Toast.LENGTH_LONG).show();
                } else if (rCode == 1002) {
                    Toast.makeText(mContext, "error_key", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, "error_other", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {
                // 只处理关键字搜索的结果
            }
        });
        poiSearch.searchPOIAsyn();
    }

    /**
     * Centers the map on the location's coordinates and shows its address info. This does not
     * touch mNewGeoLocation.
     */
    private void _moveTo(JTGeoLocation geoLocation) {
        mapFragment.doMoveToPositionByAMAP(geoLocation.getGPSLocation());
        mapFragment.doShowLocationInfo(geoLocation);
    }


    /**
     * Advances the host activity to its next fragment. It does nothing when the activity is not a
     * FragmentNextActivity.
     */
    @Override
    public void doFinishClose() {

        // 回初始辑页面
        if (mContext instanceof FragmentNextActivity) {
            ((FragmentNextActivity) mContext).switchFragmentNext();
        }

    }

    /**
     * 设置新的位置信息用于保存
     *
     * @param location
     */
    private void setNewLatLng(Location location) {

        // The same JTGeoLocation object is reused for every update. Setting the city to "" is what
        // forces queryAddress to run the lookup. The provider string of the Location is stored as
        // the GPS type.
        if (mNewGeoLocation == null)
            mNewGeoLocation = new JTGeoLocation();

        mNewGeoLocation.setGpstype(location.getProvider());
        mNewGeoLocation.setLatitude(location.getLatitude() + "");
        mNewGeoLocation.setLongitude(location.getLongitude() + "");
        mNewGeoLocation.setCity("");
        queryAddress();

    }


    /**
     * Skips the lookup when a city is already known. Otherwise it shows a searching state and runs
     * a reverse address lookup.
     */
    private void queryAddress() {
        if (mNewGeoLocation == null)
            return;

        if (TextUtils.isEmpty(mNewGeoLocation.getCity())) {

            // 做坐标系转换。输入的是高德的坐标
            Location gpsLoc = GPSUtil.gcj02_To_Gps84(mNewGeoLocation.getGPSLocation());
            if(mapFragment != null)mapFragment.doShowIsSearching();

            double latitude = gpsLoc.getLatitude();
            double longitude = gpsLoc.getLongitude();
            final int querySeq = ++mAddressQuerySeq;

            LocationQueryAddressHandler.queryAddressByLatLon(latitude, longitude, new LocationQueryAddressHandler.onQueryAddress() {
                @Override
                public void onUpdateAddress(JTGeoLocation geoLocation) {

                    // Replies from lookups superseded by a newer one are ignored, so only the
                    // latest coordinates receive a city, country and address.
                    if (querySeq != mAddressQuerySeq) return;
                    mNewGeoLocation.setCity(geoLocation.getCity());
                    mNewGeoLocation.setCountry(geoLocation.getCountry());
                    mNewGeoLocation.setLocation(geoLocation.getLocation());
                    if(mapFragment != null)mapFragment.doShowLocationInfo(mNewGeoLocation);

                }
            });

        }

    }

    @Override
    public void onDestroy() {
        // Cancels the egg-list request if it is still running, so its callback does not add
        // markers to a fragment being destroyed.
        if (mGetMyTimeEggListTask != null && !mGetMyTimeEggListTask.isCancelled())
            mGetMyTimeEggListTask.cancel(true);


        super.onDestroy();
    }

    @Override
    public JTTimeegg doFinishNext() {

        // When no position was ever set, the egg keeps its original location. Otherwise its old
        // location is cleared before the new one is applied.
        if (mNewGeoLocation != null) {
            mTimeegg.clearGeoLocation();
            mTimeegg.setGeoLocatonInfo(mNewGeoLocation);
        }

        return mTimeegg;

    }



    @Override
    public boolean onBackPressed() {

        // Returns true when the back press only closes the open search panel. Returns false when
        // the caller should handle it.
        if (mSearchView.isSearchOpen()) {
            mSearchView.closeSearch();
            return true;

        }
        return false;
    }



    /**
     * 确认把内容添加到已有时光蛋的对话框
     * */
    private void creatTimeEggDialog(final JTTimeegg timeegg) {

        LayoutInflater mLayoutInflater = getLayoutInflater();
        View v1 = mLayoutInflater.inflate(R.layout.dialog_timeegg_add, null);
        TextView datetextView = (TextView) v1.findViewById(R.id.dialog_tv_date);
        TextView titleTextView = (TextView) v1.findViewById(R.id.dialog_tv_title);
        ImageView picImageView = (ImageView) v1.findViewById(R.id.dialog_iv);

        datetextView.setText(timeegg.getFormatTg_time());
        titleTextView.setText(timeegg.getTitle());


        String coverUrl = timeegg.getCoveryBag().getCoverPhoto();
        // The cover image is loaded only when a URL exists. MediaUtil.getOSSCMD's result for
        // "SIZE_S" is appended to it first.
        if(!TextUtils.isEmpty(coverUrl)){
            coverUrl += MediaUtil.getOSSCMD(getActivity(), "SIZE_S", coverUrl);
            MediaUtil.showImage(getActivity(), coverUrl, picImageView);
        }


        new AlertDialog.Builder(mContext)
                .setTitle("是否添加内容到这颗蛋")//设置对话框标题
                .setView(v1)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On confirm, copies the chosen egg's access token, public flag
                                // and location into the egg being built. doFinishClose then
                                // switches to the next fragment. A later doFinishNext would apply
                                // that location through mNewGeoLocation.
                                mTimeegg.setAccess_token(timeegg.getAccess_token());
                                mTimeegg.setPublic(timeegg.isPublic());
                                mNewGeoLocation = timeegg.getLocationInfo();
                                doFinishClose();
                            }
                        }).setNegativeButton("取消",
                null).show();
        JAlertDialog dialog = new JAlertDialog(mContext);
    }


}
