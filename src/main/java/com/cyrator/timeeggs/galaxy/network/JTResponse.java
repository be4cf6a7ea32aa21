/*
 * Reads the app server's standard reply into the fields inherited from absResponse. That reply is
 * an object with success, a status object holding code and msg, and an optional data object.
 * Besides the stream and error constructors, one constructor parses a JSON string received another
 * way and one builds a local reply from given values. parseResponseString reports any missing or
 * malformed part of success/status as code 9003.
 */
package com.cyrator.timeeggs.galaxy.network;

import android.util.Log;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.base.absResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JTResponse extends absResponse{
    private static final String TAG = "JTResponse";

    public JTResponse(InputStream in){
        super(in);
    }

    public JTResponse(String errCode, Exception e){
        super(errCode,e);
    }

    /**
     * Parses a reply body that arrived some other way (e.g. the OSS upload callback's answer).
     */
    public JTResponse(String json){
        // A null string is treated as an empty body instead of failing here.
        super(new ByteArrayInputStream((json == null ? "" : json).getBytes()));
    }

    /**
     * A reply made on the device, with no data.
     */
    public JTResponse(boolean success, String code, String msg){
        super(new ByteArrayInputStream(toJSONString(success, code, msg).getBytes()));
    }

    /**
     * Produces, for example, {"success":false,"status":{"code":"4001","msg":"x"}}, the shape
     * parseResponseString reads, with no data key, so parsing it yields the given values and a
     * null data.
     */
    private static String toJSONString(boolean success, String code, String msg){
        JSONObject json = new JSONObject();
        try {
            JSONObject status = new JSONObject();
            status.put("code", code);
            status.put("msg", msg);
            json.put("success", success);
            json.put("status", status);
        } catch (JSONException e) {
            // the keys are fixed, so this does not happen
        }
        return json.toString();
    }

    @Override
    protected void parseResponseString(String strResponse){
        Log.d(TAG,strResponse);

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(strResponse);
            // getBoolean, getJSONObject and getString throw when a key is missing or has the wrong
            // type, so any incomplete success/status part leads to the catch.
            this.success = jsonObj.getBoolean("success");

            JSONObject status = jsonObj.getJSONObject("status");
            this.code = status.getString("code");
            this.msg = status.getString("msg");
        } catch (JSONException e) {
            if (GalaxyApplication.isDebug)
                e.printStackTrace();
            this.success = false;
            this.code = "9003";
            this.msg = "JSONException" + e.getMessage() ;
        }finally {
            toPrintLog();
        }

        // NULL must be accepted for data tag.
        try{
            // data is reset first and read on its own, so a reply without a data object still
            // keeps the success, code and msg parsed above, and data is taken even when the status
            // part failed but the JSON itself parsed.
            this.data = null;
            if(jsonObj != null) {
                this.data = jsonObj.getJSONObject("data");
            }

        }catch (JSONException e){
            // never mind.
        }
    }
}
