/*
 * Lets the signed-in user change their display name and avatar, and saves each change with its own
 * UserBL background task. onCreate seeds username and img_url from CurrentUser, and onResume
 * pushes them into the views. Picking a photo from the album (request 301) replaces img_url and
 * img_uri. Saving starts an avatar upload, which on success chains into a settings fetch that
 * writes the server's name and image back to CurrentUser, and a name update, which stores the new
 * name locally. The three completion flags are shared by all callbacks, and a save closes the
 * screen from whichever callback finds all three true.
 */
package com.cyrator.timeeggs.galaxy.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.user.base.absUserActivity;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

public class EditUserProfileActivity extends absUserActivity {
    private static final String TAG = "EditUserProfileActivity";
    
    // UI references.
    private EditText usernameEditText;
    private ImageView userImgView;
    
    /**
     * Working values compared against CurrentUser to detect edits; username is refreshed from the
     * edit text by isNameChanged and onSaveInstanceState.
     */
    private String username;
    private String img_url;
    /**
     * Content URI of the picked photo; while non-null, onResume displays it instead of img_url,
     * and a successful settings fetch resets it to null.
     */
    private Uri img_uri;

    // AsyncTask
    private UserBL.UpdateUserAvartTask userAvartTask = null;
    /**
     * Each task field is non-null only while its task runs, and its callbacks reset it to null,
     * which is what lets a new save or fetch start.
     */
    private UserBL.UpdateUserNameTask userUserNameTask = null;
    private UserBL.GetUserSettingsTask userSettingsTask = null;

    /**
     * All three flags start true, so a change that starts no task never blocks finishing. A flag
     * is set false only by getUserSetting(), by starting an avatar upload, or by a failed callback.
     */
    private boolean isUpdateNameFinished = true;
    private boolean isUpdatePhotoFinished = true;
    private boolean isGetSettingFinished = true;

    public static void startActivity(Activity activity) {
        startActivity(activity, null);
    }

