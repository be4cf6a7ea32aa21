/*
 * Date and time helpers. Units: the server's dates (egg tg_time, bag timebag_time, created_at,
 * updated_at) are seconds; getTimestamp, message timestamps and the showDate* arguments are
 * milliseconds. Dates typed on the device are "yyyy-MM-dd HH:mm" (month and day may be unpadded).
 */
package com.cyrator.timeeggs.galaxy.utils;

import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private static final String FORMAT_MINUTE = "yyyy-MM-dd HH:mm";
    private static final String FORMAT_DAY = "yyyy-MM-dd";

    /**
     * Now as "yyyy-MM-dd HH:mm".
     */
    public static String getToday() {
        return getDate(System.currentTimeMillis(), FORMAT_MINUTE);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; text that is neither gives now.
     */
    public static Date getDate(String strDate) {
        if (strDate != null) {
            String text = strDate.trim();
            try {
                return new SimpleDateFormat(FORMAT_MINUTE, Locale.ENGLISH).parse(text);
            } catch (ParseException e) {
                // try the date alone
            }
            try {
                return new SimpleDateFormat(FORMAT_DAY, Locale.ENGLISH).parse(text);
            } catch (ParseException e) {
                // fall through
            }
        }
        return new Date();
    }

    public static String getDate(long milliseconds, String format) {
        return getDate(milliseconds, format, Locale.ENGLISH);
    }

    public static String getDate(long milliseconds, String format, Locale locale) {
        return new SimpleDateFormat(format, locale).format(new Date(milliseconds));
    }

    public static String getDateFromSeconds(long seconds, String format) {
        return getDate(seconds * 1000L, format);
    }

    /**
     * Seconds since 1970 of a date in the given format, or 0 when it cannot be read.
     */
    public static long covertDateToSeconds(String strDate, String format) {
        if (strDate == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat(format, Locale.ENGLISH).parse(strDate.trim()).getTime() / 1000L;
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Now in milliseconds.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Now in seconds, the unit of the server's dates.
     */
    public static long getNowLong() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * How many seconds the given time (seconds) lies from now, in either direction.
     */
    public static long getDifferWithToday(long seconds) {
        return Math.abs(getNowLong() - seconds);
    }

    /**
     * True from the first to the fifteenth day of the first lunar month (Spring Festival to the
     * Lantern Festival). Needs the platform's Chinese calendar (API 24); earlier it is false.
     */
    public static boolean isChineseNewYear() {
        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }
        android.icu.util.ChineseCalendar calendar = new android.icu.util.ChineseCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.get(android.icu.util.ChineseCalendar.MONTH) == 0
                && calendar.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 0
                && calendar.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH) <= 15;
    }

    public static String showDate(long milliseconds) {
        return getDate(milliseconds, FORMAT_DAY);
    }

    /**
     * Time of day for today, month-day and time within this year, the full date otherwise.
     */
    public static String showDateFriendly_reply(long milliseconds) {
        if (isToday(milliseconds)) {
            return getDate(milliseconds, "HH:mm");
        }
        if (isThisYear(milliseconds)) {
            return getDate(milliseconds, "MM-dd HH:mm");
        }
        return getDate(milliseconds, FORMAT_DAY);
    }

    /**
     * Time of day for today, month-day within this year, the full date otherwise.
     */
    public static String showDateFriendly_IMUserList(long milliseconds) {
        if (isToday(milliseconds)) {
            return getDate(milliseconds, "HH:mm");
        }
        if (isThisYear(milliseconds)) {
            return getDate(milliseconds, "MM-dd");
        }
        return getDate(milliseconds, FORMAT_DAY);
    }

    /**
     * Date line of the chat room: the time for today, the date and time otherwise.
     */
    public static String showDateFriendly_Chatroom(long milliseconds) {
        if (isToday(milliseconds)) {
            return getDate(milliseconds, "HH:mm");
        }
        if (isThisYear(milliseconds)) {
            return getDate(milliseconds, "MM-dd HH:mm");
        }
        return getDate(milliseconds, FORMAT_MINUTE);
    }

    private static boolean isToday(long milliseconds) {
        return getDate(milliseconds, FORMAT_DAY).equals(getDate(System.currentTimeMillis(), FORMAT_DAY));
    }

    private static boolean isThisYear(long milliseconds) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(milliseconds);
        return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }
}
