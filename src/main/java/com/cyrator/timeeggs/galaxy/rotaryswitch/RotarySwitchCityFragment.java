/*
 * Shows time eggs grouped by city on the rotary switch: the item list holds city names, and
 * choosing one shows that city's logo and name, then loads its entries from mGroupTimeegg into the
 * annual ring and the user-preview sub list. The base fragment does the view setup and calls
 * doShowCurrentItem and doSetSubItemList; the overrides here supply only the adapters, the logo
 * lookup and the loading step.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.rotaryswitch.adapter.CityExtAdapter;
import com.cyrator.timeeggs.galaxy.rotaryswitch.adapter.RotarySwitchItemUserAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class RotarySwitchCityFragment extends absRotarySwitchFragment {
    private static final String TAG = "RotarySwitchCityFrag";

    public static RotarySwitchCityFragment newInstance() {
        RotarySwitchCityFragment fragment = new RotarySwitchCityFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The base call comes first because mItemListView, mSubItemListView and the other views
        // used below are read right after it, so it must already have set them up.
        View view = super.onCreateView(inflater,container,savedInstanceState);
        mItemAdapter = new CityExtAdapter(this.getContext(),R.layout.common_item_layout,new ArrayList<>());
        mItemListView.setAdapter(mItemAdapter);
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
        // The name is lowercased only for the logo lookup, and the switch still shows it as given,
        // so "Hong Kong" keeps its own text but finds the "hong kong" logo.
        mRotarySwitchView.doSetInfo(getCityResID(i.toLowerCase()), i);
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

        // Both views start at index 0, and subItemCount is not used. Ring mode and the top date
        // change only when the ring accepts the data.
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


    /**
     * The map is rebuilt on every call. Any name without an entry falls back to default_city_logo,
     * so "paris" gets the default while "shanghai" and "上海市" share one logo.
     */
    public static int getCityResID(String city){
        HashMap<String, Integer> CityMap = new HashMap<String, Integer>();
        CityMap.put("", R.drawable.default_city_logo);
        CityMap.put("beijing", R.drawable.city_logo_beijing);
        CityMap.put("shanghai", R.drawable.city_logo_shanghai);
        CityMap.put("上海市", R.drawable.city_logo_shanghai);
        CityMap.put("hongkong", R.drawable.city_logo_hongkong);
        CityMap.put("hong kong", R.drawable.city_logo_hongkong);
        Integer resid = CityMap.get(city);
        if(resid==null)
            resid = R.drawable.default_city_logo;
        return resid;
    }
}
