/*
 * Base activity that the app's screens extend: on creation it removes the title bar, keeps the
 * screen on, fixes orientation, and picks up the shared DAO and locale from App. It also starts
 * the app-wide ping. Order opening works through App's global state: createOrder looks up open
 * entities through the DAO, builds or loads the OrderEntity, and stores it as App's selected order
 * for later screens. Errors go to App's logging and, optionally, to an alert dialog. Bill and
 * order printing hands entities to App's printer queues on separate threads. Settings are read
 * from the session preferences.
 */
package com.solnebex.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.tablet.UserAuthActivity;
import com.solnebex.activities.tablet.UserLoginActivity;
import com.solnebex.db.SolneBexSqlDAO;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.ClientLoginEntity;
import com.solnebex.entity.DeskEntity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.UserEntity;
import com.solnebex.network.NetworkHelper;
import com.solnebex.tasks.InstallTask;
import com.solnebex.util.DialogHelper;
import com.solnebex.util.SessionManager;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;

import java.util.List;
import java.util.Locale;

public class FrameworkActivity extends AppCompatActivity {

    private static final String TAG = FrameworkActivity.class.getSimpleName();
    /**
     * Request codes for startActivityForResult; both the header's login click and
     * showUserAuthWindow use ACTIVITY_RESULT_USER_LOGIN, so a result handler cannot tell the two
     * apart by code.
     */
    protected static final int ACTIVITY_RESULT_USER_LOGIN =1;
    protected static final int ACTIVITY_RESULT_REGULAR_CUSTOMER_AUTH=2;
    protected DialogInterface.OnClickListener userAuthPositiveButtonListener;
    protected DialogInterface.OnClickListener userAuthNegativeButtonListener;
    /**
     * Of these dialog ids, onCreateDialog here builds only DIALOG_PRINTER_ERROR; for any other id
     * it returns null.
     */
    protected static final int DIALOG_DELETE_SAVED_ITEM = 1;
    protected static final int DIALOG_ADD_COMMENT = 2;
    protected static final int DIALOG_FAST_SELL_QUESTION = 3;
    protected static final int DIALOG_ADD_CARD_TO_GUEST = 5;
    protected static final int DIALOG_ADD_DISCOUNT =8;
    /**
     * Intent extra keys; only SOURCE_ACTIVITY_ALERT is read in this class, in onCreate.
     */
    protected static final String ITEM_ATTRIBUTE_INTENT_VALUE = "itemAttributeIntentValue";
    protected static final String BILLING_PAYMENTS = "billPayments";
    protected static final String SOURCE_ACTIVITY_ALERT = "sourceActivityAlert";
    protected static final String OPEN_ENTITY_DEVICE_ID = "openEntityDeviceId";
    protected static final String OPEN_ENTITY_ID = "openEntityId";
    protected static final int DIALOG_PRINTER_ERROR = 4;
    protected static final int DIALOG_SHOW_IMAGE = 9;
    /**
     * Message shown by the DIALOG_PRINTER_ERROR dialog; the dialog's OK button resets it to null.
     */
    private String mPrinterErrorMsg;
    /**
     * The ordinals of these constants are the int open-type codes passed to createOrder and
     * written as bill open type ids, so reordering or inserting constants changes those codes.
     */
    public enum OPEN_TYPE {TABLE, FAST_SELL, ASSIGN_TO_GUEST, UNPAID_BILLS, STAFF_BILL, DELIVERY};
    protected Locale locale;
    protected SolneBexSqlDAO dao;
    protected SessionManager session;
    protected String openEntityDeviceId;
    protected int openEntityId;
    protected String sourceActivityAlertMessage;
    protected static final String OPEN_TYPE_PARAM = "openType";
    protected static final String OPEN_ORDER_ID = "openOrderId";
    protected static final String REGULAR_GUEST_SELECTED_ID="regularGuestSelectedId";
    protected static final String REGULAR_GUEST_SELECTED_DEVICE_ID="regularGuestSelectedDeviceId";
    protected static final String BILL_PAYMENTS_CALLBACK = "billPaymentsListCallback";
    protected static final String BILL_AMOUNT_INTENT_VALUE = "billAmountIntentValue";
    protected static final String BILL_PAYMENTS_PAYING_AMOUNT = "billPaymentsPayingAmount";
    protected static final int DIALOG_REINSTALL_CANCEL = 6;
    protected static final int DIALOG_REINSTALL = 7;