    /**
     * With a non-null view, the caller's avatar is the shared element "trans_owner_photo".
     */
    public static void startActivity(Activity activity, View sharedAvatar) {
        Intent intent = new Intent(activity, EditUserProfileActivity.class);
        if (sharedAvatar == null) {
            activity.startActivity(intent);
        } else {
            activity.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedAvatar, "trans_owner_photo").toBundle());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_userprofile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.title_activity_editprofile));
        }

        mProgressView = (ProgressBar) findViewById(R.id.simple_progress);
        mErrorMsgView = (TextView) findViewById(R.id.errmsg);

        errMsg = "";
        showErrMsg(errMsg);

        userImgView = (ImageView) findViewById(R.id.nav_header_user_image);
        ImageButton btnAvert = (ImageButton) findViewById(R.id.nav_btn_change_avart);
        btnAvert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picked image comes back in onActivityResult under the same request code 301.
                permissionHandler = MediaUtil.openAlbumWithPermission(EditUserProfileActivity.this, 301);
            }
        });

        usernameEditText = (EditText) findViewById(R.id.input_user_name);

        // Seeded once from CurrentUser; onResume copies these values into the views.
        username = CurrentUser.userName;
        img_url = CurrentUser.imgUrl;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.user_edit_userprofile_toolbar, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean ret = true;
        switch (item.getItemId()) {
            // Up navigation is intercepted the same way as Back when there are unsaved edits.
            case android.R.id.home:
                if(isProfileChanged())
                    clickedBtnBackup();
                else
                    ret = super.onOptionsItemSelected(item);
                break;
            case R.id.save:
                attemptSaveUserProfile();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed(){
        if(isProfileChanged())
            clickedBtnBackup();
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing result intent leaves the current avatar unchanged.
        if(resultCode != RESULT_CANCELED && data != null)
        {
            switch(requestCode){
                case 301:
                    // Both are kept: the URI for display, and the path from MediaUtil for upload
                    // and for the change comparison.
                    img_uri = data.getData();
                    img_url = MediaUtil.handleImageOnKitkat(this, data);
                    MediaUtil.showAvart(this, img_uri, userImgView);
                    break;
            }
        }
    }

    private boolean isNameChanged(){
        // Side effect: username is overwritten with the current edit text, so every caller of
        // isProfileChanged or isNameChanged sees the latest typed value.
        username = usernameEditText.getText().toString();
        return !CurrentUser.userName.equals(username);
    }

    private boolean isPhotoChanged(){
        // Compared ignoring case, so a path that differs only in letter case counts as unchanged.
        return !CurrentUser.imgUrl.equalsIgnoreCase(img_url);
    }

    private boolean isProfileChanged(){
        return isNameChanged() || isPhotoChanged();
    }

    /**
     * Shows the discard dialog only; the negative listener is null, and only the positive button
     * finishes the screen.
     */
    private void clickedBtnBackup(){
        if(isProfileChanged()) {
            DialogUtil.showDiscardAlert(this
                    , getString(R.string.message_updateusername_abort_title)
                    , getString(R.string.message_updateusername_abort_desc)
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK tap
                            finish();
                        }
                    }
                    , null);
        }
    }

    private boolean valifyInput(){
        View focusView = null;
        boolean ret = true;
        errMsg = "";
        showErrMsg(errMsg);

        // An unchanged name passes without any checks, because the name is the only field
        // validated.
        if(!isNameChanged()){
            return true;
        }

        username = usernameEditText.getText().toString();
        // Example: an emptied name field fails here, shows error_invalid_username and moves focus
        // to the name box.
        if (TextUtils.isEmpty(username)
                || !Util.isNickNameValid(username)) {
            errMsg = getString(R.string.error_invalid_username);
            showErrMsg(errMsg);
            focusView = usernameEditText;
            ret = false;
        }

        if(!ret)
            focusView.requestFocus();
        return ret;
    }

    private void attemptSaveUserProfile() {
        // With nothing changed, Save simply closes the screen.
        if (!isProfileChanged()) {
            finish();
            return;
        }

        if(isPhotoChanged()){
            Log.d(TAG, "attemptSaveUserProfile: isPhotoChanged");
            // A pending upload returns from the whole method, so the name step below is also
            // skipped on this tap.
            if(userAvartTask != null)
                return;

            progressDialog = DialogUtil.showDialogProgress(this);
            Log.d(TAG, "Avert_imagePath: " + img_url);
            // Cleared before starting so that a name callback finishing first cannot close the
            // screen before the upload and its follow-up fetch complete.
            isUpdatePhotoFinished = false;
            userAvartTask = new UserBL.UpdateUserAvartTask(img_url);
            userAvartTask.setCallback(new UpdateAvartListner());
            userAvartTask.execute((Void) null);
        }

        // Can run alongside the upload; isUpdateNameFinished is not cleared here and is set only
        // in the name callback.
        if(isNameChanged()) {
            Log.d(TAG, "attemptSaveUserProfile: isNameChanged");
            if (userUserNameTask != null)
                return;

            // An invalid name starts no task and leaves only the photo upload, if any, running.
            if (valifyInput()) {
                username = usernameEditText.getText().toString();
                userUserNameTask = new UserBL.UpdateUserNameTask(username);
                userUserNameTask.setCallback(new UpdateUserNameListner());
                userUserNameTask.execute((Void) null);
            }
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        UMENGUtil.onResume(this);

        // Rewrites the edit text from username every time the screen returns to the foreground.
        if (usernameEditText != null)
            usernameEditText.setText(username);

        if(userImgView != null){
            // A freshly picked photo is shown from its URI; otherwise the stored image URL is
            // loaded.
            if(img_uri != null)
                MediaUtil.showAvart(this, img_uri, userImgView);
            else
                MediaUtil.showAvart(this, img_url, userImgView);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Copies the typed name into username so the rewrite in onResume keeps it; nothing is put
        // in the bundle.
        username = usernameEditText.getText().toString();
    }

    @Override
    protected void onDestroy(){
        // Cancels whichever tasks are still held; each listener's onCancelled only clears its task
        // field.
        if(userUserNameTask != null && !userUserNameTask.isCancelled())
            userUserNameTask.cancel(true);
        if(userAvartTask != null && !userAvartTask.isCancelled())
            userAvartTask.cancel(true);
        if(userSettingsTask != null && !userSettingsTask.isCancelled())
            userSettingsTask.cancel(true);
        super.onDestroy();
    }

    private boolean isProcessFinished(){
        // True only when no started task is pending and none has failed, since each callback
        // stores its own success in its flag.
        return isUpdateNameFinished && isUpdatePhotoFinished && isGetSettingFinished;
    }

    private void getUserSetting(){
        // A fetch already in flight is not started a second time.
        if(userSettingsTask == null) {
            isGetSettingFinished = false;
            userSettingsTask = new UserBL.GetUserSettingsTask(CurrentUser.userID);
            userSettingsTask.setCallback(new UserSettingListner());
            userSettingsTask.execute((Void) null);
        }
    }

    class UserSettingListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse response) {
            // Cleared first so that a later save can start another fetch.
            userSettingsTask = null;
            if (response.success) {
                // Server values win; a missing key falls back to the current CurrentUser value.
                username = Util.getString(response.data, "username", CurrentUser.userName);
                img_url = Util.getString(response.data, "img_url", CurrentUser.imgUrl);
                // Dropping the URI makes onResume show img_url from now on.
                img_uri = null;
                CurrentUser.rememberMe(CurrentUser.userID, username, img_url, CurrentUser.authKey);
            }

            showProgress(false);
            // A failed fetch leaves this false, so the screen stays open.
            isGetSettingFinished = response.success;
            if(isProcessFinished())
                finish();
        }

        @Override
        public void onCancelled(JTResponse response) {
            userSettingsTask = null;
        }
    }

    class UpdateAvartListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse response) {
            userAvartTask = null;
            doSimpleResponse(response);
            isUpdatePhotoFinished = response.success;
            // On success the chain continues into getUserSetting, whose callback is the one that
            // can close the screen after a photo change.
            if(response.success)
                getUserSetting();
            else
                showProgress(false);
        }

        @Override
        public void onCancelled(JTResponse response) {
            userAvartTask = null;
        }
    }

    class UpdateUserNameListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse response) {
            userUserNameTask = null;
            errMsg = "";
            if (response.success) {
                Toast.makeText(getBaseContext(), getString(R.string.success_action), Toast.LENGTH_SHORT).show();
                // Only the name is persisted here; the image is written by the settings callback.
                CurrentUser.rememberMe(username);
            }
            else
            {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                errMsg = getString(R.string.error_updateusername);
                if(GalaxyApplication.isDebug)
                    errMsg += " [" + response.code + "]" + response.msg;
                showErrMsg(errMsg);
                usernameEditText.requestFocus();
            }
            // Example: the name succeeds while the upload still runs, so isUpdatePhotoFinished is
            // false and finishing waits for the settings callback.
            isUpdateNameFinished = response.success;
            if(isProcessFinished())
                finish();
        }

        @Override
        public void onCancelled(JTResponse response) {
            userUserNameTask = null;
        }
    }
}
