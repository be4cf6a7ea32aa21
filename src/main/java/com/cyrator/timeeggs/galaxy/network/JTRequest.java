/*
 * Holds request parameters and the HTTP method, GET by default, for the network helpers. Values
 * are either single strings or lists of strings kept in one untyped map. getString flattens them
 * into a key=value string, and getData exposes the map itself for multipart bodies.
 */
package com.cyrator.timeeggs.galaxy.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class JTRequest {
    private static final String TAG = "JTRequest";
    /**
     * Values are either String or ArrayList<String>, mixed in one map.
     */
    private HashMap data = null;
    public String method = "GET";
    public JTRequest(){
        data = new HashMap();
    }

    public String get(String key){
        return (String) data.get(key);
    }

    public void put(String key, String value){
        data.put(key,value);
    }

    public void put(String key, ArrayList<String> value) {
        data.put(key, value);
    }

    /**
     * Returns null when the key is absent or its value is not a String; getString relies on this
     * to tell lists from strings.
     */
    public String getStringValue(HashMap aData, String key){
        String s = null;
        try{
            s = (String)aData.get(key);
        }catch (ClassCastException e){
        }
        return s;
    }
    public ArrayList<String> getArrayValue(HashMap aData,String key){
        ArrayList<String> arrayList;
        try{
            arrayList = (ArrayList<String>)aData.get(key);
        }catch (ClassCastException e){
            arrayList = new ArrayList<String>();
        }
        return arrayList;
    }

    /**
     * A string value gives key=value and a list gives one key[]=item per element, all joined by &;
     * for example, a="1" and b=[x,y] give a=1&b[]=x&b[]=y, in the map's iteration order.
     */
    public String getString() {
        StringBuilder returnString = new StringBuilder();
        Set keySet = data.keySet();
        Iterator it = keySet.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value;
            String strValue = getStringValue(data, key);
            if (strValue != null) {
                value = strValue;
                returnString.append(key);
                returnString.append("=");
                returnString.append(value);
                // & is added only when another key follows, so no separator trails a string value
                // at the end.
                if (it.hasNext()) {
                    returnString.append("&");
                }
            } else {
                ArrayList<String> arrrValue = getArrayValue(data, key);
                for (int i = 0; i < arrrValue.size(); i++) {
                    String aValue = arrrValue.get(i);
                    returnString.append(key+"[]");
                    returnString.append("=");
                    returnString.append(aValue);
                    if ((i + 1) < arrrValue.size()) {
                        returnString.append("&");
                    }
                }
                // An empty list writes nothing and adds no &.
                if ((arrrValue.size() >= 1) && (it.hasNext())) {
                    returnString.append("&");
                }
            }
        }
        Log.d(TAG, "?:" + keySet);
        return returnString.toString();
    }

    /**
     * Returns the live map, not a copy, so values added through put show up here and the other way
     * round.
     */
    public HashMap getData() {
        return data;
    }
}