    /**
     * Static, so the latest view visited by unbindDrawables is held across all activity instances.
     */
    static ImageView imageView;
    static ViewGroup viewGroup;


    /**
     * Needs a content view that has version_id, client_name, logged_user and logo_image, so call
     * it after setContentView. getLoggedUser may start LoginActivity and return null, which leaves
     * the user label empty.
     */
    public void initHeader() {
        TextView version = findViewById(R.id.version_id);
        version.setText(getVersionName());

        TextView clientName = findViewById(R.id.client_name);
        clientName.setText(getClientNameForHeader());

        TextView loggedIn = findViewById(R.id.logged_user);
        loggedIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),UserLoginActivity.class);
                startActivityForResult(intent,ACTIVITY_RESULT_USER_LOGIN);
            }
        });
        loggedIn.setText(getLoggedUser());

        ImageView logo = findViewById(R.id.logo_image);
        // Layout params are in pixels, so the ShopAir logo is fixed at 39x25 px on every screen
        // density.
        if (App.isShopAir()) {
            logo.setImageResource(R.drawable.shopair_logo);
            logo.getLayoutParams().height = 25;
            logo.getLayoutParams().width = 39;
        } else {
            logo.setImageResource(R.drawable.logo);
        }
    }

    /**
     * Only in multi-client mode: if the time since App's last sync is over sync.max.delay (default
     * 180000 ms, three minutes), ReinstallActivity is started. For example, a last sync 200000 ms
     * ago is over 180000, so the reinstall screen opens.
     */
    protected void checkSync() {
       if (getSession().getPref().getBoolean("multiClientMode", false)) {
            long lastSyncTime = System.currentTimeMillis() - App.getLastSyncTime();
            if (lastSyncTime > getSession().getPref().getLong("sync.max.delay", 180000L)) {
                callReinstallActivity();
            }
        }
    }

    /**
     * Stores the DAO's delay in the session for checkSync. If the DAO throws, nothing is stored, l
     * keeps the 180000 default shown in the error message, and the user sees the error dialog.
     */
    protected void setSyncMaxDelay() {
        long l = 180000L;
        try {
            l = dao.getSyncMaxDelay();
            getSession().addSimpleValue("sync.max.delay", l);
        } catch (Exception e) {
            handleException(TAG, "setSyncMaxDelay: " + l, e);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before any content is added, so subclasses must call
        // setContentView only after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dao = App.getDao();

        // isTabletScreen returns true here, so landscape is used unless a subclass overrides it.
        if (isTabletScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        locale = App.getLocale();

        // An alert passed by the previous screen under SOURCE_ACTIVITY_ALERT is shown only when
        // the bill or order printer preference is on. The stored alert message field is then
        // cleared.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (isBillPrintedEnabled() || isOrderPrintedEnabled()) {
                if (Util.isSet(extras.getString(SOURCE_ACTIVITY_ALERT))) {
                    showAlertDialog(extras.getString(SOURCE_ACTIVITY_ALERT), this);
                    setSourceActivityAlertMessage(null);
                }

            }

        }
        // Starts App's ping only when it is not already running, so recreating activities does not
        // start a second one.
        checkPing();
    }

    protected boolean isTabletScreen() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // NFC is set up on each resume and its foreground dispatch is stopped in onPause, so
        // dispatch is active only while this activity is in front.
        App.initNfc(this);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key only logs and never finishes the activity.
        Log.d(TAG, "backPressed");

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (App.getLibInstance() != null) {
            App.getLibInstance().stopForeGroundDispatch();
        }

    }




    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent keeps returning the intent the activity was
        // created with.
        Log.d("","");
    }


    /**
     * If the DAO finds more than one open entity, none is selected and the list is returned for
     * the caller to pick from. With exactly one, that order is opened; with none, a blank
     * OrderOpenEntity is opened. The returned list is always the DAO's list, so it is empty when a
     * new order was started.
     */
    protected List<OrderOpenEntity> createOrder(int openType, String openTypeParam, String openDeviceId) throws Exception {
        List<OrderOpenEntity> orderOpenEntities = dao.getOrderOpenEntityList(openType, openTypeParam, openDeviceId);
        if (orderOpenEntities.size() > 1) {
            OrderOpenEntity orderOpenEntity = orderOpenEntities.get(0);
            Log.d(TAG,"multiple open order");
            return orderOpenEntities;
        }
        OrderOpenEntity orderOpenEntity = null;
        if (orderOpenEntities.size() == 1) {
            orderOpenEntity = orderOpenEntities.get(0);
        } else {
            orderOpenEntity = new OrderOpenEntity();
        }
        createOrder(orderOpenEntity, openType, openTypeParam, openDeviceId);
        return orderOpenEntities;
    }

    /**
     * Sets App's open entity and selected order. openTypeParam is parsed as an integer id, so a
     * null or non-numeric value throws NumberFormatException for the guest, staff and table types.
     * Example: TABLE with "12" sets desk id 12 and names the order after desk 12.
     */
    protected void createOrder(OrderOpenEntity orderOpenEntity, int openType, String openTypeParam, String openDeviceId) throws Exception {
        App.setOrderOpenEntity(orderOpenEntity);
        String orderName = "";
        // Fast sell always starts a fresh order, named from the fast_sell string, and ignores any
        // existing order id in the open entity.
        if (openType == OPEN_TYPE.FAST_SELL.ordinal()) {
            App.setSelectedOrder(new OrderEntity());
            App.getSelectedOrder().setFastSell(OPEN_TYPE.FAST_SELL.ordinal());
            orderName = getResources().getString(R.string.fast_sell);
            App.getSelectedOrder().setOrderName(orderName);

        } else {
            // An existing order is loaded only when both the order id and its device id are set;
            // otherwise a new empty order is used.
            if (Util.isSet(orderOpenEntity.getOrderId()) && Util.isSet(orderOpenEntity.getOrderDeviceId())) {
                App.setSelectedOrder(dao.getOrderEntity(orderOpenEntity));
            } else {
                App.setSelectedOrder(new OrderEntity());
            }
            if (openType == OPEN_TYPE.ASSIGN_TO_GUEST.ordinal()
                    || openType == OPEN_TYPE.UNPAID_BILLS.ordinal()
                    || openType == OPEN_TYPE.DELIVERY.ordinal()) {
                // For the three guest-based types, openDeviceId is the guest's device id. The
                // guest is loaded and attached to the order, and its name becomes the order name.
                App.getSelectedOrder().setGuestId(Integer.valueOf(openTypeParam));
                App.getSelectedOrder().setGuestDeviceId(openDeviceId);
                GuestEntity guestEntity = dao.getGuest(App.getSelectedOrder().getGuestId(), App.getSelectedOrder().getGuestDeviceId());
                App.getSelectedOrder().setGuest(guestEntity);
                orderName = guestEntity.getName();

            } else if (openType == OPEN_TYPE.STAFF_BILL.ordinal()) {
                App.getSelectedOrder().setStaffId(Integer.valueOf(openTypeParam));
                UserEntity userEntity = dao.getUser(App.getSelectedOrder().getStaffId());
                App.getSelectedOrder().setStaff(userEntity);
                orderName = userEntity.getName();
            } else if (openType == OPEN_TYPE.TABLE.ordinal()) {
                App.getSelectedOrder().setDeskId(Integer.valueOf(openTypeParam));
                DeskEntity deskEntity =  dao.getDesk(App.getSelectedOrder().getDeskId());
                orderName = deskEntity.getName();
            }
            App.getSelectedOrder().setOrderName(orderName);
        }
        App.getSelectedOrder().setOpenType(openType);
        // Tags crash reports with the current order so a later crash can be traced to it.
        App.getCrashlytics().setCustomKey("ORDER_ID", App.getSelectedOrder().getId());
        App.getCrashlytics().setCustomKey("ORDER_DEVICE_ID", App.getSelectedOrder().getDeviceId());
        App.getCrashlytics().setCustomKey("OPEN_TYPE", openType);
    }

    public String getVersionName() {
        return App.getVersionName();
    }

    public String getClientNameForHeader() {
        return App.getClientNameForHeader();
    }

    /**
     * Returns null and starts LoginActivity when there is no user or the user has no name;
     * otherwise returns the localized "logged in" label plus the name.
     */
    public String getLoggedUser() {
        String loggedUser = "";
        if (App.getUser_2() == null || App.getUser_2().getName() == null) {
           openLoginActivity();
           return null;
        } else {
            loggedUser = getResources().getString(R.string.logged_in) + ": " + App.getUser_2().getName();
            return loggedUser;
        }
    }

    /**
     * The MIN_VALUE start is always replaced by the DAO result; DAO exceptions reach the caller.
     */
    public Integer validateLoginInput(String password) throws Exception {
        Integer ret = Integer.MIN_VALUE;
        ret = dao.validateUserPassword(password);
        Log.d(TAG, "Validate user password");
        return ret;
    }

    private void checkPing() {
        if (!App.isPingRunning() ) {
            App.startPing();
        }
    }


    /**
     * The single/multi-user setting is stored as the id of the chosen radio button; only the
     * multi-user choice opens UserAuthActivity.
     */
    protected void showUserAuthWindow() {
        if (getSession().getPref().getInt("singleMultiUser", Integer.MIN_VALUE) == R.id.radio_multi_user) {
            Intent intent = new Intent(getApplicationContext(), UserAuthActivity.class);
            startActivityForResult(intent,ACTIVITY_RESULT_USER_LOGIN);
        }
    }


    public static void showAlertDialog(String alertString, Context context) {
            DialogHelper.showDialog(context, alertString);
    }

    public UserEntity getUser_2() {
        return App.getUser_2();
    }

    public void setUserAuthPositiveButtonListener(DialogInterface.OnClickListener userAuthPositiveButtonListener) {
        this.userAuthPositiveButtonListener = userAuthPositiveButtonListener;
    }

    public void setUserAuthNegativeButtonListener(DialogInterface.OnClickListener userAuthNegativeButtonListener) {
        this.userAuthNegativeButtonListener = userAuthNegativeButtonListener;
    }

    protected void crashlyticsLog(String tag, String msg, Throwable t) {
        crashlyticsLog(tag,  msg, t, true);
    }

    /**
     * Logs to App and, when usrFriendlyError is true, shows only the generic problem text without
     * the exception details.
     */
    protected void crashlyticsLog(String tag, String msg, Throwable t, boolean usrFriendlyError) {
        App.crashlyticsLog(tag, msg, t);
        if (usrFriendlyError) {
            String message = this.getResources().getString(R.string.houston_we_got_a_problem);
            showAlertDialog(message, this);
        }
    }

    protected void handleException(String tag, String msg, Throwable t) {
        handleException(tag, msg, t, true);
    }

    /**
     * The dialog text is the generic message, then the exception message, then msg if set, each on
     * a new line. With usrFriendlyError false it only logs through App, which is how the
     * background print thread and isOnline call it.
     */
    protected void handleException(String tag, String msg, Throwable t, boolean usrFriendlyError) {
        App.handleException(tag, msg, t);
        if (usrFriendlyError) {
            String message = this.getResources().getString(R.string.houston_we_got_a_problem);
            message += "\n" + t.getMessage();
            if (Util.isSet(msg)) {
                message += "\n" + msg;
            }
            showAlertDialog(message, this);
        }
    }

    protected void writeLog(String name, String msg, int idStaff) {
        dao.writeLog(name, msg, idStaff);
    }

    /**
     * Uses staff id -1 when no user is logged in.
     */
    protected void writeLog(String name, String msg) {
        writeLog(name, msg, getUser_2() != null ? getUser_2().getId() : -1);
    }

    public String getClientName() {
        return App.getClientName();
    }

    public String getDeviceName() {
        return App.getDeviceName();
    }

    public String getClientPassword() {
        return App.getClientPassword();
    }

    public void setClientName(String clientName) {
        App.setClientName(clientName);
    }

    public void setClientPassword(String clientPassword) {
        App.setClientPassword(clientPassword);
    }

    public void setDeviceName(String deviceName) {
        App.setDeviceName(deviceName);
    }

    protected SessionManager getSession() {
        return App.getSession();
    }

    protected String getLocalizedString(int res_id) {
        return getResources().getString(res_id);
    }

    /**
     * A cached false is rechecked by App.initWifiAvailable with this activity before re-reading
     * the flag; a cached true returns at once.
     */
    protected boolean isWifiAvaible() {
        if (!App.isWifiAvaible()) {
            App.initWifiAvailable(this);
        } else {
            return true;
        }
        return App.isWifiAvaible();
    }

    public String getDeviceId_2() {
        return App.getDeviceId_2();
    }

    public String getSourceActivityAlertMessage() {
        return sourceActivityAlertMessage;
    }

    public void setSourceActivityAlertMessage(String sourceActivityAlertMessage) {
        this.sourceActivityAlertMessage = sourceActivityAlertMessage;
    }

    /**
     * Both printer settings default to on, while the QR code settings below default to off.
     */
    protected boolean isBillPrintedEnabled() {
        return getSession().getPref().getBoolean("billPrinterEnabled", true);
    }

    protected boolean isOrderPrintedEnabled() {
        return getSession().getPref().getBoolean("orderPrinterEnabled", true);
    }

    protected boolean isPrintQrCodeEnabled() {
        return getSession().getPref().getBoolean("printQrCodeEnabled", false);
    }

    protected boolean isDisplayQrCodeImageEnabled() {
        return getSession().getPref().getBoolean("displayQrCodeImageEnabled", false);
    }

    public Locale getLocale() {
        return locale;
    }

    protected void openLoginActivity() {
        Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
        startActivity((intent));
    }

    protected void callReinstallActivity() {
        Intent intent = new Intent(getApplicationContext(),ReinstallActivity.class);
        startActivity((intent));
    }

    /**
     * Diagonal in inches from pixels divided by dpi per axis. Example: 1920x1200 px at 160 dpi
     * gives 12 by 7.5 inches and sqrt(144 + 56.25) ≈ 14.15.
     */
    protected double getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt(Math.pow(xInches, 2.0) + Math.pow(yInches, 2.0));
        return diagonalInches;
    }

    /**
     * Any exception from NetworkHelper is logged without a dialog and treated as offline.
     */
    protected boolean isOnline() {
        try {
            return NetworkHelper.isOnline();
        } catch (Exception e) {
            this.handleException(TAG, "isOnline", e, false);
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PRINTER_ERROR:
                // Built with the message current at creation time; the dialog cannot be dismissed
                // by back or outside touch, only by OK.
                return new AlertDialog.Builder(FrameworkActivity.this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(getResources().getString(R.string.warning))
                        .setMessage(mPrinterErrorMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mPrinterErrorMsg = null;
                            }
                        })
                        .create();
        }
        return null;
    }

    /**
     * printerType is stored as a radio button id and defaults to Epson. The entity is added to the
     * matching App queue on a new thread so the caller does not wait. Any other printer type
     * queues nothing, and unlike handleOrderPrint this does not check the printer-enabled setting.
     */
    protected void handleBillPrint(final BillEntity billEntity) throws Exception {
        Runnable printRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    int printerType = getSession().getPref().getInt("printerType", R.id.radio_printer_type_epson);
                    if (printerType == R.id.radio_printer_type_epson) {
                        App.mWtPrinterQueue.add(billEntity);
                    } else if (printerType == R.id.radio_printer_type_sam4s) {
                        App.mWtSam4sPrinterQueue.add(billEntity);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread((printRunnable)).start();
    }

    /**
     * Queues nothing when order printing is turned off in settings.
     */
    protected void handleOrderPrint(final OrderEntity orderEntity) throws Exception {
        if (this.isOrderPrintedEnabled()) {
            Runnable printRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        int printerType = getSession().getPref().getInt("printerType", R.id.radio_printer_type_epson);
                        if (printerType == R.id.radio_printer_type_epson) {
                            App.mWtPrinterQueue.add(orderEntity);
                        } else if (printerType == R.id.radio_printer_type_sam4s) {
                            App.mWtSam4sPrinterQueue.add(orderEntity);
                        }
                    } catch (InterruptedException e) {
                        // Passes false because this runs off the UI thread; the interruption is
                        // only logged, with no dialog.
                        handleException(TAG, "handleOrderPrintRunnable", e, false);
                        e.printStackTrace();
                    }
                }
            };
            new Thread(printRunnable).start();
        }
    }

    /**
     * Walks the view tree depth first: detaches background drawable callbacks, clears image
     * bitmaps, and empties each ViewGroup after its children are handled. AdapterView is skipped
     * because it does not support removeAllViews and throws.
     */
    protected void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView)
        {
            imageView = (ImageView) view;
            imageView.setImageBitmap(null);

        }
        else if (view instanceof ViewGroup)
        {
            viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++)
            {
                unbindDrawables(viewGroup.getChildAt(i));
            }
            if( !(view instanceof AdapterView) )
            {
                viewGroup.removeAllViews();
            }
        }
        return;
    }

    /**
     * Measures the text with a new TextView's default paint, which gives the bounds in pixels,
     * then multiplies by screen density. Example: 100 px at density 2.0 returns 200.
     */
    public int getTextWidthInDp(String text, Context context) {
        TextView t = new TextView(context);
        Rect bounds = new Rect();
        Paint textPaint = t.getPaint();
        textPaint.getTextBounds(text,0,text.length(),bounds);
        int height = bounds.height();
        int width = bounds.width();
        return  (int) (width * getScale());
    }

    public float getScale() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Does nothing if Wi-Fi is off; otherwise it blocks the calling thread for six seconds between
     * turning Wi-Fi off and on.
     */
    protected void restartWifi() {
        try {
            WifiManager wifiManager =  (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
                Thread.sleep(6000);
                wifiManager.setWifiEnabled(true);
            }
        } catch (InterruptedException e) {
            this.handleException(TAG, "restartWifi", e);
        }

    }

    /**
     * Bundles the three login values into a ClientLoginEntity and runs InstallTask, which gets
     * this activity as its context.
     */
    public void installApp(String clientName, String clientPassword, String deviceName) {
        ClientLoginEntity clientLoginEntity = new ClientLoginEntity(clientName, clientPassword, deviceName);
        InstallTask task = new InstallTask(this);
        task.execute(clientLoginEntity);
    }

    /**
     * Posts the toast to the UI thread so background threads can report errors through it.
     */
    protected void handleError(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showAlert( msg);
            }
        });
    }

    /**
     * A row with no id is unsaved, except rows whose item is in App's automatic service charge
     * list. An order with no rows returns false.
     */
    protected boolean hasUnsavedOrderItems() {
        for (ItemRowEntity itemRowEntity : App.getSelectedOrder().getOrderItems()) {
            if (!Util.isSet(itemRowEntity.getId()) && !App.getAutoServiceChargeItemIdList().contains(itemRowEntity.getItem().getId())) {
                return true;
            }
        }
        return  false;
    }

    /**
     * Rebuilds a missing open type from the bill's stored order. Checks run in this order: fast
     * sell, desk, staff, guest, and the first one set wins, so an order with a desk and a guest
     * counts as TABLE.
     */
    protected void handleEmptyOpenTypeId(BillEntity billEntity) throws Exception {
        OrderOpenEntity orderOpenEntity =  new OrderOpenEntity();
        orderOpenEntity.setOrderId(billEntity.getOrderId());
        orderOpenEntity.setOrderDeviceId(billEntity.getOrderDeviceId());
        OrderEntity orderEntity = dao.getOrderEntity(orderOpenEntity);
        if (Util.isSet(orderEntity.getFastSell())) {
            billEntity.setOpenTypeId(OPEN_TYPE.FAST_SELL.ordinal());
        } else if (Util.isSet(orderEntity.getDeskId())) {
            billEntity.setOpenTypeId(OPEN_TYPE.TABLE.ordinal());
        } else if (Util.isSet(orderEntity.getStaffId())) {
            billEntity.setOpenTypeId(OPEN_TYPE.STAFF_BILL.ordinal());
        } else if (Util.isSet(orderEntity.getGuestId())) {
            GuestEntity guestEntity = dao.getGuest(orderEntity.getGuestId(), orderEntity.getGuestDeviceId());
            // The guest's regular flag picks the type: N ASSIGN_TO_GUEST, Y UNPAID_BILLS, D
            // DELIVERY; any other value leaves the bill's open type unchanged.
            if ("N".equals(guestEntity.getRegular())) {
                billEntity.setOpenTypeId(OPEN_TYPE.ASSIGN_TO_GUEST.ordinal());
            } else if ("Y".equals(guestEntity.getRegular())) {
                billEntity.setOpenTypeId(OPEN_TYPE.UNPAID_BILLS.ordinal());
            } else if ("D".equals(guestEntity.getRegular())) {
                billEntity.setOpenTypeId(OPEN_TYPE.DELIVERY.ordinal());
            }
        }
    }
}
