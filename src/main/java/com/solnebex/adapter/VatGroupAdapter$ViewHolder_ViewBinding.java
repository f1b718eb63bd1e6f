/*
 * Binds the five views of a VAT group row into VatGroupAdapter.ViewHolder and releases them on
 * unbind, using the same scheme as the order row binding. The constructor also reads the currency
 * label from string resources. unbind throws if it is called a second time, and it nulls the views
 * but leaves currency.
 */
package com.solnebex.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

public class VatGroupAdapter$ViewHolder_ViewBinding implements Unbinder {
  private VatGroupAdapter.ViewHolder target;

  public VatGroupAdapter$ViewHolder_ViewBinding(VatGroupAdapter.ViewHolder target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", TableLayout.class);
    // vatTogoSwitch is bound as a plain TextView; VatGroupAdapter sets its text and its start icon
    // through that type.
    target.vatTogoSwitch = Utils.findRequiredViewAsType(source, R.id.vat_togo_switch, "field 'vatTogoSwitch'", TextView.class);
    target.vatName = Utils.findRequiredViewAsType(source, R.id.vat_name, "field 'vatName'", TextView.class);
    target.vatPrice = Utils.findRequiredViewAsType(source, R.id.vat_price, "field 'vatPrice'", TextView.class);
    target.vatCurrency = Utils.findRequiredViewAsType(source, R.id.vat_currency, "field 'vatCurrency'", TextView.class);
    Context context = source.getContext();
    Resources res = context.getResources();
    target.currency = res.getString(R.string.currency);
  }

  @Override
  public void unbind() {
    VatGroupAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.vatTogoSwitch = null;
    target.vatName = null;
    target.vatPrice = null;
    target.vatCurrency = null;
  }
}
