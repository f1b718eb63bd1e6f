/*
 * Each showDialog overload fills in defaults and calls a fuller one. The message-only form adds
 * the OK text, the button-text form adds the title read through SchemeHelper, and the title forms
 * build through builder and show at once. Every dialog is built non-cancelable, so only a button
 * closes it.
 */
package com.solnebex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solnebex.R;

/**
 * Shows the app's alert dialogs, each with the alert icon.
 */
public class DialogHelper {

    public static void showDialog(Context context, String message) {
        // A null listener leaves the OK button only to dismiss the dialog.
        showDialog(context, message, context.getString(R.string.ok), null);
    }

    public static void showDialog(Context context, String message, String buttonText, DialogInterface.OnClickListener listener) {
        // The title is read through SchemeHelper rather than straight from the context's
        // resources.
        showDialog(context, SchemeHelper.getString(R.string.waiter_tablet), message, buttonText, listener);
    }

    public static void showDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener listener) {
        builder(context, title, message).setPositiveButton(positiveText, listener).show();
    }

    public static void showDialog(Context context, String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener listener) {
        // Both buttons get the same listener, so it must tell them apart by its which argument.
        builder(context, title, message).setPositiveButton(positiveText, listener).setNegativeButton(negativeText, listener).show();
    }

    public static void showErrorDialog(Context context) {
        showDialog(context, context.getString(R.string.houston_we_got_a_problem));
    }

    private static AlertDialog.Builder builder(Context context, String title, String message) {
        // setCancelable(false) keeps the back key and outside taps from closing the dialog.
        return new AlertDialog.Builder(context).setIcon(R.drawable.alert_dialog_icon).setTitle(title).setMessage(message).setCancelable(false);
    }
}
