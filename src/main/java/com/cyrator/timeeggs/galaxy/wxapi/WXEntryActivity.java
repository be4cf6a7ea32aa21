/*
 * Drives WeChat sign-in and account binding: WeChat results arrive through handleIntent into
 * onResp, where a share result simply closes the screen and a successful auth code starts a server
 * login task. The login reply either logs the user in and opens the home screen, or shows a
 * mobile-number form so the WeChat profile can be bound to a phone number with a verify code.
 * Three background tasks (login, bind, verify code) are each held in a field that stays non-null
 * while a request is in flight, so it doubles as a re-entry guard. Callbacks clear those fields
 * and the shared progress dialog, and onDestroy cancels whatever is still pending.
 */
package com.cyrator.timeeggs.galaxy.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.AppIntentService;
import com.cyrator.timeeggs.galaxy.countrycode.Country;
import com.cyrator.timeeggs.galaxy.home.HomeActivity;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.user.CountrycodeActivity;
import com.cyrator.timeeggs.galaxy.user.TermServiceActivity;
import com.cyrator.timeeggs.galaxy.user.base.absUserActivity;
import com.cyrator.timeeggs.galaxy.user.bl.UserBL;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;
import com.cyrator.timeeggs.galaxy.utils.VCTimer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

/**
 * Error text, progress dialog, country code and the mobile and verify-code input views are used
 * here but not declared, so they come from absUserActivity.
 */
