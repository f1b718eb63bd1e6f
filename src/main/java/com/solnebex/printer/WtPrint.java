/*
 * Runs one print job on a background thread, either for a bill or for an order's rows bound for
 * one printer address. A constructor gathers the data and any fast-sell order number, and run
 * waits while PrinterHelper.inUse is set. runPrintSequence then creates the epos2 Printer, fills
 * its buffer through PrinterData, connects, checks status and sends. Completion arrives later
 * through onPtrReceive, which disconnects and saves print status Y; any failure in the sequence
 * saves N instead. finalizeObject releases the inUse flag.
 */
package com.solnebex.printer;

import android.content.Context;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.solnebex.App;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.OrderPrintedNr;
import com.solnebex.entity.PrintEntity;
import com.solnebex.util.Util;

import java.util.List;

class WtPrint implements Runnable, ReceiveListener {

    private static final String TAG = WtPrint.class.getSimpleName();
    private Context mContext = null;
    private Printer mPrinter = null;

    /**
     * Set when a constructor fails; run then returns without printing or saving any status.
     */
    private boolean mInitError;
    private boolean mBillPrint;
    /**
     * Integer.MIN_VALUE means no fast-sell number, and it is passed to PrinterData unchanged.
     */
    private int mPrintedOrderNr = Integer.MIN_VALUE;

    private PrintEntity mPrintEntity;
    private BillEntity mBillEntity;
    private OrderEntity mOrderEntity;
    private String mIp;
    private List<ItemRowEntity> mItemRowEntityList;

    /**
     * Base constructor; reads the context and print settings from App once, at construction time.
     */
    WtPrint() {
        mContext = App.getContext();
        mPrintEntity = App.getPrintEntity();
    }

