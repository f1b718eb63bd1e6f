package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (a hosted crash-report service, not rebuilt here): the members
 * the app calls, writing each report to the local log instead of sending it.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        Log.i(TAG, "user " + id);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public void setCustomKey(String key, int value) {
        Log.i(TAG, key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
