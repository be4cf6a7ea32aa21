/*
 * Checks and requests groups of Android runtime permissions for one activity and reports success
 * through a single callback. Each public checkFor* method stores a group key and that group's
 * permission list in shared fields, then runs the check. If everything is already granted, the
 * listener fires at once. Otherwise the missing permissions are requested with the group's code,
 * or an explanatory dialog is shown. doFinish is later given the code of a finished request and
 * re-checks the whole list from the most recent checkFor* call, and the same key picks the
 * dialog's title and text, so one handler tracks one pending group at a time.
 */
package com.cyrator.timeeggs.galaxy.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PermissionHandler {

    /**
     * Group keys; the constructor's map entries use these same literals, so a key set by any
     * checkFor* method always finds its request code, title and message.
     */
    private static final String PERMISSIONS_TYPE_ALBUMN = "Albumn";
    private static final String PERMISSIONS_TYPE_READMEDIA = "ReadMedia";
    private static final String PERMISSIONS_TYPE_MAP = "ForMap";
    private static final String PERMISSIONS_TYPE_APK = "ForAPK";

    /**
     * Per-group request codes, read back by getRequestCode; they must stay distinct so doFinish
     * can reject a result whose code belongs to another group.
     */
    private static final int PERMISSIONS_REQUEST_CODE_ALBUMN = 401;
    private static final int PERMISSIONS_REQUEST_CODE_VIDEO = 402;
    private static final int PERMISSIONS_REQUEST_CODE_MAP = 403;
    private static final int PERMISSIONS_REQUEST_CODE_APK = 405;

    private final static String TAG = "PermissionHandler";

    /**
     * Raw maps keyed by group key, holding an Integer request code, a String title and a String
     * message; readers cast the values, so entries must keep those types.
     */
    private HashMap myRequestCode = new HashMap<>();
    private HashMap myTitles = new HashMap<>();
    private HashMap myMessages = new HashMap<>();

    /**
     * Key of the group from the latest checkFor* call; until then it matches no map entry, so
     * doFinish ignores every code and getTitle/getMessage use the defaults.
     */
    private String mPerFlag = "";

    /**
     * Full permission list of the latest group, kept so doFinish re-checks every permission of the
     * group, not only those that were requested.
     */
    private String[] mRequestPermissions;
    private Activity mActivity;
    private CallbackListener mListener;

    /**
     * Titles and messages are read from the activity's string resources here, once, rather than
     * each time the dialog is shown.
     */
    public PermissionHandler(Activity activity, CallbackListener listener) {

        myRequestCode = new HashMap<>();
        myRequestCode.put("Albumn", PERMISSIONS_REQUEST_CODE_ALBUMN);
        myRequestCode.put("ReadMedia", PERMISSIONS_REQUEST_CODE_VIDEO);
        myRequestCode.put("ForMap", PERMISSIONS_REQUEST_CODE_MAP);
        myRequestCode.put("ForAPK", PERMISSIONS_REQUEST_CODE_APK);

        myTitles = new HashMap<>();
        myTitles.put("Albumn", activity.getString(R.string.message_permission_albumn_title));
        myTitles.put("ReadMedia", activity.getString(R.string.message_permission_media_title));
        myTitles.put("ForMap", activity.getString(R.string.message_permission_map_title));
        myTitles.put("ForAPK", activity.getString(R.string.message_permission_apk_title));

        myMessages = new HashMap<>();
        myMessages.put("Albumn", activity.getString(R.string.message_permission_albumn_desc));
        myMessages.put("ReadMedia", activity.getString(R.string.message_permission_media_desc));
        myMessages.put("ForMap", activity.getString(R.string.message_permission_map_desc));
        myMessages.put("ForAPK", activity.getString(R.string.message_permission_apk_desc));

        mActivity = activity;
        mListener = listener;
    }

    public void checkForAlbum() {

        mPerFlag = PERMISSIONS_TYPE_ALBUMN;
        // Camera plus storage read and write, under the "Albumn" key and code 401.
        mRequestPermissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Both fields must be set before this call, because checkPermission and later
        // getRequestCode read them.
        checkPermission();
    }

    public void checkForReadMedia() {

        mPerFlag = PERMISSIONS_TYPE_READMEDIA;
        // Storage read only, under the "ReadMedia" key and code 402.
        mRequestPermissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        checkPermission();
    }

    public void checkForMap() {

        mPerFlag = PERMISSIONS_TYPE_MAP;
        // Coarse and fine location plus phone state, under the "ForMap" key and code 403.
        mRequestPermissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
        };
        checkPermission();
    }

    public void checkForDownloadAPK() {
        mPerFlag = PERMISSIONS_TYPE_APK;
        // Storage write only, under the "ForAPK" key and code 405.
        mRequestPermissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        checkPermission();
    }

    /**
     * Ignores any code other than the current group's. It re-checks the granted state itself
     * rather than reading grant results, so a permission granted by other means also counts.
     * Example: after checkForMap, doFinish(403) with fine location still denied shows the map
     * dialog, while doFinish(401) does nothing.
     */
    public void doFinish(int requestCode) {
        Log.d(TAG, "doFinish: " + requestCode);
        // The containsKey test comes first so getRequestCode is reached only for a known key whose
        // Integer it can unbox.
        if (myRequestCode.containsKey(mPerFlag) && requestCode == getRequestCode()) {

            String[] permissions = mRequestPermissions;

            ArrayList<String> deniedPermissions = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int permissionCheck = ContextCompat.checkSelfPermission(mActivity, permission);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }
            // True only when no permission of the group is denied.
            boolean isAllGranted = deniedPermissions.size() > 0 ? false : true;

            if (isAllGranted) {
                Log.d(TAG, "doFinish: isAllGranted" + isAllGranted);
                mListener.onGranted();
            } else {
                // A remaining denial shows the group's dialog; the listener has no callback for
                // refusal.
                showDialog();
            }
        }
    }

    /**
     * Collects the group's permissions that are not yet granted. With none missing, the listener
     * fires synchronously inside the checkFor* call; otherwise only the missing ones go on.
     * Example: checkForAlbum with camera granted but storage not passes just the two storage
     * permissions.
     */
    private void checkPermission() {

        String[] permissions = mRequestPermissions;

        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int permissionCheck = ContextCompat.checkSelfPermission(mActivity, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        if (deniedPermissions.size() <= 0) {
            mListener.onGranted();
        } else {
            String[] plist = new String[deniedPermissions.size()];
            for (int i = 0; i < deniedPermissions.size(); i++) {
                plist[i] = deniedPermissions.get(i);
            }
            requestPermission(plist);
        }
    }

    /**
     * Splits the permissions by whether the system advises showing a rationale. Those without one
     * are requested with the group's code. The dialog is shown instead, with nothing requested,
     * only when every one needs a rationale. With a mix, only the first kind is requested now, and
     * the rest surface when doFinish re-checks the full list.
     */
    private void requestPermission(String[] permissions) {
        Log.d(TAG, "requestPermission: ");
        ArrayList<String> toShowRequest = new ArrayList<String>();
        ArrayList<String> tobeRequest = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                toShowRequest.add(permission);
            } else {
                tobeRequest.add(permission);
            }
        }
        Log.d(TAG, "requestPermission: tobeRequest.size():" + tobeRequest.size());
        if (tobeRequest.size() > 0) {
            String[] plist = new String[tobeRequest.size()];
            for (int i = 0; i < tobeRequest.size(); i++) {
                plist[i] = tobeRequest.get(i);
            }
            // The result is delivered to the activity, so its request code has to be passed on to
            // doFinish for the listener or dialog to follow.
            ActivityCompat.requestPermissions(
                    mActivity,
                    plist,
                    getRequestCode());
        } else if (toShowRequest.size() > 0) {
            showDialog();
        }
    }

    private void showDialog() {
        // A new PermissionDialog is built on every call, showing only the current group's title
        // and message.
        PermissionDialog dialog = new PermissionDialog(mActivity);
        dialog.setTitle(getTitle());
        dialog.setMessage(getMessage());
        dialog.show();
    }

    private String getTitle() {
        // A key with no title, such as before any checkFor* call, falls back to the default
        // resource title.
        String strTitle = (String) myTitles.get(mPerFlag);
        if (strTitle == null) {
            strTitle = mActivity.getString(R.string.message_permission_default_title);
        }
        return strTitle;
    }

    private String getMessage() {
        // Same fallback rule as getTitle, using the default description resource.
        String strMessage = (String) myMessages.get(mPerFlag);
        if (strMessage == null) {
            strMessage = mActivity.getString(R.string.message_permission_default_desc);
        }
        return strMessage;
    }

    private int getRequestCode() {
        // Reached only with a key set by a checkFor* method, or after doFinish's containsKey test.
        return (Integer) myRequestCode.get(mPerFlag);
    }

    public interface CallbackListener {
        /**
         * Only success is reported; a denial is shown to the user through the dialog instead.
         */
        void onGranted();
    }

}
