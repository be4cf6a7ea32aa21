/*
 * Three comparators order JTTimeegg objects ascending by update time, creation time or the egg's
 * own time; they are raw Comparators that cast both arguments, so any other element type fails
 * with ClassCastException.
 */
package com.cyrator.timeeggs.galaxy.timeegg.model;

import java.util.Comparator;

public class JTSort {

	public static class TimeeggSortByUpdateDT implements Comparator {
	     public int compare(Object o1, Object o2) {
	    	 JTTimeegg s1 = (JTTimeegg) o1;
	    	 JTTimeegg s2 = (JTTimeegg) o2; 
	        
	    	 // Ascending by updated_at, oldest first, using explicit tests so the long values are
	    	 // never narrowed to an int result.
	    	 return s1.getUpdated_at() > s2.getUpdated_at() ? 1 : (s1.getUpdated_at() == s2.getUpdated_at() ? 0 : -1);
	     }
	}

	public static class TimeeggSortByCreateDT implements Comparator {
	     public int compare(Object o1, Object o2) {
	    	 JTTimeegg s1 = (JTTimeegg) o1;
	    	 JTTimeegg s2 = (JTTimeegg) o2;

	    	 // Sorts ascending by created_at, oldest first.
	    	 return s1.getCreated_at() > s2.getCreated_at() ? 1 : (s1.getCreated_at() == s2.getCreated_at() ? 0 : -1);
	     }
	}

	public static class TimeeggSortByTGTime implements Comparator {
	     public int compare(Object o1, Object o2) {
	    	 JTTimeegg s1 = (JTTimeegg) o1;
	    	 JTTimeegg s2 = (JTTimeegg) o2;

	    	 // Sorts ascending by the egg's own time (tg_time in seconds), earliest first.
	    	 long t1 = s1.getTgTimeLong();
	    	 long t2 = s2.getTgTimeLong();
	    	 // Eggs with no time read as 0 here and sort first.
	    	 return t1 > t2 ? 1 : (t1 == t2 ? 0 : -1);
	     }
	}
}
