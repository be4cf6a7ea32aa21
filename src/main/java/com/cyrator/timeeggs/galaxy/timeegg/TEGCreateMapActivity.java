/*
 * Lets the user view or pick a time egg's location on a map fragment, in one of two modes chosen
 * by the launch extras. Read-only mode, started with an egg, shows that egg's marker after a
 * shared-element transition; edit mode, started for a result with a location, shows a single
 * marker the user can drag. A dragged marker or a device fix becomes the pending pick in
 * mNewGeoLocation, which starts an address lookup and shows the apply item. Applying returns the
 * pick to the caller, while back or home with a pending pick first asks before discarding it.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.Guidance;
import com.cyrator.timeeggs.galaxy.map.AMAPMapFragment;
import com.cyrator.timeeggs.galaxy.map.absBaseMapFragment;
import com.cyrator.timeeggs.galaxy.network.NetworkStateHandler;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGeoLocation;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;

/**
 * Receives marker, location and refresh callbacks from the map fragment it hosts.
 */
public class TEGCreateMapActivity extends absBaseActivity implements absBaseMapFragment.OnMapFragmentInteractionListener {
    private static final String TAG = "TEGCreateMapActivity";
    /**
     * Created in onCreate; every later map call goes through it.
     */
    private AMAPMapFragment mapFragment = null;
    /**
     * Only created in edit mode, so it stays null in read-only mode, hence the null check in
     * onDestroy.
     */
    private NetworkStateHandler.NetworkConnectReceiver mNetworkConnectReceiver;

    /**
     * Location shown on opening; never null after onCreate, and in read-only mode it is the egg's
     * own location.
     */
    private JTGeoLocation mGeoLocation;
    /**
     * Pending pick, null when there is nothing to apply; only ever set in edit mode.
     */
    private JTGeoLocation mNewGeoLocation;
    private JTTimeegg mTimeegg;
    private boolean mReadOnly = false;

    /**
     * Read-only launch: context must be an Activity whose layout holds R.id.btn_tegmap, which is
     * shared under the name "tran_map".
     */
    public static void startActivity(Context context, JTTimeegg timeegg) {
        Intent mIntent = new Intent(context, TEGCreateMapActivity.class);
        mIntent.putExtra("Timeegg", timeegg);
        mIntent.putExtra("ReadOnly", true);

        Pair<View, String> pair_img = Pair.create(((Activity) context).findViewById(R.id.btn_tegmap), "tran_map");
        context.startActivity(mIntent, ActivityOptionsCompat
                .makeSceneTransitionAnimation((Activity) context, pair_img).toBundle());
    }

    /**
     * Edit launch: context must be a FragmentActivity, and the pick comes back to its
     * onActivityResult with request code 621.
     */
    public static void startActivity(Context context, JTGeoLocation mGps) {
        Intent mIntent = new Intent(context, TEGCreateMapActivity.class);
        mIntent.putExtra("GeoLocation", mGps);
        mIntent.putExtra("ReadOnly", false);
        ((FragmentActivity) context).startActivityForResult(mIntent, 621);
    }

    /**
     * Edit launch from the egg's location; the result comes back as in the GeoLocation form.
     */
    public static void startActivityForResult(Activity activity, JTTimeegg timeegg) {
        startActivity(activity, timeegg.getLocationInfo());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tegcreate_map);

        // 初始化传值
        mGeoLocation = (JTGeoLocation) getIntent().getSerializableExtra("GeoLocation");
        // A missing GeoLocation extra becomes an empty one so later calls need no null check; an
        // egg extra then overrides it with the egg's location.
        if (mGeoLocation == null) mGeoLocation = new JTGeoLocation();
        mTimeegg = (JTTimeegg) getIntent().getSerializableExtra("Timeegg");
        if (mTimeegg != null) mGeoLocation = mTimeegg.getLocationInfo();
        mReadOnly = getIntent().getBooleanExtra("ReadOnly", false);
        Log.d(TAG, "onCreate: mGeoLocation.getGpstype:" + mGeoLocation.getGpstype());

