/*
 * Shows the photos of one time bag as a swipeable gallery with a page indicator. newInstance
 * stores the settings in the fragment arguments, onCreate reads them back, and onCreateView fills
 * a private pager adapter with one item per image, links the pager to the indicator and jumps to
 * the requested index. The adapter builds a TEGBagItemImageFragment for each page and passes along
 * the fill mode, the image size and any click listener. To reach the pages, the listener must be
 * set before the view is created.
 */
package com.cyrator.timeeggs.galaxy.home.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseFragment;
import com.cyrator.timeeggs.galaxy.common.Listener.OnItemClickLitener;
import com.cyrator.timeeggs.galaxy.common.transformer.GalleryPageTransformer;
import com.cyrator.timeeggs.galaxy.common.view.JTIndicatorView;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebagItem;

import java.util.ArrayList;
import java.util.List;

public class TEGDetailContentFragment extends absBaseFragment {

    private static final String TAG = "TEGDetailContentFragmen";

    private View mRootView = null;
    private JTTimebag mBag = null;
    private int mIndex = 0;
    private boolean mIsFullFill = false;
    private String mImageSize = "SIZE_XL";
    private int mIndicatorGravity = Gravity.CENTER;
    private ViewPager mViewPager;
    private JTIndicatorView mIndicator;
    private OnItemClickLitener mListener;
    private TimeeggBagPagerAdapter mBagAdaper;

    public TEGDetailContentFragment(){}

    /**
     * Uses the defaults: no full fill, "SIZE_XL" images and a centered indicator.
     */
    public static TEGDetailContentFragment newInstance(JTTimebag bag, int index) {
        TEGDetailContentFragment f = newInstance(bag, index, false, "SIZE_XL", Gravity.CENTER);
        return f;
    }

    /**
     * Everything goes into the arguments Bundle rather than fields, so the values survive when the
     * system recreates the fragment through its empty constructor.
     */
    public static TEGDetailContentFragment newInstance(JTTimebag bag, int index,
                                                       boolean isFullFill, String size, int gravity) {
        TEGDetailContentFragment f = new TEGDetailContentFragment();

        Bundle args = new Bundle();
        args.putSerializable("Bag", bag);
        args.putInt("IndexOfBagItem", index);
        args.putBoolean("IsFullFill", isFullFill);
        args.putString("ImageSize", size);
        args.putInt("IndicatorGravity", gravity);
        f.setArguments(args);

        return f;
    }

    /**
     * Only affects pages if called before onCreateView, because that is where the listener is
     * copied into the adapter.
     */
    public void setListener(OnItemClickLitener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, the defaults stay and mBag remains null, but onCreateView needs a bag
        // because addDataOnlyImage dereferences it.
        if (this.getArguments() != null) {
            mBag = (JTTimebag)this.getArguments().getSerializable("Bag");
            mIndex = this.getArguments().getInt("IndexOfBagItem", 0);
            mIsFullFill = this.getArguments().getBoolean("IsFullFill", false);
            mImageSize = this.getArguments().getString("ImageSize", "SIZE_XL");
            mIndicatorGravity = this.getArguments().getInt("IndicatorGravity", Gravity.CENTER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_tegdetail_content, container, false);

        View action = mRootView.findViewById(R.id.action_view);
        if (action != null) {
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        }

        // The child fragment manager is used because the page fragments are nested inside this
        // fragment.
        mBagAdaper = new TimeeggBagPagerAdapter(getChildFragmentManager());
        if (mListener != null) {
            mBagAdaper.setListener(mListener);
        }

        mViewPager = (ViewPager)mRootView.findViewById(R.id.content_viewpager);
        mViewPager.setPageMargin(20);
        // Keeps up to three pages on each side of the current one alive, so the neighbours shown
        // by the gallery transformer are already built.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setPageTransformer(true, new GalleryPageTransformer());
        // The adapter was just created, so clearing finds an empty list, and the add then puts in
        // one entry per image.
        mBagAdaper.clearData();
        mBagAdaper.addDataOnlyImage(mBag);
        mViewPager.setAdapter(mBagAdaper);
        // mIndicator is only assigned later in this method, but no page is selected before
        // setCurrentItem at the end, by which time it is set.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                mIndicator.showIndicator(position);
            }
        });

        mIndicator = (JTIndicatorView)mRootView.findViewById(R.id.pager_indicator);
        // One dot per image, so a bag without photos gets zero dots and an empty pager.
        mIndicator.initIndicator(mBagAdaper.getCount());
        mIndicator.setGravity(mIndicatorGravity);

        // For example, index 2 with five images opens the third photo and highlights the third
        // dot. The indicator is set directly rather than left to the page-change callback.
        mViewPager.setCurrentItem(mIndex);
        mIndicator.showIndicator(mIndex);

        return mRootView;
    }

    @Override
    public void onDetach() {

        // Only this fragment's reference is dropped; the adapter and pages already created keep
        // their own copies.
        if (mListener != null) {
            mListener = null;
        }

        super.onDetach();
    }

    /**
     * Reads the outer mIsFullFill and mImageSize each time it builds a page, so every page shares
     * those settings.
     */
    private class TimeeggBagPagerAdapter extends FragmentStatePagerAdapter {

        private OnItemClickLitener mListener = null;
        private List<JTTimebagItem> mBagItemList = new ArrayList<JTTimebagItem>();

        public TimeeggBagPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setListener(OnItemClickLitener listener) {
            mListener = listener;
        }

        /**
         * A new page is made for each requested position, and its arguments carry the position,
         * the item, the fill mode and the size.
         */
        @Override
        public Fragment getItem(int i) {
            TEGBagItemImageFragment fragment = new TEGBagItemImageFragment();
            if (mListener != null) {
                fragment.setListener(mListener);
            }

            Bundle args = new Bundle();
            args.putInt("CurrentPage", i);
            args.putSerializable("BagItem", mBagItemList.get(i));
            args.putBoolean("IsFullFill", mIsFullFill);
            args.putString("ImageSize", mImageSize);

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return mBagItemList.size();
        }

        public void onDestory() {
            Log.d(TAG, "OnDestory: ");
        }

        /**
         * Empties the list and tells the pager the count changed; onDestory only logs.
         */
        public void clearData() {
            mBagItemList.clear();
            this.notifyDataSetChanged();
            this.onDestory();
        }

        /**
         * Each image string becomes an item tagged "image" under the bag's id, in image order. A
         * bag whose hasPhoto is false adds nothing.
         */
        private void addDataOnlyImage(JTTimebag bag) {
            Log.d(TAG, "addDataOnlyImage: " + bag.getContent());
            int bagIndex = bag.getTimebag_id();
            if (bag.hasPhoto()) {
                ArrayList<String> pictures = bag.getImages();
                for(int i = 0; i < pictures.size(); i++) {
                    mBagItemList.add(new JTTimebagItem(bagIndex, "image", pictures.get(i)));
                }
            }
            this.notifyDataSetChanged();
        }

    }

}
