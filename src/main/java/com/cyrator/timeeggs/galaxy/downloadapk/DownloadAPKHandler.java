/*
 * Downloads a newer APK of the running app through the system DownloadManager and opens the
 * package installer for it. The URL and id of the last enqueued download are kept in JTPreference.
 * doAPKDownload checks a request against them to reuse a finished file, leave a download in
 * progress alone, or start over. When the system reports completion, doAPKDownloadComplete checks
 * that the id is the stored one and installs on success. One process-wide instance holds the
 * application context.
 */
package com.cyrator.timeeggs.galaxy.downloadapk;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.JTPreference;

import java.io.File;

public class DownloadAPKHandler {
    private static final String TAG = "DownloadAPKHandler";
    private DownloadManager mDownloadManager;
    private Context mContext;
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile DownloadAPKHandler instance;

    private DownloadAPKHandler(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
        mDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Creates the single instance on the first call; the context passed on later calls is ignored.
     */
    public static DownloadAPKHandler getInstance(Context context) {
        DownloadAPKHandler manager;
        if (instance == null) {
            synchronized (DownloadAPKHandler.class) {
                if (instance == null) {
                    instance = new DownloadAPKHandler(context);
                    manager = instance;
                    return manager;
                }
            }
        }
        manager = instance;
        return manager;
    }

    public void doAPKDownload(String strDownloadURL) {
        Log.d(TAG, "doAPKDownload:" + strDownloadURL);
        boolean needToDownload = true;
        boolean needToInstall = false;
        String oldPath = JTPreference.getAPPDownloadPath();
        long oldDownloadID = JTPreference.getAPPDownloadID();
        // An earlier download is reused only when the same URL is requested again; another URL or
        // no stored record falls through with needToDownload still true.
        if(!TextUtils.isEmpty(oldPath) && oldPath.equals(strDownloadURL) && oldDownloadID > 1) {
            Log.d(TAG,"曾经下载过" + strDownloadURL);
            //查询下载的状态
            switch (getStatus(oldDownloadID)) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    Log.d(TAG, "status:STATUS_SUCCESSFUL");
                    //下载成功,但是并未安装
                    Uri downloadUri = mDownloadManager.getUriForDownloadedFile(oldDownloadID);
                    if (downloadUri != null) {
                        Log.d(TAG, "status:STATUS_SUCCESSFUL" + downloadUri.getPath());
                        // The APK is read from the path derived from the URL, not from
                        // downloadUri; it is installed only if it is this package with a higher
                        // versionCode, otherwise the stale entry is removed and downloaded again.
                        String localpath = getAPPLocalFrom(oldPath);
                        if(compare(getApkInfo(mContext, localpath), mContext)) {
                            needToDownload = false;
                            needToInstall = true;
                        } else {
                            Log.d(TAG, "remove:" + oldDownloadID);
                            mDownloadManager.remove(oldDownloadID);
                        }
                    }
                    break;
                case DownloadManager.STATUS_FAILED: 
                    needToDownload = true;
                    needToInstall = false;
                    mDownloadManager.remove(oldDownloadID);
                    break;
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_PAUSED:
                // Pending, paused, running or any unknown status starts nothing, so the same file
                // is not enqueued twice.
                default:
                    needToDownload = false;
                    needToInstall = false;
                    break;
            }
        }

        Log.d(TAG, "needToDownload:" + needToDownload + " needToInstall：" + needToInstall);

        if(needToDownload) {
            // The stored record is cleared first so that if enqueue returns -1 no stale id is left
            // pointing at the removed download.
            JTPreference.setAPPDownloadPath("");
            JTPreference.setAPPDownloadID(-1);
            long downloadid = startToDownload(strDownloadURL);
            if(downloadid != -1) {
                JTPreference.setAPPDownloadPath(strDownloadURL);
                JTPreference.setAPPDownloadID(downloadid);
            }
        } else if(needToInstall) {
                // Only the reuse branch sets needToInstall, so the stored id here equals
                // oldDownloadID.
                long id = JTPreference.getAPPDownloadID();
                startInstall(id);
        }
    }

