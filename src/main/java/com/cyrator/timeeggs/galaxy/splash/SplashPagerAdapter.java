/*
 * Builds one SplashContentFragment per intro page, carrying the page's label and image resource in
 * its arguments Bundle. The page count comes from the image list, and getItem reads both lists at
 * the same index, so the label list must be at least as long. Each fragment reads its arguments
 * once its activity exists and then fills a cached view holder. A label is split at its first
 * comma into two text lines.
 */
package com.cyrator.timeeggs.galaxy.splash;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;

import java.util.ArrayList;
import java.util.List;

public class SplashPagerAdapter extends FragmentStatePagerAdapter
{

    /**
     * setData replaces these lists by reference, so the caller's lists become the adapter's data.
     */
    private List<String> mLabelList = new ArrayList<String>();
    private List<Integer> mImageRID = new ArrayList<>();

    public SplashPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        // The data travels in arguments rather than fields, so a fragment the system recreates
        // still has it.
        Fragment fragment = new SplashContentFragment();
        Bundle args = new Bundle();
        args.putString(SplashContentFragment.ARG_Label, mLabelList.get(i));
        args.putInt(SplashContentFragment.ARG_ImageRID, mImageRID.get(i));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return mImageRID.size();
    }



    /**
     * This does not notify the pager, so it belongs before setAdapter.
     */
    public void setData(List<String> labelList, List<Integer> imageLis){
        this.mLabelList = labelList;
        this.mImageRID = imageLis;
    }




    public static class SplashContentFragment extends Fragment {

        public static final String ARG_Label = "Label";
        public static final String ARG_ImageRID = "ImageRID";


        private String mTitle = "";
        private int mImageRID;
        private MyViewHolder mViewHolder;


        /**
         * The framework needs a public no-argument constructor to recreate the fragment.
         */
        public SplashContentFragment(){}

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.item_splash_content, container, false);
            mViewHolder = new MyViewHolder(view);
            return view;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // This runs after onCreateView, so mViewHolder already exists when onBindViewHolder
            // uses it.
            Bundle arguments = getArguments();
            mTitle = arguments.getString(ARG_Label);
            mImageRID = arguments.getInt(ARG_ImageRID);

            onBindViewHolder();
        }

        private void onBindViewHolder(){
            mViewHolder.spalshLabel1.setVisibility(View.VISIBLE);
            mViewHolder.spalshLabel2.setVisibility(View.VISIBLE);
            mViewHolder.spalshImage.setVisibility(View.VISIBLE);

            // With a limit of 2, "A,B,C" gives "A" and "B,C". A label with no comma gives one
            // element, and the second line stays empty.
            String[] labels = mTitle.split(",", 2);
            mViewHolder.spalshLabel1.setText(labels[0]);
            // Cleared first so the second line is blank when there is no comma.
            mViewHolder.spalshLabel2.setText("");
            if (labels.length > 1) mViewHolder.spalshLabel2.setText(labels[1]);
            mViewHolder.spalshImage.setImageResource(mImageRID);

        }


        /**
         * Looks up the three views once per inflated layout, so binding does not search again.
         */
        class MyViewHolder{
            TextView spalshLabel1;
            TextView spalshLabel2;
            ImageView spalshImage;
            public MyViewHolder(View contentView){
                spalshLabel1 = (TextView) contentView.findViewById(R.id.splash_label1);
                spalshLabel2 = (TextView) contentView.findViewById(R.id.splash_label2);
                spalshImage = (ImageView) contentView.findViewById(R.id.splash_image);
            }

        }

    }


}
