package com.cyrator.timeeggs.galaxy.user.base;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.countrycode.Country;

public abstract class absUserActivity extends absBaseActivity {

	protected Button mBtnCountrycode;
	protected String mFlag = "";
	
	protected int mCCode = 86;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only positive codes are saved. On restore, 0 means the key was absent, so the current
		// value stays and 86 remains the default.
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
		
		// Set in onResume so a code from onActivityResult or restored state shows, e.g. "+86".
		if(mBtnCountrycode != null) mBtnCountrycode.setText("+" + mCCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled picks or a missing intent leave mCCode and mFlag as they were.
		if (resultCode == RESULT_CANCELED || data == null) return;
		
		switch (requestCode) {	
			
			// result of the country code picker
			case 310:{
				Country aCountry=(Country) data.getSerializableExtra("Country");
				mCCode = aCountry.getCountryCode();
				mFlag = aCountry.getFlag();
			}
			break;
			
		}
	}
	
	
}
