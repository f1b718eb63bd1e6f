/*
 * Reacts to connectivity-change broadcasts by recording whether the active network is Wi-Fi or
 * Ethernet, starting or stopping the sync service to match, and reporting the new state to
 * analytics. The flag set through App.setWifiAvaible is read elsewhere; InstallTask, for one, will
 * not install while it is false.
 */
package com.solnebex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.solnebex.App;
import com.solnebex.util.Const;

public class WtBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = WtBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            String status = "not available";
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // Ethernet counts as Wi-Fi here. A null NetworkInfo (no active network) or any other
            // network type takes the else branch.
            if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                    networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                App.setWifiAvaible(true);
                App.getDao().writeLog(Const.LOG_TYPES.INFO.toString(), TAG + "\nWifiAvaibilityReceiver - WIFI available");
                Log.d(TAG, "Have Wifi Connection");

                // Repeated broadcasts do not start the service twice because of this check.
                if (!App.isSyncServiceStarted()) {
                    App.startSyncService();
                }

                status = "available";

            } else {
                App.setWifiAvaible(false);

                App.getDao().writeLog(Const.LOG_TYPES.INFO.toString(), TAG + "\nWifiAvaibilityReceiver - WIFI not available");
                Log.d(TAG, "Don't have Wifi Connection");

                if (App.isSyncServiceStarted()) {
                    App.stopSyncService();
                }
            }

            // This runs after both branches, so analytics gets either "available" or the default
            // "not available".
            logWifiStateChange(status);
        }
    }

    private void logWifiStateChange(String wifiState) {
        Bundle params = new Bundle();
        params.putString("WIFI_STATE", wifiState);

        App.getFirebaseAnalytics().logEvent("WIFI_STATE_CHANGE", params);
    }
}
