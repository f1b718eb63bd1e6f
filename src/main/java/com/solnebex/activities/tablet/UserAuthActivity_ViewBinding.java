/*
 * Looks up the login activity's password field and cancel button by id in a source view and
 * assigns them, failing if either view is missing or has the wrong type. The one-argument
 * constructor uses the window's decor view as that source. Unbinding nulls both fields.
 */
package com.solnebex.activities.tablet;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

public class UserAuthActivity_ViewBinding implements Unbinder {
  private UserAuthActivity target;

  public UserAuthActivity_ViewBinding(UserAuthActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public UserAuthActivity_ViewBinding(UserAuthActivity target, View source) {
    this.target = target;

    target.passwordInput = Utils.findRequiredViewAsType(source, R.id.password_input, "field 'passwordInput'", EditText.class);
    target.buttonUserLoginCancel = Utils.findRequiredViewAsType(source, R.id.button_user_login_cancel, "field 'buttonUserLoginCancel'", Button.class);
  }

  @Override
  public void unbind() {
    UserAuthActivity target = this.target;
    // Unbinding works once: the target reference is cleared, so a second call throws instead of
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.passwordInput = null;
    target.buttonUserLoginCancel = null;
  }
}
