/*
 * Signs a user in by mobile number, country calling code and password, or lets them continue
 * anonymously; both routes open MainActivity and close this screen. onCreate pre-fills the mobile
 * field and the country-code button from CurrentUser, and wires buttons to sign-up, password reset
 * and the country-code picker. attemptLogin validates the form, remembers the typed number and
 * starts a single UserBL.UserLoginTask. Its listener either stores the returned session in
 * CurrentUser and registers the device through AppIntentService, or shows an error and logs out.
 * mAuthTask doubles as the guard against concurrent attempts.
 */
package com.cyrator.timeeggs.galaxy.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.MainActivity;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.AppIntentService;
import com.cyrator.timeeggs.galaxy.countrycode.Country;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.user.base.absUserActivity;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

public class LoginActivity extends absUserActivity {
    private static final String TAG = "LoginActivity";

    // UI references.
    private EditText mMobileView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private Button mBtnSignin;
    private Button mBtnSignup;
    private Button mBtnResetpwd;

    // AsyncTask
    private UserBL.UserLoginTask mAuthTask = null;

    /**
     * Launches with no extras, so the form starts from the values held in CurrentUser.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set up the login form.
        mMobileView = (EditText) findViewById(R.id.mobile);
        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the form's custom login action and the keyboard Done key submit the form.
                if (id == R.id.login || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mBtnSigninAnonymous = (Button) findViewById(R.id.loginAnonymous_button);
        mBtnSigninAnonymous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anonymous sign-in skips the form and the network task entirely.
                CurrentUser.loginAsAnonymous();
                MainActivity.startActivity(LoginActivity.this);
                finish();
            }
        });

        mBtnSignin = (Button) findViewById(R.id.login_button);
        mBtnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        mBtnSignup = (Button) findViewById(R.id.signup_button);
        mBtnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                startActivity(intent);
            }
        });

        mBtnResetpwd = (Button) findViewById(R.id.resetpwd_button);
        mBtnResetpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ResetpwdActivity.class);
                startActivity(intent);
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mLoginFormView.setVerticalScrollBarEnabled(false);
        mErrorMsgView = (TextView) findViewById(R.id.errmsg);
        mErrorMsgView.setVisibility(View.GONE);
        errMsg = "";
        showErrMsg(errMsg);

        mBtnCountrycode = (Button) findViewById(R.id.countrycode_button);
        mBtnCountrycode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the current calling code is passed to the picker; the other Country fields
                // are empty strings.
                Country country = new Country("", "", mCCode, "");
                CountrycodeActivity.startActivity(LoginActivity.this, country);
            }
        });

        // mCCode is inherited from the base class; the button shows it with a leading plus, e.g.
        // code 86 shows as +86.
        mCCode = CurrentUser.mobilecode;
        mMobileView.setText(CurrentUser.mobile);
        mBtnCountrycode.setText("+" + mCCode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);
    }

    @Override
    protected void onDestroy(){
        // A login still held in mAuthTask is cancelled when the screen is destroyed.
        if(mAuthTask != null && !mAuthTask.isCancelled())
            mAuthTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid mobile, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // A login already in flight blocks another one; the listener resets mAuthTask to null when
        // it ends.
        if (mAuthTask != null)
            return;

        if (valifyInput()) {
            progressDialog = DialogUtil.showDialogProgress(this);

            String mobile = mMobileView.getText().toString();
            String password = mPasswordView.getText().toString();

            // The number is remembered as typed, before the zero stripping below, together with
            // the calling code.
            CurrentUser.rememberMe(mobile, mCCode);

            // valifyInput applies the same stripping, so the number sent is the one that was
            // validated.
            mobile = Util.deleteZeroFromMobile(mobile);
            mAuthTask = new UserBL.UserLoginTask(mobile, password, mCCode);
            mAuthTask.setCallback(new MyUserBLListner());
            mAuthTask.execute((Void) null);
        }
    }

    private boolean valifyInput(){
        View focusView = null;
        boolean ret = true;
        errMsg = "";
        showErrMsg(errMsg);

        String mobile = mMobileView.getText().toString();
        mobile = Util.deleteZeroFromMobile(mobile);
        // The password is checked first, so when both fields fail, the mobile checks below
        // overwrite its message and focus.
        String password = mPasswordView.getText().toString();

        // Check for a valid password.
        if (TextUtils.isEmpty(password) || !Util.isPasswordValid(password)) {
            errMsg = getString(R.string.error_invalid_password);
            showErrMsg(errMsg);
            focusView = mPasswordView;
            ret = false;
        }

        // Check for a valid mobile.
        if (TextUtils.isEmpty(mobile)) {
            // Example: with both mobile and password empty, the form ends with
            // error_field_required and focus on the mobile field.
            errMsg = getString(R.string.error_field_required);
            showErrMsg(errMsg);
            focusView = mMobileView;
            ret = false;
        } else if (!Util.isMobileValid(mobile)) {
            errMsg = getString(R.string.error_invalid_mobile);
            showErrMsg(errMsg);
            focusView = mMobileView;
            ret = false;
        }

        // focusView is non-null here, because every branch that sets ret to false also sets it.
        if(!ret)
            focusView.requestFocus();
        return ret;
    }

    class MyUserBLListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse response) {
            mAuthTask = null;
            errMsg = "";
            if (response.success) {
                Toast.makeText(getBaseContext(), getString(R.string.success_sign_in), Toast.LENGTH_SHORT).show();

                // Missing keys fall back to 0 and empty strings instead of failing.
                int user_id = Util.getInt(response.data, "user_id", 0);
                String username = Util.getString(response.data, "username", "");
                String img_url = Util.getString(response.data, "img_url", "");
                String auth_key = Util.getString(response.data, "auth_key", "");

                CurrentUser.login(user_id, username, img_url, auth_key);
                // Hands the device ID, the new user ID and the auth key to the background service
                // for registration.
                AppIntentService.startActionSetDeviceID(LoginActivity.this, CurrentUser.getDeviceID(), user_id, auth_key);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                MainActivity.startActivity(LoginActivity.this);
                finish();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Any failure, whatever the server code, shows the incorrect-password message;
                // when GalaxyApplication.isDebug is set, the code and message are appended.
                errMsg = getString(R.string.error_incorrect_password);
                if(GalaxyApplication.isDebug)
                    errMsg += " [" + response.code + "]" + response.msg;
                showErrMsg(errMsg);
                mPasswordView.requestFocus();
                // CurrentUser.logout runs after every failed attempt, as it also does in
                // onCancelled.
                CurrentUser.logout();
            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            // A cancelled login is handled like a failure without a message: the dialog is
            // dismissed and CurrentUser is logged out.
            mAuthTask = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            CurrentUser.logout();
        }
    }
}
