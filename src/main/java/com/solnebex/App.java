/*
 * Holds the process-wide state of the app as static fields and sets it up when the process starts.
 * onCreate runs init, which reads the device id, Firebase handles, locale, session and printer
 * queues and asks the DAO for client data. It then creates the SQL send helper and runs
 * refreshApp, which loads the cached lists and maps and starts the background pieces. Other code
 * reads the caches through static getters, most of which reload from the DAO when their field is
 * still null. The same class starts and stops the ping timer, the sync service, the connectivity
 * receiver and the socket server.
 */
package com.solnebex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ralvelor.nfclib.NxpNfcLib;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.db.SolneBexSqlDAO;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.BillPaymentsEntity;
import com.solnebex.entity.CategoryEntity;
import com.solnebex.entity.DeskEntity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.ItemEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.OrderPrintedNr;
import com.solnebex.entity.PrintEntity;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;
import com.solnebex.entity.SqlStore;
import com.solnebex.entity.UserEntity;
import com.solnebex.network.SendSqlHelper;
import com.solnebex.network.SimpleSocketServer;
import com.solnebex.printer.WtPrinterExecutor;
import com.solnebex.printer.WtPrinterQueue;
import com.solnebex.printer.WtSam4sPrinterQueue;
import com.solnebex.receivers.WtBroadcastReceiver;
import com.solnebex.services.SyncService;
import com.solnebex.tasks.PingTask;
import com.solnebex.util.Const;
import com.solnebex.util.SchemeHelper;
import com.solnebex.util.SessionManager;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

/**
 * Every field is static, so one copy is shared by all activities, services and tasks for the life
 * of the process.
 */
public class App extends Application {
    private static final String TAG = App.class.getName();

    private static UserEntity mUser;
    private static String mDeviceName;
    private static String mDeviceId;
    private static String mClientName;
    private static String mClientNameForHeader;
    private static String mVersionName;
    private static String mClientPassword;
    private static String mVersion;
    private static long mLastSyncTime;
    private static boolean mSyncServiceStarted;
    private static boolean mWifiReceiverRegistered;
    private static boolean mPingRunning;
    private static boolean mWifiAvailable;
    private static boolean mWorkingOnline;
    /**
     * Starts as an empty list and is only replaced through setFailedStandId; the getter hands out
     * this same list.
     */
    private static List<Integer> mFailedStandId = new ArrayList<>();
    private static List<CategoryEntity> mCategoriesList;
    private static List<CategoryEntity> mStandCategoriesList;
    private static List<DeskEntity> mDeskList;
    /**
     * Filled from SolneBexSqlDAO.getItems and rebuilt by refreshItemsMap or replaced by
     * setItemsMap.
     */
    private static Map<Integer, List<ItemEntity>> mItemsMap;
    private static Map<Integer, String> mCategoryPrinterIpMap;
    private static Map<Integer, Integer> mCategoryPrintCountMap;
    /**
     * Starts empty and is handed out as the same list by getNotReachablePrinters, so callers
     * change it in place.
     */
    private static List<String> mNotReachablePrinters = new ArrayList<>();
    private static Map<String, String> mPrinterIpNameMap;
    private static PrintEntity mPrintEntity;
    /**
     * Holds the next order number to hand out; getPrintedOrderNr returns it and then moves it on
     * by one.
     */
    private static int mPrintedOrderNr;
    private static List<OrderPrintedNr> orderPrintedNrList;
    private static OrderEntity mSelectedOrder;
    private static List<BillEntity> mBillEntityList;
    private static List<BillPaymentsEntity> billPaymentsEntityList;
    private static OrderOpenEntity mOrderOpenEntity;
    private static List<String> targetDevicesId;
    private static Locale mLocale;
    private static String mFolderName;
    private static DisplayMetrics mDisplayMetrics;
    /**
     * Cache for getScreenSize, separate from mDisplayMetrics, which init reads from the resources.
     */
    private static DisplayMetrics displayMetrics;
    private static String mClientScheme;
    private static boolean mShopAir;
    /**
     * The four service-charge fields are built together by refreshAutoServiceChargeItemRowEntities
     * and read through their lazy getters.
     */
    private static ItemEntity mAutoServiceChargeItemEntity;
    private static List<ItemEntity> mAutoServiceChargeItemEntityList;
    private static List<Integer> mAutoServiceChargeItemIdList;
    private static Map<Integer, ItemEntity> mAutoServiceChargeItemEntityMap;


