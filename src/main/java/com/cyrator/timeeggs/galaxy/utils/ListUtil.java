/*
 * Sorts lists in place: time eggs in descending order by create date, update date or TG time
 * through JTSort comparators, and string keys and year strings in ascending order. Descending
 * order comes from an ascending sort followed by a reverse. Two helpers clamp a position into a
 * list's index range and return -1 for a null or empty list.
 */
package com.cyrator.timeeggs.galaxy.utils;

import com.cyrator.timeeggs.galaxy.timeegg.model.JTSort;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class ListUtil {

    /**
     * 以 timeegg 的 Create Date 或者 Update Date 来进行降序排序
     */
	public static void sortByCreateDTDesc(ArrayList<JTTimeegg> tegArray){
		// Ascending sort then reverse yields descending order; elements the comparator rates equal
		// end up in reverse of their original order.
		Collections.sort(tegArray, new JTSort.TimeeggSortByCreateDT());
		Collections.reverse(tegArray);
	}

	/**
	 * Same as sortByCreateDTDesc for a list typed as Object; the JTSort comparator decides which
	 * elements it can handle.
	 */
	public static void sorTEGtByCreateDTDesc(ArrayList<Object> tegArray){
		Collections.sort(tegArray, new JTSort.TimeeggSortByCreateDT());
		Collections.reverse(tegArray);
	}

	public static void sortByUpdateDTDesc(ArrayList<JTTimeegg> tegArray){
		Collections.sort(tegArray, new JTSort.TimeeggSortByUpdateDT());
		Collections.reverse(tegArray);
	}

	public static void sortTEGByUpdateDTDesc(ArrayList<Object> tegArray){
		Collections.sort(tegArray, new JTSort.TimeeggSortByUpdateDT());
		Collections.reverse(tegArray);
	}

	/**
	 * Descending by TG time, using the same sort-then-reverse pattern.
	 */
	public static void sortTEGByTgTimeDesc(ArrayList<Object> tegArray){
		Collections.sort(tegArray, new JTSort.TimeeggSortByTGTime());
		Collections.reverse(tegArray);
	}

	/**
	 * Get the keys of the set as a list sorted in natural order
	 */
	public static List<String> getOrderedKeyList(Set<String> map){

		// convert key set to list
		List<String> keyList = new ArrayList<String>();
		// Copies the set into a new list, so the set itself is left unchanged.
		for(String key : map){
			keyList.add(key);
		}
		// sort key list
		Collections.sort(keyList, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// Lexicographic String order, which is case-sensitive: "B" sorts before "a".
				return o1.compareTo(o2);
			}
		});

		return keyList;
	}

	public static ArrayList<Object> getOrderedYearList(ArrayList<Object> yearArraylist){

		Collections.sort(yearArraylist, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				// Every element must be a String, or the cast throws; the list passed in is sorted
				// and returned, not a copy.
				return ((String) o1).compareTo((String) o2);
			}
		});

		return yearArraylist;
	}

	/**
	 * Keep the index in fixed range
	 */
	public static final int getListFixedIndex(ArrayList<Object> alIndexedView, int pos){
		int idx = -1;
		if(null != alIndexedView && alIndexedView.size() > 0){
			// With size 5: pos -3 gives 0, pos 7 gives 4, pos 2 stays 2.
			idx = Math.min(Math.max(0, pos), alIndexedView.size()-1);
		}

		return idx;
	}

	/**
	 * Keep the index in fixed range
	 */
	public static final int getBagListFixedIndex(ArrayList<JTTimebag> alIndexedView, int pos){
		int idx = -1;
		if(null != alIndexedView && alIndexedView.size() > 0){
			// Same clamping as getListFixedIndex, for a list of JTTimebag.
			idx = Math.min(Math.max(0, pos), alIndexedView.size()-1);
		}

		return idx;
	}
}
