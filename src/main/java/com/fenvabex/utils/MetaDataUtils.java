/*
 * Each lookup queries the PackageManager afresh for the application's meta-data, with no caching.
 * The context comes from AppInfoUtils, so AppInfoUtils.init must have run first.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's meta-data from the manifest.
 */
public class MetaDataUtils {

    /**
     * The value as the platform gives it (a String, an Integer, ...), or null when absent.
     */
    public static Object getValue(String key) {
        // A null context, meaning AppInfoUtils.init has not run yet, throws NullPointerException
        // on the next line, and the catch below does not handle it.
        Context context = AppInfoUtils.getContext();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // An application with no meta-data at all yields null for every key instead of
            // failing.
            return metaData == null ? null : metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.E("meta-data not readable: " + e);
            return null;
        }
    }

    public static String getStringValue(String key) {
        Object value = getValue(key);
        // toString turns non-text meta-data into text, so a numeric manifest value such as 42
        // comes back as "42".
        return value == null ? null : value.toString();
    }
}