    /**
     * The DAO is created once in init and shared by every static method here.
     */
    @SuppressLint("StaticFieldLeak")
    private static SolneBexSqlDAO mDao;
    /**
     * Both printer queues are public and created in init, so they stay null if init fails before
     * reaching them.
     */
    public static WtPrinterQueue mWtPrinterQueue;
    public static WtSam4sPrinterQueue mWtSam4sPrinterQueue;

    private static WtPrinterExecutor mWtPrinterExecutor = WtPrinterExecutor.getsInstance();
    private static SendSqlHelper mSendSqlHelper;
    private static SessionManager mSession;

    private static Context mContext;
    /**
     * Kept so stopSyncService can stop the same service that startSyncService started.
     */
    private static Intent mSyncServiceIntent;
    private static BroadcastReceiver mWtBroadcastReceiver;
    private static Timer mPingTimer;
    private static SimpleSocketServer mSimpleSocketServer;
    /**
     * Public and written by other code; this class only sets it to zero.
     */
    public static long mLastPrintTime = 0;
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static FirebaseCrashlytics mCrashlytics;

    /**
     * The order matters: init sets mContext and mDao, which both refreshApp and the send helper
     * path depend on.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, " #### App.onCreate() #### start");
        init();
        initSendSqlTask();
        refreshApp();
        Log.d(TAG, " #### App.onCreate() #### end");
    }

    /**
     * mContext is set first because initWifiAvailable, the version lookup and every later static
     * method read it.
     */
    private void init() {
        mContext = this;
        @SuppressLint("HardwareIds")
        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        mDeviceId = android_id;
        initFirebase();
        // Compares two string resources, so the flag is true only when the app name resource
        // equals the shopair resource.
        mShopAir = getResources().getString(R.string.shopair).equals(getResources().getString(R.string.app_name));

        mDisplayMetrics = mContext.getResources().getDisplayMetrics();
        // The null check keeps a DAO that already exists in this process instead of replacing it.
        if (mDao == null) {
            mDao = new SolneBexSqlDAO();
        }

        initWifiAvailable(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mLocale = getResources().getConfiguration().getLocales().get(0);
        } else{
            mLocale = getResources().getConfiguration().locale;
        }


        // One catch covers the whole block, so if any step throws, the steps after it are skipped
        // and their fields stay null, for example device name, client name and version when
        // getClientScheme fails.
        try {
            mSession = new SessionManager(getApplicationContext());
            mWorkingOnline = getSession().getPref().getBoolean("workingOnline", true);

            mWtPrinterQueue = new WtPrinterQueue();
            mWtSam4sPrinterQueue = new WtSam4sPrinterQueue();
            mClientScheme = mDao.getClientScheme();
            mDeviceName = mDao.getDeviceName(mDeviceId);
            mClientName = mDao.getClientName();
            mVersion = mContext.getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            crashlyticsLog(TAG, "init", e);
        }
    }

    private void initFirebase() {
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * True only when an active network exists and it is of the Wi-Fi or Ethernet type; mobile data
     * or no network gives false.
     */
    public static void initWifiAvailable(Context context) {
        ConnectivityManager localConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
        mWifiAvailable = ((localNetworkInfo != null) && ((localNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) || localNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET));
    }

    private static void initSendSqlTask() {
        mSendSqlHelper = SendSqlHelper.getInstance();
    }

    /**
     * Requires onCreate to have run initSendSqlTask, since mSendSqlHelper is null before that.
     */
    public static void sendSql() {
        mSendSqlHelper.send();
    }

    private static NxpNfcLib libInstance = null;

    /**
     * Does nothing when the device has no NFC adapter or NFC is switched off, leaving libInstance
     * as it was.
     */
    public static void initNfc(Activity activity) {
        NfcManager manager = (NfcManager) mContext.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            libInstance = null;
            libInstance = NxpNfcLib.getInstance();
            String key = mContext.getResources().getString(R.string.mifare_key);
            String offlineKey = mContext.getResources().getString(R.string.mifare_offline_key);
            // The activity is registered with the two key strings taken from the app resources,
            // then foreground dispatch is started so this activity receives tag events.
            libInstance.registerActivity(activity, key, offlineKey);

            libInstance.isActivityRegistered();
            if (libInstance != null)
                libInstance.startForeGroundDispatch();

        }
    }

