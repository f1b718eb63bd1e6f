/*
 * Runs a settings screen with three panes (general, network devices and printers), and only one
 * pane is visible at a time. onCreate binds the views, fills each pane from session preferences,
 * the App singleton and the dao, and then shows the general pane. The header Save button writes
 * back whichever of the general or printer panes is showing; saving the general pane checks the
 * device name against a remote API in a background task. Probing a device's socket port,
 * restarting the network and reprinting stored orders or bills run in AsyncTask subclasses that
 * show a progress dialog and update views when they finish. The reprint buttons replace
 * mReprintDataset, and the reprint item-click listener reads rows from it by position.
 */
package com.solnebex.activities.tablet;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.ClientLoginActivity;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.adapter.DeviceListAdapter;
import com.solnebex.adapter.ReprintAdapter;
import com.solnebex.entity.BaseEntity;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.PrinterEntity;
import com.solnebex.interfaces.OnItemClickListener;
import com.solnebex.network.ApiHelper;
import com.solnebex.network.SimpleSocketServer;
import com.solnebex.tasks.WtPrinterTask;
import com.solnebex.util.Const;
import com.solnebex.util.DialogHelper;
import com.solnebex.util.SchemeHelper;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is its own click listener for the three pane buttons and the add-device button;
 * other buttons get anonymous listeners in initViews and its helpers.
 */
public class SettingsActivity extends FrameworkActivity implements View.OnClickListener {

    /**
     * Used as the tag for Log calls and for the crashlyticsLog and App.handleException reports.
     */
    private static final String TAG = "SettingsActivity";

    @BindView(R.id.button_menu)
    Button mButtonMenu;

    @BindView(R.id.button_stand)
    Button mButtonStand;

    @BindView(R.id.button_goods)
    Button mButtonGoods;

    @BindView(R.id.button_pay)
    Button mButtonPay;

    @BindView(R.id.button_tables)
    Button mButtonTables;

    @BindView(R.id.logged_user)
    TextView mLoggedUser;

    @BindView(R.id.button_general_settings)
    Button mButtonGeneralSettings;

    @BindView(R.id.button_network_settings)
    Button mButtonNetowrkSettings;
    @BindView(R.id.button_printers_settings)
    Button mButtonPrintersSettings;

    @BindView(R.id.button_save_settings)
    Button mButtonSaveSettings;

    // ------------------------------------------------------------------------------------------------ //
    // --------------------------                     GENERAL VIEW    ----------------------------------//
    // ------------------------------------------------------------------------------------------------ //
    @BindView(R.id.content_general_settings)
    LinearLayout mContentGeneralSettings;

    @BindView(R.id.radioSingleMulti)
    RadioGroup mRadioMode;

    @BindView(R.id.multi_client_mode)
    CheckBox mMultiClientMode;

    @BindView(R.id.version)
    TextView mVersion;

    @BindView(R.id.versionValue)
    TextView mVersionValue;

    @BindView(R.id.devicenameValue)
    EditText mDeviceNameValue;

    @BindView(R.id.devicenameNotEdit)
    TextView mDeviceNameNotEdit;

    @BindView(R.id.devicenameNotEditValue)
    TextView mDeviceNameNotEditValue;

    @BindView(R.id.office_url)
    TextView mOfficeUrl;

    @BindView(R.id.office_urlValue)
    TextView mOfficeUrlValue;

    @BindView(R.id.client_name)
    TextView mClientName;

    @BindView(R.id.client_nameValue)
    TextView mClientNameValue;

    @BindView(R.id.button_reinstall)
    Button mButtonReinstall;

    @BindView(R.id.online_work)
    CheckBox mWorkingOnline;

    @BindView(R.id.show_vat_groups_in_pay)
    CheckBox mShowVatGroups;

    /**
     * Holds the user-mode radio button restored from the "singleMultiUser" preference, or null
     * when the stored id matches no view.
     */
    RadioButton mRadioButton;

    // ------------------------------------------------------------------------------------------------ //
    // --------------------------                     NETWORK VIEW    ----------------------------------//
    // ------------------------------------------------------------------------------------------------ //
    @BindView(R.id.content_network_settings)
    LinearLayout mContentNetworkSettings;

    @BindView(R.id.devicelist_view)
    RecyclerView mRecyclerView;
    /**
     * Layout manager and adapter for the device IP list, created in initNetworkView; the adapter
     * always reads its rows from App.getTargetDevicesId().
     */
    RecyclerView.LayoutManager mLayoutManager;
    DeviceListAdapter mAdapter;

    @BindView(R.id.button_add_new_device)
    Button mButtonAddNewDevice;

    @BindView(R.id.addNewDeviceInput)
    EditText mAddNewDeviceInput;

    @BindView(R.id.device_ip)
    TextView mDeviceIp;

    @BindView(R.id.deviceIpValue)
    TextView mDeviceIpValue;

    @BindView(R.id.internet_access)
    TextView mInternetAccess;

    @BindView(R.id.internet_accessValue)
    TextView mInternetAccessValue;

    @BindView(R.id.synchronization)
    TextView mSynchronization;

    @BindView(R.id.synchronizationValue)
    TextView mSynchronizationValue;

    @BindView(R.id.last_status_date)
    TextView mLastStatusDate;

    @BindView(R.id.last_status_dateValue)
    TextView mLastStatusDateValue;

    @BindView(R.id.dirty_business_records)
    TextView mDirtyBusinessRecords;

