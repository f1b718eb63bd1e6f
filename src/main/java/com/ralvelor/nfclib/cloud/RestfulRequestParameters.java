package com.ralvelor.nfclib.cloud;

/**
 * Server URL and HTTP method of a request to the cloud service.
 */
public class RestfulRequestParameters {

    /**
     * HTTP method of a request.
     */
    public enum HttpRequestType {
        /**
         * name() of the constant is sent as the HTTP method, so every constant must match a method
         * name.
         */
        POST
    }

    private final String serverUrl;
    private final HttpRequestType httpRequestType;

    public RestfulRequestParameters(String serverUrl, HttpRequestType httpRequestType) {
        this.serverUrl = serverUrl;
        this.httpRequestType = httpRequestType;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public HttpRequestType getHttpRequestType() {
        return httpRequestType;
    }
}
