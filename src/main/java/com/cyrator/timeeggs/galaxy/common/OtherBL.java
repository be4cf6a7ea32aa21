/*
 * Groups the network calls for device registration, messages, the app-update check and OSS
 * credentials. Each do helper builds a POST JTRequest with form fields and sends it through
 * HttpUtil to one of the action paths below. The nested task classes store their constructor
 * arguments and call the matching helper from doInBackground, so callers create a task, set a
 * callback if they need one and execute it. doGetOSSToken is the one helper that is public and
 * called directly.
 */
package com.cyrator.timeeggs.galaxy.common;

import com.cyrator.timeeggs.galaxy.base.absBaseArrayListTask;
import com.cyrator.timeeggs.galaxy.base.absBaseTask;
import com.cyrator.timeeggs.galaxy.network.HttpUtil;
import com.cyrator.timeeggs.galaxy.network.JTRequest;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class OtherBL {
    private static final String TAG = "OtherBL";


    /**
     * Each path is passed to HttpUtil.sendHttpRequest as given, with no leading slash.
     */
    private static String SetDeviceID_ActionURL = "users/set-deviceid";


    private static String CheckUpdate_ActionURL = "updates/check-update";

    private static String FetchMessage_ActionURL = "messages/fetch-list";

    private static String DeleteMessage_ActionURL = "messages/delete";

    private static String ReadMessage_ActionURL =  "messages/set-read";

    private static String GetOSSToken_ActionURL = "oss/token";


    private static JTResponse doSetDeviceID(int userid, String authKey, String deviceID) {
        JTRequest request = new JTRequest();
        request.method = "POST";
        // Ids are sent as text by joining them to an empty string, as in the other requests.
        request.put("user_id", "" + userid);
        request.put("auth_key", authKey);
        request.put("device_id", deviceID);
        return HttpUtil.sendHttpRequest(SetDeviceID_ActionURL, request);

    }

    /**
     * Returns an empty list, not null, when the request reports failure or the messages array
     * cannot be read.
     */
    private static ArrayList<Object> doFetchMessage(int userID) {
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("user_id", "" + userID);

        com.cyrator.timeeggs.galaxy.network.JTResponse result = HttpUtil.sendHttpRequest(FetchMessage_ActionURL, request);
        ArrayList<Object> messageList = new ArrayList<Object>();
        if (result.success) {

            try {
                JSONArray array = result.data.getJSONArray("messages");
                // A JSONException partway through ends the loop but keeps the messages already
                // added. For example, a bad element at index 3 returns only the valid messages
                // from indexes 0 to 2.
                for (int i = 0; i < array.length(); i++) {
                    JTMessage message = new JTMessage(array.getJSONObject(i));
                    // Messages that fail isValidate are dropped, so the list can be shorter than
                    // the server's array.
                    if (message.isValidate()) {
                        messageList.add(message);
                    }
                }

            } catch (JSONException e) {
            }
        }

        return messageList;
    }

    private static JTResponse doDeleteMessage(int userid, ArrayList<String> ids) {
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("user_id", "" + userid);
        // The whole id list goes under one key, and JTRequest decides how it is encoded.
        request.put("message_ids", ids);
        return HttpUtil.sendHttpRequest(DeleteMessage_ActionURL, request);
    }

    private static JTResponse doReadMessage(int userid, ArrayList<String> ids) {
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("user_id", "" + userid);
        request.put("message_ids", ids);
        return HttpUtil.sendHttpRequest(ReadMessage_ActionURL, request);
    }

    /**
     * Asks the server for temporary OSS credentials for the current user. Synchronous: it runs on
     * the calling thread (the OSS SDK calls it from its own worker). The reply's data holds
     * AccessKeyId, AccessKeySecret, SecurityToken and Expiration.
     */
    public static JTResponse doGetOSSToken() {
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("user_id", "" + CurrentUser.userID);
        return HttpUtil.sendHttpRequest(GetOSSToken_ActionURL, request);
    }

    private static JTResponse doCheckAPPUpdate(String versionName) {
        JTRequest request = new JTRequest();
        request.method = "POST";
        request.put("version", versionName);
        // The platform is always "android". AppIntentService.handleCheckAPPUpdate reads the
        // reply's isUpdated and download_url fields.
        request.put("platform", "android");
        return HttpUtil.sendHttpRequest(CheckUpdate_ActionURL, request);
    }
    /**
     * Keeps its arguments until it is executed; the request is sent from doInBackground.
     */
    public static class SetDeviceIDTask extends absBaseTask {
        int mUserID;
        String mAuthKey;
        String mdeviceID;

        public SetDeviceIDTask(int userid, String authKey, String deviceID) {
            mUserID = userid;
            mAuthKey = authKey;
            mdeviceID = deviceID;
        }

        @Override
        protected JTResponse doInBackground(Void... params) {
            return doSetDeviceID(mUserID, mAuthKey, mdeviceID);
        }
    }

    public static class FetchMessageTask extends absBaseArrayListTask {
        int mUserID;

        public FetchMessageTask(int userid) {
            mUserID = userid;
            // mObjectID, a field of the base task, is set to the user id as text.
            mObjectID = "" + userid;
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params) {
            return doFetchMessage(mUserID);
        }
    }

    public static class DeleteMessageTask extends absBaseTask {
        int mUserID;
        ArrayList<String> mIDs;

        public DeleteMessageTask(int userid, ArrayList<String> ids) {
            mUserID = userid;
            // The caller's list is kept by reference, not copied, so changes made to it before
            // doInBackground runs change what is sent.
            mIDs = ids;
        }

        @Override
        protected JTResponse doInBackground(Void... params) {
            return doDeleteMessage(mUserID, mIDs);
        }
    }

    public static class ReadMessageTask extends absBaseTask {
        int mUserID;
        ArrayList<String> mIDs;

        public ReadMessageTask(int userid, ArrayList<String> ids) {
            mUserID = userid;
            mIDs = ids;
        }

        @Override
        protected JTResponse doInBackground(Void... params) {
            return doReadMessage(mUserID, mIDs);
        }
    }


    public static class CheckAPPUpdateTask extends absBaseTask{
        private String mVersionname;
        public CheckAPPUpdateTask(String aVersionname){
            mVersionname = aVersionname;
        }
        @Override
        protected JTResponse doInBackground(Void... params) {
            return OtherBL.doCheckAPPUpdate(mVersionname);
        }
    }
}
