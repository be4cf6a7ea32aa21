/*
 * Picks the map marker icon for a time egg and delivers it through OnIconCreateLitener, either at
 * once or after an avatar download. getIcon checks in order: eggs updated within 24 hours get the
 * new icon, the current user's own private non-city-line eggs get the private icon, a cached
 * per-user avatar marker is reused, and with no activity the plain marker background is used.
 * Otherwise getIconByAvart inflates the marker layout, loads the avatar through MediaUtil and
 * renders the view into a descriptor. Avatar markers are cached by user id in one shared LruCache.
 * The fixed icons come from MapMarkerIconHandler.
 */
package com.cyrator.timeeggs.galaxy.map;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.Date;

public class MapMarkerTegIconHandler {
    /**
     * Key under which the rendered default-avatar marker is stored, in the same cache as the user
     * ids.
     */
    private static final Integer DefaultUserID =-1;
    private static LruCache<Integer, BitmapDescriptor> sLruCache_egg_icon = null;
    private static void initLruCache()
    {
        if(sLruCache_egg_icon!=null)
            return;
        // There is no sizeOf override, so the limit from Util.getCacheSize counts entries.
        sLruCache_egg_icon = new LruCache<Integer, BitmapDescriptor>(Util.getCacheSize()) {
        };
    }
    public static void clear()
    {
        if(sLruCache_egg_icon!=null)
            sLruCache_egg_icon.evictAll();
    }
    public static void getIcon(Activity activity, JTTimeegg timeegg, OnIconCreateLitener litener)
    {
        // Passes newTimeegg as true, so recent eggs always get the new icon through this overload.
        MapMarkerTegIconHandler.getIcon( activity,  timeegg,true, litener);

    }
    public static void getIcon(Activity activity, JTTimeegg timeegg,boolean newTimeegg, OnIconCreateLitener litener)
    {
        // With a null listener or a null egg the call returns and no callback ever fires.
        if(litener==null)
            return;
        if(timeegg==null)
            return;
        if(sLruCache_egg_icon==null)
            initLruCache();

        // Fallback passed on whenever one of the resource icons below comes back null.
        BitmapDescriptor icon = MapMarkerIconHandler.getIcon(R.drawable.timeegg_normal);


        //判断是不是1天内的（24小时） new图标
        Date updated_at = new Date(timeegg.getUpdated_at()*1000L);

        // Integer division of the absolute millisecond gap by 86,400,000: an egg 23 hours old
        // gives 82,800,000 / 86,400,000 = 0, so it counts as new, while one 25 hours old gives 1
        // and does not. Because of abs, timestamps up to a day ahead count as new too. The
        // non-short-circuit & evaluates both sides, but the branch is taken only when newTimeegg
        // is true.
        if (Math.abs(updated_at.getTime() - new Date().getTime())/ (1000 * 60 * 60 * 24)< 1
                &newTimeegg) {
            BitmapDescriptor newTiemeeggIcon = MapMarkerIconHandler.getIcon(R.drawable.timeegg_new);
            litener.onFinshed(newTiemeeggIcon==null?icon:newTiemeeggIcon);
            return;
        }
        //私有时间点
        else if (timeegg.getUser_id() == CurrentUser.userID && !timeegg.isPublic()&& !timeegg.isCityLine()) {
            BitmapDescriptor PrivateIcon=MapMarkerIconHandler.getIcon(R.drawable.timeegg_private);
            litener.onFinshed(PrivateIcon==null?icon:PrivateIcon);
            return;
        };
        // Checked only after the new and private cases, so a cached avatar never replaces those
        // icons.
        BitmapDescriptor iconLiu = sLruCache_egg_icon.get(timeegg.getUser_id());
        if(iconLiu!=null)
        {
            litener.onFinshed(iconLiu);
            return;
        }
        sLruCache_egg_icon.remove(timeegg.getUser_id());
        /*如果没有*/
        if(activity==null) {
            BitmapDescriptor BGIcon=MapMarkerIconHandler.getIcon(R.drawable.mapmarker_bg);
            litener.onFinshed(BGIcon==null?icon:BGIcon);
            return;
        }

        if (!timeegg.isCityLine()) {
            getIconByAvart(activity,timeegg,litener);
        } else {
            //城市路线还是用头像
            getIconByAvart(activity,timeegg,litener);
        }

    }
//暂时不用
    private static void getIconByBag(Activity activity,JTTimeegg timeegg,OnIconCreateLitener litener)
    {
        // Renders the egg's cover photo into item_image_egg, or uses the default avatar when there
        // is no cover; results here are never stored under a user id.
        final View makerView = View.inflate(GalaxyApplication.getContext(), R.layout.item_image_egg, null);
        final ImageView imageView=(ImageView)makerView.findViewById(R.id.photo);

        //判断是否有封面
        String photo = timeegg.getCoveryBag().getCoverPhoto();
        // The literal string "null" counts as a missing URL, the same as an empty one.
        if (!TextUtils.isEmpty(photo) && !photo.equalsIgnoreCase("null")) {
            MediaUtil.downLoadImg(activity,photo, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // The two-argument default can return null, and that null is passed to the
                    // listener unchanged.
                    BitmapDescriptor descriptor = getDefaultAvartIcon(makerView,imageView);//exception->定置默认图片
                    litener.onFinshed(descriptor);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    imageView.setImageDrawable(resource);
                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromView(makerView);
                    // If rendering gives null on this path, the listener is not called at all.
                    if(descriptor!=null)
                        litener.onFinshed(descriptor);
                    return false;
                }
            });
            //图片是异步的,这里需要return
            return;

        }
        litener.onFinshed(getDefaultAvartIcon(makerView,imageView));
    }
    /**
     * A fresh mapmarker view is inflated on every call, so overlapping downloads never share an
     * ImageView.
     */
    private static void getIconByAvart(Activity activity,JTTimeegg timeegg,OnIconCreateLitener litener)
    {
        final View view = View.inflate(GalaxyApplication.getContext(), R.layout.mapmarker, null);
        final ImageView tmp_bg = ((ImageView) view.findViewById(R.id.tmp_bg));
        tmp_bg.setImageResource(R.drawable.mapmarker_bg);
        final ImageView userAvart = ((ImageView) view.findViewById(R.id.user_avart));
        userAvart.setImageResource(R.drawable.avart_default_small);

        // Captured before the asynchronous load so the success callback caches under this egg's
        // user id.
        final int userid = timeegg.getUser_id();
        String img_url = timeegg.getImg_url();
        if (img_url != null && !TextUtils.isEmpty(img_url) && !img_url.equalsIgnoreCase("null")) {
            MediaUtil.downLoadAvart(activity,img_url, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    BitmapDescriptor descriptor = getDefaultAvartIcon(view);//exception->定置默认图片
                    litener.onFinshed(descriptor);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // The view is rendered only after the avatar is set, so the descriptor shows
                    // the downloaded picture rather than the placeholder.
                    userAvart.setImageDrawable(resource);
                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromView(view);
                    if(descriptor!=null) {
                        if(sLruCache_egg_icon!=null)
                        {
                            // Only successful downloads are cached. Failures and missing URLs fall
                            // back to the default without a per-user entry, so the next call for
                            // that user tries the download again.
                            sLruCache_egg_icon.put(userid, descriptor);
                        }
                        litener.onFinshed(descriptor);
                    }else {
                        BitmapDescriptor descriptor1 = getDefaultAvartIcon(view);//exception->定置默认图片
                        litener.onFinshed(descriptor1);
                    }
                    return false;
                }
            });
            return;
        }
        litener.onFinshed(getDefaultAvartIcon(view));

    }
    private static BitmapDescriptor getDefaultAvartIcon(final View view )
    {
        // Relies on getIcon having created the cache before any path can reach this method.
        BitmapDescriptor defaultIcon=sLruCache_egg_icon.get(DefaultUserID);
        if(defaultIcon!=null)
        {
            return defaultIcon;

        }
        final ImageView userAvart = ((ImageView) view.findViewById(R.id.user_avart));
        userAvart.setImageResource(R.drawable.avart_default_small);
        defaultIcon = BitmapDescriptorFactory.fromView(view);
        if(defaultIcon!=null) {
            if(sLruCache_egg_icon!=null)
                sLruCache_egg_icon.put(DefaultUserID, defaultIcon);
        }
        // If rendering fails, the plain marker background is used, so this overload returns null
        // only when that resource also fails.
        if(defaultIcon==null)
            defaultIcon=MapMarkerIconHandler.getIcon( R.drawable.mapmarker_bg);
        return defaultIcon;
    }
    private static BitmapDescriptor getDefaultAvartIcon(final View view ,final ImageView userAvart )
    {
        BitmapDescriptor defaultIcon=sLruCache_egg_icon.get(DefaultUserID);
        if(defaultIcon!=null)
        {
            return defaultIcon;

        }
        // Unlike the one-argument overload, this one has no background fallback, so a failed
        // render returns null.
        userAvart.setImageDrawable(GalaxyApplication.getContext().getDrawable(R.drawable.avart_default_small));
        defaultIcon = BitmapDescriptorFactory.fromView(view);
        if(defaultIcon!=null) {
            if(sLruCache_egg_icon!=null)
                sLruCache_egg_icon.put(DefaultUserID, defaultIcon);
        }
        return defaultIcon;
    }
    public interface OnIconCreateLitener
    {
        void onFinshed( BitmapDescriptor timeEggIcon) ;
    }


}
