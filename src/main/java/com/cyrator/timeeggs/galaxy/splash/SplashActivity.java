/*
 * Shows a swipeable three-page intro with a page indicator and records that the splash has been
 * shown. Two parallel lists of labels and images go to SplashPagerAdapter. A scroll listener keeps
 * the indicator and the Enter button in step with the current page. Skip only closes the screen,
 * while Enter on the last page closes it and opens HomeActivity. The listener reads mIndicator and
 * btnEnter, which are assigned later in onCreate, so it depends on no scroll callback arriving
 * before that.
 */
package com.cyrator.timeeggs.galaxy.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.view.JTIndicatorView;
import com.cyrator.timeeggs.galaxy.home.HomeActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends absBaseActivity
{
    private final static String TAG = SplashActivity.class.getSimpleName();

    private ViewPager mViewPager;
    private JTIndicatorView mIndicator;
    private SplashPagerAdapter mPageAdapter;

    private List<String> labels = new ArrayList<>();
    private List<Integer> imgRIDs =  new ArrayList<>();
    private Button btnEnter;


    /**
     * Launch helper, so callers need not build the Intent themselves.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        context.startActivity(intent);
    }


    /**
     * Paired with onResume so the UMENGUtil calls follow the activity lifecycle.
     */
    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The splash is marked as played as soon as it opens, even if the user never reaches the
        // last page.
        CurrentDataInfo.setSplashPlayed("KEY_SPLASH_2018914");

        // Labels and images must keep the same order and length, because the adapter reads both by
        // page index but takes its count from the image list.
        labels.add(getString(R.string.splash_title_1));
        labels.add(getString(R.string.splash_title_2));
        labels.add(getString(R.string.splash_title_3));
        imgRIDs.add(R.drawable.splash_1);
        imgRIDs.add(R.drawable.splash_2);
        imgRIDs.add(R.drawable.splash_3);

        mPageAdapter = new SplashPagerAdapter(getSupportFragmentManager());
        mPageAdapter.setData(labels, imgRIDs);
        mViewPager = (ViewPager)findViewById(R.id.content_pager);
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll frame; position is the page at the left edge. With three
                // labels, Enter shows only while position is 2, so it hides again as soon as the
                // user drags back toward page 1.
                mIndicator.showIndicator(position);

                if (position == labels.size() - 1){
                    btnEnter.setVisibility(View.VISIBLE);
                }else{
                    btnEnter.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mViewPager.setCurrentItem(0);

        mIndicator = (JTIndicatorView)findViewById(R.id.pager_indicator);
        // Built with the adapter's count (3) and starting on the current item, page 0.
        mIndicator.initIndicator(mPageAdapter.getCount());
        mIndicator.showIndicator(mViewPager.getCurrentItem());


        Button btnSkip = (Button)findViewById(R.id.btn_skip);
        // Skip stays hidden, but its click handler is still attached.
        btnSkip.setVisibility(View.INVISIBLE);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnEnter = (Button)findViewById(R.id.btn_enter);
        btnEnter.setVisibility(View.INVISIBLE);
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The splash is finished before HomeActivity starts, so Back from home does not
                // return to it.
                finish();
                HomeActivity.startActivity(SplashActivity.this);
            }
        });


    }



}
