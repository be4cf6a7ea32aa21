/*
 * Shows a time bag's video and photos as full-screen swipeable pages, opened with shared-element
 * transitions from image views on the calling screen. The static startActivity packs the bag and
 * the tapped item index into an Intent and pairs up to nine of the caller's image views with
 * transition names. onCreate reads those extras, fills the inner pager adapter, and points the
 * pager and dot indicator at the tapped index. The adapter flattens the bag into a list of typed
 * items and builds one TEGBagContentFragment per page. Each fragment gets its item plus its
 * position among image items, so its image view takes the same transition name as the caller's
 * matching view.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.view.JTIndicatorView;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebagItem;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class TEGDetailContentPageActivity extends absBaseActivity {

    private final static String TAG = "TEGDetailContentPageAct";
    /**
     * Read from the Bag extra in onCreate and passed once to addData.
     */
    private JTTimebag mBag;
    private ViewPager mViewPager;
    /**
     * Starting page taken from the IndexOfBagItem extra, 0 when that extra is absent.
     */
    private int mIndex = 0;
    private JTIndicatorView mIndicator;
    private TimeeggBagPagerAdapter mBagAdaper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tegdetail_content_page);

        // Hides the status bar and clears its colour so pages fill the screen; the action bar is
        // hidden too when the theme supplies one.
        View decorView = getWindow().getDecorView();
        int option = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(option);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();


        mBag = (JTTimebag)getIntent().getSerializableExtra("Bag");
        mIndex = getIntent().getIntExtra("IndexOfBagItem", 0);

        // Tapping the action view behaves like the back key.
        View actionView = findViewById(R.id.action_view);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mBagAdaper = new TimeeggBagPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager)findViewById(R.id.conten_pager);
        // Both flags false means addData adds only the video and image items, with no date or text
        // pages, so pages follow the bag's media order: the video first if present, then the
        // images.
        mBagAdaper.clearData();
        mBagAdaper.addData(mBag, false, false); //只展示图片和视频
        mViewPager.setAdapter(mBagAdaper);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag, position is the leftmost page on screen, so the dot updates while
                // scrolling rather than only when a page is selected.
                mIndicator.showIndicator(position);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mIndicator = (JTIndicatorView)findViewById(R.id.pager_indicator);
        // Sized from the adapter's count after addData, giving one dot per media page.
        mIndicator.initIndicator(mBagAdaper.getCount());
        // The dot is set directly as well, rather than left to the scroll callback.
        mViewPager.setCurrentItem(mIndex);
        mIndicator.showIndicator(mIndex);
    }

    /**
     * context must be an Activity, since it is cast both for view lookup and for the transition;
     * bag and its image list must be non-null. indexOfBagItem becomes the starting page, so it
     * indexes the media pages that onCreate builds.
     */
    public static void startActivity(Context context, JTTimeegg timeegg, JTTimebag bag, int indexOfBagItem) {
        Intent intent = new Intent(context, TEGDetailContentPageActivity.class);
        intent.putExtra("Timeegg", timeegg);
        intent.putExtra("Bag", bag);
        intent.putExtra("IndexOfBagItem", indexOfBagItem);

        // IDs of the caller's nine image slots; slot i is paired with the transition name
        // tran_show_image_(i+1).
        ArrayList<Integer> sharedImageViewName = new ArrayList<Integer>();
        sharedImageViewName.add(R.id.imageView1);
        sharedImageViewName.add(R.id.imageView2);
        sharedImageViewName.add(R.id.imageView3);
        sharedImageViewName.add(R.id.imageView4);
        sharedImageViewName.add(R.id.imageView5);
        sharedImageViewName.add(R.id.imageView6);
        sharedImageViewName.add(R.id.imageView7);
        sharedImageViewName.add(R.id.imageView8);
        sharedImageViewName.add(R.id.imageView9);

        ArrayList<Pair> pars = new ArrayList<Pair>();
        // Caps the pairs at the nine slots: a bag with 12 images gives max = 9, and one with 3
        // gives max = 3 with pairs for imageView1 to imageView3.
        int max = Math.min(bag.getImages().size(), sharedImageViewName.size());
        for (int i = 0; i < max; ++i) {
            View sharedImgView = (View) (((Activity) context).findViewById(sharedImageViewName.get(i)));
            Pair pair_img = Pair.create(sharedImgView, "tran_show_image_" + (i + 1));
            pars.add(pair_img);
        }

        ActivityOptionsCompat optionsCompat = null;
        // makeSceneTransitionAnimation takes varargs, so each count spells out its pairs. A bag
        // with no images, such as a video bag, opens without a transition.
        switch (max)
        {
            case 0:
                optionsCompat = ActivityOptionsCompat.makeBasic();
                break;
            case 2:
                optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context, pars.get(0), pars.get(1));
                break;
            case 3:
                optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context, pars.get(0), pars.get(1), pars.get(2));
                break;
            case 4:
                optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context, pars.get(0), pars.get(1), pars.get(2), pars.get(3));
                break;
            case 5:
                optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context, pars.get(0), pars.get(1), pars.get(2), pars.get(3), pars.get(4));
                break;
            case 6:
                optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context, pars.get(0), pars.get(1), pars.get(2), pars.get(3), pars.get(4), pars.get(5));
                break;
            case 7:
                optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context, pars.get(0), pars.get(1), pars.get(2), pars.get(3), pars.get(4), pars.get(5), pars.get(6));
                break;
            case 8:
                optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context, pars.get(0), pars.get(1), pars.get(2), pars.get(3), pars.get(4), pars.get(5), pars.get(6), pars.get(7));
                break;
            case 9:
                optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context, pars.get(0), pars.get(1), pars.get(2), pars.get(3), pars.get(4), pars.get(5), pars.get(6), pars.get(7), pars.get(8));
                break;

            // Reached only when max is 1, because max never exceeds 9, so a single shared element
            // is used.
            default:
                optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context, pars.get(0));
                break;
        }

        // The options bundle carries the animation, while the intent carries the data.
        context.startActivity(intent, optionsCompat.toBundle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics helper sees each visible span of this
        // screen.
        UMENGUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The adapter hook runs before the superclass tears down the activity; it only logs.
        if (mBagAdaper != null) mBagAdaper.onDestory();
        super.onDestroy();
    }

    /**
     * Keeps a flat list of typed items (date, content, video, image) and creates a fresh fragment
     * for any page on demand. FragmentStatePagerAdapter may destroy off-screen fragments, so
     * getItem must be able to rebuild any page from the list alone.
     */
    private class TimeeggBagPagerAdapter extends FragmentStatePagerAdapter {
        private List<JTTimebagItem> mBagItemList = new ArrayList<>();

        public TimeeggBagPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new TEGBagContentFragment();
            Bundle args = new Bundle();
            // Counted among image pages only, so the transition name matches the caller's image
            // slot.
            int imageIndex = 0;
            // Example: items [video, image, image]; for i = 2 the loop counts one image before it,
            // so imageIndex = 1 and the fragment uses tran_show_image_2, matching imageView2 on
            // the calling screen.
            for (int k = 0; k < i; ++k) {
                if (mBagItemList.get(k).getItemType().equalsIgnoreCase("image")) ++imageIndex;
            }
            args.putInt(TEGBagContentFragment.ARG_CURRENTPAGE, imageIndex);

            JTTimebagItem bagItem = mBagItemList.get(i);
            args.putSerializable(TEGBagContentFragment.ARG_BAGITEM, bagItem);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return mBagItemList.size();
        }

        /**
         * Only logs; the adapter holds no resources of its own to release here.
         */
        public void onDestory() {
            Log.d(TAG, "OnDestory: ");
        }

        /**
         * Empties the list and notifies the pager before items are added again, so the pager does
         * not keep the old count.
         */
        public void clearData() {
            mBagItemList.clear();
            notifyDataSetChanged();
            onDestory();
        }

        /**
         * Flattens one bag into page items. The two flags decide where the date and text pages go:
         * both true puts them before the media, only isEggEnd true puts them after, and any other
         * mix leaves them out. Every item carries bagID.
         */
        public void addData(JTTimebag bag, boolean isEggStart, boolean isEggEnd) {
            Log.d(TAG, "addData: " + bag.getContent());
            int bagID = bag.getTimebag_id();

            if (isEggStart && isEggEnd) {
                // add date
                String strDate = DateUtil.getDateFromSeconds(bag.getTimebag_time(), "yyyy-MM-dd");
                mBagItemList.add(new JTTimebagItem(bagID, "date", strDate));

                String content = bag.getContent();
                // A bag with no text, no video and no photo still gets a text page with the
                // default message, and the method returns because there is no media to add.
                if (TextUtils.isEmpty(content) && !bag.hasVideo() && !bag.hasPhoto()) {
                    //没有任何内容
                    content = GalaxyApplication.getContext().getString(R.string.message_tegbag_default_content);
                    mBagItemList.add(new JTTimebagItem(bagID, "content", content));
                    return;
                } else {
                    if (!TextUtils.isEmpty(content)) {
                        // add content
                        mBagItemList.add(new JTTimebagItem(bagID, "content", content));
                    }
                }
            }

            // The video is always added before the images, which is why getItem counts only image
            // items to find an image's transition name.
            if (bag.hasVideo()) {
                mBagItemList.add(new JTTimebagItem(bagID, "video", bag.getVideo()));
            }

            if (bag.hasPhoto()) {
                ArrayList<String> images = bag.getImages();
                for (int i = 0; i < images.size(); ++i) {
                    mBagItemList.add(new JTTimebagItem(bagID, "image", images.get(i)));
                }
            }

            // Mirrors the block above but runs after the media, so the date and text close the
            // bag's pages instead of opening them.
            if (!isEggStart && isEggEnd) {
                // add date
                String strDate = DateUtil.getDateFromSeconds(bag.getTimebag_time(), "yyyy-MM-dd");
                mBagItemList.add(new JTTimebagItem(bagID, "date", strDate));

                String content = bag.getContent();
                if (TextUtils.isEmpty(content) && !bag.hasVideo() && !bag.hasPhoto()) {
                    //没有任何内容
                    content = GalaxyApplication.getContext().getString(R.string.message_tegbag_default_content);
                    mBagItemList.add(new JTTimebagItem(bagID, "content", content));
                    return;
                } else {
                    if (!TextUtils.isEmpty(content)) {
                        // add content
                        mBagItemList.add(new JTTimebagItem(bagID, "content", content));
                    }
                }
            }
            // Tells the pager once, after all items are in.
            notifyDataSetChanged();
        }
    }

    /**
     * One page of the pager. Its arguments hold the item and its image position; the view holder
     * is built in onCreateView and bound in onActivityCreated, once the activity exists.
     */
    public static class TEGBagContentFragment extends Fragment {
        public static final String ARG_CURRENTPAGE = "CurrentPage";
        public static final String ARG_BAGITEM = "BagItem";
        private int mCurrentPage = 0;
        private JTTimebagItem mBagitem;
        private Context mContext;
        private MyViewHolder mViewHolder;

        /**
         * An empty public constructor lets the framework recreate the fragment from saved state;
         * all data comes through the arguments.
         */
        public TEGBagContentFragment() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.item_timeegg_bag, container, false);
            mViewHolder = new MyViewHolder(rootView);
            return rootView;
        }


        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Bundle args = getArguments();
            // The adapter's getItem always sets both arguments before returning the fragment.
            mCurrentPage = args.getInt(ARG_CURRENTPAGE);
            mBagitem = (JTTimebagItem)args.getSerializable(ARG_BAGITEM);
            mContext = getContext();
            onBindViewHolder();
        }

        /**
         * Sets every view to GONE first, then shows only the views for the item's type; an item of
         * any other type leaves the page blank. end_view stays hidden in every branch.
         */
        private void onBindViewHolder() {
            int visible = View.GONE;

            mViewHolder.mProgressView.setVisibility(visible);
            mViewHolder.bagDate_view.setVisibility(visible);
            mViewHolder.bagContent_view.setVisibility(visible);
            mViewHolder.bagImage.setVisibility(visible);
            mViewHolder.bagVideo.setVisibility(visible);
            mViewHolder.bagVideo_bg.setVisibility(visible);
            mViewHolder.end_view.setVisibility(visible);

            if (mBagitem.getItemType().equalsIgnoreCase("date")) {
                // Date
                visible = View.VISIBLE;
                mViewHolder.bagDate_view.setVisibility(visible);
                mViewHolder.bagDate.setText(mBagitem.getItemValue());
            } else if (mBagitem.getItemType().equalsIgnoreCase("content")) {
                // Content
                visible = View.VISIBLE;
                mViewHolder.bagContent_view.setVisibility(visible);
                mViewHolder.bagContent.setText(mBagitem.getItemValue());

                final TextView bagContent = mViewHolder.bagContent;
                mViewHolder.bagContent.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                // Removed first so the callback runs only once, even though
                                // setting the text below causes another layout.
                                bagContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                String oldText = bagContent.getText().toString();
                                if (!TextUtils.isEmpty(oldText)) {
                                    // The text is re-split only after layout, when the TextView
                                    // passed to Util.autoSplitText has its size. The height is
                                    // then set to lineHeight × lineCount plus vertical padding: 5
                                    // lines of 40 px with 8 px top and bottom padding give 216 px.
                                    String newText = Util.autoSplitText(bagContent);
                                    bagContent.setText(newText);
                                    ViewGroup.LayoutParams para = bagContent.getLayoutParams();
                                    para.height = bagContent.getLineHeight() * bagContent.getLineCount() + bagContent.getPaddingTop() + bagContent.getPaddingBottom();
                                    bagContent.setLayoutParams(para);
                                }
                            }
                        });
            } else if (mBagitem.getItemType().equalsIgnoreCase("image")) {
                // Image
                mViewHolder.bagImage.setTransitionName("tran_show_image_" + (mCurrentPage + 1));

                // The transition name set just above equals the one startActivity gave the
                // caller's image slot at the same image position, so the shared-element animation
                // lands on this view. The progress bar is shown with the image and handed to
                // MediaUtil.showImage.
                mViewHolder.mProgressView.setVisibility(View.VISIBLE);
                mViewHolder.bagImage.setVisibility(View.VISIBLE);
                String imageUrl = mBagitem.getItemValue();
                // The suffix returned by MediaUtil.getOSSCMD for SIZE_M is appended to the stored
                // URL before loading; mContext is cast to Activity for both calls.
                imageUrl += MediaUtil.getOSSCMD((Activity)mContext, "SIZE_M", imageUrl);
                MediaUtil.showImage((Activity)mContext, imageUrl, mViewHolder.bagImage, mViewHolder.mProgressView);
            } else if (mBagitem.getItemType().equalsIgnoreCase("video")) {
                //Video
                mViewHolder.bagVideo.setVisibility(View.VISIBLE);
                mViewHolder.bagVideo_bg.setVisibility(View.VISIBLE);
                // The stored value is parsed as a URI and given a media controller for playback
                // controls; this method does not start playback.
                String video = mBagitem.getItemValue();
                mViewHolder.bagVideo.setVideoURI(Uri.parse(video));
                mViewHolder.bagVideo.setMediaController(MediaUtil.getMediaController(mContext));
            }
        }

        /**
         * Holds the item layout's views, looked up once in onCreateView so onBindViewHolder does
         * not look them up again.
         */
        class MyViewHolder {
            ProgressBar mProgressView;
            View bagDate_view;
            TextView bagDate;
            View bagContent_view;
            TextView bagContent;
            ImageView bagImage;
            View bagVideo_bg;
            VideoView bagVideo;
            View end_view;

            public MyViewHolder(View view) {
                mProgressView = (ProgressBar) view.findViewById(R.id.simple_progress);
                bagDate = (TextView) view.findViewById(R.id.bag_date);
                bagDate_view = (View) view.findViewById(R.id.bag_date_view);
                bagContent = (TextView) view.findViewById(R.id.bag_content);
                bagContent_view = (View) view.findViewById(R.id.bag_content_view);
                bagImage = (ImageView) view.findViewById(R.id.bag_image);
                bagVideo_bg = (View) view.findViewById(R.id.bag_video_bg);
                bagVideo = (VideoView) view.findViewById(R.id.bag_video);
                end_view = (View) view.findViewById(R.id.end_view);
            }
        }
    }
}
