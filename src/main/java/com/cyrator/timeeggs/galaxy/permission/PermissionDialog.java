/*
 * Holds a title and message, and show() builds a fresh AlertDialog.Builder from them on each call,
 * so the setters must run before show(). The negative button only dismisses. The positive button
 * opens the application-details settings screen for this app, and a missing settings activity is
 * only logged.
 */
package com.cyrator.timeeggs.galaxy.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.R;

/**
 * Explains a denied permission (shown by PermissionHandler). The positive button opens this app's
 * page in the system settings, where the permission can be granted.
 */
public class PermissionDialog {
    private static final String TAG = "PermissionDialog";

    private String title;
    private String message;
    private Activity activity;
    private AlertDialog.Builder builder;

    public PermissionDialog(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private void initBuilder() {
        builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(R.drawable.logo);
        builder.setNegativeButton(activity.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            // Empty handler: AlertDialog still dismisses itself after the button click.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(activity.getString(R.string.title_activity_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
    }

    // 打开本应用的系统设置页
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds the URI "package:<this app's package name>", which tells the settings screen
        // which app's page to open.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "openAppSettings: " + e.getMessage());
        }
    }

    public void show() {
        initBuilder();
        builder.show();
    }
}
