/*
 * Turns one message object from a JSON response into display data. The constructor reads its
 * fields with defaults of 0, and getClickableContent fills a localized template chosen by
 * template_id with values from the variables array, passing user and timeegg names to
 * SpanClickUtil as click objects. Each variables entry is a JSON object whose "label" gives the
 * shown text and whose user_id or tg_id gives the click target. When an expected entry is missing,
 * the text falls back to a generic message tagged with the template number, while isValidate,
 * isUnread, getDate and getType give the filter, read state, date and category label.
 */
package com.cyrator.timeeggs.galaxy.user.model;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.SpanClickUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JTMessage {

    /**
     * Fields missing from the JSON stay 0, so a message without isRead counts as unread and one
     * without template_id falls through to the default text.
     */
    private int id;
    private int type;
    private int template_id;
    private int isRead;
    private JSONArray variables;
    private int created_at;

    /**
     * Selection state only; it is never read from or written to JSON.
     */
    boolean isSelected = false;

    /**
     * Maps type codes, as strings, to localized category names and is rebuilt for each instance by
     * initMap.
     */
    private Map<String, String> typeNameMap = new HashMap();

    public JTMessage(JSONObject object) {
        initMap();
        id = Util.getInt(object, "id", 0);
        template_id = Util.getInt(object, "template_id", 0);
        type = Util.getInt(object, "type", 0);
        isRead = Util.getInt(object, "isRead", 0);
        variables = Util.getJSONArray(object, "variables");
        created_at = Util.getInt(object, "created_at", 0);
    }

    /**
     * Clears and then refills the names for "10", "20" and "30"; since the constructor calls it,
     * GalaxyApplication's context must already be available when a message is built.
     */
    private void initMap() {
        typeNameMap.clear();
        Context context = GalaxyApplication.getContext();
        typeNameMap.put("10", context.getString(R.string.type_sysmessage_type_10));
        typeNameMap.put("20", context.getString(R.string.type_sysmessage_type_20));
        typeNameMap.put("30", context.getString(R.string.type_sysmessage_type_30));
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public int getId() {
        return id;
    }

    /**
     * Formats created_at with the pattern yyyy-MM-dd through DateUtil; a missing timestamp passes
     * 0.
     */
    public String getDate() {
        return DateUtil.getDateFromSeconds(created_at, "yyyy-MM-dd");
    }

    /**
     * An isRead of 0, which is also the value when the field is missing, means unread, and any
     * other number counts as read.
     */
    public boolean isUnread() {
        return isRead == 0;
    }

    /** A message without variables (absent or empty) has nothing to show and is dropped. */
    public boolean isValidate() {
        return variables != null && variables.length() > 0;
    }

    /**
     * Picks the template string for template_id, fills its placeholders with labels from variables
     * in a fixed order, then hands the text and the click objects to SpanClickUtil.getSSBuilder.
     * For templates 20, 21, 22 and 31 the template number is put in front of the resource string
     * before formatting. A missing index makes JSONArray.get throw JSONException, which each case
     * turns into "[" + template_id + "]" followed by the generic text, such as "[33]" plus that
     * text.
     */
    public SpannableStringBuilder getClickableContent() {
        Context context = GalaxyApplication.getContext();
        String result = "";
        String strAppName = context.getString(R.string.app_name);
        SpannableStringBuilder ssb;
        JSONObject obj;
        switch (template_id) {
            case 20:
                // result starts as "20" followed by the template text; the city label and then the
                // timeegg label are passed to String.format in that order.
                result = template_id + context.getString(R.string.message_templet_20_20);
                SpanClickUtil.ClickOjbect tegCO;
                try {
                    obj = (JSONObject) variables.get(0);
                    String cityname = Util.getString(obj, "label", "");

                    obj = (JSONObject) variables.get(1);
                    String tegname = Util.getString(obj, "label", "");
                    // An empty label shows the app name instead, while the click target still
                    // takes tg_id from the same entry.
                    tegname = TextUtils.isEmpty(tegname) ? strAppName : tegname;
                    String token = Util.getString(obj, "tg_id", "");
                    tegCO = new SpanClickUtil.ClickOjbect(tegname, token + "", "timeegg");

                    result = String.format(result, cityname, tegname);
                    List<SpanClickUtil.ClickOjbect> datalist = new ArrayList();
                    datalist.add(tegCO);
                    // Only the timeegg name gets a click object; the city label has none.
                    ssb = SpanClickUtil.getSSBuilder(result, datalist);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "[" + template_id + "]" + context.getString(R.string.message_templet_10_10);
                    ssb = new SpannableStringBuilder(result);
                }
                break;

            case 21:
                // Same layout as template 20 with a different template text: city from entry 0,
                // timeegg from entry 1, and a click object only for the timeegg.
                result = template_id + context.getString(R.string.message_templet_21_20);
                SpanClickUtil.ClickOjbect teg;
                try {
                    obj = (JSONObject) variables.get(0);
                    String cityname = Util.getString(obj, "label", "");

                    obj = (JSONObject) variables.get(1);
                    String tegname = Util.getString(obj, "label", "");
                    tegname = TextUtils.isEmpty(tegname) ? strAppName : tegname;
                    String token = Util.getString(obj, "tg_id", "");
                    teg = new SpanClickUtil.ClickOjbect(tegname, token + "", "timeegg");

                    result = String.format(result, cityname, tegname);
                    List<SpanClickUtil.ClickOjbect> datalist = new ArrayList();
                    datalist.add(teg);
                    ssb = SpanClickUtil.getSSBuilder(result, datalist);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "[" + template_id + "]" + context.getString(R.string.message_templet_10_10);
                    ssb = new SpannableStringBuilder(result);
                }
                break;

            case 22:
                // Here entry 0 is the timeegg and entry 1 carries the appeal text, which fills the
                // second placeholder and gets no click object.
                result = template_id + context.getString(R.string.message_templet_22_20);
                try {
                    obj = (JSONObject) variables.get(0);
                    String tegname = Util.getString(obj, "label", "");
                    tegname = TextUtils.isEmpty(tegname) ? strAppName : tegname;
                    String token = Util.getString(obj, "tg_id", "");
                    tegCO = new SpanClickUtil.ClickOjbect(tegname, token + "", "timeegg");

                    obj = (JSONObject) variables.get(1);
                    String appeal_msg = Util.getString(obj, "label", "");
                    Util.getString(obj, "appeal_id", "");

                    result = String.format(result, tegname, appeal_msg);
                    List<SpanClickUtil.ClickOjbect> datalist = new ArrayList();
                    datalist.add(tegCO);
                    ssb = SpanClickUtil.getSSBuilder(result, datalist);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "[" + template_id + "]" + context.getString(R.string.message_templet_10_10);
                    ssb = new SpannableStringBuilder(result);
                }
                break;

            case 30:
                // Example: variables [{label:"u1",user_id:7},{label:"c1",tg_id:"t9"},{label:""}]
                // gives the format arguments ("u1", "c1", app name), a user click object with
                // token "7" and a timeegg click object with token "t9".
                result = context.getString(R.string.message_templet_30_30);
                try {
                    // 0,用户名，1，目的城市，2.Title,
                    obj = (JSONObject) variables.get(0);
                    String username = Util.getString(obj, "label", "");
                    int userid = Util.getInt(obj, "user_id", 0);
                    SpanClickUtil.ClickOjbect userCO = new SpanClickUtil.ClickOjbect(username, userid + "", "user");

                    obj = (JSONObject) variables.get(1);
                    String cityname = Util.getString(obj, "label", "");
                    // The tg_id read from the city entry becomes the click token of the timeegg
                    // named in entry 2.
                    String token = Util.getString(obj, "tg_id", "");

                    obj = (JSONObject) variables.get(2);
                    String tegname = Util.getString(obj, "label", strAppName);
                    tegname = TextUtils.isEmpty(tegname) ? strAppName : tegname;
                    tegCO = new SpanClickUtil.ClickOjbect(tegname, token + "", "timeegg");

                    result = String.format(result, username, cityname, tegname);
                    List<SpanClickUtil.ClickOjbect> datalist = new ArrayList();
                    datalist.add(tegCO);
                    datalist.add(userCO);
                    ssb = SpanClickUtil.getSSBuilder(result, datalist);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "[" + template_id + "]" + context.getString(R.string.message_templet_10_10);
                    ssb = new SpannableStringBuilder(result);
                }
                break;

            case 31:
                // The source timeegg's token comes from tg_id in entry 1 and the target's from
                // tg_id2 in entry 3, so a missing tg_id2 gives an empty token; three click objects
                // are passed, user first.
                result = template_id + context.getString(R.string.message_templet_31_30);
                try {
                    // 0,用户名，1，目的城市，2.源Title, 3个目标Title
                    obj = (JSONObject) variables.get(0);
                    String username = Util.getString(obj, "label", "");
                    int userid = Util.getInt(obj, "user_id", 0);
                    SpanClickUtil.ClickOjbect userCO = new SpanClickUtil.ClickOjbect(username, userid + "", "user");

                    obj = (JSONObject) variables.get(1);
                    String cityname = Util.getString(obj, "label", "");
                    String token = Util.getString(obj, "tg_id", "");

                    obj = (JSONObject) variables.get(2);
                    String tegname = Util.getString(obj, "label", "");
                    tegname = TextUtils.isEmpty(tegname) ? strAppName : tegname;
                    tegCO = new SpanClickUtil.ClickOjbect(tegname, token + "", "timeegg");

                    // With only three entries this get throws, and the text becomes "[31]" plus
                    // the generic message with no click targets.
                    obj = (JSONObject) variables.get(3);
                    String tegname2 = Util.getString(obj, "label", strAppName);
                    tegname2 = TextUtils.isEmpty(tegname2) ? strAppName : tegname2;
                    String token2 = Util.getString(obj, "tg_id2", "");
                    SpanClickUtil.ClickOjbect tegCO2 = new SpanClickUtil.ClickOjbect(tegname2, token2 + "", "timeegg");

                    result = String.format(result, username, cityname, tegname, tegname2);
                    List<SpanClickUtil.ClickOjbect> datalist = new ArrayList();
                    datalist.add(userCO);
                    datalist.add(tegCO);
                    datalist.add(tegCO2);
                    ssb = SpanClickUtil.getSSBuilder(result, datalist);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "[" + template_id + "]" + context.getString(R.string.message_templet_10_10);
                    ssb = new SpannableStringBuilder(result);
                }
                break;

            case 32:
                // Same entries as template 30 (user, city carrying tg_id, timeegg name), but there
                // is no number prefix and the user's click object comes first.
                result = context.getString(R.string.message_templet_32_30);
                try {
                    // 0,同意用户，1，目的城市，2.源Title,
                    obj = (JSONObject) variables.get(0);
                    String username = Util.getString(obj, "label", "");
                    int userid = Util.getInt(obj, "user_id", 0);
                    SpanClickUtil.ClickOjbect userCO = new SpanClickUtil.ClickOjbect(username, userid + "", "user");

                    obj = (JSONObject) variables.get(1);
                    String cityname = Util.getString(obj, "label", "");
                    String token = Util.getString(obj, "tg_id", "");

                    obj = (JSONObject) variables.get(2);
                    String tegname = Util.getString(obj, "label", strAppName);
                    tegname = TextUtils.isEmpty(tegname) ? strAppName : tegname;
                    tegCO = new SpanClickUtil.ClickOjbect(tegname, (token + ""), "timeegg");

                    result = String.format(result, username, cityname, tegname);
                    List<SpanClickUtil.ClickOjbect> datalist = new ArrayList();
                    datalist.add(userCO);
                    datalist.add(tegCO);
                    ssb = SpanClickUtil.getSSBuilder(result, datalist);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "[" + template_id + "]" + context.getString(R.string.message_templet_10_10);
                    ssb = new SpannableStringBuilder(result);
                }
                break;

            case 33:
                // Only entry 0 is read, so a single-entry variables array is enough and the text
                // holds just the user name.
                result = context.getString(R.string.message_templet_33_30);
                try {
                    // 0,拒绝用户
                    obj = (JSONObject) variables.get(0);
                    String username = Util.getString(obj, "label", "");
                    int userid = Util.getInt(obj, "user_id", 0);
                    SpanClickUtil.ClickOjbect userCO = new SpanClickUtil.ClickOjbect(username, userid + "", "user");

                    result = String.format(result, username);
                    List<SpanClickUtil.ClickOjbect> datalist = new ArrayList();
                    datalist.add(userCO);
                    ssb = SpanClickUtil.getSSBuilder(result, datalist);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "[" + template_id + "]" + context.getString(R.string.message_templet_10_10);
                    ssb = new SpannableStringBuilder(result);
                }
                break;

            case 34:
                // Two entries, the user at 0 and the timeegg at 1, and here the tg_id comes from
                // the timeegg's own entry, unlike templates 30 to 32.
                result = context.getString(R.string.message_templet_34_30);
                try {
                    // 0,用户，1，Title
                    obj = (JSONObject) variables.get(0);
                    String username = Util.getString(obj, "label", "");
                    int userid = Util.getInt(obj, "user_id", 0);
                    SpanClickUtil.ClickOjbect userCO = new SpanClickUtil.ClickOjbect(username, userid + "", "user");

                    obj = (JSONObject) variables.get(1);
                    String tegname = Util.getString(obj, "label", "");
                    tegname = TextUtils.isEmpty(tegname) ? strAppName : tegname;
                    String token = Util.getString(obj, "tg_id", "");
                    tegCO = new SpanClickUtil.ClickOjbect(tegname, token + "", "timeegg");

                    result = String.format(result, username, tegname);
                    List<SpanClickUtil.ClickOjbect> datalist = new ArrayList();
                    datalist.add(userCO);
                    datalist.add(tegCO);
                    ssb = SpanClickUtil.getSSBuilder(result, datalist);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "[" + template_id + "]" + context.getString(R.string.message_templet_10_10);
                    ssb = new SpannableStringBuilder(result);
                }
                break;

            case 35:
                // Same as template 34 except for the template text and the label default passed to
                // getString.
                result = context.getString(R.string.message_templet_35_30);
                try {
                    // 0,接受用户，1，Title
                    obj = (JSONObject) variables.get(0);
                    String username = Util.getString(obj, "label", "");
                    int userid = Util.getInt(obj, "user_id", 0);
                    SpanClickUtil.ClickOjbect userCO = new SpanClickUtil.ClickOjbect(username, userid + "", "user");

                    obj = (JSONObject) variables.get(1);
                    String tegname = Util.getString(obj, "label", strAppName);
                    tegname = TextUtils.isEmpty(tegname) ? strAppName : tegname;
                    String token = Util.getString(obj, "tg_id", "");
                    tegCO = new SpanClickUtil.ClickOjbect(tegname, token + "", "timeegg");

                    result = String.format(result, username, tegname);
                    List<SpanClickUtil.ClickOjbect> datalist = new ArrayList();
                    datalist.add(userCO);
                    datalist.add(tegCO);
                    ssb = SpanClickUtil.getSSBuilder(result, datalist);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "[" + template_id + "]" + context.getString(R.string.message_templet_10_10);
                    ssb = new SpannableStringBuilder(result);
                }
                break;

            default:
                // Unknown template IDs, including 0 from a missing field, show the number followed
                // by the generic text with no click targets; 99 gives "99" and then that text.
                result = template_id + context.getString(R.string.message_templet_10_10);
                ssb = new SpannableStringBuilder(result);
                break;
        }
        // ssb is assigned on every path, each catch included, so it is always set before the
        // return.
        return ssb;
    }

    /**
     * Looks up the category name by the type as a string; types other than 10, 20 and 30,
     * including a missing one read as 0, return null.
     */
    public String getType() {
        return typeNameMap.get("" + type);
    }
}