    /**
     * Does nothing while no client name is set, so on a device without client data the caches,
     * receiver, ping and socket server are not started here.
     */
    public static void refreshApp() {
        if (Util.isSet(mClientName)) {
            mClientNameForHeader = mContext.getResources().getString(R.string.client) + ": " + mClientName;
            mVersionName = SchemeHelper.getString(R.string.waiter_tablet) + " " + getVersion() + " " + mContext.getResources().getString(R.string.year);
            refreshClientScheme();
            refreshPrintedOrderNr();
            refreshTargetDevices();
            refreshCategoriesList();
            refreshDeskList();
            refreshItemsMap();
            refreshCategoryPrinterIpMap();
            refreshCategoryPrintCountMap();
            // refreshPrintEntity must run before refreshAutoServiceChargeItemRowEntities, which
            // reads the print entity through getPrintEntity.
            refreshPrintEntity();
            refreshBillPrinter();
            refreshPrinterIpNameMap();
            refreshDeskPosition();
            refreshAutoServiceChargeItemRowEntities();
            // The old receiver is unregistered through the old mWtBroadcastReceiver reference, so
            // this must happen before the field is replaced below.
            unregisterWtBroadcastReceiver();
            mWtBroadcastReceiver = new WtBroadcastReceiver();
            registerWtBroadcastReceiver();
            startPing();
            initSimpleSocketServer();
        }
    }

    /**
     * Reads the stored counter and falls back to 1 when the value is zero or fails Util.isSet; a
     * DAO exception is logged and the old value is kept.
     */
    public static void refreshPrintedOrderNr() {
        try {
            mPrintedOrderNr = mDao.getPrintedOrderNr();
            if (!Util.isSet(mPrintedOrderNr) || mPrintedOrderNr == 0) {
                mPrintedOrderNr = 1;
            }
        } catch (Exception e) {
            crashlyticsLog(TAG, "refreshPrintedOrderNr", e);
        }
    }

    public static void refreshDeskPosition() {
        try {
            App.getDao().saveDeskPosition();
        } catch (Exception e) {
            crashlyticsLog(TAG, "refreshDeskPosition", e);
        }
    }

    /**
     * Unlike getTargetDevicesId this always queries the DAO, and exceptions are not caught here.
     */
    public static void refreshTargetDevices() {
        targetDevicesId = App.getDao().getTargetDevicesId();
    }

    /**
     * A target device matches when its id appears anywhere inside the given id, because contains
     * is a substring test. For each match, every stored SQL row with a set id and set SQL text is
     * marked dirty for that device. Exceptions reach the caller.
     */
    public static void refreshSqlStoreDirty(String id) throws Exception {
        List<String> mTargetDevices = mDao.getTargetDevicesId();
        for (String mTargetDevice : mTargetDevices) {
            if (id.contains(mTargetDevice)) {
                List<SqlStore> mSqlStoreData = mDao.getLocalhostSqlStoreData(mTargetDevice);
                for (SqlStore singleSqlData : mSqlStoreData){
                    if (singleSqlData!=null && Util.isSet(singleSqlData.getId()) && Util.isSet(singleSqlData.getSql())){
                        mDao.insertSqlStoreDirty(singleSqlData.getId(), mTargetDevice);
                    }
                }
            }
        }
    }

    /**
     * Not wrapped in try, so a DAO exception reaches the caller, unlike refreshDeskList.
     */
    public static void refreshCategoriesList() {
        mCategoriesList = mDao.getCategories();
    }

    public static void refreshStandCategoriesList() {
        mStandCategoriesList = mDao.loadStandCategories();
    }

    public static void refreshDeskList() {
        try {
            mDeskList = mDao.getDesks();
        } catch (Exception e) {
            crashlyticsLog(TAG, "clientName: " + mClientName + " - refreshDeskList ", e);
        }
    }

    public static void refreshItemsMap() {
        mItemsMap = mDao.getItems();
    }

    /**
     * Copies the cached device name onto the fresh print entity and then fills in the bill printer
     * IP through refreshBillPrinter.
     */
    public static void refreshPrintEntity() {
        mPrintEntity = mDao.getPrintEntity();
        mPrintEntity.setDeviceName(mDeviceName);
        refreshBillPrinter();
    }

    /**
     * On failure the old map stays in place and the exception is only logged.
     */
    public static void refreshCategoryPrinterIpMap() {
        try {
            mCategoryPrinterIpMap = mDao.getCategoryPrinterIpMap();
        } catch (Exception e) {
            crashlyticsLog(TAG, "refreshCategoryPrinterIpMap", e);
        }
    }

    public static void refreshCategoryPrintCountMap() {
        try {
            mCategoryPrintCountMap = mDao.getCategoryPrintCountMap();
        } catch (Exception e) {
            crashlyticsLog(TAG, "refreshCategoryPrinterIpMap", e);
        }
    }

