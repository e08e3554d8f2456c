/*
 * This singleton gives access to one private preferences file named fenvabex, reopened through
 * AppInfoUtils's context on each call, so AppInfoUtils.init must have run first. Only string sets
 * can be read and written through it; PurchaseTest counts stored order numbers through the
 * VIVO_IAP_ORDER key.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * One SharedPreferences file of the application.
 */
public class SPUtils {
    private static final String NAME = "fenvabex";
    private static final SPUtils sInstance = new SPUtils();

    private SPUtils() {
    }

    public static SPUtils getInstance() {
        return sInstance;
    }

    private SharedPreferences preferences() {
        return AppInfoUtils.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored set, or an empty set when none is stored.
     */
    public Set<String> getStringSet(String key) {
        // The default is a new HashSet on every call, so changing an empty result never touches
        // stored data.
        return preferences().getStringSet(key, new HashSet<String>());
    }

    public void put(String key, Set<String> value) {
        // apply returns at once and writes in the background; the given set replaces any set
        // already stored under the key.
        preferences().edit().putStringSet(key, value).apply();
    }
}
