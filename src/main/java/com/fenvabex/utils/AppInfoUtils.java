/*
 * Every accessor here depends on init having run first. Before that, getContext returns null, and
 * getAppPackageName and getFenvabexChannel throw NullPointerException.
 */
package com.fenvabex.utils;

import android.content.Context;

/**
 * Holds the application context that VIVOPay.init hands it; the other utilities read it here.
 */
public class AppInfoUtils {
    private static Context sContext;

    public static void init(Context context) {
        // The application context is kept instead of the passed one, so an Activity given to init
        // is not retained by this static field.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getAppPackageName() {
        return sContext.getPackageName();
    }

    public static String getFenvabexChannel() {
        // The result is null when the manifest has no FENVABEX_CHANNEL meta-data.
        return MetaDataUtils.getStringValue("FENVABEX_CHANNEL");
    }
}
