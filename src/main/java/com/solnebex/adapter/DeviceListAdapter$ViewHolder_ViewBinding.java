/*
 * Looks up a device row's container, IP text, test button and delete button by id in the row view
 * and assigns them to the holder. Any view that is missing or has the wrong type makes this fail.
 * Unbinding nulls all four fields.
 */
package com.solnebex.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

public class DeviceListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private DeviceListAdapter.ViewHolder target;

  public DeviceListAdapter$ViewHolder_ViewBinding(DeviceListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.device_adapter_container, "field 'container'", RelativeLayout.class);
    target.deviceIp = Utils.findRequiredViewAsType(source, R.id.device_ip, "field 'deviceIp'", TextView.class);
    target.deviceIpTest = Utils.findRequiredViewAsType(source, R.id.button_device_ip_test, "field 'deviceIpTest'", Button.class);
    target.deviceIpDelete = Utils.findRequiredViewAsType(source, R.id.button_device_ip_delete, "field 'deviceIpDelete'", Button.class);
  }

  @Override
  public void unbind() {
    DeviceListAdapter.ViewHolder target = this.target;
    // A second unbind throws, because the target reference is cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.deviceIp = null;
    target.deviceIpTest = null;
    target.deviceIpDelete = null;
  }
}
