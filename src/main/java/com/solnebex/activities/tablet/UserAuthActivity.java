/*
 * Asks for a password to confirm or switch the active user. On Enter, `validateLoginInput` turns
 * the text into a user id. If it matches the current user, the dialog closes; if it is another
 * valid user, `App.setUserId` switches to that user and the dialog closes. Otherwise an alert
 * shows and the keyboard stays visible. Cancel goes to the table map instead.
 */
package com.solnebex.activities.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;

public class UserAuthActivity extends FrameworkActivity {
    public static final String TAG = "UserAuthActivity";

    @BindView(R.id.password_input)
    EditText passwordInput;
    @BindView(R.id.button_user_login_cancel)
    Button buttonUserLoginCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_auth_dialog);

        ButterKnife.bind(this);

        // Cancel opens the table map and finishes this activity, so it does not stay in the back
        // stack.
        buttonUserLoginCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openTableMapActivity();
            }
        });
    }

    /**
     * Acts on key release, not key press. It returns true to consume Enter, returns false for
     * every other key, and returns false when validation throws. The password is validated a
     * second time inside `changeUser`.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            try {
                if (validateLoginInput(passwordInput.getText().toString()) == getUser_2().getId()) {
                    finish();
                } else if (changeUser()) {
                    // Request code 1 closes an activity this one started with that code; then this
                    // dialog closes.
                    finishActivity(1);
                    finish();
                } else {
                    ToastUtils.showAlert(getResources().getString(R.string.password_not_correct));
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                return true;
            } catch (final Exception e) {
                crashlyticsLog(TAG, "changeUser", e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the password yields a set user id, which then becomes the app's user;
     * errors are logged and count as a failed login.
     */
    private boolean changeUser() {
        try {
            Integer userId = validateLoginInput(passwordInput.getText().toString());
            if (Util.isSet(userId)) {
                App.setUserId(userId);
                return true;
            }
        } catch (final Exception e) {
            crashlyticsLog(TAG, "changeUser", e);
        }
        return false;
    }

    private void openTableMapActivity() {
        startActivity(new Intent(getApplicationContext(), TableMapActivity.class));
        finish();
    }
}