        // region TOOLBAR
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_activity_tegcreateMap));
            if (mReadOnly) {
                actionBar.setTitle(getString(R.string.title_activity_tegInMap));
            }
        }
        // endregion

        // region Map Table
        if (!mReadOnly) {
            // A restored connection retries the address lookup, which does nothing unless a pick
            // is pending with no city yet.
            mNetworkConnectReceiver = NetworkStateHandler.getReceiver(this, new NetworkStateHandler.ReConnected() {
                @Override
                public void onReConnected() {
                    queryAddress();
                }
            });
        }

        mapFragment = new AMAPMapFragment();
        Bundle bundle = new Bundle();
        // Device location is on and shown, but there is no own-address panel, no centre marker and
        // no automatic move to the device, since initTEGInMapView moves the camera itself.
        bundle.putBoolean("enableLocation", true);
        bundle.putBoolean("isShowLocation", true);
        bundle.putBoolean("isShowMyAddressResult", false);
        bundle.putBoolean("isShowCenterMaker", false);
        bundle.putBoolean("needMoveToCurrent", false);

        mapFragment.setArguments(bundle);
        replaceFragment(R.id.map_container, mapFragment);

        // Starts with no pending pick; markers and camera are set up later in onResume.
        setNewLatLng(null);
        // endregion
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);
        // The view is reset only while no pick is pending, so a pick that has not been applied
        // is kept when the screen comes back to the front.
        if (!hasNewLatLng()) {
            initTEGInMapView();
        }
        if (!mReadOnly) {
            Guidance.showGuideReLocateOnMap(this);
        }
    }

    @Override
    protected void onDestroy() {
        // 关闭网络广播的监听
        if (mNetworkConnectReceiver != null) {
            // The network receiver is released before the base class tears the activity down.
            mNetworkConnectReceiver.doDestory();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // A pending pick turns back into the discard prompt instead of closing at once.
        if (hasNewLatLng()) {
            clickedBtnBackup();
        } else {
            super.onBackPressed();
        }
    }

    // region Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.teg_createmap_toolbar, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
                case R.id.apply:
                    // Apply is shown and enabled only while a pick is pending; setNewLatLng and
                    // onReFlesh call invalidateOptionsMenu so this check runs again.
                    item.setEnabled(hasNewLatLng());
                    item.setVisible(hasNewLatLng());
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button behaves like back: with a pending pick it goes through the discard
                // prompt.
                if (hasNewLatLng()) {
                    clickedBtnBackup();
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.apply:
                attemptApply();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    // endregion

    private void clickedBtnBackup() {
        // Read-only closes without asking; edit mode finishes only when the first listener passed
        // to showDiscardAlert fires, and the second listener is null.
        if (mReadOnly) {
            finish();
        } else {
            DialogUtil.showDiscardAlert(this,
                    getString(R.string.message_createteggps_abort_title),
                    getString(R.string.message_createteggps_abort_desc),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }, null);
        }
    }

    // region Map
    private void initTEGInMapView() {
        setNewLatLng(null);
        mapFragment.clearAllTimeeggMarkers();
        if (mReadOnly) {
            // 显示单个teg
            mapFragment.addTimeeggMarker(mTimeegg, false);
        } else {
            // 显示一个标记及其tips
            Location gps84_Location = GPSUtil.gcj02_To_Gps84(mGeoLocation.getGPSLocation());
            mapFragment.addMarker(gps84_Location, false);

            // A stored location without a city is turned straight into a pending pick, so its
            // address is looked up and apply appears at once, as when the caller passes bare
            // coordinates.
            if (TextUtils.isEmpty(mGeoLocation.getCity())) {
                setNewLatLng(mGeoLocation.getGPSLocation());
            }
        }
        mapFragment.doMoveToPositionByAMAP(mGeoLocation.getGPSLocation());
        mapFragment.showLocationInfo(mGeoLocation);
    }

    @Override
    public void onReFlesh() {
        // The re-init clears the pending pick, so the menu is refreshed to hide apply.
        initTEGInMapView();
        invalidateOptionsMenu();
    }
    @Override
    public void onMapMoveFinished() { }
    @Override
    public void onMarkClicked(JTTimeegg teg) { }
    @Override
    public void onUpdateMyAddress(JTGeoLocation gloc) { }
    @Override
    public void onMarkerDragEnd(Location gps84_mapHasMoved) {
        // The dragged position arrives in GPS84 form and is converted before being stored, the
        // form queryAddress converts back from.
        Location amap_Position = GPSUtil.convertGSP2AMAP(gps84_mapHasMoved);
        setNewLatLng(amap_Position);
    }
    @Override
    public void onLocationChanged(Location gps84_MyPosition) {
        // Device fixes replace the pick only while the stored location is marked non-GPS, so a
        // stored real position is not overwritten as the user moves.
        if (mGeoLocation.isNonGPS()) {
            Location amap_Position = GPSUtil.convertGSP2AMAP(gps84_MyPosition);
            setNewLatLng(amap_Position);
        }
    }

    /**
     * Stores a map position as the pending pick, or clears it on null; ignored in read-only mode.
     * The provider becomes the gps type and the coordinates become strings, e.g. latitude 31.5 is
     * stored as "31.5". The city is blanked so queryAddress treats the address as unknown and
     * fetches it; one object is reused across picks.
     */
    private void setNewLatLng(Location latLng) {
        if (!mReadOnly) {
            if (latLng == null) {
                mNewGeoLocation = null;
            } else {
                if (mNewGeoLocation == null) mNewGeoLocation = new JTGeoLocation();
                mNewGeoLocation.setGpstype(latLng.getProvider());
                mNewGeoLocation.setLatitude(latLng.getLatitude()+"");
                mNewGeoLocation.setLongitude(latLng.getLongitude() + "");
                mNewGeoLocation.setCity("");
                invalidateOptionsMenu();
                queryAddress();
            }
        }
    }

    private boolean hasNewLatLng() {
        return mNewGeoLocation != null;
    }
    // endregion

    // region Apply Or Cancel
    private void attemptApply() {
        // Apply without a pending pick does nothing.
        if (hasNewLatLng()) {
            doApply();
        }
    }
    private void doApply() {
        if (mReadOnly) {
            finish();
        } else {
            // The pick is returned under "GEOLocation", a different key from the "GeoLocation"
            // launch extra.
            Intent intent =new Intent(this, TEGCreateActivity.class);
            if (mNewGeoLocation != null) {
                intent.putExtra("GEOLocation", mNewGeoLocation);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    // endregion

    private void queryAddress() {
        // Looks up the pick's address only while its city is empty, so a pick whose address is
        // already known is not queried again. The stored coordinates go back through
        // gcj02_To_Gps84 for the query, and the fragment shows a searching state until the
        // callback fills in city, country and location.
        if (!mReadOnly && mNewGeoLocation != null) {
            String address = mNewGeoLocation.getCity();
            if (TextUtils.isEmpty(address)) {
                Location amap_location = mNewGeoLocation.getGPSLocation();
                Location gps84_Location = GPSUtil.gcj02_To_Gps84(amap_location);
                mapFragment.showIsSearching();
                mapFragment.queryAddressByLatLon(gps84_Location.getLatitude(), gps84_Location.getLongitude(), new absBaseMapFragment.onQueryAddress() {
                    @Override
                    public void onUpdateAddress(JTGeoLocation geoLocation) {
                        // The pick may have been cleared, e.g. by onResume or onReFlesh, before
                        // the answer arrives, so that late result is dropped.
                        if (mNewGeoLocation == null) return;
                        mNewGeoLocation.setCity(geoLocation.getCity());
                        mNewGeoLocation.setCountry(geoLocation.getCountry());
                        mNewGeoLocation.setLocation(geoLocation.getLocation());
                        mapFragment.showLocationInfo(mNewGeoLocation);
                    }
                });
            }
        }
    }
}
