/*
 * Connects each @BindView field of BillPaymentsDialogActivity to its view in the inflated layout,
 * and releases those references on unbind. The one-argument constructor searches the activity
 * window's decor view, so setContentView must already have run; onCreate calls it before
 * ButterKnife.bind. Each lookup uses findRequiredViewAsType, which throws an exception naming the
 * field when an id is absent or the view has another type.
 */
package com.solnebex.activities.tablet;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

public class BillPaymentsDialogActivity_ViewBinding implements Unbinder {
  /**
   * Held only until unbind; a null value afterwards marks the binding as released.
   */
  private BillPaymentsDialogActivity target;

  public BillPaymentsDialogActivity_ViewBinding(BillPaymentsDialogActivity target) {
    // Uses the whole window as the root of every view search.
    this(target, target.getWindow().getDecorView());
  }

  public BillPaymentsDialogActivity_ViewBinding(BillPaymentsDialogActivity target, View source) {
    this.target = target;

    // Lookups follow the order of the field declarations. The quoted description is used only in
    // the error message when a view is missing.
    target.buttonSave = Utils.findRequiredViewAsType(source, R.id.button_save, "field 'buttonSave'", Button.class);
    target.buttonCancel = Utils.findRequiredViewAsType(source, R.id.button_guest_cancel, "field 'buttonCancel'", Button.class);
    target.billAmountValue = Utils.findRequiredViewAsType(source, R.id.bill_amount_value, "field 'billAmountValue'", TextView.class);
    target.remainingAmountValue = Utils.findRequiredViewAsType(source, R.id.remain_amount_value, "field 'remainingAmountValue'", TextView.class);
    target.overPaymentValue = Utils.findRequiredViewAsType(source, R.id.over_payment_value, "field 'overPaymentValue'", TextView.class);
    target.transferLabel = Utils.findRequiredViewAsType(source, R.id.transfer_label, "field 'transferLabel'", TextView.class);
    target.transferInput = Utils.findRequiredViewAsType(source, R.id.transfer_input, "field 'transferInput'", EditText.class);
    target.euroInFtLabel = Utils.findRequiredViewAsType(source, R.id.euro_in_ft_label, "field 'euroInFtLabel'", TextView.class);
    target.euroInFtInput = Utils.findRequiredViewAsType(source, R.id.euro_in_ft_input, "field 'euroInFtInput'", EditText.class);
    target.szepkartyaLabel = Utils.findRequiredViewAsType(source, R.id.szepkartya_label, "field 'szepkartyaLabel'", TextView.class);
    target.szepkartyaInput = Utils.findRequiredViewAsType(source, R.id.szepkartya_input, "field 'szepkartyaInput'", EditText.class);
    target.cashLabel = Utils.findRequiredViewAsType(source, R.id.cash_label, "field 'cashLabel'", TextView.class);
    target.cashInput = Utils.findRequiredViewAsType(source, R.id.cash_input, "field 'cashInput'", EditText.class);
    target.bankCardLabel = Utils.findRequiredViewAsType(source, R.id.bank_card_label, "field 'bankCardLabel'", TextView.class);
    target.bankCardInput = Utils.findRequiredViewAsType(source, R.id.bank_card_input, "field 'bankCardInput'", EditText.class);
    target.otherLabel = Utils.findRequiredViewAsType(source, R.id.other_label, "field 'otherLabel'", TextView.class);
    target.otherInput = Utils.findRequiredViewAsType(source, R.id.other_input, "field 'otherInput'", EditText.class);
    target.mOverPaymentLayout = Utils.findRequiredViewAsType(source, R.id.over_payment_layout, "field 'mOverPaymentLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    BillPaymentsDialogActivity target = this.target;
    // A second unbind call throws instead of being ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the activity's references to its views once bindings are released.
    target.buttonSave = null;
    target.buttonCancel = null;
    target.billAmountValue = null;
    target.remainingAmountValue = null;
    target.overPaymentValue = null;
    target.transferLabel = null;
    target.transferInput = null;
    target.euroInFtLabel = null;
    target.euroInFtInput = null;
    target.szepkartyaLabel = null;
    target.szepkartyaInput = null;
    target.cashLabel = null;
    target.cashInput = null;
    target.bankCardLabel = null;
    target.bankCardInput = null;
    target.otherLabel = null;
    target.otherInput = null;
    target.mOverPaymentLayout = null;
  }
}