    private long startToDownload(String strDownloadURL) {
        Log.d(TAG,"startToDownload：" + strDownloadURL);
        long enqueueID = -1;
        Uri uri = Uri.parse(strDownloadURL);
        // The URL's last path segment becomes the file name in the public Downloads folder;
        // getAPPLocalFrom rebuilds the same path later, so the two must stay in step.
        String filename = uri.getLastPathSegment();
        String appName = mContext.getString(R.string.app_name);
        Log.d(TAG, "startToDownload: filename:" + filename);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);//下载的过程及完成后可以看到通知
        request.setTitle(appName);
        request.setAllowedOverRoaming(false);//移动网络情况下是否允许漫游
        request.setVisibleInDownloadsUi(true);//下载管理界面可见
        // 设置存储路径到默认Download
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

        // The constructor already fetched the service; this fetches it again if that result was
        // null.
        if (mDownloadManager == null) {
            mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        enqueueID = mDownloadManager.enqueue(request);
        Log.d(TAG, "doAPKDownload: 开始下载...:" + enqueueID);
        Toast.makeText(mContext, mContext.getString(R.string.message_apkstartdownload), Toast.LENGTH_SHORT).show();
        return enqueueID;
    }
    /**
     * 当该apk下载完成的时候启动安装流程
     */
    public void doAPKDownloadComplete(long downloadid) {
        // Ignores completions of downloads this handler did not record, and the -1 value that
        // means no record.
        Log.d(TAG,"doAPKDownloadComplete：id" + downloadid);
        long appdownloadid = JTPreference.getAPPDownloadID();

        if(appdownloadid != -1 && appdownloadid == downloadid) {
            int status = getStatus(downloadid);
            String appname = mContext.getString(R.string.app_name);
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                //下载成功
                Log.d(TAG,"下载成功id: " + downloadid);
                Toast.makeText(mContext, appname + " " + mContext.getString(R.string.success_downloadapk), Toast.LENGTH_SHORT).show();
                startInstall(downloadid);
            } else {
                //下载失败
                Log.d(TAG,"下载失败id: " + downloadid);
                Toast.makeText(mContext, appname + " " + mContext.getString(R.string.error_downloadapk), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startInstall(long downloadid) {
        // Installs from the content URI DownloadManager provides, with read access granted to the
        // installer; a null URI, meaning the file is unavailable, skips the install without
        // notice.
        Uri uri = mDownloadManager.getUriForDownloadedFile(downloadid);
        if (uri != null) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(install);
        }
    }

    /**
     * Returns STATUS_FAILED when no row exists for the id, for example after the download was
     * removed, so doAPKDownload treats a vanished download as failed and starts over.
     */
    private int getStatus(long downloadId) {
        int statusInt = DownloadManager.STATUS_FAILED;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = mDownloadManager.query(query);
        if (!c.moveToFirst()) {
            c.close();
        } else {
            long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            statusInt = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            long bytes_so_far = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total_size = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            c.close();
        }
        return statusInt;
    }
    /**
     * 比较本地最新的版本和运行中的版本
     */
    private static boolean compare(PackageInfo apkInfo, Context context) {
        // True only when the archive has this app's package name and a strictly greater
        // versionCode than the installed one; a null archive, another package or an equal or lower
        // version gives false.
        if(apkInfo == null) {
            return false;
        }
        String localPackage = context.getPackageName();
        if (localPackage.equals(apkInfo.packageName)) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(localPackage, 0);
                if (apkInfo.versionCode > packageInfo.versionCode) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        return false;
    }
    /**
     * 获取对应路径下的apk信息
     */
    private static PackageInfo getApkInfo(final Context context,String path) {
        Log.d(TAG, "getApkInfo:path " + path);
        // Reads package data from the file without installing it; the result is null when the path
        // is missing or not a readable package.
        PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(path, 1);
        if (pi != null) {
            Log.d(TAG, "getApkInfo: " + pi.packageName + " " + pi.versionCode);
        } else {
            pi = null;
        }
        return pi;
    }
    /**
     * 根据URL获取本地APK的路径
     */
    private static String getAPPLocalFrom(final String remotePath) {
        // Example: a URL whose last segment is app.apk maps to app.apk inside the external public
        // Downloads directory, where startToDownload saved it.
        String strDownloadURL = remotePath;
        Uri uri = Uri.parse(strDownloadURL);
        String filename = uri.getLastPathSegment();
        File parentFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File localFile = new File(parentFile,filename);
        return localFile.getPath();
    }
}
