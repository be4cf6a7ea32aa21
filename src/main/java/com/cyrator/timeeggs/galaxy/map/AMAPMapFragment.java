/*
 * Shows an AMap map inside the base map fragment and keeps egg, fence and city-route markers on
 * it, each kind in its own list. GPS (WGS-84) locations coming in are converted to AMap's frame,
 * and positions going out to the listener are converted back. The camera listener moves a center
 * marker with the camera, keeps the zoom bar in step and, after each move, schedules a rebuild of
 * the egg clusters. A highlighted marker pulses and acts as the zoom bar's focus. The map exists
 * only from onCreateView on, and most operations return early before then.
 */
package com.cyrator.timeeggs.galaxy.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.common.view.JTScrollBarView;
import com.cyrator.timeeggs.galaxy.map.cluster.Cluster;
import com.cyrator.timeeggs.galaxy.map.cluster.ClusterItem;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTCity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTSort;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeMapegg;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUserExt;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.cyrator.timeeggs.galaxy.utils.MapUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.maps.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Fills in the base fragment's overridden map operations for AMap and adds the do* methods that
 * callers use directly. rootView, mListener, myLocation and the isShow flags come from the base
 * class.
 */
public class AMAPMapFragment extends absBaseMapFragment {
    private static final String TAG = "AMAPMapFragment";

    private TextureMapView mMapView;
    /**
     * Fetched once in onCreateView. Most operations return early while it is null.
     */
    private AMap map;//地图对象
    private Marker myMarker;
    /**
     * Created lazily by the camera listener, and only while isShowCenterMaker is set.
     * getCenterLocation and doMoveToPositionByAMAP use the camera target while it is null.
     */
    private Marker centerMarker;
    /**
     * Both icons are loaded when the center marker is created. Indicator 2 shows while the camera
     * moves and indicator 1 once it stops.
     */
    private BitmapDescriptor mapIndicator1;
    private BitmapDescriptor mapIndicator2;
    private JTScrollBarView mZoomBar;
    /**
     * -1 means no offset move has run yet. The first doMoveToPositionByAMAP(location, zoom,
     * offset) uses the zoom it is given, and later calls keep the current zoom.
     */
    private float mMapUserZoom = -1.0F;
    /**
     * The egg or fence marker picked by doHighlight. The zoom bar zooms around it, and the pulse
     * animation stops once it is null.
     */
    private Marker mMapFocusMarker = null;
    /**
     * Egg markers: the only markers that clustering groups and that the year and user filters show
     * or hide.
     */
    private List<Marker> mTimeeggMarkers = new ArrayList<Marker>();
    // 标签围栏的Marker
    private List<Marker> mFenceMarkers = new ArrayList<Marker>();
    // 城市路线的Marker和连线
    private List<Marker> mCityLineMarkers = new ArrayList<Marker>();
    /**
     * Kept apart from the markers so that clearAllCityline can remove the route lines as well.
     */
    private List<Polyline> mCityLines = new ArrayList<Polyline>();
    /**
     * Clustering of the egg markers is on when the "enableCluster" argument is set;
     * doCloseCluster and doShowCluster switch it off and on again.
     */
    private boolean enableCluster = false;
    private boolean isShowCluster = true;
    /**
     * Groups built by the last _refreshCluster. A group hides its eggs only while it has a count
     * marker.
     */
    private List<Cluster> mClusters = new ArrayList<Cluster>();
    /**
     * Pixels kept free around what doAddCityLineMarkers and doMoveByTEG fit on screen, from the
     * "mapPadding" argument.
     */
    private int mMapPadding = 100;

    /**
     * A shared pulse pair: A grows the marker to 1.5 times its size and B shrinks it back.
     * doHighlight chains them, and countAnimation limits the rounds.
     */
    private final ScaleAnimation markerAnimationA = new ScaleAnimation(1.0F, 1.5F, 1.0F, 1.5F);
    private final ScaleAnimation markerAnimationB = new ScaleAnimation(1.5F, 1.0F, 1.5F, 1.0F);
    private int countAnimation = 0;

