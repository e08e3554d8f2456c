/*
 * Stand-in of vivo's payment SDK (a billing service that no registry serves), written for
 * this project so that VIVOPay runs. It pays nothing until a test's own call says paid.
 */
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class VivoUnionSDK {
    private static String sAppId;
    private static int sPayResult = -1;
    private static final Set<String> sUnfinished = new LinkedHashSet<>();
    private static final List<String> sReported = new ArrayList<>();

    public static void initSdk(Context context, String appId, boolean portrait, VivoConfigInfo info) {
        sAppId = appId;
    }

    /** -2 before initSdk, -3 for an empty field (extUid aside), else the result a test set. */
    public static void payV2(Activity activity, VivoPayInfo info, VivoPayCallback callback) {
        int code;
        if (sAppId == null) {
            code = -2;
        } else if (TextUtils.isEmpty(info.appId) || TextUtils.isEmpty(info.productName)
                || TextUtils.isEmpty(info.productDesc) || TextUtils.isEmpty(info.cpOrderNo)
                || TextUtils.isEmpty(info.orderAmount) || TextUtils.isEmpty(info.notifyUrl)
                || TextUtils.isEmpty(info.vivoSignature)) {
            code = -3;
        } else {
            code = sPayResult;
            if (code == 0) {
                sUnfinished.add(info.cpOrderNo);
            }
        }
        callback.onVivoPayResult(code, new OrderResultInfo(info.cpOrderNo));
    }

    public static void registerMissOrderEventHandler(Context context, MissOrderEventHandler handler) {
        handler.process(new ArrayList<>(sUnfinished));
    }

    /** With remove true the listed orders leave the unfinished ones; with false they stay. */
    public static void reportOrderComplete(List orders, boolean remove) {
        for (Object order : orders) {
            sReported.add(String.valueOf(order));
        }
        if (remove) {
            sUnfinished.removeAll(orders);
        }
    }

    // For tests: what the SDK was given, and the answer a payment gets.

    public static String getAppId() {
        return sAppId;
    }

    public static List<String> getReportedOrders() {
        return sReported;
    }

    public static void setPayResult(int code) {
        sPayResult = code;
    }

    public static void reset() {
        sAppId = null;
        sPayResult = -1;
        sUnfinished.clear();
        sReported.clear();
    }
}
