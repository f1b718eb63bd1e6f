/*
 * Looks up the delivery form's views by resource id, stores them in the matching fields of a
 * DeliveryActivity, and clears those fields again on unbind. The one-argument constructor
 * delegates to the two-argument one, using the window's decor view as the search root, and unbind
 * may run only once per binding. Each lookup fails at construction time if its id is absent from
 * the given view tree or the view is not of the stated widget type, so the layout and these field
 * types must stay in step.
 */
package com.solnebex.activities.tablet;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

public class DeliveryActivity_ViewBinding implements Unbinder {
  /**
   * Held only between construction and the first unbind; null afterwards marks the binding as
   * cleared.
   */
  private DeliveryActivity target;

  @UiThread
  public DeliveryActivity_ViewBinding(DeliveryActivity target) {
    // Searching from the decor view means setContentView must already have run, otherwise the
    // required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DeliveryActivity_ViewBinding(DeliveryActivity target, View source) {
    this.target = target;

    target.buttonSave = Utils.findRequiredViewAsType(source, R.id.button_guest_save, "field 'buttonSave'", Button.class);
    target.buttonCancel = Utils.findRequiredViewAsType(source, R.id.button_guest_cancel, "field 'buttonCancel'", Button.class);
    target.phoneView = Utils.findRequiredViewAsType(source, R.id.guest_phone, "field 'phoneView'", TextView.class);
    target.guestPhoneInput = Utils.findRequiredViewAsType(source, R.id.guest_phone_input, "field 'guestPhoneInput'", EditText.class);
    target.guestNameInput = Utils.findRequiredViewAsType(source, R.id.guest_name_input, "field 'guestNameInput'", EditText.class);
    target.zipView = Utils.findRequiredViewAsType(source, R.id.guest_zip, "field 'zipView'", TextView.class);
    target.guestZipInput = Utils.findRequiredViewAsType(source, R.id.guest_zip_input, "field 'guestZipInput'", EditText.class);
    target.cityView = Utils.findRequiredViewAsType(source, R.id.guest_city, "field 'cityView'", TextView.class);
    target.guestCityInput = Utils.findRequiredViewAsType(source, R.id.guest_city_input, "field 'guestCityInput'", EditText.class);
    target.addressView = Utils.findRequiredViewAsType(source, R.id.guest_address, "field 'addressView'", TextView.class);
    target.guestAddressInput = Utils.findRequiredViewAsType(source, R.id.guest_address_input, "field 'guestAddressInput'", EditText.class);
    target.commentView = Utils.findRequiredViewAsType(source, R.id.guest_comment, "field 'commentView'", TextView.class);
    target.guestCommentInput = Utils.findRequiredViewAsType(source, R.id.guest_comment_input, "field 'guestCommentInput'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeliveryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so any second call reaches the check above and throws.
    this.target = null;

    target.buttonSave = null;
    target.buttonCancel = null;
    target.phoneView = null;
    target.guestPhoneInput = null;
    target.guestNameInput = null;
    target.zipView = null;
    target.guestZipInput = null;
    target.cityView = null;
    target.guestCityInput = null;
    target.addressView = null;
    target.guestAddressInput = null;
    target.commentView = null;
    target.guestCommentInput = null;
  }
}