    /**
     * 新建地图，参数对应absBaseMapFragment读取的同名设置
     *
     * @param isShowLocation        是否显示地址信息
     * @param isShowMyAddressResult 是否显示地址查询结果
     * @param isShowZoomBar         是否显示放大缩小
     * @param enableLocation        是否允许地图定位
     * @param isShowCenterMaker     是否显示中央的Marker
     * @param needMoveToCurrent     是否需要定位后自动居中
     * @param enableCluster         是否聚合相近的时光蛋
     */
    public static AMAPMapFragment getNewInstance(boolean isShowLocation, boolean isShowMyAddressResult,
                                                 boolean isShowZoomBar, boolean enableLocation,
                                                 boolean isShowCenterMaker, boolean needMoveToCurrent,
                                                 boolean enableCluster) {
        // The flags are stored as arguments so that Android keeps them when it re-creates the
        // fragment.
        AMAPMapFragment fragment = new AMAPMapFragment();
        Bundle args = new Bundle();
        args.putBoolean("isShowLocation", isShowLocation);
        args.putBoolean("isShowMyAddressResult", isShowMyAddressResult);
        args.putBoolean("isShowZoomBar", isShowZoomBar);
        args.putBoolean("enableLocation", enableLocation);
        args.putBoolean("isShowCenterMaker", isShowCenterMaker);
        args.putBoolean("needMoveToCurrent", needMoveToCurrent);
        args.putBoolean("enableCluster", enableCluster);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 发现页的地图：定位并居中，显示中央的Marker，聚合时光蛋
     */
    public static AMAPMapFragment getNewInstance(boolean isShowLocation, boolean isShowZoomBar) {
        return getNewInstance(isShowLocation, false, isShowZoomBar, true, true, true, true);
    }

    /**
     * 作为背景的地图(bv)：不定位，没有放大缩小、中央的Marker和聚合
     */
    public static AMAPMapFragment getNewInstance_bv() {
        return getNewInstance(false, false, false, false, false, false, false);
    }

    /**
     * 作为背景的地图，城市路线四周留出mapPadding像素
     */
    public static AMAPMapFragment getNewInstance(int mapPadding) {
        AMAPMapFragment fragment = getNewInstance_bv();
        // mapPadding must be in the arguments before onCreate, which copies it into mMapPadding.
        // Without it the default of 100 stays.
        fragment.getArguments().putInt("mapPadding", mapPadding);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach: ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        enableLocation_mapbox = false;
        // With no arguments, clustering stays off and the 100-pixel padding is kept.
        if (getArguments() != null) {
            enableCluster = getArguments().getBoolean("enableCluster", false);
            mMapPadding = getArguments().getInt("mapPadding", mMapPadding);
        }
        // Mapbox is set up before onCreateView looks up the layout's Mapbox view, because Mapbox
        // needs this before such a view is used.
        Mapbox.getInstance(this.getActivity(), "YOUR_MAPBOX_ACCESS_TOKEN");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(TAG, "onCreateView: ");

        // The layout holds both a Mapbox view and an AMap view. The Mapbox one is hidden and its
        // lifecycle ended at once, so only the AMap TextureMapView follows the lifecycle methods
        // below.
        MapView mMapView_mapbox = (MapView) rootView.findViewById(R.id.mapbox_map);
        mMapView_mapbox.setVisibility(View.GONE);
        mMapView_mapbox.onDestroy();


        mMapView = (TextureMapView) rootView.findViewById(R.id.map);
        mMapView.setVisibility(View.VISIBLE);

        mZoomBar = (JTScrollBarView) rootView.findViewById(R.id.zoom_bar);
        mZoomBar.setVisibility(isShowZoomBar ? View.VISIBLE : View.INVISIBLE);
        mZoomBar.setCallback(new JTScrollBarView.CallBack() {
            @Override
            public void changeTo(float progress) {
                Log.d(TAG, "changeTo: progress:" + progress + "%");
                // Maps the bar's 0..100 percent onto zoom 3..19 and rounds. Example: 47% gives 3 +
                // 7.52 = 10.52, which rounds to 11.
                float currentZoom = Math.round(3.0 + 16.0F * progress / 100.0F);//(竖直)3~19
                if (map != null) {
                    Log.d(TAG, "changeTo: currentZoom:" + currentZoom);
                    CameraUpdateFactory.zoomTo((float) currentZoom);
                    CameraUpdate mCameraUpdate;

                    // zoomBy with a screen focus zooms around the highlighted marker's point, so
                    // that marker stays in place on screen while the zoom reaches currentZoom.
                    if (mMapFocusMarker != null) {
                        Point focus = map.getProjection().toScreenLocation(mMapFocusMarker.getPosition());
                        Log.d(TAG, "changeTo: focus:" + focus.toString());
                        mCameraUpdate = CameraUpdateFactory.zoomBy(currentZoom - map.getCameraPosition().zoom, focus);
                        Log.d(TAG, "changeTo: zoomby:" + mCameraUpdate.toString());
                        map.moveCamera(mCameraUpdate);
                    }


                    // When a focus marker exists, zoomBy has already reached currentZoom, so this
                    // zoomTo changes the zoom only when there is no focus, zooming about the
                    // screen center.
                    mCameraUpdate = CameraUpdateFactory.zoomTo(currentZoom);
                    map.moveCamera(mCameraUpdate);
                    Log.d(TAG, "changeTo: zoomTo:" + mCameraUpdate);
                }
            }
        });


        // The AMap view's lifecycle must start before getMap. The lifecycle methods below forward
        // the rest of it.
        mMapView.onCreate(savedInstanceState);
        // Map setup runs once per fragment instance. map keeps its value if the view is built
        // again.
        if (map == null) {
            map = mMapView.getMap();
            initMapView(map);

            //请求地图位置。
            enableMyLocation();

            // Sets the bar to the starting zoom. The camera listener keeps it in step after that.
            setZoomBarProgressBy(map);
        }
        return rootView;
    }

    private void setZoomBarProgressBy(AMap map) {
        if (isShowZoomBar) {
            // The inverse of the bar callback: zoom 11 gives (8 / 16) × 100 = 50. Zooms outside
            // 3..19 give values outside 0..100, which are passed on as they are.
            int zoomBarProgress = Math.round((map.getCameraPosition().zoom - 3) / 16 * 100);//(竖直)3~19
            mZoomBar.setProgress(zoomBarProgress);
        }
    }

    private void initMapView(AMap map) {
        MapsInitializer.loadWorldGridMap(true);
        map.setCustomMapStyleID("YOUR_AMAP_CUSTOM_STYLE_ID");
        map.setMapCustomEnable(true);
        map.setMapType(1);//地图类型，正常，空白，黑夜，卫星地图

        map.setMyLocationStyle(MapUtil.getMyLocationStyle());//设置定位的类型为只显示精准定位（识别为我的位置）
        // The built-in location dot stays off. showMyPositionMarker draws myMarker from the base
        // class's location instead.
        map.setMyLocationEnabled(false);//设置为true表示显示定位蓝点，设置为false表示隐藏定位蓝点，false时只能拖动查看地图，无法定位。

        // Both listeners use the map field, which was assigned just before initMapView was called.
        setMapListener();

        //添加TEG点击事件
        map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            // A cluster marker zooms in on its cluster. Otherwise, with a listener set, the
            // marker's object (an egg or a city) is passed on and false lets AMap run its default
            // marker handling. Without a listener, true consumes the click. Markers with no object
            // are not reported.
            @Override
            public boolean onMarkerClick(Marker marker) {
                Object object = marker.getObject();
                if (object instanceof Cluster) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(((Cluster) object).getCenterLatLng(),
                            map.getCameraPosition().zoom + 2));
                    return true;
                }
                if (mListener != null) {
                    if (object != null) {
                        mListener.onMarkClicked(object);
                    }
                    return false;
                }
                return true;
            }
        });
        // The tap is reported without its marker. Eggs from _addTimeeggMarker get a window only
        // after doShowFocusedInfoWin switches it on.
        map.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (mListener != null) {
                    mListener.onInfoWindowClick();
                }
            }
        });

        //隐藏自带的功能按钮。
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        // With rotate and tilt gestures off, bearing and tilt stay 0, as the camera moves below
        // also assume.
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated: ");
        // The map object exists from onCreateView on and takes markers and moves at once, so the
        // listener hears of it here rather than from AMap's first drawn frame.
        if (map != null && mListener != null) {
            mListener.onMapLoaded();
        }
    }

    private void setMapListener() {
        //设置地图监听
        if (map != null) {
            map.setOnMarkerDragListener(new AMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    if (mListener != null) {
                        // Marker positions are in AMap's GCJ-02 frame. The location is converted
                        // to WGS-84 and stamped with the current time before the listener sees it.
                        Location amap_location = new Location("gcj02ll");
                        amap_location.setLatitude(marker.getPosition().latitude);
                        amap_location.setLongitude(marker.getPosition().longitude);
                        Location gps84_Location = GPSUtil.gcj02_To_Gps84(amap_location);
                        gps84_Location.setTime(new Date().getTime());
                        mListener.onMarkerDragEnd(gps84_Location);
                    }
                }
            });
            map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // During a move the center marker follows the target with the moving icon. On
                    // the first change, initCenterPoint creates the marker and loads both icons
                    // before setIcon uses them.
                    if (isShowCenterMaker) {
                        double c_latitude = cameraPosition.target.latitude;
                        double c_longitude = cameraPosition.target.longitude;

                        LatLng latLng = new LatLng(c_latitude, c_longitude);
                        initCenterPoint(latLng);
                        if (centerMarker != null) {
                            centerMarker.setIcon(mapIndicator2);
                            centerMarker.setToTop();//设置Marker在最上层
                        }
                    }
                    // Keeps the zoom bar in step with pinch zooms and with moves made in code.
                    setZoomBarProgressBy(map);
                }

                @Override
                public void onCameraChangeFinish(CameraPosition cameraPosition) {

                    if (isShowCenterMaker) {
                        double c_latitude = cameraPosition.target.latitude;
                        double c_longitude = cameraPosition.target.longitude;

                        // Debug text views show the center coordinates once the camera rests.
                        TextView text_latitude = (TextView) rootView.findViewById(R.id.debug_map_8);
                        text_latitude.setText("c_latitude:" + c_latitude);
                        TextView text_longitude = (TextView) rootView.findViewById(R.id.debug_map_9);
                        text_longitude.setText("c_longitude:" + c_longitude);
                        LatLng latLng = new LatLng(c_latitude, c_longitude);
                        initCenterPoint(latLng);
                        if (centerMarker != null) {
                            centerMarker.setIcon(mapIndicator1);
                            centerMarker.setToTop();
                        }
                    }
                    if (mListener != null) {
                        // Tells the listener whether the map can still zoom in.
                        mListener.onMapMoveFinished(isMaxZoom());
                    }
                    // The zoom may have changed, so the clusters are built again.
                    _postRefreshCluster();
                }

                private void initCenterPoint(LatLng latLng) {
                    if (!isShowCenterMaker) {
                        centerMarker = null;
                    } else if (centerMarker != null) {
                        // An existing marker is moved. Otherwise one is created, unclickable, and
                        // topmost.
                        centerMarker.setPosition(latLng);
                    } else {
                        centerMarker = map.addMarker(MapUtil.getCenterMark(latLng));
                        // If AMap returns no marker, the icons are not loaded and the next camera
                        // change tries again.
                        if (centerMarker == null) return;
                        centerMarker.setVisible(true);
                        centerMarker.setToTop();//设置Marker在最上层
                        centerMarker.setClickable(false);
                        mapIndicator1 = Util.getImageByRID(R.drawable.locator1);
                        mapIndicator2 = Util.getImageByRID(R.drawable.locator2);
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        UMENGUtil.onPageStart(TAG);
        Log.d(TAG, "onResume: ");
        if (mMapView != null) {
            mMapView.onResume();//显示地图，需要与MapView生命周期保持一致，否则会影响地图的正常显示。
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        UMENGUtil.onPageEnd(TAG);
        Log.d(TAG, "onPause: ");
        if (mMapView != null) {
            mMapView.onPause();//暂停地图，需要与MapView生命周期保持一致，否则会影响地图的正常显示。
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        if (mMapView != null) {
            mMapView.onDestroy();//销毁地图，需要与MapView生命周期保持一致，否则会影响地图的正常显示。
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach: ");
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState: ");
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);//保存地图当前的状态，需要与MapView生命周期保持一致，否则会影响地图的正常显示。
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory: ");
        if (mMapView != null) {
            mMapView.onLowMemory();//在activity执行onLowMemory方法时执行，否则会影响地图的正常显示。
        }
    }

    /**
     * 根据地图坐标，移动地图到指定位置。
     */
    @Override
    protected void moveToPosition(Location location) {
        if (map != null && location != null) {
            // The input is a GPS location, so it is converted to AMap's frame before the move at
            // the default zoom of 18.
            Location amapLocation = GPSUtil.convertGSP2AMAP(location);
            doMoveToPositionByAMAP(amapLocation);
        }
    }

    /**
     * 显示我地位置。
     */
    @Override
    protected void showMyPositionMarker() {

        // Does nothing until the base class has a location. The marker is created once and then
        // only moved.
        if (this.myLocation != null) {
            Location amapLocation = GPSUtil.convertGSP2AMAP(myLocation);
            LatLng latLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
            if (myMarker == null) {
                myMarker = map.addMarker(MapUtil.getMyMark(latLng));
                if (myMarker != null)
                    myMarker.setClickable(false);
            } else {
                myMarker.setPosition(latLng);
            }
        }
    }


    /**
     * 清除所有时光蛋
     */
    @Override
    public void clearAllTimeeggMarkers() {
        // Each marker is removed from the map and released before the list is emptied. Cluster
        // markers go first.
        _clearCluster();
        // Fence and city-route markers are in their own lists and stay in place.
        for (Marker marker : mTimeeggMarkers) {
            marker.remove();
            marker.destroy();
        }
        mTimeeggMarkers.clear();
    }


    /**
     * 添加标记
     *
     * @param gpslocation 标记GPS位置
     * @param clickable   是否可点击
     */
    @Override
    public void addMarker(Location gpslocation, boolean clickable) {
        if (map != null) {
            // Uses the new-egg icon and attaches no egg object, so the click listener does not
            // report this marker and token lookups skip it. It still joins clusters at the next
            // refresh.
            Location amapLocation = GPSUtil.convertGSP2AMAP(gpslocation);
            Marker marker = map.addMarker(MapUtil.getNewTimeeggMarkIcon(amapLocation.getLatitude(), amapLocation.getLongitude()));
            if (marker == null) return;
            marker.setClickable(clickable);
            mTimeeggMarkers.add(marker);
        }
    }

    /**
     * 添加标记
     *
     * @param object    标记时光蛋对象
     * @param clickable
     */
    @Override
    public void addTimeeggMarker(Object object, boolean clickable) {
        if (map != null) {
            // Any non-null object that is not a JTTimeegg fails this cast. A null one is skipped.
            final JTTimeegg timeegg = (JTTimeegg) object;
            if (timeegg != null) {
                _addMarker(MapUtil.getTimeeggMarkIcon(timeegg), timeegg, clickable, mTimeeggMarkers);
            }
        }
    }

    @Override
    public void addTimeeggMarkers(ArrayList<Object> tegList) {
        // Each egg's options are built through a callback, so markers may appear after this loop
        // returns. Null options add no marker.
        Log.d(TAG, "addMarkers: has " + tegList.size() + " timeeggs.");
        for (int i = 0; i < tegList.size(); i++) {
            final JTTimeegg timeegg = (JTTimeegg) tegList.get(i);
            MapUtil.getTimeeggMark(this.getActivity(), timeegg, new MapUtil.OnMarkerCreateLitener() {
                @Override
                public void onFinshed(MarkerOptions markerOption) {

                    if (markerOption != null) {
                        _addMarker(markerOption, timeegg, true, mTimeeggMarkers);
                    }
                }
            });
        }
    }

    /**
     * Puts an egg marker on the map and into the given list, then tells local receivers which egg
     * now has a marker. AMap gives no marker when the icon is missing, and then nothing is added.
     */
    private void _addMarker(MarkerOptions markerOption, JTTimeegg timeegg, boolean clickable, List<Marker> markers) {
        Marker marker = map.addMarker(markerOption);
        if (marker == null) return;
        marker.setObject(timeegg);
        marker.setClickable(clickable);
        markers.add(marker);
        // Sent only after the marker is on the map and tracked, so a receiver calling
        // isMarkerExist with this token finds it.
        JTLocalBroadcastHelper.sendBrodcast_ATEGMarkerAdded(timeegg.getAccess_token());
        _postRefreshCluster();
    }

    public void doAddTimeeggMarker(JTTimeegg timeegg, boolean clickable) {
        // Adds a single egg, with the new-egg icon allowed.
        _addTimeeggMarker(timeegg, clickable, true);
    }

    public void doAddTimeeggMarkers(ArrayList<Object> tegList) {
        doAddTimeeggMarkers(tegList, true, true);
    }

    public void doAddTimeeggMarkers(ArrayList<Object> tegList, boolean clickable) {
        doAddTimeeggMarkers(tegList, clickable, true);
    }

    /**
     * 添加时光蛋标记，图标由MapMarkerTegIconHandler生成
     *
     * @param clickable  是否可点击
     * @param newTimeegg 1天内的时光蛋是否显示新图标
     */
    public void doAddTimeeggMarkers(ArrayList<Object> tegList, boolean clickable, boolean newTimeegg) {
        for (Object object : tegList) {
            // Entries that are not JTTimeegg are skipped rather than cast.
            if (object instanceof JTTimeegg) {
                _addTimeeggMarker((JTTimeegg) object, clickable, newTimeegg);
            }
        }
    }

    /**
     * The icon may arrive after an avatar download, so the marker is added in the callback, and
     * only while the fragment is still added.
     */
    private void _addTimeeggMarker(final JTTimeegg timeegg, final boolean clickable, boolean newTimeegg) {
        if (map == null || timeegg == null) return;
        MapMarkerTegIconHandler.getIcon(getActivity(), timeegg, newTimeegg, new MapMarkerTegIconHandler.OnIconCreateLitener() {
            @Override
            public void onFinshed(BitmapDescriptor timeEggIcon) {
                if (!isAdded()) return;
                MarkerOptions markerOption = new MarkerOptions()
                        .position(timeegg.getPosition())
                        .title(timeegg.getTitle())
                        .infoWindowEnable(false)
                        .icon(timeEggIcon != null ? timeEggIcon : MapMarkerIconHandler.getIcon(R.drawable.timeegg_normal));
                _addMarker(markerOption, timeegg, clickable, mTimeeggMarkers);
            }
        });
    }

    public void doClearAllTimeeggMarkers() {
        clearAllTimeeggMarkers();
    }

    /**
     * 标签围栏的Marker(测试用)
     */
    public void addFenceMarkers(ArrayList<Object> tegList) {
        if (map == null) return;
        for (Object object : tegList) {
            if (object instanceof JTTimeegg) {
                JTTimeegg timeegg = (JTTimeegg) object;
                // Fence markers carry the egg as their object too, so taps report it and highlight
                // lookups find it. They are never clustered, because clustering reads only
                // mTimeeggMarkers.
                _addMarker(new MarkerOptions().position(timeegg.getPosition()).title(timeegg.getTitle())
                        .icon(MapMarkerIconHandler.getIcon(R.drawable.mark_star)), timeegg, true, mFenceMarkers);
            }
        }
    }

    public void clearAllFenceMarkers() {
        for (Marker marker : mFenceMarkers) {
            marker.remove();
            marker.destroy();
        }
        mFenceMarkers.clear();
    }

    /**
     * 显示城市路线：每个有位置的城市一个Marker(对象是JTCity)，相邻城市之间连线。只有timeegg的当前城市可点击。
     *
     * @param isMoveTo 是否移动地图显示整条路线
     */
    public void doAddCityLineMarkers(List<JTCity> cityList, boolean isMoveTo, JTTimeMapegg timeegg) {
        if (map == null || cityList == null) return;
        // timeegg must not be null. current indexes the full cityList, counted before cities
        // without a location are skipped. With cities A, B (no location) and C and current 2, C
        // gets the current icon and is the only clickable marker.
        int current = timeegg.getCityLineBean().getCurrent();
        List<LatLng> points = new ArrayList<LatLng>();
        for (int i = 0; i < cityList.size(); i++) {
            JTCity city = cityList.get(i);
            Location location = city.getLocation();
            // A city without a location gets no marker and no point, so the line joins the
            // remaining cities in list order.
            if (location == null) continue;
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            points.add(latLng);
            Marker marker = map.addMarker(new MarkerOptions().position(latLng).title(city.getCityName())
                    .icon(MapMarkerIconHandler.getIcon(i == current ? R.drawable.d_locator1 : R.drawable.d_locator2)));
            if (marker != null) {
                marker.setObject(city);
                marker.setClickable(i == current);
                mCityLineMarkers.add(marker);
            }
        }
        // A line needs two points, so a single city shows only its marker.
        if (points.size() > 1) {
            Polyline line = map.addPolyline(new PolylineOptions().addAll(points).width(6)
                    .color(getResources().getColor(R.color.colorAccent)));
            if (line != null) mCityLines.add(line);
        }
        if (isMoveTo && points.size() > 0) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng point : points) builder.include(point);
            // A single city is shown at city zoom; the bounds of one point would zoom in fully.
            map.animateCamera(points.size() == 1 ? CameraUpdateFactory.newLatLngZoom(points.get(0), 10)
                    : CameraUpdateFactory.newLatLngBounds(builder.build(), mMapPadding));
        }
    }

    public void clearAllCityline() {
        for (Marker marker : mCityLineMarkers) {
            marker.remove();
            marker.destroy();
        }
        mCityLineMarkers.clear();
        for (Polyline line : mCityLines) {
            line.remove();
        }
        mCityLines.clear();
    }

    /**
     * 清除高亮、时光蛋和城市路线
     */
    public void MapClear() {
        // The highlight is cleared first, so the pulse callbacks find no focus marker before that
        // marker is removed.
        doClearHighlight();
        clearAllTimeeggMarkers();
        clearAllCityline();
    }

    /**
     * Returns the first tracked egg or fence marker whose egg token matches, ignoring case. Markers
     * without an egg are skipped.
     */
    private Marker getMarkerBy(String token) {
        // Copies both lists into one so the search covers fence markers without changing either
        // list. Egg markers are searched first.
        List<Marker> markers = new ArrayList<Marker>(mTimeeggMarkers);
        markers.addAll(mFenceMarkers);
        for (Marker marker : markers) {
            // Both lists are filled with egg objects or with none, so the cast only meets
            // JTTimeegg or null.
            JTTimeegg egg = (JTTimeegg) marker.getObject();
            if (egg != null && token.equalsIgnoreCase(egg.getAccess_token())) {
                return marker;
            }
        }
        return null;
    }

    public void doClearHighlight() {
        if (mMapFocusMarker != null) {
            // Setting mMapFocusMarker to null also ends the pulse chain, because both listeners
            // check it before starting the next phase.
            mMapFocusMarker.setAnimation(null);
        }
        mMapFocusMarker = null;
        countAnimation = 0;
    }

    public void doHighlight(String token) {
        if (!TextUtils.isEmpty(token)) {
            // A token with no marker leaves mMapFocusMarker null, so a pulse still running on the
            // previous marker stops after its current phase. An empty token changes nothing.
            mMapFocusMarker = getMarkerBy(token);

            if (mMapFocusMarker != null) {
                mMapFocusMarker.setToTop();

                // The end of A adds one, and the end of B restarts A while the count is at most 5.
                // A highlight therefore pulses six times, growing and shrinking, before the count
                // goes back to 0.
                countAnimation = 0;


                markerAnimationA.setDuration(1000); //设置动画时间 单位毫秒
                // The listeners are set again on each call because both animations are shared
                // fields. They always act on the current focus marker.
                markerAnimationA.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart() {

                    }

                    @Override
                    public void onAnimationEnd() {
                        if (mMapFocusMarker == null) return;
                        countAnimation++;
                        mMapFocusMarker.setAnimation(markerAnimationB);
                        mMapFocusMarker.startAnimation();
                    }
                });

                markerAnimationB.setDuration(1000); //设置动画时间 单位毫秒
                markerAnimationB.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart() {

                    }

                    @Override
                    public void onAnimationEnd() {
                        if (mMapFocusMarker != null && countAnimation <= 5) {
                            mMapFocusMarker.setAnimation(markerAnimationA);
                            mMapFocusMarker.startAnimation();
                        } else {
                            countAnimation = 0;
                        }
                    }
                });

                mMapFocusMarker.setAnimation(markerAnimationA);

                mMapFocusMarker.startAnimation();
            }
        }

    }

    /**
     * 高亮并移动到时光蛋，zoom不大于2时保持当前缩放
     *
     * @param isShowInfoWin 是否显示信息窗口
     */
    public void doHighlightShowInfoToken(String token, float zoom, boolean isShowInfoWin) {
        if (TextUtils.isEmpty(token)) return;
        doHighlight(token);
        if (mMapFocusMarker != null) {
            // The marker's position is already in the map's frame, so no conversion is needed. A
            // zoom of 2 or less keeps the current zoom.
            doMoveToPositionByAMAP(mMapFocusMarker.getPosition(), zoom);
            if (isShowInfoWin) doShowFocusedInfoWin();
        }
    }

    /**
     * 高亮时光蛋并移到地图中心
     */
    public void doHighlightCenter(String token) {
        // A zoom of 0 keeps the current zoom and only centers the marker.
        doHighlightShowInfoToken(token, 0, false);
    }

    public void doShowFocusedInfoWin() {
        if (mMapFocusMarker != null) {
            // Markers from _addTimeeggMarker are built with info windows off, so the window is
            // switched on before it is shown.
            mMapFocusMarker.setInfoWindowEnable(true);
            mMapFocusMarker.showInfoWindow();
        }
    }

    public boolean isMarkerExist(String token) {
        return !TextUtils.isEmpty(token) && getMarkerBy(token) != null;
    }


    public void doShowUserTimeeggsByUserid(int userid) {
        if (map != null) {
            // Clusters are removed first so that their hidden members are filtered like the rest.
            // The clusters are then rebuilt from the markers that stay visible.
            _clearCluster();
            // On-screen markers are filtered first and then every tracked egg, so fence markers on
            // screen that carry eggs are filtered too.
            List<Marker> markerlist = map.getMapScreenMarkers();
            _showUserTimeeggsByUserid(userid, markerlist);
            _showUserTimeeggsByUserid(userid, mTimeeggMarkers);
            _refreshCluster();
        }
    }

    /**
     * 只显示tg_time在某年的时光蛋，year为空时全部显示
     */
    public void doShowUserTimeeggsByYear(String year) {
        _clearCluster();
        for (Marker marker : mTimeeggMarkers) {
            JTTimeegg timeegg = (JTTimeegg) marker.getObject();
            if (timeegg != null) {
                // Example: an egg whose tg time falls in 2019 shows for "2019" and for an empty
                // year, and is hidden for "2020". Markers without an egg keep their visibility.
                marker.setVisible(TextUtils.isEmpty(year)
                        || year.equals(DateUtil.getDateFromSeconds(timeegg.getTgTimeLong(), "yyyy")));
            }
        }
        _refreshCluster();
    }

    private void _showUserTimeeggsByUserid(int userid, List<Marker> markerlist) {
        for (Marker marker : markerlist) {
            // Screen markers may also be city or cluster markers, which are left alone.
            if (marker.getObject() instanceof JTTimeegg) {
                JTTimeegg timeegg = (JTTimeegg) marker.getObject();
                marker.setVisible(false);
                // A negative userid shows every egg in the list.
                if (timeegg.getUser_id() == userid || userid < 0) {
                    marker.setVisible(true);
                }
            }
        }
    }

    /**
     * 获取地图中心点
     *
     * @return
     */
    @Override
    public Location getCenterLocation() {
        // The center marker follows the camera target; until a camera change has created it, the
        // target itself is used. Null only before the map exists. The label "gps" is set before
        // conversion; the result is converted to GPS.
        if (map == null)
            return null;
        else {
            LatLng center = centerMarker != null ? centerMarker.getPosition() : map.getCameraPosition().target;
            Location location = new Location("gps");
            location.setLatitude(center.latitude);
            location.setLongitude(center.longitude);
            return GPSUtil.gcj02_To_Gps84(location);
        }
    }

    public Location doGetCenterLocation() {
        return getCenterLocation();
    }

    public boolean isMaxZoom() {
        // False before the map exists.
        return map != null && map.getCameraPosition().zoom >= map.getMaxZoomLevel();
    }

    public void setIsShowCenterMarker(boolean isShow) {
        // Read only by the camera listener on its next call and by doSetCenterMarkerVisible. An
        // existing center marker is not removed here.
        isShowCenterMaker = isShow;
    }


    private ArrayList<JTTimeegg> getScreenTimeeggList() {
        ArrayList<JTTimeegg> timeegglist = new ArrayList<JTTimeegg>();
        if (map != null) {
            // Cluster and city markers on screen carry other objects and are skipped. Each egg is
            // passed on as a new JTTimeegg built from the marker's egg.
            List<Marker> markerlist = map.getMapScreenMarkers();

            // Debug views show the number of screen markers and the number of eggs among them.
            TextView marker_count = (TextView) rootView.findViewById(R.id.debug_map_11);
            marker_count.setText("marker数量：" + markerlist.size());

            for (int i = 0; i < markerlist.size(); i++) {
                Marker marker = markerlist.get(i);
                Object object = marker.getObject();
                if (object != null && object instanceof JTTimeegg) {
                    JTTimeegg timeegg = new JTTimeegg((JTTimeegg) object);
                    timeegglist.add(timeegg);
                }
            }
            TextView egg_count = (TextView) rootView.findViewById(R.id.debug_map_12);
            egg_count.setText("marker数量(egg)：" + timeegglist.size());

        }
        return timeegglist;
    }

    /**
     * 屏幕上时光蛋所在的城市名，不重复
     */
    public ArrayList<Object> doGetScreenCitynameList() {
        ArrayList<Object> citynameList = new ArrayList<Object>();
        for (JTTimeegg timeegg : getScreenTimeeggList()) {
            String city = timeegg.getCity();
            // Empty names are dropped, and the first appearance decides the order, so the list
            // follows screen marker order.
            if (!TextUtils.isEmpty(city) && !citynameList.contains(city)) {
                citynameList.add(city);
            }
        }
        return citynameList;
    }

    /**
     * The users are JTUserExt; callers may read them as JTUserExt or as JTUser.
     */
    @SuppressWarnings("unchecked")
    public <T extends JTUser> ArrayList<T> doGetScreenUserList() {
        ArrayList<JTUserExt> screenUserList = new ArrayList<JTUserExt>();
        ArrayList<JTTimeegg> screenTimeeggList = getScreenTimeeggList();
        // After sorting with TimeeggSortByUpdateDT and reversing, the first egg met for each user
        // is the one attached to that user.
        Collections.sort(screenTimeeggList, new JTSort.TimeeggSortByUpdateDT());
        Collections.reverse(screenTimeeggList);
        for (JTTimeegg timeegg : screenTimeeggList) {
            Log.d(TAG, "getScreenTimeeggList: [" + timeegg.getUpdated_at() + "]" + timeegg.getTitle());
            JTUserExt user = new JTUserExt(timeegg.getUser());
            user.setLastestTEG(timeegg);
            // Duplicates are found with JTUserExt's equals. Each new user goes to the front, so
            // the result runs opposite to the order in which users were first met.
            if (!screenUserList.contains(user)) {
                screenUserList.add(0, user);
            }
        }
        return (ArrayList<T>) screenUserList;
    }

    /**
     * 地图位置移动到指定GPS位置。
     *
     * @param location
     * @param default_zoom
     * @param offSetScreenPercent
     */
    public void doMoveToPositionByAMAP(final Location location, float default_zoom, final float offSetScreenPercent) {
        // This location is already in the map's frame. Only the first call uses default_zoom.
        if (mMapUserZoom == -1f) {
            mMapUserZoom = default_zoom;
        } else {
            mMapUserZoom = map.getCameraPosition().zoom;
        }

        // Uses the center marker, or the camera target before it exists. dy is a share of the
        // center's screen y: center y 800 at 0.25 gives dy 200.
        final Point centerPoint = map.getProjection().toScreenLocation(
                centerMarker != null ? centerMarker.getPosition() : map.getCameraPosition().target);
        Log.d(TAG, "doMoveToPositionByAMAP2:centerPoint:" + centerPoint.toString());
        final int dy = (int) (centerPoint.y * offSetScreenPercent);
        Log.d(TAG, "doMoveToPositionByAMAP2:dy:" + dy);

        Log.d(TAG, "default_zoom: " + default_zoom + ".default_zoom:" + mMapUserZoom);
        // Zooms first and pans afterwards, because the pixel offset has to be worked out at the
        // final zoom.
        zoomTo(mMapUserZoom, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
                final LatLng latLng1 = new LatLng(location.getLatitude(), location.getLongitude());
                Log.d(TAG, "doMoveToPositionByAMAP: latLng1" + latLng1.toString());
                Point screenPoint1 = map.getProjection().toScreenLocation(latLng1);
                // Moving the egg's screen point down by dy and centering the camera there places
                // the egg dy pixels above the old center.
                screenPoint1.offset(0, dy);

                final LatLng latLng2 = map.getProjection().fromScreenLocation(screenPoint1);
                Log.d(TAG, "doMoveToPositionByAMAP: latLng2" + latLng2.toString());

                CameraUpdate mCameraUpdate = CameraUpdateFactory.changeLatLng(latLng2);
                map.animateCamera(mCameraUpdate, new AMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        Point screenPoint1 = map.getProjection().toScreenLocation(latLng1);
                        Log.d(TAG, "doMoveToPositionByAMAP2:screenPoint1:" + screenPoint1.toString());
                        // Example: dy wanted 200 but the result is 170. That is outside 180..220,
                        // so the camera scrolls by the 30-pixel difference.
                        int actualDY = centerPoint.y - screenPoint1.y;
                        // correct the offset if the first move missed it by more than 10%
                        if (actualDY > dy * 1.1f || actualDY < dy * 0.9f) {
                            Log.d(TAG, "doMoveToPositionByAMAP2:again");
                            CameraUpdate mCameraUpdate = CameraUpdateFactory.scrollBy(0f, -1 * actualDY + dy);
                            map.moveCamera(mCameraUpdate);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }

            @Override
            public void onCancel() {

            }
        });

    }


    /**
     * 地图位置移动到指定GPS位置。
     *
     * @param location
     */
    public void doMoveToPositionByAMAP(Location location) {
        // Defaults to zoom 18.
        doMoveToPositionByAMAP(location, 18f);
    }

    /**
     * 地图位置移动到指定GPS位置，指定放大倍数。
     *
     * @param location
     * @param tartget_zoom
     */
    public void doMoveToPositionByAMAP(Location location, float tartget_zoom) {
        if (location != null) {
            LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
            doMoveToPositionByAMAP(latlng, tartget_zoom);
        }
    }

    private void doMoveToPositionByAMAP(LatLng latLng, float tartget_zoom) {
        if (map == null || latLng == null) return;

        float current_zoom = map.getCameraPosition().zoom;

        // Example: a target of 15 moves there at zoom 15, while a target of 0 or 2 keeps the
        // current zoom.
        if (tartget_zoom > 2.0) {
            current_zoom = tartget_zoom;
        }
        CameraUpdate mCameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, current_zoom, 0, 0));
        // Duration 2 is in the milliseconds that doMoveByTEG also uses, so the move is close to a
        // jump. Bearing and tilt are reset to 0.
        map.animateCamera(mCameraUpdate, 2, null);
    }

    public void doSetCenterMarkerVisible(boolean isVisible) {
        if (map != null && isShowCenterMaker) {
            if (centerMarker != null)
                centerMarker.setVisible(isVisible);
        }
    }

    /**
     * 移动地图，让fromTEG和toTEG都显示出来
     *
     * @param seconds     动画时间(秒)
     * @param isAnimate   是否动画
     * @param isHighlight 是否高亮toTEG
     */
    public void doMoveByTEG(JTTimeegg fromTEG, JTTimeegg toTEG, float seconds, boolean isAnimate,
                            boolean isHighlight, AMap.CancelableCallback callback) {
        if (map == null || toTEG == null) return;
        // The bounds hold one or two eggs, with mMapPadding pixels kept free around them.
        LatLngBounds.Builder builder = LatLngBounds.builder().include(toTEG.getPosition());
        if (fromTEG != null) builder.include(fromTEG.getPosition());
        CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), mMapPadding);
        if (isAnimate) {
            map.animateCamera(mCameraUpdate, (long) (seconds * 1000), callback);
        } else {
            map.moveCamera(mCameraUpdate);
            // Without animation the callback runs at once on this thread, so callers get onFinish
            // either way.
            if (callback != null) callback.onFinish();
        }
        // The highlight starts right away, not after the move ends.
        if (isHighlight) doHighlight(toTEG.getAccess_token());
    }

    public void doShowCluster() {
        // Both switches only matter while enableCluster is on. Closing the clusters removes them
        // and shows their eggs again.
        isShowCluster = true;
        _refreshCluster();
    }

    public void doCloseCluster() {
        isShowCluster = false;
        _refreshCluster();
    }

    /**
     * One egg marker as a member of a Cluster.
     */
    private static class MarkerClusterItem implements ClusterItem {
        private final Marker marker;

        MarkerClusterItem(Marker marker) {
            this.marker = marker;
        }

        @Override
        public LatLng getPosition() {
            return marker.getPosition();
        }
    }

    // Posted, so a run of markers added together is clustered once.
    private final Runnable mRefreshClusterTask = new Runnable() {
        @Override
        public void run() {
            _refreshCluster();
        }
    };

    private void _postRefreshCluster() {
        if (enableCluster && mMapView != null) {
            // Removing before posting keeps at most one run pending. For example, thirty eggs
            // added in one loop are clustered once, after the loop, on the UI thread.
            mMapView.removeCallbacks(mRefreshClusterTask);
            mMapView.post(mRefreshClusterTask);
        }
    }

    /**
     * Removes the cluster markers and shows their eggs again.
     */
    private void _clearCluster() {
        for (Cluster cluster : mClusters) {
            // Only groups with a count marker hid their eggs, so only those eggs are made visible
            // again.
            if (cluster.getMarker() != null) {
                cluster.getMarker().remove();
                for (ClusterItem item : cluster.getClusterItems()) {
                    ((MarkerClusterItem) item).marker.setVisible(true);
                }
            }
        }
        mClusters.clear();
    }

    /**
     * 聚合：可见的时光蛋Marker与一组的第一个相距不到48dp(按当前缩放)就归入该组；两个以上的组
     * 用一个显示数量的Marker代替。
     */
    private void _refreshCluster() {
        _clearCluster();
        // Clearing comes before the checks, so when clustering is off or closed every egg is left
        // visible.
        if (map == null || !isAdded() || !enableCluster || !isShowCluster) return;
        // The radius is in meters: meters per pixel times 48 dp converted to pixels. Example: 2 m
        // per pixel at density 3 gives 2 × 48 × 3 = 288 m.
        float distance = map.getScalePerPixel() * 48 * getResources().getDisplayMetrics().density;
        for (Marker marker : mTimeeggMarkers) {
            // Markers hidden by the year or user filter stay out of every group.
            if (!marker.isVisible()) continue;
            Cluster near = null;
            // The first group in range wins, so the grouping depends on marker order.
            for (Cluster cluster : mClusters) {
                if (AMapUtils.calculateLineDistance(cluster.getCenterLatLng(), marker.getPosition()) < distance) {
                    near = cluster;
                    break;
                }
            }
            if (near == null) {
                near = new Cluster(marker.getPosition());
                mClusters.add(near);
            }
            near.addClusterItem(new MarkerClusterItem(marker));
        }
        for (Cluster cluster : mClusters) {
            // A group of one keeps its own egg marker.
            if (cluster.getClusterCount() > 1) {
                TextView countView = new TextView(getActivity());
                countView.setText(String.valueOf(cluster.getClusterCount()));
                countView.setTextColor(Color.WHITE);
                countView.setGravity(Gravity.CENTER);
                countView.setBackgroundResource(R.drawable.mapmarker_bg);
                Marker clusterMarker = map.addMarker(new MarkerOptions().position(cluster.getCenterLatLng())
                        .icon(BitmapDescriptorFactory.fromView(countView)));
                // If AMap returns no marker, the group's eggs stay visible and _clearCluster skips
                // it.
                if (clusterMarker == null) continue;
                // The group is set as the marker's object, which the click listener uses to zoom
                // in on it.
                clusterMarker.setObject(cluster);
                cluster.setMarker(clusterMarker);
                for (ClusterItem item : cluster.getClusterItems()) {
                    ((MarkerClusterItem) item).marker.setVisible(false);
                }
            }
        }
    }

    private void zoomTo(float targetZoom, AMap.CancelableCallback ccb) {
        float current_zoom = map.getCameraPosition().zoom;
        // If the map is already at the target, the callback runs at once. Otherwise AMap calls it
        // when the 2 ms zoom ends, or calls onCancel if another move interrupts, which leaves
        // doMoveToPositionByAMAP's pan undone.
        if (current_zoom == targetZoom) {
            if (ccb != null) ccb.onFinish();
        } else {
            CameraUpdate mCameraUpdate = CameraUpdateFactory.zoomTo(targetZoom);
            map.animateCamera(mCameraUpdate, 2, ccb);
        }
    }

}
