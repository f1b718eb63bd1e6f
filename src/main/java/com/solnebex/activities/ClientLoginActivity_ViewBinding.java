/*
 * Wires the five views of ClientLoginActivity's layout into its fields and clears them again in
 * unbind. The one-argument constructor searches the window's decor view. findRequiredViewAsType
 * fails when an id is missing or the view has the wrong type.
 */
package com.solnebex.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

public class ClientLoginActivity_ViewBinding implements Unbinder {
  private ClientLoginActivity target;

  public ClientLoginActivity_ViewBinding(ClientLoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ClientLoginActivity_ViewBinding(ClientLoginActivity target, View source) {
    this.target = target;

    target.clientNameInput = Utils.findRequiredViewAsType(source, R.id.client_name, "field 'clientNameInput'", EditText.class);
    target.clientPasswordInput = Utils.findRequiredViewAsType(source, R.id.client_password, "field 'clientPasswordInput'", EditText.class);
    target.deviceNameInput = Utils.findRequiredViewAsType(source, R.id.device_name, "field 'deviceNameInput'", EditText.class);
    target.buttonLogin = Utils.findRequiredViewAsType(source, R.id.button_login, "field 'buttonLogin'", Button.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.logo_image, "field 'mImageView'", ImageView.class);
  }

  /**
   * The target is read and nulled before its fields are cleared, so a second call throws instead
   * of touching the activity again.
   */
  @Override
  public void unbind() {
    ClientLoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.clientNameInput = null;
    target.clientPasswordInput = null;
    target.deviceNameInput = null;
    target.buttonLogin = null;
    target.mImageView = null;
  }
}
