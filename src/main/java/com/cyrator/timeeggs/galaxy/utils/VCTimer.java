/*
 * Countdown for a verification-code button. On each tick it disables the button and shows the wait
 * text with the whole seconds left. onFinish sets the action_verifycode label and enables the
 * button again.
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.os.CountDownTimer;
import android.widget.Button;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;

public class VCTimer extends CountDownTimer {
	private Button mView;

	public VCTimer(Button aView, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		mView = aView;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		if (mView != null) {
			mView.setEnabled(false);

			mView.setText(GalaxyApplication.getContext().getString(
					R.string.action_verifycode_wait)
					+ " " + millisUntilFinished / 1000 + "s");
		}
	}

	@Override
	public void onFinish() {
		if (mView != null) {
			mView.setText(GalaxyApplication.getContext()
					.getString(R.string.action_verifycode));
			mView.setEnabled(true);
		}
	}

}
