/*
 * Wraps a Dialog around the dialog_alert_custom layout and hands out its title, date, content,
 * image and two action views so callers can fill them and attach click handlers. The getters
 * return the fields that initView fills from the layout, so they yield null until initView has
 * run.
 */
package com.cyrator.timeeggs.galaxy.common.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;

public class JAlertDialog extends Dialog {
    private TextView mTvTitle;
    private TextView mTvSure;
    private TextView mTvCancel;
    private ImageView mIv;
    private TextView mTvDate;
    private TextView mTvContent;

    public JAlertDialog(@NonNull Context context) {
        super(context);
        initView();
    }

    /**
     * Sets the content view first, because findViewById can only find children after the layout
     * has been inflated into the dialog.
     */
    private void initView() {
        setContentView(R.layout.dialog_alert_custom);
        mTvTitle = (TextView) findViewById(R.id.dialog_tv_title);
        mTvDate = (TextView) findViewById(R.id.dialog_tv_date);
        mTvContent = (TextView) findViewById(R.id.dialog_tv_content);
        mIv = (ImageView) findViewById(R.id.dialog_iv);
        mTvSure = (TextView) findViewById(R.id.dialog_tv_sure);
        mTvCancel = (TextView) findViewById(R.id.dialog_tv_cancle);
    }

    public TextView getTvTitle() {
        return mTvTitle;
    }

    public TextView getTvSure() {
        return mTvSure;
    }

    public TextView getTvCancel() {
        return mTvCancel;
    }

    public ImageView getIv() {
        return mIv;
    }

    public TextView getTvDate() {
        return mTvDate;
    }

    public TextView getTvContent() {
        return mTvContent;
    }
}
