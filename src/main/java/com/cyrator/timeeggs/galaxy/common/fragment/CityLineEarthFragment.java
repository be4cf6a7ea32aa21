/*
 * Shows a globe page in a WebView and drives it by injecting JavaScript. The page is the bundled
 * asset with ratio and zoom parameters, or a remote share URL when a user token is given. Until
 * the current page finishes loading, a requested location and time are stored rather than sent,
 * and onPageFinished replays them together with any pending city list. Load success is assumed at
 * page start and cleared by network errors, a title containing error, or an uncaught TypeError in
 * the console. The result goes to the listener at finish. Lifecycle callbacks pause, resume, save,
 * restore and finally destroy the WebView.
 */
package com.cyrator.timeeggs.galaxy.common.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseFragment;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTCity;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.cyrator.timeeggs.galaxy.utils.ShareUtil;

import java.util.ArrayList;
import java.util.List;

public class CityLineEarthFragment extends absBaseFragment {
    private static final String TAG = "CityLineEarthFragment";
    private static final String LOAD_MODE = "LoadMode";
    private static final String LOAD_MODE_LOCAL = "local";
    private static final String LOAD_MODE_REMOTE = "remote";
    private static final String USER_TOKEN = "UserToken";
    private static final String EARTH_ZOOM = "EarthZoom";
    private static final String EARTH_MODE = "EarthMode";
    private static final String EARTH_RATIO = "EarthRatio";
    private static final String LOCAL_EARTH_URL = "file:///android_asset/index.html";

    /**
     * Either local or remote, compared case-insensitively to choose the URL and the cache mode.
     */
    private String mLoadMode = "local";
    private String mUserToken;
    private String mURL;
    private float mEarthZoom = 3.0f;
    private float mEarthRatio = 1.2f;
    private String mEarthMode;
    private OnListener mListener;
    private WebView mWebviewEarth;
    /**
     * Time to send with the stored location; -1, or any value not above 0, means no time is sent.
     */
    private int currentTime = -1;

    /**
     * Last requested location, kept while the page loads so that onPageFinished can fly to it.
     */
    private Location currentGPS;
    /**
     * Gates every JavaScript call: true only from onPageFinished until the next page start, local
     * reload or view teardown.
     */
    private boolean isLoadFinshed = false;
    /**
     * Set to true at each page start and turned false by any of the error hooks below.
     */
    private boolean mLoadSuccess = false;
    private List<JTCity> mCityList = new ArrayList<>();
    /**
     * True means no city list is waiting to be sent, either because none was given yet or because
     * it has already been pushed to the page.
     */
    private boolean isInitCityList = true;
    private View rootView;
    /**
     * Read only in onCreateView, where it takes priority over the saved instance state.
     */
    private Bundle webViewState;

    public CityLineEarthFragment() {
    }


