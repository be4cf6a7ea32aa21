/*
 * Base class for the map screens: its lifecycle callbacks forward to an optional Mapbox MapView
 * and drive position tracking, and every fix flows into myLocation, then optional auto-centering,
 * then an address lookup whose result goes to the listener and the address panel. myLocation,
 * mMyNewGeoLocation and task_querylocation are shared between the provider listeners, the
 * network-reconnect receiver and the lookup callback. A subclass must call setMapBox before
 * enableMyLocation for Mapbox tracking to start, and onCreateView must have run before any fix
 * arrives, since the fix handlers write into its views. onStart and onStop only resume and pause
 * providers that enableMyLocation created; onDestroyView discards them.
 */
package com.cyrator.timeeggs.galaxy.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.base.absBaseFragment;
import com.cyrator.timeeggs.galaxy.map.location.GeoBaidu;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.network.NetworkStateHandler;
import com.cyrator.timeeggs.galaxy.permission.PermissionHandler;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGeoLocation;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerPlugin;
import com.mapbox.services.android.telemetry.location.LocationEngine;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import com.mapbox.services.android.telemetry.location.LostLocationEngine;

import java.util.ArrayList;
import java.util.Date;

/**
 * Base map fragment. Subclasses draw the map, markers and moves. This class tracks the user's
 * position from AMap (converted from GCJ-02 to GPS84) and/or Mapbox, and resolves it to an address
 * through GeoBaidu. Events go to an OnMapFragmentInteractionListener: the host activity if it is
 * one, or the listener handed in through setListener.
 */
public abstract class absBaseMapFragment extends absBaseFragment {

