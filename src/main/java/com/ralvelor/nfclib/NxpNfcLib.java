package com.ralvelor.nfclib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;

/**
 * Entry point of the library: an activity registers with its licence keys, and the library routes
 * the tags it sees to that activity through Android's foreground dispatch, as ACTION_TAG_DISCOVERED
 * intents delivered to its onNewIntent.
 * <p>
 * This build has no way to verify a licence key, so every registration is refused:
 * {@link #isActivityRegistered()} stays false, and the LicenseManager gates that read it keep the
 * card operations closed. Foreground dispatch only hands on tags and needs no licence.
 */
public class NxpNfcLib {
    private static NxpNfcLib instance;

    private Activity activity;
    private boolean activityRegistered;

    private NxpNfcLib() {
    }

    /**
     * Synchronized so that two threads calling this on first use cannot create separate instances.
     */
    public static synchronized NxpNfcLib getInstance() {
        if (instance == null) {
            instance = new NxpNfcLib();
        }
        return instance;
    }

    /**
     * Keeps the activity for foreground dispatch. The keys cannot be verified here, so the
     * registration is refused.
     */
    public void registerActivity(Activity activity, String key, String offlineKey) {
        // The activity is kept even though registration is refused, so foreground dispatch still
        // works.
        this.activity = activity;
        activityRegistered = false;
    }

    public boolean isActivityRegistered() {
        return activityRegistered;
    }

    public void startForeGroundDispatch() {
        // With no activity or no NFC adapter there is nothing to enable, so the method returns
        // without error.
        NfcAdapter adapter = activity == null ? null : NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) {
            return;
        }
        // SINGLE_TOP delivers the tag intent to the running activity's onNewIntent instead of
        // starting a new activity.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE is needed because the NFC service adds the tag extras to this intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        // No filters: every tag reaches the activity as ACTION_TAG_DISCOVERED.
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    public void stopForeGroundDispatch() {
        NfcAdapter adapter = activity == null ? null : NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) {
            return;
        }
        try {
            adapter.disableForegroundDispatch(activity);
        } catch (IllegalStateException e) {
            // Called after onPause: Android has already ended the dispatch with the pause.
        }
    }
}
