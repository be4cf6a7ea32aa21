/*
 * Receives DownloadManager broadcasts. Notification clicks are only logged. A completion carrying
 * a valid id is forwarded to the DownloadAPKHandler singleton, which checks whether it is the
 * recorded app download and installs it on success.
 */
package com.cyrator.timeeggs.galaxy.downloadapk;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;

import java.util.Arrays;

public class DownloadAPKManagerReceiver extends BroadcastReceiver {
    private static final String TAG = "DLAPKManagerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
            Log.d(TAG,"用户点击了通知ids: " + Arrays.toString(ids));
        } else if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // -1 is the default when the extra is missing, so such broadcasts are ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if(id != -1) {
                Log.d(TAG,"下载完成id: " + id);
                // The application context is passed because this call may be the one that creates
                // the singleton.
                DownloadAPKHandler.getInstance(GalaxyApplication.getContext()).doAPKDownloadComplete(id);
            }
        }
    }
}
