/*
 * Shows time eggs grouped by year on the rotary switch: each item is a year string shown with a
 * zodiac icon, and choosing one loads that year's entries from mGroupTimeegg into the annual ring
 * and the user-preview sub list. The base fragment drives the flow by calling doShowCurrentItem
 * and doSetSubItemList.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.rotaryswitch.adapter.RotarySwitchItemUserAdapter;
import com.cyrator.timeeggs.galaxy.rotaryswitch.adapter.YearInfoAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class RotarySwitchYearFragment extends absRotarySwitchFragment {
    private static final String TAG = "RotarySwitchYearFrag";

    public static RotarySwitchYearFragment newInstance() {
        RotarySwitchYearFragment fragment = new RotarySwitchYearFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = super.onCreateView(inflater,container,savedInstanceState);
        mItemAdapter = new YearInfoAdapter(this.getContext(),R.layout.common_item_layout,new ArrayList<>());
        mItemListView.setAdapter(mItemAdapter);
        // The sub list shows two more views than MAX_VIEW_COUNT with a 20/10 angle span, while the
        // adapter below is built with MAX_VIEW_COUNT.
        mSubItemListView.doSetMaxViewCount(mSubItemListView.MAX_VIEW_COUNT+2);
        mSubItemListView.doSetAngleSpan(20, 10);
        RotarySwitchItemUserAdapter adapter = new RotarySwitchItemUserAdapter(this.getContext(),R.layout.fragment_userpreview,mSubItemListView.MAX_VIEW_COUNT);
        mSubItemListView.doSetAdapter(adapter);
        return view;
    }

    @Override
    protected Object doShowCurrentItem(){
        String i = (String) super.doShowCurrentItem();
        if(i==null)
            return null;
        // Lowercasing has no effect on digits; the year is shown beside its sign icon.
        mRotarySwitchView.doSetInfo(getYearSign(i.toLowerCase()), i);
        doSetShowEmptyItem(i);
        return i;
    }




    @Override
    boolean doSetSubItemList(Object i,int subItemCount) {
        if(i==null)
            return false;
        String cityName = (String) i;
        if(TextUtils.isEmpty(cityName))
            return false;
        ArrayList<Object> timeeggs = mGroupTimeegg.getList(cityName);

        // Ring and sub list both start at index 0, and subItemCount is not used. Ring mode and the
        // top date change only when the ring accepts the data; a null or empty year returns false
        // and leaves the views as they were.
        boolean isOk = mAnnualRingView.doSetData(cityName,timeeggs,0);
        if(isOk)
        {
            this.doSetRingMode(true);
            if(mSubItemListView!=null)
            {
                mSubItemListView.doSetData(cityName,timeeggs,0);
                if(mRotarySwitchView!=null) {
                    String strtime = mSubItemListView.doGetCurrentItemYYYYMM();
                    mRotarySwitchView.doSetTopinfo(strtime);
                }
            }
        }
        return isOk;
    }

    public static int getYearSign(String year){
        // 0 means no year; 1..12 pick the zodiac sign icons sx_01..sx_12
        if(TextUtils.isEmpty(year))
            year="0";
        // The year must be a decimal integer, otherwise new Integer throws NumberFormatException.
        // Worked case: "2020" gives (2020+8)%12+1 = 1, so sx_01, and "2021" gives 2. An empty year
        // becomes "0" and shows icon_date.
        Integer signIdx = new Integer(year);
        if(signIdx!=0)
            signIdx = (signIdx+8) % 12 + 1;

        HashMap<String, Integer> signsMap = new HashMap<String, Integer>();
        signsMap.put("0", R.drawable.icon_date);
        signsMap.put("1", R.drawable.sx_01);
        signsMap.put("2", R.drawable.sx_02);
        signsMap.put("3", R.drawable.sx_03);
        signsMap.put("4", R.drawable.sx_04);
        signsMap.put("5", R.drawable.sx_05);
        signsMap.put("6", R.drawable.sx_06);
        signsMap.put("7", R.drawable.sx_07);
        signsMap.put("8", R.drawable.sx_08);
        signsMap.put("9", R.drawable.sx_09);
        signsMap.put("10", R.drawable.sx_10);
        signsMap.put("11", R.drawable.sx_11);
        signsMap.put("12", R.drawable.sx_12);

        // The map is rebuilt on each call, and any index without an entry falls back to icon_date.
        Integer resid = signsMap.get(""+signIdx);
        if(resid==null)
            resid = R.drawable.icon_date;

        return resid;
    }
}
