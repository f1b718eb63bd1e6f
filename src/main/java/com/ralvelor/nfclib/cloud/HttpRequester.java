package com.ralvelor.nfclib.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request with a body over java.net.HttpURLConnection and keeps the status code and, for a status the
 * client does not handle, the error body of the answer.
 */
class HttpRequester {

    /** Content type of the request body (the validation attributes are JSON). */
    static String requestFormat = "application/json";
    static String timeoutError = "The server did not answer in time";
    static String ioError = "The server could not be reached";

    /**
     * Thirty seconds applies to both connecting and reading, and a longer stall raises
     * SocketTimeoutException.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Both fields describe the last request, so one instance must not serve concurrent requests.
     * errorResponse is set only for unhandled statuses, and a later 200 or 409 leaves the old
     * value in place.
     */
    private int statusCode;
    private String errorResponse;

    /**
     * @return the body of the answer for HTTP 200 (OK) and 409 (conflict)
     * @throws CloudRequestException for any other status; see {@link #getErrorResponse()}
     */
    String sendRequest(String url, RestfulRequestParameters.HttpRequestType requestType, String contentType,
            String body) throws IOException, CloudRequestException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(requestType.name());
            connection.setRequestProperty("Content-Type", contentType);
            // Must come before getOutputStream, or the request body cannot be written.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // The request body stream is closed before the response code is read, and
            // getResponseCode completes the exchange.
            statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                return read(connection.getInputStream());
            }
            if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
                // The 409 body is read from the error stream, since getInputStream throws for
                // status 400 and above.
                return read(connection.getErrorStream());
            }
            errorResponse = read(connection.getErrorStream());
            throw new CloudRequestException("HTTP status " + statusCode);
        } finally {
            // Runs on every path, including when CloudRequestException is thrown.
            connection.disconnect();
        }
    }

    /**
     * Request to an https URL: URL.openConnection gives an HttpsURLConnection with the platform's TLS settings.
     */
    String sendPrefixedRequest(String url, RestfulRequestParameters.HttpRequestType requestType, String contentType,
            String body) throws IOException, CloudRequestException {
        return sendRequest(url, requestType, contentType, body);
    }

    int getStatusCode() {
        return statusCode;
    }

    Object getErrorResponse() {
        return errorResponse;
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when there is no body, and that case gives an empty
        // string.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
