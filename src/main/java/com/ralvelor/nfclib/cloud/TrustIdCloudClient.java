/*
 * Validates a transaction request, then sends the identity validation attributes to a server on a
 * separate thread and reports the outcome through an IResponseListener. Input checks run on the
 * caller's thread and throw UsageException, while the HTTP exchange, status handling and error
 * mapping run in RequestThread. The HTTP status and any error body are read back from the
 * HttpRequester after the send. Every message, URL prefix and response key is produced at runtime
 * by the two decodeString helpers.
 */
package com.ralvelor.nfclib.cloud;

import com.ralvelor.nfclib.crypto.CharPermuter;
import com.ralvelor.nfclib.crypto.Rc5Cipher;
import com.ralvelor.nfclib.desfire.MIFAREIdentityValidationAttributes;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

/**
 * Singleton client that validates transactions against a cloud service.
 */
public class TrustIdCloudClient {
    /**
     * TrustIdCloudClient instance
     */

    private static TrustIdCloudClient instance = null;
    /**
     * 
     * @return the shared TrustIdCloudClient object
     */
    public static TrustIdCloudClient getInstance(){
        // Created on the first call; every later call returns the same object.
        if(instance == null){
            instance = new TrustIdCloudClient();
        }
        return instance;
    }

    /**
     * empty constructor
     */
    private TrustIdCloudClient(){
		
    }

    /**
     * Sends the attributes to the configured server on a background thread.
     * @param parameters {@link RestfulRequestParameters}
     * @param attributes {@link MIFAREIdentityValidationAttributes}
     * @param listener {@link IResponseListener}
     */
    public void validateTransactionAsync(final RestfulRequestParameters parameters, 
                                  final MIFAREIdentityValidationAttributes attributes,
                                  final IResponseListener listener) {
	
        // The checks run in this order (parameters, server URL, attributes), and each failure
        // throws before any thread is started.
        if (parameters == null) {
            throw new UsageException(decodeString(new int[] {}, 52).intern());
        }else if (parameters.getServerUrl() == null) {
            throw new UsageException(decodeString(new int[] {}, 56).intern());
        }else if (attributes == null) {
            throw new UsageException(decodeString(new int[] {}, 60).intern());
        }
	
        String url = parameters.getServerUrl();
        URL serviceUrl = null;
	
        // The URL is built only to check that the string parses; a malformed URL is caught here
        // and turned into a UsageException by the null check below.
        try {
            serviceUrl = new URL(url);
        }catch (final MalformedURLException e) {
            // DO NOTHING!
        }
	
        if(serviceUrl == null){
            throw new UsageException(decodeString(new int[] {}, 43).intern());
        }
	
        // The thread gets the original URL string, not the parsed URL; this method returns right
        // after start, so results arrive only through listener callbacks on the new thread.
        final RequestThread th = new RequestThread( url, parameters.getHttpRequestType(), attributes, listener);
        th.start();
    }

    /* a minimal thread implementation to do the actual IO */
    final class RequestThread extends Thread {
        private RestfulRequestParameters.HttpRequestType requestType;	
        
		private String serverUrl;
        private IResponseListener listener = null;
        private MIFAREIdentityValidationAttributes attributes = null;
        
        RequestThread(final String serverUrl, final RestfulRequestParameters.HttpRequestType requestType, 
                      final MIFAREIdentityValidationAttributes attributes, final IResponseListener listener){
            this.serverUrl = serverUrl;
	        this.requestType = requestType;
            this.listener = listener;
	        this.attributes = attributes;
        }

        @Override
        public final void run() {
            String responseStr;
            // A new requester is used for each run, so the status code and error response read
            // later belong to this request alone.
            final HttpRequester destUrl = new HttpRequester();
	
	        try {
                // The URL is lowercased with the default locale and compared with a decoded prefix
                // to choose between the prefixed and plain send; both send attributes.toString()
                // in HttpRequester.requestFormat.
                if(serverUrl.toLowerCase(Locale.getDefault()).startsWith(decodeString("").intern())){
	                responseStr = destUrl.sendPrefixedRequest(serverUrl, requestType, HttpRequester.requestFormat, attributes.toString());
                }else{
                    responseStr = destUrl.sendRequest(serverUrl, requestType, HttpRequester.requestFormat, attributes.toString());
                }

                // Getting the response from the server, by sending the attributes
                final int statusCode = destUrl.getStatusCode();
		
	            // Only status 200 and 409 reach the listener here; any other status that returns
	            // normally produces no callback. For 409 the message comes from extractBetween and
	            // is null when the key is not found.
	            if(listener != null){
                    if(statusCode == HttpURLConnection.HTTP_OK){
                        listener.onStatusOk(decodeString("").intern());
                    }else if(statusCode == HttpURLConnection.HTTP_CONFLICT){
                        final String message = extractBetween(responseStr, decodeString("").intern());
                        listener.onServerError(statusCode, message);
                    }   //End if - else
		        }  //If listener must exist
            } catch (final SocketTimeoutException e) {
                // SocketTimeoutException extends IOException, so it must be caught first; Java
                // rejects the reverse order.
                if(listener != null){
                    listener.onError(HttpRequester.timeoutError);
                }
            }catch (final IOException e) {
                if(listener != null){
                    listener.onError(HttpRequester.ioError);
                }
            }catch (final CloudRequestException e) {
                if(listener != null){
                    // For a CloudRequestException the listener gets the status code and error
                    // response recorded by the requester.
                    listener.onServerError(destUrl.getStatusCode(), destUrl.getErrorResponse().toString());
                }
            }
        }   // end of run
    }

