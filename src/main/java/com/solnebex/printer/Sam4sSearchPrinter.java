/*
 * Starts printer discovery with a Sam4sFinder and polls it on a background scheduler. find
 * restarts the search: it stops the finder, cancels any earlier polling task and waits for that
 * task to finish. It then starts the finder with the application context and schedules this
 * object's run every 500 ms with no initial delay. run reads the finder's current device list.
 */
package com.solnebex.printer;

import android.print.PrinterInfo;

import com.zenvavia.printer.Sam4sFinder;
import com.solnebex.App;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Sam4sSearchPrinter implements Runnable {

    /**
     * Milliseconds between polls, also used as the sleep step while waiting for a cancelled poll.
     */
    static final int DISCOVERY_INTERVAL = 500;


    Sam4sFinder finder;

    ScheduledExecutorService scheduler;
    ScheduledFuture<?> future;

    public Sam4sSearchPrinter() {
        super();
        finder = new Sam4sFinder();
    }

    public final String TAG = "SearchPrinter";

    public void find() {
        findStart();
    }


    private void findStart() {
        try {

            this.scheduler = Executors.newSingleThreadScheduledExecutor();

            if (this.scheduler == null) {
                return;
            }
            try {
                // Errors from stopping the previous search are ignored so that a new search still
                // starts.
                finder.stopSearch();
            } catch (Exception ex) {
                ex.getStackTrace();
            }

            if (this.future != null) {
                // cancel(false) lets a running poll finish. The loop then sleeps in 500 ms steps
                // until the task reports done, and an interrupted sleep stops the wait.
                this.future.cancel(false);
                while (!this.future.isDone()) {
                    try {
                        Thread.sleep(DISCOVERY_INTERVAL);
                    } catch (Exception ex) {
                        break;
                    }
                }

                this.future = null;
            }

            finder.startSearch(App.getContext(), 0);

            // scheduleWithFixedDelay measures each 500 ms gap from the end of the previous run, so
            // polls never overlap.
            this.future = this.scheduler.scheduleWithFixedDelay(
                    this,
                    0,
                    DISCOVERY_INTERVAL,
                    TimeUnit.MILLISECONDS
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {

            ArrayList deviceList = finder.getDevices();

            if (deviceList != null && deviceList.size() > 0) {

                PrinterInfo[] printers = new PrinterInfo[deviceList.size()];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
