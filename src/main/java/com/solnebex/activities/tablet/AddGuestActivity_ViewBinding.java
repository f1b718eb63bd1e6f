/*
 * Links each view field of AddGuestActivity to the view with the matching resource id, and sets
 * those fields back to null on unbind. The one-argument constructor searches the activity window's
 * decor view, and the two-argument one searches the given root. findRequiredViewAsType fails when
 * an id is missing or its view has a different type, and the quoted field name appears in the
 * error.
 */
package com.solnebex.activities.tablet;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

public class AddGuestActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a repeated unbind is detected.
   */
  private AddGuestActivity target;

  public AddGuestActivity_ViewBinding(AddGuestActivity target) {
    // The decor view holds the content view, so setContentView must run before binding, as
    // onCreate does.
    this(target, target.getWindow().getDecorView());
  }

  public AddGuestActivity_ViewBinding(AddGuestActivity target, View source) {
    this.target = target;

    // Each id here must match the @BindView id on the same field; the first view missing from the
    // layout stops binding at that line.
    target.saveGuestsView = Utils.findRequiredViewAsType(source, R.id.saved_guests, "field 'saveGuestsView'", TextView.class);
    target.spinner = Utils.findRequiredViewAsType(source, R.id.guest_spinner, "field 'spinner'", Spinner.class);
    target.emailView = Utils.findRequiredViewAsType(source, R.id.guest_email, "field 'emailView'", TextView.class);
    target.phoneView = Utils.findRequiredViewAsType(source, R.id.guest_phone, "field 'phoneView'", TextView.class);
    target.guestEmailInput = Utils.findRequiredViewAsType(source, R.id.guest_email_input, "field 'guestEmailInput'", EditText.class);
    target.guestPhoneInput = Utils.findRequiredViewAsType(source, R.id.guest_phone_input, "field 'guestPhoneInput'", EditText.class);
    target.regularGuestCard = Utils.findRequiredViewAsType(source, R.id.regular_guest_card, "field 'regularGuestCard'", CheckBox.class);
    target.guestNameInput = Utils.findRequiredViewAsType(source, R.id.guest_name_input, "field 'guestNameInput'", EditText.class);
    target.buttonSave = Utils.findRequiredViewAsType(source, R.id.button_guest_save, "field 'buttonSave'", Button.class);
    target.buttonClear = Utils.findRequiredViewAsType(source, R.id.button_guest_clear, "field 'buttonClear'", Button.class);
    target.buttonCancel = Utils.findRequiredViewAsType(source, R.id.button_guest_cancel, "field 'buttonCancel'", Button.class);
    target.buttonOpenBill = Utils.findRequiredViewAsType(source, R.id.button_guest_open_bill, "field 'buttonOpenBill'", Button.class);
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
  public void unbind() {
    AddGuestActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Afterwards the activity holds no references to these views, and any use of them gives a
    // NullPointerException.
    target.saveGuestsView = null;
    target.spinner = null;
    target.emailView = null;
    target.phoneView = null;
    target.guestEmailInput = null;
    target.guestPhoneInput = null;
    target.regularGuestCard = null;
    target.guestNameInput = null;
    target.buttonSave = null;
    target.buttonClear = null;
    target.buttonCancel = null;
    target.buttonOpenBill = null;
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
