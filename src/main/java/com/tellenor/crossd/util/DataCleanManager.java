/*
 * Measures and clears the app's internal and external cache directories. The size is summed
 * recursively over all files and formatted with a unit. Clearing deletes everything inside each
 * directory but keeps the directories themselves.
 */
package com.tellenor.crossd.util;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 应用缓存（内部缓存目录和外部缓存目录）的大小与清除
 */
public class DataCleanManager {

    public static String getTotalCacheSize(Context context) {
        // getExternalCacheDir can return null when external storage is unavailable; getFolderSize
        // counts that as 0.
        long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        // listFiles on a plain file returns null, so the recursion stops at files.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Children are emptied first, so each directory is empty by the time delete is called
            // on it.
            deleteContents(child);
            child.delete();
        }
    }

    /**
     * 如 12800 -> "12.5 KB"
     */
    private static String getFormatSize(long size) {
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int i = 0;
        // For example, 3,145,728 bytes is 3072 KB and then 3 MB, printed "3 MB"; 512 bytes prints
        // "0.5 KB", and GB is the largest unit.
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return new DecimalFormat("0.#").format(value) + " " + units[i];
    }
}
