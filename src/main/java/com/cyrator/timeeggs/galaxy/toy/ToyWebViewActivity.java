/*
 * Shows two WebViews from one layout: an earth view that loads a bundled asset page, and a map
 * view that loads a page under the application's toy web URL with a userid query. Both get the
 * same zoom, viewport, encoding and DOM storage setup from initWebViewSetting. Only the map view
 * gets a WebViewClient, which toasts page start, page finish and, on API 23 and up, load errors.
 * The lifecycle methods handle both views together: JavaScript is switched on at resume and off at
 * stop, timers pause at stop and resume at restart, and onDestroy tears each view down.
 */
package com.cyrator.timeeggs.galaxy.toy;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;

public class ToyWebViewActivity  extends absBaseActivity  {
    private static final String TAG="ToyWebViewActivity";

    /**
     * Each settings object is captured right after its view is found in initWebView, so the
     * lifecycle methods can toggle JavaScript through it; the code relies on it being set whenever
     * the matching view field is set.
     */
    private WebSettings mWebSettings;
    private WebView mWebView;
    private WebSettings mWebSettings_earth;
    private WebView mEarthView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toy_web_view);
        initWebView();
    }

    private void initEarth(){
        mEarthView = (WebView)findViewById(R.id.webview_earth);
        String urlString = GalaxyApplication.getToyWebURL() + "earth?userid=121";
        mEarthView.loadUrl(urlString);
        initWebViewSetting(mEarthView);
        mWebSettings_earth = mEarthView.getSettings();
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(false);

        // 可以缩放
        mWebSettings.setSupportZoom(true);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setDisplayZoomControls(false);

        mWebSettings.setLoadsImagesAutomatically(true);
        mWebSettings.setDefaultTextEncodingName("utf-8");
        mWebSettings.setDomStorageEnabled(true);


    }


    private void initWebView(){
        mEarthView =(WebView)findViewById(R.id.webview_earth);
        String strEarthURL = "file:///android_asset/index.html";
        mEarthView.loadUrl(strEarthURL);
        initWebViewSetting(mEarthView);
        mWebSettings_earth = mEarthView.getSettings();

        mWebView = (WebView)findViewById(R.id.webview_map);
        // The map page URL is the configured toy base URL plus a fixed path and userid, for
        // example base + "test?userid=121".
        String strMapURL = GalaxyApplication.getToyWebURL() + "test?userid=121";
        mWebView.loadUrl(strMapURL);
        initWebViewSetting(mWebView);
        mWebSettings = mWebView.getSettings();


        // Only the map view gets this client; the earth view keeps WebView's default handling and
        // shows no toasts.
        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Toast toast =Toast.makeText(ToyWebViewActivity.this, "加载开始", Toast.LENGTH_SHORT);
                toast.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Toast toast =Toast.makeText(ToyWebViewActivity.this, "加载结束", Toast.LENGTH_SHORT);
                toast.show();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // getErrorCode and getDescription on WebResourceError exist only from API 23, so
                // the toast is limited to that level.
                if(Build.VERSION.SDK_INT >= 23) {
                    Toast toast =Toast.makeText(ToyWebViewActivity.this, "error" + error.getErrorCode() + error.getDescription(), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }


        });


    }

    @Override
    protected void onPause() {
        super.onPause();

        // WebView.onPause halts per-view work while the activity is hidden; onResume below undoes
        // it for each view that is still set.
        if (mWebView != null) {
            mWebView.onPause();
        }
        if (mEarthView != null){
            mEarthView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.mWebView != null) {
            // JavaScript is turned back on here because onStop turns it off for both views.
            mWebSettings.setJavaScriptEnabled(true);
            mWebView.onResume();
        }
        if (this.mEarthView != null){
            mWebSettings_earth.setJavaScriptEnabled(true);
            mEarthView.onResume();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mWebView != null) {
            mWebSettings.setJavaScriptEnabled(false);
            // pauseTimers pauses layout, parsing and JavaScript timers for every WebView in the
            // process, not only this one; resumeTimers in onRestart undoes it.
            mWebView.pauseTimers();
        }
        if (mEarthView != null) {
            mWebSettings_earth.setJavaScriptEnabled(false);
            mEarthView.pauseTimers();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mWebView != null) {
            mWebView.resumeTimers();
        }
        if (mEarthView != null) {
            mEarthView.resumeTimers();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Each view is blanked, its history cleared and detached from its parent before
            // destroy, because a WebView should be out of the view tree when destroyed; nulling
            // the field makes the other null checks skip it afterwards.
            mWebView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
            mWebView.clearHistory();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;

        }
        if (mEarthView != null) {
            mEarthView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
            mEarthView.clearHistory();
            ((ViewGroup) mEarthView.getParent()).removeView(mEarthView);
            mEarthView.destroy();
            mEarthView = null;
        }
        // super.onDestroy runs only after both views are torn down.
        super.onDestroy();

    }

    /**
     * Wide viewport honours the page's viewport settings without zooming out to overview; pinch
     * zoom works with the on-screen zoom buttons hidden; images load automatically, UTF-8 is the
     * default text encoding, and DOM storage is on for pages that use localStorage.
     */
    private void initWebViewSetting(WebView aWebView){
        WebSettings aWebSettings = aWebView.getSettings();

        aWebSettings.setUseWideViewPort(true);
        aWebSettings.setLoadWithOverviewMode(false);

        // 可以缩放
        aWebSettings.setSupportZoom(true);
        aWebSettings.setBuiltInZoomControls(true);
        aWebSettings.setDisplayZoomControls(false);

        aWebSettings.setLoadsImagesAutomatically(true);
        aWebSettings.setDefaultTextEncodingName("utf-8");
        aWebSettings.setDomStorageEnabled(true);


    }
}
