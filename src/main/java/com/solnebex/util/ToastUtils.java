/*
 * Creates and shows toast messages in two styles. showError and showShortMessage use the caller's
 * context with default placement, long and short respectively. show and showAlert go through
 * showToast, which uses the application context, centres the toast and paints alerts red when a
 * view is available. Integer overloads first resolve the text from a string resource. showToast
 * returns the toast without showing it, so each caller calls show itself.
 */
package com.solnebex.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.solnebex.App;

public class ToastUtils {

    /**
     * Not instantiable; every member is static.
     */
    private ToastUtils() {
    }

    /**
     * Uses the long duration through the two-argument getToast.
     */
    public static void showError(final String message, final Context activityContext) {
        getToast(message, activityContext).show();
    }

    public static void showShortMessage(String message, Context activityContext) {
        Toast toast = getToast(message, activityContext, Toast.LENGTH_SHORT);
        toast.show();
    }

    private static Toast getToast(final String text,
                                  final Context activityContext) {
        return getToast(text, activityContext, Toast.LENGTH_LONG);
    }

    private static Toast getToast(final String text,
                                  final Context activityContext, int duration) {
        final Toast toast = Toast.makeText(activityContext, text, duration);

        return toast;
    }

    public static void show(final String msg) {
        Toast toast = ToastUtils.showToast(msg, false);
        toast.show();
    }

    /**
     * The id is resolved directly from the application resources, so SchemeHelper substitutions do
     * not apply here.
     */
    public static void show(final int id) {
        String msg = App.getContext().getResources().getString(id);
        Toast toast = ToastUtils.showToast(msg, false);
        toast.show();
    }

    /**
     * The only public variant that lets the caller pick both the alert styling and the duration.
     */
    public static void showAlert(final String message, boolean alertEnabled, int duration) {
        Toast toast = ToastUtils.showToast(message, alertEnabled, duration);
        toast.show();
    }

    public static void showAlert(final String message) {
        Toast toast = ToastUtils.showToast(message, true);
        toast.show();
    }

    public static void showAlert(final int id) {
        String msg = App.getContext().getResources().getString(id);
        Toast toast = ToastUtils.showToast(msg, true);
        toast.show();
    }

    /**
     * Short duration by default; the returned toast is not yet shown.
     */
    public static Toast showToast(final String message, final boolean alert) {
        return showToast(message, alert, Toast.LENGTH_SHORT);
    }

    /**
     * Alerts are centered with a red background. getView() can return null for toasts on newer
     * Android versions, in which case no background is set.
     */
    public static Toast showToast(final String message, final boolean alert, int duration) {
        final Toast t = Toast.makeText(App.getContext(), message, duration);
        t.setGravity(Gravity.CENTER, 0, 0);
        if (alert) {
            final View toastView = t.getView();
            if (toastView != null) {
                toastView.setBackgroundColor(Color.RED);
            }
        }
        return t;
    }
}
