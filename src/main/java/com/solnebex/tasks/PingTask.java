/*
 * Runs on a Timer schedule to write a PING log entry. The entry records app version, database
 * size, device name, IP address, folder name and memory figures. It then updates the last-status
 * record and clears non-dirty data once the SQL store grows past 1000 rows. Any exception clears
 * App's ping-running flag and is sent to the crash log.
 */
package com.solnebex.tasks;

import android.app.ActivityManager;
import android.content.Context;

import com.solnebex.App;
import com.solnebex.util.Const;
import com.solnebex.util.Util;

import java.util.TimerTask;

public class PingTask extends TimerTask {

    public static final String TAG = PingTask.class.getSimpleName();

    @Override
    public void run() {
        try {
            // The row count is read before the log entry is written, so the threshold check below
            // uses this earlier value.
            Long rowCount = App.getDao().getSqlStoreInfo(false);
            String dbSizeAsString = App.getDao().dbSizeTest();

            String logString = TAG + "\n";
            logString += "Version: " + App.getVersion();
            logString += "\n";
            logString += dbSizeAsString;
            logString += "\n";
            logString += "deviceName: " + App.getDeviceName();
            logString += "\n";
            logString += "IP address: " + Util.getIpAddress();
            logString += "\n";
            logString += "folderName: " + App.getFolderName();
            logString += "\n";
            // Heap in use, meaning total minus free, divided by 1024 to give KiB; 48 MiB total
            // with 16 MiB free logs 32768.
            logString += "allocatedMem: "
                    + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
                    .freeMemory()) / 1024;
            logString += "\n";
            logString += "heapSize: " + Runtime.getRuntime().totalMemory()
                    / 1024;
            logString += "\n";
            logString += "heapSizeLimit: " + Runtime.getRuntime().maxMemory()
                    / 1024;
            logString += "\n";

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) App.getContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // availMem is reported in bytes, so dividing once by 1024 gives KiB.
            logString += "availableMegs: " + mi.availMem / 1024;

            App.getDao().writeLog(Const.LOG_TYPES.PING.toString(), logString, -1);
            App.getDao().updateLastStatus();
            // Only counts strictly above 1000 trigger the clear; exactly 1000 does not.
            if (rowCount > 1000) {
                App.getDao().clearNotDirtyData(App.getDeviceId_2());
            }
        } catch (Exception e) {
            // The task is not rescheduled here. It only marks itself not running and reports the
            // error.
            App.setPingRunning(false);
            App.crashlyticsLog(TAG, "", e);
        }
    }

}
