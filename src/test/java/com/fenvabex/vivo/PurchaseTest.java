/*
 * The tests drive VIVOPay through VivoUnionSDK, whose pay result they set, and a local
 * PurchaseServer to cover each path: product sync with and without a channel, a paid buy, a
 * cancelled buy, a buy the server reports unpaid, an unknown product, an order with a missing
 * field, and missed-order delivery. setUp resets the SDK's static state, starts a fresh server on
 * a free port and points HttpUtils at it before init; tearDown clears the property and stops the
 * server. Outcomes come back through Events, which pumps the main looper, and Fenvabex log lines
 * mark completion where no callback fires.
 */
package com.fenvabex.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fenvabex.utils.SPUtils;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import purchase.PurchaseServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * The same VIVOPay singleton serves every test, and setUp calls init on it again each time.
     */
    private final VIVOPay vivoPay = VIVOPay.getInstance();
    private final Events events = new Events();
    private PurchaseServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The reset clears the app id, sets the pay result back to -1 and empties the unfinished
        // and reported orders. These are static, so without the reset they would carry over from
        // one test to the next.
        VivoUnionSDK.reset();
        server = new PurchaseServer();
        // The property must be set before any request so that HttpUtils rewrites each URL to this
        // run's port.
        System.setProperty("fenvabex.server", server.url());
        activity = Robolectric.buildActivity(Activity.class).create().get();
        vivoPay.init(activity);
    }

    @After
    public void tearDown() {
        // The property is cleared so that later tests in the same JVM do not post to a stopped
        // server.
        System.clearProperty("fenvabex.server");
        server.stop();
    }

    private int storedOrders() {
        // This counts the order numbers kept in preferences under VIVO_IAP_ORDER.
        return SPUtils.getInstance().getStringSet("VIVO_IAP_ORDER").size();
    }

    private static void awaitLog(final String message) throws Exception {
        Events.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check matches against the string form of all log items for the tag, so any
                // substring of a message counts as seen.
                return ShadowLog.getLogsForTag("Fenvabex").toString().contains(message);
            }
        });
    }

    @Test
    public void syncProductInfoWritesThePlist() throws Exception {
        vivoPay.syncProductInfo(activity);
        // Sync reports through no callback, so the success log line is what marks completion.
        awaitLog("sync product info success.");
        String plist = new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "store/productInfo.plist").toPath()), "UTF-8");
        // The plist must hold the names, descriptions and codes, and prices formatted from
        // hundredths: for example, 600 becomes ￥6.00 and 5 becomes ￥0.05.
        for (String shown : Arrays.asList("gems_60", "Gem pack", "￥6.00", "coin_1", "60 gems", "￥0.05")) {
            assertTrue(shown, plist.contains("<string>" + shown + "</string>"));
        }
    }

    @Test
    public void syncProductInfoWithoutChannelWritesNothing() throws Exception {
        // With FENVABEX_CHANNEL removed, the server answers rt 1 when the request's channel is
        // empty, so a failure is logged and no file is written.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("FENVABEX_CHANNEL");
        vivoPay.syncProductInfo(activity);
        awaitLog("sync product info failed. server callback error. ");
        assertFalse(new File(activity.getFilesDir(), "store/productInfo.plist").exists());
    }

    @Test
    public void buyPaidBySdkAndServerSucceedsAndIsReported() throws Exception {
        // A pay result of 0 makes the SDK record the order as unfinished. Because the server also
        // reports state 0, the buy succeeds with amount 600 and the order is reported complete
        // exactly once.
        VivoUnionSDK.setPayResult(0);
        server.setPaid(true);
        vivoPay.getOrder(activity, "gems_60", events);
        assertEquals(Collections.singletonList("success gems_60 600"), events.await(1));
        assertEquals(1, VivoUnionSDK.getReportedOrders().size());
    }

    @Test
    public void buyLeftUnpaidBySdkIsCancelledAndStaysStored() throws Exception {
        // With the default pay result of -1 the SDK does not pay, so the callback is cancel and
        // the order number stays in preferences.
        vivoPay.getOrder(activity, "coin_1", events);
        assertEquals(Collections.singletonList("cancel"), events.await(1));
        assertEquals(1, storedOrders());
    }

    @Test
    public void buyPaidBySdkButNotServerIsError6() throws Exception {
        VivoUnionSDK.setPayResult(0);
        // The server is left unpaid, so vivo_query answers state 1. This surfaces as -6 with the
        // state in the message, and no order is reported complete.
        vivoPay.getOrder(activity, "gems_60", events);
        assertEquals(Collections.singletonList("error -6 state = 1"), events.await(1));
        assertTrue(VivoUnionSDK.getReportedOrders().isEmpty());
    }

    @Test
    public void buyOfUnknownProductIsError5() throws Exception {
        // vivo_order finds no catalogue entry for this code and answers only rt 1. That surfaces
        // as -5 with the code in the message, and nothing is stored.
        vivoPay.getOrder(activity, "unknown", events);
        assertEquals("error -5 error code :1", events.await(1).get(0));
        assertEquals(0, storedOrders());
    }

    @Test
    public void payWithMissingFieldIsError3() {
        VivoUnionSDK.setPayResult(0);
        // The order JSON lacks productName, orderAmount and the other fields, so the SDK answers
        // -3. pay is called directly and its callback arrives before pay returns, which is why the
        // list is checked without pumping.
        vivoPay.pay(activity, "{\"order_no\":\"VO1\",\"order\":{\"appId\":\"1\"}}", "gems_60", events);
        assertEquals(1, events.list.size());
        assertTrue(events.list.get(0).startsWith("error -3 "));
    }

    @Test
    public void missedOrderIsDeliveredOnceServerAnswersPaid() throws Exception {
        vivoPay.getOrder(activity, "gems_60", events);
        // On the first pass the order is unpaid, so the callback is cancel and the order number
        // stays stored.
        events.await(1);
        server.setPaid(true);
        // registerOrderResult queries the order kept in preferences again. The server now answers
        // paid, so success follows cancel, the stored order is removed and the SDK receives one
        // report.
        vivoPay.registerOrderResult(activity, events);
        assertEquals(Arrays.asList("cancel", "success gems_60 600"), events.await(2));
        assertEquals(0, storedOrders());
        assertEquals(1, VivoUnionSDK.getReportedOrders().size());
    }

    @Test
    public void paidBuyIsNotDeliveredAgainByMissedOrderCheck() throws Exception {
        VivoUnionSDK.setPayResult(0);
        server.setPaid(true);
        vivoPay.getOrder(activity, "gems_60", events);
        events.await(1);
        vivoPay.registerOrderResult(activity, events);
        // The "orders is empty" line is logged when no stored order remains, which shows the
        // earlier success is not delivered a second time.
        awaitLog("orders is empty");
        assertEquals(Collections.singletonList("success gems_60 600"), events.list);
        assertEquals(0, storedOrders());
    }
}
