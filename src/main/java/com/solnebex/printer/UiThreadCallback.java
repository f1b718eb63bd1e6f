/*
 * Callback for passing an Android Message to the UI thread.
 */
package com.solnebex.printer;

import android.os.Message;

public interface UiThreadCallback {

    public void publishToUiThread(Message message);
}