    WtPrint(BillEntity billEntity) {
        this();
        this.mBillEntity = billEntity;
        this.mBillPrint = true;
        // The bill printer address comes from the print settings, not from the caller.
        this.mIp = mPrintEntity.getBillPrinterIp();

        try {
            //---------------------------is order fast sell?---------------------------------------

            FrameworkActivity.OPEN_TYPE openType = null;
            OrderOpenEntity orderOpenEntity = new OrderOpenEntity();
            orderOpenEntity.setOrderId(mBillEntity.getOrderId());
            orderOpenEntity.setOrderDeviceId(mBillEntity.getOrderDeviceId());

            OrderEntity orderEntity = App.getDao().getOrderEntity(orderOpenEntity);

            // A bill counts as fast sell only when the stored order's fastSell value equals the
            // FAST_SELL ordinal.
            if (Util.isSet(orderEntity.getFastSell()) && orderEntity.getFastSell() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) {
                openType = FrameworkActivity.OPEN_TYPE.FAST_SELL;
            }

            if (openType == FrameworkActivity.OPEN_TYPE.FAST_SELL) {

                OrderPrintedNr orderPrintedNr = new OrderPrintedNr();
                orderPrintedNr.setDeviceId(mBillEntity.getOrderDeviceId());
                orderPrintedNr.setOrderId(mBillEntity.getOrderId());
                // Looks up the number recorded by the order constructor. indexOf uses
                // OrderPrintedNr.equals on a probe that holds only the order id and device id; if
                // nothing is found, the number stays Integer.MIN_VALUE.
                int index = App.getOrderPrintedNrList().indexOf(orderPrintedNr);
                if (index > -1) {
                    orderPrintedNr = App.getOrderPrintedNrList().get(index);
                    if (orderPrintedNr != null) {
                        mPrintedOrderNr = orderPrintedNr.getPrintedNr();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here marks the job so that run skips it.
            mInitError = true;
            App.crashlyticsLog(TAG, "WtPrint(BillEntity constructor)", e);
        }
    }

    WtPrint(String ip, OrderEntity orderEntity, List<ItemRowEntity> itemRowEntityList) {
        this();
        this.mOrderEntity = orderEntity;
        this.mIp = ip;
        this.mItemRowEntityList = itemRowEntityList;
        this.mBillPrint = false;

        try {
            // Deleted orders never get a fast-sell number.
            if (Util.isSet(orderEntity.getDeletedAt())) {
                mPrintedOrderNr = Integer.MIN_VALUE;

            } else if ((Util.isSet(mOrderEntity.getFastSell()) && mOrderEntity.getFastSell() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal())
                    ||
                    (mOrderEntity.getOpenType() != null && mOrderEntity.getOpenType() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal())) {

                // Fast sell is detected from either fastSell or openType. The next number comes
                // from App and is stored in the shared list, where the bill constructor later
                // searches for it.
                mPrintedOrderNr = App.getPrintedOrderNr();


                OrderPrintedNr orderPrintedNr = new OrderPrintedNr();
                orderPrintedNr.setPrintedNr(mPrintedOrderNr);
                orderPrintedNr.setOrderId(mOrderEntity.getId());
                orderPrintedNr.setDeviceId(mOrderEntity.getDeviceId());

                App.getOrderPrintedNrList().add(orderPrintedNr);
            }
        } catch (Exception e) {
            mInitError = true;
            App.crashlyticsLog(TAG, "WtPrint(OrderEntity constructor)", e);
        }
    }

    // Printing thread
    @Override
    public void run() {
        if (mInitError) {
            return;
        }
        int count = 0;

        // Waits at most five rounds of 5000 ms, 25 seconds in total, while another job holds the
        // flag, then prints regardless. An interrupt only cuts the current sleep short.
        while (PrinterHelper.getInstance().inUse && count < 5) {

            count++;
            try {
                Log.d(TAG + "1", "************************************************printer IN use: " +count);
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        if (mBillPrint) {
            // Bills always print to the configured bill printer with the bill's rows; orders use
            // the address and rows they were built with.
            runPrintSequence(mPrintEntity.getBillPrinterIp(), mBillEntity.getBillItems());
        } else {
            runPrintSequence(mIp, mItemRowEntityList);
        }
    }


    /**
     * Sets inUse, then builds, connects and sends. True means the data was handed to the printer,
     * and release happens later in onPtrReceive. Every exception, including the rethrown
     * Epos2Exceptions, ends in finalizeObject with status N and a false result.
     */
    private synchronized boolean runPrintSequence(final String ip, final List<ItemRowEntity> itemRowEntityList) {
        PrinterHelper.getInstance().inUse = true;
        try {
            Log.d(TAG + "1", "start: " + Thread.currentThread().getName());

            try {
                initializeObject(ip);
            } catch (Epos2Exception e) {
                Log.e(TAG, "initializeObject error");
                throw e;
            }
            try {
                // Fills the printer's command buffer before any connection is made; printData
                // sends that buffer.
                PrinterData.getPrintData(mPrinter, itemRowEntityList, App.getPrintEntity(), mBillEntity, mOrderEntity, mPrintedOrderNr, mBillPrint, TAG);
            } catch (Epos2Exception e) {
                Log.e(TAG, "getPrintData error");
                throw e;
            }
            try {
                return printData(ip);
            } catch (Epos2Exception e) {
                Log.e(TAG, "getPrintData error");
                throw e;
            }

        } catch (Exception e) {
            finalizeObject("N");
        }
        return false;
    }

    private boolean initializeObject(String ip) throws Epos2Exception {

        try {
            Log.d(TAG, Thread.currentThread().getName());
            // Creates a fresh Printer for every job; registering this object as receive listener
            // routes the completion callback to onPtrReceive.
            mPrinter = new Printer(6, Printer.MODEL_ANK, App.getContext());
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            throw e;
        }


        mPrinter.setReceiveEventListener(this);
        return true;
    }

    /**
     * Prefixes the address with TCP: to form the connection target, so an address A becomes TCP:A.
     * A null printer raises Epos2Exception.
     */
    private boolean connectPrinter(String ip) throws Epos2Exception {
        if (mPrinter == null) {
            throw new Epos2Exception(5);
        } else {
            try {
                Log.d(TAG + "1", "printer before connected");
                ip = "TCP:" + ip;
                mPrinter.connect(ip, -2);
                Log.d(TAG + "1", "connected: " +mPrinter.toString());
                Log.d(TAG, "printer connected");
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                throw e;
            }
        }

        return true;
    }

    /**
     * Connects, checks that the printer is both connected and online, then sends the buffer. On a
     * bad status or a send error it disconnects before throwing, and the caller's finalizeObject
     * then records N.
     */
    private boolean printData(String ip) throws Exception {
        try {


            if (mPrinter == null) {
                Log.d(TAG, "printer null");
                throw new Epos2Exception(5);
            }

            if (!connectPrinter(ip)) {
                // Do exception process.
                Log.d(TAG, "connect failed");
                throw new Epos2Exception(5);
            }

            PrinterStatusInfo status = mPrinter.getStatus();

            if (!isPrintable(status)) {
                Log.d("PrinterHelper", status.toString());
                try {
                    mPrinter.disconnect();
                } catch (Exception ex) {
                    Log.e(TAG, Log.getStackTraceString(ex));
                    throw ex;
                }
                throw new Epos2Exception(5);
            }

            try {
                // sendData queues the job; the printer reports the outcome later through
                // onPtrReceive, not through this call.
                mPrinter.sendData(Printer.PARAM_DEFAULT);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                try {
                    mPrinter.disconnect();
                } catch (Exception ex) {
                    Log.e(TAG, Log.getStackTraceString(ex));
                }
                throw e;
            }

        } catch (Exception e) {
            throw e;
        }
        Log.d(TAG + "1", "finished: " + Thread.currentThread().getName());
        return true;
    }

    /**
     * Runs after a job completes. It disconnects, logging any error, and then saves status Y
     * through finalizeObject even if the disconnect failed.
     */
    private void disconnectPrinter(final Printer printerObj) {
        if (printerObj == null) {
            return;
        }

        Log.d(TAG + "1", "----------------------------disconnectPrinter - finished: " + Thread.currentThread().getName());
        Log.d(TAG + "1", "disconnect: " +printerObj.toString());

        try {
            printerObj.disconnect();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }


        finalizeObject("Y");
    }

    /**
     * Printable only when a status exists and neither its connection flag nor its online flag
     * equals Printer.FALSE.
     */
    private boolean isPrintable(PrinterStatusInfo status) {
        if (status == null) {
            return false;
        }

        if (status.getConnection() == Printer.FALSE) {
            Log.d(TAG, "status.getConnection == FALSE");
            return false;
        } else if (status.getOnline() == Printer.FALSE) {
            Log.d(TAG, "status.getOnline == FALSE");
            return false;
        } else {
            Log.d(TAG, "status true");
        }

        return true;
    }

    /**
     * Saves the status first, so it is written even when no printer object remains. Clearing the
     * buffer, detaching the listener and resetting inUse happen only while mPrinter is set.
     */
    private void finalizeObject(String printStatus) {
        savePrintStatus(printStatus);

        if (mPrinter == null) {
            return;
        }
        mPrinter.clearCommandBuffer();
        mPrinter.setReceiveEventListener(null);
        mPrinter = null;

        PrinterHelper.getInstance().inUse = false;
        Log.d(TAG + "1", "************************************************printer NOT IN use");
    }

    /**
     * Bills store the status on the bill row and orders on the printed item rows; a failing save
     * is only logged.
     */
    private void savePrintStatus(String printStatus) {
        try {
            if (mBillPrint) {
                App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), printStatus);
            } else {
                App.getDao().saveOrderPrintStatus(mItemRowEntityList, printStatus);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Called by the printer library when a sent job finishes. The disconnect and cleanup run on a
     * new thread rather than inside the callback.
     */
    @Override
    public void onPtrReceive(final com.epson.epos2.printer.Printer printerObj, final int code, final com.epson.epos2.printer.PrinterStatusInfo status, final String printJobId) {
        Log.d(TAG + "1", "----------------------------onPtrReceive - finished: " + Thread.currentThread().getName());
        Thread mThreadObj = new Thread(new Runnable() {
            @Override
            public void run() {

                disconnectPrinter(printerObj);
            }
        });
        mThreadObj.start();

    }

    /**
     * Appends a feed-and-cut command to the buffer. Returns false when no printer exists or the
     * command is rejected.
     */
    private boolean createReceiptData() {
        if (this.mPrinter == null) {
            return false;
        }
        try {
            mPrinter.addCut(Printer.CUT_FEED);
            return true;
        } catch (Exception err) {
            err.printStackTrace();
        }
        return false;
    }
}
