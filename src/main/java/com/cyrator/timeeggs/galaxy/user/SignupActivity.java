/*
 * Runs the registration screen, where a mobile number, a verification code and a password typed
 * twice create an account. The sign-up button is enabled only while the agreement box is ticked.
 * Opening the screen logs out the current user. Each network call runs as a UserBL task held in a
 * field that is non-null only while its request runs, so duplicate taps are ignored until the
 * matching inner callback clears it. The code button is driven by a VCTimer started before the
 * request and ended by the callback on failure or cancel. Error text, the progress dialog and the
 * country code live in fields inherited from absUserActivity. Other buttons lead to the login
 * screen, the country-code picker and the terms screen.
 */
package com.cyrator.timeeggs.galaxy.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.countrycode.Country;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.user.base.absUserActivity;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;
import com.cyrator.timeeggs.galaxy.utils.VCTimer;

/**
 * A sign up screen that offers registration via mobile number, verify code and password.
 */
public class SignupActivity extends absUserActivity {


    // UI references.
    private EditText mMobileView;
    private EditText mPasswordView;
    private EditText mPasswordView2;
    /**
     * Holds the code the user received. In debug builds the code callback fills it in
     * automatically.
     */
    private EditText mVerifyCode;

    private View mThisFormView;

    /**
     * mBtnSignup is enabled and disabled by the agreement checkbox. mBtnSignIn replaces this
     * screen with the login screen.
     */
    private Button mBtnSignup, mBtnVerifyCode, mBtnSignIn;
    /**
     * Its click handler decides whether sign-up is possible at all.
     */
    private CheckBox mBtnAgree;

    /**
     * Created anew for each code request and null before the first one, which is why onDestroy
     * checks it.
     */
    private VCTimer vcTimer = null;

    /**
     * Non-null only while a sign-up request runs. attemptSignup refuses to start another, and
     * MySignupUserBLListner clears it on finish or cancel.
     */
    private UserBL.UserSignupTask mSignupTask = null;
    /**
     * Same guard for the code request, cleared by MyVerifyCodeUserBLListner.
     */
    private UserBL.GerVerifyCodeTask mVerifyCodeTask = null;

