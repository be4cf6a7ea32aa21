/*
 * Caches AMap BitmapDescriptors built from drawable resource ids, so repeated markers reuse one
 * descriptor. getIcon creates the cache lazily and returns a hit if there is one. On a miss it
 * builds the descriptor with Util.getImageByRID and stores it, and clear empties the cache.
 */
package com.cyrator.timeeggs.galaxy.map;

import android.util.LruCache;

import com.amap.api.maps.model.BitmapDescriptor;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.utils.Util;

public class MapMarkerIconHandler {
    /**
     * Entry limit: the LruCache subclass overrides nothing, so every entry has size 1 and at most
     * ten ids stay cached.
     */
    private static final int MaxSize = 10;
    private final static int id1= R.drawable.timeegg_normal;
    private final static int id2=R.drawable.timeegg_new;
    private final static int id3=R.drawable.timeegg_mine;
    private final static int id4=R.drawable.timeegg_private;
    private final static int id5=R.drawable.mapmarker_bg;
    private final static int id6=R.drawable.d_locator1;
    private final static int id7=R.drawable.d_locator2;
    private final static int id8=R.drawable.mark_star;
    private static LruCache<Integer, BitmapDescriptor> sLruCache_egg_icon = null;
    private static void initLruCache()
    {
        if(sLruCache_egg_icon!=null)
            return;
        sLruCache_egg_icon = new LruCache<Integer, BitmapDescriptor>(MaxSize) {
        };


    }
    public static void clear()
    {
        if(sLruCache_egg_icon!=null)
            sLruCache_egg_icon.evictAll();
    }

    public static BitmapDescriptor getIcon(int id) {
        if(sLruCache_egg_icon==null)
        {
            initLruCache();
        }
        BitmapDescriptor cIcon = sLruCache_egg_icon.get(id);
        if(cIcon!=null)
            return cIcon;
        sLruCache_egg_icon.remove(id);
        /*如果没有*/
        BitmapDescriptor icon = Util.getImageByRID(id);
        // A null result is not cached, so the next call for the same id tries to build it again.
        if(icon!=null)
            sLruCache_egg_icon.put(id,icon);
        return icon;


    }
}
