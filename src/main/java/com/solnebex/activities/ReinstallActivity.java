package com.solnebex.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.solnebex.App;
import com.solnebex.R;

/**
 * Opened by checkSync in multi client mode when the last sync is too old. It asks to register the
 * device again; yes opens the client login with the stored client data, as the settings' reinstall
 * does, and the install there sets a new last sync time. No closes it.
 */
public class ReinstallActivity extends FrameworkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen shows nothing but this dialog. onCreateDialog builds it once, and later
        // showDialog calls reuse it.
        showDialog(DIALOG_REINSTALL);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_REINSTALL) {
            String msg = getResources().getString(R.string.reinstall_dialog_prompt) + "\n";
            msg += getResources().getString(R.string.reinstall_dialog_prompt_alert);
            // Not cancelable, so back cannot dismiss it and the screen closes only through yes or
            // no.
            return new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(getResources().getString(R.string.warning))
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            reinstall();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .create();
        }
        // Ids other than DIALOG_REINSTALL fall through to the default handling.
        return super.onCreateDialog(id);
    }

    private void reinstall() {
        // The socket server is stopped first, as the install starts a new one.
        App.stopSimpleSocketServer();

        // The login screen gets the stored client name, password and device name along with
        // FORCE_OPEN.
        Intent intent = new Intent(getApplicationContext(), ClientLoginActivity.class);
        intent.putExtra(ClientLoginActivity.FORCE_OPEN, true);
        intent.putExtra(ClientLoginActivity.CLIENT_NAME, App.getClientName());
        intent.putExtra(ClientLoginActivity.CLIENT_PASSWORD, App.getClientPassword());
        intent.putExtra(ClientLoginActivity.DEVICE_NAME, App.getDeviceName());
        startActivity(intent);
        // Finished after starting the login, so this screen is not left under it on the back
        // stack.
        finish();
    }
}
