/*
 * Turns a latitude/longitude pair into a place name by calling a reverse-geocoding web service.
 * QueryLocationTask stores the coordinates and the coordinate type. When it runs, it calls
 * doQueryLocation, which fills a GET JTRequest with the query parameters and hands it to
 * sendHttpRequest with the configured geocoder URL. sendHttpRequest opens the connection and wraps
 * the reply in an anonymous JTResponse. That response's parser maps the service's status/result
 * JSON onto success, code and msg, and onto a data object holding location, country and city.
 * Failures are reported through codes 4001, 4002, 9003 or 9001.
 */
package com.cyrator.timeeggs.galaxy.map.location;

import android.text.TextUtils;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.base.absBaseTask;
import com.cyrator.timeeggs.galaxy.network.HttpUtil;
import com.cyrator.timeeggs.galaxy.network.JTRequest;
import com.cyrator.timeeggs.galaxy.network.JTResponse;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoBaidu {
    private static final String TAG = "GeoBaidu";

    // Baidu API KEY
    private static final String BAIDUAPIURL_KEY = "YOUR_BAIDU_API_KEY";

    public static class QueryLocationTask extends absBaseTask {

        /**
         * Coordinates sent as the location parameter "lat,lon"; for example, 31.2 and 121.5 become
         * "31.2,121.5".
         */
        double mlat;
        double mlon;
        /**
         * Coordinate type sent as coordtype; an empty value is replaced by gcj02ll when the
         * request is built.
         */
        String mCoordtype = "";

        /**
         * 更新坐标
         * @param lat
         * @param lon
         */
        public QueryLocationTask(double lat,double lon){
            mlat = lat;
            mlon = lon;
            // This constructor always asks for gcj02ll coordinates.
            mCoordtype = "gcj02ll";
        }

        /**
         * 更新坐标
         * @param lat
         * @param lon
         * @param coordtype
         */
        public QueryLocationTask(double lat,double lon,String coordtype){
            mlat = lat;
            mlon = lon;
            mCoordtype = coordtype;
        }
        @Override
        protected JTResponse doInBackground(Void... params) {

            // Runs the whole blocking query and returns its response, success or error, as the
            // task's result.
            return doQueryLocation(mlat,mlon,mCoordtype);
        }

    }

    /**
     * 查询坐标对应的位置名称（具体到建筑物、省/市）
     * @param lat
     * @param lon
     */

    private static JTResponse doQueryLocation(double lat,double lon,String mCoordtype){

        String rootURL = "";
        JTRequest jtRequest = new JTRequest();

        jtRequest.method = "GET";
        jtRequest.put("output","json");
        // TextUtils.isEmpty treats both null and "" as empty, so either one falls back to gcj02ll.
        jtRequest.put("coordtype", TextUtils.isEmpty(mCoordtype)?"gcj02ll":mCoordtype);
        jtRequest.put("ak", BAIDUAPIURL_KEY);
        jtRequest.put("location", lat + "," + lon);

        rootURL = GalaxyApplication.getGeocoderURL(); // a setting (res/values/settings.xml)

        return sendHttpRequest(rootURL, jtRequest);
    }

    /**
     * Sends the request to fullurl and returns a JTResponse parsed with the geocoder's own reply
     * format; any exception while connecting, writing or reading yields code 9001 with the
     * exception attached.
     */
    private static JTResponse sendHttpRequest(String fullurl,
                                              final JTRequest request){
        JTResponse errResponse;
        HttpURLConnection conn = null ;
        try {
            String strURL = fullurl;
            boolean isGet = "GET".equalsIgnoreCase(request.method);
            if (isGet) {
                // GET parameters go in the query string, joined with & if fullurl already has a
                // query and started with ? otherwise; for example, a base ending in ?x=1 gets
                // &output=json… appended, while a base without ? gets ?output=json….
                strURL += (fullurl.contains("?") ? "&" : "?") + request.getString();
            }
            URL url = new URL(strURL);
            conn =(HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(HttpUtil.HTTPTIMEOUT);
            conn.setReadTimeout(HttpUtil.HTTPTIMEOUT);
            conn.setDoInput(true);
            // Output is opened only for non-GET methods, whose parameters go in the body instead
            // of the URL.
            conn.setDoOutput(!isGet);
            conn.setRequestMethod(request.method);

            if (!isGet) {
                DataOutputStream out =new DataOutputStream(conn.getOutputStream());
                // The body is the same key=value string used for GET, encoded as UTF-8.
                out.write(request.getString().getBytes("utf-8"));
            }

            Log.d(TAG, "sendHttpRequest: " + strURL);

            InputStream in = conn.getInputStream();
            // The parser is overridden because this service answers with status/result fields, not
            // the success/status/data shape that JTResponse parses by default.
            errResponse = new JTResponse(in) {
                @Override
                protected void parseResponseString(String strResponse) {
                    Log.d(TAG,strResponse);
                    String country = "";
                    String city = "";
                    try {
                        JSONObject jsonObject = new JSONObject(strResponse);
                        // A status of 0 means success; any other value becomes code 4001 with msg
                        // "error" plus the status, so 5 gives "error5".
                        int status = jsonObject.getInt("status");
                        if (status != 0){
                            success = false;
                            code = "4001";
                            msg = "error"+status;
                            return ;
                        }
                        JSONObject result = jsonObject.getJSONObject("result");
                        if (result == null){
                            success = false;
                            code = "4002";
                            msg = "error"+status;
                            return ;
                        }

                        // A missing formatted_address, addressComponent, country or city makes
                        // getString or getJSONObject throw, which lands in the JSONException
                        // branch as code 9003.
                        String location = result.getString("formatted_address");
                        JSONObject addressComponent = result.getJSONObject("addressComponent");
                        if(addressComponent != null) {
                            country = addressComponent.getString("country");
                            city = addressComponent.getString("city");
                        }
                        success = true;
                        code = "0";
                        msg="";
                        // data is rebuilt here with exactly three keys: location, country and
                        // city.
                        data = new JSONObject();

                        /** 台湾省统一为台湾 */
                        if(location != null)
                            location = location.replace("台湾省","台湾");

                        data.put("location",location);
                        data.put("country",country);
                        data.put("city",city);
                    } catch (JSONException e){
                        if (GalaxyApplication.isDebug)
                            e.printStackTrace();
                        // Malformed or incomplete JSON is reported as code 9003 with the parser's
                        // message appended.
                        success = false;
                        code = "9003";
                        msg = "JSONException" + e.getMessage();
                    } finally {
                        // finally makes toPrintLog run on every path, including the early returns
                        // for a bad status.
                        toPrintLog();
                    }
                }
            };
        }catch (Exception e){
            e.printStackTrace();
            errResponse = new JTResponse("9001",e);
        }finally {
            // The connection is released whether the reply was read or an exception was thrown.
            if (conn != null){
                conn.disconnect();
            }
        }
        return errResponse;
    }
}
