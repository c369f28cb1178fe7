/*
 * Formats the present moment with the caller's pattern in English and in UTC, so the text does not
 * shift with the device's locale or time zone.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    /** The current time in the pattern given, in UTC (the QoS pattern ends in 'Z'). */
    public static String getCurrentTime(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
