package com.cyrator.timeeggs.galaxy.map;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.view.JTScrollBarView;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTSort;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.JTUserExt;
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
 * Map fragment backed by the AMap TextureMapView; the Mapbox view in the same layout is hidden and
 * shut down. Positions come in as GPS locations and are converted to AMap coordinates before use;
 * positions read back from AMap are converted with GPSUtil.gcj02_To_Gps84 before they are
 * reported.
 */
public class AMAPMapFragment extends absBaseMapFragment {
    private static final String TAG = "AMAPMapFragment";

    private TextureMapView mMapView;
    private AMap map;//地图对象
    private Marker myMarker;
    private Marker centerMarker;
    private BitmapDescriptor mapIndicator1;
    private BitmapDescriptor mapIndicator2;
    private JTScrollBarView mZoomBar;
    /**
     * -1 means no move has happened yet, so the first doMoveToPositionByAMAP call uses its
     * default_zoom and later calls keep the camera's current zoom.
     */
    private float mMapUserZoom = -1.0F;
    private Marker mMapFocusMarker = null;
    /**
     * Holds only markers made by the add methods, not myMarker or centerMarker. Clearing,
     * highlighting and user filtering work on this list.
     */
    private List<Marker> mTimeeggMarkers = new ArrayList<Marker>();

    private final ScaleAnimation markerAnimationA = new ScaleAnimation(1.0F, 1.5F, 1.0F, 1.5F);
    private final ScaleAnimation markerAnimationB = new ScaleAnimation(1.5F, 1.0F, 1.5F, 1.0F);
    /**
     * Counts finished grow steps of the highlight pulse; reset to 0 when a highlight starts, ends
     * or is cleared.
     */
    private int countAnimation = 0;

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
        // Mapbox is initialised here because the layout still holds a Mapbox MapView, even though
        // this fragment only shows the AMap view.
        Mapbox.getInstance(this.getActivity(), "YOUR_MAPBOX_ACCESS_TOKEN");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(TAG, "onCreateView: ");

        MapView mMapView_mapbox = (MapView) rootView.findViewById(R.id.mapbox_map);
        mMapView_mapbox.setVisibility(View.GONE);
        // The Mapbox view is hidden and destroyed at once so only the AMap view renders.
        mMapView_mapbox.onDestroy();


        mMapView = (TextureMapView) rootView.findViewById(R.id.map);
        mMapView.setVisibility(View.VISIBLE);

        mZoomBar = (JTScrollBarView) rootView.findViewById(R.id.zoom_bar);
        mZoomBar.setVisibility(isShowZoomBar ? View.VISIBLE : View.INVISIBLE);
        mZoomBar.setCallback(new JTScrollBarView.CallBack() {
            @Override
            public void changeTo(float progress) {
                Log.d(TAG, "changeTo: progress:" + progress + "%");
                // Maps slider progress 0..100 to zoom 3..19, rounded to a whole level: 50% gives 3
                // + 8 = 11, 33% gives 8.28, which rounds to 8.
                float currentZoom = Math.round(3.0 + 16.0F * progress / 100.0F);//(竖直)3~19
                if (map != null) {
                    Log.d(TAG, "changeTo: currentZoom:" + currentZoom);
                    CameraUpdateFactory.zoomTo((float) currentZoom);
                    CameraUpdate mCameraUpdate;

                    // With a highlighted marker the camera is first moved around that marker's
                    // screen point; the zoomTo below then sets the absolute level.
                    if (mMapFocusMarker != null) {
                        Point focus = map.getProjection().toScreenLocation(mMapFocusMarker.getPosition());
                        Log.d(TAG, "changeTo: focus:" + focus.toString());
                        mCameraUpdate = CameraUpdateFactory.zoomBy(currentZoom, focus);
                        Log.d(TAG, "changeTo: zoomby:" + mCameraUpdate.toString());
                        map.moveCamera(mCameraUpdate);
                    }


                    mCameraUpdate = CameraUpdateFactory.zoomTo(currentZoom);
                    map.moveCamera(mCameraUpdate);
                    Log.d(TAG, "changeTo: zoomTo:" + mCameraUpdate);
                }
            }
        });


