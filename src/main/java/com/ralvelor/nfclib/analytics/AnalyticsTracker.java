/*
 * Sends analytics events to Firebase Analytics through a single shared instance. A caller obtains
 * it with getInstance and stores an Android context with setApplicationContext before calling
 * sendEvent, because each accepted event passes that stored context to initFirebase. sendEvent
 * splits the incoming text into tokens and logs the first token as the event name, with the next
 * two as bundle values. Delimiter and bundle keys come from decodeString, which depends on the
 * four key chars that initConstants assigns when the class loads.
 */
package com.ralvelor.nfclib.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.crypto.TeaCipher;

import java.util.StringTokenizer;

public class AnalyticsTracker {
    private static char cipherKey0;
    private static char cipherKey1;
    private static char cipherKey2;
    private static char cipherKey3;
    private static final String TAG;
    private static AnalyticsTracker instance = null;
    private Context context = null;
    private FirebaseAnalytics firebaseAnalytics;

    private AnalyticsTracker() {
        decodeString("").intern();
        decodeString("").intern();
        decodeString("").intern();
    }

    /**
     * Runs from the static initializer, so the keys are set before the constructor or sendEvent
     * calls decodeString.
     */
    static void initConstants() {
        cipherKey2 = '\udb6d';
        cipherKey3 = '\udb42';
        cipherKey1 = '\u2eb8';
        cipherKey0 = '\u2288';
    }

    static {
        initConstants();
        TAG = AnalyticsTracker.class.getName();
    }

    /**
     * The method and the inner block both lock the class object, so concurrent first calls still
     * create just one instance.
     */
    public static synchronized AnalyticsTracker getInstance() {
        AnalyticsTracker analyticsTracker;
        synchronized (AnalyticsTracker.class) {
            if (instance == null) {
                instance = new AnalyticsTracker();
            }
            analyticsTracker = instance;
        }
        return analyticsTracker;
    }

    public void setApplicationContext(Context context) {
        this.context = context;
    }

    /**
     * Runs for every accepted event and reassigns the field from the current stored context.
     */
    private synchronized void initFirebase(Context context) {
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void sendEvent(String eventData) {
        if (eventData == null) {
            return;
        }
        try {
            StringTokenizer stringTokenizer = new StringTokenizer(eventData, decodeString("").intern());
            // At least three tokens are required: input with three tokens is logged, two or fewer
            // return silently, and any tokens after the third are ignored.
            if (stringTokenizer.countTokens() <= ((short) 2)) {
                return;
            }
            String eventName;
            String firstParam;
            if (stringTokenizer.hasMoreElements()) {
                eventName = (String) stringTokenizer.nextElement();
            } else {
                eventName = null;
            }
            if (stringTokenizer.hasMoreElements()) {
                firstParam = (String) stringTokenizer.nextElement();
            } else {
                firstParam = null;
            }
            if (stringTokenizer.hasMoreElements()) {
                eventData = (String) stringTokenizer.nextElement();
            } else {
                eventData = null;
            }
            // The event is logged only when both the name and the first value were read.
            if (!(eventName == null || firstParam == null)) {
                initFirebase(this.context);
                Bundle bundle = new Bundle();
                bundle.putString(decodeString("").intern(), firstParam);
                bundle.putString(decodeString("").intern(), eventData);
                this.firebaseAnalytics.logEvent(eventName, bundle);
            }
        } catch (Exception e) {
            // Any failure during tokenizing or logging is written to the log and not rethrown, so
            // callers never see it.
            NxpLogUtils.e(TAG, e.getMessage(), e);
        }
    }

    // Decodes an obfuscated string constant two chars at a time; the first decoded char holds the length.
    private static String decodeString(String str) {
        Object obj = str;
        if (str != null) {
            obj = str.toCharArray();
        }
        char[] encoded = (char[]) obj;
        char[] decoded = new char[encoded.length];
        char[] block = new char[2];
        // Each pass decrypts one two-char block in place and copies it into the same positions of
        // the output.
        for (int i = 0; i < encoded.length; i += 2) {
            block[0] = encoded[i];
            block[1] = encoded[i + 1];
            TeaCipher.decryptBlock(block, cipherKey0, cipherKey1, cipherKey2, cipherKey3);
            decoded[i] = block[0];
            decoded[i + 1] = block[1];
        }
        // The first decoded char sets how many chars follow; a value of 3 returns decoded chars 1
        // through 3.
        char length = decoded[0];
        return new String(decoded, 1, length);
    }
}
