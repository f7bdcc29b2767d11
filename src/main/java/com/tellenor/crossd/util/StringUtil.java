/*
 * Small helpers for the account screens: a blank check, a mainland mobile check and spacing, a
 * file suffix, and time-based unique names.
 */
package com.tellenor.crossd.util;

public class StringUtil {

    public static boolean isNotEmpty(Object obj) {
        // Whitespace-only text counts as empty, so " " gives false; null gives false rather than
        // throwing.
        return obj != null && obj.toString().trim().length() > 0;
    }

    /**
     * 大陆手机号：1开头的11位数字
     */
    public static boolean isMobileNO(String mobile) {
        // matches() needs the whole string to fit, so twelve digits fail; a null argument throws
        // NullPointerException.
        return mobile.matches("1\\d{10}");
    }

    /**
     * 13800138000 -> 138 0013 8000
     */
    public static String formatMobile(String mobile) {
        return mobile.replaceAll("^(\\d{3})(\\d{4})(\\d{4})$", "$1 $2 $3");
    }

    /**
     * 文件扩展名（不含点），如 /sdcard/a.jpg -> jpg
     */
    public static String getSuffix(String path) {
        int index = path.lastIndexOf('.');
        return index < 0 ? "" : path.substring(index + 1);
    }

    private static long lastTime;

    /**
     * 以时间保证唯一的图片key，如 share_1465373940123.jpg；同一毫秒内的多次调用依次加一
     */
    public static synchronized String getTimestampStr(String prefix, String suffix) {
        // Example: two calls within the same millisecond 1000 give 1000 and then 1001, so names
        // never repeat even when calls outpace the clock.
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return prefix + "_" + lastTime + "." + suffix;
    }
}
