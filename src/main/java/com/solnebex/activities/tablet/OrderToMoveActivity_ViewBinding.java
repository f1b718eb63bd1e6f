/*
 * Looks up the spinners, buttons and labels of the order-move dialog by resource id, assigns them
 * to OrderToMoveActivity's fields, and clears them again on unbind. Each lookup is required, so a
 * missing id or a mismatched widget class throws during construction, before onCreate goes on to
 * attach adapters and listeners.
 */
package com.solnebex.activities.tablet;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

public class OrderToMoveActivity_ViewBinding implements Unbinder {
  private OrderToMoveActivity target;

  @UiThread
  public OrderToMoveActivity_ViewBinding(OrderToMoveActivity target) {
    // Binding against the decor view requires setContentView to have run, as onCreate does before
    // ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OrderToMoveActivity_ViewBinding(OrderToMoveActivity target, View source) {
    this.target = target;

    // The spinner ids bound here are the same ids spinnerListener compares to decide which target
    // was picked.
    target.guestSpinner = Utils.findRequiredViewAsType(source, R.id.guest_spinner, "field 'guestSpinner'", Spinner.class);
    target.tableSpinner = Utils.findRequiredViewAsType(source, R.id.table_spinner, "field 'tableSpinner'", Spinner.class);
    target.deliverySpinner = Utils.findRequiredViewAsType(source, R.id.delivery_spinner, "field 'deliverySpinner'", Spinner.class);
    target.buttonItemToMove = Utils.findRequiredViewAsType(source, R.id.button_item_to_move, "field 'buttonItemToMove'", Button.class);
    target.buttonSave = Utils.findRequiredViewAsType(source, R.id.button_order_to_move_save, "field 'buttonSave'", Button.class);
    target.buttonCancel = Utils.findRequiredViewAsType(source, R.id.button_order_to_move_cancel, "field 'buttonCancel'", Button.class);
    target.guestNameView = Utils.findRequiredViewAsType(source, R.id.guest_name, "field 'guestNameView'", TextView.class);
    target.tablePromptView = Utils.findRequiredViewAsType(source, R.id.table_prompt, "field 'tablePromptView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OrderToMoveActivity target = this.target;
    // A second unbind fails here because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.guestSpinner = null;
    target.tableSpinner = null;
    target.deliverySpinner = null;
    target.buttonItemToMove = null;
    target.buttonSave = null;
    target.buttonCancel = null;
    target.guestNameView = null;
    target.tablePromptView = null;
  }
}
