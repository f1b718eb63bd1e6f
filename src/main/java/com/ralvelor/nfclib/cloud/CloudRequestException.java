package com.ralvelor.nfclib.cloud;

/**
 * Thrown when the server answers with a status the client does not handle.
 */
public class CloudRequestException extends Exception {

    /**
     * The message carries only the HTTP status, while the error body stays in HttpRequester.
     */
    public CloudRequestException(String message) {
        super(message);
    }
}
