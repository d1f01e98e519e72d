/*
 * Formats a date as year-month-day with 24-hour time to the second, using English locale symbols
 * and a new formatter on each call.
 */
package com.weltaria.common.newstatistic.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TypeUtil {

    public static class DateTimeConverter {

        public static String DateTimeToStr(Date date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
        }
    }
}
