/*
 * Builds the about screen: a toolbar with up navigation, a version line, and two text blocks whose
 * spaces become line breaks. When enableEarthBg is set, every text is turned white, the earth
 * container is shown, and a CityLineEarthFragment is placed in it and sent to a location taken
 * from GPSUtil. Pause and resume are forwarded to UMENGUtil.
 */
package com.cyrator.timeeggs.galaxy.user;

import android.location.Location;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.fragment.CityLineEarthFragment;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

/**
 * About screen with a version line and two text blocks over an earth background.
 */
public class AboutUsActivity extends absBaseActivity {

    /**
     * Shows the earth behind the texts (the block at the end of onCreate).
     */
    private boolean enableEarthBg = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_activity_aboutus));
        }
        TextView txtVersionInfo = (TextView)findViewById(R.id.app_version_info);
        // The version line is name, code and a fixed PRD tag, with the channel appended when UMENG
        // is on; for example, name 1.2, code 5 and channel X give "1.2[5][PRD][X]".
        String strInfo = Util.getVersionName(this) +"[" +Util.getVersionCode(this)+"][PRD]";
        if (GalaxyApplication.enableUMENG){
            strInfo += "[" + GalaxyApplication.UMENG_CHANNEL + "]";
        }
        txtVersionInfo.setText(strInfo);

        TextView txtAboutus1 = (TextView)findViewById(R.id.aboutus1);
        String strAboutus1 = getString(R.string.aboutus1);
        // Every space becomes a CRLF, so each word of the string resource sits on its own line;
        // for example, "a b" shows as two lines.
        strAboutus1 = strAboutus1.replace(" ","\r\n");
        txtAboutus1.setText(strAboutus1);

        TextView txtAboutus2 = (TextView)findViewById(R.id.aboutus2);
        String strAboutus2 = getString(R.string.aboutus2);
        strAboutus2 = strAboutus2.replace(" ","\r\n");
        txtAboutus2.setText(strAboutus2);

        if (enableEarthBg) {
            TextView txtCompanyName = (TextView) findViewById(R.id.company_name);
            TextView txtCopyright = (TextView) findViewById(R.id.copyright);
            // The texts are turned white only in this mode so they contrast with the earth
            // background; otherwise they keep the layout's colours.
            txtCompanyName.setTextColor(getResources().getColor(R.color.color_white));
            txtCopyright.setTextColor(getResources().getColor(R.color.color_white));
            txtVersionInfo.setTextColor(getResources().getColor(R.color.color_white));
            txtAboutus1.setTextColor(getResources().getColor(R.color.color_white));
            txtAboutus2.setTextColor(getResources().getColor(R.color.color_white));
            // The earth container is made visible only here, so with the flag off it keeps
            // whatever visibility the layout gives it.
            ConstraintLayout earthContainer = (ConstraintLayout) findViewById(R.id.earth_container);
            earthContainer.setVisibility(View.VISIBLE);

            CityLineEarthFragment citylineEarthFragment = CityLineEarthFragment.newInstance(1.6f, 2.6f);
            replaceFragment(R.id.earth_fragment_container, citylineEarthFragment);
            Location location = GPSUtil.getShanghai();
            // Adding 720 degrees is two full turns, so the point stays on the same meridian while
            // its longitude value grows by two revolutions; this changes the very Location object
            // that getShanghai returned.
            location.setLongitude(location.getLongitude() + 720);
            citylineEarthFragment.gotoCityByGPS(location, 20000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // UMENGUtil receives every pause and resume of this screen, each right after the matching
        // super call.
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);
    }

}
