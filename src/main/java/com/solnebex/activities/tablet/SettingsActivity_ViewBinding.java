/*
 * Connects SettingsActivity's view fields to its layout and clears them again. The layout holds a
 * top bar, section buttons, and three section containers (general, network, printers) with their
 * controls. All views are looked up at once, whichever section is showing, so every id must be
 * present in the one layout even if its section is hidden. A constructor fills the fields through
 * type-checked lookups, and unbind returns them to null exactly once.
 */
package com.solnebex.activities.tablet;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnebex.R;

/**
 * Binds the SettingsActivity menu and the views of its general, network and printers sections; each
 * one is required, and a missing id or a wrong view type throws during binding.
 */
public class SettingsActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity, or null after unbind.
   */
  private SettingsActivity target;

  /**
   * Convenience form for an activity whose views are all in its own window.
   */
  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // Uses the window's decor view as the search root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Takes any root view to search, so the views may be looked up under a view other than the
   * window.
   */
  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    // Set first; a failing lookup below throws and leaves the fields assigned so far on the
    // activity.
    this.target = target;

    // Top-bar buttons and the logged-in user label, found by plain ids such as button_menu rather
    // than ids prefixed with the screen name.
    target.mButtonMenu = Utils.findRequiredViewAsType(source, R.id.button_menu, "field 'mButtonMenu'", Button.class);
    target.mButtonStand = Utils.findRequiredViewAsType(source, R.id.button_stand, "field 'mButtonStand'", Button.class);
    target.mButtonGoods = Utils.findRequiredViewAsType(source, R.id.button_goods, "field 'mButtonGoods'", Button.class);
    target.mButtonPay = Utils.findRequiredViewAsType(source, R.id.button_pay, "field 'mButtonPay'", Button.class);
    target.mButtonTables = Utils.findRequiredViewAsType(source, R.id.button_tables, "field 'mButtonTables'", Button.class);
    target.mLoggedUser = Utils.findRequiredViewAsType(source, R.id.logged_user, "field 'mLoggedUser'", TextView.class);
    // The three section buttons and the save button. The field mButtonNetowrkSettings keeps that
    // spelling while its id is button_network_settings, so a rename has to track both.
    target.mButtonGeneralSettings = Utils.findRequiredViewAsType(source, R.id.button_general_settings, "field 'mButtonGeneralSettings'", Button.class);
    target.mButtonNetowrkSettings = Utils.findRequiredViewAsType(source, R.id.button_network_settings, "field 'mButtonNetowrkSettings'", Button.class);
    target.mButtonPrintersSettings = Utils.findRequiredViewAsType(source, R.id.button_printers_settings, "field 'mButtonPrintersSettings'", Button.class);
    target.mButtonSaveSettings = Utils.findRequiredViewAsType(source, R.id.button_save_settings, "field 'mButtonSaveSettings'", Button.class);
    // General section: its container, a RadioGroup at id radioSingleMulti and a CheckBox for
    // multi-client mode. Field and id names differ here, so match them by this line.
    target.mContentGeneralSettings = Utils.findRequiredViewAsType(source, R.id.content_general_settings, "field 'mContentGeneralSettings'", LinearLayout.class);
    target.mRadioMode = Utils.findRequiredViewAsType(source, R.id.radioSingleMulti, "field 'mRadioMode'", RadioGroup.class);
    target.mMultiClientMode = Utils.findRequiredViewAsType(source, R.id.multi_client_mode, "field 'mMultiClientMode'", CheckBox.class);
    // Most rows come as a caption TextView and a value view with its own id, for example mVersion
    // and mVersionValue.
    target.mVersion = Utils.findRequiredViewAsType(source, R.id.version, "field 'mVersion'", TextView.class);
    target.mVersionValue = Utils.findRequiredViewAsType(source, R.id.versionValue, "field 'mVersionValue'", TextView.class);
    // The device name has two value views, an EditText and a TextView with its own caption. Both
    // are bound every time, whichever one the activity shows.
    target.mDeviceNameValue = Utils.findRequiredViewAsType(source, R.id.devicenameValue, "field 'mDeviceNameValue'", EditText.class);
    target.mDeviceNameNotEdit = Utils.findRequiredViewAsType(source, R.id.devicenameNotEdit, "field 'mDeviceNameNotEdit'", TextView.class);
    target.mDeviceNameNotEditValue = Utils.findRequiredViewAsType(source, R.id.devicenameNotEditValue, "field 'mDeviceNameNotEditValue'", TextView.class);
    // Office URL and client name rows, each a caption and value pair of TextViews.
    target.mOfficeUrl = Utils.findRequiredViewAsType(source, R.id.office_url, "field 'mOfficeUrl'", TextView.class);
    target.mOfficeUrlValue = Utils.findRequiredViewAsType(source, R.id.office_urlValue, "field 'mOfficeUrlValue'", TextView.class);
    target.mClientName = Utils.findRequiredViewAsType(source, R.id.client_name, "field 'mClientName'", TextView.class);
    target.mClientNameValue = Utils.findRequiredViewAsType(source, R.id.client_nameValue, "field 'mClientNameValue'", TextView.class);
    // A reinstall button and two CheckBoxes. The id show_vat_groups_in_pay is longer than the
    // field name mShowVatGroups.
    target.mButtonReinstall = Utils.findRequiredViewAsType(source, R.id.button_reinstall, "field 'mButtonReinstall'", Button.class);
    target.mWorkingOnline = Utils.findRequiredViewAsType(source, R.id.online_work, "field 'mWorkingOnline'", CheckBox.class);
    target.mShowVatGroups = Utils.findRequiredViewAsType(source, R.id.show_vat_groups_in_pay, "field 'mShowVatGroups'", CheckBox.class);
    // Network section: its container, the device list RecyclerView at id devicelist_view, and the
    // add-device button with its EditText.
    target.mContentNetworkSettings = Utils.findRequiredViewAsType(source, R.id.content_network_settings, "field 'mContentNetworkSettings'", LinearLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.devicelist_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mButtonAddNewDevice = Utils.findRequiredViewAsType(source, R.id.button_add_new_device, "field 'mButtonAddNewDevice'", Button.class);
    target.mAddNewDeviceInput = Utils.findRequiredViewAsType(source, R.id.addNewDeviceInput, "field 'mAddNewDeviceInput'", EditText.class);
    // Status rows as caption and value pairs: device IP, internet access, synchronization, last
    // status date, dirty business and system records, and last sync time. The values are plain
    // TextViews, so they are not editable.
    target.mDeviceIp = Utils.findRequiredViewAsType(source, R.id.device_ip, "field 'mDeviceIp'", TextView.class);
    target.mDeviceIpValue = Utils.findRequiredViewAsType(source, R.id.deviceIpValue, "field 'mDeviceIpValue'", TextView.class);
    target.mInternetAccess = Utils.findRequiredViewAsType(source, R.id.internet_access, "field 'mInternetAccess'", TextView.class);
    target.mInternetAccessValue = Utils.findRequiredViewAsType(source, R.id.internet_accessValue, "field 'mInternetAccessValue'", TextView.class);
    target.mSynchronization = Utils.findRequiredViewAsType(source, R.id.synchronization, "field 'mSynchronization'", TextView.class);
    target.mSynchronizationValue = Utils.findRequiredViewAsType(source, R.id.synchronizationValue, "field 'mSynchronizationValue'", TextView.class);
    target.mLastStatusDate = Utils.findRequiredViewAsType(source, R.id.last_status_date, "field 'mLastStatusDate'", TextView.class);
    target.mLastStatusDateValue = Utils.findRequiredViewAsType(source, R.id.last_status_dateValue, "field 'mLastStatusDateValue'", TextView.class);
    target.mDirtyBusinessRecords = Utils.findRequiredViewAsType(source, R.id.dirty_business_records, "field 'mDirtyBusinessRecords'", TextView.class);
    target.mDirtyBusinessRecordsValue = Utils.findRequiredViewAsType(source, R.id.dirty_business_recordsValue, "field 'mDirtyBusinessRecordsValue'", TextView.class);
    target.mDirtySystemRecords = Utils.findRequiredViewAsType(source, R.id.dirty_system_records, "field 'mDirtySystemRecords'", TextView.class);
    target.mDirtySystemRecordsValue = Utils.findRequiredViewAsType(source, R.id.dirty_system_recordsValue, "field 'mDirtySystemRecordsValue'", TextView.class);
    target.mLastSyncTime = Utils.findRequiredViewAsType(source, R.id.last_sync_time, "field 'mLastSyncTime'", TextView.class);
    target.mLastSyncTimeValue = Utils.findRequiredViewAsType(source, R.id.last_sync_timeValue, "field 'mLastSyncTimeValue'", TextView.class);
    // Refresh and restart buttons end the network section's views.
    target.mButtonRefresh = Utils.findRequiredViewAsType(source, R.id.button_refresh, "field 'mButtonRefresh'", Button.class);
    target.mButtonRestart = Utils.findRequiredViewAsType(source, R.id.button_restart, "field 'mButtonRestart'", Button.class);
    // Printers section: its container and the printer list RecyclerView at id printerslist_view.
    target.mContentPrintersSettings = Utils.findRequiredViewAsType(source, R.id.content_printers_settings, "field 'mContentPrintersSettings'", LinearLayout.class);
    target.mRecyclerViewPrinters = Utils.findRequiredViewAsType(source, R.id.printerslist_view, "field 'mRecyclerViewPrinters'", RecyclerView.class);
    // mBillPrinterInput is typed TextView despite its name. An EditText at that id would also
    // pass, since EditText extends TextView, but the field only gives TextView methods.
    target.mBillPrinterInUse = Utils.findRequiredViewAsType(source, R.id.bill_printer_in_use, "field 'mBillPrinterInUse'", CheckBox.class);
    target.mBillPrinterInput = Utils.findRequiredViewAsType(source, R.id.bill_printer_input, "field 'mBillPrinterInput'", TextView.class);
    // Order printer and three QR code CheckBoxes, each at an id that differs from its field name.
    target.mOrderPrinterInUse = Utils.findRequiredViewAsType(source, R.id.order_printer_in_use, "field 'mOrderPrinterInUse'", CheckBox.class);
    target.mPrintQrCode = Utils.findRequiredViewAsType(source, R.id.printing_qr_code, "field 'mPrintQrCode'", CheckBox.class);
    target.mDisplayQrCodeImage = Utils.findRequiredViewAsType(source, R.id.displaying_qr_code_image, "field 'mDisplayQrCodeImage'", CheckBox.class);
    target.mGeneratePaymentQrCode = Utils.findRequiredViewAsType(source, R.id.generate_payment_qr_code, "field 'mGeneratePaymentQrCode'", CheckBox.class);
    // mPrintedOrderNrValue is an EditText, unlike most value views here, which are TextViews.
    target.mPrintedOrderNrValue = Utils.findRequiredViewAsType(source, R.id.printed_order_nr_value, "field 'mPrintedOrderNrValue'", EditText.class);
    // Print option CheckBoxes; the id cumulate_bills_print maps to the singular field
    // mCumulateBillPrint.
    target.mCumulateBillPrint = Utils.findRequiredViewAsType(source, R.id.cumulate_bills_print, "field 'mCumulateBillPrint'", CheckBox.class);
    target.mCumulateOrderPrint = Utils.findRequiredViewAsType(source, R.id.cumulate_orders_print, "field 'mCumulateOrderPrint'", CheckBox.class);
    target.mBigSizePayAmountPrint = Utils.findRequiredViewAsType(source, R.id.big_size_pay_amount_print, "field 'mBigSizePayAmountPrint'", CheckBox.class);
    // mPrinterType is the RadioGroup at id printType.
    target.mPrinterType = Utils.findRequiredViewAsType(source, R.id.printType, "field 'mPrinterType'", RadioGroup.class);
    // Two reprint buttons share the one reprint list, bound last.
    target.mButtonReprintOrders = Utils.findRequiredViewAsType(source, R.id.button_reprint_orders, "field 'mButtonReprintOrders'", Button.class);
    target.mButtonReprintBills = Utils.findRequiredViewAsType(source, R.id.button_reprint_bills, "field 'mButtonReprintBills'", Button.class);
    target.mRecyclerViewReprint = Utils.findRequiredViewAsType(source, R.id.reprint_list_view, "field 'mRecyclerViewReprint'", RecyclerView.class);
  }

  /**
   * Marked CallSuper: an override must call this one, or these fields stay set.
   */
  @Override
  @CallSuper
  public void unbind() {
    SettingsActivity target = this.target;
    // Fails loudly on a second call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binding lets go of the activity and any later call fails
    // the check above.
    this.target = null;

    // Nulls each field set in the constructor, in the same order. After this, reading a bound
    // field on the activity yields null.
    target.mButtonMenu = null;
    target.mButtonStand = null;
    target.mButtonGoods = null;
    target.mButtonPay = null;
    target.mButtonTables = null;
    target.mLoggedUser = null;
    target.mButtonGeneralSettings = null;
    target.mButtonNetowrkSettings = null;
    target.mButtonPrintersSettings = null;
    target.mButtonSaveSettings = null;
    target.mContentGeneralSettings = null;
    target.mRadioMode = null;
    target.mMultiClientMode = null;
    target.mVersion = null;
    target.mVersionValue = null;
    target.mDeviceNameValue = null;
    target.mDeviceNameNotEdit = null;
    target.mDeviceNameNotEditValue = null;
    target.mOfficeUrl = null;
    target.mOfficeUrlValue = null;
    target.mClientName = null;
    target.mClientNameValue = null;
    target.mButtonReinstall = null;
    target.mWorkingOnline = null;
    target.mShowVatGroups = null;
    target.mContentNetworkSettings = null;
    // The RecyclerViews are nulled like the other views; their adapters are not touched here.
    target.mRecyclerView = null;
    target.mButtonAddNewDevice = null;
    target.mAddNewDeviceInput = null;
    target.mDeviceIp = null;
    target.mDeviceIpValue = null;
    target.mInternetAccess = null;
    target.mInternetAccessValue = null;
    target.mSynchronization = null;
    target.mSynchronizationValue = null;
    target.mLastStatusDate = null;
    target.mLastStatusDateValue = null;
    target.mDirtyBusinessRecords = null;
    target.mDirtyBusinessRecordsValue = null;
    target.mDirtySystemRecords = null;
    target.mDirtySystemRecordsValue = null;
    target.mLastSyncTime = null;
    target.mLastSyncTimeValue = null;
    target.mButtonRefresh = null;
    target.mButtonRestart = null;
    target.mContentPrintersSettings = null;
    target.mRecyclerViewPrinters = null;
    target.mBillPrinterInUse = null;
    target.mBillPrinterInput = null;
    target.mOrderPrinterInUse = null;
    target.mPrintQrCode = null;
    target.mDisplayQrCodeImage = null;
    target.mGeneratePaymentQrCode = null;
    target.mPrintedOrderNrValue = null;
    target.mCumulateBillPrint = null;
    target.mCumulateOrderPrint = null;
    target.mBigSizePayAmountPrint = null;
    target.mPrinterType = null;
    target.mButtonReprintOrders = null;
    target.mButtonReprintBills = null;
    // Last field, matching the last lookup in the constructor. Keep both lists in step when adding
    // a view.
    target.mRecyclerViewReprint = null;
  }
}
