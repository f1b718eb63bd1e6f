/*
 * Sends an order's items or a bill to network receipt printers from a background AsyncTask and
 * records each job's print status through the DAO. A constructor takes either a BillEntity or an
 * OrderEntity plus a printer type, and both work out the fast-sell printed order number shared
 * through App's OrderPrintedNr list. For orders, onPreExecute groups the items by the printer IP
 * mapped to their category, and doInBackground calls print once per group. A bill goes to the bill
 * printer IP as one job. print builds the layout through PrinterData or Sam4sPrinterData, connects
 * and sends, stores status "P", "E" or "Y", and adds any failing IP to App's not-reachable list.
 */
package com.solnebex.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.zenvavia.io.OnConnectListener;
import com.zenvavia.printer.Sam4sBuilder;
import com.zenvavia.printer.Sam4sPrint;
import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.OrderPrintedNr;
import com.solnebex.entity.PrintEntity;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;
import com.solnebex.printer.PrinterData;
import com.solnebex.printer.Sam4sPrinterData;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Deprecated
public class WtPrinterTask extends AsyncTask<Void, Integer, Void> implements ReceiveListener, OnConnectListener {
    private static final String TAG = "WtPrinterTask";

    /**
     * Milliseconds used as the Printer connect and send timeout, and as the upper bound of the
     * Sam4sPrint connection poll.
     */
    private static final int SEND_TIMEOUT = 10 * 1000;
    private static final int LINE_MAX_LENGTH = 48;
    private static final int IMAGE_WIDTH_MAX = 512;

    private static final int PRINT_TLP_LINE_MAX_LENGTH = 48;
    private static final int PRINT_TLP_UNIT_AMOUNT_LENGTH = 6;
    private static final int PRINT_TLP_UNIT_PRICE_LENGTH = 10;
    private static final int PRINT_TLP_TOTAL_PRICE_LENGTH = 12;

    private Context mContext;
    private Locale mLocale;
    /**
     * Filled in onPreExecute only when an order is printed. Keys are printer IPs and values are
     * the order items whose category maps to that IP.
     */
    Map<String, List<ItemRowEntity>> mPrinterIpItemRowEntityMap;
    private PrintEntity mPrintEntity;

    protected BillEntity mBillEntity;
    protected OrderEntity mOrderEntity;
    /**
     * Integer.MIN_VALUE means no printed order number. It is replaced only for fast-sell orders
     * and is passed to the layout builders as is.
     */
    private int mPrintedOrderNr = Integer.MIN_VALUE;

    private int printerType;

    /**
     * Set when the task is built, so the elapsed time logged after each print counts from
     * construction, including any wait before execution and any earlier jobs in the same run.
     */
    private long mStartMillis = System.currentTimeMillis();
    /**
     * Set by any failed print or status save and never cleared, so a single failing printer marks
     * the whole run.
     */
    protected boolean mHasError;

    public WtPrinterTask(Context context, Locale locale) {
        this.mContext = context;
        this.mLocale = locale;
        this.mPrintEntity = App.getPrintEntity();
    }

    /**
     * Precomputes the bill's automatic service charge and, for fast-sell orders, finds the printed
     * number assigned when the order was printed.
     */
    public WtPrinterTask(BillEntity billEntity, int printerType) {
        this(App.getContext(), App.getLocale());
        this.mBillEntity = billEntity;
        this.printerType = printerType;
        // Sums every non-service-charge item, then each service charge item sets the charge from
        // that sum. For example, items of 40.0 and 60.0 with a service charge priceOut of 10 give
        // 100.0 * 0.10 = 10.0. With several service charge items, the last one wins.
        Double serviceChargePrice = 0.0;
        Double totalPrice = serviceChargePrice;
        for (ItemRowEntity bEntity : mBillEntity.getBillItems()) {
            if (bEntity.getItem().getQuantityId() != QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                totalPrice += bEntity.getPrice();
            }
        }
        // service charge item's priceOut is a percentage of the other items' total
        for (ItemRowEntity bEntity : mBillEntity.getBillItems()) {
            if (bEntity.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                serviceChargePrice = totalPrice * (bEntity.getItem().getPriceOut() / 100.0);
            }
        }
        mBillEntity.setAutoServiceChargePrice(serviceChargePrice);

        // Stays MIN_VALUE if the order cannot be loaded or is not fast-sell, and then no printed
        // number is looked up.
        int openType = Integer.MIN_VALUE;
        // The selected order's openType is preferred. Otherwise the order is loaded by order id
        // and device id, and only its fastSell flag is checked.
        if (App.getSelectedOrder() != null) {
            openType = App.getSelectedOrder().getOpenType();
        } else {
            try {
                OrderOpenEntity orderOpenEntity = new OrderOpenEntity();
                orderOpenEntity.setOrderId(mBillEntity.getOrderId());
                orderOpenEntity.setOrderDeviceId(mBillEntity.getOrderDeviceId());
                OrderEntity orderEntity = App.getDao().getOrderEntity(orderOpenEntity);
                if (Util.isSet(orderEntity.getFastSell()) && orderEntity.getFastSell() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) {
                    openType = FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal();
                }
            } catch (Exception e) {
                App.crashlyticsLog(TAG, "getOrderEntity", e);
            }
        }
        if (openType == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) {
            OrderPrintedNr orderPrintedNr = new OrderPrintedNr();
            orderPrintedNr.setDeviceId(mBillEntity.getOrderDeviceId());
            orderPrintedNr.setOrderId(mBillEntity.getOrderId());
            // indexOf relies on OrderPrintedNr.equals, so the entry added by the order constructor
            // is found only if equals matches on the order and device ids set here.
            int i = App.getOrderPrintedNrList().indexOf(orderPrintedNr);
            if (i > -1) {
                orderPrintedNr = App.getOrderPrintedNrList().get(i);
                if (orderPrintedNr != null)
                    mPrintedOrderNr = orderPrintedNr.getPrintedNr();
            }
        }
    }

