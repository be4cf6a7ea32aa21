/*
 * A JTUser extended with per-user counts of countries, cities and public time eggs, each 0 until
 * set. The setters return this so calls can be chained, and both constructors pass straight to
 * JTUser without touching the counts.
 */
package com.cyrator.timeeggs.galaxy.user.model;

/**
 * 基本信息
 * <br>1.用户的信息</br>
 */

public class JTMapUser extends JTUser {
    private int country_no;
    private int city_no;
    private int public_timeegg_no;

    public JTMapUser(JTUser user) {
        super(user);
    }

    public JTMapUser(int bv_user_id, String bv_username, String bv_nickname) {
        super(bv_user_id, bv_username, bv_nickname);
    }

    public int getCountry_no() {
        return country_no;
    }

    public JTMapUser setCountry_no(int country_no) {
        this.country_no = country_no;
        return this;
    }

    public int getCity_no() {
        return city_no;
    }

    public JTMapUser setCity_no(int city_no) {
        this.city_no = city_no;
        return this;
    }

    public int getPublic_timeegg_no() {
        return public_timeegg_no;
    }

    public JTMapUser setPublic_timeegg_no(int public_timeegg_no) {
        this.public_timeegg_no = public_timeegg_no;
        return this;
    }
}
