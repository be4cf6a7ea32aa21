/*
 * Shows an update prompt built from a caller-supplied title and message, with a cancel button that
 * only closes the dialog and an update button that calls the registered download callback. The
 * builder is rebuilt on every show(), so the title, message and callback set before each call take
 * effect. Without a callback the update button just dismisses the dialog.
 */
package com.cyrator.timeeggs.galaxy.downloadapk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cyrator.timeeggs.galaxy.R;

public class DownloadAPKDialog {
    private String title;
    private String message;
    private Activity activity;
    private AlertDialog.Builder builder;
    private DownLoadCallBack callback;

    /**
     * Implemented by the caller to start the download once the user confirms.
     */
    public interface DownLoadCallBack {
        void doDownLoad();
    }

    public void setCallback(DownLoadCallBack callback) {
        this.callback = callback;
    }

    public DownloadAPKDialog(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private String getTitle() {
        return title;
    }

    private String getMessage() {
        return message;
    }

    private void initBuilder() {
        builder = new AlertDialog.Builder(activity);
        builder.setTitle(getTitle());
        builder.setMessage(getMessage());
        builder.setIcon(R.drawable.logo);
        // The empty listener still gives the dialog a cancel button; tapping it only dismisses the
        // dialog.
        builder.setNegativeButton(activity.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(activity.getString(R.string.action_updateapp), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // setCallback is optional, so a missing callback is skipped instead of throwing.
                if(null != callback) {
                    callback.doDownLoad();
                }
            }
        });
    }

    public void show() {
        initBuilder();
        builder.show();
    }
}
