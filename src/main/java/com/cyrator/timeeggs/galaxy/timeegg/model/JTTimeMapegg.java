/*
 * Extends the time egg with map data taken from the JSON "owner" object: a stats bean of owner
 * counts and a city line holding a current value, a city count and a list of city order entries.
 * The constructor lets the base class parse the object first, then reads owner.stats and
 * owner.cityline. setCityline rebuilds the city line from an object passed in on its own, using
 * the same field reading. getUser builds a map user from the base owner fields plus the stats
 * counts, and the setters return this so that calls can be chained.
 */
package com.cyrator.timeeggs.galaxy.timeegg.model;

import com.cyrator.timeeggs.galaxy.user.model.JTMapUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JTTimeMapegg extends JTTimeegg {
    /**
     * Null when the JSON had no owner object. Whenever owner exists it is non-null, even if stats
     * was missing, in which case every count is 0.
     */
    private StatsBean statsBean;
    /**
     * Null unless a cityline object was present, either in the constructor's owner data or in a
     * later setCityline call.
     */
    private CityLineBean cityLineBean;

    public StatsBean getStatsBean() {
        return statsBean;
    }

    public JTTimeMapegg setStatsBean(StatsBean stats) {
        this.statsBean = stats;
        return this;
    }

    public CityLineBean getCityLineBean() {
        return cityLineBean;
    }

    public JTTimeMapegg setCityLineBean(CityLineBean cityline) {
        this.cityLineBean = cityline;
        return this;
    }

    /**
     * Builds a new JTMapUser on every call from the base user id, name and image URL. Country,
     * city and public counts are added only when statsBean exists, and the private count is never
     * copied.
     */
    public JTUser getUser() {
        JTMapUser user = new JTMapUser(getUser_id(), getUsername(), getImg_url());
        if (getStatsBean() != null) {
            user.setCountry_no(getStatsBean().getCountry_no())
                    .setCity_no(getStatsBean().getCity_no())
                    .setPublic_timeegg_no(getStatsBean().getPublic_timeegg_no());
        }
        return user;
    }

    public JTTimeMapegg(JSONObject obj) {
        // The base constructor must run first, so the map fields are only added on top of the
        // egg's common fields.
        super(obj);
        //Map拓展
        JSONObject jsonObject = Util.getJSONObject(obj, "owner");
        if (jsonObject != null) {
            JSONObject jsonStats = Util.getJSONObject(jsonObject, "stats");
            // Created before checking for stats, so an owner without stats still produces a bean
            // with all counts at zero.
            statsBean = new StatsBean();
            if (jsonStats != null) {
                //stats
                statsBean.setCountry_no(Util.getInt(jsonStats, "country_no", 0))
                        .setCity_no(Util.getInt(jsonStats, "city_no", 0))
                        .setPrivate_timeegg_no(Util.getInt(jsonStats, "private_timeegg_no", 0))
                        .setPublic_timeegg_no(Util.getInt(jsonStats, "public_timeegg_no", 0));
            }
            //cityline
            JSONObject jsonCityLine = Util.getJSONObject(jsonObject, "cityline");
            if (jsonCityLine != null) {
                cityLineBean = new CityLineBean();
                cityLineBean.setCurrent(Util.getInt(jsonCityLine, "current", 0));
                cityLineBean.setCity_no(Util.getInt(jsonCityLine, "city_no", 0));

                // When "order" is absent, orders stays null; an empty array gives an empty list.
                // Callers of getOrders must therefore handle both cases.
                JSONArray jsonArray = Util.getJSONArray(jsonCityLine, "order");
                if (jsonArray != null) {
                    List<CityLineOrderBean> list = new ArrayList<CityLineOrderBean>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A JSONException while reading an element is swallowed and that entry is
                        // skipped, so the list can be shorter than the array.
                        try {
                            JSONObject itemObj = (JSONObject) jsonArray.get(i);
                            CityLineOrderBean orderBean = new CityLineOrderBean();
                            // Each read passes its fallback value: 0 for numbers and an empty
                            // string for text. Longitude and latitude are kept as strings.
                            orderBean.setId(Util.getInt(itemObj, "id", 0))
                                    .setUser_id(Util.getInt(itemObj, "user_id", 0))
                                    .setCityname(Util.getString(itemObj, "cityname", ""))
                                    .setLongitude(Util.getString(itemObj, "longitude", ""))
                                    .setLatitude(Util.getString(itemObj, "latitude", ""))
                                    .setTg_no(Util.getInt(itemObj, "tg_no", 0))
                                    .setFirst_tg_id(Util.getInt(itemObj, "first_tg_id", 0))
                                    .setFirst_tg_time(Util.getInt(itemObj, "first_tg_time", 0))
                                    .setLatest_tg_id(Util.getInt(itemObj, "latest_tg_id", 0))
                                    .setLatest_tg_created_time(Util.getInt(itemObj, "latest_tg_created_time", 0));
                            list.add(orderBean);
                        } catch (JSONException e) {

                        }
                    }
                    cityLineBean.setOrders(list);
                }
            }
        }
    }

    /**
     * Reads obj as the cityline object itself, not through owner. A null obj leaves the current
     * city line untouched, while a non-null one always replaces it. The parsing repeats the
     * constructor's, so any field change must be made in both places.
     */
    public void setCityline(JSONObject obj) {
        if (obj != null) {
            cityLineBean = new CityLineBean();
            cityLineBean.setCurrent(Util.getInt(obj, "current", 0));
            cityLineBean.setCity_no(Util.getInt(obj, "city_no", 0));

            JSONArray jsonArray = Util.getJSONArray(obj, "order");
            if (jsonArray != null) {
                List<CityLineOrderBean> list = new ArrayList<CityLineOrderBean>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject itemObj = (JSONObject) jsonArray.get(i);
                        CityLineOrderBean orderBean = new CityLineOrderBean();
                        orderBean.setId(Util.getInt(itemObj, "id", 0))
                                .setUser_id(Util.getInt(itemObj, "user_id", 0))
                                .setCityname(Util.getString(itemObj, "cityname", ""))
                                .setLongitude(Util.getString(itemObj, "longitude", ""))
                                .setLatitude(Util.getString(itemObj, "latitude", ""))
                                .setTg_no(Util.getInt(itemObj, "tg_no", 0))
                                .setFirst_tg_id(Util.getInt(itemObj, "first_tg_id", 0))
                                .setFirst_tg_time(Util.getInt(itemObj, "first_tg_time", 0))
                                .setLatest_tg_id(Util.getInt(itemObj, "latest_tg_id", 0))
                                .setLatest_tg_created_time(Util.getInt(itemObj, "latest_tg_created_time", 0));
                        list.add(orderBean);
                    } catch (JSONException e) {

                    }
                }
                cityLineBean.setOrders(list);
            }
        }
    }

    /**
     * A static nested class, so it can be created and serialized without a JTTimeMapegg instance.
     */
    public static class StatsBean implements java.io.Serializable {
        private int country_no;
        private int city_no;
        private int public_timeegg_no;
        private int private_timeegg_no;

        public int getCountry_no() {
            return country_no;
        }

        public StatsBean setCountry_no(int country_no) {
            this.country_no = country_no;
            return this;
        }

        public int getCity_no() {
            return city_no;
        }

        public StatsBean setCity_no(int city_no) {
            this.city_no = city_no;
            return this;
        }

        public int getPublic_timeegg_no() {
            return public_timeegg_no;
        }

        public StatsBean setPublic_timeegg_no(int public_timeegg_no) {
            this.public_timeegg_no = public_timeegg_no;
            return this;
        }

        public int getPrivate_timeegg_no() {
            return private_timeegg_no;
        }

        public StatsBean setPrivate_timeegg_no(int private_timeegg_no) {
            this.private_timeegg_no = private_timeegg_no;
            return this;
        }

    }

    /**
     * An inner, non-static class, so each instance holds a reference to its enclosing
     * JTTimeMapegg. By Java's serialization rules, serializing it also writes that enclosing
     * object.
     */
    public class CityLineBean implements java.io.Serializable {
        private int current = 0;
        private int city_no;
        /**
         * Stays null until setOrders is called, which happens only when the JSON had an "order"
         * array.
         */
        private List<CityLineOrderBean> orders;

        public int getCurrent() {
            return current;
        }

        public CityLineBean setCurrent(int current) {
            this.current = current;
            return this;
        }

        public int getCity_no() {
            return city_no;
        }

        public CityLineBean setCity_no(int city_no) {
            this.city_no = city_no;
            return this;
        }

        public List<CityLineOrderBean> getOrders() {
            return orders;
        }

        public CityLineBean setOrders(List<CityLineOrderBean> orders) {
            this.orders = orders;
            return this;
        }

    }

    /**
     * Also an inner class, with the same tie to the enclosing JTTimeMapegg. The parsed id, user,
     * count, time and coordinate fields of one order entry are filled through the chained setters.
     */
    public class CityLineOrderBean implements java.io.Serializable {
        private int id;
        private int user_id;
        private String cityname;
        private int tg_no = 0;
        private int first_tg_id = 0;
        private int first_tg_time = 0;
        private int latest_tg_id = 0;
        private int latest_tg_created_time = 0;
        /**
         * Coordinates are stored as the text read from the JSON, which is an empty string when the
         * key is missing.
         */
        private String longitude;
        private String latitude;

        public int getId() {
            return id;
        }

        public CityLineOrderBean setId(int id) {
            this.id = id;
            return this;
        }

        public int getUser_id() {
            return user_id;
        }

        public CityLineOrderBean setUser_id(int user_id) {
            this.user_id = user_id;
            return this;
        }

        public String getCityname() {
            return cityname;
        }

        public CityLineOrderBean setCityname(String cityname) {
            this.cityname = cityname;
            return this;
        }

        public int getTg_no() {
            return tg_no;
        }

        public CityLineOrderBean setTg_no(int tg_no) {
            this.tg_no = tg_no;
            return this;
        }

        public int getFirst_tg_id() {
            return first_tg_id;
        }

        public CityLineOrderBean setFirst_tg_id(int first_tg_id) {
            this.first_tg_id = first_tg_id;
            return this;
        }

        public int getFirst_tg_time() {
            return first_tg_time;
        }

        public CityLineOrderBean setFirst_tg_time(int first_tg_time) {
            this.first_tg_time = first_tg_time;
            return this;
        }

        public int getLatest_tg_id() {
            return latest_tg_id;
        }

        public CityLineOrderBean setLatest_tg_id(int latest_tg_id) {
            this.latest_tg_id = latest_tg_id;
            return this;
        }

        public int getLatest_tg_created_time() {
            return latest_tg_created_time;
        }

        public CityLineOrderBean setLatest_tg_created_time(int latest_tg_created_time) {
            this.latest_tg_created_time = latest_tg_created_time;
            return this;
        }

        public String getLongitude() {
            return longitude;
        }

        public CityLineOrderBean setLongitude(String longitude) {
            this.longitude = longitude;
            return this;
        }

        public String getLatitude() {
            return latitude;
        }

        public CityLineOrderBean setLatitude(String latitude) {
            this.latitude = latitude;
            return this;
        }

    }
}