    @BindView(R.id.dirty_business_recordsValue)
    TextView mDirtyBusinessRecordsValue;

    @BindView(R.id.dirty_system_records)
    TextView mDirtySystemRecords;

    @BindView(R.id.dirty_system_recordsValue)
    TextView mDirtySystemRecordsValue;

    @BindView(R.id.last_sync_time)
    TextView mLastSyncTime;

    @BindView(R.id.last_sync_timeValue)
    TextView mLastSyncTimeValue;

    @BindView(R.id.button_refresh)
    Button mButtonRefresh;

    @BindView(R.id.button_restart)
    Button mButtonRestart;

    // ------------------------------------------------------------------------------------------------ //
    // ------------------------------                 PRINTERS VIEW    ----------------------------------//
    // ------------------------------------------------------------------------------------------------ //
    @BindView(R.id.content_printers_settings)
    LinearLayout mContentPrintersSettings;

    @BindView(R.id.printerslist_view)
    RecyclerView mRecyclerViewPrinters;
    /**
     * mPrinters is loaded once from the dao in initPrintersView, and its order defines adapter
     * positions: the name at list position i belongs to mPrinters.get(i).
     */
    RecyclerView.LayoutManager mLayoutManagerPrinters;
    DeviceListAdapter mAdapterPrinters;
    List<PrinterEntity> mPrinters;

    @BindView(R.id.bill_printer_in_use)
    CheckBox mBillPrinterInUse;

    @BindView(R.id.bill_printer_input)
    TextView mBillPrinterInput; // only display name

    @BindView(R.id.order_printer_in_use)
    CheckBox mOrderPrinterInUse;

    @BindView(R.id.printing_qr_code)
    CheckBox mPrintQrCode;

    @BindView(R.id.displaying_qr_code_image)
    CheckBox mDisplayQrCodeImage;

    @BindView(R.id.generate_payment_qr_code)
    CheckBox mGeneratePaymentQrCode;

    @BindView(R.id.printed_order_nr_value)
    EditText mPrintedOrderNrValue;

    @BindView(R.id.cumulate_bills_print)
    CheckBox mCumulateBillPrint;

    @BindView(R.id.cumulate_orders_print)
    CheckBox mCumulateOrderPrint;

    @BindView(R.id.big_size_pay_amount_print)
    CheckBox mBigSizePayAmountPrint;

    @BindView(R.id.printType)
    RadioGroup mPrinterType;

    /**
     * Holds the printer-type radio button restored from the "printerType" preference, which stores
     * a radio button id, not a type code.
     */
    RadioButton mRadioPrinterTypeButton;

    @BindView(R.id.button_reprint_orders)
    Button mButtonReprintOrders;

    @BindView(R.id.button_reprint_bills)
    Button mButtonReprintBills;

    @BindView(R.id.reprint_list_view)
    RecyclerView mRecyclerViewReprint;
    RecyclerView.LayoutManager mLayoutManagerReprint;
    ReprintAdapter mAdapterReprint;
    /**
     * Shared by both reprint lists: it holds either order entities or bill entities, whichever
     * reprint button was pressed last, and rows are cast back to BaseEntity by position.
     */
    List<?> mReprintDataset;


