/*
 * Static, app-wide cache of timeegg lists keyed by user ID, created on first put or get. Every
 * caller shares one cache.
 */
package com.cyrator.timeeggs.galaxy.common.cache;

import android.util.LruCache;

import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import java.util.ArrayList;

/*
 用户TEG列表缓存(LruCache).
 用法:
 1.获取缓存:  ArrayList<JTTimeegg> list=UserTegListHandler.get(userID);
 2.非NULL才是有效的缓存
 */
public class UserTegListHandler {

    //保留最近10个用户的数据
     private static  final int MaxSize=10;
     /**
      * Null until the first put or get; clear does nothing before then.
      */
     private static LruCache<String,ArrayList<JTTimeegg>> sLruCache_userteglist;

    private static void initLruCache(){
        if(sLruCache_userteglist!=null){
            return;
        }

        // With no sizeOf override each list counts as one entry, so MaxSize caps the number of
        // users at 10, not the number of timeeggs.
        sLruCache_userteglist=new LruCache<String,ArrayList<JTTimeegg>>(MaxSize){
        };
    }


    public static void clear(){
        if(sLruCache_userteglist!=null){
            sLruCache_userteglist.evictAll();
        }
    }


    /*put,会删除已存在,然后重新加入*/
    public static void put(String userID,ArrayList<JTTimeegg> list){

        if(sLruCache_userteglist==null){
            initLruCache();
        }


        // Removing first means a null list removes the user's entry, so put(userID, null) acts as
        // an invalidate.
        sLruCache_userteglist.remove(userID);
        if(list !=null){
            sLruCache_userteglist.put(userID,list);
        }
    }


    /**
     * Returns null when the user is absent or was evicted, and callers must then reload.
     */
    public static ArrayList<JTTimeegg> get(String useID){

        if(sLruCache_userteglist==null){
            initLruCache();
        }

        ArrayList<JTTimeegg> listx=sLruCache_userteglist.get(useID);
        if(listx==null) {
            sLruCache_userteglist.remove(useID);
        }
        return listx;
    }

}
