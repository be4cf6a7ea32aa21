/*
 * Talks to the server's message endpoints for offline messages and message signatures, and each
 * call is a blocking POST sent through HttpUtil. Fetching parses the returned messages and, once
 * at least one valid message is received, immediately asks the server to clear that user's offline
 * store. The static helpers are wrapped in task classes so the network work runs in each task's
 * doInBackground step rather than on the caller's thread. getSignature calls the network directly
 * and so blocks its caller.
 */
package com.cyrator.timeeggs.galaxy.mattmsg;

import android.util.Log;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.base.absBaseArrayListTask;
import com.cyrator.timeeggs.galaxy.base.absBaseTask;
import com.cyrator.timeeggs.galaxy.network.HttpUtil;
import com.cyrator.timeeggs.galaxy.network.JTRequest;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMOfflineMsgBL {
    private static  final  String TAG= "IMOfflineMsgBL";
    private static String FetchOfflineMsg_ActionURL = "messages/fetch-offline-message";
    private static String ClearOfflineMsg_ActionURL = "messages/clear-offline-message";
    private static String SaveOfflineMsg_ActionURL = "messages/save-offline-message";
    private static String Signature_ActionURL = "messages/signature";

    private static JTResponse doSignature(String strMsg) {

        JTRequest request = new JTRequest();
        request.method = "POST";
        // The message is URL-encoded through Util before it is sent as the params field.
        request.put("params", Util.doURLEncoder(strMsg));
        JTResponse response = HttpUtil.sendHttpRequest(Signature_ActionURL, request);
        return response;
    }

    private static JTResponse doSaveOfflineMsg(int userid, String strMsgList) {

        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("userId", "" + userid);
        // strMsgList is sent as given; no encoding is applied here, unlike in doSignature.
        request.put("offlineMessages", strMsgList);
        Log.d(TAG, "doSaveOfflineMsg: "+strMsgList);
        JTResponse response = HttpUtil.sendHttpRequest(SaveOfflineMsg_ActionURL, request);
        return response;
    }

    private static JTResponse doClearOfflineMsg(int userid) {
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("userId", "" + userid);
        JTResponse response = HttpUtil.sendHttpRequest(ClearOfflineMsg_ActionURL, request);
        return response;
    }

    /*
    *   获取离线消息
    */
    private static ArrayList<Object> doFetchOfflineMsg(int userid) {
        // Returns an empty list when the request fails; on success it keeps only the messages
        // whose isValidate is true, in server order.
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("userId", "" + userid);
        JTResponse response = HttpUtil.sendHttpRequest(FetchOfflineMsg_ActionURL, request);
        ArrayList<Object> msgList=new ArrayList<>();
        if (response.success && response.data != null) {
            try {
                JSONArray itemList=response.data.getJSONArray("OfflineMessages");
                if(itemList!=null) {
                    for(int i=0;i<itemList.length();i++) {
                        JSONObject msgItem = itemList.getJSONObject(i);
                        MQTTMessage msg=new MQTTMessage(msgItem.toString());
                        if(msg.isValidate())
                            msgList.add(msg);
                    }
                    // The server store is cleared only when at least one valid message was kept,
                    // so if every entry fails isValidate nothing is cleared. The clear response is
                    // ignored, and a failed clear leaves the messages to be fetched again.
                    if(msgList.size()>0) {
                        IMOfflineMsgBL.doClearOfflineMsg(userid);
                    }
                }
            } catch(JSONException e) {
                if(GalaxyApplication.isDebug)
                    e.printStackTrace();
            }
        }
        return msgList;
    }

    /**
     * Returns the server's signature field, or an empty string when the request fails or carries
     * no data; in that case it logs the response code.
     */
    public  static String getSignature( String strMsg) {
        String STRSignature="";
        JTResponse response = doSignature(strMsg);
        if (response.success && response.data != null) {
            STRSignature=Util.getString(response.data,"signature","");
        }else{
            Log.d(TAG, "doGetSignature: error msg:("+response.code+")");
        }
        return STRSignature;
    }

    public static class SaveOfflineMsgTask extends absBaseTask {
        private int mUserid;
        private String mStrMsg;

        public SaveOfflineMsgTask(int userId,String strMsg) {
            super();
            mUserid=userId;
            mStrMsg=strMsg;
        }

        @Override
        protected JTResponse doInBackground(Void... params) {
            Log.d(TAG, "SaveOfflineMsgTask.doInBackground:Thread id is"+Thread.currentThread().getId());
            return doSaveOfflineMsg(mUserid,mStrMsg);
        }
    }

    /**
     * Sets the inherited mObjectID to the user id as a string.
     */
    public static class FetchOfflineMessageTask extends absBaseArrayListTask {
        private int mUserID;

        public FetchOfflineMessageTask(int userid) {
            super();
            mUserID = userid;
            mObjectID = ""+mUserID ;
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params) {
            Log.d(TAG, "FetchOfflineMessageTask.doInBackground:Thread id is"+Thread.currentThread().getId());
            return doFetchOfflineMsg(mUserID);
        }
    }

    /**
     * Runs doSignature as a task; its result is the raw response, not the extracted signature
     * string.
     */
    private static class SignatureMessageTask extends absBaseTask {
        private  String mStrMsg;
        public SignatureMessageTask(String strMsg) {
            super();
            mStrMsg = strMsg;
        }

        @Override
        protected JTResponse doInBackground(Void... params) {
            Log.d(TAG, "SignatureMessageTask.doInBackground:Thread id is"+Thread.currentThread().getId());
            return doSignature(mStrMsg);
        }
    }

}
