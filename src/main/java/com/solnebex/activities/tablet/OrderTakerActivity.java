/*
 * Runs the tablet order-taking screen. It shows categories in a horizontal row and loads the
 * chosen category's items into a grid on a background task. The rows of the order held by
 * App.getSelectedOrder() are listed in a vertical list, and every edit goes straight into that
 * shared order. Items are added by tapping the grid, or by a barcode typed as key events while a
 * category with status 3 is shown. Plus clones a row; minus removes an unsaved row or opens a
 * password-checked delete dialog for a saved one. Save and pay write the order through dao, print
 * it, and hand off to the table map or payment screen, finishing this one. Handlers find rows
 * through getIndexOfOrderItems, which maps adapter positions to order indices, so
 * refreshOrderRowAdapter must run after each change to the order list.
 */
package com.solnebex.activities.tablet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.adapter.CarteImageAdapter;
import com.solnebex.adapter.CategoryAdapter;
import com.solnebex.adapter.OrderRowAdapter;
import com.solnebex.entity.CategoryEntity;
import com.solnebex.entity.ItemEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;
import com.solnebex.entity.UserEntity;
import com.solnebex.fragments.AddCommentDialogFragment;
import com.solnebex.interfaces.ActivityInterface;
import com.solnebex.interfaces.OnItemClickListener;
import com.solnebex.util.DialogHelper;
import com.solnebex.util.PriceFormatter;
import com.solnebex.util.SchemeHelper;
import com.solnebex.util.SessionManager;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;
import com.solnebex.util.WtMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen state is split between the views bound by ButterKnife, the adapters built in onCreate,
 * and App's selected order, which every handler reads and mutates directly.
 */
public class OrderTakerActivity extends FrameworkActivity implements ActivityInterface {
    private static final String TAG = OrderTakerActivity.class.getSimpleName();

    TextView mLoggedUser;
    TextView mBillingsAmount;
    TextView mOrderName;
    TextView mOrderId;
    TextView mOrderAmount;
    TextView mbillingsCurrency;
    Button mButtonTables;
    Button mButtonSaveOrder;
    Button mButtonGoods;
    Button mButtonMenu;
    Button mButtonPay;
    RecyclerView mCategoryRow;
    RecyclerView mOrderRow;
    TextView mCarteName;
    GridView mCarteView;

    private CategoryAdapter mCategoryAdapter;
    private OrderRowAdapter mOrderRowAdapter;
    private CarteImageAdapter mCarteAdapter;
    private RecyclerView.LayoutManager mOrderRowLayoutManager;
    private RecyclerView.LayoutManager mCategoryLayoutManager;
    protected SessionManager session;

    /**
     * Adapter position of the saved row waiting for the delete dialog; -1 until a saved row's
     * minus button sets it, and the dialog deletes nothing while it is -1.
     */
    private int mDeletePosition = -1;
    /**
     * Adapter position of the row whose comment button was pressed last; read both when the
     * comment dialog is built and when its text is saved.
     */
    private int mSelectedItemRowPosition;

    /**
     * Set to null whenever the delete or comment dialog's buttons finish.
     */
    protected String itemRowIdForDialog;
    /**
     * Characters typed since the last Enter while scanning is on; emptied after each Enter is
     * handled.
     */
    private String barcode = "";
    /**
     * Written by CarteLoader on its background thread from the chosen category's status, and read
     * by onKeyDown on the UI thread.
     */
    private boolean barcodeScanEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView((R.layout.ot_layout));
        ButterKnife.bind(this);

        // Pay stays disabled until initHeaderButtons finds single-user mode or a login result
        // arrives in onActivityResult.
        mButtonPay.setEnabled(false);

        handleShopAir();
        showUserAuthWindow();
        // The category row must exist before initViews. CarteLoader reads mCategoryAdapter, which
        // would still be null if the order were swapped.
        initCategoryRow();
        initViews();
        initOrderDetail();

