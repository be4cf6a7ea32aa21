/*
 * Size and clearing of Glide's image cache, for the "clear cache" menu item and setting.
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;

import java.io.File;
import java.math.BigDecimal;

public class GlideCacheUtil {
    private static final String TAG = "GlideCacheUtil";
    /**
     * Created on the first getInstance call and kept for the life of the process. It holds no
     * other state.
     */
    private static GlideCacheUtil instance;

    public static GlideCacheUtil getInstance() {
        if (instance == null) {
            instance = new GlideCacheUtil();
        }
        return instance;
    }

    /**
     * The size of Glide's disk cache, as text such as "0Byte", "12.5KB" or "3.2MB".
     */
    public String getCacheSize(Context context) {
        // A null cache directory counts as 0 bytes, which shows as "0Byte".
        File dir = Glide.getPhotoCacheDir(context);
        return getFormatSize(dir == null ? 0 : getFolderSize(dir));
    }

    /**
     * Empties the disk cache on a background thread and the memory cache on the main thread.
     */
    public void clearImageAllCache(Context context) {
        // The application context lets the thread and the posted task run without holding on to
        // the calling activity.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Glide allows disk clearing only off the main thread, so it runs here. Any
                    // failure is only logged, and the caller is not told.
                    Glide.get(appContext).clearDiskCache();
                } catch (Exception e) {
                    Log.w(TAG, "clearDiskCache: " + e.getMessage());
                }
            }
        }).start();
        Runnable clearMemory = new Runnable() {
            @Override
            public void run() {
                Glide.get(appContext).clearMemory();
            }
        };
        // Glide allows memory clearing only on the main thread, so a call from another thread
        // posts the task there instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clearMemory.run();
        } else {
            new Handler(Looper.getMainLooper()).post(clearMemory);
        }
    }

    /**
     * Sums file lengths recursively. listFiles gives null for a plain file or a directory that
     * cannot be listed; in that case a file counts its own length and anything else counts 0.
     */
    private static long getFolderSize(File file) {
        long size = 0;
        File[] files = file.listFiles();
        if (files == null) {
            return file.isFile() ? file.length() : 0;
        }
        for (File f : files) {
            size += f.isDirectory() ? getFolderSize(f) : f.length();
        }
        return size;
    }

    /**
     * Steps up by 1024 and rounds half up to one decimal. 500 gives "500Byte", 1536 gives "1.5KB",
     * and 3.25 × 1048576 gives "3.3MB".
     */
    private static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return (long) size + "Byte";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            return new BigDecimal(kiloByte).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return new BigDecimal(megaByte).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        return new BigDecimal(gigaByte).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
    }
}