        // The map view's onCreate must run before getMap(). Because of the null check, map setup
        // and the location request happen only once, even if the view is built again.
        mMapView.onCreate(savedInstanceState);
        if (map == null) {
            map = mMapView.getMap();
            initMapView(map);

            //请求地图位置。
            enableMyLocation();

            setZoomBarProgressBy(map);
        }
        return rootView;
    }

    private void setZoomBarProgressBy(AMap map) {
        if (isShowZoomBar) {
            // Inverse of the slider mapping: zoom 11 gives (11 - 3) / 16 * 100 = 50, and zoom 19
            // gives 100.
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
        map.setMyLocationEnabled(false);//设置为true表示显示定位蓝点，设置为false表示隐藏定位蓝点，false时只能拖动查看地图，无法定位。

        setMapListener();

        //添加TEG点击事件
        map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            // With a listener set, the click is passed on and false lets AMap run its default
            // marker handling. Without a listener, true consumes the click. Markers with no
            // JTTimeegg object are not reported.
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (mListener != null) {
                    JTTimeegg timeegg = (JTTimeegg) marker.getObject();
                    if (timeegg != null) {
                        mListener.onMarkClicked(timeegg);
                    }
                    return false;
                }
                return true;
            }
        });

        //隐藏自带的功能按钮。
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated: ");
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
                        // Marker positions are in AMap coordinates, so they are converted to GPS
                        // before reporting. The timestamp is the drag-end time.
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
                    // While the camera moves, the center marker follows the target using the
                    // second indicator icon. When the move finishes it switches to the first icon.
                    if (isShowCenterMaker) {
                        double c_latitude = cameraPosition.target.latitude;
                        double c_longitude = cameraPosition.target.longitude;

                        LatLng latLng = new LatLng(c_latitude, c_longitude);
                        // Must run before setIcon: on the first call it creates centerMarker and
                        // loads both indicator icons.
                        initCenterPoint(latLng);
                        centerMarker.setIcon(mapIndicator2);
                        centerMarker.setToTop();//设置Marker在最上层
                    }
                    setZoomBarProgressBy(map);
                }

                @Override
                public void onCameraChangeFinish(CameraPosition cameraPosition) {

                    if (isShowCenterMaker) {
                        double c_latitude = cameraPosition.target.latitude;
                        double c_longitude = cameraPosition.target.longitude;

                        // Writes the center coordinates into the debug text views on every
                        // finished move.
                        TextView text_latitude = (TextView) rootView.findViewById(R.id.debug_map_8);
                        text_latitude.setText("c_latitude:" + c_latitude);
                        TextView text_longitude = (TextView) rootView.findViewById(R.id.debug_map_9);
                        text_longitude.setText("c_longitude:" + c_longitude);
                        LatLng latLng = new LatLng(c_latitude, c_longitude);
                        initCenterPoint(latLng);
                        centerMarker.setIcon(mapIndicator1);
                        centerMarker.setToTop();
                    }
                    if (mListener != null) {
                        mListener.onMapMoveFinished();
                    }
                }

                // Creates the center marker lazily on the first camera change, then only moves it.
                // The indicator icons are loaded once, at creation.
                private void initCenterPoint(LatLng latLng) {
                    if (!isShowCenterMaker) {
                        centerMarker = null;
                    } else if (centerMarker != null) {
                        centerMarker.setPosition(latLng);
                    } else {
                        centerMarker = map.addMarker(MapUtil.getCenterMark(latLng));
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
            // Incoming locations are GPS; AMap expects its own coordinates.
            Location amapLocation = GPSUtil.convertGSP2AMAP(location);
            doMoveToPositionByAMAP(amapLocation);
        }
    }

    /**
     * 显示我地位置。
     */
    @Override
    protected void showMyPositionMarker() {

        if (this.myLocation != null) {
            Location amapLocation = GPSUtil.convertGSP2AMAP(myLocation);
            LatLng latLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
            // The position marker is created once and then only moved. It is not in
            // mTimeeggMarkers, so clearAllTimeeggMarkers leaves it in place.
            if (myMarker == null) {
                myMarker = map.addMarker(MapUtil.getMyMark(latLng));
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
        // Each marker is removed from the map and released before the list is emptied.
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
            Location amapLocation = GPSUtil.convertGSP2AMAP(gpslocation);
            // This marker carries no object, so clicks on it, getMarkerBy and user filtering all
            // skip it.
            Marker marker = map.addMarker(MapUtil.getNewTimeeggMarkIcon(amapLocation.getLatitude(), amapLocation.getLongitude()));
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
            final JTTimeegg timeegg = (JTTimeegg) object;
            if (timeegg != null) {
                Marker marker = map.addMarker(MapUtil.getTimeeggMarkIcon(timeegg));
                marker.setObject(timeegg);
                marker.setClickable(clickable);
                mTimeeggMarkers.add(marker);
            }
        }
    }

    @Override
    public void addTimeeggMarkers(ArrayList<Object> tegList) {
        Log.d(TAG, "addMarkers: has " + tegList.size() + " timeeggs.");
        for (int i = 0; i < tegList.size(); i++) {
            final JTTimeegg timeegg = (JTTimeegg) tegList.get(i);
            // Markers arrive through a callback, so they may be added after this method returns.
            // These markers keep the default clickable state.
            MapUtil.getTimeeggMark(this.getActivity(), timeegg, new MapUtil.OnMarkerCreateLitener() {
                @Override
                public void onFinshed(MarkerOptions markerOption) {

                    if (markerOption != null) {
                        Marker marker = map.addMarker(markerOption);
                        marker.setObject(timeegg);
                        mTimeeggMarkers.add(marker);
                    }
                }
            });
        }
    }

    /**
     * Returns the first tracked marker whose egg token matches, ignoring case. Markers without an
     * egg are skipped.
     */
    private Marker getMarkerBy(String token) {
        for (Marker marker : mTimeeggMarkers) {
            JTTimeegg egg = (JTTimeegg) marker.getObject();
            if (egg != null && token.equalsIgnoreCase(egg.getAccess_token())) {
                return marker;
            }
        }
        return null;
    }

    public void doClearHighlight() {
        if (mMapFocusMarker != null) {
            mMapFocusMarker.setAnimation(null);
        }
        mMapFocusMarker = null;
        countAnimation = 0;
    }

    /**
     * Pulses the matching marker: A grows it to 1.5x in 1 s, B shrinks it back in 1 s.
     * countAnimation rises after each A, and B restarts A while the count is <= 5. That gives 6
     * pulses (about 12 s), and then the count is reset.
     */
    public void doHighlight(String token) {
        if (!TextUtils.isEmpty(token)) {
            mMapFocusMarker = getMarkerBy(token);

            if (mMapFocusMarker != null) {
                mMapFocusMarker.setToTop();

                countAnimation = 0;


                markerAnimationA.setDuration(1000); //设置动画时间 单位毫秒
                // The two animations are shared fields, and their listeners are replaced on every
                // call. Each listener acts on whichever marker mMapFocusMarker holds when that
                // animation ends.
                markerAnimationA.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart() {

                    }

                    @Override
                    public void onAnimationEnd() {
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
                        if (countAnimation <= 5) {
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
     * Applies the filter both to markers AMap reports on screen and to all tracked markers. A
     * negative userid shows every egg marker.
     */
    public void doShowUserTimeeggsByUserid(int userid) {
        if (map != null) {
            List<Marker> markerlist = map.getMapScreenMarkers();
            _showUserTimeeggsByUserid(userid, markerlist);
            _showUserTimeeggsByUserid(userid, mTimeeggMarkers);
        }
    }

    private void _showUserTimeeggsByUserid(int userid, List<Marker> markerlist) {
        for (Marker marker : markerlist) {
            JTTimeegg timeegg = (JTTimeegg) marker.getObject();
            if (timeegg != null) {
                // Each egg marker is hidden first and shown again only when it matches. Markers
                // without an egg object keep their visibility.
                marker.setVisible(false);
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
        // Returns null until a camera change has created the center marker. The label "gps" is set
        // before conversion; the result is converted to GPS.
        if (centerMarker == null)
            return null;
        else {
            Location location = new Location("gps");
            location.setLatitude(centerMarker.getPosition().latitude);
            location.setLongitude(centerMarker.getPosition().longitude);
            return GPSUtil.gcj02_To_Gps84(location);
        }
    }


    /**
     * Collects copies of the eggs on markers currently on screen, and writes both counts to the
     * debug views.
     */
    private ArrayList<JTTimeegg> getScreenTimeeggList() {
        ArrayList<JTTimeegg> timeegglist = new ArrayList<JTTimeegg>();
        if (map != null) {
            List<Marker> markerlist = map.getMapScreenMarkers();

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

    public ArrayList<JTUserExt> doGetScreenUserList() {
        ArrayList<JTUserExt> screenUserList = new ArrayList<JTUserExt>();
        ArrayList<JTTimeegg> screenTimeeggList = getScreenTimeeggList();
        // After sorting and reversing, the loop sees eggs in reverse comparator order. The first
        // egg met for a user is kept, and add(0) restores comparator order. Example: e1(u1),
        // e2(u2), e3(u1) gives [u2, u1], with e3 as u1's latest. Duplicates are judged by
        // JTUserExt.equals.
        Collections.sort(screenTimeeggList, new JTSort.TimeeggSortByUpdateDT());
        Collections.reverse(screenTimeeggList);
        for (JTTimeegg timeegg : screenTimeeggList) {
            Log.d(TAG, "getScreenTimeeggList: [" + timeegg.getUpdated_at() + "]" + timeegg.getTitle());
            JTUserExt user = new JTUserExt(timeegg.getUser());
            user.setLastestTEG(timeegg);
            if (!screenUserList.contains(user)) {
                screenUserList.add(0, user);
            }
        }
        return screenUserList;
    }

    /**
     * 地图位置移动到指定GPS位置。
     *
     * @param location
     * @param default_zoom
     * @param offSetScreenPercent
     */
    public void doMoveToPositionByAMAP(final Location location, float default_zoom, final float offSetScreenPercent) {
        if (mMapUserZoom == -1f) {
            mMapUserZoom = default_zoom;
        } else {
            mMapUserZoom = map.getCameraPosition().zoom;
        }

        // Requires centerMarker to exist. dy is a share of the center's screen y: center y 800 at
        // 0.25 gives dy 200.
        final Point centerPoint = map.getProjection().toScreenLocation(centerMarker.getPosition());
        Log.d(TAG, "doMoveToPositionByAMAP2:centerPoint:" + centerPoint.toString());
        final int dy = (int) (centerPoint.y * offSetScreenPercent);
        Log.d(TAG, "doMoveToPositionByAMAP2:dy:" + dy);

        Log.d(TAG, "default_zoom: " + default_zoom + ".default_zoom:" + mMapUserZoom);
        // The zoom is finished before any screen points are computed, because the projection
        // depends on the zoom.
        zoomTo(mMapUserZoom, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
                final LatLng latLng1 = new LatLng(location.getLatitude(), location.getLongitude());
                Log.d(TAG, "doMoveToPositionByAMAP: latLng1" + latLng1.toString());
                // Shifts the target's screen point down by dy and centres the camera there. The
                // target then sits dy pixels above the center marker.
                Point screenPoint1 = map.getProjection().toScreenLocation(latLng1);
                screenPoint1.offset(0, dy);

                final LatLng latLng2 = map.getProjection().fromScreenLocation(screenPoint1);
                Log.d(TAG, "doMoveToPositionByAMAP: latLng2" + latLng2.toString());

                CameraUpdate mCameraUpdate = CameraUpdateFactory.changeLatLng(latLng2);
                map.animateCamera(mCameraUpdate, new AMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        Point screenPoint1 = map.getProjection().toScreenLocation(latLng1);
                        Log.d(TAG, "doMoveToPositionByAMAP2:screenPoint1:" + screenPoint1.toString());
                        // actualDY is how far the target ended above the center point.
                        int actualDY = centerPoint.y - screenPoint1.y;
                        // correct the offset if the first move missed it by more than 10%
                        if (actualDY > dy * 1.1f || actualDY < dy * 0.9f) {
                            Log.d(TAG, "doMoveToPositionByAMAP2:again");
                            // Scrolls by the remaining gap. With dy 200, a result of 150 is
                            // outside 180..220, so the map scrolls 50. With dy 0, any nonzero
                            // result is corrected.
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
        // 18 is the default zoom for a plain move.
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

        // A target zoom of 2 or less keeps the current zoom. Tilt and bearing are always reset to
        // 0.
        if (tartget_zoom > 2.0) {
            current_zoom = tartget_zoom;
        }
        CameraUpdate mCameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, current_zoom, 0, 0));
        // The duration argument is 2 ms, so the move is practically immediate.
        map.animateCamera(mCameraUpdate, 2, null);
    }

    public void doSetCenterMarkerVisible(boolean isVisible) {
        if (map != null && isShowCenterMaker) {
            // Acts only when the center-marker feature is on and the marker has already been
            // created.
            if (centerMarker != null)
                centerMarker.setVisible(isVisible);
        }
    }

    private void zoomTo(float targetZoom, AMap.CancelableCallback ccb) {
        float current_zoom = map.getCameraPosition().zoom;
        // Exact float match: the callback runs at once on the caller's thread, so the follow-up
        // steps still run when no zoom change is needed.
        if (current_zoom == targetZoom) {
            if (ccb != null) ccb.onFinish();
        } else {
            CameraUpdate mCameraUpdate = CameraUpdateFactory.zoomTo(targetZoom);
            map.animateCamera(mCameraUpdate, 2, ccb);
        }
    }

}
