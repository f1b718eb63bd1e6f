/*
 * Wires an OrderTakerActivity's header buttons, order summary labels, menu grid and two
 * RecyclerView lists to their layout views by resource id, and nulls those fields on unbind. The
 * convenience constructor searches the whole window from its decor view, while the two-argument
 * form can bind against any view tree that holds all fifteen ids. Every lookup is required, so a
 * missing id or a view whose class does not match the declared type stops construction with an
 * exception, and unbind throws if called a second time.
 */
package com.solnebex.activities.tablet;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

public class OrderTakerActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses the null to detect a repeated call.
   */
  private OrderTakerActivity target;

  @UiThread
  public OrderTakerActivity_ViewBinding(OrderTakerActivity target) {
    // Needs the content view already set, since every id below must be found under the decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OrderTakerActivity_ViewBinding(OrderTakerActivity target, View source) {
    this.target = target;

    target.mLoggedUser = Utils.findRequiredViewAsType(source, R.id.logged_user, "field 'mLoggedUser'", TextView.class);
    target.mButtonSaveOrder = Utils.findRequiredViewAsType(source, R.id.button_header_save, "field 'mButtonSaveOrder'", Button.class);
    target.mButtonTables = Utils.findRequiredViewAsType(source, R.id.button_tables, "field 'mButtonTables'", Button.class);
    target.mButtonPay = Utils.findRequiredViewAsType(source, R.id.button_pay, "field 'mButtonPay'", Button.class);
    target.mButtonGoods = Utils.findRequiredViewAsType(source, R.id.button_goods, "field 'mButtonGoods'", Button.class);
    target.mButtonMenu = Utils.findRequiredViewAsType(source, R.id.button_menu, "field 'mButtonMenu'", Button.class);
    target.mOrderAmount = Utils.findRequiredViewAsType(source, R.id.order_amount, "field 'mOrderAmount'", TextView.class);
    target.mOrderName = Utils.findRequiredViewAsType(source, R.id.order_name, "field 'mOrderName'", TextView.class);
    target.mOrderId = Utils.findRequiredViewAsType(source, R.id.order_id, "field 'mOrderId'", TextView.class);
    target.mbillingsCurrency = Utils.findRequiredViewAsType(source, R.id.billings_currency, "field 'mbillingsCurrency'", TextView.class);
    target.mBillingsAmount = Utils.findRequiredViewAsType(source, R.id.billings_amount, "field 'mBillingsAmount'", TextView.class);
    // The field is typed RecyclerView, so the order_row_layout id must name a RecyclerView in the
    // layout or this lookup throws.
    target.mOrderRow = Utils.findRequiredViewAsType(source, R.id.order_row_layout, "field 'mOrderRow'", RecyclerView.class);
    target.mCarteView = Utils.findRequiredViewAsType(source, R.id.carte, "field 'mCarteView'", GridView.class);
    target.mCarteName = Utils.findRequiredViewAsType(source, R.id.carte_name, "field 'mCarteName'", TextView.class);
    target.mCategoryRow = Utils.findRequiredViewAsType(source, R.id.recycler_view_adapter, "field 'mCategoryRow'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OrderTakerActivity target = this.target;
    // Only the first unbind proceeds; target is nulled before the fields, so later calls stop
    // here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoggedUser = null;
    target.mButtonSaveOrder = null;
    target.mButtonTables = null;
    target.mButtonPay = null;
    target.mButtonGoods = null;
    target.mButtonMenu = null;
    target.mOrderAmount = null;
    target.mOrderName = null;
    target.mOrderId = null;
    target.mbillingsCurrency = null;
    target.mBillingsAmount = null;
    target.mOrderRow = null;
    target.mCarteView = null;
    target.mCarteName = null;
    target.mCategoryRow = null;
  }
}
