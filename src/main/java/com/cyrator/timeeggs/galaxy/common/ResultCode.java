/*
 * Collects fixed integer codes in one place. All the values are distinct, so code that compares
 * against them can tell each case apart.
 */
package com.cyrator.timeeggs.galaxy.common;

public class ResultCode {

    public static final int CHOOSE_AVART = 301;
    public static final int CHOOSE_VIDEO = 302;
    public static final int CHOOSE_COUNTRYCODE = 310;
    public static final int CREATE_TIMEEGG = 619;
    public static final int Add_TEGBag = 620;

    public static final int CREATE_TEGGPS = 621;
}
