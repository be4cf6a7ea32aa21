/*
 * Turns plain text into styled, clickable text. Each ClickOjbect names a substring (title), an ID
 * and a type, and getSSBuilder gives that substring dark-gray bold styling plus a TextClick span.
 * When tapped, TextClick opens a user profile or a time egg detail screen from the stored ID and
 * type. getSSBUsername is the one-user shortcut: it stores the numeric user ID as a string, which
 * onClick parses back.
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetail2Activity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.user.UserProfileActivity;

import java.util.ArrayList;
import java.util.List;

public class SpanClickUtil {

    public final static String TYPE_CLICK_USER = "user";
    public final static String TYPE_CLICK_TIMEEGG = "timeegg";

    @Override
    public String toString() {
        return super.toString();
    }

    public  static ForegroundColorSpan getFGColor( ){
        // A new span is returned on each call because one span object can cover only one range in
        // a Spannable; setting the same object again would move it rather than add a second.
        return new ForegroundColorSpan(Color.DKGRAY);
    }

    public static SpannableStringBuilder getSSBUsername(int userid, String username){
        ClickOjbect userCO = new ClickOjbect(username, "" + userid, TYPE_CLICK_USER);
        List<ClickOjbect> datalist = new ArrayList<>();
        datalist.add(userCO);
        return getSSBuilder(username, datalist);
    }

    public static SpannableStringBuilder getSSBuilder(String result, List<ClickOjbect> datalist){
        SpannableStringBuilder spannable = new SpannableStringBuilder(result);
        for (int i = 0; i < datalist.size(); i++){
            ClickOjbect data = datalist.get(i);
            String title = data.getTitle();
            String objectID = data.getObjectID();
            String type = data.getType();

            if (!TextUtils.isEmpty(title)) {
                // indexOf finds only the first occurrence, so a title that appears twice is styled
                // once; with title "Tom" in "Tom liked it" the range is 0 to 3.
                int startIndex = result.indexOf(title);
                int endIndex = startIndex + title.length();
                // Without an ID the text is still colored and bolded but not clickable.
                if (!TextUtils.isEmpty(objectID)) {
                    spannable.setSpan(new TextClick(objectID, type), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                spannable.setSpan(getFGColor(), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    public static class TextClick extends ClickableSpan {
        private String mObjectID;
        private String mFlag;
        public TextClick(String objectID, String flag) {
            super();
            mObjectID = objectID;
            mFlag = flag;
        }

        public void onClick(View v) {

            // Type matching ignores case; any other type makes the click do nothing.
            if (mFlag.equalsIgnoreCase(TYPE_CLICK_USER)) {
                // The ID must be decimal digits, as getSSBUsername produces; otherwise new Integer
                // throws NumberFormatException.
                int userid = new Integer(mObjectID);
                UserProfileActivity.startActivity(GalaxyApplication.getContext(), userid);
            } else if (mFlag.equalsIgnoreCase(TYPE_CLICK_TIMEEGG)) {
                // The debug flag picks TEGDetail2Activity over TEGDetailActivity; both get the ID
                // string unchanged and are started from the application context.
                if(GalaxyApplication.isDebug) {
                    TEGDetail2Activity.startActivity(GalaxyApplication.getContext(), mObjectID);
                } else {
                    TEGDetailActivity.startActivity(GalaxyApplication.getContext(), mObjectID);
                }
            }


        }

        public void updateDrawState(TextPaint ds) {//字体颜色
                    // Replaces ClickableSpan's default drawing, so the text takes the paint's link
                    // color.
                    ds.setColor(ds.linkColor);
                    ds.setUnderlineText(false); //去除下划线
        }

    }

    public static class ClickOjbect{
        String mTitle;
        String mObject;
        String mType;

        public ClickOjbect(String title, String object, String type) {
            mTitle = title;
            mObject = object;
            mType = type;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getObjectID() {
            return mObject;
        }

        public String getType() {
            return mType;
        }
    }
}