public class WXEntryActivity extends absUserActivity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";

    /**
     * Set once in onCreate by WechatAPI.registerApp and used to dispatch every incoming intent,
     * including those delivered later to onNewIntent.
     */
    private IWXAPI api;

    private Button mBtnTryagain;
    private Button mBtnBindWechat;

    private EditText mInputMobile;
    private EditText mInputVerifyCode;
    private Button mBtnVerifyCode;
    private CheckBox mBtnAgree;

    /**
     * Non-null only between task creation and its callback, which resets it to null; attemptBind
     * returns early while it is set, so repeated taps send one request.
     */
    private UserBL.UserBindWechatTask mUserBindWechatTask = null;
    private UserBL.GerVerifyCodeTask mVerifyCodeTask = null;
    /**
     * Created on each verify-code request and reset through onFinish when that request fails or is
     * cancelled.
     */
    private VCTimer vcTimer = null;

    private ActionBar mActionBar;

    private View mFormBind;

    private ImageView mImageWechatImag;

    /**
     * The four profile values start empty and are filled only when the login reply carries code
     * 10300 or 10400; attemptBind sends them unchanged to the bind task.
     */
    private String mHeadimgurl = "";
    private String mUnionid = "";
    private String mOpenid = "";
    private String mNickname = "";

    private UserBL.UserLoginByWeChatTask mLoginByWeChatTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate: ");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);

        // Must run before handleIntent below, because that call needs the registered api to
        // deliver onResp.
        api = WechatAPI.registerApp(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        _setPageTitle(getString(R.string.title_activity_wxentry));


        mImageWechatImag = (ImageView) findViewById(R.id.imageView_wx_logo);

        // Starts with an empty error so no stale message shows before WeChat answers.
        mErrorMsgView = (TextView) findViewById(R.id.errmsg);
        errMsg = "";
        showErrMsg(errMsg);


        // Hidden until a failed login reply shows it; tapping it starts WeChat authorization again
        // through WechatAPI.
        mBtnTryagain = (Button) findViewById(R.id.btn_tryagain);
        mBtnTryagain.setVisibility(View.GONE);
        mBtnTryagain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WechatAPI.loginByWechat();
            }
        });

        // Both the bind form and its submit button stay hidden until the login reply calls for
        // binding.
        mFormBind = findViewById(R.id.mobile_bind_form);
        mFormBind.setVisibility(View.GONE);

        mBtnBindWechat = (Button) findViewById(R.id.btn_bindwechat);
        mBtnBindWechat.setVisibility(View.GONE);
        mBtnBindWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptBind();
            }
        });

        mInputMobile = (EditText) findViewById(R.id.mobile);
        mInputVerifyCode = (EditText) findViewById(R.id.verifycode);
        mViewMobile = (TextInputLayout) findViewById(R.id.mobile_input_layout);
        mViewVerifyCode = (TextInputLayout) findViewById(R.id.verifycode_input_layout);

        mBtnVerifyCode = (Button) findViewById(R.id.verfitycode_button);
        mBtnVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptGetVerifyCode();
            }
        });

        mBtnAgree = (CheckBox) findViewById(R.id.agree_button);
        // Keeps the bind button's enabled state equal to the agreement checkbox on every click, so
        // binding cannot be submitted without agreement once the box has been toggled.
        mBtnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtnBindWechat.setEnabled(mBtnAgree.isChecked());
            }
        });

        mBtnCountrycode = (Button) findViewById(R.id.countrycode_button);
        mBtnCountrycode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the current country code is filled in; the other Country fields are left
                // empty.
                Country c = new Country("", "", mCCode, "");
                CountrycodeActivity.startActivity(WXEntryActivity.this, c);
            }
        });

        // Prefills the country code and mobile from CurrentUser so a returning user need not
        // retype them.
        mCCode = CurrentUser.mobilecode ;
        mBtnCountrycode.setText("+" + mCCode);
        mInputMobile.setText(CurrentUser.mobile);


        Button btnSingupAggrement = (Button) findViewById(R.id.signup_agreement);
        btnSingupAggrement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermServiceActivity.startActivity(WXEntryActivity.this);
            }
        });


        // Any exception from handleIntent is only printed, so the screen stays up with all panels
        // hidden instead of crashing.
        try {
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, and handleIntent runs the same
        // onReq/onResp dispatch as onCreate.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat are only logged; no reply is sent.
        Log.d(TAG, "onReq: " + baseReq.toString());
    }

    @Override
    public void onResp(BaseResp baseResp) {

        Log.d(TAG, "onResp: " + baseResp.toString());

        // A share result needs no UI here, so the activity closes straight away.
        if (baseResp instanceof SendMessageToWX.Resp) {
            Log.d(TAG, "[分享至微信后返回]onResp: back from wechat & finish()");
            finish();
        } else if (baseResp instanceof SendAuth.Resp) {

            // Every panel is hidden before the auth outcome is handled; only a later login reply
            // makes any of them visible again.
            mBtnBindWechat.setVisibility(View.GONE);
            mBtnTryagain.setVisibility(View.GONE);
            mFormBind.setVisibility(View.GONE);

            final SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            final String code = resp.code;

            String result = "";
            // Only ERR_OK goes on to the server login; denied, cancelled, unsupported and other
            // codes are just logged, leaving the screen with every panel hidden.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    result = "用户同意";
                    toLoginByWeChat(code);
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    result = "用户拒绝授权";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = "用户取消";
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    result = "不支持";
                    break;
                default:
                    result = "其他";
                    break;
            }

            Log.d(TAG, "[微信登陆授权后返回]onResp:result: " + result + "code:" + resp.code);
        } else {
            Log.d(TAG, "onResp: return");
        }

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
    protected void onDestroy() {

        // Pending tasks are cancelled before super.onDestroy so their work is stopped once the
        // activity is gone.
        if (mLoginByWeChatTask != null && !mLoginByWeChatTask.isCancelled()) {
            mLoginByWeChatTask.cancel(true);
        }

        if (mUserBindWechatTask != null && !mUserBindWechatTask.isCancelled()) {
            mUserBindWechatTask.cancel(true);
        }
        if (mVerifyCodeTask != null && !mVerifyCodeTask.isCancelled()) {
            mVerifyCodeTask.cancel(true);
        }
        if (vcTimer != null) {
            vcTimer.cancel();
        }

        super.onDestroy();
    }


    private void toLoginByWeChat(String code) {

        // The dialog is stored in the shared field so MyLoginByWechatListner can dismiss it in
        // either onFinish or onCancelled.
        progressDialog = DialogUtil.showDialogProgress(WXEntryActivity.this);
        mLoginByWeChatTask = new UserBL.UserLoginByWeChatTask(code);
        mLoginByWeChatTask.setCallback(new MyLoginByWechatListner());
        mLoginByWeChatTask.execute((Void) null);
    }



    /**
     * Reads the server user object with defaults (user_id 0, empty strings), logs in CurrentUser,
     * then opens the home screen; callers finish this activity afterwards. A null object does
     * nothing, not even navigation.
     */
    private void _doLogin(JSONObject jo) {
        if (jo == null) {
            return;
        }
        int userIDInServer = Util.getInt(jo, "user_id", 0);
        String userNanme = Util.getString(jo, "username", "");
        String imgurl = Util.getString(jo, "img_url", "");
        String token = Util.getString(jo, "auth_key", "");

        CurrentUser.login(userIDInServer, userNanme, imgurl, token);

        // set deviceid
        if (CurrentUser.isLogin()) {
            // The device id is sent only when CurrentUser reports a login, using the same user id
            // and token that were just stored.
            String deviceId = CurrentUser.getDeviceID();
            AppIntentService.startActionSetDeviceID(this, deviceId, userIDInServer, token);
        }

        HomeActivity.startActivity(this);
    }


    /**
     * Handles the server reply to the WeChat auth code and picks one of three outcomes from the
     * reply code.
     */
    class MyLoginByWechatListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse resp) {
            mLoginByWeChatTask = null;
            errMsg = "";
            // 对话框结束
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The session is always cleared first, so only the code 10200 path leaves a logged-in
            // user, through _doLogin.
            CurrentUser.logout();

            if (resp.success && resp.data != null) {
                JSONObject jo;
                // Codes 10300 and 10400 keep the activity open: the WeChat profile is saved for
                // binding and the form, bind button and bind title are shown with errors cleared.
                if (resp.code.equals("10300") || resp.code.equals("10400")) {
                    jo = Util.getJSONObject(resp.data, "userinfo");
                    if (jo != null) {
                        Log.d(TAG, "onFinish: userinfo:" + jo.toString());
                        mHeadimgurl = Util.getString(jo, "headimgurl", "");
                        mUnionid = Util.getString(jo, "unionid", "");
                        mOpenid = Util.getString(jo, "openid", "");
                        mNickname = Util.getString(jo, "nickname", "");
                    }

                    showErrMsg("");
                    doClearInputError();
                    mBtnTryagain.setVisibility(View.GONE);
                    mBtnBindWechat.setVisibility(View.VISIBLE);
                    mFormBind.setVisibility(View.VISIBLE);
                    _setPageTitle(getString(R.string.title_activity_wxentry_bindmobile));
                } else if (resp.code.equals("10200")) { // 已绑定
                    // The reply data itself holds the user fields read by _doLogin, which logs in
                    // and opens home before this activity closes.
                    _doLogin(resp.data);
                    finish();
                } else { // other action
                    // Any other successful code closes the activity with the session still
                    // cleared.
                    finish();
                }

            } else {
                // 微信登录失败
                errMsg = getString(R.string.error_auth_wechat);
                // Debug builds append the server code and message to the user-facing error.
                if ( GalaxyApplication.isDebug)
                    errMsg += " [" + resp.code + "]" + resp.msg;
                showErrMsg(errMsg);
                mBtnTryagain.setVisibility(View.VISIBLE);
                mBtnBindWechat.setVisibility(View.GONE);
                mFormBind.setVisibility(View.GONE);
                // Restores the default title in case an earlier reply switched it to the bind
                // title.
                _setPageTitle(getString(R.string.title_activity_wxentry));
                CurrentUser.logout();
            }
        }

        @Override
        public void onCancelled(JTResponse resp) {
            mLoginByWeChatTask = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // A cancelled login also leaves no session behind.
            CurrentUser.logout();
        }
    }


    /**
     * The action bar can be null, so the title is set only when one exists; the up arrow is
     * enabled on every call.
     */
    private void _setPageTitle(String title) {
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(title);
        }
    }



    /**
     * Attempts to bind the WeChat account to the mobile specified by the form.
     * If there are form errors (invalid mobile, missing fields, etc.), the
     * errors are presented and no actual bind attempt is made.
     */
    private void attemptBind() {
        // Returns at once while a bind request is in flight.
        if (mUserBindWechatTask != null) {
            return;
        }

        // Check for a valid mobile address.
        if (valifyInput()) {

            // The bind callback dismisses the dialog on success, failure and cancel.
            progressDialog = DialogUtil.showDialogProgress(WXEntryActivity.this);

            String mobile = mInputMobile.getText().toString().trim();
            String vc = mInputVerifyCode.getText().toString().trim();
            // The trimmed mobile is remembered before Util.deleteZeroFromMobile changes it, so the
            // stored value matches what the user typed.
            CurrentUser.rememberMe(mobile, mCCode);

            mobile = Util.deleteZeroFromMobile(mobile);
            mUserBindWechatTask = new UserBL.UserBindWechatTask(
                    mUnionid, mOpenid, mNickname, mHeadimgurl,
                    mobile, vc, mCCode
            );
            mUserBindWechatTask.setCallback(new MyBindWechatUserBLListner());
            mUserBindWechatTask.execute((Void) null);

        }
    }

    /**
     * Only one verify-code request at a time; the countdown starts before the request is sent.
     */
    private void attemptGetVerifyCode() {
        if (mVerifyCodeTask != null) {
            return;
        }

        // Check for a valid mobile address.
        if (valifyInputWhenGetCode()) {

            // The timer is given mBtnVerifyCode, a total of 120000 ms (1000 * 60 * 2) and a step
            // of 1000 ms.
            vcTimer = new VCTimer(mBtnVerifyCode, 1000 * 60 * 2, 1000);
            vcTimer.start();

            String mobile = mInputMobile.getText().toString().trim();
            mobile = Util.deleteZeroFromMobile(mobile);
            mVerifyCodeTask = new UserBL.GerVerifyCodeTask(mobile, mCCode);
            mVerifyCodeTask.setCallback(new MyVerifyCodeUserBLListner());

            mVerifyCodeTask.execute((Void) null);
        }
    }

    /**
     * Checks only the mobile, after trimming and Util.deleteZeroFromMobile; returns true when it
     * is non-empty and Util.isMobileValid accepts it, and clears earlier errors first.
     */
    private boolean valifyInputWhenGetCode() {
        boolean cancel = false;
        View focusView = null;

        errMsg = "";
        showErrMsg(errMsg);
        doClearInputError();

        // Check for a valid mobile address.
        String mobile = mInputMobile.getText().toString().trim();
        mobile = Util.deleteZeroFromMobile(mobile);
        // An empty mobile and an invalid mobile get different messages, but both mark the mobile
        // field and focus it.
        if (TextUtils.isEmpty(mobile)) {
            String error = getString(R.string.error_field_required);
            doSetInputError(mViewMobile, error);
            focusView = mInputMobile;
            cancel = true;
        } else if (!Util.isMobileValid(mobile)) {
            String error = getString(R.string.error_invalid_mobile);
            doSetInputError(mViewMobile, error);
            focusView = mInputMobile;
            cancel = true;
        }


        // focusView is always set whenever cancel is true, so requestFocus cannot hit null here.
        if (cancel) {
            // There was an error; focus the form field with an error.
            focusView.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Validates both mobile and verify code and marks every failing field, not just the first,
     * before returning false.
     */
    private boolean valifyInput() {
        boolean cancel = false;
        View focusView = null;

        errMsg = "";
        showErrMsg(errMsg);
        doClearInputError();

        // Check for a valid mobile address and verify code.
        String mobile = mInputMobile.getText().toString().trim();
        mobile = Util.deleteZeroFromMobile(mobile);
        String vc = mInputVerifyCode.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            String error = getString(R.string.error_field_required);
            doSetInputError(mViewMobile, error);
            focusView = mInputMobile;
            cancel = true;
        } else if (!Util.isMobileValid(mobile)) {
            String error = getString(R.string.error_invalid_mobile);
            doSetInputError(mViewMobile, error);
            focusView = mInputMobile;
            cancel = true;
        }
        // The verify-code check runs even when the mobile failed, so focus ends on the verify-code
        // field whenever both are wrong.
        if (TextUtils.isEmpty(vc)) {
            String error = getString(R.string.error_field_required);
            doSetInputError(mViewVerifyCode, error);
            focusView = mInputVerifyCode;
            cancel = true;
        } else if (!Util.isVerifycodeValid(vc)) {
            String error = getString(R.string.error_invalid_verifycode);
            doSetInputError(mViewVerifyCode, error);
            focusView = mInputVerifyCode;
            cancel = true;
        }


        if (cancel) {
            // There was an error; focus the last form field with an error.
            focusView.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Receives the verify-code reply; it resets mVerifyCodeTask first so another request can be
     * made.
     */
    class MyVerifyCodeUserBLListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse resp) {
            mVerifyCodeTask = null;
            errMsg = "";

            doClearInputError();

            if (resp.success) {
                // A missing code gives 0; debug builds copy it into the input so testing needs no
                // SMS.
                int pin = Util.getInt(resp.data, "verifycode", 0);
                if (GalaxyApplication.isDebug)
                    mInputVerifyCode.setText(pin + "");
                mInputVerifyCode.requestFocus();
            } else {

                // Ending the countdown early on failure lets the user ask for a new code at once;
                // vcTimer is never null here because it is created before the task.
                vcTimer.onFinish();

                String error = getString(R.string.error_send_verifycode);
                if ( GalaxyApplication.isDebug)
                    error += " [" + resp.code + "]" + resp.msg;

                doSetInputError(mViewMobile, error);
                mInputMobile.requestFocus();
            }
        }

        @Override
        public void onCancelled(JTResponse resp) {
            // Cancellation likewise ends the countdown and returns focus to the mobile field.
            mVerifyCodeTask = null;
            vcTimer.onFinish();
            mInputMobile.requestFocus();
        }
    }

    /**
     * Handles the bind reply: success logs in and closes, failure maps known server codes to field
     * errors.
     */
    class MyBindWechatUserBLListner implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse resp) {
            mUserBindWechatTask = null;
            errMsg = "";
            doClearInputError();

            // Success needs non-null data because _doLogin reads the user fields from it.
            if (resp.success && resp.data != null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                _doLogin(resp.data);
                WXEntryActivity.this.finish();
            } else {
                // 对话框结束
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                mInputMobile.requestFocus();

                String error = getString(R.string.error_bind_wechat);
                // 手机号已注册
                if (resp.code.equalsIgnoreCase("10502")) {
                    error = getString(R.string.error_bind_wechat_10502);
                    doSetInputError(mViewMobile, error);
                    mInputMobile.requestFocus();
                } else if (resp.code.equalsIgnoreCase("10007")) {
                    error = getString(R.string.error_code_10007);
                    doSetInputError(mViewVerifyCode, error);
                    mInputVerifyCode.requestFocus();
                } else if (resp.code.equalsIgnoreCase("10006")) {
                    error = getString(R.string.error_code_10006);
                    doSetInputError(mViewVerifyCode, error);
                    mInputVerifyCode.requestFocus();
                }
                // In debug builds the raw server code and message are appended to whichever
                // message was chosen.
                if (GalaxyApplication.isDebug)
                    error += " [" + resp.code + "]" + resp.msg;


                // This last call puts the composed message on the verify-code field for every
                // failure code, after any field-specific error set above.
                doSetInputError(mViewVerifyCode, error);

            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            // Cancelling only clears the guard and the dialog; the form and any errors stay as
            // they were.
            mUserBindWechatTask = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
}
