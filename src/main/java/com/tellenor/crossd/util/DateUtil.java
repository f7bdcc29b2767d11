/*
 * Formats a millisecond timestamp with a SimpleDateFormat pattern in the default locale and time
 * zone, creating a new formatter on each call.
 */
package com.tellenor.crossd.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static String longToStr(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
