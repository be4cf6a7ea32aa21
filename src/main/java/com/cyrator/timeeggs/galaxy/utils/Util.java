/*
 * Static helpers used across the app. They read the app's version from the package manager,
 * validate sign-up input (verification code, mobile number, password, nickname), convert units and
 * strings, load a map-marker bitmap, read JSON fields with fallbacks, and break lines by hand for
 * a TextView. Each method stands alone. The version readers and JSON getters return a default
 * value on failure instead of throwing.
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {



    public static String getVersionName(Context context) {
        // Any failure, such as the package not being found, is printed and leaves the empty
        // string.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getVersionCode(Context context) {
        // Returns 0 on failure, in the same way that getVersionName falls back to an empty string.
        int versionCode = 0;
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    // 验证码：4位数字
    public static boolean isVerifycodeValid(String text) {
        boolean bool = false;
        if (text != null) {
            // Surrounding whitespace is trimmed before the check, so " 1234 " passes.
            text = text.trim();
            if (text.length() == 4) {
                bool = text.matches("\\d{4}");
            }
        }
        return bool;
    }

    // 手机号：8-20 位数字
    public static boolean isMobileValid(String text) {
        boolean bool = false;
        if (text != null) {
            text = text.trim();
            if (text.length() >= 8 && text.length() <= 20) {
                // Two forms are accepted: a leading 0, then a non-zero digit and at least six more
                // digits; or a non-zero first digit and at least seven more. With the length check
                // this means 8 to 20 digits and never two leading zeros, so "12345678" passes and
                // "0012345678" fails.
                bool = text.matches("[0][1-9][0-9]{6,}");
                bool = bool||text.matches("[1-9][0-9]{7,}");
            }
        }
        return bool;
    }

    public static String deleteZeroFromMobile(String text){
        String result = "";
        // Recursing on the rest strips every leading zero, so "00123" gives "123" and an all-zero
        // input gives ""; the argument must not be null.
        if (text.length() > 0) {
            if (text.substring(0, 1).equalsIgnoreCase("0")) {
                result = deleteZeroFromMobile(text.substring(1));
            } else {
                result = text;
            }
        }
        return result;
    }

    // 密码：6-30位字符
    public static boolean isPasswordValid(String text) {
        boolean bool = false;
        if (text != null) {
            text = text.trim();
            // Only the trimmed length is checked; any characters are allowed.
            if (text.length() >= 6 && text.length() <= 30) {
                bool = true;
            }
        }
        return bool;
    }

    // 用户名 1-10字
    public static boolean isNickNameValid(String text) {
        boolean bool = false;
        if (text != null) {
            text = text.trim();
            if (text.length() > 0 && text.length() <= 10) {
                bool = true;
            }
        }
        return bool;
    }

    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // plus 0.5 gives 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The extension of a file name or path without the dot ("a/b.mp4" gives "mp4"), "" when it
     * has none.
     */
    public static String getFilenameExt(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "";
        }
        int slash = filename.lastIndexOf('/');
        int dot = filename.lastIndexOf('.');
        // Requiring the dot to come after the last slash ignores dots in directory names, so
        // "a.b/c" gives "".
        return dot > slash ? filename.substring(dot + 1) : "";
    }

    /**
     * True when the URL's path ends in a picture extension (query and fragment are ignored).
     */
    public static boolean isImageURL(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String path = url;
        int cut = path.indexOf('?');
        // The query is cut first and then the fragment, so "x/a.PNG?w=1#top" tests "x/a.PNG",
        // which matches after lower-casing.
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        String ext = getFilenameExt(path).toLowerCase();
        return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")
                || ext.equals("bmp") || ext.equals("webp");
    }

    /**
     * The first count characters of text (all of it when shorter).
     */
    public static String subsText(String text, int count) {
        // A null text is returned as null.
        if (text == null || text.length() <= count) {
            return text;
        }
        return text.substring(0, count);
    }

    /**
     * UTF-8 URL encoding; "" for null.
     */
    public static String doURLEncoder(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w("Util", "doURLEncoder: " + e.getMessage());
            // On failure the raw text is returned, so callers still get a string.
            return text;
        }
    }

    /**
     * Size for an LruCache, in KB: an eighth of the memory the VM may use.
     */
    public static int getCacheSize() {
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // For example, 256 MB of max memory is 262144 KB, which gives 32768.
        return maxMemory / 8;
    }

    public static BitmapDescriptor getImageByRID(int iconResID) {
        // Decodes the drawable with the application context's resources and wraps the bitmap for
        // use as a map marker icon.
        BitmapDescriptor result = BitmapDescriptorFactory
                .fromBitmap(BitmapFactory.decodeResource(GalaxyApplication.getContext()
                        .getResources(), iconResID));
        return result;
    }

    public static String getString(JSONObject data, String key, String defValue) {
        String result = defValue;
        try {
            // A missing key, or a value that can't be read as this type, throws JSONException. The
            // exception is swallowed and the default comes back. The getters below follow the same
            // pattern, except that getJSONObject and getJSONArray return null.
            result = data.getString(key);
        } catch (JSONException e) {
        }
        return result;
    }

    public static long getLong(JSONObject data, String key, long defValue) {
        long result = defValue;
        try {
            result = data.getLong(key);
        } catch (JSONException e) {
        }
        return result;
    }

    public static boolean getBoolean(JSONObject data, String key, boolean defValue) {
        boolean result = defValue;
        try {
            result = data.getBoolean(key);
        } catch (JSONException e) {
        }
        return result;
    }

    public static int getInt(JSONObject data, String key, int defValue) {
        int result = defValue;
        try {
            result = data.getInt(key);
        } catch (JSONException e) {
        }
        return result;
    }

    public static JSONObject getJSONObject(JSONObject data, String key ) {
        JSONObject nobj = null;
        try {
            nobj = data.getJSONObject(key);
        } catch (JSONException e) {
        }
        return nobj;
    }

    public static JSONArray getJSONArray(JSONObject data, String key ) {
        JSONArray nobj = null;
        try {
            nobj = data.getJSONArray(key);
        } catch (JSONException e) {
        }
        return nobj;
    }

    //split a text
    public static String autoSplitText(final TextView tv) {

        // The view must already be laid out: before layout getWidth is 0, and every line would
        // then be split into one character per line.
        final String rawText = tv.getText().toString(); //原始文本
        final Paint tvPaint = tv.getPaint(); //paint，包含字体等信息
        final float tvWidth = tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight(); //控件可用宽度
        //将原始文本按行拆分


        String rawTextLines[] = rawText.replaceAll("\r", "").split("\n");

        StringBuilder sbNewText = new StringBuilder();
        for (String rawTextLine : rawTextLines) {
            if (tvPaint.measureText(rawTextLine) <= tvWidth) {
                //如果整行宽度在控件可用宽度之内，就不处理了
                sbNewText.append(rawTextLine);
            } else {
                //如果整行宽度超过控件可用宽度，则按字符测量，在超过可用宽度的前一个字符处手动换行
                float lineWidth = 0;
                for (int cnt = 0; cnt != rawTextLine.length(); ++cnt) {
                    char ch = rawTextLine.charAt(cnt);
                    float chWidth = tvPaint.measureText(String.valueOf(ch));
                    lineWidth += chWidth;
                    // a character wider than the view still goes on its own line
                    if (lineWidth <= tvWidth || lineWidth == chWidth) {
                        sbNewText.append(ch);
                    } else {
                        // On overflow a line break is appended, the width resets, and cnt steps
                        // back so the same character is measured again at the start of the new
                        // line.
                        sbNewText.append("\n");
                        lineWidth = 0;
                        --cnt;
                    }
                }
            }

            // Every source line gets a trailing newline, so the loop always leaves one extra
            // newline at the end.
            sbNewText.append("\n");
        }

        //把结尾多余的\n去掉
        if (!rawText.endsWith("\n")) {
            // The extra newline is kept only when the original text ended in one; an empty text
            // splits into [""], so it returns "".
            sbNewText.deleteCharAt(sbNewText.length() - 1);
        }

        return sbNewText.toString();
    }
}