    //region Override Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_activity_signup));
        }

        // Set up the sign up form.
        mErrorMsgView = (TextView) findViewById(R.id.errmsg);
        // Starts with an empty error line; each validation pass and callback resets errMsg the
        // same way.
        errMsg = "";
        showErrMsg(errMsg);
        // Every time this screen is created, the current user is logged out before the form is set
        // up.
        CurrentUser.logout();
        mMobileView = (EditText) findViewById(R.id.mobile);
        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView2 = (EditText) findViewById(R.id.password2);
        mPasswordView2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the keyboard's Done action on the second password field submits. Other
                // actions return false and keep their default handling.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptSignup();
                    return true;
                }
                return false;
            }
        });
        mVerifyCode = (EditText) findViewById(R.id.verifycode);

        mBtnSignup = (Button) findViewById(R.id.signup_button);
        mBtnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignup();
            }
        });

        mBtnSignIn = (Button) findViewById(R.id.signin_button);
        mBtnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() does not stop this method, so the login screen still starts, and this
                // screen is not left beneath it.
                finish();
                Intent intent = new Intent(SignupActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        mBtnVerifyCode = (Button) findViewById(R.id.verfitycode_button);
        mBtnVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptGetVerifyCode();
            }
        });

        mBtnAgree = (CheckBox) findViewById(R.id.agree_button);
        mBtnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-read on every click, so the button follows the box each time it is ticked or
                // unticked.
                mBtnSignup.setEnabled(mBtnAgree.isChecked());
            }
        });

        mThisFormView = findViewById(R.id.signup_form);
        mThisFormView.setVerticalScrollBarEnabled(false);

        mBtnCountrycode = (Button) findViewById(R.id.countrycode_button);
        mBtnCountrycode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the third argument carries data, the current code mCCode; the other fields
                // are empty strings.
                Country  country = new Country("","",mCCode,"");
                CountrycodeActivity.startActivity(SignupActivity.this, country);
            }
        });
        // Shows the stored country code with a plus prefix, so a stored 44 appears as "+44".
        mCCode = CurrentUser.mobilecode;
        mBtnCountrycode.setText("+" + mCCode);

        // A local variable, because nothing else in the class needs the terms button after its
        // listener is set.
        Button mBtnAgreement = (Button) findViewById(R.id.signup_agreement);
        mBtnAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TermServiceActivity.startActivity(SignupActivity.this);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // A request still in flight is cancelled and the countdown stopped before the base class
        // teardown. The isCancelled checks avoid a second cancel.
        if (mSignupTask != null && !mSignupTask.isCancelled() ) {
            mSignupTask.cancel(true);
        }
        if (mVerifyCodeTask != null && !mVerifyCodeTask.isCancelled() ){
            mVerifyCodeTask.cancel(true);
        }
        if (vcTimer != null) {
            vcTimer.cancel();
        }
        super.onDestroy();
    }
    //endregion Override Methods

    //region User Methods
    private void attemptGetVerifyCode() {
        // Check for a valid mobile.
        if (mVerifyCodeTask == null && valifyInputWhenGetCode()) {
            // The countdown begins before the request so the button responds at once. 120000 ms
            // with a 1000 ms interval means 120 ticks.
            vcTimer = new VCTimer(mBtnVerifyCode, 120000, 1000);
            vcTimer.start();

            // Send Verify Code
            String mobile = mMobileView.getText().toString().trim();
            // The mobile is normalized the same way valifyInputWhenGetCode checked it, and then
            // sent with mCCode.
            mobile = Util.deleteZeroFromMobile(mobile);
            mVerifyCodeTask = new UserBL.GerVerifyCodeTask(mobile, mCCode);
            mVerifyCodeTask.setCallback(new MyVerifyCodeUserBLListner());
            mVerifyCodeTask.execute((Void)null);

        }
    }

    /**
     * Sends the sign-up request with a progress dialog, but only if none is running and
     * valifyInput passes. The callback closes the dialog on failure or cancel.
     */
    private void attemptSignup() {
        if (mSignupTask == null && valifyInput()) {
            progressDialog = DialogUtil.showDialogProgress(this);

            // Store values at the time of the sign up attempt.
            String mobile = mMobileView.getText().toString().trim();
            String password = mPasswordView.getText().toString().trim();
            String verifycode = mVerifyCode.getText().toString().trim();

            // The number is stored as typed, together with mCCode, before deleteZeroFromMobile.
            // The task receives the normalized number.
            CurrentUser.rememberMe(mobile, mCCode);
            mobile = Util.deleteZeroFromMobile(mobile);

            mSignupTask = new UserBL.UserSignupTask(mobile, password, verifycode, mCCode);
            mSignupTask.setCallback(new MySignupUserBLListner());
            mSignupTask.execute((Void)null);

        }
    }

    /**
     * Validates only the mobile field, which is all a code request needs. It clears the old error
     * first and focuses the mobile field on failure.
     */
    private boolean valifyInputWhenGetCode(){
        boolean valifyOK = true;
        View focusView = null;

        // Reset errors.
        errMsg = "";
        showErrMsg(errMsg);

        String mobile = mMobileView.getText().toString().trim();
        mobile = Util.deleteZeroFromMobile(mobile);
        // Check for a valid mobile number.
        if (TextUtils.isEmpty(mobile)) {
            errMsg = getString(R.string.error_field_required);
            showErrMsg(errMsg);
            focusView = mMobileView;
            valifyOK = false;
        } else if (!Util.isMobileValid(mobile)) {
            errMsg = getString(R.string.error_invalid_mobile);
            showErrMsg(errMsg);
            focusView = mMobileView;
            valifyOK = false;
        }

        if (!valifyOK) {
            // Both failing branches set focusView, so it is never null here.
            focusView.requestFocus();
        }

        return valifyOK;
    }

    /**
     * Checks the password, then the code, then the mobile, and runs every check. Later failures
     * overwrite the message and focus, so the mobile error wins over the others. Example: a short
     * code and a blank mobile show only the required-field message, with the mobile field focused.
     */
    private boolean valifyInput(){
        boolean valifyOK = true;
        View focusView = null;

        // Reset errors.
        errMsg = "";
        showErrMsg(errMsg);

        String mobile = mMobileView.getText().toString().trim();
        mobile = Util.deleteZeroFromMobile(mobile);
        String password = mPasswordView.getText().toString().trim();
        String password2 = mPasswordView2.getText().toString().trim();
        String verifycode = mVerifyCode.getText().toString().trim();


        // Check for a valid password and that both entries match.
        if (TextUtils.isEmpty(password) || !Util.isPasswordValid(password)) {
            errMsg = getString(R.string.error_invalid_password);
            showErrMsg(errMsg);
            focusView = mPasswordView;
            valifyOK = false;
        } else if (! password.trim().equals(password2.trim() ) ) {
            errMsg = getString(R.string.error_isnotsame_password);
            showErrMsg(errMsg);
            focusView = mPasswordView;
            valifyOK = false;
        }

        // Check for a valid verify code.
        if (TextUtils.isEmpty(verifycode)) {
            errMsg = getString(R.string.error_field_required);
            showErrMsg(errMsg);
            focusView = mVerifyCode;
            valifyOK = false;
        } else if (!Util.isVerifycodeValid(verifycode)) {
            errMsg = getString(R.string.error_invalid_verifycode);
            showErrMsg(errMsg);
            focusView = mVerifyCode;
            valifyOK = false;
        }

        // Check for a valid mobile number.
        if (TextUtils.isEmpty(mobile)) {
            errMsg = getString(R.string.error_field_required);
            showErrMsg(errMsg);
            focusView = mMobileView;
            valifyOK = false;
        } else if (!Util.isMobileValid(mobile)) {
            errMsg = getString(R.string.error_invalid_mobile);
            showErrMsg(errMsg);
            focusView = mMobileView;
            valifyOK = false;
        }

        if (!valifyOK) {
            focusView.requestFocus();
        }

        return valifyOK;
    }
    //endregion User Methods

    //region MySignupUserBLListner
    /** Callback for the asynchronous sign up task.
     * */
    class MySignupUserBLListner implements JTCallbackListener{

        @Override
        public void onFinish(JTResponse response) {

            // Cleared first so the user can retry after any result.
            mSignupTask = null;
            errMsg = "";
            if (response.success) {
                Toast.makeText(getBaseContext(), getString(R.string.success_sign_up), Toast.LENGTH_SHORT).show();
                // On success a toast is shown and the screen closes. The code returns to no other
                // screen here.
                finish();

            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The generic failure text is set first, then replaced for code 10002, compared
                // case-insensitively. The debug suffix is appended after either.
                errMsg = getString(R.string.error_sign_up);
                // 10002: the mobile number is already registered
                if (response.code.equalsIgnoreCase("10002")) {
                    errMsg = getString(R.string.error_sign_up_10002);
                }
                if(GalaxyApplication.isDebug) {
                    errMsg += " [" + response.code + "]" + response.msg;
                }
                showErrMsg(errMsg);
                mMobileView.requestFocus();
            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            // Cancellation frees the guard and closes the dialog without showing an error.
            mSignupTask = null;

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

    }
    //endregion

    //region MyVerifyCodeUserBLListner
    /** Callback for the asynchronous get verify code task.
     * */
    class MyVerifyCodeUserBLListner implements JTCallbackListener {

        @Override
        public void onFinish(JTResponse response) {
            // Cleared before anything else, so another code can be requested whether this one
            // succeeded or not.
            mVerifyCodeTask = null;

            errMsg = "";
            if (response.success) {
                // Reads "verifycode" from the response data, with 0 as the default. The value
                // reaches the input only in debug builds.
                int code = Util.getInt(response.data, "verifycode", 0);
                Util.getBoolean(response.data, "isInternational", false);
                Util.getString(response.data, "server.name", "");
                if(GalaxyApplication.isDebug) {
                    mVerifyCode.setText("" + code);
                }

                mVerifyCode.requestFocus();
            } else {
                // On failure the countdown is cut short by calling the timer's onFinish directly,
                // then the error is shown.
                vcTimer.onFinish();

                errMsg = getString(R.string.error_send_verifycode);
                if(GalaxyApplication.isDebug) {
                    errMsg += " [" + response.code + "]" + response.msg;
                }
                showErrMsg(errMsg);
                mMobileView.requestFocus();
            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            mVerifyCodeTask = null;
            vcTimer.onFinish();
            // Unlike the reset screen's version, a cancelled code request also returns focus to
            // the mobile field.
            mMobileView.requestFocus();
        }

    }
    //endregion

}
