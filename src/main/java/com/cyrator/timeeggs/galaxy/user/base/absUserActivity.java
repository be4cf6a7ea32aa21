/*
 * Base for user screens that pick a phone country code. The chosen code is saved and restored with
 * the instance state, replaced by the country picker's result (request 310), and shown on an
 * optional button each time the screen resumes. The error helpers put messages under the mobile or
 * verify-code input layouts, or into the error message box when no layout is set.
 */
package com.cyrator.timeeggs.galaxy.user.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.widget.Button;

import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.countrycode.Country;

public abstract class absUserActivity extends absBaseActivity {

	protected Button mBtnCountrycode;
	protected String mFlag = "";
	
	/**
	 * Defaults to 86. Only values of 1 or more are saved, and only positive restored values
	 * replace it, so a missing key (read as 0) keeps the default.
	 */
	protected int mCCode = 86;
	
	// 手机号和验证码输入框的外层（可以为空），由子类在 onCreate 中取得
	protected TextInputLayout mViewMobile;
	protected TextInputLayout mViewVerifyCode;
	
	// 在输入框下显示错误；没有输入框时显示在错误消息框
	protected void doSetInputError(TextInputLayout view, String error) {
		if (view != null) {
			view.setError(error);
		} else {
			showErrMsg(error);
		}
	}
	
	protected void doClearInputError() {
		if (mViewMobile != null) mViewMobile.setError(null);
		if (mViewVerifyCode != null) mViewVerifyCode.setError(null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(mCCode>=1){
			outState.putInt("ccode", mCCode);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		int ccode = savedInstanceState.getInt("ccode", 0);
		if(ccode>0){
			mCCode = ccode;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Android delivers onActivityResult before onResume when returning from the picker, so a
		// newly picked code shows here with its "+" prefix, e.g. 86 becomes "+86".
		if(mBtnCountrycode != null) mBtnCountrycode.setText("+" + mCCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled pick or a missing Intent leaves the current code and flag unchanged.
		if (resultCode == RESULT_CANCELED || data == null) return;
		
		switch (requestCode) {	
			
			// result of the country code picker
			case 310:{
				// The picker returns a serialized Country under the extra "Country"; its code and
				// flag replace the current ones.
				Country aCountry=(Country) data.getSerializableExtra("Country");
				mCCode = aCountry.getCountryCode();
				mFlag = aCountry.getFlag();
			}
			break;
			
		}
	}
	
	
}
