/*
 * Helpers for activities: screen size lookups, builders for alert, date/time and progress dialogs,
 * tinting of toolbar and image buttons, red-dot menu action views, and an alert that closes the
 * activity. Dialogs are built with the calling activity, but button labels and tint colours are
 * read through GalaxyApplication.getContext(), so that context must be ready before any helper
 * runs. Most dialog helpers show the dialog at once and return it so the caller can dismiss it.
 * Listeners passed in run from the dialog's buttons.
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.airbnb.lottie.LottieAnimationView;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;

import java.util.Date;

/**
 * 弹出窗口的工具
 */

public class DialogUtil {


    /** 获取屏幕宽度 */
    public static int getScreenWidth(Activity activity, float aPercentage) {
        // Scales the full pixel width by the fraction and truncates toward zero: 1080 × 0.33 =
        // 356.4 gives 356.
        int tmpWidth = getScreenWidth(activity);
        return Float.valueOf(tmpWidth * aPercentage).intValue();
    }

    public static int getScreenWidth(Activity activity) {
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Metrics come from the default display, not from this activity's window or views.
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return  outMetrics.widthPixels;
    }
    /** 获取屏幕高度 */
    public static int getScreenHeight(Activity activity, float aPercentage) {
        // Same truncation as the width variant: 1920 × 0.5 gives 960.
        int tmpHeight = getScreenHeight(activity);
        return Float.valueOf(tmpHeight * aPercentage).intValue();
    }
    public static int getScreenHeight(Activity activity) {

        WindowManager wm = activity.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.heightPixels;
    }

    /** 弹出放弃提示 */
    public static AlertDialog showDiscardAlert(Activity activity, String aTitle, String aMsg, DialogInterface.OnClickListener btnPostive, DialogInterface.OnClickListener btnNegative) {
        AlertDialog.Builder build = new AlertDialog.Builder(activity);
        build.setTitle(aTitle);
        build.setMessage(aMsg);
        // Back can cancel the dialog without running either listener. The discard button gets
        // btnPostive and the cancel button gets btnNegative.
        build.setCancelable(true);
        build.setPositiveButton(GalaxyApplication.getContext().getString(R.string.action_discard), btnPostive);
        build.setNegativeButton(GalaxyApplication.getContext().getString(R.string.action_cancel), btnNegative );
        // show() both creates and displays the dialog, so the returned dialog is already on screen
        // for the caller to dismiss.
        AlertDialog ddlg = build.show();
        return ddlg;
    }

    /** 弹出消息 */
    public static AlertDialog showMessageAlert(Activity activity, String aTitle, String aMsg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(aTitle);
        builder.setMessage(aMsg);
        // A null listener still lets the OK button dismiss the dialog.
        builder.setPositiveButton(GalaxyApplication.getContext().getString(R.string.action_ok), null);

        AlertDialog dlg = builder.show();
        return  dlg;
    }

    /** 弹出消息 */
    public static AlertDialog showMessageAlert(Activity activity, String aTitle, String aMsg, DialogInterface.OnClickListener btnPostive) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(aTitle);
        builder.setMessage(aMsg);
        // Same as above, but btnPostive runs when OK is pressed; cancelling with back skips it.
        builder.setPositiveButton(GalaxyApplication.getContext().getString(R.string.action_ok), btnPostive);

