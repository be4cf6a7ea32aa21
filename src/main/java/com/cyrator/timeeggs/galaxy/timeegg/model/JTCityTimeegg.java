/*
 * Keeps eggs in one list per city name; getTimeeggList creates and stores an empty list for an
 * unseen name, so callers can add or read without setting up a city first.
 */
package com.cyrator.timeeggs.galaxy.timeegg.model;

import java.util.ArrayList;
import java.util.HashMap;

public class JTCityTimeegg {
	private HashMap<String, ArrayList<JTTimeegg>> data = new HashMap<String, ArrayList<JTTimeegg>>();

	public void addTimeegg(String city, JTTimeegg egg) {
		// Inserts at the front, so each list holds the newest addition first.
		getTimeeggList(city).add(0, egg);
	}

	public void clearTimeeggList(String cityname) {
		ArrayList<JTTimeegg> citylist = data.get(cityname);
		if (citylist != null) {
			citylist.clear();
		}
	}

	public void clearAll() {
		data.clear();
	}

	public ArrayList<JTTimeegg> getTimeeggList(String cityname) {
		ArrayList<JTTimeegg> citylist = data.get(cityname);
		if (citylist == null) {
			citylist = new ArrayList<JTTimeegg>();
			data.put(cityname, citylist);
		}
		return citylist;
	}
}