    private static final String TAG = "absBaseMapFragment";
    protected @Nullable
    View rootView;
    // 是否允许地图定位
    protected boolean enableLocation = true;
    /**
     * Subclasses may turn this on; the Mapbox provider then starts only once setMapBox has
     * supplied a map, while the AMap provider needs no map.
     */
    protected boolean enableLocation_mapbox = false;
    /**
     * Read by enableMyLocation and doOnStartMyLocation to decide whether the AMap client is
     * created and restarted.
     */
    private boolean enableLocation_amap = true;
    // 是否需要定位后自动居中
    private boolean needMoveToCurrent = true;
    // 是否显示地址信息
    private boolean isShowLocation = false;
    // 是否显示地址查询结果
    protected boolean isShowMyAddressResult = false;
    /**
     * Latest fix from either provider, always in GPS84 coordinates, so both map kinds can use it.
     * It is null until the first fix, and every reader checks for that.
     */
    protected Location myLocation;
    // 是否显示中央的Marker
    protected boolean isShowCenterMaker = false;
    // 是否显示放大缩小
    protected boolean isShowZoomBar = true;
    // 网络恢复监听
    private NetworkStateHandler.NetworkConnectReceiver mNetworkConnectReceiver;
    // 定位监听listener
    private AMapLocationListener amap_locationListener = null;
    /**
     * Only initLocationClient fills this, and only doDestoryMyLocation clears it.
     */
    private AMapLocationClient amap_locationClient = null;
    // 百度地图的查询对象
    private GeoBaidu.QueryLocationTask task_querylocation = null;
    // 地址信息
    private View mViewLocation;
    private TextView mTxtLatlon;
    private TextView mTxtLocation;
    private @Nullable
    MapView mapView_mapbox;
    private @Nullable
    MapboxMap map_mapbox;
    // 事件监听变量
    protected OnMapFragmentInteractionListener mListener;
    /**
     * Pending address lookup for the last fix. Its city is null until a lookup returns a non-empty
     * city, and the field is nulled then. A non-null value with no city therefore means a
     * reconnect should retry.
     */
    private JTGeoLocation mMyNewGeoLocation;
    private ImageButton mBtnLocate;
    // MarpBox系列
    private @Nullable
    LocationEngine mapbox_locationEngine;
    private @Nullable
    LocationLayerPlugin mapbox_locationPlugin;

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach: ");
        super.onAttach(context);
        // The host activity is the listener only when none was handed in through setListener.
        if (mListener == null && context instanceof OnMapFragmentInteractionListener) {
            mListener = (OnMapFragmentInteractionListener) context;
        }
    }

    /**
     * 设置事件监听，替代宿主Activity
     */
    public void setListener(OnMapFragmentInteractionListener listener) {
        // Setting a listener before attach stops onAttach from using the host activity. onDetach
        // clears it all the same, so after a detach and re-attach the host activity becomes the
        // listener again unless this is called again.
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        // Without arguments the field initializers stay in force, so needMoveToCurrent stays true.
        // With arguments that lack that key, it becomes false. Example: a bundle holding only
        // enableLocation=true leaves the map uncentered on the first fix.
        if (getArguments() != null) {
            // 设置默认值
            enableLocation = getArguments().getBoolean("enableLocation", true);
            Log.d(TAG, "enableLocation" + enableLocation);

            isShowLocation = getArguments().getBoolean("isShowLocation", false);
            Log.d(TAG, "isShowLocation" + isShowLocation);

            isShowMyAddressResult = getArguments().getBoolean("isShowMyAddressResult", false);
            Log.d(TAG, "isShowMyAddressResult" + isShowMyAddressResult);
            Log.d(TAG, "isShowMyAddressResult" + isShowMyAddressResult);

            // 如果不显示地址，那么信息也不显示
            if(!isShowLocation) {
                // Hiding the address panel also turns off address results, so the lookup callback
                // never writes into a hidden panel.
                isShowMyAddressResult = isShowLocation;
            }
            Log.d(TAG, "isShowMyAddressResult" + isShowMyAddressResult);

            // 设置是否显示中心Marker
            isShowCenterMaker = getArguments().getBoolean("isShowCenterMaker", false);
            Log.d(TAG, "isShowCenterMaker" + isShowCenterMaker);

            // 设置是否允许定位成功后移动到中心点
            needMoveToCurrent = getArguments().getBoolean("needMoveToCurrent", false);
            Log.d(TAG, "needMoveToCurrent" + needMoveToCurrent);

            // 设置是否显示地图工具条
            isShowZoomBar = getArguments().getBoolean("isShowZoomBar", true);
            Log.d(TAG, "isShowZoomBar" + isShowZoomBar);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        // The views looked up here are needed later by showIsSearching, showLocationInfo, the
        // debug writes and the layout setters, so the fix handlers and those methods rely on this
        // having run.
        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        // 是否显示调试标签
        View mDebugView = rootView.findViewById(R.id.debug_main_layout);
        // The debug panel views exist in the layout whatever this flag is; only their visibility
        // depends on it.
        mDebugView.setVisibility(GalaxyApplication.isDebug ? View.VISIBLE : View.GONE);
        // 是否显示定位标识的内容
        mViewLocation = rootView.findViewById(R.id.form_location);
        mTxtLatlon = (TextView)rootView.findViewById(R.id.location_latlon);
        mTxtLocation = (TextView)rootView.findViewById(R.id.location_address);
        mViewLocation.setVisibility(isShowLocation ? View.VISIBLE : View.GONE);
        // 定位按钮
        mBtnLocate = (ImageButton) rootView.findViewById(R.id.main_button_locate);
        mBtnLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToMyPosition();
            }
        });
        // The locate button shows only when location is allowed. Pressing it also turns off later
        // auto-centering, through moveToMyPosition.
        mBtnLocate.setVisibility(enableLocation ? View.VISIBLE : View.GONE);
        // 刷新按钮
        ImageButton btnReflesh = (ImageButton) rootView.findViewById(R.id.main_button_reflesh);
        btnReflesh.setVisibility(View.VISIBLE);
        btnReflesh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the refresh press does nothing.
                if (mListener != null)
                    mListener.onReFlesh();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated: ");
        // 创建监听网络恢复的Receiver
        mNetworkConnectReceiver = NetworkStateHandler.getReceiver(getActivity(),
                new NetworkStateHandler.ReConnected() {
                    @Override
                    public void onReConnected() {
                        // 网络连接上了，如果之前没有定位到地址，就执行一次查询
                        queryMyAddressAgain();
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
        // The Mapbox MapView gets each lifecycle call only after setMapBox has supplied it; before
        // that these forwards are skipped.
        if (mapView_mapbox != null)
            mapView_mapbox.onStart();
        // 开始定位
        doOnStartMyLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        if (mapView_mapbox != null)
            mapView_mapbox.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        if (mapView_mapbox != null)
            mapView_mapbox.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
        // 停止定位
        doStopMyLocation();
        if (mapView_mapbox != null)
            mapView_mapbox.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView: ");
        // 销毁定位
        doDestoryMyLocation();
        if (mapView_mapbox != null)
            mapView_mapbox.onDestroy();
        // 销毁监听网络恢复的Receiver
        if (mNetworkConnectReceiver != null) {
            mNetworkConnectReceiver.doDestory();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach: ");
        // A listener passed to setListener is dropped here as well as one taken from the host
        // activity.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState: ");
        if (mapView_mapbox != null)
            mapView_mapbox.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory: ");
        if (mapView_mapbox != null)
            mapView_mapbox.onLowMemory();
    }

    /**
     * 设置PermissionHandler到Activity中，以便于在下次执行onRequestPermissionsResult时候能用到
     * @param handler
     */
    private void setPermissionHandler(PermissionHandler handler) {
        // The host activity must be an absBaseActivity. It holds one handler, so each call
        // replaces the handler stored before.
        absBaseActivity activity = (absBaseActivity) getActivity();
        activity.permissionHandler = handler;
    }

    /**
     * 设置定位前的设置
     * 如果允许定位，
     * 1、检查权限，
     * 2、设置定位监听，
     * 3、打开地图定位
     */
    protected void enableMyLocation() {
        Log.d(TAG, "enableMyLocation: ");
        if (enableLocation) {
            PermissionHandler permissionHandler = new PermissionHandler(
                    getActivity(),
                    new PermissionHandler.CallbackListener() {
                        @Override
                        public void onGranted() {
                            Log.d(TAG, "enableMyLocation: onGranted()");
                            if(enableLocation_amap)
                                initLocationClient();
                            if(enableLocation_mapbox)
                                enableLocationPlugin();
                        }
                    }
            );
            permissionHandler.checkForMap();
            // The handler is stored on the activity so that a permission result delivered there
            // can reach it and call onGranted.
            setPermissionHandler(permissionHandler);
        }
    }

    /**
     * 执行开始定位
     * 如果允许定位，
     * 1、检查权限，
     * 2、设置定位监听，
     * 3、打开地图定位
     */
    private void doOnStartMyLocation() {
        Log.d(TAG, "doOnStartMyLocation: ");
        if (enableLocation) {
            // 启动MapBox的定位
            if (enableLocation_mapbox && mapbox_locationPlugin != null) {
                PermissionHandler permissionHandler = new PermissionHandler(
                        getActivity(),
                        new PermissionHandler.CallbackListener() {
                            @Override
                            public void onGranted() {
                                mapbox_locationPlugin.onStart();
                            }
                        }
                );
                permissionHandler.checkForMap();
                setPermissionHandler(permissionHandler);
            }
            // 启用高德地图的定位
            if (enableLocation_amap) {
                Log.d(TAG, "doOnStartMyLocation: enableLocation_amap");
                // Kept in a final local so the anonymous callback can use it; the listener is
                // registered again and location restarted after onStop unregistered it.
                final AMapLocationClient mLocationClient = GalaxyApplication.getLocationClient(enableLocation_amap);
                if (mLocationClient != null && amap_locationListener != null) {
                    PermissionHandler permissionHandler = new PermissionHandler(
                            getActivity(),
                            new PermissionHandler.CallbackListener() {
                                @Override
                                public void onGranted() {
                                    Log.d(TAG, "doOnStartMyLocation: setLocationListener amap_locationListener");
                                    mLocationClient.setLocationListener(amap_locationListener);
                                    mLocationClient.startLocation();
                                }
                            }
                    );
                    permissionHandler.checkForMap();
                    setPermissionHandler(permissionHandler);
                }
            }
        }
    }

    /**
     * 停止定位
     */
    private void doStopMyLocation() {
        Log.d(TAG, "doStopMyLocation: ");
        if (mapbox_locationPlugin != null) {
            mapbox_locationPlugin.onStop();
        }
        if (mapbox_locationEngine != null) {
            mapbox_locationEngine.removeLocationUpdates();
        }
        if (amap_locationListener != null) {
            GalaxyApplication.doUnRegisterLocationListener(amap_locationListener);
        }
    }

    /**
     * 销毁定位
     */
    private void doDestoryMyLocation() {
        Log.d(TAG, "doDestoryMyLocation: ");
        if (mapbox_locationEngine != null) {
            mapbox_locationEngine.deactivate();
            mapbox_locationEngine = null;
        }
        mapbox_locationPlugin = null;
        if (amap_locationListener != null) {
            amap_locationListener = null;
        }
        if (amap_locationClient != null) {
            amap_locationClient = null;
        }
    }

    /**
     * 启动高德地图定位
     */
    private void initLocationClient() {

        Log.d(TAG, "initLocationClient: ");
        if (amap_locationListener == null) {
            amap_locationClient = GalaxyApplication.getLocationClient(true);
            amap_locationListener = new AMap_MyLocationListener();
            amap_locationClient.setLocationListener(amap_locationListener);
            amap_locationClient.startLocation();
        }
    }

    /**
     * 保存MapBox的MapView和MapboxMap的变量
     *
     * @param mapView
     * @param map
     */
    protected void setMapBox(MapView mapView, MapboxMap map) {
        this.mapView_mapbox = mapView;
        this.map_mapbox = map;
    }

    /**
     * 启动MapBox地图定位
     */
    private void enableLocationPlugin() {
        if (mapView_mapbox != null && map_mapbox != null && mapbox_locationPlugin == null) {
            initializeLocationEngine();
            mapbox_locationPlugin = new LocationLayerPlugin(mapView_mapbox, map_mapbox, mapbox_locationEngine);
            // 设置定位图层的模式
            mapbox_locationPlugin.setLocationLayerEnabled(18);
        }
    }

    @SuppressWarnings("MissingPermission")
    private void initializeLocationEngine() {
        if (mapbox_locationEngine == null) {
            mapbox_locationEngine = new LostLocationEngine(getActivity());
            // 高精度
            mapbox_locationEngine.setPriority(3);
            // The engine is activated before the listener is added and the cached fix is read.
            mapbox_locationEngine.activate();

            // The listener is always registered and requests updates once the engine reports it is
            // connected. A cached fix means the engine is already connected, so updates are
            // requested at once and the cached fix is handled like any other.
            MAPBOX_MyLocationListener mapboxListener = new MAPBOX_MyLocationListener();
            mapbox_locationEngine.addLocationEngineListener(mapboxListener);
            Location lastLocation = mapbox_locationEngine.getLastLocation();
            if (lastLocation != null) {
                mapbox_locationEngine.requestLocationUpdates();
                mapboxListener.onLocationChanged(lastLocation);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    ////
    ////     封装AMap和MapBox的Location监听类
    ////
    /////////////////////////////////////////////////////////////////////////
    /**
     * 高德地图监听定位的监听类
     */
    private class AMap_MyLocationListener implements AMapLocationListener {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            Log.d(TAG, "AMap_MyLocationListener.onLocationChanged");
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == 0) {
                    // 高德返回的是GCJ-02坐标，转换成GPS84坐标
                    Location aMapLocation = new Location("gps");
                    aMapLocation.setLatitude(amapLocation.getLatitude());
                    aMapLocation.setLongitude(amapLocation.getLongitude());
                    Location location = GPSUtil.gcj02_To_Gps84(aMapLocation);
                    // The fix is stamped with the device time when it arrives, and the debug panel
                    // shows that time.
                    location.setTime(new Date().getTime());
                    // Stored before the steps below because marker drawing, centering and the
                    // address lookup all read myLocation rather than the local.
                    myLocation = location;

                    // Only the AMap path draws the position marker and fills the debug
                    // coordinates; the Mapbox path skips this step.
                    _showMyPositionMarker();

                    if (needMoveToCurrent) {
                        moveToMyPosition();
                    }
                    // 查询自己的位置
                    queryMyAddress();
                    if (mListener != null) {
                        mListener.onLocationChanged(location);
                    }
                } else {
                    //定位失败
                    Log.e("AmapError", "location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                }
            }
        }
    }

    /**
     * MapBox地图监听定位结果的监听类
     */
    private class MAPBOX_MyLocationListener implements LocationEngineListener {
        @SuppressWarnings({"MissingPermission"})
        @Override
        public void onConnected() {
            // The engine may have been nulled by doDestoryMyLocation before this callback arrives,
            // hence the check.
            if (mapbox_locationEngine != null) {
                // 请求位置更新
                mapbox_locationEngine.requestLocationUpdates();
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            //这里的Location和AMap全部都是gps84的信息
            Log.d(TAG, "MAPBOX_MyLocationListener.onLocationChanged");
            if (location != null) {
                // Stored as it comes, without conversion, and then handled in the same order as an
                // AMap fix apart from the marker.
                myLocation = location;
                // 是否需要移动到当前位置
                if (needMoveToCurrent) {
                    moveToMyPosition();
                }
                // 查询地址
                queryMyAddress();
                if (mListener != null) {
                    mListener.onLocationChanged(location);
                }
            }
        }
    }

    /**
     * Each subclass returns the location at the map centre in its own way.
     */
    public abstract Location getCenterLocation();

    /**
     * 移动到指定位置
     *
     * @param location
     */
    protected abstract void moveToPosition(Location location);

    /**
     * 显示当前位置，用于方便调试MAP的坐标系统
     */
    protected abstract void showMyPositionMarker();

    /**
     * 移动到自己设置的位置
     */
    private void moveToMyPosition() {
        // With no fix yet a press of the locate button does nothing. Each successful move clears
        // needMoveToCurrent, so auto-centering happens at most once, and a manual press before the
        // first fix does not disable it.
        if (myLocation != null) {
            // 只自动移动到我的位置一次
            needMoveToCurrent = false;
            moveToPosition(myLocation);
        }
    }

    /**
     * 显示当前位置，用于方便调试MAP的坐标系统
     */
    private void _showMyPositionMarker() {
        // Writes into the debug panel views through rootView whether or not the panel is visible.
        if (myLocation != null) {
            showMyPositionMarker();

            TextView v1 = (TextView) rootView.findViewById(R.id.debug_map_1);
            v1.setText("me纬度:" + myLocation.getLatitude());
            TextView v2 = (TextView) rootView.findViewById(R.id.debug_map_2);
            v2.setText("me经度:" + myLocation.getLongitude());
            TextView v3 = (TextView) rootView.findViewById(R.id.debug_map_3);
            v3.setText("me时间:" + DateUtil.getDate(myLocation.getTime(), "yyyy-MM-dd HH:mm"));
        }
    }

    public abstract void addMarker(Location location, boolean resetIcon);

    public abstract void addTimeeggMarker(Object timeegg, boolean resetIcon);

    public abstract void clearAllTimeeggMarkers();

    public abstract void addTimeeggMarkers(ArrayList<Object> timeeggs);

    /***
     * 查询自己的位置
     */
    private void queryMyAddress() {
        // Each new fix replaces any pending lookup with a fresh one whose city is null, so the
        // lookup is always for the latest coordinates.
        if (myLocation != null) {
            mMyNewGeoLocation = new JTGeoLocation();
            mMyNewGeoLocation.setLatitude("" + myLocation.getLatitude());
            mMyNewGeoLocation.setLongitude("" + myLocation.getLongitude());
            mMyNewGeoLocation.setCity(null);

            // 开始查询自己的地址
            queryMyAddressAgain();
        }
    }

    /**
     * 当手机重新连线的时候，在尝试查询数据
     */
    private void queryMyAddressAgain() {
        // Runs both after a fix and on network reconnect. It does nothing when nothing is pending
        // or a city is already known, so a reconnect after a successful lookup sends no request.
        if (mMyNewGeoLocation != null) {
            String city = mMyNewGeoLocation.getCity();
            if (TextUtils.isEmpty(city)) {
                if (isShowMyAddressResult)
                    showIsSearching();
                // The coordinates are read back from the pending object rather than from
                // myLocation, so a retry uses the fix that created it.
                Location gcjLocation = mMyNewGeoLocation.getGPSLocation();
                queryAddressByLatLon(gcjLocation.getLatitude(), gcjLocation.getLongitude(), new onQueryAddress() {
                    @Override
                    public void onUpdateAddress(JTGeoLocation geoLocation) {
                        // The pending location is cleared only once an answer with a city arrives,
                        // so a network reconnect retries a lookup that failed or never finished.
                        if (!TextUtils.isEmpty(geoLocation.getCity()))
                            mMyNewGeoLocation = null;
                        if (mListener != null) {
                            mListener.onUpdateMyAddress(geoLocation);
                        }
                        if (isShowMyAddressResult)
                            showLocationInfo(geoLocation);
                    }
                });
            }
        }
    }

    /**
     * 调用百度地图接口执行查询当前地点信息
     *
     * @param lat
     * @param lon
     */
    public void queryAddressByLatLon(final double lat, final double lon, final onQueryAddress queryAddressCallback) {

        if (lat != 0 && lon != 0) {
            // 如果上一次的查询存在，则取消执行
            if (task_querylocation != null) {
                task_querylocation.cancel(true);
                task_querylocation = null;
            }
            // 执行查询任务
            task_querylocation = new GeoBaidu.QueryLocationTask(lat, lon, "wgs84ll");
            task_querylocation.setCallback(new JTCallbackListener() {
                @Override
                public void onFinish(JTResponse result) {
                    // Cleared first so that the next call does not cancel a task that has already
                    // finished.
                    task_querylocation = null;

                    // Country, city and location start as empty strings, so a failed or empty
                    // answer still reaches the callback, and queryMyAddressAgain keeps it pending
                    // because the city is empty.
                    final JTGeoLocation newLocation = new JTGeoLocation();
                    newLocation.setLatitude("" + lat);
                    newLocation.setLongitude("" + lon);
                    newLocation.setCountry("");
                    newLocation.setCity("");
                    newLocation.setLocation("");

                    if (result.success && result.data != null) {
                        String location = Util.getString(result.data, "location", "");
                        String country = Util.getString(result.data, "country", "");
                        String city = Util.getString(result.data, "city", "");

                        // All three fields are copied only when a city came back. An answer with
                        // an address line but no city is reported as fully empty.
                        if (!TextUtils.isEmpty(city)) {
                            newLocation.setCountry(country);
                            newLocation.setCity(city);
                            newLocation.setLocation(location);
                        }

                        // The raw answer and the query coordinates go to the debug panel even when
                        // the city was empty.
                        if (GalaxyApplication.isDebug) {
                            TextView v5 = (TextView) rootView.findViewById(R.id.debug_map_5);
                            v5.setText("NEW地址:" + location);
                            TextView v6 = (TextView) rootView.findViewById(R.id.debug_map_6);
                            v6.setText("NEW城市:" + city);
                            TextView v7 = (TextView) rootView.findViewById(R.id.debug_map_7);
                            v7.setText("NEW国家:" + country);

                            TextView v1 = (TextView) rootView.findViewById(R.id.debug_map_8);
                            v1.setText("NEW纬度:" + lat);
                            TextView v2 = (TextView) rootView.findViewById(R.id.debug_map_9);
                            v2.setText("NE经度:" + lon);
                        }
                    }

                    // The callback runs for every finished task, successful or not; only a
                    // cancelled task stays silent.
                    if (queryAddressCallback != null)
                        queryAddressCallback.onUpdateAddress(newLocation);
                }

                @Override
                public void onCancelled(JTResponse result) {
                    task_querylocation = null;
                }
            });
            task_querylocation.execute((Void) null);
        }
    }

    public void showIsSearching() {
        // Uses getResources, so the fragment must be attached and onCreateView must have run.
        mTxtLocation.setText(getResources().getString(R.string.message_searching));
    }

    public void showLocationInfo(JTGeoLocation geoLocation) {
        mTxtLatlon.setText(geoLocation.getLatitude() + "," + geoLocation.getLongitude());
        // With an empty city and address this shows only a space, which is what a failed lookup
        // produces.
        mTxtLocation.setText(geoLocation.getCity() + " " + geoLocation.getLocation());
    }

    /**
     * Public wrapper that just calls showIsSearching.
     */
    public void doShowIsSearching() {
        showIsSearching();
    }

    /**
     * Public wrapper that just calls showLocationInfo.
     */
    public void doShowLocationInfo(JTGeoLocation geoLocation) {
        showLocationInfo(geoLocation);
    }

    /**
     * 定位按钮放到左下角。Before onCreateView there is no button yet and nothing changes.
     */
    public void setBtnLocateLayoutLeft(boolean isLeft) {
        if (mBtnLocate != null) {
            // The cast needs the button's parent to be a FrameLayout. Example: isLeft=true gives
            // BOTTOM|START (bottom left in a left-to-right layout); false gives BOTTOM|END.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBtnLocate.getLayoutParams();
            params.gravity = Gravity.BOTTOM | (isLeft ? Gravity.START : Gravity.END);
            mBtnLocate.setLayoutParams(params);
        }
    }

    /**
     * 地址信息框距顶部的距离(px)
     */
    public void setViewLocationTopMargin(int topMargin) {
        // Does nothing before onCreateView; the cast needs a FrameLayout parent.
        if (mViewLocation != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mViewLocation.getLayoutParams();
            params.topMargin = topMargin;
            mViewLocation.setLayoutParams(params);
        }
    }

    /**
     * 在地址信息框的最上面加入一个View
     */
    public void setViewLocationTopView(View topView) {
        // Index 0 puts the new view above the existing children; the cast needs form_location to
        // be a ViewGroup.
        if (mViewLocation != null && topView != null) {
            ((ViewGroup) mViewLocation).addView(topView, 0);
        }
    }

    /////////////////////////////////////////////////////////////////////////
    ////
    ////     公共的事件侦听类
    ////
    /////////////////////////////////////////////////////////////////////////

    /**
     * 这个接口必须是public的，可以被类外的使用
     */
    public interface OnMapFragmentInteractionListener {
        // 移动完毕
        default void onMapMoveFinished() {
        }

        // 移动完毕，isMaxZoom: 地图已放大到最大级别。By default this hands on to the form above.
        default void onMapMoveFinished(boolean isMaxZoom) {
            // Listeners that ignore the zoom flag can override only the no-argument form and still
            // get every move.
            onMapMoveFinished();
        }

        // 当本地的GPS定位变化的时候会触发这个事件
        default void onLocationChanged(Location location) {
        }

        // 当查询到本地位置变化，并成功查询到所在城市的时候
        default void onUpdateMyAddress(JTGeoLocation geoLocation) {
        }

        /**
         * Every listener must handle this, since the refresh button always shows.
         */
        void onReFlesh();

        // 某个Marker被点击了
        default void onMarkClicked(JTTimeegg timeegg) {
        }

        // 某个Marker被点击了，object是Marker上的时光蛋(JTTimeegg)或城市(JTCity)。By default eggs are
        // handed on to the form above.
        default void onMarkClicked(Object object) {
            // Objects that are not eggs, such as cities, are dropped by default; a listener that
            // wants them must override this form.
            if (object instanceof JTTimeegg) {
                onMarkClicked((JTTimeegg) object);
            }
        }

        // Marker拖动结束时，当前的经纬度
        void onMarkerDragEnd(Location location);

        // 地图已建好，可以加Marker了
        default void onMapLoaded() {
        }

        // Marker的信息窗口被点击了
        default void onInfoWindowClick() {
        }
    }

    /**
     * 当Location数据查询完成后的事件
     */
    public interface onQueryAddress {
        /**
         * Called once for each finished lookup, with empty strings where the answer had no city.
         */
        void onUpdateAddress(JTGeoLocation geoLocation);
    }
}