        AlertDialog dlg = builder.show();
        return  dlg;
    }

    /** 弹出消息 */
    public static AlertDialog showAlert(Activity activity, String aTitle, String aMsg, DialogInterface.OnClickListener btnPostive, DialogInterface.OnClickListener btnNegative) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(aTitle);
        builder.setMessage(aMsg);

        // The OK and cancel labels are fixed; either listener may be null, and the button then
        // just dismisses the dialog.
        builder.setPositiveButton(GalaxyApplication.getContext().getString(R.string.action_ok), btnPostive);
        builder.setNegativeButton(GalaxyApplication.getContext().getString(R.string.action_cancel), btnNegative );
        AlertDialog dlg = builder.show();
        return  dlg;
    }

    /** 弹出日期输入框 */
    public static void showDatepicker(final Activity activity, final TextView aTegDate) {
        // No callback runs after the date is written.
        showDatepicker(activity, aTegDate, null);
    }

    /** 弹出日期输入框；onOk（可以为空）在日期写回 aTegDate 之后调用 */
    public static void showDatepicker(final Activity activity, final TextView aTegDate, final DialogInterface.OnClickListener onOk) {
        final TextView mTegDate = aTegDate;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.datedialog_layout, null);
        final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datePicker);
        final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timePicker);

        String strOldDate = aTegDate.getText().toString().trim();
        // A blank field starts the pickers at DateUtil.getToday(); otherwise the existing text
        // must be something DateUtil.getDate can turn into a Date.
        if (TextUtils.isEmpty(strOldDate)) {
            strOldDate = DateUtil.getToday();
        }

        Date oldDate = DateUtil.getDate(strOldDate);
        // java.util.Date counts years from 1900 and months from 0, which matches DatePicker's
        // 0-based month, so only the year needs adjusting.
        int year = oldDate.getYear() + 1900;
        int monthOfYear = oldDate.getMonth();
        int dayOfMonth = oldDate.getDate();

        int hour = oldDate.getHours();
        int minute = oldDate.getMinutes();

        datePicker.init(year, monthOfYear, dayOfMonth, null);
        // The time picker starts hidden and appears only on API 23 and above, where
        // setHour/setMinute and getHour/getMinute exist. On older versions the written result
        // always carries 00:00.
        timePicker.setVisibility(View.GONE);
        timePicker.setIs24HourView(true);
        if (Build.VERSION.SDK_INT >= 23) {
            timePicker.setVisibility(View.VISIBLE);
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }

        builder.setView(layout);

        builder.setPositiveButton(GalaxyApplication.getContext().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // DatePicker months are 0-based. The month and day are padded to two digits, as
                // the hour and minute below, so the text reads "yyyy-MM-dd HH:mm".
                int mm = datePicker.getMonth() + 1;
                int yy = datePicker.getYear();
                int dd = datePicker.getDayOfMonth();
                String strDay = yy + (mm < 10 ? "-0" : "-") + mm + (dd < 10 ? "-0" : "-") + dd;
                // The date at 00:00 is written first. On API 23+ it is overwritten below with the
                // picked time: hour 9 and minute 7 give "09:07".
                String strDate = strDay + " 00:00";
                mTegDate.setText(strDate);
                if (Build.VERSION.SDK_INT >= 23) {


                    int hh = timePicker.getHour();
                    String strHour = hh + "";
                    if (hh < 10) {
                        strHour = "0" + hh;
                    }

                    int m = timePicker.getMinute();
                    String strMinute = m + "";
                    if (m < 10) {
                        strMinute = "0" + m;
                    }

                    strDate = strDay + " " + strHour + ":" + strMinute;
                    mTegDate.setText(strDate);
                }
                if (onOk != null) {
                    onOk.onClick(dialogInterface, i);
                }
            }
        });

        // Cancel only closes the dialog; the text view and onOk are left untouched.
        builder.setNegativeButton(GalaxyApplication.getContext().getString(R.string.action_cancel), null);

        builder.show();
    }

    /** 弹出进度条对话框 */
    public static AlertDialog showDialogProgress(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View pv = inflater.inflate(R.layout.simpleprogress,null);
        View pg = pv.findViewById(R.id.simple_progress);
        // The progress view is forced visible whatever the layout sets. The dialog cannot be
        // cancelled by back or an outside touch, so the caller must keep the returned dialog and
        // dismiss it.
        pg.setVisibility(View.VISIBLE);
        builder.setView(pv);
        String strMessage = activity.getString(R.string.message_processing);
        builder.setTitle(strMessage);
        builder.setIcon(R.drawable.logo);
        builder.setCancelable(false);
        AlertDialog dlg = builder.show();
        return dlg;
    }

    /** 判断点击了我的*/
    public static boolean isClickedInMe(View aView, MotionEvent event) {
        boolean ret = false;
        if (aView != null) {
            int location[] = {0,0};
            // Bounds come from the view's position in its window and are exclusive. A 50×40 view
            // at (100,200) matches only 100 < x < 150 and 200 < y < 240, so a point on an edge
            // returns false. A null view returns false.
            aView.getLocationInWindow(location);

            int top = location[1];
            int left = location[0];

            int buttom = top + aView.getHeight();
            int right = left + aView.getWidth();

            Log.d("", "view size: top:" + top + ";buttom:" + buttom + ";left:" + left + ";right:" + right + ".");

            if ((event.getX() > left) && (event.getX() < right)) {
                if ((event.getY() > top) && (event.getY() < buttom)) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /** 设置按钮是否可用，并显示对应的颜色 */
    public static void enableImageButton(ImageButton imageButton, boolean isSelected) {

        if (imageButton != null) {

            // The tint and the enabled/clickable state follow the same flag, so a greyed button
            // also ignores taps.
            if (isSelected) {
                ColorStateList csList = ColorStateList.valueOf(ContextCompat.getColor(GalaxyApplication.getContext(), R.color.colorBtnSelected));
                imageButton.setImageTintList(csList);
            } else {
                ColorStateList csList = ColorStateList.valueOf(ContextCompat.getColor(GalaxyApplication.getContext(), R.color.colorBtnUnDisabled));
                imageButton.setImageTintList(csList);
            }
            imageButton.setEnabled(isSelected);
            imageButton.setClickable(isSelected);
        }
    }

    /**
     * 显示工具栏按钮的颜色
     *
     * @param imageView
     * @param isSelected
     */
    public static void showToolbarButton(ImageView imageView, boolean isSelected) {
        if (imageView != null) {

            // Toolbar icons use their own selected colour; unselected uses the same unfocused
            // colour as the other image helpers.
            if (isSelected) {
                ColorStateList csList = ColorStateList.valueOf(ContextCompat.getColor(GalaxyApplication.getContext(), R.color.colorBtnSelectedToolbar));
                imageView.setImageTintList(csList);
            } else {
                ColorStateList csList = ColorStateList.valueOf(ContextCompat.getColor(GalaxyApplication.getContext(), R.color.colorBtnUnFocused));
                imageView.setImageTintList(csList);
            }
        }
    }

    /**
     * 显示按钮的颜色
     *
     * @param imageView
     * @param isSelected
     */
    public static void showImageButton(ImageView imageView, boolean isSelected) {
        // Delegates with the default selected and unfocused colours. A reference typed as
        // ImageButton picks the ImageButton overload below instead, which applies the same two
        // colours.
        showImageButton(imageView, isSelected, R.color.colorBtnSelected, R.color.colorBtnUnFocused);
    }

    /** 显示按钮的颜色，选中与未选中的颜色由调用者给出 */
    public static void showImageButton(ImageView imageView, boolean isSelected, int selColorRes, int unselColorRes) {
        // selColorRes and unselColorRes are colour resource ids resolved against the application
        // context; a null view is ignored.
        if (imageView != null) {

            if (isSelected) {
                ColorStateList csList = ColorStateList.valueOf(ContextCompat.getColor(GalaxyApplication.getContext(), selColorRes));
                imageView.setImageTintList(csList);
            } else {
                ColorStateList csList = ColorStateList.valueOf(ContextCompat.getColor(GalaxyApplication.getContext(), unselColorRes));
                imageView.setImageTintList(csList);
            }
        }
    }

    /**
     * 按钮的颜色为Disabled情况
     *
     * @param imageButton
     */
    public static void showImageButtonDisabled(ImageButton imageButton) {
        if (imageButton != null) {
            // Only the tint changes; enabled and clickable state stay as they are, unlike
            // enableImageButton with false.
            ColorStateList csList = ColorStateList.valueOf(ContextCompat.getColor(GalaxyApplication.getContext(), R.color.colorBtnUnDisabled));
            imageButton.setImageTintList(csList);
        }
    }

    /**
     * 显示按钮的颜色
     *
     * @param imageButton
     * @param isSelected
     */
    public static void showImageButton(ImageButton imageButton, boolean isSelected) {
        if (imageButton != null) {

            if (isSelected) {
                ColorStateList csList = ColorStateList.valueOf(ContextCompat.getColor(GalaxyApplication.getContext(), R.color.colorBtnSelected));
                imageButton.setImageTintList(csList);
            } else {
                ColorStateList csList = ColorStateList.valueOf(ContextCompat.getColor(GalaxyApplication.getContext(), R.color.colorBtnUnFocused));
                imageButton.setImageTintList(csList);
            }
        }
    }

    /** 对图片进行渐变隐藏 */
    private static void hiddenView(final View view, int seconds) {
        // Negative seconds or a null view do nothing, and 0 fades at once. The view is made
        // visible first so the fade can be seen, then set GONE at the end. Alpha stays at 0, so
        // showing the view again later also needs its alpha restored.
        if ((view != null) && (seconds >= 0)) {
            int shortAnimTime = seconds * 1000;

            view.setVisibility(View.VISIBLE);
            view.animate().setDuration(shortAnimTime).alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /** 工具栏按钮改用动画图标（rawRes 为 Lottie 动画）加红点的视图，点击交给 listener */
    public static void doActionViewInit_reddot(MenuItem item, int rawRes, View.OnClickListener listener) {
        if (item == null) return;
        // Clicks on a menu item with an action view reach that view and not the menu callback, so
        // the listener is attached to the view here. The layout must contain the Lottie view
        // actionview_animation, which starts playing at once.
        item.setActionView(R.layout.actionview_reddot);
        View actionView = item.getActionView();
        LottieAnimationView animationView = (LottieAnimationView) actionView.findViewById(R.id.actionview_animation);
        animationView.setAnimation(rawRes);
        animationView.playAnimation();
        actionView.setOnClickListener(listener);
    }

    /** 显示或隐藏工具栏按钮上的红点 */
    public static void doActionViewUpdate_reddot(MenuItem item, boolean isShowDot) {
        // Does nothing until doActionViewInit_reddot has set the action view, and skips a layout
        // that has no dot.
        if (item == null || item.getActionView() == null) return;
        View dot = item.getActionView().findViewById(R.id.actionview_reddot);
        if (dot != null) {
            dot.setVisibility(isShowDot ? View.VISIBLE : View.GONE);
        }
    }

    public static void nonexistTEG(final Activity activity) {
        // OK finishes the activity. Dismissing the alert with back leaves the activity open,
        // because showMessageAlert keeps the builder's default cancelable setting.
        showMessageAlert(activity
                , GalaxyApplication.getContext().getString(R.string.message_nonexitteg_title)
                , GalaxyApplication.getContext().getString(R.string.message_nonexitteg_desc)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
    }
}
