/*
 * Collects a client name, password and device name and hands them to installApp, which is
 * inherited from FrameworkActivity. onCreate binds the views, picks the logo and reads optional
 * intent extras. If no forced open was asked for and dao reports a stored client, it switches to
 * openLoginActivity and finishes; otherwise it shows the form through openActivity. openActivity
 * either logs in at once, when the open is forced and a password extra exists, or waits for the
 * button. doLogin checks Wi-Fi and the required fields first, and re-enables the button on every
 * path it takes.
 */
package com.solnebex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.util.Const;
import com.solnebex.util.SessionManager;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ClientLoginActivity extends FrameworkActivity {

    /**
     * Intent extra keys read in onCreate; a true FORCE_OPEN skips the stored-client check and
     * opens the form directly.
     */
    public static final String CLIENT_NAME = "clientName";
    public static final String CLIENT_PASSWORD = "clientPassword";
    public static final String DEVICE_NAME = "deviceName";
    public static final String FORCE_OPEN = "forceOpen";

    private static final String TAG = ClientLoginActivity.class.getSimpleName();

    /**
     * Stays false when the intent carries no extras.
     */
    private boolean forceOpen;
    /**
     * Keeps the password extra apart from the input field so openActivity can decide whether to
     * log in automatically; null without extras.
     */
    private String clientPassword;

    @BindView(R.id.client_name) EditText clientNameInput;
    @BindView(R.id.client_password) EditText clientPasswordInput;
    @BindView(R.id.device_name) EditText deviceNameInput;
    @BindView(R.id.button_login) Button buttonLogin;
    @BindView(R.id.logo_image) ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_login_layout);
        ButterKnife.bind(this);

        session = new SessionManager(getApplicationContext());
        // Runs after ButterKnife.bind because it writes to the bound mImageView.
        handleShopAir();
        forceOpen = false;

        Bundle b = getIntent().getExtras();

        if (b != null) {
            forceOpen = b.getBoolean(FORCE_OPEN);
            deviceNameInput.setText(b.getString(DEVICE_NAME));
            clientNameInput.setText(b.getString(CLIENT_NAME));
            clientPasswordInput.setText(b.getString(CLIENT_PASSWORD));
            clientPassword = b.getString(CLIENT_PASSWORD);

            // Focus goes to the password, since the other fields may already be filled from the
            // extras.
            clientPasswordInput.requestFocus();
        }

        try {
            if (forceOpen) {
                openActivity();
            } else {
                // With a stored client this screen hands off and calls finish, so it does not stay
                // on the back stack.
                boolean clientExist = dao.checkClientExist();
                if (clientExist) {
                    openLoginActivity();
                    finish();
                } else {
                    openActivity();
                }
            }
        } catch (Exception e) {
            // Failures from dao or openActivity go to the shared handler instead of crashing
            // onCreate.
            handleException(TAG, "onCreate", e);
        }
    }

    private void openActivity() {
        writeLog(Const.LOG_TYPES.INFO.toString(), TAG + "\n ClientLoginActivity open!");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //automatikus bejelentkeztetés kezelése
        if (forceOpen && Util.isSet(clientPassword)) {
            clientPasswordInput.setText(clientPassword);
            doLogin();
        } else {
            // Only the manual path sets a click listener; the automatic path calls doLogin
            // directly.
            buttonLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doLogin();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void doLogin() {
        // Disabling the button blocks repeated taps from starting a second install while one is
        // running.
        buttonLogin.setEnabled(false);

        if (isWifiAvaible()) {
            String clientNameStr = clientNameInput.getText().toString();
            String clientPasswordStr = clientPasswordInput.getText().toString();
            String deviceNameStr = deviceNameInput.getText().toString();

            try {
                // Name and password are checked before the device name, so if all three are empty
                // only the name/password alert appears.
                if (Util.isSet(clientNameStr) && Util.isSet(clientPasswordStr)) {
                    if (Util.isSet(deviceNameStr)) {
                        initApplication(clientNameStr, clientPasswordStr, deviceNameStr);
                        buttonLogin.setEnabled(true);
                    } else {
                        ToastUtils.showAlert(getResources().getString(R.string.empty_device_name));
                        buttonLogin.setEnabled(true);
                    }
                } else {
                    ToastUtils.showAlert(getResources().getString(R.string.empty_client_name_and_password));
                    buttonLogin.setEnabled(true);
                }
            } catch (Exception e) {
                handleException(TAG, "doLogin", e);
                buttonLogin.setEnabled(true);
            }
        } else {
            // Without Wi-Fi no field is read and a dialog is shown instead of a toast.
            showAlertDialog(getResources().getString(R.string.login_failed) + "\n" + getResources().getString(R.string.wifi_not_avaible), this);
            buttonLogin.setEnabled(true);
        }
    }

    /**
     * Public entry point that passes the three values straight to the inherited installApp.
     */
    public void initApplication(String clientNameStr, String clientPasswordStr, String deviceNameStr) {
        installApp(clientNameStr, clientPasswordStr, deviceNameStr);
    }

    @Deprecated
    private void setDisplayOrientation() {
        // A screen size above 7.0 is stored as landscapeOrientation, so 10.1 gives true and 5.5
        // gives false.
        double screenSize = getScreenSize();
        boolean isTablet = screenSize > 7.0;
        session.addSimpleValue("landscapeOrientation", isTablet);
    }

    private void sqlcreator() {
        List<String> strins = new ArrayList<>();
        try {
            strins.add("update orders set order_amount = 12600 where order_id = 883 and device_id = '88f0a29001003704' ");
            strins.add("insert into sql_store_dirty (sql_store_id, device_id) values (5100,'7b0b9d9d5e0e20eb')");
            // Logs the Base64 form of each statement at debug level, with an empty tag.
            for (String strin : strins)
                Log.d("", Util.base64EncodeString(strin));
            Log.d("","");
        } catch (Exception e) {
        }
    }

    private void uninstallApplication() {
        // Opens the system uninstall screen for this app's package.
        Uri packageURI = Uri.parse("package:com.solnebex");
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
    }

    private void clearDbSimple() {
        try {
            // Any failure from dao.clearDb is ignored.
            dao.clearDb();
        } catch (Exception e) {
        }
    }

    private void handleShopAir() {
        if (App.isShopAir()) {
            mImageView.setImageResource(R.drawable.shopair_login_logo_inverz);
            // These layout params are in pixels and are set on the existing params object before
            // the first layout pass.
            mImageView.getLayoutParams().height = 55;
            mImageView.getLayoutParams().width = 65;
        } else {
            mImageView.setImageResource(R.drawable.login_logo);
        }
    }
}
