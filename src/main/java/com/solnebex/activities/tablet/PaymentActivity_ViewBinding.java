/*
 * Connects PaymentActivity's view fields to the views of its layout, and later clears them. A
 * constructor looks up each id under a root view, checks the view's type and stores it in the
 * activity's field. unbind sets the same fields back to null. Binding must come after the
 * activity's content view is set. unbind may run only once per binding, and after it every bound
 * field of the activity is null again.
 */
package com.solnebex.activities.tablet;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

/**
 * Binds the PaymentActivity header, order, keypad, billing and split-payment panel views; each one
 * is required, and a missing id or a wrong view type throws during binding.
 */
public class PaymentActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound. It is null once unbind has run, which is how a second unbind is
   * detected.
   */
  private PaymentActivity target;

  /**
   * Convenience form for an activity whose views are all in its own window.
   */
  @UiThread
  public PaymentActivity_ViewBinding(PaymentActivity target) {
    // Searches the activity's decor view, so the whole window is covered. If setContentView has
    // not run yet, the first required lookup throws.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Takes any root view to search, so the views may be looked up under a view other than the
   * window.
   */
  @UiThread
  public PaymentActivity_ViewBinding(PaymentActivity target, View source) {
    // Stored before any lookup. A lookup that throws leaves the fields already assigned in place
    // on the activity.
    this.target = target;

    // Header: the logged-in user label and the navigation buttons, resolved in the order written.
    // The first missing id stops the rest.
    target.mLoggedUser = Utils.findRequiredViewAsType(source, R.id.tvLoggedUser, "field 'mLoggedUser'", TextView.class);
    target.mButtonMenu = Utils.findRequiredViewAsType(source, R.id.activity_order_taker_button_menu, "field 'mButtonMenu'", Button.class);
    target.mButtonGoods = Utils.findRequiredViewAsType(source, R.id.activity_order_taker_button_goods, "field 'mButtonGoods'", Button.class);
    target.mButtonTables = Utils.findRequiredViewAsType(source, R.id.activity_order_taker_button_tables, "field 'mButtonTables'", Button.class);
    target.mButtonSaveOrder = Utils.findRequiredViewAsType(source, R.id.activity_order_taker_button_save_order, "field 'mButtonSaveOrder'", Button.class);
    target.mButtonPay = Utils.findRequiredViewAsType(source, R.id.activity_order_taker_button_pay, "field 'mButtonPay'", Button.class);
    // Order panel: id and name labels, then three RecyclerViews for order rows, VAT groups and
    // billing buttons. No adapter or layout manager is set on them here.
    target.mOrderId = Utils.findRequiredViewAsType(source, R.id.activity_order_taker_order_id, "field 'mOrderId'", TextView.class);
    target.mOrderName = Utils.findRequiredViewAsType(source, R.id.activity_order_taker_order_name, "field 'mOrderName'", TextView.class);
    target.mOrderRow = Utils.findRequiredViewAsType(source, R.id.activity_order_taker_order_row, "field 'mOrderRow'", RecyclerView.class);
    target.mVatGroup = Utils.findRequiredViewAsType(source, R.id.mVatGroup, "field 'mVatGroup'", RecyclerView.class);
    target.mBillingsButtonRow = Utils.findRequiredViewAsType(source, R.id.mBillingsButtonRow, "field 'mBillingsButtonRow'", RecyclerView.class);
    // Keypad side: the input display, the order and billings totals with their currency, and the
    // key grid.
    target.mDisplayInput = Utils.findRequiredViewAsType(source, R.id.mDisplayInput, "field 'mDisplayInput'", TextView.class);
    target.mOrderAmount = Utils.findRequiredViewAsType(source, R.id.activity_order_taker_order_amount, "field 'mOrderAmount'", TextView.class);
    target.mBillingsAmount = Utils.findRequiredViewAsType(source, R.id.activity_order_taker_billings_amount, "field 'mBillingsAmount'", TextView.class);
    target.mBillingsCurrency = Utils.findRequiredViewAsType(source, R.id.activity_order_taker_billings_currency, "field 'mBillingsCurrency'", TextView.class);
    target.mKeypadGrid = Utils.findRequiredViewAsType(source, R.id.mKeypadGrid, "field 'mKeypadGrid'", GridView.class);
    // Two containers, typed LinearLayout and RelativeLayout. The layout file must use exactly
    // those classes or a subclass at these ids.
    target.mOverPaymentLayout = Utils.findRequiredViewAsType(source, R.id.overPaymentLayout, "field 'mOverPaymentLayout'", LinearLayout.class);
    target.keypadLayout = Utils.findRequiredViewAsType(source, R.id.keypadLayout, "field 'keypadLayout'", RelativeLayout.class);
    // Split-payment panel: the bill amount, over-payment and remaining-amount values, then one
    // EditText per payment method.
    target.billPaymentsDialog = Utils.findRequiredViewAsType(source, R.id.billPaymentsDialog, "field 'billPaymentsDialog'", LinearLayout.class);
    target.billAmountValue = Utils.findRequiredViewAsType(source, R.id.bill_amount_value, "field 'billAmountValue'", TextView.class);
    target.overPaymentValue = Utils.findRequiredViewAsType(source, R.id.over_payment_value, "field 'overPaymentValue'", TextView.class);
    target.remainingAmountValue = Utils.findRequiredViewAsType(source, R.id.remain_amount_value, "field 'remainingAmountValue'", TextView.class);
    // Each input pairs with the label of the same stem bound below, for example cashInput with
    // cashLabel. Both are looked up separately, so a new method needs both lines.
    target.transferInput = Utils.findRequiredViewAsType(source, R.id.transfer_input, "field 'transferInput'", EditText.class);
    target.euroInFtInput = Utils.findRequiredViewAsType(source, R.id.euro_in_ft_input, "field 'euroInFtInput'", EditText.class);
    target.szepkartyaInput = Utils.findRequiredViewAsType(source, R.id.szepkartya_input, "field 'szepkartyaInput'", EditText.class);
    target.cashInput = Utils.findRequiredViewAsType(source, R.id.cash_input, "field 'cashInput'", EditText.class);
    target.bankCardInput = Utils.findRequiredViewAsType(source, R.id.bank_card_input, "field 'bankCardInput'", EditText.class);
    target.otherInput = Utils.findRequiredViewAsType(source, R.id.other_input, "field 'otherInput'", EditText.class);
    target.transferLabel = Utils.findRequiredViewAsType(source, R.id.transfer_label, "field 'transferLabel'", TextView.class);
    target.cashLabel = Utils.findRequiredViewAsType(source, R.id.cash_label, "field 'cashLabel'", TextView.class);
    target.euroInFtLabel = Utils.findRequiredViewAsType(source, R.id.euro_in_ft_label, "field 'euroInFtLabel'", TextView.class);
    target.szepkartyaLabel = Utils.findRequiredViewAsType(source, R.id.szepkartya_label, "field 'szepkartyaLabel'", TextView.class);
    target.bankCardLabel = Utils.findRequiredViewAsType(source, R.id.bank_card_label, "field 'bankCardLabel'", TextView.class);
    target.otherLabel = Utils.findRequiredViewAsType(source, R.id.other_label, "field 'otherLabel'", TextView.class);
    // buttonCancel is found by button_guest_cancel, an id that does not follow the field's name,
    // so search by the id when editing the layout.
    target.buttonSave = Utils.findRequiredViewAsType(source, R.id.button_save, "field 'buttonSave'", Button.class);
    target.buttonCancel = Utils.findRequiredViewAsType(source, R.id.button_guest_cancel, "field 'buttonCancel'", Button.class);
  }

  /**
   * Marked CallSuper: a subclass overriding it must call this one, or these fields stay bound.
   */
  @Override
  @CallSuper
  public void unbind() {
    PaymentActivity target = this.target;
    // A second call fails here instead of doing nothing, which exposes double unbinding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the reference means this binding no longer holds the activity, and later calls hit
    // the check above.
    this.target = null;

    // Every field set in the constructor is nulled, in the same order, so the activity stops
    // holding its views. Code that reads these fields after unbind gets null.
    target.mLoggedUser = null;
    target.mButtonMenu = null;
    target.mButtonGoods = null;
    target.mButtonTables = null;
    target.mButtonSaveOrder = null;
    target.mButtonPay = null;
    target.mOrderId = null;
    target.mOrderName = null;
    target.mOrderRow = null;
    target.mVatGroup = null;
    target.mBillingsButtonRow = null;
    target.mDisplayInput = null;
    target.mOrderAmount = null;
    target.mBillingsAmount = null;
    target.mBillingsCurrency = null;
    target.mKeypadGrid = null;
    target.mOverPaymentLayout = null;
    target.keypadLayout = null;
    target.billPaymentsDialog = null;
    target.billAmountValue = null;
    target.overPaymentValue = null;
    target.remainingAmountValue = null;
    // The payment inputs and labels come last, as in the constructor. A field added there needs
    // its matching line here.
    target.transferInput = null;
    target.euroInFtInput = null;
    target.szepkartyaInput = null;
    target.cashInput = null;
    target.bankCardInput = null;
    target.otherInput = null;
    target.transferLabel = null;
    target.cashLabel = null;
    target.euroInFtLabel = null;
    target.szepkartyaLabel = null;
    target.bankCardLabel = null;
    target.otherLabel = null;
    target.buttonSave = null;
    target.buttonCancel = null;
  }
}
