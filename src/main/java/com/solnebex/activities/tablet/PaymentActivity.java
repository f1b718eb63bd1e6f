/*
 * Drives the tablet payment screen for the order in App.getSelectedOrder(). It lists the order
 * rows and totals them, with optional automatic service charge and discounts, then settles them
 * through a keypad. onResume builds everything in a fixed order. Changes to rows, discounts or
 * bills end in refreshScreen or refreshCalculatedValues, which rebuild the row list from
 * mOrderRowDatasetSupplier and recompute totals, VAT groups and the display. The screen runs in
 * one of several modes kept in flags (billings split, item discount, whole-order discount), and
 * validateFunctionActivity refuses to start one while another is on. Paying writes through dao in
 * one transaction: a new bill for the whole order when mBillEntity is null, or an update of a
 * split bill, followed by printing, a QR dialog or a return to the table map.
 */
package com.solnebex.activities.tablet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.activities.RegularGuestAuthActivity;
import com.solnebex.adapter.ButtonAdapter;
import com.solnebex.adapter.KeypadAdapter;
import com.solnebex.adapter.OrderRowAdapter;
import com.solnebex.adapter.VatGroupAdapter;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.BillOpenEntity;
import com.solnebex.entity.BillPaymentsEntity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.ItemEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.KeypadButton;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.PAYMENT_TYPE;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;
import com.solnebex.entity.QrCodePrintEntity;
import com.solnebex.entity.UserEntity;
import com.solnebex.entity.VatGroupRowEntity;
import com.solnebex.interfaces.ActivityInterface;
import com.solnebex.interfaces.OnItemClickListener;
import com.solnebex.util.DialogHelper;
import com.solnebex.util.PriceFormatter;
import com.solnebex.util.QRCodeHelper;
import com.solnebex.util.SchemeHelper;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;
import com.solnebex.util.VatHelper;
import com.solnebex.util.WtMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PaymentActivity extends FrameworkActivity implements ActivityInterface {
    private static final String TAG = "PaymentActivity";
    @BindView(R.id.tvLoggedUser)
    protected TextView mLoggedUser;
    @BindView(R.id.activity_order_taker_button_menu)
    Button mButtonMenu;
    @BindView(R.id.activity_order_taker_button_goods)
    Button mButtonGoods;
    @BindView(R.id.activity_order_taker_button_tables)
    Button mButtonTables;
    @BindView(R.id.activity_order_taker_button_save_order)
    Button mButtonSaveOrder;
    @BindView(R.id.activity_order_taker_button_pay)
    Button mButtonPay;
    @BindView(R.id.activity_order_taker_order_id)
    TextView mOrderId;
    @BindView(R.id.activity_order_taker_order_name)
    TextView mOrderName;
    @BindView(R.id.activity_order_taker_order_row)
    RecyclerView mOrderRow;
    private RecyclerView.LayoutManager mOrderRowLayoutManager;
    private OrderRowAdapter mOrderRowAdapter;
    /**
     * Source list for the rows on screen: the whole order's items when mBillEntity is null,
     * otherwise the current bill's items. It is converted into the adapter's dataset on every
     * refresh, so reassigning it only shows once refreshScreen or refreshCalculatedValues runs.
     */
    private List<ItemRowEntity> mOrderRowDatasetSupplier;
    @BindView(R.id.mVatGroup)
    RecyclerView mVatGroup;
    private RecyclerView.LayoutManager mVatGroupLayoutManager;
    private VatGroupAdapter mVatGroupAdapter;
    @BindView(R.id.mBillingsButtonRow)
    RecyclerView mBillingsButtonRow;
    private RecyclerView.LayoutManager mBillingsLayoutManager;
    private ButtonAdapter mBillingsButtonRowAdapter;
    @BindView(R.id.mDisplayInput)
    protected TextView mDisplayInput;
    @BindView(R.id.activity_order_taker_order_amount)
    TextView mOrderAmount;
    @BindView(R.id.activity_order_taker_billings_amount)
    TextView mBillingsAmount;
    @BindView(R.id.activity_order_taker_billings_currency)
    TextView mBillingsCurrency;
    /**
     * Bill currently being paid. null means the whole order is paid as a new bill built by
     * getBillEntityToSave. A non-null value comes from a billings button or a finished split, and
     * it makes discounts, VAT groups, printing and handlePay work on its items instead of the
     * order's.
     */
    private BillEntity mBillEntity;
    /**
     * Rows moved out of the order by the minus button while billings mode is on. The list is
     * created fresh when the mode starts and saved as a separate bill when the mode ends.
     */
    private List<ItemRowEntity> mBillingsItems;
    private boolean mBillingsActive;
    /**
     * Totals recomputed by refreshOrderAmount. dOrderAmount feeds the display, the split payment
     * panel and the paid-amount check. dBillingsAmount sums each row's billing-item price and
     * stays null until the first refresh, which isBillingsAmountVisible treats as hidden.
     */
    private Double dBillingsAmount;
    private Double dOrderAmount;
    private boolean mItemDiscountActive;
    /**
     * Set by the first digit typed after an enter or a keypad reset, so that digit clears the
     * prefilled amount instead of appending to it.
     */
    private boolean mDisplayCleared;
    private boolean mDiscountActive;
    /**
     * Whole-order discount percent in effect. A non-zero value blocks further manual and per-item
     * discounts, whether it was set by initFixDiscount from the guest or staff member or by
     * applyDiscount. payBill puts it back to 0 when a payment does not finish the order.
     */
    private int mDiscountAmount = 0;
    protected boolean mShowDiscountableWarningMsg;
    boolean mBillFinished;
    /**
     * Payment type id sent with the bill. setDisplayInputValue and getFormattedPaidAmount use the
     * rounded price format only when it equals PAYMENT_TYPE.KP.
     */
    private int mPaymentTypeId;
    @BindView(R.id.mKeypadGrid)
    GridView mKeypadGrid;
    protected KeypadAdapter mKeypadAdapter;
    private GuestEntity mRegularGuest;
    Bitmap mQrCodeBitmap;
    /**
     * Service charge value last computed, either by VatHelper in refreshOrderAmount or from the
     * bill rows in the billings handlers. It is copied into the bill before saving or printing.
     */
    private Double mAutoServiceChargeAmount;
    /**
     * State of the service charge key. It starts from the print settings and is toggled on the
     * keypad, and together with the order's open type it decides isAutoServiceChargeEnable.
     */
    private boolean mServiceChargeActive;
    /**
     * When true, items use getVatTogo instead of getVat for the VAT groups and for splitting the
     * service charge by rate, and bills are marked togo Y.
     */
    private boolean vatTogoEnable;
    @BindView(R.id.overPaymentLayout)
    protected LinearLayout mOverPaymentLayout;
    @BindView(R.id.keypadLayout)
    RelativeLayout keypadLayout;
    @BindView(R.id.billPaymentsDialog)
    LinearLayout billPaymentsDialog;
    protected TextView billAmountValue;
    protected TextView overPaymentValue;
    protected TextView remainingAmountValue;
    protected EditText transferInput;
    protected EditText euroInFtInput;
    protected EditText szepkartyaInput;
    protected EditText cashInput;
    protected EditText bankCardInput;
    protected EditText otherInput;
    protected TextView transferLabel;
    protected TextView cashLabel;
    protected TextView euroInFtLabel;
    protected TextView szepkartyaLabel;
    protected TextView bankCardLabel;
    protected TextView otherLabel;
    protected Button buttonSave;
    protected Button buttonCancel;
    /**
     * Text of the main-bill button, taken from R.string.sum. A billings button whose text contains
     * it returns the view to the whole order.
     */
    String mainBillText;
    /**
     * Split payment figures from calculateRemainingAmountValue: the amount still owed (never below
     * 0), the surplus above dOrderAmount, and the sum entered in all fields.
     */
    private Double dBillPaymentsRemainingAmount;
    private Double dBillPaymentsOverPaymentAmount;
    private Double dBillPaymentsPayAmount;

    /**
     * Handles a tap on a row name. In billings mode it toggles which single row shows its move
     * buttons, where -1 means none. In item discount mode it toggles the row's position in the
     * adapter's selection list. remove gets Integer.valueOf, so List.remove(Object) deletes that
     * position value rather than the element at that index.
     */
    private OnItemClickListener mOrderRowItemNameOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View itemView, int position) {
            Log.d(TAG, "itemNameClick position: " + position);
            if (mBillingsActive) {
                mOrderRowAdapter.setVisibleButtonRow((mOrderRowAdapter.getVisibleButtonRow() == position) ? -1 : position);
                mOrderRowAdapter.notifyDataSetChanged();
            } else if (mItemDiscountActive) {
                if (mOrderRowAdapter.getItemDiscountSelectedArrayButtonRow().contains(position)) {
                    mOrderRowAdapter.getItemDiscountSelectedArrayButtonRow().remove(Integer.valueOf(position));
                } else {
                    mOrderRowAdapter.getItemDiscountSelectedArrayButtonRow().add(position);
                }
                mOrderRowAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * The minus and plus buttons move a row between the order and the billings list;
     * modifyBillItems changes the quantities.
     */
    private OnItemClickListener mOrderRowButtonMinusOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View itemView, int position) {
            Log.d(TAG, "mOrderRowButtonMinusClick position: " + position);
            modifyBillItems(position, true);
        }
    };
    private OnItemClickListener mOrderRowButtonPlusOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View itemView, int position) {
            Log.d(TAG, "mOrderRowButtonPlusClick position: " + position);
            modifyBillItems(position, false);
        }
    };
    private OnItemClickListener mOrderRowButtonCommentOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View itemView, int position) {
            Log.d(TAG, "mOrderRowButtonCommentClick: " + position);
            showDialog(DIALOG_ADD_COMMENT);
        }
    };
    private View.OnLongClickListener mBillingsOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    };
    /**
     * Switches which bill is shown. The main-bill button clears mBillEntity and shows the whole
     * order. Any other button loads the bill named in its tag and gives it the current order name,
     * open type, take-away flag and service charge state. An exception is logged and skips
     * refreshScreen, but assignments made before it stay.
     */
    private View.OnClickListener mBillingsOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d(TAG, "billings buttonrow onclick");
            if (v instanceof Button) {
                try {
                    if (((Button) v).getText().toString().contains(mainBillText)) {
                        mBillEntity = null;
                        mOrderRowDatasetSupplier = App.getSelectedOrder().getOrderItems();
                        addAutoServiceChargeItem(mOrderRowDatasetSupplier);
                    } else {
                        // The button tag is expected to hold three '@'-separated fields; the
                        // second is parsed as the bill id and the third is the device id. A tag
                        // with any other field count is ignored, and a non-numeric second field
                        // throws NumberFormatException, which the outer catch logs.
                        String[] tagStringRaw = v.getTag().toString().split("@");
                        if (tagStringRaw != null && tagStringRaw.length == 3) {
                            Integer billId = Integer.parseInt(tagStringRaw[1]);
                            String deviceId = tagStringRaw[2];
                            OrderOpenEntity billOpenEntity = (new BillOpenEntity(billId, deviceId));
                            billOpenEntity.setOrderId(App.getSelectedOrder().getId());
                            billOpenEntity.setOrderDeviceId(App.getSelectedOrder().getDeviceId());
                            List<BillEntity> billEntityList = dao.getBillEntities(billOpenEntity);
                            // The bill is loaded only when the query returns exactly two entries,
                            // and then the second entry is used. Any other count leaves
                            // mBillEntity and the row list unchanged, though refreshScreen still
                            // runs. mDiscountAmount is reset so this bill can take its own
                            // discount.
                            if (billEntityList.size() == 2) {
                                mDiscountAmount = 0;
                                mBillEntity = billEntityList.get(1);
                                mBillEntity.setBillName(App.getSelectedOrder().getOrderName());
                                mBillEntity.setOpenTypeId(App.getSelectedOrder().getOpenType());
                                mBillEntity.setTogo(vatTogoEnable ? "Y" : "N");
                                mBillEntity.setServiceChargeActive(mServiceChargeActive);
                                mOrderRowDatasetSupplier = mBillEntity.getBillItems();
                                addAutoServiceChargeItem(mOrderRowDatasetSupplier);
                                // Recomputes the service charge from this bill's rows. The prices
                                // of all rows that are not service charge are summed and
                                // multiplied by the service charge row's priceOut as a percent:
                                // rows of 1000 and 2000 with priceOut 10 give 3000 * 0.10 = 300.
                                // With several service charge rows the last one wins. With none,
                                // the previous mAutoServiceChargeAmount is kept.
                                if (App.getAutoServiceChargeItemEntity() != null) {
                                    Double value = 0.0;
                                    for (ItemRowEntity billItem : mBillEntity.getBillItems()) {
                                        if (billItem.getItem().getQuantityId() != QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                                            value += billItem.getPrice();
                                        }
                                    }
                                    for (ItemRowEntity serviceChargeBillItem : mBillEntity.getBillItems()) {
                                        if (serviceChargeBillItem.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                                            mAutoServiceChargeAmount = value * (serviceChargeBillItem.getItem().getPriceOut() / 100.0);
                                        }
                                    }
                                    mBillEntity.setAutoServiceChargePrice(mAutoServiceChargeAmount);
                                }
                            }
                        }
                    }
                    refreshScreen();
                } catch (Exception e) {
                    crashlyticsLog(TAG, "mBillingsOnClickListener", e);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_layout);
        // Pans the window instead of resizing it and keeps the soft keyboard hidden on entry,
        // because amounts are typed on the keypad grid.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ButterKnife.bind(this);
        mainBillText = getString(R.string.sum);
        // If reading the print settings fails, the exception is handled and service charge stays
        // at its default of false.
        try {
            mServiceChargeActive = App.getPrintEntity().isAutoAddServiceCharge();
        } catch (Exception e) {
            handleException(TAG, "onCreate", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything needs a selected order with an open type. Without one, the user can only
        // acknowledge the error dialog, which leads to the table map.
        if (App.getSelectedOrder() != null && Util.isSet(App.getSelectedOrder().getOpenType())) {
            // Order matters here. The fixed discount is written into the rows before any totals
            // are computed, and the bill list is loaded before the billings buttons read it.
            // initKeypad sets the payment type and a zero display before initOrderDetail replaces
            // the display with the order total.
            try {
                handleShopAir();
                initFixDiscount();
                initBillEntity();
                initKeypad();
                initOrderDetail();
                initBillingsButtonRow();
                checkSync();
                initHeader();
                initHeaderButtons();
            } catch (Exception e) {
                handleException(TAG, "onCreate", e);
            }
        } else {
            DialogHelper.showDialog(PaymentActivity.this, getResources().getString(R.string.houston_we_got_a_problem), getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    openTableMapActivity();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // NFC intents are acted on only while whole-order discount mode is on; at other times the
        // intent is ignored. For users without BOSS or SUPER_ADMIN rights, dialog 8 is dismissed
        // first.
        String action = intent.getAction();
        if (mDiscountActive) {
            if (getUser_2().getRightId() != UserEntity.USER_RIGHTS.BOSS.ordinal() && getUser_2().getRightId() != UserEntity.USER_RIGHTS.SUPER_ADMIN.ordinal()) {
                dismissDialog(8);
            }
            Tag mytag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The id of a discovered tag is turned into a card serial, and the guest with that
            // card is looked up. Its discount is then put in the display and confirmed as if
            // typed. Failures only print a stack trace. Other NFC actions show an error toast.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                try {
                    String cardUid = Util.bytesToGarconSerial(mytag.getId());
                    applyNfcDiscount(cardUid);
                    Log.d("[ReadCardTools]", "Serial Number: " + cardUid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtils.showAlert("ERROR");
            }
        }
    }

    /**
     * Takes a standing discount percent from the order's guest (ASSIGN_TO_GUEST, UNPAID_BILLS) or
     * staff member (STAFF_BILL). It writes that percent into each discountable order row that has
     * no discount yet; rows that already carry one keep it. Because this runs on every
     * refreshScreen, rows added later also receive it, and the non-zero mDiscountAmount makes
     * applyDiscount refuse a manual discount.
     */
    private void initFixDiscount() {
        if (App.getSelectedOrder().getOpenType() == OPEN_TYPE.ASSIGN_TO_GUEST.ordinal() || App.getSelectedOrder().getOpenType() == OPEN_TYPE.UNPAID_BILLS.ordinal()) {
            if (Util.isSet(App.getSelectedOrder().getGuest().getDiscount()))
                mDiscountAmount = App.getSelectedOrder().getGuest().getDiscount();
        } else if (App.getSelectedOrder().getOpenType() == OPEN_TYPE.STAFF_BILL.ordinal()) {
            if (Util.isSet(App.getSelectedOrder().getStaff().getDiscount()))
                mDiscountAmount = App.getSelectedOrder().getStaff().getDiscount();
        }
        if (Util.isSet(mDiscountAmount) && mDiscountAmount > 0) {
            for (ItemRowEntity itemRow : App.getSelectedOrder().getOrderItems()) {
                if (itemRow.isDiscountable() && itemRow.getDiscount() <= 0) {
                    itemRow.setDiscount(mDiscountAmount);
                }
            }
        }
    }

    /**
     * Reloads the open order's bill list into App. The billings button row reads it from there, so
     * this must run before refreshBillingsButtonRow.
     */
    private void initBillEntity() throws Exception {
        App.setBillEntityList(dao.getBillEntities(App.getOrderOpenEntity()));
    }

    /**
     * Hides the menu, save and pay buttons because this screen only takes payment, and hides
     * tables for FAST_SELL orders. Goods is centred and tables is placed to its right.
     */
    public void initHeaderButtons() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mButtonGoods.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mButtonMenu.setVisibility(View.GONE);
        mButtonSaveOrder.setVisibility(View.GONE);
        mButtonPay.setVisibility(View.GONE);
        if (App.getSelectedOrder().getOpenType() == OPEN_TYPE.FAST_SELL.ordinal()) {
            mButtonTables.setVisibility(View.GONE);
        } else {
            mButtonTables.setVisibility(View.VISIBLE);
            mButtonTables.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleButtonTablesClick();
                }
            });
        }
        mButtonGoods.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleButtonGoodsClick();
            }
        });
        mButtonGoods.setLayoutParams(params);
        RelativeLayout.LayoutParams tablesBtnParams = (RelativeLayout.LayoutParams) mButtonTables.getLayoutParams();
        tablesBtnParams.addRule(RelativeLayout.RIGHT_OF, mButtonGoods.getId());
    }

    /**
     * Sets up the row list on each resume. It fills the header texts, a vertical layout, and the
     * adapter in payment view with its click listeners. It then uses the order's items as the
     * source, adding the service charge row when it applies, and ends with a full recalculation.
     */
    private void initOrderDetail() {
        mOrderName.setText(App.getSelectedOrder().getOrderName());
        if (Util.isSet(App.getSelectedOrder().getId())) {
            mOrderId.setText("#" + App.getSelectedOrder().getId());
        } else {
            mOrderId.setText(null);
        }
        mBillingsAmount.setVisibility(isBillingsAmountVisible());
        mBillingsCurrency.setVisibility(isBillingsAmountVisible());
        mOrderRow.setHasFixedSize(true);
        mOrderRowLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mOrderRow.setLayoutManager(mOrderRowLayoutManager);
        mOrderRowAdapter = new OrderRowAdapter(getApplicationContext());
        mOrderRowAdapter.setItemNameOnClickListener(mOrderRowItemNameOnItemClickListener);
        mOrderRowAdapter.setButtonMinusOnClickListener(mOrderRowButtonMinusOnItemClickListener);
        mOrderRowAdapter.setButtonPlusOnClickListener(mOrderRowButtonPlusOnItemClickListener);
        mOrderRowAdapter.setCommentButtonVisible(false);
        mOrderRowAdapter.setPaymentView(true);
        mOrderRowDatasetSupplier = App.getSelectedOrder().getOrderItems();
        addAutoServiceChargeItem(App.getSelectedOrder().getOrderItems());
        refreshCalculatedValues();
    }

    /**
     * Rebuilds the row dataset, re-attaches the adapter, and recomputes totals and VAT groups.
     * Unlike refreshScreen, it neither reapplies the fixed discount nor refreshes the billings
     * buttons.
     */
    private void refreshCalculatedValues() {
        setOrderRowAdapterDataset();
        mOrderRow.setAdapter(mOrderRowAdapter);
        refreshOrderAmount();
        showVatGroups();
    }

    /**
     * Positions reported by the row click listeners index this converted list, not
     * mOrderRowDatasetSupplier, so the handlers look rows up through the adapter.
     */
    private void setOrderRowAdapterDataset() {
        mOrderRowAdapter.setDataset(Util.cumulateListItems(mOrderRowDatasetSupplier));
    }

    /**
     * Standard refresh after a change to rows, discounts or bills. The fixed discount goes first
     * so totals include it. The dataset is rebuilt before refreshOrderAmount because that method
     * sums the adapter's dataset.
     */
    private void refreshScreen() {
        initFixDiscount();
        refreshOrderRowAdapter();
        refreshOrderAmount();
        refreshBillingsButtonRow();
        showVatGroups();
    }

    private void refreshOrderRowAdapter() {
        setOrderRowAdapterDataset();
        mOrderRowAdapter.notifyDataSetChanged();
    }

    /**
     * Sums the adapter's current rows, skipping auto service charge rows: price goes into
     * dOrderAmount and billing-item price into dBillingsAmount. When service charge is enabled,
     * VatHelper computes the charge for the current bill, or for a bill built from the whole
     * order, and it is added. Rows of 1000 and 2000 with a charge of 300 give dOrderAmount 3300.
     * The method ends by resetting the display to dOrderAmount, replacing any amount typed
     * earlier.
     */
    private void refreshOrderAmount() {
        dOrderAmount = 0.0;
        dBillingsAmount = 0.0;
        Double dServiceChargeAmount = 0.0;
        boolean isAutoServiceChargeEnable = isAutoServiceChargeEnable();
        for (ItemRowEntity itemRowEntity : mOrderRowAdapter.getDataset()) {
            if (!App.isAutoServiceChargeItem(itemRowEntity.getItemId())) {
                if (isAutoServiceChargeEnable && itemRowEntity.isServiceChargeYn()) {
                    dServiceChargeAmount += itemRowEntity.getPrice();
                }
                dOrderAmount += itemRowEntity.getPrice();
                dBillingsAmount += itemRowEntity.getBillingItemPrice();
                Log.d("BILLINGS", "dBillingsAmount: " + dBillingsAmount);
            }
        }
        if (isAutoServiceChargeEnable && App.getAutoServiceChargeItemEntityList() != null) {
            VatHelper.getVatWrapper(getBillEntityToSave(), TAG);
            mAutoServiceChargeAmount = VatHelper.getServiceChargeBaseValue((mBillEntity != null) ? mBillEntity : getBillEntityToSave(), TAG);
            dOrderAmount += mAutoServiceChargeAmount;
            mOrderRowAdapter.setAutoServiceChargePrice(mAutoServiceChargeAmount);
            App.getSelectedOrder().setAutoServiceCharge(mAutoServiceChargeAmount);
        }
        // Stored on the order because handleBillingsButton uses it as the amount of the split bill
        // it saves.
        App.getSelectedOrder().setBillingsAmount(dBillingsAmount);
        mOrderAmount.setText(PriceFormatter.getIntegerPrice(dOrderAmount));
        mBillingsAmount.setText(PriceFormatter.getIntegerPrice(dBillingsAmount));
        mBillingsAmount.setVisibility(isBillingsAmountVisible());
        mBillingsCurrency.setVisibility(isBillingsAmountVisible());
        setDisplayInputValue(dOrderAmount);
    }

    /**
     * Charge on one amount at the auto service charge item's priceOut percent; 2000 at priceOut 12
     * gives 240.
     */
    private Double getAutoServiceChargeAmount(Double dOrderAmount) {
        return dOrderAmount * (App.getAutoServiceChargeItemEntity().getPriceOut() / 100.0);
    }

    /**
     * Builds the horizontal row of bill buttons from App's bill list. Each button's click goes to
     * mBillingsOnClickListener, and the adapter also gets the current service charge state.
     */
    private void initBillingsButtonRow() {
        mBillingsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mBillingsButtonRow.setLayoutManager(mBillingsLayoutManager);
        mBillingsButtonRowAdapter = new ButtonAdapter(getApplicationContext());
        mBillingsButtonRowAdapter.setServiceChargeActive(mServiceChargeActive);
        mBillingsButtonRowAdapter.setOnClickListener(mBillingsOnClickListener);
        mBillingsButtonRowAdapter.setOnLongClickListener(mBillingsOnLongClickListener);
        mBillingsButtonRowAdapter.setDataset(App.getBillEntityList());
        mBillingsButtonRow.setAdapter(mBillingsButtonRowAdapter);
    }

    private void refreshBillingsButtonRow() {
        mBillingsButtonRowAdapter.setDataset(App.getBillEntityList());
        mBillingsButtonRowAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the keypad to its start state. The payment type becomes the ordinal of
     * KeypadButton.CASH, the keypad is shown and the split payment panel hidden, split payments
     * are cleared and the display shows 0. The NFC flag records whether a default NFC adapter
     * exists.
     */
    public void initKeypad() {
        mPaymentTypeId = KeypadButton.CASH.ordinal();
        keypadLayout.setVisibility(View.VISIBLE);
        billPaymentsDialog.setVisibility(View.GONE);
        App.getBillPaymentsEntityList().clear();
        setDisplayInputValue(Double.valueOf(0));
        mKeypadAdapter = new KeypadAdapter();
        mKeypadGrid.setAdapter(mKeypadAdapter);
        mKeypadAdapter.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKeypadButtonClick((Button) v);
            }
        });
        NfcManager manager = (NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        mKeypadAdapter.setNfcAvaible(adapter != null);
        mDisplayCleared = false;
    }

    /**
     * Moves one row between the order and the pending billings list. Minus (isBackTransfer) moves
     * the row from the order into mBillingsItems. If its quantity is above 0, a MERLEGES row moves
     * its whole quantity into billing quantity and any other row adds 1. Plus does the reverse: a
     * MERLEGES row gets its billing quantity back as quantity, and other rows lose 1. Rows are
     * matched with indexOf, so ItemRowEntity equals decides the match. A row that is not found
     * makes remove throw, which is logged and skips the refresh.
     */
    private void modifyBillItems(int position, boolean isBackTransfer) {
        try {
            ItemRowEntity itemRowEntity = mOrderRowAdapter.getDataset().get(position);
            int indexOfOrderItems = App.getSelectedOrder().getOrderItems().indexOf(itemRowEntity);
            if (isBackTransfer) {
                if (itemRowEntity.getQuantity() > 0) {
                    if (itemRowEntity.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.MERLEGES.getId()) {
                        itemRowEntity.setBillingQuantity(itemRowEntity.getQuantity());

                    } else {
                        itemRowEntity.setBillingQuantity(itemRowEntity.getBillingQuantity() + 1);
                    }
                }
                ItemRowEntity oItemRowEntity = App.getSelectedOrder().getOrderItems().remove(indexOfOrderItems);
                mBillingsItems.add(oItemRowEntity);
            } else {
                if (itemRowEntity.getBillingQuantity() > 0) {
                    if (itemRowEntity.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.MERLEGES.getId()) {

                        itemRowEntity.setQuantity(itemRowEntity.getBillingQuantity());
                        itemRowEntity.setBillingQuantity(0);
                    } else {
                        itemRowEntity.setBillingQuantity(itemRowEntity.getBillingQuantity() - 1);
                    }
                }
                int indexOfBillings = mBillingsItems.indexOf(itemRowEntity);
                ItemRowEntity oItemRowEntity = mBillingsItems.remove(indexOfBillings);
                App.getSelectedOrder().getOrderItems().add(oItemRowEntity);

            }
            // The adapter's current dataset becomes the source, so the refresh redraws what the
            // user sees.
            mOrderRowDatasetSupplier = OrderRowAdapter.getDataset();
            refreshScreen();
        } catch (Exception e) {
            crashlyticsLog(TAG, "modifyBillItems", e);
        }
    }

    private int getIndexOfOrderItems(int position) {
        int indexOfOrderItems = -1;
        ItemRowEntity itemRowEntity = mOrderRowAdapter.getDataset().get(position);
        if (itemRowEntity != null) {
            indexOfOrderItems = App.getSelectedOrder().getOrderItems().indexOf(itemRowEntity);
        }
        return indexOfOrderItems;
    }


    /**
     * True only when the single pending row equals the row mapped from the auto service charge
     * item. A split holding nothing but the service charge is then not saved.
     */
    private boolean billingsItemsContainsOnyAutoServiceChargeItem() {
        return (App.getAutoServiceChargeItemEntity() != null && mBillingsItems.size() == 1 && mBillingsItems.contains(WtMapper.getOrderItemEntity(App.getAutoServiceChargeItemEntity())));
    }

    /**
     * The first press starts billings mode with an empty pending list. The second press runs one
     * dao transaction: unless the pending rows are empty or only the service charge, it saves them
     * as a separate bill marked billings Y, using the order's billings amount. It then loads the
     * order's latest bill the way the billings buttons do, refreshes the bill list and the screen,
     * and commits. A failure skips setTransactionSuccessful before endTransaction and is logged.
     */
    protected void handleBillingsButton() {
        try {
            if (!mBillingsActive) {
                mBillingsItems = new ArrayList<>();
                mBillingsActive = true;
                mKeypadAdapter.setBillingsActive(mBillingsActive);
            } else {
                try {
                    dao.beginTransaction();
                    if (mBillingsItems.size() > 0 && !billingsItemsContainsOnyAutoServiceChargeItem()) {
                        BillEntity bbillEntity = getBillEntity();
                        bbillEntity.setBillAmount(App.getSelectedOrder().getBillingsAmount());
                        bbillEntity.setBillItems(mBillingsItems);
                        bbillEntity.setBillings("Y");
                        bbillEntity.setPaymentTypeId(mPaymentTypeId);
                        bbillEntity.setOrderId(App.getSelectedOrder().getId());
                        bbillEntity.setOpenTypeId(App.getSelectedOrder().getOpenType());
                        bbillEntity.setServiceChargeActive(mServiceChargeActive);
                        dao.saveBill(bbillEntity);
                        mBillingsItems = new ArrayList<>();
                    }
                    mBillingsActive = false;
                    mKeypadAdapter.setBillingsActive(mBillingsActive);
                    OrderOpenEntity orderOpenEntity = new OrderOpenEntity();
                    orderOpenEntity.setOrderId(App.getSelectedOrder().getId());
                    orderOpenEntity.setOrderDeviceId(App.getSelectedOrder().getDeviceId());
                    // The order's last bill id is reopened under this device's id. If the query
                    // returns exactly two entries, the second becomes the current bill; any other
                    // result falls back to the whole order.
                    Integer billId = dao.getLastBillId(orderOpenEntity);
                    OrderOpenEntity billOpenEntity = (new BillOpenEntity(billId, App.getDeviceId_2()));
                    billOpenEntity.setOrderId(App.getSelectedOrder().getId());
                    billOpenEntity.setOrderDeviceId(App.getSelectedOrder().getDeviceId());
                    List<BillEntity> billEntityList = dao.getBillEntities(billOpenEntity);
                    if (billEntityList.size() == 2) {

                        mBillEntity = billEntityList.get(1);
                        mBillEntity.setOpenTypeId(App.getSelectedOrder().getOpenType());
                        mBillEntity.setBillName(App.getSelectedOrder().getOrderName());
                        mBillEntity.setTogo(vatTogoEnable ? "Y" : "N");
                        mBillEntity.setServiceChargeActive(mServiceChargeActive);
                        List<ItemRowEntity> tmpArray = mBillEntity.getBillItems();
                        addAutoServiceChargeItem(tmpArray);
                        // Same service charge recomputation as in the billings button handler: the
                        // prices of rows that are not service charge, times the service charge
                        // row's priceOut percent.
                        if (App.getAutoServiceChargeItemEntity() != null) {
                            Double value = 0.0;
                            for (ItemRowEntity billItem : mBillEntity.getBillItems()) {
                                if (billItem.getItem().getQuantityId() != QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                                    value += billItem.getPrice();
                                }
                            }
                            for (ItemRowEntity serviceChargeBillItem : mBillEntity.getBillItems()) {
                                if (serviceChargeBillItem.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                                    mAutoServiceChargeAmount = value * (serviceChargeBillItem.getItem().getPriceOut() / 100.0);
                                }
                            }
                            mBillEntity.setAutoServiceChargePrice(mAutoServiceChargeAmount);
                        }
                        mOrderRowDatasetSupplier = tmpArray;
                    } else {

                        mOrderRowDatasetSupplier = App.getSelectedOrder().getOrderItems();
                    }
                    mOrderRowAdapter.setVisibleButtonRow(-1);
                    setFunctionButtonsDeselected();
                    setEnterButtonBackground(R.drawable.keypad_red_button_bg);
                    initBillEntity();
                    refreshBillingsButtonRow();
                    refreshScreen();
                    dao.setTransactionSuccessful();
                } catch (Exception e) {
                    throw new Exception(e);
                } finally {
                    dao.endTransaction();
                }
            }
            ((Button) mKeypadGrid.findViewWithTag(KeypadButton.ENTER)).setEnabled(!mBillingsActive);
            mKeypadAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            crashlyticsLog(TAG, "handleBillingsButton", e);
        }
    }

    private void loadBillings() throws Exception {
        OrderOpenEntity orderOpenEntity = new OrderOpenEntity();
        orderOpenEntity.setOrderId(App.getSelectedOrder().getId());
        orderOpenEntity.setOrderDeviceId(App.getSelectedOrder().getDeviceId());
        Integer billId = dao.getLastBillId(orderOpenEntity);
        OrderOpenEntity billOpenEntity = (new BillOpenEntity(billId, App.getDeviceId_2()));
        billOpenEntity.setOrderId(App.getSelectedOrder().getId());
        billOpenEntity.setOrderDeviceId(App.getSelectedOrder().getDeviceId());
        List<BillEntity> billEntityList = dao.getBillEntities(billOpenEntity);
        if (billEntityList.size() == 2) {
            mBillEntity = billEntityList.get(1);
            mBillEntity.setOpenTypeId(App.getSelectedOrder().getOpenType());
            mBillEntity.setBillName(App.getSelectedOrder().getOrderName());
            mBillEntity.setTogo(vatTogoEnable ? "Y" : "N");
            mBillEntity.setServiceChargeActive(mServiceChargeActive);
            List<ItemRowEntity> tmpArray = mBillEntity.getBillItems();
            addAutoServiceChargeItem(tmpArray);
            mOrderRowDatasetSupplier = tmpArray;
        } else {
            mOrderRowDatasetSupplier = App.getSelectedOrder().getOrderItems();
        }
        mOrderRowAdapter.setVisibleButtonRow(-1);
        setFunctionButtonsDeselected();
        setEnterButtonBackground(R.drawable.keypad_red_button_bg);
        initBillEntity();
        refreshBillingsButtonRow();
        refreshScreen();
    }

    /**
     * Runs before each showing, so dialog 9 displays the latest mQrCodeBitmap rather than the
     * bitmap present when the dialog was first created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 9) {
            ImageView imageView = (ImageView) dialog.findViewById(R.id.imageview);
            if (imageView != null) {
                imageView.setImageBitmap(mQrCodeBitmap);
            }
        }
    }

    /**
     * For the discount dialog, a password prompt is built only for users without BOSS or
     * SUPER_ADMIN rights. For BOSS and SUPER_ADMIN users the method returns null, no dialog
     * appears, and they type the discount directly. The prompt mentions NFC when the keypad
     * reports an NFC adapter.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret;
        switch (id) {
            case DIALOG_ADD_DISCOUNT:
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                View passwordView = inflater.inflate(R.layout.delete_saved_item_dialog, null);
                final EditText input = (EditText) passwordView.findViewById(R.id.delete_save_item_password_input);
                if (getUser_2().getRightId() != UserEntity.USER_RIGHTS.BOSS.ordinal() && getUser_2().getRightId() != UserEntity.USER_RIGHTS.SUPER_ADMIN.ordinal()) {
                    String promptMessage = "";
                    promptMessage += (mKeypadAdapter.isNfcAvaible()) ? "" + getResources().getString(R.string.add_discount_dialog_prompt_need_password_with_nfc) : "" + getResources().getString(R.string.add_discount_dialog_prompt_need_password);
                    promptMessage += "\n";
                    input.setVisibility(View.VISIBLE);
                    passwordView.setVisibility(View.VISIBLE);
                    ret = new AlertDialog.Builder(PaymentActivity.this).setIcon(R.drawable.alert_dialog_icon).setTitle(promptMessage).setCancelable(false).setView(passwordView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // The entered password is looked up with dao.getBossUserId. An
                                // empty field always fails: uId is set to the current user, but
                                // the empty text alone triggers the alert. A failure clears the
                                // field and leaves discount mode through
                                // handleDialogAddDiscountCancel. On success nothing else changes,
                                // and the discount is applied later with the enter key.
                                int uId = 0;
                                if (getUser_2().getRightId() != UserEntity.USER_RIGHTS.BOSS.ordinal() && getUser_2().getRightId() != UserEntity.USER_RIGHTS.SUPER_ADMIN.ordinal()) {
                                    if (Util.isSet(input.getText().toString())) {
                                        uId = dao.getBossUserId(input.getText().toString());
                                    } else {
                                        uId = getUser_2().getId();
                                    }
                                    if (!Util.isSet(input.getText().toString()) || !Util.isSet(uId)) {
                                        ToastUtils.showAlert(R.string.password_not_correct);
                                        input.setText("");
                                        handleDialogAddDiscountCancel();
                                        return;
                                    }
                                }
                                input.setText("");
                            } catch (Exception e) {
                                crashlyticsLog(TAG, "addDiscount", e);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            handleDialogAddDiscountCancel();
                        }
                    }).create();
                    break;
                }
                ret = null;
                break;
            // OK leaves for the table map only when the last payment finished the order; otherwise
            // the user stays on this screen.
            case DIALOG_SHOW_IMAGE:
                LayoutInflater inflaterQR = LayoutInflater.from(getApplicationContext());
                View dialogView = inflaterQR.inflate(R.layout.display_qr_code_dialog, null);

                ret = new AlertDialog.Builder(PaymentActivity.this).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle("")
                        .setCancelable(false)
                        .setView(dialogView)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            if (mBillFinished) {
                                openTableMapActivity();
                            }
                        }).create();
                break;
            default:
                ret = null;
        }
        return ret;
    }

    /**
     * Leaves whichever discount mode is on by calling its toggle again.
     */
    private void handleDialogAddDiscountCancel() {
        if (mDiscountActive) {
            handleDiscountButton();
        } else if (mItemDiscountActive) {
            handleItemDiscountButton();
        }
    }

    /**
     * Base bill carrying the selected order, the current user, the payment type, the name, the
     * open type and the service charge state. Callers add the amount and the rows.
     */
    private BillEntity getBillEntity() {
        BillEntity billEntity = new BillEntity();
        billEntity.setOrderId(App.getSelectedOrder().getId());
        billEntity.setOrderDeviceId(App.getSelectedOrder().getDeviceId());
        billEntity.setUserId(App.getUser_2().getId());
        billEntity.setPaymentTypeId(mPaymentTypeId);
        billEntity.setBillName(App.getSelectedOrder().getOrderName());
        billEntity.setOpenTypeId(App.getSelectedOrder().getOpenType());
        billEntity.setServiceChargeActive(mServiceChargeActive);
        return billEntity;
    }

    /**
     * Bill covering the whole order. It carries the amount with service charge, every order row,
     * billings N, the paid amount read from the display and the order's guest. It is built both
     * for saving and, in refreshOrderAmount and validatePrint, only to compute or inspect values.
     */
    private BillEntity getBillEntityToSave() {
        BillEntity billEntity = getBillEntity();
        billEntity.setBillAmount(App.getSelectedOrder().getOrderAmountWithServiceCharge());
        billEntity.setBillItems(App.getSelectedOrder().getOrderItems());
        billEntity.setBillings("N");
        billEntity.setPaidAmount(getPaidAmount());
        billEntity.setGuest(App.getSelectedOrder().getGuest());
        if (App.getAutoServiceChargeItemEntity() != null) {
            billEntity.setAutoServiceChargePrice(mAutoServiceChargeAmount);
        }
        billEntity.setOpenTypeId(App.getSelectedOrder().getOpenType());
        billEntity.setTogo(vatTogoEnable ? "Y" : "N");
        billEntity.setServiceChargeActive(mServiceChargeActive);
        return billEntity;
    }

    /**
     * Reads the display and removes the spaces used as thousand separators, so "12 500" gives
     * 12500.0. With no text it returns Double.MIN_VALUE, the smallest positive double, not 0. Text
     * that is not a number throws NumberFormatException to the caller.
     */
    private Double getPaidAmount() {
        String paidAmountRaw = mDisplayInput.getText().toString();
        return Util.isSet(paidAmountRaw) ? Double.valueOf(paidAmountRaw.contains(" ") ? paidAmountRaw.replace(" ", "") : paidAmountRaw) : Double.MIN_VALUE;
    }

    /**
     * Any pending alert message from the base activity is passed on under sourceActivityAlert.
     */
    private void openTableMapActivity() {
        Intent intent = new Intent(getApplicationContext(), TableMapActivity.class);
        if (Util.isSet(getSourceActivityAlertMessage())) {
            Bundle bundle = new Bundle();
            bundle.putString("sourceActivityAlert", getSourceActivityAlertMessage());
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    private void handleButtonTablesClick() {
        openTableMapActivity();
    }

    /**
     * Reloads the selected order and opens the order taker with its open type. FAST_SELL orders
     * also pass their order id, and guest-type orders pass the open entity device id as well.
     */
    private void handleButtonGoodsClick() {
        App.refreshSelectedOrder();
        Intent goodsIntent = new Intent(getApplicationContext(), OrderTakerActivity.class);
        Bundle openBundle = new Bundle();
        openBundle.putInt("openType", App.getSelectedOrder().getOpenType());
        goodsIntent.putExtras(openBundle);
        Bundle idBundle = new Bundle();
        if (App.getSelectedOrder().getOpenType() == OPEN_TYPE.FAST_SELL.ordinal()) {
            idBundle.putInt("openOrderId", App.getSelectedOrder().getId());
        }
        if (App.getSelectedOrder().getOpenType() == OPEN_TYPE.ASSIGN_TO_GUEST.ordinal() || App.getSelectedOrder().getOpenType() == OPEN_TYPE.UNPAID_BILLS.ordinal()) {
            idBundle.putInt("openEntityId", openEntityId);
            idBundle.putString("openEntityDeviceId", openEntityDeviceId);
        }
        idBundle.putInt("openEntityId", openEntityId);
        goodsIntent.putExtras(idBundle);
        startActivity(goodsIntent);
    }

    /**
     * Central keypad dispatcher, chosen by the button's KeypadButton category. Function keys
     * toggle service charge or switch modes, PRINT prints, payment method keys pick the type, PAY
     * confirms, and NUMBER and CLEAR edit the display. An exception is logged and leaves state as
     * far as it got.
     */
    protected void handleKeypadButtonClick(Button button) {
        try {
            KeypadButton btnTag = (KeypadButton) button.getTag();
            switch (btnTag.mCategory) {
                case FUNCTION:
                    // Turning service charge on adds its row to the current bill or to the order.
                    // Turning it off removes the row from the order and, if a bill is loaded, from
                    // the bill too. refreshCalculatedValues then reprices everything.
                    if (button.getTag().toString().equals(KeypadButton.SERVICE_CHARGE.name())) {
                        mServiceChargeActive = !mServiceChargeActive;
                        if (mServiceChargeActive) {
                            button.setBackgroundResource(R.drawable.keypad_highlighted_button_selected_bg);
                            addAutoServiceChargeItem((mBillEntity != null) ? mBillEntity.getBillItems() : App.getSelectedOrder().getOrderItems());
                        } else {
                            button.setBackgroundResource(R.drawable.keypad_red_button_bg);
                            removeAutoServiceChargeItem(App.getSelectedOrder().getOrderItems());
                            if (mBillEntity != null) {
                                removeAutoServiceChargeItem(mBillEntity.getBillItems());
                            }
                        }
                        mBillingsButtonRowAdapter.setServiceChargeActive(mServiceChargeActive);
                        mBillingsButtonRowAdapter.notifyDataSetChanged();
                        refreshCalculatedValues();
                        return;
                    }
                    // When validateFunctionActivity refuses because another mode is on, the press
                    // is ignored. Otherwise the button's selection toggles, and selecting it first
                    // clears the other function keys, before the mode handler runs.
                    if (validateFunctionActivity(button)) {
                        if (button.isSelected()) {
                            button.setBackgroundResource(R.drawable.keypad_highlighted_button_bg);
                            button.setSelected(false);
                        } else {
                            setFunctionButtonsDeselected();
                            button.setBackgroundResource(R.drawable.keypad_highlighted_button_selected_bg);
                            button.setSelected(true);
                        }
                        if (button.getTag().toString().equals(KeypadButton.BILLINGS.name())) {
                            handleBillingsButton();
                            return;
                        } else if (button.getTag().toString().equals(KeypadButton.ITEM_DISCOUNT.name())) {
                            handleItemDiscountButton();
                            return;
                        } else if (button.getTag().toString().equals(KeypadButton.DISCOUNT.name())) {
                            handleDiscountButton();
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                // Prints the loaded bill, or a bill built from the whole order, only while
                // validatePrint allows it; otherwise the user is told the bill was already
                // printed.
                case PRINT:
                    if (validatePrint()) {
                        handleBillPrint((mBillEntity != null) ? mBillEntity : getBillEntityToSave());
                        return;
                    } else {
                        showAlertDialog(getLocalizedString(R.string.bill_already_printed), this);
                        return;
                    }
                case PAYMENT_METHOD:
                    // Pressing an already selected method does nothing. Otherwise split payments
                    // entered earlier are dropped and the new method is marked. Cash and bank card
                    // set their type. OTHER opens the split payment panel, and regular customer
                    // starts guest authentication. The final refreshScreen resets the display to
                    // the order total.
                    if (!button.isSelected()) {
                        App.getBillPaymentsEntityList().clear();
                        setPaymentMethodButtonsDeselected();
                        button.setBackgroundResource(R.drawable.keypad_highlighted_button_selected_bg);
                        button.setSelected(true);
                        if (button.getTag().toString().equals(KeypadButton.CASH.name())) {
                            mPaymentTypeId = PAYMENT_TYPE.KP.getId();
                            setDisplayInputValue(dOrderAmount);
                        } else if (button.getTag().toString().equals(KeypadButton.BANK.name())) {
                            mPaymentTypeId = PAYMENT_TYPE.BANKKARTYA.getId();
                            setDisplayInputValue(dOrderAmount);
                        } else if (button.getTag().toString().equals(KeypadButton.OTHER.name())) {
                            mPaymentTypeId = PAYMENT_TYPE.EGYEB.getId();
                            initBillPaymentsLayout();
                        } else if (button.getTag().toString().equals(KeypadButton.REGULAR_CUSTOMER.name())) {
                            handleRegularGuest();
                        } else {
                            mPaymentTypeId = PAYMENT_TYPE.KP.getId();
                        }
                        refreshScreen();
                        return;
                    }
                    return;
                case PAY:
                    handleEnterButton();
                    return;
                case NUMBER:
                    // The first digit after a reset clears the prefilled amount, and a lone 0 is
                    // replaced rather than extended. A key whose text does not start with a digit
                    // is ignored.
                    if (!mDisplayCleared) {
                        mDisplayInput.setText("");
                        mDisplayCleared = true;
                    }
                    String value = mDisplayInput.getText().toString();
                    if (Character.isDigit(button.getText().toString().charAt(0))) {
                        if (value.equals("0")) {
                            mDisplayInput.setText(button.getText().toString());
                        } else if (mDiscountActive || mItemDiscountActive) {
                            String curValue = mDisplayInput.getText().toString();
                            mDisplayInput.append(button.getText().toString());
                            if (Util.toInt(mDisplayInput.getText().toString()) <= 100) {
                                mDisplayInput.setText(PriceFormatter.getIntegerPrice(Double.valueOf(mDisplayInput.getText().toString())));
                            } else {
                                mDisplayInput.setText(curValue);
                            }
                        } else {
                            // For money, the digit is appended, then the text is normalized and
                            // reformatted so the thousand separators stay correct as the number
                            // grows.
                            mDisplayInput.append(button.getText().toString());
                            mDisplayInput.setText(PriceFormatter.getIntegerPrice(Double.valueOf(PriceFormatter.formatThousandSeparetedToNormal(mDisplayInput.getText().toString()))));
                        }
                        return;
                    }
                    return;
                case CLEAR:
                    if (button.getTag().toString().equals(KeypadButton.BACKSPACE.name())) {
                        handleBackspace();
                        return;
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            crashlyticsLog(TAG, "handleKeypadButtonClick", e);
        }
    }

    /**
     * Shows the warning once and clears the flag that applyDiscount set.
     */
    private void showDiscountableWarningMsg() {
        showAlertDialog(getResources().getString(R.string.not_all_items_category_discountable), this);
        mShowDiscountableWarningMsg = false;
    }

    /**
     * Keeps the three modes apart. Billings is refused during either discount mode, item discount
     * during billings or whole-order discount, and whole-order discount during billings or item
     * discount. Any other button, and null, passes.
     */
    protected boolean validateFunctionActivity(Button button) {
        if (button != null) {
            if (button.getTag().toString().equals(KeypadButton.BILLINGS.name())) {
                if (mItemDiscountActive || mDiscountActive) {
                    return false;
                }
            } else if (button.getTag().toString().equals(KeypadButton.ITEM_DISCOUNT.name())) {
                if (mBillingsActive || mDiscountActive) {
                    return false;
                }
            } else if (button.getTag().toString().equals(KeypadButton.DISCOUNT.name()) && (mBillingsActive || mItemDiscountActive)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The billings key keeps its highlight while billings mode is on; the two discount keys are
     * cleared in every case.
     */
    protected void setFunctionButtonsDeselected() {
        Button btnBillings = (Button) mKeypadGrid.findViewWithTag(KeypadButton.BILLINGS);
        if (!mBillingsActive) {
            btnBillings.setBackgroundResource(R.drawable.keypad_highlighted_button_bg);
            btnBillings.setSelected(false);
        }
        Button btnItemDiscount = (Button) mKeypadGrid.findViewWithTag(KeypadButton.ITEM_DISCOUNT);
        btnItemDiscount.setBackgroundResource(R.drawable.keypad_highlighted_button_bg);
        btnItemDiscount.setSelected(false);
        Button btnDiscount = (Button) mKeypadGrid.findViewWithTag(KeypadButton.DISCOUNT);
        btnDiscount.setBackgroundResource(R.drawable.keypad_highlighted_button_bg);
        btnDiscount.setSelected(false);
    }

    /**
     * Toggles whole-order discount mode. Entering it highlights ENTER and requests the password
     * dialog, which exists only for users without BOSS or SUPER_ADMIN rights. Leaving it clears
     * the function buttons.
     */
    private void handleDiscountButton() {
        if (mDiscountActive) {
            mDiscountActive = false;
            setFunctionButtonsDeselected();
            setEnterButtonBackground(R.drawable.keypad_red_button_bg);
        } else {
            mDiscountActive = true;
            setEnterButtonBackground(R.drawable.keypad_highlighted_button_selected_bg);
            showDialog(DIALOG_ADD_DISCOUNT);
        }
        mKeypadAdapter.setDiscountActive(mDiscountActive);
        mKeypadAdapter.notifyDataSetChanged();
    }

    /**
     * Applies the typed percent to the current rows and leaves discount mode, then refreshScreen
     * reprices. If the display is not a whole number, Integer.valueOf throws; the exception is
     * logged and discount mode stays on.
     */
    private void handleDiscount() {
        try {
            applyDiscount();
            setFunctionButtonsDeselected();
            setEnterButtonBackground(R.drawable.keypad_red_button_bg);
            mDiscountActive = false;
            mKeypadAdapter.setDiscountActive(false);
            refreshScreen();
        } catch (Exception e) {
            crashlyticsLog(TAG, "handleKeypadButtonClick", e);
        }
    }

    /**
     * Puts the guest's discount into the display and confirms it through the enter path. Failures
     * only print a stack trace.
     */
    private void applyNfcDiscount(String uuId) {
        try {
            GuestEntity guestEntity = dao.getGuestByCardUID(uuId);
            mDisplayInput.setText("" + guestEntity.getDiscount());
            handleEnterButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses when a discount percent is already set, whether fixed by initFixDiscount or applied
     * earlier. Otherwise the display text, stripped of spaces, is parsed as the percent.
     */
    private void applyDiscount() {
        if (mDiscountAmount == 0) {
            String discountAmount = mDisplayInput.getText().toString();
            applyDiscount(Integer.valueOf(discountAmount.contains(" ") ? discountAmount.replace(" ", "") : discountAmount));
        } else {
            showAlertDialog(getResources().getString(R.string.discount_already_activated), this);
        }
    }

    /**
     * Percents above 100 are rejected with an alert. Otherwise each discountable row of the
     * current bill or order that is not service charge and has no discount gets the percent. Any
     * non-discountable row sets mShowDiscountableWarningMsg for handleEnterButton to report. The
     * row list becomes the source for the next refresh.
     */
    private void applyDiscount(Integer discountAmount) {
        if (discountAmount <= 100) {
            mDiscountAmount = discountAmount;
            List<ItemRowEntity> tmpArray = (mBillEntity != null) ? mBillEntity.getBillItems() : App.getSelectedOrder().getOrderItems();
            for (ItemRowEntity itemRow : tmpArray) {
                if (itemRow.getItem().getQuantityId() != QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                    if (itemRow.isDiscountable()) {
                        if (itemRow.getDiscount() <= 0) {
                            itemRow.setDiscount(discountAmount);
                        }
                    } else {
                        mShowDiscountableWarningMsg = true;
                    }
                }
            }
            mOrderRowDatasetSupplier = tmpArray;
        } else {
            showAlertDialog(getResources().getString(R.string.item_discount_quantity_error), this);
        }
    }

    /**
     * Toggles per-item discount mode like handleDiscountButton; leaving it also drops any rows
     * selected so far.
     */
    protected void handleItemDiscountButton() {
        if (mItemDiscountActive) {
            mItemDiscountActive = false;
            mOrderRowAdapter.getItemDiscountSelectedArrayButtonRow().clear();
            setFunctionButtonsDeselected();
            setEnterButtonBackground(R.drawable.keypad_red_button_bg);
        } else {
            mItemDiscountActive = true;
            setEnterButtonBackground(R.drawable.keypad_highlighted_button_selected_bg);
            showDialog(DIALOG_ADD_DISCOUNT);
        }
        mKeypadAdapter.setItemDiscountActive(mItemDiscountActive);
        mKeypadAdapter.notifyDataSetChanged();
    }

    /**
     * Applies the typed percent to the rows selected by tapping their names. It needs a selection
     * and a percent of at most 100, and it is refused when a whole-order discount is already set.
     * A selected discountable row with discount 0 gets the percent, and so does each equal row in
     * the current bill or order list. Rows already discounted or not discountable add one warning
     * line each. Once past the checks, the mode ends and the screen refreshes.
     */
    private void handleItemDiscount() {
        try {
            if (mOrderRowAdapter.getItemDiscountSelectedArrayButtonRow().size() > 0) {
                String discountAmount = mDisplayInput.getText().toString();
                Integer dAmount = Integer.valueOf(discountAmount.contains(" ") ? discountAmount.replace(" ", "") : discountAmount);
                if (dAmount <= 100) {
                    List<ItemRowEntity> tmpArray = (mBillEntity != null) ? mBillEntity.getBillItems() : App.getSelectedOrder().getOrderItems();
                    List<String> discountWarningMsgList = new ArrayList<>();
                    if (mDiscountAmount <= 0) {
                        for (Integer mOrderRowItemDiscountSelectedArrayIndex : mOrderRowAdapter.getItemDiscountSelectedArrayButtonRow()) {
                            int tmpIndex = mOrderRowItemDiscountSelectedArrayIndex.intValue();
                            ItemRowEntity itemRow = OrderRowAdapter.getDataset().get(tmpIndex);
                            if (itemRow.isDiscountable()) {
                                if (itemRow.getDiscount() == 0) {
                                    itemRow.setDiscount(dAmount);
                                    for (ItemRowEntity billItem : tmpArray) {
                                        if (itemRow.equals(billItem)) {
                                            billItem.setDiscount(dAmount);
                                        }
                                    }
                                } else {
                                    discountWarningMsgList.add(getResources().getString(R.string.multiple_item_discount).replace("%itemName%", itemRow.getItem().getName()));
                                }
                            } else {
                                discountWarningMsgList.add(getResources().getString(R.string.category_not_discountable).replace("%itemName%", itemRow.getItem().getName()));
                            }
                        }
                    } else {
                        showAlertDialog(getResources().getString(R.string.discount_already_activated), this);
                    }
                    if (!discountWarningMsgList.isEmpty()) {
                        showAlertDialog(getFormattedDiscountWarningMessage(discountWarningMsgList), this);
                    }
                    setFunctionButtonsDeselected();
                    setEnterButtonBackground(R.drawable.keypad_red_button_bg);
                    mItemDiscountActive = false;
                    mKeypadAdapter.setItemDiscountActive(false);
                    mOrderRowAdapter.getItemDiscountSelectedArrayButtonRow().clear();
                    mOrderRowDatasetSupplier = tmpArray;
                    refreshScreen();
                } else {
                    showAlertDialog(getResources().getString(R.string.item_discount_quantity_error), this);
                }
            } else {
                showAlertDialog(getResources().getString(R.string.item_discount_selection_error), this);
            }
        } catch (Exception e2) {
            crashlyticsLog(TAG, "handleItemDiscount", e2);
        }
    }

    /**
     * Joins the warnings with a newline between each and none at the end, so three warnings
     * contain two line breaks.
     */
    private String getFormattedDiscountWarningMessage(List<String> discountWarningMsgList) {
        StringBuilder stringBuilder = new StringBuilder();
        int listSize = discountWarningMsgList.size();
        int i = 0;
        for (String discountWarningMsg : discountWarningMsgList) {
            stringBuilder.append(discountWarningMsg);
            i++;
            if (listSize > i) {
                stringBuilder.append("\n");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Drops the last digit of the normalized value and redisplays the rest through
     * setDisplayInputValue. A value of 1234 becomes 123, and removing the only digit shows 0.
     */
    protected void handleBackspace() {
        String value = mDisplayInput.getText().toString();
        if (Util.isSet(value) && value.length() > 0) {
            value = PriceFormatter.formatThousandSeparetedToNormal(value);
            value = value.substring(0, value.length() - 1);
            setDisplayInputValue(Double.valueOf(!Util.isSet(value) ? "0" : value));
        }
    }

    /**
     * Disables ENTER while the action runs, then passes it to item discount, whole-order discount
     * or payment, depending on the active mode. mDisplayCleared is reset so the next digit starts
     * a new value.
     */
    protected void handleEnterButton() {
        Button enterButton = (Button) mKeypadGrid.findViewWithTag(KeypadButton.ENTER);
        enterButton.setEnabled(false);
        if (mItemDiscountActive) {
            handleItemDiscount();
            mKeypadAdapter.notifyDataSetChanged();
        } else if (mDiscountActive) {
            handleDiscount();
            if (mShowDiscountableWarningMsg) {
                showDiscountableWarningMsg();
            }
            mKeypadAdapter.notifyDataSetChanged();
        } else {
            payBill();
        }
        enterButton.setEnabled(true);
        mDisplayCleared = false;
    }

    /**
     * Pays only when the order has rows or a bill is loaded; otherwise it shows an empty-order
     * toast. After handlePay a QR dialog can be shown. A finished order goes straight to the table
     * map only when no QR dialog is up; otherwise the dialog's OK button takes that step.
     */
    protected void payBill() {
        try {
            if ((App.getSelectedOrder().getOrderItems() != null && App.getSelectedOrder().getOrderItems().size() > 0) || mBillEntity != null) {
                boolean qrCodeBitmapCreated = false;
                mBillFinished = handlePay();
                setEnterButtonBackground(R.drawable.keypad_red_button_bg);
                if (isDisplayQrCodeImageEnabled()) {
                    qrCodeBitmapCreated = showQrCodeBitmap(mBillEntity);
                }
                if (mBillFinished) {
                    if (!qrCodeBitmapCreated) {
                        openTableMapActivity();
                    }
                } else {
                    // When the order is not finished, the screen starts over with the remaining
                    // order. Service charge returns to its configured default, the order is
                    // reloaded with its service charge row, no bill is loaded, the discount is 0
                    // and the bill list is fresh. handlePay also returns false when it refused the
                    // amount, so this reset runs in that case too.
                    mServiceChargeActive = App.getPrintEntity().isAutoAddServiceCharge();
                    if (mServiceChargeActive) {
                        setServiceChargeButtonBackground(R.drawable.keypad_highlighted_button_selected_bg);
                    }
                    App.refreshSelectedOrder();
                    addAutoServiceChargeItem(App.getSelectedOrder().getOrderItems());
                    mOrderRowDatasetSupplier = null;
                    mOrderRowDatasetSupplier = App.getSelectedOrder().getOrderItems();
                    mDiscountAmount = 0;
                    mBillEntity = null;
                    initBillEntity();
                    refreshScreen();
                }
                return;
            }
            ToastUtils.showAlert(R.string.empty_order_list);
        } catch (Exception e) {
            crashlyticsLog(TAG, "payBill", e);
        }
    }

    /**
     * Accepts only when the display amount is at least the order total, formatted the same way as
     * the display. All writes share one dao transaction. First comes either a new whole-order
     * bill, which saves unsaved rows first and splits the service charge by VAT, or an update of
     * the loaded bill. Then follow the regular guest's payment, split payments, finishing the
     * order and printing. An exception skips setTransactionSuccessful and is wrapped and rethrown
     * to payBill. The result is what dao.finishOrder returns.
     */
    protected boolean handlePay() throws Exception {
        boolean orderFinished = false;
        Double dPaidAmount = getPaidAmount();
        if (Util.isSet(dPaidAmount)) {
            if (Double.valueOf(getFormattedPaidAmount(dOrderAmount).replace(" ", "")) <= dPaidAmount) {
                try {
                    dao.beginTransaction();
                    if (mBillEntity == null) {
                        if (hasUnsavedOrderItems()) {
                            dao.saveOrderItems(App.getSelectedOrder());
                        }
                        mBillEntity = getBillEntityToSave();
                        dao.saveBill(mBillEntity);
                        handleSaveAutoServiceCharges(App.getSelectedOrder().getOrderItems(), mBillEntity.getId(), mBillEntity.getDeviceId());
                    } else {
                        if (validateAddServiceChargeItem(mBillEntity.getBillItems())) {
                            dao.saveBillItems(mBillEntity);
                            handleSaveAutoServiceCharges(mBillEntity.getBillItems(), mBillEntity.getId(), mBillEntity.getDeviceId());
                        }
                        mBillEntity.setPaidAmount(dPaidAmount);
                        mBillEntity.setUserId(App.getUser_2().getId());
                        mBillEntity.setPaymentTypeId(mPaymentTypeId);
                        mBillEntity.setOpenTypeId(App.getSelectedOrder().getOpenType());
                        mBillEntity.setTogo(vatTogoEnable ? "Y" : "N");
                        dao.updateBill(mBillEntity);
                        mOrderRowDatasetSupplier = App.getSelectedOrder().getOrderItems();
                    }
                    if (mRegularGuest != null) {
                        dao.handleRegularGuestPay(mBillEntity, mRegularGuest);
                    }
                    // Split payments are written with the bill's id and added to the bill for
                    // printing, and the keypad returns to cash.
                    if (!App.getBillPaymentsEntityList().isEmpty()) {
                        handleBillPaymentsSave();
                        mBillEntity.getBillPaymentsEntityList().addAll(getBillPaymentsEntity());
                        setPaymentMethodButtonsDeselected();
                        mPaymentTypeId = PAYMENT_TYPE.KP.getId();
                        Button cancelButton = (Button) mKeypadGrid.findViewWithTag(KeypadButton.CASH);
                        cancelButton.setBackgroundResource(R.drawable.keypad_highlighted_button_selected_bg);
                        cancelButton.setSelected(true);
                    }
                    orderFinished = dao.finishOrder(App.getSelectedOrder());
                    // The guest balance and the service charge are attached to the bill before it
                    // goes to handleBillPrint.
                    if (validatePrint()) {
                        if (mRegularGuest != null) {
                            mBillEntity.setGuestBalance(dao.getGuestBalance(mRegularGuest.getId(), mRegularGuest.getDeviceId()));
                        }
                        if (App.getAutoServiceChargeItemEntity() != null) {
                            mBillEntity.setAutoServiceChargePrice(mAutoServiceChargeAmount);
                        }
                        handleBillPrint(mBillEntity);
                    }
                    dao.setTransactionSuccessful();
                } catch (Exception e) {
                    throw new Exception(e);
                } finally {
                    dao.endTransaction();
                }
            } else {
                ToastUtils.showAlert(getResources().getString(R.string.paid_amount_less_then_bill_amount));
            }
        } else {
            ToastUtils.showAlert(getResources().getString(R.string.paid_amount_less_then_bill_amount));
        }
        return orderFinished;
    }

    /**
     * Builds QR content from the bill's own entries plus its service charge VAT map. When anything
     * results, it encodes the content as a 250 by 250 QR bitmap and shows DIALOG_SHOW_IMAGE. The
     * return value tells whether the dialog was shown, which payBill uses to decide who navigates
     * away.
     */
    private boolean showQrCodeBitmap(BillEntity billEntity) throws WriterException {
        List<QrCodePrintEntity> qrCodePrintEntityList = new ArrayList<>();
        Map<Double, Double> vatValues = VatHelper.getVatWrapper(billEntity, TAG).getServiceChargeVatMap();
        qrCodePrintEntityList.addAll(QRCodeHelper.getQrCodePrintEntityList(billEntity));
        qrCodePrintEntityList.addAll(QRCodeHelper.getVatQrCodePrintEntityList(vatValues));

        if (qrCodePrintEntityList.size() > 0) {
            String qrCode = QRCodeHelper.generateQrCode(billEntity, qrCodePrintEntityList, false);
            Log.d("QR", qrCode.toString());
            mQrCodeBitmap = QRCodeHelper.encodeAsBitmap(qrCode, BarcodeFormat.QR_CODE, 250, 250);
            showDialog(DIALOG_SHOW_IMAGE);
            Log.d(TAG, qrCode);
            return true;
        }
        return false;
    }


    /**
     * Printing needs bill printing enabled and then any one of three cases: a loaded bill whose
     * printed flag is not Y, a whole-order bill whose printed flag is N, or a FAST_SELL order.
     */
    protected boolean validatePrint() {
        if (!isBillPrintedEnabled()) {
            return false;
        }
        if ((mBillEntity != null && !mBillEntity.getPrinted().equals("Y")) || getBillEntityToSave().getPrinted().equals("N") || App.getSelectedOrder().getOpenType() == OPEN_TYPE.FAST_SELL.ordinal()) {
            return true;
        }
        return false;
    }

    /**
     * After a regular guest is authenticated, the payment method keys and the three mode keys are
     * disabled, so neither the type nor a discount can change before paying.
     */
    protected void setPaymentMethodButtonsDisable() {
        List<KeypadButton> buttonList = new ArrayList<>();
        buttonList.add(KeypadButton.BANK);
        buttonList.add(KeypadButton.OTHER);
        buttonList.add(KeypadButton.CASH);
        buttonList.add(KeypadButton.BILLINGS);
        buttonList.add(KeypadButton.ITEM_DISCOUNT);
        buttonList.add(KeypadButton.DISCOUNT);
        buttonList.add(KeypadButton.REGULAR_CUSTOMER);
        for (KeypadButton tag : buttonList) {
            Button btn = (Button) mKeypadGrid.findViewWithTag(tag);
            btn.setEnabled(false);
        }
    }

    protected void setPaymentMethodButtonsDeselected() {
        Button otherButton = (Button) mKeypadGrid.findViewWithTag(KeypadButton.BANK);
        otherButton.setBackgroundResource(R.drawable.keypad_highlighted_button_bg);
        otherButton.setSelected(false);
        Button cancelButton = (Button) mKeypadGrid.findViewWithTag(KeypadButton.OTHER);
        cancelButton.setBackgroundResource(R.drawable.keypad_highlighted_button_bg);
        cancelButton.setSelected(false);
        Button cashButton = (Button) mKeypadGrid.findViewWithTag(KeypadButton.CASH);
        cashButton.setBackgroundResource(R.drawable.keypad_highlighted_button_bg);
        cashButton.setSelected(false);
        Button regularCustomerButton = (Button) mKeypadGrid.findViewWithTag(KeypadButton.REGULAR_CUSTOMER);
        regularCustomerButton.setBackgroundResource(R.drawable.keypad_highlighted_button_bg);
        regularCustomerButton.setSelected(false);
    }

    /**
     * The login result refreshes the shown user name. A regular customer result with data
     * authenticates the guest and locks the payment keys; one without data returns the keypad to
     * cash.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_RESULT_USER_LOGIN) {
            refreshLoggedUser();
        } else if (requestCode == ACTIVITY_RESULT_REGULAR_CUSTOMER_AUTH) {
            if (data != null) {
                Bundle resultBundle = data.getExtras();
                if (resultBundle != null) {
                    handleRegularGuestAuth(resultBundle.getInt("regularGuestSelectedId"), resultBundle.getString("regularGuestSelectedDeviceId"));
                    setPaymentMethodButtonsDisable();
                }
            } else {
                setPaymentMethodButtonsDeselected();
                Button cancelButton = (Button) mKeypadGrid.findViewWithTag(KeypadButton.CASH);
                cancelButton.setBackgroundResource(R.drawable.keypad_highlighted_button_selected_bg);
                cancelButton.setSelected(true);
            }
        }
    }

    /**
     * Loads the guest and, except for UNPAID_BILLS orders, applies a positive guest discount
     * through applyDiscount. Errors are logged.
     */
    protected void handleRegularGuestAuth(int regularGuestId, String regularGuestDeviceId) {
        try {
            mRegularGuest = dao.getGuest(regularGuestId, regularGuestDeviceId);
            if (App.getSelectedOrder().getOpenType() != OPEN_TYPE.UNPAID_BILLS.ordinal() && mRegularGuest != null && Util.isSet(mRegularGuest.getDiscount()) && mRegularGuest.getDiscount() > 0) {
                applyDiscount(mRegularGuest.getDiscount());
            }
        } catch (Exception e) {
            crashlyticsLog(TAG, "-onActivityResult - REGULAR CUSTOMER", e);
        }
    }

    protected void refreshLoggedUser() {
        mLoggedUser.setText(getLoggedUser());
    }

    /**
     * Opens guest authentication with the bill total; the answer arrives in onActivityResult.
     */
    protected void handleRegularGuest() {
        Intent intent = new Intent(getApplicationContext(), RegularGuestAuthActivity.class);
        intent.putExtra("billAmountIntentValue", dOrderAmount);
        startActivityForResult(intent, ACTIVITY_RESULT_REGULAR_CUSTOMER_AUTH);
    }

    protected void setEnterButtonBackground(int bg) {
        Button enterButton = (Button) mKeypadGrid.findViewWithTag(KeypadButton.ENTER);
        enterButton.setBackgroundResource(bg);
    }

    protected void setServiceChargeButtonBackground(int bg) {
        Button serviceChargeButton = (Button) mKeypadGrid.findViewWithTag(KeypadButton.SERVICE_CHARGE);
        serviceChargeButton.setBackgroundResource(bg);
    }

    private void handleShopAir() {
        mButtonTables.setText(SchemeHelper.getString(R.string.header_tables));
    }

    /**
     * Adds one row mapped from the auto service charge item. This happens only when service charge
     * is enabled, the item exists and some row is service-chargeable. The row is skipped when a
     * row with the same item id is already present, so repeated calls do not duplicate it.
     */
    private void addAutoServiceChargeItem(List<ItemRowEntity> orderItemList) {
        if (validateAddServiceChargeItem(orderItemList)) {
            ItemRowEntity serviceChargeItem = WtMapper.getOrderItemEntity(App.getAutoServiceChargeItemEntity());
            if (serviceChargeItem != null) {
                if (!orderRowDatasetContainsServiceChargeItem(orderItemList)) {
                    orderItemList.add(serviceChargeItem);
                }
            }
        }
    }

    /**
     * Item ids are compared as int values, not as Integer objects.
     */
    private boolean orderRowDatasetContainsServiceChargeItem(List<ItemRowEntity> orderItemList) {
        ItemRowEntity serviceChargeItem = WtMapper.getOrderItemEntity(App.getAutoServiceChargeItemEntity());
        for (ItemRowEntity orderItem : orderItemList) {
            if (orderItem.getItemId().intValue() == serviceChargeItem.getItemId().intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes rows equal to those mapped from each auto service charge item, covering every VAT
     * variant. List.remove drops only the first equal row for each item.
     */
    private void removeAutoServiceChargeItem(List<ItemRowEntity> orderItemList) {
        for (ItemEntity serviceChargeItem : App.getAutoServiceChargeItemEntityList()) {
            ItemRowEntity serviceChargeItemRow = WtMapper.getOrderItemEntity(serviceChargeItem);
            if (orderItemList.contains(serviceChargeItemRow)) {
                orderItemList.remove(serviceChargeItemRow);
            }
        }
    }

    private boolean validateAddServiceChargeItem(List<ItemRowEntity> orderItemList) {
        return isAutoServiceChargeEnable() && App.getAutoServiceChargeItemEntity() != null && orderContainsServiceChargeAbleItem(orderItemList);
    }

    private boolean orderContainsServiceChargeAbleItem(List<ItemRowEntity> orderItemList) {
        for (ItemRowEntity item : orderItemList) {
            if (item.isServiceChargeYn()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shown unless the showVatGroups preference is false. Rows of the current bill or order are
     * summed per VAT rate in a TreeMap, so groups appear in ascending rate order. When service
     * charge is enabled, each service-chargeable row adds its charge: 1000 at priceOut 10 counts
     * as 1100 under its rate. Service charge rows and rows without a rate are left out, and the
     * label is the rate cut to an integer, so 27.0 becomes 27%.
     */
    private void showVatGroups() {
        if (getSession().getPref().getBoolean("showVatGroups", true)) {
            Map<Double, Double> valueMap = new TreeMap<>();
            List<ItemRowEntity> itemList = (mBillEntity != null) ? mBillEntity.getBillItems() : App.getSelectedOrder().getOrderItems();
            for (ItemRowEntity orderItem : itemList) {
                Double vatValue = vatTogoEnable ? orderItem.getItem().getVatTogo() : orderItem.getItem().getVat();
                Double itemSumPrice = (orderItem.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) ? Double.valueOf(0.0) : orderItem.getPrice();
                if (orderItem.getItem().getQuantityId() != QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId() && orderItem.isServiceChargeYn() && isAutoServiceChargeEnable()) {
                    itemSumPrice += (itemSumPrice * (App.getAutoServiceChargeItemEntity().getPriceOut() / 100.0));
                }
                if (vatValue != null) {
                    Double sumValue = 0.0;
                    if (valueMap.containsKey(vatValue)) {
                        sumValue = valueMap.get(vatValue);
                    }
                    if (orderItem.getItem().getQuantityId() != QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                        valueMap.put(vatValue, sumValue + itemSumPrice);
                    }
                }
            }
            List<VatGroupRowEntity> vatGroupRowList = new ArrayList<>();
            for (Map.Entry<Double, Double> entry : valueMap.entrySet()) {
                VatGroupRowEntity vatGroupRow = new VatGroupRowEntity();
                vatGroupRow.setVatName(entry.getKey().intValue() + "%");
                vatGroupRow.setVatPrice(entry.getValue());
                vatGroupRowList.add(vatGroupRow);
            }
            // The adapter is rebuilt on every call, and its click toggles the VAT rate mode.
            mVatGroupLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            mVatGroup.setLayoutManager(mVatGroupLayoutManager);
            mVatGroupAdapter = new VatGroupAdapter(getApplicationContext());
            mVatGroupAdapter.setDataset(vatGroupRowList);
            mVatGroupAdapter.notifyDataSetChanged();
            mVatGroupAdapter.setVatTogoEnable(vatTogoEnable);
            mVatGroupAdapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleVatTogoSwitchClick((TextView) v);
                }
            });
            mVatGroup.setAdapter(mVatGroupAdapter);
        }
    }

    /**
     * Switching the VAT mode changes the rates used for groups and for splitting the service
     * charge, so all values are recomputed.
     */
    private void handleVatTogoSwitchClick(TextView vatTogoSwitchValue) {
        vatTogoEnable = !vatTogoEnable;
        mVatGroupAdapter.setVatTogoEnable(vatTogoEnable);
        mVatGroupAdapter.notifyDataSetChanged();
        refreshCalculatedValues();
    }

    private int isBillingsAmountVisible() {
        return (dBillingsAmount != null && dBillingsAmount > 0.0) ? View.VISIBLE : View.GONE;
    }

    /**
     * Service charge counts only when the key is on and the order's open type allows service
     * charge.
     */
    private boolean isAutoServiceChargeEnable() {
        return mServiceChargeActive && App.isServiceChargeableOrder(App.getSelectedOrder().getOpenType());
    }

    private void showBillPaymentsDialog() {
        Intent intent = new Intent(getApplicationContext(), BillPaymentsDialogActivity.class);
        intent.putExtra("billAmountIntentValue", dOrderAmount);
        intent.putExtra("billPayments", true);
        keypadLayout.setVisibility(View.GONE);
        billPaymentsDialog.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the split payment panel in place of the keypad. The other field is prefilled with the
     * order total, and clearInputFields empties the other five fields but not this one, so the
     * remaining amount starts at 0. Save stores the split only when every field parses; Cancel
     * returns to cash.
     */
    protected void initBillPaymentsLayout() {
        dBillPaymentsPayAmount = null;
        billAmountValue.setText(PriceFormatter.getIntegerPrice(dOrderAmount) + " " + getResources().getString((R.string.currency)));
        otherInput.setText(PriceFormatter.getIntegerPrice(dOrderAmount));
        keypadLayout.setVisibility(View.GONE);
        billPaymentsDialog.setVisibility(View.VISIBLE);
        clearInputFields();
        updateRemainingAmount();
        setInputListeners();
        handleButtonSaveAvailability();
        buttonSave.setOnClickListener(view1 -> {
            try {
                if (validateBillPaymentsPay()) {

                    handleButtonSave();
                }
            } catch (Exception e) {
                handleException(TAG, "buttonSave", e);
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                handleButtonCancel();
            }
        });
    }

    /**
     * Each field recalculates when its editor action fires or when focus leaves it.
     */
    private void setInputListeners() {
        transferInput.setOnEditorActionListener(onEditorActionListener);
        transferInput.setOnFocusChangeListener(onFocusChangeListener);
        euroInFtInput.setOnEditorActionListener(onEditorActionListener);
        euroInFtInput.setOnFocusChangeListener(onFocusChangeListener);
        szepkartyaInput.setOnEditorActionListener(onEditorActionListener);
        szepkartyaInput.setOnFocusChangeListener(onFocusChangeListener);
        cashInput.setOnEditorActionListener(onEditorActionListener);
        cashInput.setOnFocusChangeListener(onFocusChangeListener);
        bankCardInput.setOnEditorActionListener(onEditorActionListener);
        bankCardInput.setOnFocusChangeListener(onFocusChangeListener);
        otherInput.setOnEditorActionListener(onEditorActionListener);
        otherInput.setOnFocusChangeListener(onFocusChangeListener);
    }

    /**
     * Stores the split in App's list and hides the keyboard. It puts the entered total into the
     * display, so handlePay checks that total against the order total, then closes the panel.
     */
    private void handleButtonSave() throws Exception {
        updateRemainingAmount();
        saveBillPayments();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        setDisplayInputValue(dBillPaymentsPayAmount);
        closeBillPayments();
    }

    /**
     * Drops the split payments, selects cash with PAYMENT_TYPE.KP again and closes the panel.
     */
    private void handleButtonCancel() {
        App.getBillPaymentsEntityList().clear();
        setPaymentMethodButtonsDeselected();
        mPaymentTypeId = PAYMENT_TYPE.KP.getId();
        Button cashButton = (Button) mKeypadGrid.findViewWithTag(KeypadButton.CASH);
        cashButton.setBackgroundResource(R.drawable.keypad_highlighted_button_selected_bg);
        cashButton.setSelected(true);
        closeBillPayments();
    }

    private void updateRemainingAmount() {
        calculateRemainingAmountValue(getAllInputValue());
        remainingAmountValue.setText(PriceFormatter.getIntegerPrice(dBillPaymentsRemainingAmount) + " " + getResources().getString((R.string.currency)));
    }

    /**
     * Sums all fields after normalization, skipping empty ones, and derives what is still owed and
     * any overpayment. With dOrderAmount 5000 and fields of 3000 and 2500, the sum is 5500, so
     * remaining is -500, which becomes 0 with an overpayment of 500.
     */
    private void calculateRemainingAmountValue(List<String> allInputList) {
        dBillPaymentsPayAmount = 0.0;
        for (String input : allInputList) {
            input = PriceFormatter.formatThousandSeparetedToNormal(input);
            if (Util.isSet(input)) {
                dBillPaymentsPayAmount += Double.valueOf(input);
            }
        }
        dBillPaymentsRemainingAmount = dOrderAmount - dBillPaymentsPayAmount;
        dBillPaymentsOverPaymentAmount = 0.0;
        if (dBillPaymentsRemainingAmount < 0.0) {
            dBillPaymentsOverPaymentAmount = dBillPaymentsRemainingAmount * -1;
            dBillPaymentsRemainingAmount = 0.0;
        }
    }

    /**
     * Appends to App's list. The list is cleared when a payment method is picked, on Cancel and in
     * initKeypad.
     */
    private void saveBillPayments() throws Exception {
        App.getBillPaymentsEntityList().addAll(getBillPaymentsEntity());
    }

    protected void clearInputFields() {
        transferInput.setText("");
        euroInFtInput.setText("");
        szepkartyaInput.setText("");
        cashInput.setText("");
        bankCardInput.setText("");
    }

    /**
     * Each field is parsed after its separators are removed; the first one that fails shows an
     * alert and blocks saving.
     */
    public boolean validateBillPaymentsPay() {
        for (String value : getAllInputValue()) {
            try {
                validateInputValue(value);
            } catch (NumberFormatException e) {
                ToastUtils.showAlert(R.string.integer_value_validation_error);
                return false;
            }
        }
        return true;
    }

    private List<String> getAllInputValue() {
        return Arrays.asList(transferInput.getText().toString(), euroInFtInput.getText().toString(), szepkartyaInput.getText().toString(), cashInput.getText().toString(), bankCardInput.getText().toString(), otherInput.getText().toString());
    }

    /**
     * Parses only as a check and discards the result; empty fields pass.
     */
    public void validateInputValue(String billPaymentInput) {
        billPaymentInput = PriceFormatter.formatThousandSeparetedToNormal(billPaymentInput);
        if (Util.isSet(billPaymentInput)) {
            Double.parseDouble(billPaymentInput);
        }
    }

    /**
     * Recomputes the totals from all fields before reformatting the edited field, then shows its
     * value with thousand separators.
     */
    private void handleInputChange(TextView view) {
        updateRemainingAmount();
        handleButtonSaveAvailability();
        handleOverPaymentVisibility();
        formatInputValueToThousandSepareted(view);
    }

    private void formatInputValueToThousandSepareted(TextView view) {
        String value = view.getText().toString();
        if (Util.isSet(value)) {
            value = PriceFormatter.formatThousandSeparetedToNormal(value);
            value = PriceFormatter.getIntegerPrice(Double.valueOf(value));
            view.setText(value);
        }
    }

    /**
     * Creates one payment for each non-empty field, in a fixed order, with that field's
     * PAYMENT_TYPE id. Only the cash amount is passed through PriceFormatter.roundToNearest5.
     */
    private List<BillPaymentsEntity> getBillPaymentsEntity() {
        List<BillPaymentsEntity> billPaymentsEntityList = new ArrayList<>();
        if (Util.isSet(transferInput.getText().toString())) {
            billPaymentsEntityList.add(getBillPaymentsEntity(Double.valueOf(PriceFormatter.formatThousandSeparetedToNormal(transferInput.getText().toString())), PAYMENT_TYPE.ATUTALAS.getId()));
        }
        if (Util.isSet(euroInFtInput.getText().toString())) {
            billPaymentsEntityList.add(getBillPaymentsEntity(Double.valueOf(PriceFormatter.formatThousandSeparetedToNormal(euroInFtInput.getText().toString())), PAYMENT_TYPE.EURO_IN_FT.getId()));
        }
        if (Util.isSet(szepkartyaInput.getText().toString())) {
            billPaymentsEntityList.add(getBillPaymentsEntity(Double.valueOf(PriceFormatter.formatThousandSeparetedToNormal(szepkartyaInput.getText().toString())), PAYMENT_TYPE.SZEPKARTYA.getId()));
        }
        if (Util.isSet(cashInput.getText().toString())) {
            billPaymentsEntityList.add(getBillPaymentsEntity(PriceFormatter.roundToNearest5(Double.valueOf(PriceFormatter.formatThousandSeparetedToNormal(cashInput.getText().toString()))), PAYMENT_TYPE.KP.getId()));
        }
        if (Util.isSet(bankCardInput.getText().toString())) {
            billPaymentsEntityList.add(getBillPaymentsEntity(Double.valueOf(PriceFormatter.formatThousandSeparetedToNormal(bankCardInput.getText().toString())), PAYMENT_TYPE.BANKKARTYA.getId()));
        }
        if (Util.isSet(otherInput.getText().toString())) {
            billPaymentsEntityList.add(getBillPaymentsEntity(Double.valueOf(PriceFormatter.formatThousandSeparetedToNormal(otherInput.getText().toString())), PAYMENT_TYPE.EGYEB.getId()));
        }
        return billPaymentsEntityList;
    }

    private BillPaymentsEntity getBillPaymentsEntity(double payment, int billPaymentTypeId) {
        BillPaymentsEntity billPaymentsEntity = new BillPaymentsEntity();
        billPaymentsEntity.setAmount(payment);
        billPaymentsEntity.setPaymentTypeId(billPaymentTypeId);
        return billPaymentsEntity;
    }

    private void handleButtonSaveAvailability() {
        buttonSave.setEnabled(Util.isSet(dBillPaymentsPayAmount));
    }

    private void handleOverPaymentVisibility() {
        overPaymentValue.setText(PriceFormatter.getIntegerPrice(dBillPaymentsOverPaymentAmount) + " " + getResources().getString((R.string.currency)));
    }

    private void closeBillPayments() {
        keypadLayout.setVisibility(View.VISIBLE);
        billPaymentsDialog.setVisibility(View.GONE);
    }

    /**
     * Runs inside handlePay's transaction after the bill is saved. Each split payment gets the
     * bill's id and device id, and the current time as its created and updated time.
     */
    private void handleBillPaymentsSave() throws Exception {
        for (BillPaymentsEntity billPaymentsEntity : App.getBillPaymentsEntityList()) {
            billPaymentsEntity.setBillId(mBillEntity.getId());
            billPaymentsEntity.setBillDeviceId(mBillEntity.getDeviceId());
            billPaymentsEntity.setCreatedAt(Util.dateTimeFromEpoch(System.currentTimeMillis()));
            billPaymentsEntity.setUpdatedAt(Util.dateTimeFromEpoch(System.currentTimeMillis()));
            dao.saveBillPayments(billPaymentsEntity);
        }
    }

    /**
     * Cash amounts (PAYMENT_TYPE.KP) are shown through getIntegerRoundedPrice, and every other
     * type through getIntegerPrice. getFormattedPaidAmount follows the same rule, so the
     * paid-amount check and the display agree.
     */
    private void setDisplayInputValue(double amount) {
        String amountFormat = (mPaymentTypeId == PAYMENT_TYPE.KP.getId()) ? PriceFormatter.getIntegerRoundedPrice(amount) : PriceFormatter.getIntegerPrice(amount);
        mDisplayInput.setText(amountFormat);
    }

    private String getFormattedPaidAmount(double paidAmount) {
        return (mPaymentTypeId == PAYMENT_TYPE.KP.getId()) ? PriceFormatter.getIntegerRoundedPrice(paidAmount) : PriceFormatter.getIntegerPrice(paidAmount);
    }

    /**
     * Writes a bill's service charge as separate order rows, one per VAT rate, but only when
     * service charge applies to these rows.
     */
    private void handleSaveAutoServiceCharges(List<ItemRowEntity> orderItemList, Integer billId, String billDeviceId) throws Exception {
        if (validateAddServiceChargeItem(orderItemList)) {
            Map<Integer, Double> autoServingChargeVatMap = getAutoServingChargeVatMap(orderItemList);
            saveAutoServiceChargeVatMap(autoServingChargeVatMap, billId, billDeviceId);
        }
    }

    /**
     * Groups the service charge by integer VAT rate over service-chargeable rows whose item is not
     * itself an auto service charge item. Rows of 1000 and 500 at a rate of 27 with priceOut 10
     * give {27: 150}.
     */
    private Map<Integer, Double> getAutoServingChargeVatMap(List<ItemRowEntity> orderItemList) {
        Map<Integer, Double> vatBaseMap = new HashMap<>();
        for (ItemRowEntity itemRowEntity : orderItemList) {
            if (itemRowEntity.isServiceChargeYn() && !App.getAutoServiceChargeItemIdList().contains(itemRowEntity.getItem().getId())) {
                Double autoServingAmount = getAutoServiceChargeAmount(itemRowEntity.getPrice());
                Double itemVat = vatTogoEnable ? itemRowEntity.getItem().getVatTogo() : itemRowEntity.getItem().getVat();
                if (vatBaseMap.containsKey(itemVat.intValue())) {
                    autoServingAmount += vatBaseMap.get(itemVat.intValue());
                }
                vatBaseMap.put(itemVat.intValue(), autoServingAmount);
            }
        }
        return vatBaseMap;
    }

    /**
     * For each rate, the service charge item registered under that rate in App's map is turned
     * into a row tied to the bill. The row is saved as a one-row order that carries that rate's
     * charge amount.
     */
    private void saveAutoServiceChargeVatMap(Map<Integer, Double> autoServingChargeVatMap, Integer billId, String billDeviceId) throws Exception {
        for (Integer vatValue : autoServingChargeVatMap.keySet()) {
            ItemEntity autoServiceChargeItem = App.getAutoServiceChargeItemEntityMap().get(vatValue);
            OrderEntity autoServiceChargeOrderEntity = new OrderEntity();
            autoServiceChargeOrderEntity.setId(App.getSelectedOrder().getId());
            autoServiceChargeOrderEntity.setDeviceId(App.getSelectedOrder().getDeviceId());
            ItemRowEntity itemRowEntity = WtMapper.getOrderItemEntity(autoServiceChargeItem);
            itemRowEntity.setBillId(billId);
            itemRowEntity.setBillDeviceId(billDeviceId);
            autoServiceChargeOrderEntity.setOrderItems(Arrays.asList(itemRowEntity));
            autoServiceChargeOrderEntity.setAutoServiceCharge(autoServingChargeVatMap.get(vatValue));
            dao.saveOrderItems(autoServiceChargeOrderEntity);
        }
    }

    /**
     * Recalculates the split when a field loses focus.
     */
    private View.OnFocusChangeListener onFocusChangeListener = (view, hasFocus) -> {
        if (!hasFocus) {
            handleInputChange((TextView) view);
        }
    };
    /**
     * Editor actions are handled only when they come without a key event or with Shift held. A
     * plain Enter key press without Shift returns false.
     */
    private TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH ||
                event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event == null || event.isShiftPressed()) {
                handleInputChange(v);
                return true;
            }
        }
        return false; // pass on to other listeners.
    };
}
