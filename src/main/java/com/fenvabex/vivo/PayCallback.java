/*
 * VIVOPay reports each purchase outcome to this callback. onPaySuccess carries the product code
 * and the amount text of the order; for example, PurchaseTest expects gems_60 with 600.
 */
package com.fenvabex.vivo;

/**
 * The game's callback for a purchase. onPayError codes: -2 and -3 from the SDK, -3 for an order
 * with a missing field, -5 for a failed request or answer, -6 when the server reports unpaid.
 */
public interface PayCallback {
    void onPaySuccess(String productCode, String orderAmount);

    void onPayError(int code, String msg);

    void onPayCancle();
}
