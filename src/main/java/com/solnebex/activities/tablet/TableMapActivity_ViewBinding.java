/*
 * Wires 17 views of `TableMapActivity`: the header buttons and user label, the `bv_` action
 * buttons, the network status label, a horizontal `RecyclerView`, the table map area and its
 * two-direction scroller. The constructor assigns each view found by id in the source view to the
 * activity's field, and `findRequiredViewAsType` throws if a view is missing or has the wrong
 * type. `unbind` reverses this.
 */
package com.solnebex.activities.tablet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;
import com.solnebex.view.TwoDScrollView;

public class TableMapActivity_ViewBinding implements Unbinder {
  private TableMapActivity target;

  /**
   * Uses the window's decor view as the root, so the layout must already be set.
   */
  @UiThread
  public TableMapActivity_ViewBinding(TableMapActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The type passed for each id is the one the field is cast to, so the layout's view for that id
   * must be that class or a subclass.
   */
  @UiThread
  public TableMapActivity_ViewBinding(TableMapActivity target, View source) {
    this.target = target;

    target.mLoggedUser = Utils.findRequiredViewAsType(source, R.id.logged_user, "field 'mLoggedUser'", TextView.class);
    target.mButtonSaveOrder = Utils.findRequiredViewAsType(source, R.id.button_header_save, "field 'mButtonSaveOrder'", Button.class);
    target.mButtonTables = Utils.findRequiredViewAsType(source, R.id.button_tables, "field 'mButtonTables'", Button.class);
    target.mButtonPay = Utils.findRequiredViewAsType(source, R.id.button_pay, "field 'mButtonPay'", Button.class);
    target.mButtonGoods = Utils.findRequiredViewAsType(source, R.id.button_goods, "field 'mButtonGoods'", Button.class);
    target.mButtonMenu = Utils.findRequiredViewAsType(source, R.id.button_menu, "field 'mButtonMenu'", Button.class);
    target.buttonToggle = Utils.findRequiredViewAsType(source, R.id.button_toggle, "field 'buttonToggle'", Button.class);
    // The `bv_` ids are the action buttons: fast sell, assign to guest, unpaid bills, staff bill
    // and delivery.
    target.mButtonFastSell = Utils.findRequiredViewAsType(source, R.id.bv_button_fast_sell, "field 'mButtonFastSell'", Button.class);
    target.mButtonAssignToGuest = Utils.findRequiredViewAsType(source, R.id.bv_button_assign_to_guest, "field 'mButtonAssignToGuest'", Button.class);
    target.mButtonUnpaidBills = Utils.findRequiredViewAsType(source, R.id.bv_button_unpaid_bills, "field 'mButtonUnpaidBills'", Button.class);
    target.mButtonStaffBill = Utils.findRequiredViewAsType(source, R.id.bv_button_staff_bill, "field 'mButtonStaffBill'", Button.class);
    target.mButtonDelivery = Utils.findRequiredViewAsType(source, R.id.bv_button_delivery, "field 'mButtonDelivery'", Button.class);
    target.mButtonPlus = Utils.findRequiredViewAsType(source, R.id.button_plus, "field 'mButtonPlus'", Button.class);
    target.networkStatus = Utils.findRequiredViewAsType(source, R.id.header_network_status, "field 'networkStatus'", TextView.class);
    target.mHorizontalButtonRow = Utils.findRequiredViewAsType(source, R.id.recycler_view_adapter, "field 'mHorizontalButtonRow'", RecyclerView.class);
    // Bound only as a plain `ViewGroup`, so the table map area can be any container type.
    target.tablemapPlayground = Utils.findRequiredViewAsType(source, R.id.tablemap_playground, "field 'tablemapPlayground'", ViewGroup.class);
    // The layout must hold a `TwoDScrollView` under this id; the cast fails otherwise.
    target.twoDScrollView = Utils.findRequiredViewAsType(source, R.id.scene_scroller, "field 'twoDScrollView'", TwoDScrollView.class);
  }

  /**
   * Clears the target first, so a second call throws instead of running twice.
   */
  @Override
  @CallSuper
  public void unbind() {
    TableMapActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Every field is then nulled so the activity no longer holds its views after unbinding.
    this.target = null;

    target.mLoggedUser = null;
    target.mButtonSaveOrder = null;
    target.mButtonTables = null;
    target.mButtonPay = null;
    target.mButtonGoods = null;
    target.mButtonMenu = null;
    target.buttonToggle = null;
    target.mButtonFastSell = null;
    target.mButtonAssignToGuest = null;
    target.mButtonUnpaidBills = null;
    target.mButtonStaffBill = null;
    target.mButtonDelivery = null;
    target.mButtonPlus = null;
    target.networkStatus = null;
    target.mHorizontalButtonRow = null;
    target.tablemapPlayground = null;
    target.twoDScrollView = null;
  }
}