    /**
     * Assigns a new printed order number to fast-sell orders, detected by either the fastSell flag
     * or openType. It registers the number in App's list so a later bill for the same order can
     * print the same number.
     */
    public WtPrinterTask(OrderEntity orderEntity, int printerType) {
        this(App.getContext(), App.getLocale());
        this.mOrderEntity = orderEntity;
        this.printerType = printerType;
        try {
            // Deleted orders get no printed number, even when they are fast-sell.
            if (Util.isSet(orderEntity.getDeletedAt())) {
                mPrintedOrderNr = Integer.MIN_VALUE;
            } else if ((Util.isSet(mOrderEntity.getFastSell()) && (mOrderEntity.getFastSell() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal())) || (mOrderEntity.getOpenType() != null && mOrderEntity.getOpenType() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal())) {
                mPrintedOrderNr = App.getPrintedOrderNr();
                OrderPrintedNr orderPrintedNr = new OrderPrintedNr();
                orderPrintedNr.setPrintedNr(mPrintedOrderNr);
                orderPrintedNr.setOrderId(mOrderEntity.getId());
                orderPrintedNr.setDeviceId(mOrderEntity.getDeviceId());
                App.getOrderPrintedNrList().add(orderPrintedNr);
            }
        } catch (Exception e) {
            App.crashlyticsLog(TAG, "setPrintedOrderNr", e);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mOrderEntity != null) {
            mPrinterIpItemRowEntityMap = new HashMap<>();
            for (ItemRowEntity itemRowEntity : mOrderEntity.getOrderItems()) {
                // Items whose category has no printer IP are grouped under a null key, since
                // HashMap accepts null keys.
                String printerIp = App.getCategoryPrinterIpMap().get(itemRowEntity.getItem().getCategoryId());
                List<ItemRowEntity> itemRowEntityList = mPrinterIpItemRowEntityMap.get(printerIp);
                if (itemRowEntityList == null) {
                    itemRowEntityList = new ArrayList<>();
                    mPrinterIpItemRowEntityMap.put(printerIp, itemRowEntityList);
                }
                itemRowEntityList.add(itemRowEntity);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Each printer group is printed in turn on this background thread. A failed group returns
        // early from print, and the next group still runs.
        if (mOrderEntity != null) {
            for (Map.Entry<String, List<ItemRowEntity>> entry : mPrinterIpItemRowEntityMap.entrySet()) {
                print(entry.getKey(), entry.getValue(), false, this.printerType);
            }
        }

        // With the shown constructors only one of the order and bill fields is set. The Context
        // and Locale constructor sets neither, so such a task prints nothing.
        if (mBillEntity != null) {
            print(mPrintEntity.getBillPrinterIp(), mBillEntity.getBillItems(), true, this.printerType);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    /**
     * Tries a full connect, an empty text send and a disconnect against a fixed target with a 1000
     * ms send timeout, and maps any exception to false. It does not check the IPs that print uses.
     */
    public boolean isPrinterAvaible() {
        try {
            Printer epsonPrinter = new Printer(6, Printer.MODEL_ANK, App.getContext());
            epsonPrinter.connect("TCP:192.168.192.168", Printer.PARAM_DEFAULT);
            epsonPrinter.addText("");
            epsonPrinter.sendData(1000);
            epsonPrinter.disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Prints one job and records its status: "E" on failure, with the IP added to App's
     * not-reachable list, and "Y" after a send that threw nothing. printerType picks the Printer
     * path when it equals R.id.radio_printer_type_epson and the Sam4sPrint path otherwise.
     * Failures never leave this method; they set mHasError and are logged.
     */
    private void print(final String printerIp, final List<ItemRowEntity> itemRowEntityList, final boolean isBillPrint, int printerType) {
        try {
            if (printerType == R.id.radio_printer_type_epson) {
                Printer epsonPrinter = null;
                try {
                    epsonPrinter = new Printer(6, Printer.MODEL_ANK, App.getContext());

                    epsonPrinter.setReceiveEventListener(this);
                    if (isBillPrint) {
                        // This save runs before connecting, so a job whose connect fails moves
                        // from "P" to "E". Exceptions here other than Epos2Exception skip the
                        // inner catch and reach the outer one, which logs without saving "E".
                        App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), "P");
                    } else {
                        App.getDao().saveOrderPrintStatus(itemRowEntityList, "P");
                    }

                    // The layout is built into the printer's buffer before connect. sendData then
                    // sends it, and the disconnect happens later in onPtrReceive.
                    PrinterData.getPrintData(epsonPrinter, itemRowEntityList, mPrintEntity, mBillEntity, mOrderEntity,
                            mPrintedOrderNr, isBillPrint, TAG);

                    epsonPrinter.connect("TCP:" + printerIp, SEND_TIMEOUT);
                    epsonPrinter.sendData(SEND_TIMEOUT);
                } catch (Epos2Exception e) {
                    mHasError = true;
                    App.handleException(TAG, "EposException, billPrint: " + isBillPrint + ", ip: " + printerIp + ", status: error: " + e.getErrorStatus() + ", msg: " + e.getMessage(), e);

                    try {
                        if (isBillPrint) {
                            App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), "E");
                        } else {
                            App.getDao().saveOrderPrintStatus(itemRowEntityList, "E");
                        }

                        if (!App.getNotReachablePrinters().contains(printerIp)) {
                            App.getNotReachablePrinters().add(printerIp);
                        }
                    } catch (Exception e2) {
                        App.crashlyticsLog(TAG, "savePrintStatus", e2);
                    }
                    // Returning skips the "Y" save that follows the branches.
                    return;
                }
            } else {
                Sam4sPrint iSam4sPrint = new Sam4sPrint();
                // No "P" status is saved on this path before sending.
                Sam4sBuilder sam4sBuilder = new Sam4sBuilder("GIANT-100", 0);
                try {
                    Sam4sPrinterData.getPrintData(sam4sBuilder, itemRowEntityList, mPrintEntity, mBillEntity, mOrderEntity,
                            mPrintedOrderNr, isBillPrint, TAG);

                    Log.d(TAG, "connect");
                    int port = 6001;
                    iSam4sPrint.openPrinter(0, printerIp, port);
                    iSam4sPrint.setConnectListener(this);
                    // Polls IsConnected once a second with the check before each sleep, so after
                    // ten sleeps waited reaches 10000 and the exception ends the wait, about ten
                    // seconds in all.
                    int waited = 0;
                    while (!iSam4sPrint.IsConnected(0)) {
                        if (waited >= SEND_TIMEOUT)
                            throw new Exception("printer not connected: " + printerIp);
                        Thread.sleep(1000);
                        waited += 1000;
                    }
                    iSam4sPrint.sendData(sam4sBuilder);
                } catch (Exception e) {
                    mHasError = true;
                    App.handleException(TAG, "Exception, billPrint: " + isBillPrint + ", ip: " + printerIp + ", msg: " + e.getMessage(), e);
                    try {
                        if (isBillPrint) {
                            App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), "E");
                        } else {
                            App.getDao().saveOrderPrintStatus(itemRowEntityList, "E");
                        }
                        if (!App.getNotReachablePrinters().contains(printerIp)) {
                            App.getNotReachablePrinters().add(printerIp);
                        }
                    } catch (Exception e2) {
                        App.crashlyticsLog(TAG, "savePrintStatus", e2);
                    } finally {
                        Log.d(TAG, "in finally");
                    }
                    // The finally below still closes the printer and clears the builder's buffer
                    // before this return completes.
                    return;
                } finally {
                    // Runs after both success and failure, so the connection is closed right after
                    // sendData. Any error while closing is dropped.
                    try {
                        iSam4sPrint.closePrinter();
                        sam4sBuilder.clearCommandBuffer();
                    } catch (Exception ignored) {
                    }
                }
            }

            // Reached only when the chosen branch sent its data without an exception.
            if (isBillPrint) {
                App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), "Y");
            } else {
                App.getDao().saveOrderPrintStatus(itemRowEntityList, "Y");
            }
        } catch (Exception e2) {
            // Catches failures of the status saves themselves, including the "P" save on the
            // Printer path, which the inner catches do not cover.
            mHasError = true;
            App.crashlyticsLog(TAG, "savePrintStatus", e2);
        } finally {
            Log.d(TAG, "in finally");
        }
        Log.d(TAG, "elapsed time: " + (System.currentTimeMillis() - mStartMillis));
    }

    @Override
    public void onPtrReceive(final Printer printerObj, int code, PrinterStatusInfo status, String printJobId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (printerObj.getStatus().getConnection() == Printer.TRUE) {
                        printerObj.disconnect();
                    }
                } catch (Epos2Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void OnPrnConnect(boolean isConnect) {
        Log.d(TAG, "onPrnConnect: " + isConnect);
    }

    @Override
    public void OnPrnError() {
        Log.d(TAG, "OnPrnError");
    }

    @Override
    public void OnPrnClose() {
        Log.d(TAG, "OnPrnError");
    }
}
