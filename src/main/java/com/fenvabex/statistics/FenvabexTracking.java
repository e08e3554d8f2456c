/*
 * Tracking only writes an info line under the Fenvabex log tag, so no event is sent anywhere else.
 */
package com.fenvabex.statistics;

import com.fenvabex.utils.LogUtils;

/**
 * Records tracking events in the log.
 */
public class FenvabexTracking {

    public static void trackThirdPlatformPayEvent(String event) {
        LogUtils.I("track third platform pay event: " + event);
    }
}
