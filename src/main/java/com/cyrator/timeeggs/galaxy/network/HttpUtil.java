/*
 * Sends app requests to the configured API server over HTTPS and wraps each reply in a JTResponse.
 * Both sendHttpRequest overloads follow the same flow. Each builds the URL from the server root
 * plus the api path, sets timeouts and a Basic Authorization header built from the auth key, and
 * adds the key to POST parameters. It then writes the body and reads the reply stream. The first
 * overload writes the parameters as one key=value string; the second writes a multipart/form-data
 * body with text fields followed by file parts. Any exception becomes a JTResponse with code 9001,
 * and the connection is disconnected in finally.
 */
package com.cyrator.timeeggs.galaxy.network;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtil {
    private static final String TAG = "HttpUtil";
    /**
     * Connect and read timeout in milliseconds (30 s) for ordinary requests; GeoBaidu uses it too.
     */
    public static final int HTTPTIMEOUT = 30000;
    /**
     * Longer 60 s timeout, used only by the multipart upload overload.
     */
    private static final int HTTPTIMEOUT_LONG = 60000;
    /**
     * Builds the Basic credential with the token as user and an empty password: token "abc" gives
     * "abc:" and then "YWJjOg==". NO_WRAP keeps the Base64 on one line, as a header value
     * requires.
     */
    private static String _generateBase64LoginString (String token){
        String username = token;
        String password = "";
        String loginString = username + ":" + password;
        String base64LoginString = Base64.encodeToString(loginString.getBytes(), Base64.NO_WRAP);
        return base64LoginString;
    }
    /**
     * The api path is appended to the server root exactly as given.
     */
    public static JTResponse sendHttpRequest(String api,
                                             final JTRequest request){
        JTResponse errResponse;
        HttpsURLConnection conn = null;
        try {
            String strURL = GalaxyApplication.getAPIServerURL() + api;

            URL url = new URL(strURL);
            // The cast requires the server root to be an https URL; an http root fails the cast
            // and returns code 9001.
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(HTTPTIMEOUT);
            conn.setReadTimeout(HTTPTIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod(request.method);

            // An auth_key already in the request wins; the logged-in user's key is used only when
            // that value is null or empty.
            String userAuthKey = request.get("auth_key");
            if(TextUtils.isEmpty(userAuthKey)) {
                // Token版
                userAuthKey = CurrentUser.authKey;
            }
            String base64LoginString = _generateBase64LoginString(userAuthKey);
            conn.setRequestProperty("Authorization", "Basic "+base64LoginString);

            // For POST the key is also sent as a body parameter, in addition to the header.
            if(request.method.equalsIgnoreCase("POST")){
                // Token版
                request.put("auth_key", userAuthKey);
            }

            // The parameter string is written as the body whatever the method.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(request.getString().getBytes("utf-8"));

            Log.d(TAG, "sendHttpRequest: " + strURL);

            // Reading the input stream sends the request and waits for the reply; an HTTP error
            // status makes getInputStream throw, which ends up as code 9001.
            InputStream in = conn.getInputStream();
            errResponse = new JTResponse(in);

        } catch (Exception e) {
            e.printStackTrace();
            errResponse = new JTResponse("9001",e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return errResponse;
    }

    // 分割符
    private static final String mStrStart = "--";
    // Content-Disposition ヘッダ
    private static final String mStrName = "Content-Disposition: form-data; name=";
    // 换行
    private static final String mStrEnd = "\r\n";
    //------------------------------------------------------------------------------------------------------------------------
    // Multipart版
    public static JTResponse sendHttpRequest(String api, final JTRequest request, ArrayList<JTAttachedFile> attachedFiles){
        // The multipart upload always uses the logged-in user's key, ignores any auth_key already
        // in the request, and uses the longer timeout.
        JTResponse errResponse;
        HttpsURLConnection conn = null;
        try{
            String strURL = GalaxyApplication.getAPIServerURL() + api;
            URL url = new URL(strURL);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(HTTPTIMEOUT_LONG);
            conn.setReadTimeout(HTTPTIMEOUT_LONG);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(request.method);
            String userAuthKey = CurrentUser.authKey;
            String base64LoginString = _generateBase64LoginString(userAuthKey);
            conn.setRequestProperty("Authorization", "Basic " + base64LoginString);
            if(request.method.equalsIgnoreCase("POST")){
                // Token版
                request.put("auth_key", userAuthKey);
            }
            // A fresh random boundary is made for each request and separates every part of the
            // body.
            String BOUNDARY = _generateBoundaryString();
            // Multipart
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // All headers, including the multipart Content-Type, must be set before
            // getOutputStream connects, because setting them afterwards throws.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // 送信データを格納
            StringBuilder sbFormData = new StringBuilder();
            // getData returns the live parameter map, so the auth_key added above for POST goes
            // out as a field too.
            HashMap<String , String > requestData = request.getData();
            Iterator<String > it = requestData.keySet().iterator();
            // Each text field becomes --boundary CRLF, then Content-Disposition with the quoted
            // key, a blank line, the value and CRLF; for example, key title with value Hi gives
            // "--B\r\nContent-Disposition: form-data; name="title"\r\n\r\nHi\r\n".
            while (it.hasNext()){
                String key = it.next();
                // Header の基本情報
                sbFormData.append(mStrStart + BOUNDARY + mStrEnd);
                // 文字のデータ
                sbFormData.append(mStrName + "\"" + key + "\"" + mStrEnd + mStrEnd);
                // 値はStringBuilderにてデータの追加
                sbFormData.append(requestData.get(key) + mStrEnd);
            }
            Log.d(TAG, "sbFormData: " + requestData.keySet());
            // データの書き出し
            out.write(sbFormData.toString().getBytes("utf-8"));

            // Every path in an attachment's data list becomes its own file part under that
            // attachment's fieldname, so one JTAttachedFile can upload several files.
            for (int i = 0; i < attachedFiles.size(); i++) {
                JTAttachedFile jtattachedFile = attachedFiles.get(i);
                ArrayList<String> fileData = jtattachedFile.data;
                for (int j = 0; j < fileData.size(); j++) {
                    String filePath = fileData.get(j);
                    String strFileName = jtattachedFile.filename;
                    // An empty filename falls back to the path's last segment, so /sdcard/a/b.jpg
                    // gives b.jpg.
                    if (strFileName.isEmpty()) {
                        strFileName = Uri.parse(filePath).getLastPathSegment();
                    }

                    // アップロードするファイルの処理
                    StringBuilder sbUploadData = new StringBuilder();

                    // Header の基本情報
                    sbUploadData.append(mStrStart + BOUNDARY + mStrEnd);
                    // ファイルに関するデータ
                    // 「;」のあとは半角スペースが必要
                    sbUploadData.append(mStrName +
                            "\"" + jtattachedFile.fieldname +
                            "\"; filename=\"" + strFileName + "\"" + mStrEnd);
                    // The part header ends with a blank line (two CRLFs) before the raw file bytes
                    // begin.
                    sbUploadData.append("Content-Type: " + jtattachedFile.getMimetype() + "\r\n\r\n");

                    // データの書き出し
                    Log.d(TAG, "sbUploadData: " + sbUploadData.toString());
                    out.write(sbUploadData.toString().getBytes("utf-8"));

                    Log.d(TAG, "filePath: " + filePath);
                    // File bytes are copied in 8 KB chunks, so the whole file is never held in
                    // memory, and the stream is closed even if a read or write fails.
                    InputStream inUploadFileData = new FileInputStream(filePath);
                    try {
                        byte[] buf = new byte[1024 * 8];
                        int len = 0;
                        while ((len = inUploadFileData.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        inUploadFileData.close();
                    }
                    Log.d(TAG, "mStrEnd: " + mStrEnd);
                    // A CRLF closes the file part so the next boundary starts on its own line.
                    out.write(mStrEnd.getBytes("utf-8"));
                    out.flush();
                }
            }

            // 終了を示す Footerのデータ
            String endInfo = mStrStart + BOUNDARY + mStrStart + mStrEnd;
            Log.d(TAG, "endInfo: " + endInfo);
            // The closing marker is the boundary with -- before and after, as in --B--\r\n, and it
            // ends the body.
            out.write(endInfo.getBytes("utf-8"));
            out.flush();

            // The reply is read only after the full body and the footer have been flushed.
            InputStream in = conn.getInputStream();
            errResponse = new JTResponse(in);

            out.close();
            in.close();
        }catch (Exception e){
            e.printStackTrace();
            errResponse = new JTResponse("9001",e);
        }finally {
            if (conn != null){
                conn.disconnect();
            }
        }
        return errResponse;
    }
    /**
     * The boundary includes a random UUID, so it is unlikely to occur inside field values or file
     * bytes.
     */
    private static String _generateBoundaryString(){
        String uuid = "TimeeggBoundary-" + UUID.randomUUID().toString();
        return uuid;
    }
}