    /**
	 * Extracts the value stored under the given key in a response body.
	 * @param source the source
	 * @param strToEnd the key
	 * @return the value, or null if it is not found
	 */
    private static String extractBetween(String source, String strToEnd) {
        // The search key is the decoded one-char delimiter, then strToEnd, then the delimiter
        // again; the value runs from just after it to the next decoded two-char terminator. For
        // example, if keyStart has length 9 and is found at index 10, with the terminator at 30,
        // the value is substring(19, 30).
        String ret = null;
        if (source != null && strToEnd != null) {
            try {
                final String keyStart = decodeString(new int[] {}, 1).intern() + strToEnd + decodeString(new int[] {}, 1).intern();

                final int tokenStart = source.indexOf(keyStart);
                if(tokenStart != -1 && tokenStart < source.length()){
                    final int tokenEnd = source.indexOf(decodeString(new int[] {}, 2).intern(), tokenStart + keyStart.length());
                    if(tokenEnd != -1 && tokenEnd < source.length()){
                        ret = source.substring(tokenStart+keyStart.length(), tokenEnd);
                    }
                }
		
                // Trimming and stripping a leading delimiter is done twice. replaceFirst treats
                // the decoded delimiter as a regular expression. Any exception leaves ret as
                // extracted so far (null or the partly cleaned value).
                if(ret != null){
                    ret = ret.trim();
                    if (ret.startsWith(decodeString(new int[] {}, 1).intern())) {
                        ret = ret.replaceFirst(decodeString(new int[] {}, 1).intern(), "");
                    }
				
                    ret = ret.trim();
                    if (ret.startsWith(decodeString(new int[] {}, 1).intern())) {
                        ret = ret.replaceFirst(decodeString(new int[] {}, 1).intern(), "");
                    }
                }
            }catch(final Exception e){
                // keep what has been extracted so far
            }
        }
        return ret;
    }

    /* string decoding support */
    private static long seed = -4437619608869321124L;
    /**
     * Each int-array decode works on its own clone of this array.
     */
    private static int key[] = {};

    private static char[] permute(final long seed, final char[] ss) {
        // After CharPermuter, each char from index 4 onward is XORed with one of the first four
        // chars (index i % 4) and with (i - 4) * seed cut to 16 bits; for i = 6 that is out[6] ^
        // out[2] ^ 2 * seed.
        final char[] out = CharPermuter.permute(seed, ss);
        for (int i = 4; i < out.length; i++) {
            out[i] = (char) (int) (out[i] ^ out[i % 4] ^ (i - 4) * seed);
        }
        return out;
    }

    private static String decodeString(final String string) {
        final char[] chars = permute(seed, string != null ? string.toCharArray() : null);
        // The first four permuted chars only feed the XOR step, so the result is four chars
        // shorter than the input.
        return new String(chars, 4, chars.length - 4);
    }
    /**
	 * Decodes an encoded string.
	 * 
	 * @param v the already encoded char data
	 * @param l the amount of chars in v which represent the string to return
	 * @return the decoded string
	 */
    private static String decodeString(final int[] v, final int l) {
        final int[] k = key.clone();
        final char[] block = new char[4];
        // Each int holds two chars (high and low 16 bits), and each pair of ints forms a four-char
        // block run through Rc5Cipher.process. The loop reads v[i + 1], so v needs an even length.
        // For example, four ints yield eight chars, and l = 5 keeps the first five.
        final char[] d = new char[v.length << 1];
		for (int i = 0; i < v.length; i += 2) {
			block[0] = (char) (v[i] >> 16);
			block[1] = (char) (v[i]);
			block[2] = (char) (v[i + 1] >> 16);
			block[3] = (char) (v[i + 1]);
			Rc5Cipher.process(block, k, false);
			d[i << 1] = block[0];
			d[(i << 1) + 1] = block[1];
			d[(i << 1) + 2] = block[2];
			d[(i << 1) + 3] = block[3];
		}

        return new String(d, 0, l);
    }
}
