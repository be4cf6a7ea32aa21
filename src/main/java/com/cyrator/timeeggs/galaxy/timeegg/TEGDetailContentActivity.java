/*
 * Shows one bag of a time egg full screen as a single-item list, opened with shared-element
 * transitions from the caller's photo thumbnails when the bag has photos. The static starter packs
 * the egg and bag as extras, pairs up to nine of the caller's image views with matching transition
 * names and starts the screen. onCreate reads the same extras back, hides the status and action
 * bars and loads the bag into the adapter. A tap on the background or on the item goes back.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.timeegg.adapter.TimeeggBagAdapter;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;

import java.util.ArrayList;

public class TEGDetailContentActivity extends absBaseActivity {

    private static final String TAG = "TEGDContentActivity";

    /**
     * Must be present: onCreate reads its access token straight away.
     */
    private JTTimeegg mTimeegg;
    /**
     * Shown as the list's only item.
     */
    private JTTimebag mBag;

    // Layout
    private RecyclerView bagListView;
    private TimeeggBagAdapter tegBagAdapter;

    /**
     * Without photos the screen starts plainly; with photos the caller must be an Activity holding
     * imageView1 onward for as many images as are shared.
     */
    public static void startActivity(Context context, JTTimeegg timeegg, JTTimebag bag) {
        Intent mIntent = new Intent(context, TEGDetailContentActivity.class);
        mIntent.putExtra("Timeegg", timeegg);
        mIntent.putExtra("Bag", bag);

        if (!bag.hasPhoto()) {
            context.startActivity(mIntent);
        } else {
            ArrayList<Integer> iViews = new ArrayList<>();
            iViews.add(R.id.imageView1);
            iViews.add(R.id.imageView2);
            iViews.add(R.id.imageView3);
            iViews.add(R.id.imageView4);
            iViews.add(R.id.imageView5);
            iViews.add(R.id.imageView6);
            iViews.add(R.id.imageView7);
            iViews.add(R.id.imageView8);
            iViews.add(R.id.imageView9);
            ArrayList<Pair> mPairs = new ArrayList<>();

            // At most nine thumbnails are shared: a bag with 12 images gives maxLen 9, one with 4
            // images gives 4, pairing imageView1..imageView4 with
            // tran_show_image_1..tran_show_image_4.
            int maxLen = Math.min(bag.getImages().size(), iViews.size());
            for (int i = 0; i < maxLen; i++) {
                View iview = ((Activity) context).findViewById(iViews.get(i));
                Pair<View, String> pair_img = Pair.create(iview, "tran_show_image_" + (i + 1));
                mPairs.add(pair_img);
            }
            ActivityOptionsCompat optionsCompat;
            // makeSceneTransitionAnimation takes the pairs as varargs, so each count from one to
            // nine gets its own call with exactly that many pairs.
            switch (maxLen) {
                case 1:
                    optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, mPairs.get(0));
                    break;
                case 2:
                    optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, mPairs.get(0), mPairs.get(1));
                    break;
                case 3:
                    optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, mPairs.get(0), mPairs.get(1), mPairs.get(2));
                    break;
                case 4:
                    optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, mPairs.get(0), mPairs.get(1), mPairs.get(2), mPairs.get(3));
                    break;
                case 5:
                    optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, mPairs.get(0), mPairs.get(1), mPairs.get(2), mPairs.get(3), mPairs.get(4));
                    break;
                case 6:
                    optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, mPairs.get(0), mPairs.get(1), mPairs.get(2), mPairs.get(3), mPairs.get(4), mPairs.get(5));
                    break;
                case 7:
                    optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, mPairs.get(0), mPairs.get(1), mPairs.get(2), mPairs.get(3), mPairs.get(4), mPairs.get(5), mPairs.get(6));
                    break;
                case 8:
                    optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, mPairs.get(0), mPairs.get(1), mPairs.get(2), mPairs.get(3), mPairs.get(4), mPairs.get(5), mPairs.get(6), mPairs.get(7));
                    break;
                case 9:
                    optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, mPairs.get(0), mPairs.get(1), mPairs.get(2), mPairs.get(3), mPairs.get(4), mPairs.get(5), mPairs.get(6), mPairs.get(7), mPairs.get(8));
                    break;
                // Any other count falls back to the first pair alone.
                default:
                    optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, mPairs.get(0));
                    break;
            }

            context.startActivity(mIntent, optionsCompat.toBundle());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tegdetail_content);

        // manipulate Layout
        View decorView = getWindow().getDecorView();
        // Hides the status bar and makes it transparent so the content fills the whole screen.
        int option = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(option);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        // prepare Data
        mTimeegg = (JTTimeegg) getIntent().getSerializableExtra("Timeegg");
        // The token is read here at once, so the Timeegg extra has to be present.
        Log.d(TAG, "onCreate: teg.token " + mTimeegg.getAccess_token());

        // Add Timebag Data
        mBag = (JTTimebag) getIntent().getSerializableExtra("Bag");

        // return by clicking
        View action_view = findViewById(R.id.action_view);
        // Tapping the background leaves the screen the same way back does.
        action_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bagListView = (RecyclerView) findViewById(R.id.bag_list_view_recycler);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        // Auto-measure lets the list size itself by its content.
        mLayoutManager.setAutoMeasureEnabled(true);
        bagListView.setLayoutManager(mLayoutManager);

        tegBagAdapter = new TimeeggBagAdapter(this, R.layout.item_timeegg_bag);
        tegBagAdapter.setOnItemClickLitener(new TimeeggBagAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                onBackPressed();
            }
        });
        bagListView.setAdapter(tegBagAdapter);
        bagListView.setItemAnimator(new DefaultItemAnimator());
        // The list is emptied first, so the bag inserted at position 0 is its only item.
        tegBagAdapter.clearData();
        tegBagAdapter.addData(0, mBag, false, false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Calls the adapter's OnDestory before the base teardown; guarded because the adapter is
        // only set in onCreate.
        if (tegBagAdapter != null) tegBagAdapter.OnDestory();
        super.onDestroy();
    }

}
