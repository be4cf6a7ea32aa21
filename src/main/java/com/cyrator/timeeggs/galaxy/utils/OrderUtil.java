/*
 * Small list helpers: sorting a set of string keys into an ascending list, building a reversed
 * copy of a list, and clamping an index into a list's valid range. The methods are static, keep no
 * state and do not call each other.
 */
package com.cyrator.timeeggs.galaxy.utils;

import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OrderUtil {
    public static List<String> getOrderedKeyList(Set<String> keySet) {
        List<String> keyList = new ArrayList<>();
        Iterator it = keySet.iterator();
        while (it.hasNext()) {
            keyList.add((String)it.next());
        }
        //排序
        Collections.sort(keyList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                String key1 = (String)o1;
                String key2 = (String)o2;
                return key1.compareTo(key2); //ascending
            }
        });
        return keyList;
    }

    public static final ArrayList<Object> reverse(ArrayList<Object> pList) {
        ArrayList<Object> newList;
        if (pList == null) {
            newList = null;
        } else {
            newList = new ArrayList<Object>();
            for (Object o : pList) {
                // Inserting each element at the front gives reverse order: [a, b, c] builds [a],
                // then [b, a], then [c, b, a]; the shifting makes this quadratic in list size.
                newList.add(0, o);
            }
        }
        return newList;
    }

    public static final int getListFixedIndex(ArrayList<Object> pList,
                                              int pIndex) {
        int fixedIndex = -1;
        if (pList == null || pList.size() <= 0) {
            return fixedIndex;
        }
        int safeIndex = pIndex;
        safeIndex = Math.max(0, safeIndex);
        // Clamps into 0..size-1: with size 5, index 7 gives 4 and index -3 gives 0; a null or
        // empty list has already returned -1.
        safeIndex = Math.min(safeIndex, pList.size() - 1);

        fixedIndex = safeIndex;
        return fixedIndex;
    }

    public static final int getBagListFixedIndex(ArrayList<JTTimebag> pList,
                                              int pIndex) {
        int fixedIndex = -1;
        if (pList == null || pList.size() <= 0) {
            return fixedIndex;
        }
        int safeIndex = pIndex;
        safeIndex = Math.max(0, safeIndex);
        // Same clamping as getListFixedIndex, for a list of JTTimebag.
        safeIndex = Math.min(safeIndex, pList.size() - 1);

        fixedIndex = safeIndex;
        return fixedIndex;
    }
}
