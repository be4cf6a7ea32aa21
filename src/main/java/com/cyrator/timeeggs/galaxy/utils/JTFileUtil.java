/*
 * Copies bundled assets into the app's internal files directory and logs what the assets and that
 * directory contain. copyAssetsFile2InternalDir treats an asset path as a directory when
 * AssetManager.list returns entries and as a file otherwise. It recurses with absolute destination
 * paths, so nested assets are recreated under one folder. getAbsolutePath and printAllFilenames
 * resolve and list paths under the same getFilesDir root, and no state is kept between calls.
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class JTFileUtil {
    static final String TAG = "JTFileUtil";

    /**
     * 获取内部存储目录的绝对路径名.
     *
     * @param context
     * @param relativePath 相对路径名, 相对内部存储目录
     * @return 内部存储目录的绝对路径名
     */
    public static String getAbsolutePath(Context context, String relativePath) {
        // The result is getFilesDir joined with relativePath, e.g. "style/a.data" becomes
        // "<filesDir>/style/a.data".
        final File context_path = context.getFilesDir(); // 内部存储目录
        File f = new File(context_path.getAbsoluteFile(), relativePath);
        return f.getAbsolutePath();
    }

    /**
     * 打印输出 assets目录 下所有的 file names
     *
     * @param context
     * @param assetsPath   assets 下的目录名
     * @param interlPath 想要遍历的内部存储目录的子目录名
     */
    public static void printAllFilenames(final Context context, final String assetsPath,
                                         final String interlPath) {

        String[] filenames = null;
        try{
            // If listing the assets throws, the error is logged and the method still goes on to
            // list internal storage.
            filenames = context.getAssets().list(assetsPath);
            Log.d(TAG, "getAssets().list.length: " + filenames.length);

            for (String filename : filenames) {
                Log.d(TAG, "getAssets().list: filename:" + filename);
            }
        } catch (Exception e) {
            Log.e(TAG, "getAssets().list:", e);
        }

        final File context_path = context.getFilesDir(); // 内部存储目录
        Log.d(TAG, "getContext(): parent_path:" + context_path);

        // Lists only the top-level entries of the internal files directory, not its
        // subdirectories.
        filenames = context_path.list();
        for (String filename : filenames) {
            Log.d(TAG, "getContext(): parent_path: filename:" + filename);
        }

        File parent_dir = new File(context_path.getAbsoluteFile(), interlPath);
        // interlPath is taken relative to getFilesDir; list returns null for a missing
        // subdirectory, and the null check skips the loop.
        filenames = parent_dir.list();
        if (filenames != null) {
            for (String filename : filenames) {
                Log.d(TAG, "dirAmapStyle: filename:" + filename);
            }
        }
    }

    /**
     * 拷贝assets下所有文件和文件夹到 内部存储目录 下 的指定目录.
     *
     * @param context
     * @param assetsPath   assets下的路径名
     * @param interlPath 指定的内部存储目录的子目录名
     */
    public static void copyAssetsFile2InternalDir(Context context, String assetsPath,
                                                  String interlPath) {
        Log.d(TAG, "copyAssetsFile2InternalDir: assetsPath:" + assetsPath);
        Log.d(TAG, "copyAssetsFile2InternalDir: internalPath:" + interlPath);

        try {
            String[] listFileNames = context.getAssets().list(assetsPath);
            // AssetManager.list returns entries only for directories, so a zero-length result is
            // taken to mean assetsPath is a single file.
            if (listFileNames.length <= 0) {
                //如果是文件
                try (InputStream is = context.getAssets().open(assetsPath)) {
                    File file = new File(interlPath);
                    // The top-level call may pass a relative path, which is resolved under
                    // getFilesDir; recursive calls already pass absolute paths.
                    if (!file.isAbsolute())
                        file = new File(context.getFilesDir().getAbsoluteFile(), interlPath);
                    // createNewFile returns false when the file exists, but the FileOutputStream
                    // below truncates it, so an existing copy is overwritten.
                    file.createNewFile();

                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        int byteCount = 0;
                        byte[] buffer = new byte[1024];
                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while ((byteCount = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, byteCount);
                        }
                        fos.flush();
                    }
                }
            } else {
                //如果是目录
                final File context_path = context.getFilesDir(); // 内部存储目录
                Log.d(TAG, "copyAssetsFile2InternalDir: dirParent:" + context_path);

                // 递归调用时传入的是绝对路径, 不能再拼接到内部存储目录下
                File file = new File(interlPath);
                if (!file.isAbsolute())
                    file = new File(context_path.getAbsoluteFile(), interlPath);
                // mkdir creates only the last path level, so the parent must already exist, as
                // getFilesDir does for a first-level subdirectory.
                if (!file.exists())
                    file.mkdir();
                for (String fileName : listFileNames) {
                    // For example, assetsPath "style" with entry "a.data" recurses on
                    // "style/a.data" into "<dir>/a.data".
                    copyAssetsFile2InternalDir(context, assetsPath + "/" + fileName,
                            file.getAbsolutePath() + "/" + fileName);
                }
            }
        } catch (Exception e) {
            // Each recursive call has its own catch, so a failure on one entry is logged and the
            // loop continues with its siblings.
            Log.e(TAG, "copyAssetsFile2InternalDir", e);
        }
    }
}
