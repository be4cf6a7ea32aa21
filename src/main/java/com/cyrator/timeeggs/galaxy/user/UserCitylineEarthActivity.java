/*
 * Shows a user's city line on an earth view together with a share panel. Callers launch it through
 * startActivity, which puts the user into the intent; onCreate reads the user back, sets up the
 * toolbar, and adds the earth fragment only when the user has an access token. The earth fragment
 * reports its load result through a listener, and on failure the activity falls back to the city
 * list the user object already carries. The share fragment is added in every case, and the
 * toolbar's share item calls into it.
 */
package com.cyrator.timeeggs.galaxy.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.fragment.CityLineEarthFragment;
import com.cyrator.timeeggs.galaxy.sharetosns.ShareToSNSFragment;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTCity;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;

public class UserCitylineEarthActivity extends absBaseActivity {

    private static final String TAG = "UserCitylineEarthActivi";
    private JTUser mUser;
    private CityLineEarthFragment citylineEarthFragment;
    private ShareToSNSFragment sharetoFragment;
    private ActionBar actionBar;
    private FrameLayout earthContainer;

    /**
     * 相当于Activity的构造函数，所有有关本Activity的跳转都要通过调用该Activity完成
     *
     * @param context
     * @param aUser User
     */
    public static void startActivity(Context context, JTUser aUser) {
        // A null user is silently ignored and no activity is started, which is what lets onCreate
        // read the extra without a null check.
        if (aUser != null) {
            Intent intent = new Intent(context, UserCitylineEarthActivity.class);
            intent.putExtra("User", aUser);
            context.startActivity(intent);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_cityline_earth);
        // The "User" key must match the one written in startActivity; the cast assumes a JTUser
        // was stored there.
        mUser = (JTUser) getIntent().getSerializableExtra("User");
        String token = mUser.getAccesstoken();
        mProgressView = (ProgressBar) findViewById(R.id.simple_progress);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            String defaultTitle = getString(R.string.message_share_earth_pagetitle);
            actionBar.setTitle(defaultTitle);
        }

        earthContainer = (FrameLayout) findViewById(R.id.earth_container);
        // The container starts hidden so that a user without a token sees no empty earth area; it
        // is shown only after the fragment is placed in it.
        earthContainer.setVisibility(View.GONE);

        // A null or empty token skips the earth fragment entirely, so citylineEarthFragment stays
        // null in that case.
        if (!TextUtils.isEmpty(token)) {
            citylineEarthFragment = CityLineEarthFragment.newInstance(token);
            citylineEarthFragment.setListener(new CityLineEarthFragment.OnListener() {
                @Override
                public void onLoadFinshed(boolean isSuccess) {
                    Log.d(TAG, "onLoadFinshed: isSuccess:" + isSuccess);
                    //如果网络端更新不成功，则更新本地的城市列表
                    if (!isSuccess) {
                        // When the network load fails, the fragment switches to its local earth,
                        // gets the user's own cities, and centres on the first one; the isEmpty
                        // check protects get(0), and a null first entry is skipped.
                        citylineEarthFragment.doLoadLocalEarth();
                        citylineEarthFragment.setCities(mUser.getCityList());
                        if (!mUser.getCityList().isEmpty()) {
                            JTCity city = mUser.getCityList().get(0);
                            if (city != null) {
                                citylineEarthFragment.gotoCityByGPS(city.getLocation());
                            }
                        }
                    }
                }
            });
            replaceFragment(R.id.earth_container, citylineEarthFragment);
            earthContainer.setVisibility(View.VISIBLE);

        }
        // The share fragment is added even without a token, so the share menu item still has a
        // target.
        sharetoFragment = ShareToSNSFragment.newInstance();
        sharetoFragment.setUser(mUser);
        replaceFragment(R.id.sharetosns_container, sharetoFragment);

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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_usercitylineearth_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retvalue;

        switch (item.getItemId()) {
            // The share item is handled here and reports true; every other item, including
            // home-up, goes to the base class.
            case R.id.nav_share_usercitylineearth:
                sharetoFragment.showShareMenu();
                retvalue = true;
                break;
            default:
                retvalue = super.onOptionsItemSelected(item);
        }

        return retvalue;
    }

}