        // Keeps the keyboard hidden when the screen opens and pans the window instead of resizing
        // it when the keyboard does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        session = new SessionManager(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Header and buttons are rebuilt on every resume, so Pay, Save and their listeners follow
        // the current user mode and order type.
        checkSync();
        initHeader();
        initHeaderButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        hideSoftKeyboard();
        mCategoryOnClickListener = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (barcodeScanEnable) {
            char pressedKey = (char) event.getUnicodeChar();
            if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                barcode += pressedKey;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                Log.d(TAG, "barcode: " + barcode);
                handleBarcodeScanner(barcode);
                barcode = "";
            }
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            Log.d(TAG, "barcode scan not enabled");
        }

        return true;
    }

    @Override
    public void initHeaderButtons() {
        // Goods and menu are hidden here; tables, save and pay are centred horizontally in their
        // layout.
        mButtonGoods.setVisibility(View.GONE);
        mButtonMenu.setVisibility(View.GONE);

        mButtonTables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTablesClick();
            }
        });

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mButtonTables.getLayoutParams();
        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mButtonTables.setLayoutParams(lp2);

        mButtonSaveOrder.setEnabled(true);

        // Fast-sell orders get no save button at all, only tables and pay.
        if (App.getSelectedOrder().getOpenType() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) {
            mButtonSaveOrder.setVisibility(View.GONE);
        } else {
            mButtonSaveOrder.setVisibility(View.VISIBLE);
            lp2 = (RelativeLayout.LayoutParams) mButtonSaveOrder.getLayoutParams();
            lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mButtonSaveOrder.setLayoutParams(lp2);

            mButtonSaveOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonSaveOrder();
                }
            });
        }

        // The preference holds the id of a radio button, with Integer.MIN_VALUE as the default
        // when absent. Pay is enabled when Util.isSet rejects the stored value or it equals the
        // single-user radio id; otherwise Pay keeps its current state.
        int userMode = getSession().getPref().getInt("singleMultiUser", Integer.MIN_VALUE);
        if (!Util.isSet(userMode) || userMode == R.id.radio_single_user) {
            mButtonPay.setEnabled(true);
        }

        lp2 = (RelativeLayout.LayoutParams) mButtonPay.getLayoutParams();
        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mButtonPay.setLayoutParams(lp2);

        mButtonPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonPay();
            }
        });
    }

    private void initViews() {
        // Shows the first category (position 0) on start; failures are reported together with the
        // order and user ids from getActivityDetails.
        try {
            loadItemsOfCategory(0);
        } catch (Exception e) {
            handleException(TAG, "initViews-loadItemsOfCategory" + getActivityDetails(), e);
        }
    }

    private void initOrderDetail() {
        mOrderName.setText(App.getSelectedOrder().getOrderName());

        // The "#id" label appears only for an order whose id Util.isSet accepts; otherwise the
        // field is cleared.
        if (Util.isSet(App.getSelectedOrder().getId())) {
            mOrderId.setText("#" + App.getSelectedOrder().getId());
        } else {
            mOrderId.setText(null);
        }

        mBillingsAmount.setVisibility(View.GONE);
        mbillingsCurrency.setVisibility(View.GONE);

        // The order list scrolls vertically, one row per ItemRowEntity of the selected order.
        mOrderRow.setHasFixedSize(true);
        mOrderRowLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mOrderRow.setLayoutManager(mOrderRowLayoutManager);

        mOrderRowAdapter = new OrderRowAdapter(getApplicationContext());
        mOrderRowAdapter.setItemNameOnClickListener(mOrderRowItemNameOnClickListener);
        mOrderRowAdapter.setButtonMinusOnClickListener(mOrderRowButtonMinusOnClickListener);
        mOrderRowAdapter.setButtonPlusOnClickListener(mOrderRowButtonPlusOnClickListener);
        mOrderRowAdapter.setButtonCommentOnClickListener(mOrderRowButtonCommentOnClickListener);
        // The editor listener and the dataset are set through static OrderRowAdapter methods, so
        // they belong to the class rather than to this adapter instance.
        OrderRowAdapter.setOnEditorActionListener(mItemAmountOnEditorActionListener);
        mOrderRowAdapter.setPaymentView(false);
        // The adapter is given the order's own list. Adapter positions therefore match order
        // indices, which is the fast path in getIndexOfOrderItems.
        OrderRowAdapter.setDataset(App.getSelectedOrder().getOrderItems());
        mOrderRow.setAdapter(mOrderRowAdapter);

        refreshOrderAmount();
    }

    private void setOrderRowAdapterDataset() {
        List<ItemRowEntity> adapterOrderDataset = new ArrayList<>();
        for (ItemRowEntity itemRowEntity : App.getSelectedOrder().getOrderItems()) {
            int index = adapterOrderDataset.indexOf(itemRowEntity);
            if (index != -1) {
                int quantity = adapterOrderDataset.get(index).getQuantity();
                adapterOrderDataset.get(index).setQuantity(++quantity);
            } else {
                adapterOrderDataset.add((ItemRowEntity) Util.deepClone(itemRowEntity));
            }
        }
        OrderRowAdapter.setDataset(adapterOrderDataset);
    }

    private void refreshOrderRowAdapter() {
        // Closes any open button row, points the adapter at the current order list again, and
        // redraws it. Every change to the order list is followed by this call.
        mOrderRowAdapter.setVisibleButtonRow(-1);
        OrderRowAdapter.setDataset(App.getSelectedOrder().getOrderItems());
        mOrderRowAdapter.notifyDataSetChanged();
    }

    private OnItemClickListener mOrderRowItemNameOnClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            Log.d(TAG, "itemNameClick position: " + position);
            // Toggles the row's buttons: tapping the row that is already open closes it (-1), and
            // tapping another row opens that one instead.
            mOrderRowAdapter.setVisibleButtonRow(mOrderRowAdapter.getVisibleButtonRow() == position ? -1 : position);
            mOrderRowAdapter.notifyDataSetChanged();
        }
    };

    private OnItemClickListener mOrderRowButtonMinusOnClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            Log.d(TAG, "mOrderRowButtonMinusClick position: " + position);
            modifyOrderItems(position, false);
        }
    };

    /**
     * Plus appends a deep clone as a new unsaved row, with id Integer.MIN_VALUE, this device's id
     * and printed "N". One more unit is therefore one more row, not a higher quantity. Minus
     * removes an unsaved row at once. For a saved row it stores the position and opens the delete
     * dialog. A position that maps to -1 changes nothing.
     */
    private void modifyOrderItems(int position, boolean plus) {
        try {
            int indexOfOriginalItemRow = getIndexOfOrderItems(position);
            if (indexOfOriginalItemRow != -1) {
                ItemRowEntity selectedItemRow = App.getSelectedOrder().getOrderItems().get(indexOfOriginalItemRow);
                if (plus) {
                    ItemRowEntity newItemRowEntity = (ItemRowEntity) Util.deepClone(selectedItemRow);
                    newItemRowEntity.setId(Integer.MIN_VALUE);
                    newItemRowEntity.setDeviceId(App.getDeviceId_2());
                    newItemRowEntity.setPrinted("N");
                    App.getSelectedOrder().getOrderItems().add(newItemRowEntity);
                    refreshOrderRowAdapter();
                    refreshOrderAmount();
                } else {

                    if (Util.isSet(selectedItemRow.getId())) {
                        mDeletePosition = position;
                        // delete saved item dialog
                        showDialog(DIALOG_DELETE_SAVED_ITEM);
                    } else {
                        App.getSelectedOrder().getOrderItems().remove(indexOfOriginalItemRow);

                        refreshOrderRowAdapter();
                        refreshOrderAmount();
                    }
                }
            }
        } catch (Exception e) {
            handleException(TAG, "modifyOrderItems", e);
        }
    }

    /**
     * Removes the row from the order list first. When it has both an id and a device id, it is
     * deleted through dao, and a deep copy of the order holding only this row, stamped with
     * deletedAt, is printed. Returns dao's result. True makes the dialog go to the table map;
     * otherwise the list and total are refreshed and success is shown. Exceptions are reported and
     * yield false.
     */
    private boolean deleteSavedItem() {
        boolean handled = false;
        try {
            int indexOfOriginalItemRow = getIndexOfOrderItems(mDeletePosition);

            ItemRowEntity selectedItemRow = App.getSelectedOrder().getOrderItems().remove(indexOfOriginalItemRow);

            if (Util.isSet(selectedItemRow.getId()) && Util.isSet(selectedItemRow.getDeviceId())) {
                handled = dao.deleteOrderItem(selectedItemRow);

                List<ItemRowEntity> itemRows = new ArrayList<>();
                itemRows.add(selectedItemRow);
                OrderEntity printOrder = (OrderEntity) Util.deepClone(App.getSelectedOrder());
                printOrder.setDeletedAt(Util.dateTimeFromEpoch(System.currentTimeMillis()));
                printOrder.setOrderItems(itemRows);
                handleOrderPrint(printOrder);
            }

            if (!handled) {
                refreshOrderRowAdapter();
                refreshOrderAmount();
                ToastUtils.show(R.string.item_deleted_successfully);
            }
        } catch (Exception e) {
            handleException(TAG, "deleteSavedItem", e);
        }
        return handled;
    }

    private void showAddCommentDialog(int position) {
        FragmentManager fm = getSupportFragmentManager();
        AddCommentDialogFragment editNameDialogFragment = AddCommentDialogFragment.newInstance(position);
        editNameDialogFragment.show(fm, "fragment_edit_name");
    }

    /**
     * Writes the comment into the order row found from mSelectedItemRowPosition and persists it
     * with updateOrderItems; exceptions go up to the dialog's save button.
     */
    private void addComment(String comment) throws Exception {
        int indexOfOriginalItemRow = getIndexOfOrderItems(mSelectedItemRowPosition);
        ItemRowEntity selectedItemRow = App.getSelectedOrder().getOrderItems().get(indexOfOriginalItemRow);
        selectedItemRow.setComment(comment);
        App.getDao().updateOrderItems(selectedItemRow);
    }

    /**
     * Maps an adapter position to an index in the order list. If the entries at that position are
     * equal, the position is returned; otherwise indexOf finds the first equal row, or -1. For
     * example, with adapter [A, B] and order [A, A, B], position 1 compares B with A and returns
     * 2. The position must be valid in both lists, and a null adapter entry gives -1.
     */
    private int getIndexOfOrderItems(int position) {
        ItemRowEntity itemRowEntity = OrderRowAdapter.getDataset().get(position);
        if (itemRowEntity != null) {
            ItemRowEntity itemRowEntity2 = App.getSelectedOrder().getOrderItems().get(position);
            if (itemRowEntity.equals(itemRowEntity2)) {
                return position;
            } else {
                return App.getSelectedOrder().getOrderItems().indexOf(itemRowEntity);
            }
        }
        return -1;
    }

    private OnItemClickListener mOrderRowButtonPlusOnClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            Log.d(TAG, "mOrderRowButtonPlusClick position: " + position);

            modifyOrderItems(position, true);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login result is handled. Whatever the result code, the user name is refreshed
        // and Pay is enabled.
        if (requestCode == ACTIVITY_RESULT_USER_LOGIN) {
            refreshLoggedUser();
            mButtonPay.setEnabled(true);
        }
    }

    private void refreshLoggedUser() {
        mLoggedUser.setText(getLoggedUser());
    }

    private OnItemClickListener mOrderRowButtonCommentOnClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            Log.d(TAG, "mOrderRowButtonCommentClick: " + position);

            // Must be stored before showDialog, because building the dialog reads the position to
            // load this row's comment.
            mSelectedItemRowPosition = position;
            // add comment dialog, built anew so it shows this row's comment
            removeDialog(DIALOG_ADD_COMMENT);
            showDialog(DIALOG_ADD_COMMENT);
        }
    };

    /**
     * OK on the "no visible category" dialog leaves for the table map, since there is nothing to
     * sell here.
     */
    private DialogInterface.OnClickListener mCategoryLoadErrorOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            openTableMapActivity();
        }
    };

    private void initCategoryRow() {
        // Categories scroll horizontally; CarteLoader looks up the tapped position in this
        // adapter's dataset.
        mCategoryRow.setHasFixedSize(true);
        mCategoryLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        mCategoryRow.setLayoutManager(mCategoryLayoutManager);
        mCategoryAdapter = new CategoryAdapter();
        mCategoryAdapter.setItemOnClickListener(mCategoryOnClickListener);
        mCategoryAdapter.setDataset(App.getCategoriesList());
        mCategoryRow.setAdapter(mCategoryAdapter);
    }

    private OnItemClickListener mCategoryOnClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            Log.d(TAG, "mOrderRowButtonCommentClick: " + position);
            // The tapped category's position is loaded on a fresh CarteLoader each time.
            loadItemsOfCategory(position);
        }
    };

    /**
     * The field's tag holds one or more "name:index" parts joined by "@", e.g. "quantity:4" edits
     * order item 4. The index from the last part wins. Spaces are stripped from prices. A value
     * that is not an integer is logged and changes nothing.
     */
    protected TextView.OnEditorActionListener mItemAmountOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Only the Done action with non-empty text is handled; other actions fall through
            // untouched.
            if (actionId == EditorInfo.IME_ACTION_DONE && Util.isSet(textView.getText().toString())) {
                // Integer.MIN_VALUE marks a value not given yet; the changed flags, not these
                // values, decide what gets applied.
                Integer newQuantity = Integer.MIN_VALUE, newPrice = Integer.MIN_VALUE;
                List<String> qpList = Arrays.asList(String.valueOf(textView.getTag()).split("@"));
                Integer indexOfOrderItems = -1;
                boolean quantityChanged = false, priceChanged = false;
                try {
                    for (String s : qpList) {
                        String[] s1 = s.split(":");
                        // Each part overwrites the index, so with "quantity:4@price:6" the row at
                        // index 6 receives both values.
                        indexOfOrderItems = Integer.valueOf(s1[1]);
                        if (s1[0].equals("quantity")) {
                            newQuantity = Integer.valueOf(textView.getText().toString());
                            quantityChanged = true;
                        } else if (s1[0].equals("price")) {
                            newPrice = Integer.valueOf(textView.getText().toString().replace(" ", ""));
                            priceChanged = true;
                        }
                    }
                    if (indexOfOrderItems > -1) {
                        ItemRowEntity itemRowEntity = App.getSelectedOrder().getOrderItems().get(indexOfOrderItems);
                        if (quantityChanged) {
                            // A quantity of zero or less is not kept: the row is reset to 1 and an
                            // alert shown. Typing 0 therefore leaves quantity 1.
                            if (newQuantity > 0) {
                                itemRowEntity.setQuantity(newQuantity);
                                // Only saved rows are written to the database here; unsaved rows
                                // are stored later when the order is saved or paid.
                                if (Util.isSet(itemRowEntity.getId())) {
                                    App.getDao().updateOrderItems(itemRowEntity);
                                    ToastUtils.show(R.string.successful_save);
                                }
                            } else {
                                App.getSelectedOrder().getOrderItems().get(indexOfOrderItems).setQuantity(1);
                                ToastUtils.showAlert(R.string.quantity_error);
                            }
                        }
                        // A price of zero or less is ignored without a message; a positive one is
                        // stored as the row's free price in double form.
                        if (priceChanged && newPrice > 0) {
                            itemRowEntity.setFreePrice(Double.valueOf(newPrice));
                            if (Util.isSet(itemRowEntity.getId())) {
                                App.getDao().updateOrderItems(itemRowEntity);
                                ToastUtils.show(R.string.successful_save);
                            }
                        }
                        refreshOrderRowAdapter();
                        refreshOrderAmount();
                    }
                } catch (Exception e) {
                    crashlyticsLog(TAG, "mItemAmountOnEditorActionListener", e);
                }
                hideSoftKeyboard();
            }
            // Returning false leaves the Done action unconsumed, so the editor's default handling
            // still runs.
            return false;
        }
    };

    private void loadItemsOfCategory(int position) {
        // From HONEYCOMB on, the thread pool executor is used so category loads run in parallel
        // instead of queuing on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new CarteLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
        } else {
            new CarteLoader().execute(position);
        }
    }

    /**
     * A fast-sell order that already has an id triggers the delete question before leaving; any
     * other order goes straight to the table map.
     */
    private void handleTablesClick() {
        if (validateOpenTableMapActivity()) {
            openTableMapActivity();
        } else {
            // delete abandoned fast sell dialog
            showDialog(DIALOG_FAST_SELL_QUESTION);
        }
    }

    private boolean validateOpenTableMapActivity() {
        // Blocks leaving only for fast-sell orders with an id set; every other order type may
        // leave.
        if (App.getSelectedOrder().getOpenType() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) {
            return !Util.isSet(App.getSelectedOrder().getId());
        }
        return true;
    }

    /**
     * Passes the source alert message on when one is set, and finishes so this screen is not left
     * on the back stack.
     */
    private void openTableMapActivity() {
        Intent i = new Intent(getApplicationContext(), TableMapActivity.class);
        if (Util.isSet(getSourceActivityAlertMessage())) {
            Bundle bundle = new Bundle();
            bundle.putString("sourceActivityAlert", getSourceActivityAlertMessage());
            i.putExtras(bundle);
        }
        startActivity(i);
        finish();
    }

    private void openPaymentActivity() {
        // The selected order is refreshed before the payment screen starts; the caller finishes
        // this screen afterwards.
        App.refreshSelectedOrder();
        Intent i = new Intent(getApplicationContext(), PaymentActivity.class);
        startActivity(i);
    }

    private void handleButtonSaveOrder() {
        try {
            // A valid order is saved, printed, and then the screen leaves for the table map;
            // otherwise the two-line alert explains the order is empty.
            if (validateSaveOrder()) {
                dao.saveOrder(App.getSelectedOrder());
                handleOrderPrint(App.getSelectedOrder());
                openTableMapActivity();
            } else {
                ToastUtils.showAlert(getResources().getString(R.string.unable_to_save_order) + "\n" + getResources().getString(R.string.empty_order_list));
            }
        } catch (Exception e) {
            handleException(TAG, "handleButtonSaveOrder", e);
        }
    }

    protected void handleButtonPay() {
        try {
            if (validateSavePay()) {
                // Pay is disabled before any work so a second tap cannot start another save and
                // payment.
                mButtonPay.setEnabled(false);

                if (hasUnsavedOrderItems()) {
                    dao.saveOrder(App.getSelectedOrder());
                    handleOrderPrint(App.getSelectedOrder());
                    // When App has no open-order entity yet, a new one is recorded from the
                    // order's id and device id, read after saveOrder has run.
                    if (App.getOrderOpenEntity().getOrderId() == null) {
                        OrderOpenEntity orderOpenEntity = new OrderOpenEntity();
                        orderOpenEntity.setOrderId(App.getSelectedOrder().getId());
                        orderOpenEntity.setOrderDeviceId(App.getSelectedOrder().getDeviceId());
                        App.setOrderOpenEntity(orderOpenEntity);
                    }
                }
                openPaymentActivity();
                finish();
            } else {
                ToastUtils.showAlert(getResources().getString(R.string.unable_to_pay_order) + "\n" + getResources().getString(R.string.empty_order_list));
            }
        } catch (Exception e) {
            handleException(TAG, "handleButtonPay", e);
        }
    }

    private boolean validateSavePay() throws Exception {
        // Payment is allowed when the order has rows, or when dao reports unpaid billings for it
        // (a count above zero).
        return !App.getSelectedOrder().getOrderItems().isEmpty() || App.getDao().validateUnpaidBillings(App.getSelectedOrder()) > 0;
    }

    private boolean validateSaveOrder() throws Exception {
        // Fast-sell orders need at least one row. Other orders need at least one row without an
        // id, so a table order whose rows are all saved fails and shows the alert.
        if (App.getSelectedOrder().getOpenType() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) {
            return !App.getSelectedOrder().getOrderItems().isEmpty();
        } else {
            for (ItemRowEntity it : App.getSelectedOrder().getOrderItems()) {
                if (!Util.isSet(it.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the grid for one category position. The UI thread fills a missing category dataset,
     * the background thread picks the category and builds the grid adapter, and the UI thread
     * attaches it. The category field carries the pick from the background thread to
     * onPostExecute.
     */
    class CarteLoader extends AsyncTask<Integer, Integer, Void> {
        CategoryEntity category;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mCategoryAdapter.getDataset() == null) {
                mCategoryAdapter.setDataset(App.getCategoriesList());
            }
        }

        @Override
        protected Void doInBackground(Integer... id) {
            // With an empty or missing dataset, category stays null, and onPostExecute shows the
            // error dialog instead of a grid.
            if (mCategoryAdapter.getDataset() != null && mCategoryAdapter.getDataset().size() > 0) {
                category = mCategoryAdapter.getDataset().get(id[0]);

                barcodeScanEnable = false;
                // category status 3 turns on barcode scanning
                if (category != null && category.getStatus() == 3) {
                    barcodeScanEnable = true;
                }

                // The grid adapter is built from App's items map keyed by the category id; it is
                // attached only later, on the UI thread.
                mCarteAdapter = new CarteImageAdapter(App.getItemsMap().get(category.getId()));

                mCarteAdapter.setOnButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleCarteItemClick(v);
                    }
                });
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Any missing piece shows the "no visible category" dialog, whose OK leads to the
            // table map.
            if (mCategoryAdapter != null && category != null && mCarteAdapter != null) {
                mCarteView.setAdapter(mCarteAdapter);
                mCarteName.setText(category.getName());
            } else {
                DialogHelper.showDialog(OrderTakerActivity.this, SchemeHelper.getString(R.string.waiter_tablet), getResources().getString(R.string.no_visible_category), getResources().getString(R.string.ok), mCategoryLoadErrorOnClickListener);
            }
            // Clears focus from the order rows so scanner keys reach onKeyDown instead of a
            // focused row field.
            if (barcodeScanEnable) {
                for (int i = 0; i < mOrderRow.getChildCount(); i++) {
                    mOrderRow.getChildAt(i).clearFocus();
                }
            }
        }
    }

    /**
     * Deletes the fast-sell order by id and device id. Failures are only logged, and the caller
     * still opens the table map.
     */
    protected void deleteFastSell() {
        try {
            dao.deleteFastSell(App.getSelectedOrder().getId(), App.getSelectedOrder().getDeviceId());
        } catch (Exception e) {
            crashlyticsLog(TAG, "deleteFastSell", e);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Built once and then reused by showDialog, so the prompt and password field reflect
            // the user's rights when the dialog was first shown. Boss and super-admin users see
            // only the prompt; everyone else must type a password.
            case DIALOG_DELETE_SAVED_ITEM: // delete saved item
                final View deleteSavedItemDialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.delete_saved_item_dialog, null);
                final EditText passwordField = (EditText) deleteSavedItemDialogView.findViewById(R.id.delete_save_item_password_input);
                String message;
                if (getUser_2().getRightId() == UserEntity.USER_RIGHTS.BOSS.ordinal() || getUser_2().getRightId() == UserEntity.USER_RIGHTS.SUPER_ADMIN.ordinal()) {
                    message = getResources().getString(R.string.delete_saved_item_prompt);
                    passwordField.setVisibility(View.GONE);
                    deleteSavedItemDialogView.setVisibility(View.GONE);
                } else {
                    message = getResources().getString(R.string.delete_saved_item_prompt) + "\n";
                    message += getResources().getString(R.string.delete_saved_item_prompt_need_password);
                    message += "\n";
                    passwordField.setVisibility(View.VISIBLE);
                    deleteSavedItemDialogView.setVisibility(View.VISIBLE);
                }

                return new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(message).setCancelable(false).setView(deleteSavedItemDialogView).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            int bossId;
                            // For other users, the password is looked up with dao.getBossUserId.
                            // An empty password, or an id Util.isSet rejects, shows an alert,
                            // clears the field, and deletes nothing.
                            if (getUser_2().getRightId() != UserEntity.USER_RIGHTS.BOSS.ordinal() && getUser_2().getRightId() != UserEntity.USER_RIGHTS.SUPER_ADMIN.ordinal()) {
                                if (Util.isSet(passwordField.getText().toString())) {
                                    bossId = dao.getBossUserId(passwordField.getText().toString());
                                } else {
                                    bossId = getUser_2().getId();
                                }
                                if (!Util.isSet(passwordField.getText().toString()) || !Util.isSet(bossId)) {
                                    ToastUtils.showAlert(R.string.password_not_correct);
                                    passwordField.setText("");
                                    return;
                                }
                            }
                            // -1 means no saved row is pending. Otherwise deleteSavedItem runs,
                            // and its true result sends the user to the table map.
                            if (mDeletePosition != -1) {
                                boolean toTableMap = deleteSavedItem();
                                passwordField.setText("");

                                if (toTableMap) {
                                    openTableMapActivity();
                                }
                            }
                        } catch (Exception e) {
                            crashlyticsLog(TAG, "deleteSavedItem - deleteButton" + getActivityDetails(), e);
                        }
                        itemRowIdForDialog = null;
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        itemRowIdForDialog = null;
                    }
                }).create();
            case DIALOG_ADD_COMMENT: // add comment
                final View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.add_comment_dialog, null);
                final EditText comment = (EditText) dialogView.findViewById(R.id.comment_input);

                // Dialog 2 is removed before each showing, so the field starts from this row's
                // comment.
                int idx = getIndexOfOrderItems(mSelectedItemRowPosition);
                // An existing comment is placed in the field with the caret at its end, so typing
                // continues after it.
                String commentFromItemRow = App.getSelectedOrder().getOrderItems().get(idx).getComment();
                if (Util.isSet(commentFromItemRow)) {
                    comment.setText(commentFromItemRow);
                    comment.setSelection(commentFromItemRow.length());
                }

                return new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(getResources().getString(R.string.comment)).setCancelable(false).setView(dialogView).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // The comment is stored and the list redrawn; the field is cleared in
                            // finally whether or not saving failed.
                            addComment(comment.getText().toString());
                            refreshOrderRowAdapter();
                            ToastUtils.show(R.string.successful_save);
                        } catch (Exception e) {
                            handleException(TAG, "addComment - saveButton" + getActivityDetails(), e);
                        } finally {
                            comment.setText("");
                            itemRowIdForDialog = null;
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
            case DIALOG_FAST_SELL_QUESTION: // delete abandoned fast sell
                // Yes deletes the abandoned fast-sell order and leaves for the table map; No just
                // closes the dialog and stays here.
                return new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(getResources().getString(R.string.warning)).setMessage(getResources().getString(R.string.fast_sell_delete_msg)).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteFastSell();
                        openTableMapActivity();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        }
        // Ids not handled above yield no dialog.
        return null;
    }

    protected void hideSoftKeyboard() {
        // Does nothing when no view has focus, since the window token comes from the focused view.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void handleCarteItemClick(View v) {
        // The item id is the text after the tag's first "@", up to the next "x". For example, a
        // tag "a@17x2" gives "17x2", then "17", then 17. The item fetched with that id is added to
        // the order.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Integer id = Util.toInt(String.valueOf(v.getTag()).split("@")[1].split("x")[0]);
        addItemToOrder(dao.getItem(id, 1d));
    }

    private void handleBarcodeScanner(String barcode) {
        ItemEntity item;
        // Only barcodes that Util.isNumeric accepts are looked up; any other string, or a code
        // with no item, shows the not-found alert.
        if (Util.isNumeric(barcode)) {
            item = dao.getItemByBarcode(barcode);
        } else {
            item = null;
        }
        if (item != null) {
            addItemToOrder(item);
        } else {
            ToastUtils.showAlert(getResources().getString(R.string.item_not_found_by_barcode));
        }
    }

    private void addItemToOrder(ItemEntity item) {
        // The item is mapped to a new row and appended, then the total and list are refreshed.
        App.getSelectedOrder().getOrderItems().add(WtMapper.getOrderItemEntity(item));
        refreshOrderAmount();
        refreshOrderRowAdapter();

        // For MERLEGES and SZABADARAS quantity types, the keyboard is forced open so an amount can
        // be typed into the new row.
        if (item.getQuantityId() == QUANTITY_TYPE_ENUM.MERLEGES.getId() || item.getQuantityId() == QUANTITY_TYPE_ENUM.SZABADARAS.getId()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        // Scrolls to the last row, where the new item was appended.
        mOrderRow.smoothScrollToPosition(mOrderRowAdapter.getItemCount() - 1);
    }

    private void refreshOrderAmount() {
        // The order total is shown through PriceFormatter's integer format.
        mOrderAmount.setText(PriceFormatter.getIntegerPrice(App.getSelectedOrder().getOrderAmount()));
    }

    protected String getActivityDetails() {
        // Builds a multi-line text of the order, guest, staff and user ids that is appended to
        // exception reports.
        OrderEntity o = App.getSelectedOrder();
        String oprt = "";
        String oid = "\n orderId: " + o.getId();
        String odid = "\n openEntityDeviceId: " + o.getDeviceId();
        String did = "\n deskId: " + o.getDeskId();
        String gid = "\n guestId: " + o.getGuestId();
        String gdid = "\n guestDeviceId: " + o.getGuestDeviceId();
        String sid = "\n staffId: " + o.getStaffId();
        String uid = "\n userId: " + getUser_2().getId();
        oprt += "\n - " + oid + odid + did + gid + gdid + sid + uid;

        return oprt;
    }

    private void handleShopAir() {
        // Button labels for tables and save come from SchemeHelper rather than directly from
        // resources.
        mButtonTables.setText(SchemeHelper.getString(R.string.header_tables));
        mButtonSaveOrder.setText(SchemeHelper.getString(R.string.order_save));
    }
}