    public static void refreshPrinterIpNameMap() {
        try {
            mPrinterIpNameMap = mDao.getPrinterIpNameMap();
        } catch (Exception e) {
            crashlyticsLog(TAG, "refreshPrinterIpNameMap", e);
        }
    }

    /**
     * Creates the print entity first when none is cached, then stores the bill printer IP from the
     * DAO on it.
     */
    public static void refreshBillPrinter() {
        try {
            if (mPrintEntity==null){
                refreshPrintEntity();
            }
            mPrintEntity.setBillPrinterIp(mDao.getBillPrinterIp());
        } catch (Exception e) {
            crashlyticsLog(TAG, "refreshBillPrinter", e);
        }
    }

    /**
     * Requires mSelectedOrder to be set; the id, device id and the four values read here are taken
     * before the try block.
     */
    public static void refreshSelectedOrder() {
        OrderOpenEntity orderOpenEntity = new OrderOpenEntity();
        orderOpenEntity.setOrderId(mSelectedOrder.getId());
        orderOpenEntity.setOrderDeviceId(mSelectedOrder.getDeviceId());
        // Open type, name, guest and staff are saved before the reload and put back on the
        // reloaded order, so they survive whatever the DAO returns for them.
        int openType = mSelectedOrder.getOpenType();
        String orderName = mSelectedOrder.getOrderName();
        GuestEntity guest = mSelectedOrder.getGuest();
        UserEntity user = mSelectedOrder.getStaff();

        try {
            // If the DAO throws, mSelectedOrder still points to the old object, since the
            // assignment never happens.
            mSelectedOrder = mDao.getOrderEntity(orderOpenEntity);
            mSelectedOrder.setOpenType(openType);
            mSelectedOrder.setOrderName(orderName);
            mSelectedOrder.setGuest(guest);
            mSelectedOrder.setStaff(user);
        } catch (Exception e) {
            crashlyticsLog(TAG, "refreshSelectedOrder", e);
        }
    }

    public static SolneBexSqlDAO getDao() {
        return mDao;
    }

    /**
     * Loads the user from the DAO and tags Analytics and Crashlytics with the id as a string, for
     * example 42 becomes "42".
     */
    public static void setUserId(Integer userId) {
        App.setUser(App.getDao().getUser(userId));
        mFirebaseAnalytics.setUserId(userId + "");
        mCrashlytics.setUserId(userId + "");
    }


