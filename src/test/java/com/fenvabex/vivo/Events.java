/*
 * This PayCallback appends one line of text per callback to a list and lets tests pump the
 * Robolectric main looper until a condition holds. Callbacks that HttpUtils posts to the main
 * looper arrive only while pumpUntil idles it.
 */
package com.fenvabex.vivo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Records the callbacks of a purchase as text; pumps the main looper, where they arrive.
 */
public class Events implements PayCallback {
    /**
     * Entries read, for example, "success gems_60 600", "error -6 state = 1" or "cancel"; tests
     * compare them directly.
     */
    public final List<String> list = new ArrayList<>();

    @Override
    public void onPaySuccess(String productCode, String orderAmount) {
        list.add("success " + productCode + " " + orderAmount);
    }

    @Override
    public void onPayError(int code, String msg) {
        list.add("error " + code + " " + msg);
    }

    @Override
    public void onPayCancle() {
        list.add("cancel");
    }

    public List<String> await(final int count) throws Exception {
        pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check uses >=, so await(1) also returns when more entries have already
                // arrived.
                return list.size() >= count;
            }
        });
        return list;
    }

    public static void pumpUntil(Callable<Boolean> done) throws Exception {
        // The deadline is ten seconds. The condition is checked before each pump and again after a
        // 5 ms sleep, so a condition that is already true returns without idling at all.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs the tasks queued on the main looper, which is where HttpUtils delivers its
            // results.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
