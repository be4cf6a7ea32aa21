/*
 * Base for server responses. One constructor reads an InputStream into a string and hands it to
 * the subclass's parseResponseString; the other records an error code and an exception message.
 * success, code and msg start as false and empty.
 */
package com.cyrator.timeeggs.galaxy.base;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public  abstract class absResponse {
  private static final String TAG = "absResponse";
  public Boolean success = false;
  public JSONObject data;
  public String code = "";
  public String msg = "";


  public absResponse(String errCode, Exception e) {
    // 其他的异常
    success = false;
    code = errCode;
    msg = e.getMessage();

    toPrintLog();
  }

  public absResponse(InputStream in) {
    String line;
    StringBuilder respone = new StringBuilder();
    BufferedReader reader = null;
    //字符串缓冲
    try {
      // Lines are joined with their line breaks dropped, using the default charset.
      reader = new BufferedReader(new InputStreamReader(in));
      while ((line = reader.readLine()) != null) {
        //循环读取数据  字符串追加
        respone.append(line);
      }
      if (reader != null) {
        reader.close();
      }

    } catch (IOException e) {
      // 读取失败，例如连接被重置
      success = false;
      // On a read failure the code is set to "9002" and the constructor returns before parsing, so
      // data stays null.
      code = "9002";
      msg = "IOException" + e.getMessage();
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ignored) {
        }
      }

      toPrintLog();
      return;
    }
    // This runs inside the constructor, before a subclass's field initializers, which would
    // overwrite any such field set during parsing.
    parseResponseString(respone.toString());
  }


  abstract protected void parseResponseString(String responseString);



  public void toPrintLog() {
    Log.d(TAG, "success:" + success);
    Log.d(TAG, "status.code:" + code);
    Log.d(TAG, "status.msg:" + msg);
  }
}
