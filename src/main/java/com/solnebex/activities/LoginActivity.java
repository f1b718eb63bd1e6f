/*
 * Login screen that reads a code typed into a single field and, on the Enter key, checks it with
 * validateLoginInput, then starts the table map on tablet screens. onCreate binds the views with
 * ButterKnife, hands two dialog listeners to the framework, hides the keyboard and runs the sync,
 * screen-size and logo setup. A valid code stores the user id in App before the login is logged
 * and reported to Crashlytics keys and a Firebase Analytics "login" event; an empty or wrong code
 * only shows an alert.
 */
package com.solnebex.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.tablet.TableMapActivity;
import com.solnebex.util.Const;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;

public class LoginActivity extends FrameworkActivity {
    private static final String TAG = "LoginActivity";

    @BindView(R.id.logo_image)
    ImageView mImageView;
    @BindView(R.id.login_input)
    EditText loginInput;

    /**
     * Handed to the framework in onCreate; a click opens TableMapActivity from the application
     * context.
     */
    private DialogInterface.OnClickListener userAuthPositiveButtonListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(getApplicationContext(), TableMapActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Has an empty body, so this choice starts nothing; it is still registered in onCreate next to
     * the positive listener.
     */
    private DialogInterface.OnClickListener userAuthNegativeButtonListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        // Must follow setContentView, since the bindings look up logo_image and login_input in the
        // inflated layout, and handleShopAir below writes to the bound mImageView.
        ButterKnife.bind(this);

        writeLog(Const.LOG_TYPES.INFO.toString(), TAG + "\n LoginActivity open!");
        setUserAuthPositiveButtonListener(userAuthPositiveButtonListener);
        setUserAuthNegativeButtonListener(userAuthNegativeButtonListener);
        // keeps the soft keyboard hidden when the activity opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setSyncMaxDelay();
        getScreenSize();
        handleShopAir();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only KEYCODE_ENTER is handled. It returns true for any non-empty input, matched or not.
     * Empty input, an exception or any other key returns false and leaves the event to default
     * handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            try {
                String loginInputStr = loginInput.getText().toString();
                if (!Util.isSet(loginInputStr)) {
                    ToastUtils.showAlert(getResources().getString(R.string.empty_password));
                    return false;
                } else {
                    Integer userId = validateLoginInput(loginInputStr);
                    if (Util.isSet(userId)) {
                        //login good
                        App.setUserId(userId);
                        // The name logged here, and the values crashlyticsLogLogin sends, are read
                        // after the id is stored in App.
                        writeLog(Const.LOG_TYPES.INFO.toString(), TAG + "\n " + getUser_2().getName() + " " + getResources().getString(R.string.logged_id) + " !");
                        Intent intent = null;
                        if (isTabletScreen()) {
                            intent = new Intent(getApplicationContext(), TableMapActivity.class);
                        }
                        crashlyticsLogLogin();

                        startActivity(intent);
                    } else {
                        //login not good
                        ToastUtils.showAlert(getResources().getString(R.string.password_not_correct));
                        loginInput.setText(null);
                    }
                    return true;
                }
            } catch (Exception e) {
                // A failure during lookup or navigation goes to handleException, and the method
                // then falls through to return false.
                handleException(TAG, "onKeyUp", e);
            }
            return false;
        }
        return false;
    }

    private void handleShopAir() {
        if (App.isShopAir()) {
            mImageView.setImageResource(R.drawable.shopair_login_logo_inverz);
            // Layout params are in pixels. Changing them in place takes effect because this runs
            // in onCreate, before the first layout pass.
            mImageView.getLayoutParams().height = 55;
            mImageView.getLayoutParams().width = 65;
        }else {
            mImageView.setImageResource(R.drawable.login_logo);
        }
    }

    /**
     * The Crashlytics keys tag later reports with client and device. The Firebase event carries
     * the user's name under USER_ID.
     */
    private void crashlyticsLogLogin() {
        App.getCrashlytics().setCustomKey("CLIENT_NAME", App.getClientName());
        App.getCrashlytics().setCustomKey("DEVICE_NAME", App.getDeviceName());

        Bundle bundle = new Bundle();
        bundle.putString("USER_ID", App.getUser_2().getName());
        bundle.putString("CLIENT_NAME", App.getClientName());
        bundle.putString("DEVICE_NAME", App.getDeviceName());
        App.getFirebaseAnalytics().logEvent("login", bundle);
    }

}