    /**
     * Order matters here: views must be bound before any step touches them, and every pane is
     * filled before the general pane is made visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        // Fills every @BindView field; each method below relies on these fields, which are null
        // until this call.
        ButterKnife.bind(this);
        // Keeps the soft keyboard hidden when the screen opens, even though the general and
        // network panes contain EditText fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Sets the Tables and Stand button labels from SchemeHelper strings, so it only needs the
        // bound buttons.
        handleShopAir();

        initViews();
        initHeader();
        initHeaderButtons();

        loadGeneralSettingsView();
        // Runs after the general pane is visible, so the screen already shows that pane behind
        // whatever this inherited call opens.
        showUserAuthWindow();
    }

    /**
     * Re-reads the five network status labels each time the activity comes to the foreground; the
     * Refresh button in initNetworkView runs the same five calls.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handleInternetAccess();
        handleSynchronization();
        handleLastStatusDate();
        handleDirtyRecords();
        handleLastSyncTime();
    }

    /**
     * Only the login request code refreshes the logged-user label; results for any other request
     * code are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_RESULT_USER_LOGIN) {
            refreshLoggedUser();
        }

    }

    /**
     * Wires the header buttons and then fills the three panes in order; an exception in one stage
     * skips the stages after it and is only logged.
     */
    private void initViews() {
        try {
            mButtonTables.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleTablesClick();
                }
            });
            mButtonSaveSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonSave();
                }
            });
            mButtonStand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openActivity(StandActivity.class);
                }
            });
            // initGeneralView and initPrintersView declare Exception, which is why this block sits
            // inside the try.
            initGeneralView();

            initNetworkView();

            initPrintersView();

        } catch (Exception e) {
            crashlyticsLog(TAG, "initViews", e);
        }
    }

    /**
     * Fills the general pane from preferences and App values, and hides the other two panes so
     * that the general pane is the only one visible at start.
     */
    private void initGeneralView() throws Exception {
        mButtonGeneralSettings.setOnClickListener(this);
        mButtonNetowrkSettings.setOnClickListener(this);
        mButtonPrintersSettings.setOnClickListener(this);

        // The general pane is left as the layout defines it; loadGeneralSettingsView in onCreate
        // makes it visible.
        mContentNetworkSettings.setVisibility(View.GONE);
        mContentPrintersSettings.setVisibility(View.GONE);

        mDeviceNameValue.setText(App.getDeviceName());

        // The preference stores a radio button view id. When nothing was checked at save time,
        // getCheckedRadioButtonId returned -1; findViewById(-1) returns null, so no button is
        // checked and the null guard below is needed.
        mRadioButton = (RadioButton) findViewById(getSession().getPref().getInt("singleMultiUser", Integer.MIN_VALUE));
        if (mRadioButton != null) mRadioButton.setChecked(true);

        // Defaults apply when a key was never saved: multi-client off, working online on, VAT
        // groups shown.
        mMultiClientMode.setChecked(getSession().getPref().getBoolean("multiClientMode", false));
        mWorkingOnline.setChecked(getSession().getPref().getBoolean("workingOnline", true));
        mShowVatGroups.setChecked(getSession().getPref().getBoolean("showVatGroups", true));

        mButtonReinstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonReinstall();
            }
        });

        Util.addTextViewColon(mVersion);
        Util.addTextViewColon(mClientName);
        Util.addTextViewColon(mOfficeUrl);

        mVersionValue.setText(App.getVersionName());
        mClientNameValue.setText(App.getClientName());
        mDeviceNameNotEditValue.setText(App.getDeviceName());
        // Builds the office URL as the office_base_url string, then the client name, then a slash;
        // for client "demo" the label shows the base followed by "demo/".
        mOfficeUrlValue.setText(getResources().getString(R.string.office_base_url) + App.getClientName() + "/");
    }

    /**
     * Sets up the device IP list, the status labels and the Refresh and Restart buttons; the list
     * rows themselves are loaded each time the network pane is opened.
     */
    private void initNetworkView() {
        mButtonAddNewDevice.setOnClickListener(this);

        // -------------------------------//
        // ---      RECYCLER VIEW       ---//
        // -------------------------------//
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new DeviceListAdapter();
        // The adapter reports which row button was pressed by name together with that row's IP;
        // names other than the two matched here do nothing.
        mAdapter.setOnItemClickListener(new DeviceListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String buttoName, String ip) {
                if (buttoName.equals("deviceIpTest")) {
                    testDeviceIp(ip);
                } else if (buttoName.equals("deviceIpDelete")) {
                    deleteDeviceIp(ip);
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        // Shows this device's own address, which is read once when the pane is built and not on
        // refresh.
        mDeviceIpValue.setText(Util.getIpAddress());

        Util.addTextViewColon(mDeviceIp);
        Util.addTextViewColon(mInternetAccess);
        Util.addTextViewColon(mSynchronization);
        Util.addTextViewColon(mLastStatusDate);
        Util.addTextViewColon(mDirtyBusinessRecords);
        Util.addTextViewColon(mDirtySystemRecords);
        Util.addTextViewColon(mLastSyncTime);

        // Re-runs the same five status reads as onResume; internet access is checked
        // asynchronously, while the other four labels update at once.
        mButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleInternetAccess();
                handleSynchronization();
                handleLastStatusDate();
                handleDirtyRecords();
                handleLastSyncTime();
            }
        });
        mButtonRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonRestart();
            }
        });
    }

    /**
     * Loads the printer list and the reprint list, and restores the printer-related preferences; a
     * dao failure here propagates to initViews and is logged there.
     */
    private void initPrintersView() throws Exception {
        // Read once; printers added later are not seen until the activity is recreated.
        mPrinters = App.getDao().getPrinters();

        // -------------------------------//
        // ---      RECYCLER VIEW       ---//
        // -------------------------------//
        mLayoutManagerPrinters = new LinearLayoutManager(getApplicationContext());
        mRecyclerViewPrinters.setLayoutManager(mLayoutManagerPrinters);

        // specify an adapter
        mAdapterPrinters = new DeviceListAdapter();
        // Printer rows have no delete or test buttons; the only row action is the long click
        // attached in loadPrintersSettingsView.
        mAdapterPrinters.setButtonDeleteVisible(false);
        mAdapterPrinters.setButtonTestVisible(false);
        mRecyclerViewPrinters.setAdapter(mAdapterPrinters);
        mButtonReprintOrders.setOnClickListener(mButtonReprintOrdersOnClickListener);
        mButtonReprintBills.setOnClickListener(mButtonReprintBillsOnClickListener);

        // -------------------------------//
        // ---  RECYCLER VIEW REPRINT   ---//
        // -------------------------------//
        mLayoutManagerReprint = new LinearLayoutManager(getApplicationContext());
        mRecyclerViewReprint.setLayoutManager(mLayoutManagerReprint);

        // specify an adapter
        mAdapterReprint = new ReprintAdapter(getApplicationContext());
        // The reprint click listener is registered through a static method on the ReprintAdapter
        // class, not on the mAdapterReprint instance.
        ReprintAdapter.setOnItemClickListener(mReprintOnItemClickListener);
        mRecyclerViewReprint.setAdapter(mAdapterReprint);


        // Defaults: both printers enabled, the three QR options off, cumulated bill and order
        // printing on, big pay amount off.
        mBillPrinterInUse.setChecked(getSession().getPref().getBoolean("billPrinterEnabled", true));
        mOrderPrinterInUse.setChecked(getSession().getPref().getBoolean("orderPrinterEnabled", true));

        mPrintQrCode.setChecked(getSession().getPref().getBoolean("printQrCodeEnabled", false));
        mDisplayQrCodeImage.setChecked(getSession().getPref().getBoolean("displayQrCodeImageEnabled", false));
        mGeneratePaymentQrCode.setChecked(getSession().getPref().getBoolean("generatePaymentQrCodeEnabled", false));
        mCumulateBillPrint.setChecked(getSession().getPref().getBoolean("cumulateBillPrint", true));
        mCumulateOrderPrint.setChecked(getSession().getPref().getBoolean("cumulateOrderPrint", true));
        mBigSizePayAmountPrint.setChecked(getSession().getPref().getBoolean("bigSizePayAmountPrint", false));

        int printedOrderNr = App.getDao().getPrintedOrderNr();
        // Values below 1 are shown as 1, so a stored 0 displays "1" and a stored 5 displays "5";
        // the string concatenation turns the int into text.
        mPrintedOrderNrValue.setText("" + ((printedOrderNr < 1) ? 1 : printedOrderNr));
        // The order number field can only be edited while isOrderPrintedEnabled() is true;
        // savePrintersSettings applies the same check.
        mPrintedOrderNrValue.setEnabled(isOrderPrintedEnabled());
        // Defaults to the Epson radio button id when no printer type was saved; the null guard
        // covers a stored id that matches no view, such as -1.
        mRadioPrinterTypeButton = (RadioButton) findViewById(getSession().getPref().getInt("printerType", R.id.radio_printer_type_epson));
        if (mRadioPrinterTypeButton != null) mRadioPrinterTypeButton.setChecked(true);
    }

    /**
     * Hides header buttons that have no use on this screen and pins Save to the right edge.
     */
    private void initHeaderButtons() {
        mButtonGoods.setVisibility(View.GONE);
        mButtonPay.setVisibility(View.GONE);
        mButtonMenu.setVisibility(View.GONE);

        // move the save button to the right edge
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mButtonSaveSettings.getLayoutParams();
        // The cast above requires the Save button's parent to be a RelativeLayout; with any other
        // parent it throws ClassCastException.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mButtonSaveSettings.setLayoutParams(layoutParams);

    }


    /**
     * Dispatches by comparing the clicked view's id with the ids of the bound buttons; clicks from
     * any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // All three panes are hidden first, so after any pane button press exactly one pane is
        // visible, which handleButtonSave relies on.
        if (id == mButtonGeneralSettings.getId() || id == mButtonNetowrkSettings.getId() || id == mButtonPrintersSettings.getId()) {
            mContentGeneralSettings.setVisibility(View.GONE);
            mContentNetworkSettings.setVisibility(View.GONE);
            mContentPrintersSettings.setVisibility(View.GONE);
            if (id == mButtonGeneralSettings.getId()) {
                loadGeneralSettingsView();
            } else if (id == mButtonNetowrkSettings.getId()) {
                loadNetworkSettingsView();
            } else if (id == mButtonPrintersSettings.getId()) {
                loadPrintersSettingsView();
            }

        } else if (id == mButtonAddNewDevice.getId()) {
            addNewDeviceIp();
        }
    }

    /**
     * Showing Save again matters because the network pane hides it.
     */
    private void loadGeneralSettingsView() {
        mContentGeneralSettings.setVisibility(View.VISIBLE);
        mButtonSaveSettings.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the device list's long-click listener, so long clicks on device rows do nothing, and
     * reloads the rows from App.
     */
    private void loadNetworkSettingsView() {
        mAdapter.setOnItemLongClickListener(null);
        mContentNetworkSettings.setVisibility(View.VISIBLE);
        // Hidden because handleButtonSave saves nothing for the network pane; devices are saved
        // and deleted directly from the list.
        mButtonSaveSettings.setVisibility(View.GONE);
        refreshDevicesAdapter();
    }

    /**
     * Attaches a fresh long-click listener each time the pane opens, replacing any earlier one,
     * then reloads the printer names and the current bill printer label.
     */
    private void loadPrintersSettingsView() {
        mAdapterPrinters.setOnItemLongClickListener(new DeviceListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position, String name) {
                handlePrinterIpLongClick(position, name);
            }
        });
        mContentPrintersSettings.setVisibility(View.VISIBLE);
        mButtonSaveSettings.setVisibility(View.VISIBLE);
        refreshPrintersAdapter();
        refreshBillPrinter();
    }

    /* ------------------------------------------------------------------------------------ */
    /* ---------------------------     PRIVATE METHODS START  ------------------------------- */
    /* ------------------------------------------------------------------------------------ */


    private void handleButtonSave() {
        // The pane that is visible decides what is saved; after onClick only one pane is visible,
        // so one save path runs per press.
        if (mContentGeneralSettings.getVisibility() == View.VISIBLE) {
            saveGeneralSettings();
        }

        if (mContentPrintersSettings.getVisibility() == View.VISIBLE) {
            savePrintersSettings();
        }

    }

    /**
     * Does nothing when the input is not set according to Util.isSet; otherwise saves the IP,
     * reloads App's target list, and resets the input to the default socket IP string.
     */
    private void addNewDeviceIp() {
        String s = mAddNewDeviceInput.getText().toString();
        try {
            if (Util.isSet(s)) {
                App.getDao().saveDeviceIp(s);
                // Must run before refreshDevicesAdapter, because the adapter reads
                // App.getTargetDevicesId() and would otherwise show the old list.
                App.refreshTargetDevices();
                refreshDevicesAdapter();
                // On failure the catch skips this line, so the typed IP stays in the field.
                mAddNewDeviceInput.setText(getString(R.string.default_socket_ip));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a socket to the IP off the main thread; the result is shown in a dialog by
     * TestDeviceIpTask.
     */
    private void testDeviceIp(final String ip) {
        new TestDeviceIpTask().execute(ip);
    }

    private void deleteDeviceIp(String ip) {
        try {
            App.getDao().deleteDeviceIp(ip);
            // Same order as in addNewDeviceIp: App's target list is reloaded before the adapter
            // reads it.
            App.refreshTargetDevices();
            refreshDevicesAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshDevicesAdapter() {
        refreshAdapter(App.getTargetDevicesId());
    }

    /**
     * Names are added in mPrinters order, so adapter position i matches mPrinters.get(i), which
     * handlePrinterIpLongClick depends on.
     */
    private void refreshPrintersAdapter() {
        List<String> list = new ArrayList<>();
        for (PrinterEntity printerEntity : mPrinters) {
            list.add(printerEntity.getName());
        }
        mAdapterPrinters.setDataset(list);
        mAdapterPrinters.notifyDataSetChanged();
    }

    /**
     * The label only displays the bill printer name read from the dao; a read failure shows an
     * error message through handleError, and the label keeps its old text.
     */
    private void refreshBillPrinter() {
        try {
            mBillPrinterInput.setText(dao.getBillPrinterName());
        } catch (Exception e) {
            handleError(getString(R.string.refresh_bill_printer_error));
        }
    }

    private void refreshAdapter(List<String> dataset) {
        mAdapter.setDataset(dataset);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Writes the eight printer toggles and the checked printer-type radio id to the session, then
     * the printed order number when editing it is allowed.
     */
    private void savePrintersSettings() {
        try {
            getSession().addSimpleValue("billPrinterEnabled", mBillPrinterInUse.isChecked());
            getSession().addSimpleValue("orderPrinterEnabled", mOrderPrinterInUse.isChecked());
            getSession().addSimpleValue("printQrCodeEnabled", mPrintQrCode.isChecked());
            getSession().addSimpleValue("displayQrCodeImageEnabled", mDisplayQrCodeImage.isChecked());
            getSession().addSimpleValue("generatePaymentQrCodeEnabled", mGeneratePaymentQrCode.isChecked());
            getSession().addSimpleValue("cumulateBillPrint", mCumulateBillPrint.isChecked());
            getSession().addSimpleValue("cumulateOrderPrint", mCumulateOrderPrint.isChecked());
            getSession().addSimpleValue("bigSizePayAmountPrint", mBigSizePayAmountPrint.isChecked());
            // Stores the checked radio button id; -1 is stored when no printer type is checked.
            getSession().addSimpleValue("printerType", mPrinterType.getCheckedRadioButtonId());
            // The field is disabled first and re-enabled after a successful parse; a non-numeric
            // value throws and skips the success toast, and the catch below restores the field.
            mPrintedOrderNrValue.setEnabled(false);
            if (isOrderPrintedEnabled()) {
                // A non-numeric or empty value throws NumberFormatException; the preferences
                // written above are already saved and stay saved, but the success toast is
                // skipped.
                App.setPrintedOrderNr(Integer.valueOf(mPrintedOrderNrValue.getText().toString()));
                mPrintedOrderNrValue.setEnabled(true);
            }
            ToastUtils.show(getResources().getString(R.string.successful_save));
        } catch (Exception e) {
            // Restores the enabled state that the field had before the save attempt, since it was
            // disabled before the parse.
            mPrintedOrderNrValue.setEnabled(isOrderPrintedEnabled());
            crashlyticsLog(TAG, "savePrintersSettings", e);
        }
    }

    /**
     * All general settings, including the device name check, are saved in SaveDeviceTask because
     * that check may need a network call.
     */
    private void saveGeneralSettings() {
        new SaveDeviceTask().execute();

    }

    /**
     * Asks for confirmation before making the long-clicked printer the bill printer; the "%name"
     * placeholder in the prompt is replaced with the printer's name.
     */
    private void handlePrinterIpLongClick(final int position, final String name) {
        DialogHelper.showDialog(this, SchemeHelper.getString(R.string.waiter_tablet), getString(R.string.are_you_sure_to_set_bill_printer).replace("%name", name), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // position comes from the printer adapter and indexes mPrinters directly,
                    // which holds because refreshPrintersAdapter builds the rows in mPrinters
                    // order.
                    PrinterEntity entity = mPrinters.get(position);
                    handleSaveBillPrinter(entity);
                }
            }
        });
    }

    /**
     * Saves the printer and then re-reads its name for the label; if the save throws, the label is
     * not refreshed and the error is only logged.
     */
    private void handleSaveBillPrinter(PrinterEntity printerEntity) {
        try {
            saveBillPrinter(printerEntity);
            refreshBillPrinter();
        } catch (Exception e) {
            crashlyticsLog(TAG, "handleSaveBillPrinter", e);
        }
    }

    /**
     * The dao write happens before App.refreshBillPrinter, so App reloads the new choice; if the
     * write throws, App is not refreshed.
     */
    private void saveBillPrinter(PrinterEntity printerEntity) throws Exception {
        dao.saveBillPrinter(printerEntity);
        App.refreshBillPrinter();
    }

    private void handleInternetAccess() {
        new InternetAccessHandler().execute();
    }

    /**
     * Converts the epoch value from App.getLastSyncTime() to a date-time string with
     * Util.dateTimeFromEpoch.
     */
    private void handleLastSyncTime() {
        mLastSyncTimeValue.setText(Util.dateTimeFromEpoch(App.getLastSyncTime()));
    }

    private void handleLastStatusDate() {
        try {
            String lastStatusDate = dao.getLastStatusDate();
            mLastStatusDateValue.setText(lastStatusDate);
        } catch (Exception e) {
            // A dao failure replaces the label with an error text instead of leaving an old value.
            mLastStatusDateValue.setText(getResources().getString(R.string.houston_we_got_a_problem));
            crashlyticsLog(TAG, "handleLastStatusDate", e);
        }
    }

    /**
     * Only reports App.isSyncServiceStarted(); it does not start or stop the service.
     */
    private void handleSynchronization() {
        if (App.isSyncServiceStarted()) {
            mSynchronizationValue.setText(getResources().getString(R.string.running));
        } else {
            mSynchronizationValue.setText(getResources().getString(R.string.not_running));
        }
    }

    private void handleDirtyRecords() {
        try {
            // true gives the business record count and false the system record count, matching the
            // labels they are written to; a failure in the first read leaves both labels
            // unchanged.
            Long numberOfDirtyRecords = dao.getNumberOfDirtyRecords(true);
            mDirtyBusinessRecordsValue.setText(numberOfDirtyRecords.toString());
            numberOfDirtyRecords = dao.getNumberOfDirtyRecords(false);
            mDirtySystemRecordsValue.setText(numberOfDirtyRecords.toString());
        } catch (Exception e) {
            crashlyticsLog(TAG, "handleDirtyRecords", e);
        }
    }

    private void handleButtonRestart() {
        new RestartHandler().execute();
    }

    private void handleTablesClick() {
        openTableMapActivity();
    }

    private void openTableMapActivity() {
        Intent intent = new Intent(getApplicationContext(), TableMapActivity.class);
        startActivity(intent);
    }

    /**
     * Unlike openTableMapActivity, this finishes the settings activity, so Back does not return
     * here from StandActivity.
     */
    private void openActivity(Class<?> aClass) {
        Intent intent = new Intent(getApplicationContext(), aClass);
        startActivity(intent);
        finish();
    }

    /**
     * Replaces the shared dataset with reprintable orders and pushes it to the adapter, so later
     * row clicks are read as OrderEntity rows.
     */
    private void refreshReprintOrderItemsDataset() throws Exception {
        mReprintDataset = dao.getReprintOrderItems();
        refreshReprintDataset();
    }

    private void refreshReprintBillsDataset() throws Exception {
        mReprintDataset = dao.getReprintBills();
        refreshReprintDataset();
    }

    /**
     * Passes the same list that the click listener reads by position, which keeps adapter rows and
     * mReprintDataset in step.
     */
    private void refreshReprintDataset() {
        mAdapterReprint.setDataset(mReprintDataset);
        mAdapterReprint.notifyDataSetChanged();
    }

    /**
     * Opens the DIALOG_REINSTALL dialog built in onCreateDialog; reinstall runs only when Yes is
     * pressed there.
     */
    private void handleButtonReinstall() {
        showDialog(DIALOG_REINSTALL);
    }

    /**
     * Stops the socket server first, then opens ClientLoginActivity forced open with the current
     * client name, password and device name; this activity is not finished.
     */
    private void reinstall() {
        App.stopSimpleSocketServer();

        Intent intent = new Intent(getApplicationContext(), ClientLoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("forceOpen", true);
        bundle.putString("clientName", App.getClientName());
        bundle.putString("clientPassword", App.getClientPassword());
        bundle.putString("deviceName", App.getDeviceName());
        intent.putExtras(bundle);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Builds only the reinstall warning; it cannot be dismissed by Back or outside taps, No just
     * closes it, and any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        String msg;
        switch (id) {
            case DIALOG_REINSTALL: {
                // The prompt and its alert text are joined with a newline into one message.
                msg = getResources().getString(R.string.reinstall_dialog_prompt) + "\n";
                msg += getResources().getString(R.string.reinstall_dialog_prompt_alert);
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(getResources().getString(R.string.warning))
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        reinstall();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                        )
                        .create();
            }
        }
        return null;
    }

    private void refreshLoggedUser() {
        mLoggedUser.setText(getLoggedUser());
    }

    private void handleShopAir() {
        mButtonTables.setText(SchemeHelper.getString(R.string.header_tables));
        mButtonStand.setText(SchemeHelper.getString(R.string.stand));
    }

    /**
     * Loads reprintable orders into the shared reprint list; a dao failure is logged, and the list
     * keeps its previous rows.
     */
    private View.OnClickListener mButtonReprintOrdersOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "mButtonReprintOrdersOnClickListener");
            try {
                refreshReprintOrderItemsDataset();
            } catch (Exception e) {
                crashlyticsLog(TAG, "mButtonReprintOrdersOnClickListener", e);
            }
        }
    };

    private View.OnClickListener mButtonReprintBillsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "mButtonReprintBillsOnClickListener");
            try {
                refreshReprintBillsDataset();
            } catch (Exception e) {
                crashlyticsLog(TAG, "mButtonReprintBillsOnClickListener", e);
            }
        }
    };

    /**
     * Each row click either confirms and deletes the row's reprint entry, or prints the row again,
     * and the entity type decides whether the order or the bill path is used.
     */
    private OnItemClickListener mReprintOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Log.d(TAG, "mOrderRowButtonMinusClick position: " + position);
            // Cast by position from the shared dataset, which works because the adapter holds that
            // same list; rows that are neither OrderEntity nor BillEntity fall through both
            // branches.
            final BaseEntity baseEntity = (BaseEntity) mReprintDataset.get(position);

            try {
                // The delete button is recognised by its "buttonDelete" view tag; a click on any
                // view without that tag is treated as a reprint.
                if (view.getTag() != null && view.getTag().equals("buttonDelete")) {
                    DialogHelper.showDialog(SettingsActivity.this, SchemeHelper.getString(R.string.waiter_tablet), getString(R.string.delete_reprint_config_msg), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                try {
                                    if (baseEntity instanceof OrderEntity) {
                                        dao.deleteReprintOrderItems((OrderEntity) baseEntity);
                                        // After deleting, the list of the same kind is reloaded,
                                        // so the screen keeps showing orders or bills as before.
                                        refreshReprintOrderItemsDataset();
                                    } else if (baseEntity instanceof BillEntity) {
                                        dao.deleteReprintBill((BillEntity) baseEntity);
                                        refreshReprintBillsDataset();
                                    }
                                } catch (Exception e) {
                                    App.handleException(TAG, "mReprintOnItemClickListener - delete", e);
                                }
                            }
                        }
                    });
                } else {
                    // Reads the stored radio button id, with the Epson button id as the default,
                    // and passes it to the print task as the printer type.
                    int printerType = getSession().getPref().getInt("printerType", R.id.radio_printer_type_epson);
                    if (baseEntity instanceof OrderEntity) {
                        new ReprintWtPrinterTask((OrderEntity) baseEntity, printerType).execute();
                    } else if (baseEntity instanceof BillEntity) {
                        new ReprintWtPrinterTask((BillEntity) baseEntity, printerType).execute();
                    }
                }
            } catch (Exception e) {
                crashlyticsLog(TAG, "mReprintOnItemClickListener", e);
            }

        }
    };

    private void handleDeleteReprint() {

    }

    /* ------------------------------------------------------------------------------------ */
    /* ---------------------------     PRIVATE METHODS END    ------------------------------- */
    /* ------------------------------------------------------------------------------------ */

    public enum LEFT_MENU {GENERAL, DEVICES, PRINTERS}

    /* ------------------------------------------------------------------------------------ */
    /* ---------------------------     ASYNC TASKS START       ------------------------------ */
    /* ------------------------------------------------------------------------------------ */

    private class TestDeviceIpTask extends AsyncTask<String, Integer, Void> {

        ProgressDialog progressDialog;
        /**
         * Starts as the "not ok" text, so any exception during the connect leaves the result as
         * not available.
         */
        String msg = App.getContext().getString(R.string.not_ok);
        String ip = "";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An indeterminate progress dialog stays up until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(SettingsActivity.this,
                    getResources().getString(R.string.please_wait),
                    getString(R.string.loading), true);
        }

        /**
         * Only the first parameter is used, as the host to connect to on
         * SimpleSocketServer.SERVERPORT.
         */
        @Override
        protected Void doInBackground(String... params) {
            try {

                // The device's socket server port is probed; a connect that succeeds flips msg to
                // "ok", any exception leaves it at "not ok".
                Socket socket = new Socket(params[0], SimpleSocketServer.SERVERPORT);

                msg = App.getContext().getString(R.string.ok);
                socket.close();
            } catch (UnknownHostException e) {
                App.crashlyticsLog(TAG, "CommunicationThread.run()", e);
            } catch (IOException e) {
                App.crashlyticsLog(TAG, "CommunicationThread.run()", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // The background step stored the ok text from App.getContext(), and here it is
            // compared with the same resource read from the activity; a match means the connect
            // succeeded.
            if (msg.equals(getString(R.string.ok))) {
                msg = getString(R.string.device_available);
            } else {
                msg = getString(R.string.device_not_available);
            }
            DialogHelper.showDialog(SettingsActivity.this, SchemeHelper.getString(R.string.waiter_tablet), msg, getString(R.string.ok), null);
        }
    }

    /**
     * Logs the restart, stops the sync and ping services, clears the network error log, restarts
     * Wi-Fi, then waits, and finally opens the login screen.
     */
    private class RestartHandler extends AsyncTask<Void, Integer, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(SettingsActivity.this,
                    getResources().getString(R.string.please_wait),
                    getString(R.string.loading), true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Steps run in this order; an exception at any step skips the steps after it, yet
                // onPostExecute still runs because doInBackground returns null either way.
                dao.writeLog(Const.LOG_TYPES.INFO.toString(), "Network restart", getUser_2().getId());
                App.stopSyncService();
                App.stopPing();
                dao.deleteNetworkErrorLog();
                restartWifi();
                // Holds the progress dialog for 6000 ms after the Wi-Fi restart call before
                // onPostExecute opens the login activity.
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                crashlyticsLog(TAG, "handleButtonRestart", e);
            } catch (Exception e) {
                crashlyticsLog(TAG, "handleButtonRestart", e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Runs after every restart attempt, whether or not the background steps threw.
            openLoginActivity();
        }


    }

    /**
     * Saves the general pane preferences and, when the device name is set and differs from the
     * stored one, validates it remotely before storing it.
     */
    private class SaveDeviceTask extends AsyncTask<Void, Integer, Void> {
        ProgressDialog progressDialog;
        String deviceNameToSave;
        /**
         * Result code read on the UI thread: 1 means saved or unchanged; -1, the initial value,
         * covers an empty name and any exception; any other value comes from the server reply.
         */
        int success = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            deviceNameToSave = mDeviceNameValue.getText().toString();
            progressDialog = ProgressDialog.show(SettingsActivity.this,
                    getResources().getString(R.string.please_wait), "", true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Stores the checked radio button id as "singleMultiUser", which is -1 when no
                // mode is checked; initGeneralView reads it back as a view id.
                int id = mRadioMode.getCheckedRadioButtonId();
                getSession().addSimpleValue("singleMultiUser", id);
                getSession().addSimpleValue("multiClientMode", mMultiClientMode.isChecked());
                // setSyncMaxDelay runs only when multi-client mode is checked; unchecking the box
                // calls nothing here.
                if (mMultiClientMode.isChecked()) {
                    setSyncMaxDelay();
                }
                getSession().addSimpleValue("workingOnline", mWorkingOnline.isChecked());
                getSession().addSimpleValue("showVatGroups", mShowVatGroups.isChecked());

                // Applies the working-online choice to App at once, in addition to storing it in
                // the session.
                App.setWorkingOnline(mWorkingOnline.isChecked());


                // data for json
                String deviceName = mDeviceNameValue.getText().toString();
                // With an empty name no device data is saved and success stays -1, so the "already
                // in use" alert is shown although the preferences above were saved.
                if (Util.isSet(deviceName)) {
                    String deviceNameFromDao = dao.getDeviceName(getDeviceId_2());
                    // An unchanged name counts as success without any network call; for example, a
                    // stored "Tablet 1" and a typed "Tablet 1" give success 1.
                    if (Util.isSet(deviceNameFromDao) && deviceName.equals(deviceNameFromDao)) {
                        success = 1;
                    } else if (Util.isSet(deviceName)) {
                        ApiHelper apiHelper = new ApiHelper();
                        String link = "http://v3.api.example/" + App.getClientName() + "/send";
                        JSONObject jObj = apiHelper.validateDeviceName(link, deviceName);
                        // A null reply leaves success at -1; only success 1 from the server stores
                        // the device, its name and the current IP.
                        if (jObj != null) {
                            // getString throws JSONException when the reply has no success key;
                            // the catch below then resets success to -1.
                            success = Util.toInt(jObj.getString(ApiHelper.JSON_TAGS.SUCCESS.toString()));
                            if (success == 1) {
                                dao.saveDevice(getDeviceId_2(), deviceName, Util.getIpAddress());
                                setDeviceName(deviceName);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                success = -1;
                crashlyticsLog(TAG, "handleButtonSaveSettings", e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any result other than 1, including the -1 from an empty name or an
                    // exception, shows the "device name already in use" alert.
                    if (success == 1) {
                        ToastUtils.show(getResources().getString(R.string.successful_save));
                    } else {
                        ToastUtils.showAlert(getResources().getString(R.string.device_name_already_in_use));
                    }
                }
            });


        }
    }

    /**
     * Checks internet access off the main thread; isOnline() runs in the background step and the
     * label is set in onPostExecute.
     */
    private class InternetAccessHandler extends AsyncTask<Void, Integer, Void> {

        private boolean online;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the old result so the label stays blank while the check runs.
            mInternetAccessValue.setText("");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Written on the background thread and read in onPostExecute; AsyncTask makes this
            // value visible to onPostExecute.
            online = isOnline();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (online) {
                mInternetAccessValue.setText(getResources().getString(R.string.avaible));
            } else {
                mInternetAccessValue.setText(getResources().getString(R.string.not_avaible));
            }
        }
    }

    /**
     * Wraps WtPrinterTask with a progress dialog and, after printing, reloads the reprint list of
     * the matching kind or reports an error.
     */
    private class ReprintWtPrinterTask extends WtPrinterTask {

        ProgressDialog progressDialog;

        /**
         * Each constructor passes one entity and the stored printer-type radio id to
         * WtPrinterTask.
         */
        public ReprintWtPrinterTask(OrderEntity orderEntity, int printerType) {
            super(orderEntity, printerType);
        }

        public ReprintWtPrinterTask(BillEntity billEntity, int printerType) {
            super(billEntity, printerType);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(SettingsActivity.this,
                    getResources().getString(R.string.please_wait),
                    getString(R.string.loading), true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return super.doInBackground(voids);
        }

        /**
         * super.onPostExecute runs first, so mHasError, mOrderEntity and mBillEntity are read
         * after the base task has finished its own completion work.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // On success, the list shown is reloaded from mOrderEntity or mBillEntity,
                // whichever is non-null, with orders checked first.
                if (!mHasError) {
                    if (mOrderEntity != null) {
                        refreshReprintOrderItemsDataset();
                    } else if (mBillEntity != null) {
                        refreshReprintBillsDataset();
                    }
                } else {
                    DialogHelper.showDialog(SettingsActivity.this, getString(R.string.reprint_error));
                    // After the error dialog is shown, App's list of printers that could not be
                    // reached is emptied.
                    App.getNotReachablePrinters().clear();
                }
            } catch (Exception e) {
                App.handleException(TAG, "ReprintWtPrinterTask", e);
            }
            // Placed after the try/catch, so the dialog is dismissed even when the reload or the
            // error handling inside the try throws.
            progressDialog.dismiss();
        }
    }

}
