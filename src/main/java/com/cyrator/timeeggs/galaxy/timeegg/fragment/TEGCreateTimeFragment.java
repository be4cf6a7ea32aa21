/*
 * Edits the egg's time with a date picker and, on API 23 and above, a 24-hour time picker.
 * initTimeView first sets both pickers to the current time. onResume then overrides them with the
 * egg's existing formatted time. doFinishNext writes the picked values back as "year-month-day
 * HH:mm". Below API 23 the hour and minute are neither set nor read, so the stored time is always
 * 00:00.
 */
package com.cyrator.timeeggs.galaxy.timeegg.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;

import java.util.Date;

/**
 * Doc: 编辑时间的Fragment
 */
public class TEGCreateTimeFragment extends TegCreateBaseFragment {
    private static final String TAG = "TEGCreateMapFragment";
    private TimePicker mTimePicker;
    private DatePicker mDatePicker;
    private JTTimeegg mTimeegg;
    private boolean mEggTimeShown;

    public static TegCreateBaseFragment newInstance(JTTimeegg timeegg) {
        TegCreateBaseFragment childFragment = new TEGCreateTimeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("JTTimeegg", timeegg);
        childFragment.setArguments(bundle);
        return childFragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTimeegg = (JTTimeegg) getArguments().getSerializable("JTTimeegg");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.fragment_tegcreate_time, container, false);
        mContext = getActivity();
        initBtnClose();
        initTimeView();
        mEggTimeShown = false;
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The egg's time is parsed with DateUtil.getDate, and the deprecated Date getters are
        // used. getYear counts from 1900 and getMonth is zero-based. DatePicker also takes a
        // zero-based month, so the month is passed through unchanged.
        if (mTimeegg != null && !mEggTimeShown) {
            mEggTimeShown = true;
            // 解析时间
            Date dateTime = DateUtil.getDate(mTimeegg.getFormatTg_time());
            if (Build.VERSION.SDK_INT >= 23) {
                mTimePicker.setVisibility(View.VISIBLE);
                //设置小时
                mTimePicker.setHour(dateTime.getHours());
                //设置分钟
                mTimePicker.setMinute(dateTime.getMinutes());
            }
            //获取时间的年月日做参数
            final int year = dateTime.getYear() + 1900;
            final int month = dateTime.getMonth();
            final int day = dateTime.getDate();
            //初始化控件
            mDatePicker.init(year, month, day, null);
        }
    }

    private void initTimeView() {
        TextView titleView = ((TextView) mRootView.findViewById(R.id.tv_title));
        // The title depends on isTypeTimeEgg. A null egg gets the second title.
        if(mTimeegg != null && mTimeegg.isTypeTimeEgg()){
            titleView.setText(getString(R.string.teg_create_msg_dt));
        }else {
            titleView.setText(getString(R.string.teg_add_msg_dt));
        }
         // Both pickers must be looked up before they are initialised here, and onResume later
         // overwrites them with the egg's own time.
         mTimePicker = (TimePicker) mRootView.findViewById(R.id.timePicker);
         mDatePicker = (DatePicker)  mRootView.findViewById(R.id.datePicker);
        //获取当前的小时和分钟
        String today = DateUtil.getToday();
        // The current time is taken by parsing DateUtil.getToday's string back into a Date. The
        // picker can only show what survives that round trip.
        Date toDate = DateUtil.getDate(today);
        final int year = toDate.getYear() + 1900;
        final int month = toDate.getMonth();
        final int day = toDate.getDate();
        int currentHour = toDate.getHours();
        int currentMinute = toDate.getMinutes();
        //初始化控件
        mDatePicker.init(year, month, day,null);
        mTimePicker.setIs24HourView(true);
        if (Build.VERSION.SDK_INT >= 23) {
            mTimePicker.setVisibility(View.VISIBLE);
            //设置当前小时
            mTimePicker.setHour(currentHour);
            //设置当前分钟
            mTimePicker.setMinute(currentMinute);
        }
    }

    @Override
    public JTTimeegg doFinishNext() {
        //获取日期
        int month = mDatePicker.getMonth()+1;
        int year = mDatePicker.getYear();
        int day = mDatePicker.getDayOfMonth();
        String timestr = year+"-"+month+"-"+day+" 00:00";
        if (Build.VERSION.SDK_INT >= 23) {
            //获取选择的小时
            int hour = mTimePicker.getHour();
            String hourstr = "" + hour;
            if (hour < 10) {
                hourstr = "0"+hour;
            }

            //获取选择的分钟
            int minute = mTimePicker.getMinute();

            String minutestr = "" + minute;
            if (minute < 10) {
                minutestr = "0"+minute;
            }

            timestr = year+"-"+month+"-"+day+" " + hourstr+ ":"+minutestr;
        }
        // This overwrites the egg's time in place, and the same instance is returned to the
        // caller.
        mTimeegg.setFormatTg_time(timestr);
        return mTimeegg;
    }
}
