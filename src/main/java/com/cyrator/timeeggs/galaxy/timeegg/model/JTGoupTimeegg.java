/*
 * Groups time eggs into lists keyed by a string, creating each list the first time its key is used
 * and offering copies or the live lists to callers.
 */
package com.cyrator.timeeggs.galaxy.timeegg.model;

import java.util.ArrayList;
import java.util.HashMap;

public class JTGoupTimeegg {
    private HashMap<String, ArrayList<JTTimeegg>> data;

    public JTGoupTimeegg() {
        data = new HashMap<String, ArrayList<JTTimeegg>>();
    }

    /**
     * Inserts at the front, so the item added last comes first; the list is created on demand by
     * getTimeeggList.
     */
    public void addTimeegg(String key, JTTimeegg item) {
        ArrayList<JTTimeegg> list = getTimeeggList(key);
        list.add(0, item);
    }

    public void addTimeeggEnd(String key, JTTimeegg item) {
        ArrayList<JTTimeegg> list = getTimeeggList(key);
        list.add(item);
    }

    public void clearTimeeggList(String key) {
        ArrayList<JTTimeegg> list = data.get(key);
        if (list != null) {
            list.clear();
        }
    }

    /**
     * Each list is emptied before the keys are dropped, so lists that were handed out earlier
     * through getTimeeggList also end up empty.
     */
    public void clearAll() {
        if (data == null) {
            return;
        }

        for (String key : data.keySet()) {
            clearTimeeggList(key);
        }
        data.clear();
    }

    /**
     * Returns the live stored list, so changes made by the caller show up here. A lookup of a
     * missing key also adds that key with an empty list.
     */
    public ArrayList<JTTimeegg> getTimeeggList(String key) {
        ArrayList<JTTimeegg> list = data.get(key);
        if (list == null) {
            list = new ArrayList<JTTimeegg>();
            data.put(key, list);
        }
        return list;
    }


    /**
     * Returns a fresh copy typed as Object. A missing key gives a new empty list and, unlike
     * getTimeeggList, does not add the key.
     */
    public ArrayList<Object> getList(String key) {
        ArrayList<Object> list = new ArrayList<Object>();
        ArrayList<JTTimeegg> arrList = data.get(key);
        if (arrList == null) {
            return new ArrayList<Object>();
        }
        for (JTTimeegg item : arrList) {
            list.add(item);
        }
        return list;
    }
}
