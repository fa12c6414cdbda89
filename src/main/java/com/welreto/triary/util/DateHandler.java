package com.welreto.triary.util;

import android.util.Log;

import com.welreto.triary.property.PropertyDefine;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Conversions between milliseconds and the date strings of PropertyDefine, in the device time
 * zone. The shared formats are not thread-safe, so each use locks its format. A string that
 * does not parse gives PropertyDefine.DEFAULT_VALUE_LONG (-1).
 */
public class DateHandler {

    private static final String LOG_TAG = "DateHandler";

    public static long getCurrentDateByMs() {
        return System.currentTimeMillis();
    }

    /**
     * "yyyy-MM-dd"
     */
    public static String convertMillisToDateWithoutTimeFormat(long millis) {
        return format(PropertyDefine.DATE_WITHOUT_TIME_FORMAT, millis);
    }

    /**
     * "HH:mm"
     */
    public static String convertMillisToOnlyTimeFormat(long millis) {
        return format(PropertyDefine.DATE_ONLY_TIME_FORMAT, millis);
    }

    /**
     * "yyyy-MM-dd,HH:mm:ss"
     */
    public static String convertMillisToDateWithTimeFormat(long millis) {
        return format(PropertyDefine.DATE_WITH_TIME_FORMAT, millis);
    }

    /**
     * "yyyy-MM-dd" to the local midnight of that day.
     */
    public static long strWithoutTimeConvertToMs(String date) {
        return parse(PropertyDefine.DATE_WITHOUT_TIME_FORMAT, date);
    }

    /**
     * "yyyy-MM-dd,HH:mm"
     */
    public static long strWithTimeConvertToMs2(String dateTime) {
        return parse(PropertyDefine.DATE_WITH_TIME_FORMAT2, dateTime);
    }

    /**
     * "yyyy.MM.dd HH:mm:ss", the paragraph "ts" of the server.
     */
    public static long strWithTimeConvertToMs3(String dateTime) {
        return parse(PropertyDefine.DATE_WITH_TIME_FORMAT3, dateTime);
    }

    /**
     * month runs 1-12. Gives the same "yyyy-MM-dd" text as convertMillisToDateWithoutTimeFormat.
     */
    public static String normalizeDateFormat(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return convertMillisToDateWithoutTimeFormat(calendar.getTimeInMillis());
    }

    /**
     * "HH:mm", e.g. 9 and 5 give "09:05".
     */
    public static String normalizeTimeFormat(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return convertMillisToOnlyTimeFormat(calendar.getTimeInMillis());
    }

    private static String format(SimpleDateFormat format, long millis) {
        synchronized (format) {
            return format.format(millis);
        }
    }

    private static long parse(SimpleDateFormat format, String text) {
        synchronized (format) {
            try {
                return format.parse(text).getTime();
            } catch (ParseException e) {
                Log.e(LOG_TAG, "cannot parse: " + text);
                return PropertyDefine.DEFAULT_VALUE_LONG;
            }
        }
    }
}