    public static Map<String, String> getPrinterIpNameMap() {
        if (mPrinterIpNameMap == null) {
            refreshPrinterIpNameMap();
        }
        return mPrinterIpNameMap;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return mDisplayMetrics;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Replaces the field with a new server each time, and refreshApp calls this on every run with
     * a client name.
     */
    public static void initSimpleSocketServer() {
        mSimpleSocketServer = new SimpleSocketServer();
    }

    public static void stopSimpleSocketServer() {
        mSimpleSocketServer.closeSocket();
    }

    public static List<String> getTargetDevicesId() {
        return targetDevicesId;
    }

    public static boolean isSyncServiceStarted() {
        return mSyncServiceStarted;
    }

    public static void setSyncServiceStarted(boolean syncServiceStarted) {
        App.mSyncServiceStarted = syncServiceStarted;
    }

    public static boolean isWifiAvaible() {
        return mWifiAvailable;
    }

    public static void setWifiAvaible(boolean wifiAvaible) {
        App.mWifiAvailable = wifiAvaible;
    }

    /**
     * Reads ANDROID_ID again only when the cached id fails Util.isSet, then caches it.
     */
    public static String getDeviceId_2() {
        if (!Util.isSet(mDeviceId)) {
            @SuppressLint("HardwareIds")
            String android_id = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            mDeviceId = android_id;
        }
        return mDeviceId;
    }

    public static OrderEntity getSelectedOrder() {
        return mSelectedOrder;
    }

    public static void setSelectedOrder(OrderEntity selectedOrder) {
        App.mSelectedOrder = selectedOrder;
    }

    public static UserEntity getUser_2() {
        return App.mUser;
    }

    public static void setUser(UserEntity user) {
        App.mUser = user;
    }

    public static OrderOpenEntity getOrderOpenEntity() {
        return mOrderOpenEntity;
    }

    public static void setOrderOpenEntity(OrderOpenEntity mOrderOpenEntity) {
        App.mOrderOpenEntity = mOrderOpenEntity;
    }

    public static List<BillEntity> getBillEntityList() {
        return App.mBillEntityList;
    }

    public static void setBillEntityList(List<BillEntity> billEntityList) {
        App.mBillEntityList = billEntityList;
    }

    public static Locale getLocale() {
        return mLocale;
    }

    /**
     * The categories list is reloaded when it is null or empty; most other getters here reload
     * only on null.
     */
    public static List<CategoryEntity> getCategoriesList() {
        if (mCategoriesList == null || mCategoriesList.size() == 0) {
            refreshCategoriesList();
        }
        return mCategoriesList;
    }

    public static List<CategoryEntity> getStandCategoriesList() {
        if (mStandCategoriesList == null || mStandCategoriesList.size() == 0) {
            refreshStandCategoriesList();
        }
        return mStandCategoriesList;
    }

    public static List<DeskEntity> getDeskList() {
        if (mDeskList == null) {
            refreshDeskList();
        }
        return mDeskList;
    }

    /**
     * Looks the name up from the DAO by device id only while the cached name is unset; a failure
     * is logged and the unset value is returned.
     */
    public static String getDeviceName() {
        if (!Util.isSet(mDeviceName)) {
            try {
                mDeviceName = mDao.getDeviceName(getDeviceId_2());
            } catch (Exception e) {
                crashlyticsLog(TAG, "getDeviceName", e);
            }
        }
        return mDeviceName;
    }

    public static void setDeviceName(String mDeviceName) {
        App.mDeviceName = mDeviceName;
    }

    public static String getClientName() {
        return mClientName;
    }

    public static void setClientName(String clientName) {
        App.mClientName = clientName;
    }

    /**
     * The password is loaded once on first use; after a failure it stays null, so the next call
     * tries again.
     */
    public static String getClientPassword() {
        if (mClientPassword == null) {
            try {
                mClientPassword = mDao.getClientPassword();
            } catch (Exception e) {
                crashlyticsLog(TAG, "getClientPassword", e);
            }
        }
        return mClientPassword;
    }

    public static void setClientPassword(String mClientPassword) {
        App.mClientPassword = mClientPassword;
    }

    public static long getLastSyncTime() {
        return mLastSyncTime;
    }

    public static void setLastSyncTime(long lastSyncTime) {
        App.mLastSyncTime = lastSyncTime;
    }

    /**
     * Lazy: builds the print entity on the first call, which also sets its device name and bill
     * printer IP.
     */
    public static PrintEntity getPrintEntity() {
        if (mPrintEntity == null) {
            refreshPrintEntity();
        }
        return mPrintEntity;
    }

    public static void setPrintEntity(PrintEntity mPrintEntity) {
        App.mPrintEntity = mPrintEntity;
    }

    public static Map<Integer, List<ItemEntity>> getItemsMap() {
        if (mItemsMap == null) {
            refreshItemsMap();
        }
        return mItemsMap;
    }

    public static void setItemsMap(Map<Integer, List<ItemEntity>> itemsMap) {
        App.mItemsMap = itemsMap;
    }

    public static Map<Integer, String> getCategoryPrinterIpMap() {
        if (mCategoryPrinterIpMap == null) {
            refreshCategoryPrinterIpMap();
        }
        return mCategoryPrinterIpMap;
    }

    public static Map<Integer, Integer> getCategoryPrintCountMap() {
        if (mCategoryPrintCountMap == null) {
            refreshCategoryPrintCountMap();
        }
        return mCategoryPrintCountMap;
    }

    public static List<String> getNotReachablePrinters() {
        return mNotReachablePrinters;
    }

    /**
     * Each call tags Crashlytics with the current user id, client name and device id. The
     * exception and message go to Crashlytics only when a client name is set; otherwise only the
     * stack trace is written to logcat.
     */
    public static void crashlyticsLog(String tag, String message, Throwable e) {
        if (mUser != null) {
            mCrashlytics.setUserId(mUser.getId() + "");
        }
        mCrashlytics.setCustomKey("CLIENT_NAME", mClientName);
        mCrashlytics.setCustomKey("DEVICE_ID", mDeviceId);
        if (mClientName!=null) {
            mCrashlytics.recordException(e);
            mCrashlytics.log("E/" + tag + ": " + message);
        } else{
            Log.e(tag, Log.getStackTraceString(e));
        }
    }

    public static void analyticsLogEvent(String eventName, Bundle bundle) {
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Builds a message of exception class, exception message and caller text, one per line, or a
     * "NullPointer" line and the text when e is null. It is written to logcat and through the DAO
     * with the current user id, or -1 when no user is set.
     */
    public static void handleException(String tag, String message, Throwable e) {
        crashlyticsLog(tag, message, e);
        String logType = Const.LOG_TYPES.EXCEPTION.toString();

        String logMsg;
        if (e != null) {
            logMsg =
                    e.getClass().getName() + "\n"
                            + e.getMessage() + "\n"
                            + message;
        } else {
            logMsg =
                    "NullPointer" + "\n"
                            + message;
        }

        Log.d(logType, logMsg);
        App.getDao().writeLog(logType, logMsg, (getUser_2() != null) ? getUser_2().getId() : -1);
    }

    /**
     * Runs only when no ping is marked running; stopPing first cancels any leftover timer so two
     * timers never fire together.
     */
    public static void startPing() {
        if (!mPingRunning) {
            stopPing();
            mPingTimer = new Timer("pingTimer");
            // First run after 600 ms, then every 1000 * 60 * 60 = 3,600,000 ms, which is one hour.
            long delay = 600;
            long intevalPeriod = 1000 * 60 * 60;
            // schedules the task to be run in an interval
            mPingTimer.schedule(new PingTask(), delay,
                    intevalPeriod);
            mPingRunning = true;
        }
    }

    /**
     * Timer.cancel stops further runs and purge removes cancelled tasks from the timer queue; the
     * flag is cleared even when no timer exists.
     */
    public static void stopPing() {
        if (mPingTimer != null) {
            mPingTimer.cancel();
            mPingTimer.purge();
        }
        mPingRunning = false;
    }

    public static boolean isPingRunning() {
        return mPingRunning;
    }

    public static void setPingRunning(boolean mPingRunning) {
        App.mPingRunning = mPingRunning;
    }

    /**
     * Starts the service once and only in online mode. From Android O on it must be started as a
     * foreground service, so that call is used there and startService before it.
     */
    public static void startSyncService() {
        if (!mSyncServiceStarted && mWorkingOnline) {
            mSyncServiceIntent = new Intent(mContext, SyncService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(mSyncServiceIntent);
            } else {
                mContext.startService(mSyncServiceIntent);
            }
            mSyncServiceStarted = true;
        }
    }

    /**
     * Only acts when startSyncService has created an intent; otherwise the started flag is left
     * unchanged.
     */
    public static void stopSyncService() {
        if (mSyncServiceIntent != null) {
            mContext.stopService(mSyncServiceIntent);
            mSyncServiceStarted = false;
        }
    }

    public static String getVersion() {
        return mVersion;
    }

    /**
     * Registers for connectivity-change broadcasts unless the receiver is already registered while
     * the sync service is running, and marks it registered.
     */
    public static void registerWtBroadcastReceiver() {
        if (!mWifiReceiverRegistered || !mSyncServiceStarted) {
            mContext.registerReceiver(mWtBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            mWifiReceiverRegistered = true;
        }
    }

    /**
     * The flag is cleared before unregistering, so it reads false even if unregisterReceiver
     * throws.
     */
    public static void unregisterWtBroadcastReceiver() {
        if (mWifiReceiverRegistered) {
            mWifiReceiverRegistered = false;
            mContext.unregisterReceiver(mWtBroadcastReceiver);
        }
    }

    public static String getVersionName() {
        return mVersionName;
    }

    public static String getClientNameForHeader() {
        return mClientNameForHeader;
    }

    /**
     * Hands out the current number and stores the next one. Example: with 5 cached, it returns 5,
     * moves the field to 6 and passes 6 to increasePrintedOrderNr. Zero or an unset value is first
     * turned into 1.
     */
    public static int getPrintedOrderNr() {
        if (!Util.isSet(mPrintedOrderNr) || mPrintedOrderNr == 0) {
            mPrintedOrderNr = 1;
        }
        int ret = mPrintedOrderNr;
        mPrintedOrderNr++;
        try {
            mDao.increasePrintedOrderNr(mPrintedOrderNr);
        } catch (Exception e) {
            crashlyticsLog(TAG, "increasePrintedOrderNr", e);
        }

        return ret;
    }

    /**
     * The field is set before the DAO call, so it keeps the new value even if saving it fails.
     */
    public static void setPrintedOrderNr(int printedOrderNr) {
        try {
            mPrintedOrderNr = printedOrderNr;
            mDao.setPrintedOrderNr(mPrintedOrderNr);
        } catch (Exception e) {
            crashlyticsLog(TAG, "setPrintedOrderNr", e);
        }
    }

    /**
     * Never returns null; the empty list is created on first use and the same list is returned
     * after that.
     */
    public static List<OrderPrintedNr> getOrderPrintedNrList() {
        if (orderPrintedNrList == null) {
            orderPrintedNrList = new ArrayList<>();
        }
        return orderPrintedNrList;
    }

    public static List<Integer> getFailedStandId() {
        return mFailedStandId;
    }

    public static void setFailedStandId(List<Integer> mFailedStandId) {
        App.mFailedStandId = mFailedStandId;
    }

    public static int getScreenWidth() {
        return getScreenSize().widthPixels;
    }

    /**
     * Computed once from the default display through WindowManager, then the cached object is
     * returned on later calls.
     */
    public static DisplayMetrics getScreenSize() {
        if (displayMetrics != null)
            return displayMetrics;

        WindowManager wm = (WindowManager) App.getContext().getSystemService(WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    public static WtPrinterExecutor getWtPrinterExecutor() {
        return mWtPrinterExecutor;
    }

    /**
     * Builds a smallest-width folder name from the shorter screen side in dp and caches it.
     * Example: 1200 x 1920 px at 240 dpi gives density 1.5, sides 800 and 1280 dp, so
     * "layout-sw800dp".
     */
    public static String getFolderName() {
        if (mFolderName != null) {
            return mFolderName;
        }
        int width = mContext.getResources().getDisplayMetrics().widthPixels;
        int height = mContext.getResources().getDisplayMetrics().heightPixels;
        // densityDpi divided by 160 gives the scale from dp to pixels, since 160 dpi is the
        // baseline density.
        float density = mContext.getResources().getDisplayMetrics().densityDpi / 160f;
        mFolderName = "layout-sw" + ((int) Math.min(width / density, height / density)) + "dp";
        return mFolderName;
    }

    /**
     * Returns the screen diagonal in inches from pixel size and densityDpi. Example: 1200 x 1920
     * px at 240 dpi is 5 by 8 inches, so sqrt(25 + 64), about 9.43.
     */
    public static float getScreenInchSizeByDensityDpi() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        double wi = (double) dm.widthPixels / (double) dm.densityDpi;
        double hi = (double) dm.heightPixels / (double) dm.densityDpi;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        double screenInches = Math.sqrt(x + y);

        return (float) screenInches;
    }

    public static SessionManager getSession() {
        return mSession;
    }

    public static NxpNfcLib getLibInstance() {
        return libInstance;
    }

    public static void refreshClientScheme() {
        try {
            mClientScheme = mDao.getClientScheme();
        } catch (Exception e) {
            crashlyticsLog(TAG, "refreshClientScheme", e);
        }
    }

    /**
     * Reads the scheme from the DAO only while the cached value is unset; refreshClientScheme
     * always reads it.
     */
    public static String getClientScheme() {
        if (!Util.isSet(mClientScheme)) {
            try {
                mClientScheme = mDao.getClientScheme();
            } catch (Exception e) {
                crashlyticsLog(TAG, "getClientScheme", e);
            }
        }
        return mClientScheme;
    }

    public static void setClientScheme(String mClientScheme) {
        App.mClientScheme = mClientScheme;
    }

    public static boolean isShopAir() {
        return mShopAir;
    }

    public static FirebaseCrashlytics getCrashlytics() {
        return mCrashlytics;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    /**
     * Does the work only when the print entity enables auto service charge. It takes the first
     * service-charge category whose status equals the SZERVIZDIJ ordinal and loads its items. The
     * first item becomes the main entity, renamed to the localized service charge text, and all
     * item ids and a VAT-keyed map are built. Exceptions are logged, and fields set before the
     * failure keep their new values.
     */
    public static void refreshAutoServiceChargeItemRowEntities() {
        if (getPrintEntity().isAutoAddServiceCharge()) {
            try {
                // Integer.MIN_VALUE marks that no matching category was found yet.
                int categoryId = Integer.MIN_VALUE;
                List<CategoryEntity> categoriesList = App.getDao().getServiceChargeCategories();
                for (CategoryEntity c: categoriesList){
                    Log.d(TAG, c.getName());
                    if (c.getStatus()== SolneBexSqlDAO.CATEGORIES_STATUS.SZERVIZDIJ.ordinal()){
                        categoryId = c.getId();
                        break;
                    }
                }

                if (Util.isSet(categoryId)) {
                    mAutoServiceChargeItemIdList = new ArrayList<>();
                    mAutoServiceChargeItemEntityMap = new HashMap<>();
                    mAutoServiceChargeItemEntityList = App.getDao().getServiceChargeItems(categoryId);
                    mAutoServiceChargeItemEntity = mAutoServiceChargeItemEntityList.get(0);
                    if (mAutoServiceChargeItemEntity != null)
                        mAutoServiceChargeItemEntity.setName(App.getContext().getResources().getString(R.string.service_charge));
                }
                for (ItemEntity ieTmp: mAutoServiceChargeItemEntityList){
                    mAutoServiceChargeItemIdList.add(ieTmp.getId());
                    // The key is the VAT truncated to an int, so for two items whose VAT has the
                    // same whole number the later item replaces the earlier one.
                    mAutoServiceChargeItemEntityMap.put(ieTmp.getVat().intValue(), ieTmp);
                }
            } catch (Exception e) {
                crashlyticsLog(TAG, "refreshAutoServiceChargeItemRowEntity", e);
            }
        } else {
            mAutoServiceChargeItemEntity = null;
            mAutoServiceChargeItemEntityList = null;
            mAutoServiceChargeItemIdList = new ArrayList<>();
        }
    }

    /**
     * A null entity makes this refresh on each call, so with the feature off every call asks the
     * DAO again through getPrintEntity.
     */
    public static ItemEntity getAutoServiceChargeItemEntity() {
        if (mAutoServiceChargeItemEntity == null) {
            refreshAutoServiceChargeItemRowEntities();
        }
        return mAutoServiceChargeItemEntity;
    }

    public static List<ItemEntity> getAutoServiceChargeItemEntityList() {
        if (mAutoServiceChargeItemEntityList == null) {
            refreshAutoServiceChargeItemRowEntities();
        }
        return mAutoServiceChargeItemEntityList;
    }

    public static Map<Integer, ItemEntity> getAutoServiceChargeItemEntityMap() {
        if (mAutoServiceChargeItemEntityMap == null) {
            refreshAutoServiceChargeItemRowEntities();
        }
        return mAutoServiceChargeItemEntityMap;
    }

    public static List<Integer> getAutoServiceChargeItemIdList() {
        if (mAutoServiceChargeItemIdList == null) {
            refreshAutoServiceChargeItemRowEntities();
        }
        return mAutoServiceChargeItemIdList;
    }

    public static boolean isWorkingOnline() {
        return mWorkingOnline;
    }

    public static void setWorkingOnline(boolean workingOnline) {
        App.mWorkingOnline = workingOnline;
    }

    /**
     * True only when a main service-charge entity with an id exists and the given non-null id is
     * among the loaded service-charge item ids; the getters may trigger a refresh.
     */
    public static boolean isAutoServiceChargeItem(Integer itemId) {
        return getAutoServiceChargeItemEntity() != null
                && getAutoServiceChargeItemEntity().getId() != null
                && itemId != null
                && getAutoServiceChargeItemIdList().contains(itemId.intValue());
    }

    /**
     * Checks the quantity type of each row's item against SERVICE_CHARGE; a bill with no rows
     * gives false.
     */
    public static boolean billContainsServiceChargeItem(BillEntity billEntity) {
        for (ItemRowEntity iRE : billEntity.getBillItems()) {
            if (iRE.getItem().getQuantityId().intValue() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats the service-charge item's out price as a percentage. Example: amount 2000 with price
     * 10 gives 2000 * 0.10 = 200.
     */
    public static Double getServiceChargeAmount(Double amount) {
        return amount * (getAutoServiceChargeItemEntity().getPriceOut() / 100.0);
    }

    /**
     * Only table, assign-to-guest and unpaid-bills open types count. openTypeId is unboxed for the
     * comparison, so it must not be null.
     */
    public static boolean isServiceChargeableOrder(Integer openTypeId) {
        if (openTypeId == FrameworkActivity.OPEN_TYPE.TABLE.ordinal()
                || openTypeId == FrameworkActivity.OPEN_TYPE.ASSIGN_TO_GUEST.ordinal()
                || openTypeId == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the flag from the session preferences, defaulting to false when it was never stored.
     */
    public static boolean isPrintQrCodeEnabled() {
        return App.getSession().getPref().getBoolean("printQrCodeEnabled", false);
    }

    public static boolean isGeneratePaymentQrCodeEnabled() {
        return App.getSession().getPref().getBoolean("generatePaymentQrCodeEnabled", false);
    }

    /**
     * Like getOrderPrintedNrList, never returns null and shares one list across callers.
     */
    public static List<BillPaymentsEntity> getBillPaymentsEntityList() {
        if (billPaymentsEntityList == null) {
            billPaymentsEntityList = new ArrayList<>();
        }
        return App.billPaymentsEntityList;
    }
}
