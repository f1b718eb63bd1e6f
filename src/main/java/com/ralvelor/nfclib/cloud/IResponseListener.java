package com.ralvelor.nfclib.cloud;

/**
 * Receives the outcome of {@link TrustIdCloudClient#validateTransactionAsync}; called on the request thread.
 */
public interface IResponseListener {

    /**
     * The server accepted the request (HTTP 200).
     */
    void onStatusOk(String message);

    /**
     * The server answered with an error status.
     */
    void onServerError(int statusCode, String message);

    /**
     * The request failed (timeout or I/O error).
     */
    void onError(String message);
}
