/*
 * Turns time-egg records and coordinates into AMap marker options, and supplies the
 * location-client settings, location style and camera moves for the map. Icons depend on how
 * recently an egg was updated and whether it belongs to CurrentUser.userID. Eggs of other users
 * get a rendered avatar that loads asynchronously, so getTimeeggMark reports its result through
 * OnMarkerCreateLitener instead of returning it. getTimeeggMarkIcon is the synchronous variant
 * without avatars.
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import java.util.Date;

public class MapUtil {

    /** 时间蛋Marker生成后的回调 */
    public interface  OnMarkerCreateLitener {
        /**
         * Receives the finished marker options. For some eggs it is called before getTimeeggMark
         * returns, for others later from the image load.
         */
        public void onFinshed(MarkerOptions MarkIcon );
    }

    private static final String TAG = "MapUtil";
    public static void  getTimeeggMark(final Activity activity, JTTimeegg timeegg, final OnMarkerCreateLitener litener) {
        final MarkerOptions markerOption = new MarkerOptions();
        // Title and description are trimmed, so the egg must have a non-null title, description
        // and GPS location.
        LatLng latLng = new LatLng(timeegg.getGPSLocation().getLatitude(), timeegg.getGPSLocation().getLongitude());
        markerOption.position(latLng);
        markerOption.title(timeegg.getTitle().trim());
        markerOption.snippet(timeegg.getDescription().trim());
        // This variant marks the egg draggable, unlike getTimeeggMarkIcon.
        markerOption.draggable(true);
        markerOption.infoWindowEnable(false);


        int id;


        // 判断发布日期是否小于1天
        Date date = new Date(timeegg.getUpdated_at() * 1000L);
        // getUpdated_at is in seconds, and multiplying by 1000L keeps the product in long
        // milliseconds. The absolute difference also counts eggs dated in the future, and whole
        // days are truncated: 23 hours apart gives 0 days and the new icon, while 25 hours gives
        // 1.
        long diffDate = Math.abs((date.getTime() - (new Date()).getTime()));
        long diffDays = diffDate / (1000 * 60 * 60 * 24);
        if (diffDays < 1) {
            id = R.drawable.timeegg_new;
            markerOption.icon(Util.getImageByRID(id));
            if (litener != null) {
                litener.onFinshed(markerOption);
            }

        } else if (timeegg.getUser_id() == CurrentUser.userID) {
            // Own eggs older than a day show the mine icon, or the private icon when the egg is
            // not public. As in the new-egg branch, the listener runs synchronously.
            id = R.drawable.timeegg_mine;
            if(!timeegg.isPublic()) {
                id = R.drawable.timeegg_private;
            }
            markerOption.icon(Util.getImageByRID(id));
            if (litener != null) {
                litener.onFinshed(markerOption);
            }

        } else {
            // 显示用户

            final View view = View.inflate(GalaxyApplication.getContext() , R.layout.mapmarker, null);
            // Other users' eggs are drawn as an inflated marker layout holding their avatar, which
            // starts as the default avatar while the image loads.
            ImageView tmpBG = (ImageView) view.findViewById(R.id.tmp_bg);
            tmpBG.setImageResource(R.drawable.mapmarker_bg);

            final ImageView userAvart = (ImageView) view.findViewById(R.id.user_avart);
            userAvart.setImageResource(R.drawable.avart_default_small);
            // Both callbacks render the whole layout to a bitmap and deliver the marker, so a
            // failed load still yields a marker with the default avatar. Returning false lets
            // Glide continue its normal handling of the target.
            MediaUtil.showAvart(activity, timeegg.getImg_url(), userAvart, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // 失败也显示出来
                    userAvart.setImageResource(R.drawable.avart_default_small);
                    Bitmap bitmap = MediaUtil.convertViewToBitmap(view);
                    markerOption.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    if (litener != null) {
                        litener.onFinshed(markerOption);
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // 这个时候图片已加载，可以提取了
                    // 显示用户的头像
                    userAvart.setImageDrawable(resource);

                    Bitmap bitmap = MediaUtil.convertViewToBitmap(view);

                    markerOption.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    if (litener != null) {
                        litener.onFinshed(markerOption);
                    }
                    return false;
                }
            });

        }
    }


    /** 根据坐标生成新时间蛋的Marker */
    public static MarkerOptions getNewTimeeggMarkIcon(double lat, double lon) {
        MarkerOptions markerOption = new MarkerOptions();
        LatLng latLng = new LatLng(lat, lon);
        markerOption.position(latLng);
        markerOption.draggable(true);
        markerOption.infoWindowEnable(false);
        // Freshly placed eggs use the same icon as eggs updated within the last day, and they can
        // be dragged.
        int id = R.drawable.timeegg_new;
        markerOption.icon(Util.getImageByRID(id));

        return markerOption;
    }


    /** 根据时间蛋获取 该时间蛋的Icon */
    public static MarkerOptions getTimeeggMarkIcon(JTTimeegg timeegg) {
        MarkerOptions markerOption = new MarkerOptions();
        LatLng latLng = new LatLng(timeegg.getGPSLocation().getLatitude(), timeegg.getGPSLocation().getLongitude());
        markerOption.position(latLng);
        markerOption.title(timeegg.getTitle().trim());
        markerOption.snippet(timeegg.getDescription().trim());
        markerOption.draggable(false);
        markerOption.infoWindowEnable(false);


        // Other users' eggs older than a day keep this normal icon, since no avatar is rendered
        // here.
        int id = R.drawable.timeegg_normal;


        // 判断发布日期是否小于1天
        Date date = new Date(timeegg.getUpdated_at() * 1000L);
        long diffDate = Math.abs((date.getTime() - (new Date()).getTime()));
        long diffDays = diffDate / (1000 * 60 * 60 * 24);
        if (diffDays < 1) {
            id = R.drawable.timeegg_new;
        } else if (timeegg.getUser_id() == CurrentUser.userID) {
            id = R.drawable.timeegg_mine;
            if(!timeegg.isPublic()) {
                id = R.drawable.timeegg_private;
            }
        }
        markerOption.icon(Util.getImageByRID(id));

        return markerOption;
    }

    /** 中心标识 */
    public static MarkerOptions getCenterMark(LatLng latLng) {
        MarkerOptions markerOption = new MarkerOptions();

        markerOption.position(latLng);
        markerOption.draggable(false);
        markerOption.icon(Util.getImageByRID(R.drawable.locator1));

        return markerOption;
    }

    /** 我的位置标识 */
    public static MarkerOptions getMyMark(LatLng latLng) {
        MarkerOptions markerOption = new MarkerOptions();

        markerOption.position(latLng);
        markerOption.draggable(false);
        markerOption.icon(Util.getImageByRID(R.drawable.mark_star));

        return markerOption;
    }

    public static MyLocationStyle getMyLocationStyle() {
        MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
        myLocationStyle.showMyLocation(false); // 不显示我的位置

        return myLocationStyle;
    }

    public static AMapLocationClientOption getLocationOption() {

        new AMapLocationClientOption();
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //初始化定位参数
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Location is requested every 10 minutes, or every 10 seconds when
        // GalaxyApplication.isDebug is set. No address lookup is done, mock locations are accepted
        // and cached fixes may be used.
        mLocationOption.setInterval(1000 * 60 * 10); // 定位间隔 10分钟
        if (GalaxyApplication.isDebug) {
            mLocationOption.setInterval(1000 * 10); // 10秒
        }
        mLocationOption.setNeedAddress(false);
        mLocationOption.setMockEnable(true);
        // 启动缓存机制
        mLocationOption.setLocationCacheEnable(true);

        return mLocationOption;
    }

    /** 根据坐标移动位址，但是不显示位置点 */
    public static void moveToPositionByLatLonWithoutP(AMap aMap, double latitude, double longitude, boolean isAnimated) {
        if (aMap != null) {
            // Centres the camera at zoom level 18 with no tilt and no rotation; a null map is
            // ignored. The animated path passes a duration of 2 and no finish callback.
            CameraUpdate mCameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), 18, 0 , 0));
            if(isAnimated)  aMap.animateCamera(mCameraUpdate, 2, null);
            else  aMap.moveCamera(mCameraUpdate);
        }
    }
}
