/*
 * This runs a purchase from end to end against a local PurchaseServer. It points HttpUtils at the
 * server through fenvabex.server, calls init, registers for missed orders, syncs the product list
 * and waits for the plist file, then buys gems_60 and prints the first callback. The property must
 * be set before any request, and init must run before the other VIVOPay calls.
 */
package com.fenvabex.example;

import android.app.Activity;

import com.fenvabex.vivo.Events;
import com.fenvabex.vivo.VIVOPay;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import purchase.PurchaseServer;

/**
 * The game's part, as the README's example: mvn -q test -Dtest=Example. Nothing is set to paid,
 * so the buy ends in onPayCancle.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        PurchaseServer server = new PurchaseServer();
        // The property is set before init so that every request in this run goes to the local
        // server's port.
        System.setProperty("fenvabex.server", server.url());
        // Robolectric's log output is sent to stdout, so the Fenvabex log lines appear next to the
        // printed plist.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        VIVOPay vivoPay = VIVOPay.getInstance();
        Events events = new Events();

        vivoPay.init(activity);
        vivoPay.registerOrderResult(activity, events);
        vivoPay.syncProductInfo(activity);
        final File plist = new File(activity.getFilesDir(), "store/productInfo.plist");
        // The plist is written after an answer arrives in the background, so the main looper is
        // pumped until the file exists, failing after ten seconds.
        Events.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return plist.exists();
            }
        });
        System.out.println(new String(Files.readAllBytes(plist.toPath()), "UTF-8"));

        vivoPay.getOrder(activity, "gems_60", events);
        // await(1) returns the whole list as soon as it holds at least one entry.
        System.out.println("callback: " + events.await(1));
        server.stop();
    }
}
