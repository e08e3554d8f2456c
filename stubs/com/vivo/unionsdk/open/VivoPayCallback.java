/*
 * Stand-in of vivo's payment SDK (a billing service that no registry serves), written for
 * this project so that VIVOPay runs. It pays nothing until a test's own call says paid.
 */
package com.vivo.unionsdk.open;

public interface VivoPayCallback {
    void onVivoPayResult(int code, OrderResultInfo orderResultInfo);
}
