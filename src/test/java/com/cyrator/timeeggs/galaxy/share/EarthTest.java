/*
 * Checks the pages that show the earth in a WebView. The cityline earth page first loads the
 * server's preview page for a user. When that load fails, it falls back to the local index.html
 * asset and then points the globe at the user's first city. Robolectric does not run WebView
 * callbacks, so the test calls the WebViewClient's start, error and finish callbacks by hand and
 * reads each URL the view loads. The About screen shows the app's version and loads the local
 * earth directly.
 */
package com.cyrator.timeeggs.galaxy.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.view.View;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTCity;
import com.cyrator.timeeggs.galaxy.user.AboutUsActivity;
import com.cyrator.timeeggs.galaxy.user.UserCitylineEarthActivity;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The earth pages: the server's cityline page, the local earth as fallback, and the About screen. */
public class EarthTest extends ServerTest {

    @Test
    public void earthPageLoadsTheServerPageAndFallsBackToTheLocalEarthWithTheCities() throws Exception {
        // The user comes from ShareTest, with a Beijing egg on the server and an access token set.
        JTUser user = ShareTest.userWithEarth("13900000301");
        Location beijing = new Location("gps");
        beijing.setLatitude(39.9);
        beijing.setLongitude(116.4);
        JTCity city = new JTCity("北京市");
        city.setLocation(beijing);
        ArrayList<JTCity> cities = new ArrayList<>();
        cities.add(city);
        // The city list is set locally. Its one city's location is what the local earth later
        // moves to.
        user.setCityList(cities);

        // A plain host Activity only captures the Intent that startActivity builds.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserCitylineEarthActivity.startActivity(host, user);
        Intent intent = shadowOf(host).getNextStartedActivity();
        UserCitylineEarthActivity earth = Robolectric.buildActivity(UserCitylineEarthActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, earth.findViewById(R.id.earth_container).getVisibility());
        WebView web = earth.findViewById(R.id.webview_earth);
        String url = shadowOf(web).getLastLoadedUrl();
        // The preview link is the cityline share link plus mode=preview&zoom=3.0.
        assertEquals(GalaxyApplication.getAPIServerURL() + "teg/timeeggs/cityline-share?access_token="
                + user.getAccesstoken() + "&mode=preview&zoom=3.0", url);
        // Fetching the link from the server confirms that the page lists the egg's city.
        assertTrue(ShareTest.get(url).contains("北京市"));

        // the WebView cannot reach the page: the local earth with the user's cities
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The callbacks run in the order a real failed load would: start, error, finish.
        client.onPageStarted(web, url, null);
        // isForMainFrame returns true, so the error concerns the page itself and not one of its
        // resources.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // A connection error, the case in which the WebView cannot reach the server.
        client.onReceivedError(web, request, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        // Finishing after the error switches the view to the local asset.
        client.onPageFinished(web, url);
        String local = shadowOf(web).getLastLoadedUrl();
        // The local earth is loaded with ratio 2.1 and the same zoom of 3.0.
        assertEquals("file:///android_asset/index.html?1=1&ratio=2.1&zoom=3.0", local);
        // The asset's own load is also finished by hand. On finish, the view runs a script that
        // moves to the first city.
        client.onPageStarted(web, local, null);
        client.onPageFinished(web, local);
        // The coordinates come from the city's location: 39.9 and 116.4.
        assertEquals("javascript:gotoLatLng({lat:39.9,lng:116.4})", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsTheVersionOverTheEarth() throws Exception {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        PackageInfo info = about.getPackageManager().getPackageInfo(about.getPackageName(), 0);
        // The version label reads name[code][PRD], built from the installed package info.
        assertEquals(info.versionName + "[" + info.versionCode + "][PRD]",
                ((TextView) about.findViewById(R.id.app_version_info)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.earth_container).getVisibility());
        WebView web = about.findViewById(R.id.webview_earth);
        // About loads the local earth at once, with ratio 2.6 and zoom 1.6, with no server page
        // first.
        assertEquals("file:///android_asset/index.html?1=1&ratio=2.6&zoom=1.6", shadowOf(web).getLastLoadedUrl());
        String local = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, local, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, local);
        // Only the latitude's leading 31. is checked, and the rest of the coordinates are left
        // open.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:gotoLatLng({lat:31."));
    }
}