    public static CityLineEarthFragment newInstance() {
        CityLineEarthFragment fragment =new CityLineEarthFragment();
        Bundle args = new Bundle();
        args.putString(LOAD_MODE, "local");
        args.putFloat(EARTH_ZOOM, 3f);
        args.putFloat(EARTH_RATIO, 2.1f);
        fragment.setArguments(args);
        return fragment;
    }
    public static CityLineEarthFragment newInstance(float aEarthZoom,float aEarthRatio) {
        CityLineEarthFragment fragment =new CityLineEarthFragment();
        Bundle args = new Bundle();
        args.putString(LOAD_MODE, "local");
        args.putFloat(EARTH_ZOOM, aEarthZoom);
        args.putFloat(EARTH_RATIO, aEarthRatio);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Remote globe in preview mode; an empty token makes onCreate fall back to local mode.
     */
    public static CityLineEarthFragment newInstance(String aUserAccessToken) {
        CityLineEarthFragment fragment =new CityLineEarthFragment();
        Bundle args = new Bundle();
        args.putString(LOAD_MODE, "remote");
        args.putFloat(EARTH_ZOOM, 3f);
        args.putString(USER_TOKEN, aUserAccessToken);
        args.putString(EARTH_MODE, "preview");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLoadFinshed=false;
        if (getArguments() != null) {
            mLoadMode = getArguments().getString(LOAD_MODE);
            mUserToken = getArguments().getString(USER_TOKEN);

            // With no token there is no remote URL to build, so local mode is forced.
            if (TextUtils.isEmpty(mUserToken) ){
                mLoadMode="local";
            }

            // A missing ratio falls back to 2.1; the ratio appears only in the local URL.
            mEarthRatio = getArguments().getFloat(EARTH_RATIO, 2.1f);

            mEarthMode = getArguments().getString(EARTH_MODE);
            mEarthZoom = getArguments().getFloat(EARTH_ZOOM, 3f);

            // Without arguments this is skipped and mURL stays null; doLoadURL then falls back to
            // the local URL.
            mURL = doGetMURL();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_city_line_earth, container, false);
        mWebviewEarth = (WebView) rootView.findViewById(R.id.webview_earth);

        //webview initSetting
        initWebViewSetting(mWebviewEarth);

        // Restoring brings back the saved page without calling doLoadURL, so the URL is built and
        // loaded only for a view with no state.
        if (this.webViewState != null) {
            Log.d(TAG, "webViewState != null");
            mWebviewEarth.restoreState(webViewState);
        }
        else if (savedInstanceState != null) {
            Log.d(TAG, "savedInstanceState != null");
            mWebviewEarth.restoreState(savedInstanceState);
        } else {
            doLoadURL();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if(mWebviewEarth!=null) {
            mWebviewEarth.getSettings().setJavaScriptEnabled(true);
            // Undoes onStop, which switches script execution off; resumeTimers acts on every
            // WebView in the process.
            mWebviewEarth.resumeTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mWebviewEarth!=null) {
            mWebviewEarth.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mWebviewEarth!=null) {
            mWebviewEarth.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mWebviewEarth!=null) {
            mWebviewEarth.getSettings().setJavaScriptEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The web view goes with the fragment's view; a view built again loads its page anew.
        isLoadFinshed = false;
        if(this.mWebviewEarth!=null){
            // Blanks the page and history before detaching and destroying the view; nulling the
            // field makes later doRunJavascript calls do nothing.
            this.mWebviewEarth.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            this.mWebviewEarth.clearHistory();

            ((ViewGroup) this.mWebviewEarth.getParent()).removeView(this.mWebviewEarth);
            this.mWebviewEarth.destroy();
            this.mWebviewEarth = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Load results are no longer delivered once the fragment is detached.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.mWebviewEarth != null) {
            Log.d(TAG, "mWebviewEarth.saveState(outState)");
            // Writes the WebView state into the fragment bundle, which onCreateView hands back to
            // restoreState.
            this.mWebviewEarth.saveState(outState);
        }
    }


    private void initWebViewSetting(WebView aWebView) {
        WebSettings webSettings = aWebView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        //webview zoom setting
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        //default caches setting
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Local pages are always fetched without the cache; remote pages use the default cache
        // rules.
        if (mLoadMode.equalsIgnoreCase(LOAD_MODE_LOCAL)) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        //other setting
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        //abilities
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        aWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {// 页面开始加载
                super.onPageStarted(view, url, favicon);
                // A new page voids the old loaded state, so script calls wait again until it
                // finishes.
                isLoadFinshed = false;
                mLoadSuccess = true;

                // Gives every successful load a location to fly to, using GPSUtil's default when
                // none was requested.
                if (currentGPS == null) {
                    currentGPS = GPSUtil.getShanghai();
                }
                Log.d(TAG, "加载开始" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {// 页面加载完成
                super.onPageFinished(view, url);
                Log.d(TAG, "加载结束" + mLoadSuccess + url);
                isLoadFinshed = true;

                // The listener hears the result on every page finish, failed ones included.
                if (mListener != null) {
                    mListener.onLoadFinshed(mLoadSuccess);
                }

                // Replays the stored location and time now that isLoadFinshed is true; this also
                // sends a pending city list.
                if (mLoadSuccess && currentGPS != null) {
                    gotoCityByGPS(currentGPS, currentTime);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d(TAG, "onLoadResource:" + url);
                super.onLoadResource(view, url);

            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                mLoadSuccess = false;
                Log.d(TAG, "加载faile" + "d1");

                // The code and description accessors of WebResourceError need API 23, so they are
                // logged only on those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.d(TAG, "onReceivedError: " + ".ErrorCode:[" + error.getErrorCode() + ")]" + "Erro.desc:[" + error.getDescription() + "]");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                Log.d(TAG, "onReceivedSslError: " + "Erro.desc:[" + error.toString() + "]");
                // Cancelling stops the load of the resource whose certificate check failed.
                handler.cancel();
            }

        });

        aWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A title containing error, in any letter case, counts as a failed load.
                if (!TextUtils.isEmpty(title) && title.toLowerCase().contains("error")) {
                    mLoadSuccess = false;
                    Log.d(TAG, "加载faile" + "d2");
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(TAG, consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                if (consoleMessage.message().contains("Uncaught TypeError")) {
                    mLoadSuccess = false;
                    Log.d(TAG, "加载faile" + "d3");
                }
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress < 100) {
                    String progress = newProgress + "%";
                    Log.d(TAG, "loading..." + progress);
                }
            }

        });


    }

    /**
     * Reloads the bundled page even after a finished load; the view must exist, because doLoadURL
     * uses mWebviewEarth directly.
     */
    public void doLoadLocalEarth() {
        this.mLoadMode = LOAD_MODE_LOCAL;
        this.isLoadFinshed=false;
        this.mURL =doGetMURL();
        doLoadURL();
    }

    private void doLoadURL() {
        // A page that has already finished is not loaded again.
        if (!this.isLoadFinshed) {

            if (TextUtils.isEmpty(mURL)) {
                this.mLoadMode = LOAD_MODE_LOCAL;
                this.mURL=  this.doGetMURL();
            }
            this.mWebviewEarth.getSettings().setJavaScriptEnabled(true);
            Log.d(TAG, "loadURL:" + this.mURL);
            mWebviewEarth.loadUrl(this.mURL);
        }
    }

    private String doGetMURL() {
        String strURL;

        if (this.mLoadMode.equalsIgnoreCase(LOAD_MODE_LOCAL)) {
            strURL = LOCAL_EARTH_URL+"?1=1";
            strURL += "&ratio=" + this.mEarthRatio;
        } else {
            // Mode and zoom are appended with an ampersand; the token factory adds
            // &mode=preview&zoom=3.0.
            strURL = ShareUtil.getAPIServerShareUserEarthURL(this.mUserToken);
            if (!TextUtils.isEmpty(mEarthMode)) {
                strURL += "&mode=" + this.mEarthMode;
            }
        }
        strURL += "&zoom=" + this.mEarthZoom;

        return strURL;
    }

    public void setListener(OnListener listener) {
        this.mListener = listener;
    }

    public interface OnListener {
        void onLoadFinshed(boolean success);
    }


    public void gotoCityByGPS(Location location, int time) {
        if (location != null) {
            // Before the page finishes only the latest location and time are kept, each call
            // overwriting the last; a null location is ignored.
            if (!this.isLoadFinshed) {
                this.currentGPS = location;
                this.currentTime = time;
            } else {
                // A city list given before the page loaded is sent here, before the time and the
                // move.
                if (!isInitCityList) {
                    setInitCity();
                }

                if (time > 0) {
                    this.setTimeSpan(time);
                }

                // For example, latitude 10.5 and longitude 20.25 give
                // gotoLatLng({lat:10.5,lng:20.25}).
                String scriptURL = "gotoLatLng({lat:" + location.getLatitude() + ",lng:" + location.getLongitude() + "})";
                this.doRunJavascript(scriptURL);
                this.currentGPS = location;
            }
        }
    }

    public void gotoCityByGPS(Location location) {
        gotoCityByGPS(location, -1);
    }

    public void setCities(List<JTCity> cityList) {
        // cityList must not be null, because its size is read for this log line.
        Log.d(TAG, "setCities:cityList.size(): " + cityList.size());
        // Marks the list as pending; setInitCity sends it now if the page is ready, or else the
        // next gotoCityByGPS after the load sends it.
        this.isInitCityList = false;
        this.mCityList = cityList;
        setInitCity();
    }

    private void setInitCity() {
        // An empty list is never sent and stays pending.
        if (this.isLoadFinshed && !this.isInitCityList && this.mCityList.size() > 0) {
            String tmpStr = "";
            List<JTCity> cityList = mCityList;

            for (int i = 0; i < cityList.size(); i++) {
                JTCity city = cityList.get(i);
                Location location = city.getLocation();
                // Cities with no location are skipped; two cities give
                // initCity([{lat:1.0,lng:2.0},{lat:3.0,lng:4.0}]), and a list where every location
                // is missing still sends initCity([]).
                if (location != null) {
                    String strLoc = "{lat:" + location.getLatitude() + ",lng:" + location.getLongitude() + "}";

                    if (!TextUtils.isEmpty(tmpStr)) {
                        tmpStr = tmpStr + ",";
                    }

                    tmpStr = tmpStr + strLoc;
                }
            }

            String scriptURL = "initCity([" + tmpStr + "])";
            doRunJavascript(scriptURL);
            this.isInitCityList = true;
        }
    }

    private void setTimeSpan(int ms) {
        // Assigns the page's global time variable; for example, 5000 sends time = 5000;.
        doRunJavascript("time = " + ms + ";");
    }

    private void setEarthStyle() {
        // A fixed colour palette that is dropped, like every other script, unless the page has
        // finished loading.
        String scriptURL = "setStyle({ land: '#d5eefc',ocean: '#163983', border: '#7e899c', point: '#ea8040', effect: 'rgba(255, 255, 255, 1)'})";
        doRunJavascript(scriptURL);
    }

    private void doRunJavascript(String script) {
        Log.d(TAG, "isLoadFinshed：" + this.isLoadFinshed);
        // Calls made before the load or after onDestroyView are dropped, not queued; only
        // gotoCityByGPS and setCities keep state for later.
        if (mWebviewEarth != null && this.isLoadFinshed) {
            // Switched on again because onStop may have turned script execution off.
            mWebviewEarth.getSettings().setJavaScriptEnabled(true);
            String scriptURL = "javascript:" + script;
            Log.d(TAG, "jscommand:" + scriptURL);
            mWebviewEarth.loadUrl(scriptURL);
        }
    }
}
