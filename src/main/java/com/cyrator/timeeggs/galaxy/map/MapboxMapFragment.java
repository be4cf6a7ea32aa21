package com.cyrator.timeeggs.galaxy.map;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Map fragment backed by the Mapbox MapView of fragment_map; the AMap view and its zoom bar in the
 * same layout are hidden. Mapbox works in GPS (WGS84) coordinates, so GPS locations are used as
 * they are and egg positions stored in GCJ-02 are converted with GPSUtil.gcj02_To_Gps84. Besides
 * the AMap location of the base class, the Mapbox location engine and layer are switched on.
 */
public class MapboxMapFragment extends absBaseMapFragment {
    private static final String TAG = "MapboxMapFragment";

    private MapView mMapView;
    private MapboxMap map;//地图对象
    private Marker myMarker;
    /**
     * Holds only markers made by the add methods, not myMarker.
     */
    private List<Marker> mTimeeggMarkers = new ArrayList<Marker>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        enableLocation_mapbox = true;
        Mapbox.getInstance(this.getActivity(), "YOUR_MAPBOX_ACCESS_TOKEN");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(TAG, "onCreateView: ");

        // Only the Mapbox view is shown; the AMap view is never started.
        rootView.findViewById(R.id.map).setVisibility(View.GONE);
        rootView.findViewById(R.id.zoom_bar).setVisibility(View.GONE);

        mMapView = (MapView) rootView.findViewById(R.id.mapbox_map);
        mMapView.setVisibility(View.VISIBLE);
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                // Each new view brings a new map, so the markers of an earlier one are dropped.
                map = mapboxMap;
                myMarker = null;
                mTimeeggMarkers.clear();
                // From here on the base class drives the map view's lifecycle and its location
                // layer.
                setMapBox(mMapView, map);
                map.addOnCameraIdleListener(new MapboxMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        if (mListener != null) {
                            mListener.onMapMoveFinished();
                        }
                    }
                });

                //请求地图位置。
                enableMyLocation();
            }
        });
        return rootView;
    }

    /**
     * 根据地图坐标，移动地图到指定位置。
     */
    @Override
    protected void moveToPosition(Location location) {
        if (map != null && location != null) {
            // 18 is the zoom for a plain move, as on the AMap map.
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            map.setCameraPosition(new CameraPosition(latLng, 18, 0, 0));
        }
    }

    /**
     * 显示我地位置。
     */
    @Override
    protected void showMyPositionMarker() {
        if (map != null && this.myLocation != null) {
            LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            if (myMarker == null) {
                myMarker = map.addMarker(new MarkerOptions().position(latLng));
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
        if (map != null) {
            for (Marker marker : mTimeeggMarkers) {
                map.removeMarker(marker);
            }
        }
        mTimeeggMarkers.clear();
    }

    /**
     * 添加标记. The plain Mapbox map takes no taps, so clickable has no effect.
     *
     * @param gpslocation 标记GPS位置
     * @param clickable   是否可点击
     */
    @Override
    public void addMarker(Location gpslocation, boolean clickable) {
        if (map != null && gpslocation != null) {
            LatLng latLng = new LatLng(gpslocation.getLatitude(), gpslocation.getLongitude());
            mTimeeggMarkers.add(map.addMarker(new MarkerOptions().position(latLng)));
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
            JTTimeegg timeegg = (JTTimeegg) object;
            if (timeegg != null) {
                Location location = timeegg.getGPSLocation();
                // The provider is the egg's GPS type; anything but "wgs84ll" is GCJ-02.
                if (!"wgs84ll".equals(location.getProvider())) {
                    location = GPSUtil.gcj02_To_Gps84(location);
                }
                addMarker(location, clickable);
            }
        }
    }

    @Override
    public void addTimeeggMarkers(ArrayList<Object> tegList) {
        Log.d(TAG, "addMarkers: has " + tegList.size() + " timeeggs.");
        for (int i = 0; i < tegList.size(); i++) {
            addTimeeggMarker(tegList.get(i), true);
        }
    }

    /**
     * 获取地图中心点
     *
     * @return null until the map is ready
     */
    @Override
    public Location getCenterLocation() {
        if (map == null)
            return null;
        LatLng target = map.getCameraPosition().target;
        Location location = new Location("wgs84ll");
        location.setLatitude(target.getLatitude());
        location.setLongitude(target.getLongitude());
        return location;
    }
}
