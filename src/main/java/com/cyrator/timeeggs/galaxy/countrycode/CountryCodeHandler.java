/*
 * Builds the country list for calling-code selection by walking the countryname XML resource with
 * a pull parser. Each item element is read into a Country from its id, value and flag children.
 * The id is then passed to PhoneNumberUtil to look up the calling code, and only countries with a
 * positive code are kept. A parse error ends the walk and returns what was collected so far, and
 * the parser is closed in every case.
 */
package com.cyrator.timeeggs.galaxy.countrycode;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CountryCodeHandler {
    private static final String TAG = "CountryCodeHandler";
    private PhoneNumberUtil phoneNumberUtil;
    /**
     * A null namespace makes require match element names without checking any namespace.
     */
    private static final String ns = null;
    public CountryCodeHandler() {
        phoneNumberUtil = PhoneNumberUtil.getInstance();
    }

    public ArrayList<Country> getCountryList() {
        ArrayList<Country> countryList = new ArrayList<Country>();
        // Resources come from the application context, so no Activity is needed to build the list.
        XmlResourceParser parser = GalaxyApplication.getContext().getResources().getXml(R.xml.countryname);
        try {
            // readCountryInfo leaves the parser on an END_TAG, and the next() at the bottom of
            // this loop moves past it.
            while(parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if(parser.getEventType() == XmlResourceParser.START_TAG && parser.getName().equals("item")) {
                    Country country = readCountryInfo(parser);
                    try {
                        // The phone library returns 0 for a region it does not support, and the
                        // check below drops such items; an exception here skips only this item
                        // while the walk goes on.
                        int cCode = phoneNumberUtil.getCountryCodeForRegion(country.getRegionCode());
                        country.setCountryCode(cCode);
                        if (cCode > 0) {
                            countryList.add(country);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "tagname:country " + country.toString());
                }
                parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
        return countryList;
    }

    private Country readCountryInfo(XmlResourceParser parser) throws XmlPullParserException, IOException {
        // flag starts empty so a missing flag child gives an empty flag rather than null; regCode
        // and regionName stay null if their children are absent.
        String name, flag = "", regionName = null, regCode = null;
        parser.require(XmlPullParser.START_TAG, ns, "item");
        // Stops at the first END_TAG met at this level, which is the item's own closing tag when
        // its children are only id, value and flag; text and whitespace events are skipped.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            if (name.equals("id")) {
                regCode = readID(parser);
            } else if (name.equals("value")) {
                regionName = readValue(parser);
            } else if (name.equals("flag")) {
                flag = readFlag(parser);
                // Keeps flag non-null even if the text came back null.
                if(TextUtils.isEmpty(flag)) {
                    flag = "";
                }
            }
        }  
        // -1 marks the calling code as unknown; getCountryList overwrites it right after.
        return new Country(regCode, regionName, -1, flag);
    }  
  
    private String readID(XmlResourceParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "id");  
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "id");
        return title;  
    }  
  
    private String readValue(XmlResourceParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "value");  
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "value");
        return title;  
    }  
  
    private String readFlag(XmlResourceParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "flag");  
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "flag");
        return title;  
    }  
  
    /**
     * Returns the element's text and moves to its END_TAG, which the callers then require; an
     * element with no text, such as an empty tag, returns an empty string with the parser already
     * on its END_TAG.
     */
    private String readText(XmlResourceParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;  
    }
}
