/*
 * Binds each view of an order row layout into the fields of an OrderRowAdapter.ViewHolder, and
 * later releases them. The constructor looks up every view field by id from the source view and
 * also resolves the currency label from string resources. unbind then nulls the view fields so the
 * holder stops pointing at them. The constructor has to run first, and unbind can run only once
 * per binding.
 */
package com.solnebex.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

public class OrderRowAdapter$ViewHolder_ViewBinding implements Unbinder {
  private OrderRowAdapter.ViewHolder target;

  /**
   * Utils.findRequiredViewAsType throws if an id is not found under source or the view found is
   * not of the given class, so the layout must hold all fourteen ids below. The quoted field name
   * is used only in that error message.
   */
  public OrderRowAdapter$ViewHolder_ViewBinding(OrderRowAdapter.ViewHolder target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", TableLayout.class);
    target.itemName = Utils.findRequiredViewAsType(source, R.id.item_name, "field 'itemName'", TextView.class);
    target.itemPrice = Utils.findRequiredViewAsType(source, R.id.item_price, "field 'itemPrice'", TextView.class);
    target.itemPriceCurrency = Utils.findRequiredViewAsType(source, R.id.item_price_currency, "field 'itemPriceCurrency'", TextView.class);
    target.quantity = Utils.findRequiredViewAsType(source, R.id.quantity, "field 'quantity'", EditText.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.price, "field 'price'", EditText.class);
    target.priceCurrency = Utils.findRequiredViewAsType(source, R.id.price_currency, "field 'priceCurrency'", TextView.class);
    target.billingsQuantity = Utils.findRequiredViewAsType(source, R.id.billings_quantity, "field 'billingsQuantity'", TextView.class);
    target.commentRow = Utils.findRequiredViewAsType(source, R.id.comment_row, "field 'commentRow'", TableRow.class);
    target.comment = Utils.findRequiredViewAsType(source, R.id.comment, "field 'comment'", TextView.class);
    target.buttonRow = Utils.findRequiredViewAsType(source, R.id.button_row, "field 'buttonRow'", TableRow.class);
    target.buttonMinus = Utils.findRequiredViewAsType(source, R.id.button_minus, "field 'buttonMinus'", Button.class);
    target.buttonComment = Utils.findRequiredViewAsType(source, R.id.button_comment, "field 'buttonComment'", Button.class);
    target.buttonPlus = Utils.findRequiredViewAsType(source, R.id.button_plus, "field 'buttonPlus'", Button.class);
    // currency is a plain string, not a view, so it is read from the resources of the source
    // view's context instead of being looked up by id.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.currency = res.getString(R.string.currency);
  }

  @Override
  public void unbind() {
    OrderRowAdapter.ViewHolder target = this.target;
    // A second call throws because the first call cleared target. The local copy lets the field be
    // nulled before the holder's views are released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // currency is left as it is; only the fourteen view references are dropped.
    target.container = null;
    target.itemName = null;
    target.itemPrice = null;
    target.itemPriceCurrency = null;
    target.quantity = null;
    target.price = null;
    target.priceCurrency = null;
    target.billingsQuantity = null;
    target.commentRow = null;
    target.comment = null;
    target.buttonRow = null;
    target.buttonMinus = null;
    target.buttonComment = null;
    target.buttonPlus = null;
  }
}
