/*
 * HttpUtils.post hands either the UTF-8 body of a 2xx answer to onSuccess or the caught
 * IOException to onFailure.
 */
package com.fenvabex.network.callback;

/**
 * Receives the answer of an HttpUtils request on the main thread.
 */
public interface StringCallback {
    void onSuccess(String response);

    void onFailure(Throwable throwable);
}
