/*
 * Looks up the login dialog's password field, user spinner, cancel button and login button by id
 * in a source view and assigns all four. Any view that is missing or has the wrong type makes this
 * fail. The one-argument constructor uses the window's decor view as the source. Unbinding nulls
 * each field.
 */
package com.solnebex.activities.tablet;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

public class UserLoginActivity_ViewBinding implements Unbinder {
  private UserLoginActivity target;

  public UserLoginActivity_ViewBinding(UserLoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public UserLoginActivity_ViewBinding(UserLoginActivity target, View source) {
    this.target = target;

    target.passwordInput = Utils.findRequiredViewAsType(source, R.id.user_login_password_input, "field 'passwordInput'", EditText.class);
    target.userSpinner = Utils.findRequiredViewAsType(source, R.id.user_spinner, "field 'userSpinner'", Spinner.class);
    target.buttonCancel = Utils.findRequiredViewAsType(source, R.id.button_user_login_cancel, "field 'buttonCancel'", Button.class);
    target.buttonLogin = Utils.findRequiredViewAsType(source, R.id.button_user_login_login, "field 'buttonLogin'", Button.class);
  }

  @Override
  public void unbind() {
    UserLoginActivity target = this.target;
    // A second unbind throws, because the target reference was cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.passwordInput = null;
    target.userSpinner = null;
    target.buttonCancel = null;
    target.buttonLogin = null;
  }
}
