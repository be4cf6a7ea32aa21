/*
 * Shows one time egg on a map together with other eggs from the same city. onCreate reads the egg,
 * sets up the toolbar and installs a configured map fragment. When the fragment reports that the
 * map has loaded, initData registers a local broadcast receiver, starts a background query for
 * eggs in the egg's city, and adds the egg's own marker and location info. When the fragment
 * broadcasts that a marker with this egg's token was added, the receiver unregisters itself and
 * highlights that marker. onDestroy cancels the query and unregisters the receiver.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.map.AMAPMapFragment;
import com.cyrator.timeeggs.galaxy.map.absBaseMapFragment;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.NetworkStateHandler;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;

import java.util.ArrayList;

public class TEGDetailMapActivity extends absBaseActivity {
    private JTTimeegg mTimeegg;
    private static final String TAG = "TEGDetailMapActivity";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Listens for the map's marker-added broadcast; it is registered in initData and unregistered
     * after the first matching token or in onDestroy.
     */
    private BroadcastReceiver localReceiver_addamarkerfinished;

    private ActionBar actionBar;
    // Never assigned here, so onDestroy has no receiver to close.
    private NetworkStateHandler.NetworkConnectReceiver mNetworkConnectReceiver;
    /**
     * Replaced by a new instance each time the map asks for a refresh; callbacks always use the
     * current instance.
     */
    private AMAPMapFragment mapFragment = null;

    /**
     *
     * @param context
     * @param timeegg
     * @param sharedElement 为null,则不启用animation
     */
    public static void startActivity(Context context, JTTimeegg timeegg, View sharedElement)
    {
        // With a shared element, the context is cast to Activity to build the "tran_map" scene
        // transition, so callers passing a view must pass an Activity.
        Intent intent = new Intent(context, TEGDetailMapActivity.class);
        intent.putExtra("Timeegg", timeegg);

        if (sharedElement == null) {
            context.startActivity(intent);
        } else {
            Pair<View, String> pair = Pair.create(sharedElement, "tran_map");
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair);
            context.startActivity(intent, options.toBundle());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tegcreate_map);

        mTimeegg = (JTTimeegg)getIntent().getSerializableExtra("Timeegg");

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_activity_tegInMap));
        }

        initAddMap();

    }
    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(TEGDetailMapActivity.this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(TEGDetailMapActivity.this);
    }
    @Override
    protected void onDestroy() {
        if (mNetworkConnectReceiver != null)
            mNetworkConnectReceiver.doDestory();

        // Cancels the city query if it is still pending, since its callback adds markers through
        // mapFragment.
        if (task_cityeggs != null && !task_cityeggs.isCancelled()) {
            task_cityeggs.cancel(true);
        }
        // The receiver may already have been unregistered after a match; the helper only checks
        // that both references are set.
        _onDestory_localBroadcast_addmarker();

        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
        super.onBackPressed();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up button reverses the shared-element transition instead of navigating to a
                // parent screen.
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private TimeeggBL.GetCityTimeEggListTask task_cityeggs = null;
    /**
     * Queries eggs in the displayed egg's city and adds them as markers, leaving out the displayed
     * egg itself, which initData adds separately.
     */
    private void doShowSameCityTEGS() {
        if (mTimeegg == null) return;

        String city = mTimeegg.getCity();
        if (task_cityeggs != null && !task_cityeggs.isCancelled()) {
            task_cityeggs.cancel(true);
        }
        task_cityeggs = new TimeeggBL.GetCityTimeEggListTask(city);
        task_cityeggs.setCallback(new JTArrayListCallbackListener() {
            @Override
            public void onFinish(ArrayList<Object> result, String description) {
                Log.d(TAG, "GetCityTimeEggListTask.onFinish: ");

                // Keeps non-null results whose access token differs from the displayed egg's,
                // ignoring case: five results with one matching token give four markers, and if
                // none remain nothing is added.
                ArrayList<Object> resultCopy = new ArrayList<Object>();
                String mToken = mTimeegg.getAccess_token();
                for (Object object : result) {
                    JTTimeegg timeegg = (JTTimeegg)object;
                    if (timeegg != null && !timeegg.getAccess_token().equalsIgnoreCase(mToken))
                        resultCopy.add(object);
                }
                if (resultCopy.size() < 1) return;

                mapFragment.doAddTimeeggMarkers(resultCopy);
            }

            @Override
            public void onCancelled(ArrayList<Object> paramlistResult, String description) {
            }
        });
        task_cityeggs.execute((Void) null);
    }

    private void initAddMap() {
        Log.d(TAG, "doAddMap: ");

        // Builds the map with location shown and clustering enabled, no centre marker, no detailed
        // address and no initial move to the current position.
        mapFragment = new AMAPMapFragment();
        Bundle args = new Bundle();//传参
        args.putBoolean("enableLocation", true);
        args.putBoolean("isShowLocation", true);
        args.putBoolean("isShowMyAddressResult", false); //显示详细地址
        args.putBoolean("isShowCenterMaker", false); //地图中心，显示Maker

        args.putBoolean("needMoveToCurrent", false);
        args.putBoolean("isDefaultReflashIcon", false); //默认刷新图标

        args.putBoolean("enableCluster", true);
        mapFragment.setArguments(args);

        mapFragment.setListener(new absBaseMapFragment.OnMapFragmentInteractionListener(){

            @Override
            public void onInfoWindowClick() {
            }

            @Override
            public void onReFlesh() {
                Log.d(TAG, "onReFlesh: ");
                // A refresh builds and installs a fresh fragment; initData then runs again once
                // that map reports it has loaded.
                initAddMap();
            }

            @Override
            public void onMapMoveFinished(boolean isCameraChanged) {
                if (mTimeegg == null) return;

                // The info window is only shown when an egg is being displayed.
                mapFragment.doShowFocusedInfoWin();

            }
            @Override
            public void onMarkClicked(Object object) {
                // Every marker added here comes from a JTTimeegg, so the clicked object is cast
                // back to one.
                TEGDetailActivity.startActivity(TEGDetailMapActivity.this, (JTTimeegg)object);
            }

            @Override
            public void onMarkerDragEnd(Location location) {
            }

            @Override
            public void onMapLoaded() {
                // Markers are added only after the map is ready, never directly from onCreate.
                initData();
            }

        });

        replaceFragment(R.id.map_container, mapFragment);
    }
    private void initData() {
        Log.d(TAG, "initData: ");
        if (mapFragment == null) {
            Log.d(TAG, "mapFragment == null ");
            return;
        }

        // The receiver is registered before the egg's own marker is added below, so it is already
        // listening when that marker's added broadcast arrives.
        _onInit_localBroadcast_addmarker();

        doShowSameCityTEGS();

        // Without an egg, doShowSameCityTEGS also returns early, so only the receiver is set up.
        if (mTimeegg == null) {
            return;
        }
        mapFragment.doAddTimeeggMarker(mTimeegg, false);

        mapFragment.doShowLocationInfo(mTimeegg.getLocationInfo());
    }

    private void _onInit_localBroadcast_addmarker() {
        _onDestory_localBroadcast_addmarker();
        localReceiver_addamarkerfinished = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mTimeegg  == null) return;

                String mToken = mTimeegg.getAccess_token();
                String sourceToken = intent.getStringExtra("TEGToken");
                Log.d(TAG, "onReceive: map added:" + sourceToken + ".mToken:" + mToken);
                // On the first broadcast whose token matches the displayed egg, the receiver
                // unregisters itself before highlighting, so later matches are ignored.
                if (mToken.equalsIgnoreCase(sourceToken)) {
                    _onDestory_localBroadcast_addmarker();
                    mapFragment.doHighlightShowInfoToken(mToken, 21f, true);

                }
            }
        };

        // The manager is fetched lazily and reused if initData runs again after a refresh.
        if (localBroadcastManager == null)
            localBroadcastManager = LocalBroadcastManager.getInstance(this);

        localBroadcastManager.registerReceiver(localReceiver_addamarkerfinished, JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.MAP_ATEGMARKER_ADDED"));
    }
    private void _onDestory_localBroadcast_addmarker() {
        if (localBroadcastManager != null && localReceiver_addamarkerfinished != null)
            localBroadcastManager.unregisterReceiver(localReceiver_addamarkerfinished);
    }


}
