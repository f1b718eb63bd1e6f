/*
 * Sends orders and bills to Sam4s network printers one job at a time and records a print status
 * for each job. add passes each printable to printNext, which runs jobs one at a time under a
 * class-wide lock and the static ready flag, then routes orders to printOrder and everything else
 * to printBill. printOrder groups the rows still to print by copy count and category printer, and
 * gives fast-sell orders a number that printBill later reuses for the matching bill. print sends
 * each group copy by copy over port 6001, and disconnect closes the connection after each copy.
 * The fields carry the current job from those routing methods into print.
 */
package com.solnebex.printer;

import android.util.Log;

import com.zenvavia.io.OnConnectListener;
import com.zenvavia.printer.Sam4sBuilder;
import com.zenvavia.printer.Sam4sPrint;
import com.solnebex.App;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.OrderPrintedNr;
import com.solnebex.entity.PrintEntity;
import com.solnebex.interfaces.Printable;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class WtSam4sPrinterQueue implements OnConnectListener {
    private static final String TAG = WtSam4sPrinterQueue.class.getSimpleName();
    private Queue<Printable> queue = new LinkedList<>();

    /**
     * 60 000 ms; print's connect loop sleeps 1000 ms per check, so it gives up after 60 sleeps
     * without a connection.
     */
    private static final int SEND_TIMEOUT = 60 * 1000;

    private BillEntity mBillEntity;
    private OrderEntity mOrderEntity;
    private PrintEntity mPrintEntity;
    /**
     * Integer.MIN_VALUE means the current job has no fast-sell number; the value is passed on to
     * Sam4sPrinterData.getPrintData.
     */
    private int mPrintedOrderNr = Integer.MIN_VALUE;
    /**
     * True for a bill, false for an order; print uses it to choose saveBillPrintStatus or
     * saveOrderPrintStatus and passes it to getPrintData.
     */
    private boolean mBillPrint;
    /**
     * Static, so all instances share it; false means a job or copy is in progress, and disconnect,
     * the empty-group paths and print's send path set it back to true.
     */
    private static Boolean mPrinterReady = true;
    /**
     * Keys have the form count + "X" + printer ip, so a count of 2 and ip P give "2XP"; print
     * splits them back apart.
     */
    Map<String, List<ItemRowEntity>> mPrinterIpItemRowEntityMap;


    private Sam4sPrint mSam4sPrinter = null;

    /**
     * If Sam4sPrint cannot be created, the field stays null and each later send fails into print's
     * error handling, which records "E".
     */
    public WtSam4sPrinterQueue() {
        try {
            mSam4sPrinter = new Sam4sPrint();
        } catch (Exception ex) {
            Log.e(TAG, "constructor error");
            ex.printStackTrace();
        }
    }


    /**
     * The job runs on the calling thread, so add returns only after printNext has finished sending
     * it.
     */
    public void add(Printable printable) throws InterruptedException {
        queue.add(printable);
        Log.d(TAG, "queue size after add: " + queue.size());

        printNext(printable);
    }


    public void printNext(Printable printable) throws InterruptedException {
        // TAG is static final, so this lock is shared by every instance; a caller that finds the
        // flag false waits here until another job's notify wakes it.
        synchronized (TAG) {
            while (!mPrinterReady) {
                TAG.wait();
            }
            // Claimed before routing so no other job starts while this one is printing.
            mPrinterReady = false;

            Log.d(TAG, "queue size after remove: " + queue.size());

            mPrintEntity = App.getPrintEntity();
            // Every printable that is not an OrderEntity is handled as a bill.
            if (printable instanceof OrderEntity) {
                mOrderEntity = (OrderEntity) printable;
                printOrder();
            } else {
                mBillEntity = (BillEntity) printable;
                printBill();
            }


            // printOrder and printBill call print synchronously and disconnect frees the flag, so
            // this loop normally ends at once; otherwise it checks every 3 seconds.
            while (!mPrinterReady) {
                Log.d(TAG, "notify sleep");
                Thread.sleep(3000);
            }
            // Wakes one waiting caller before the lock is released.
            TAG.notify();
        }
    }


    /**
     * Bills go to the bill printer ip, passed as the key with no count prefix, so print makes one
     * copy unless that ip contains "X".
     */
    private void printBill() {
        mBillPrint = true;
        mPrintedOrderNr = Integer.MIN_VALUE;

        //set printed order nr for fast sell
        int openType = Integer.MIN_VALUE;
        // A selected order decides the open type; otherwise the order is loaded by the bill's
        // order and device id, and a lookup error is logged and leaves no fast-sell number.
        if (App.getSelectedOrder() != null) {
            Integer selectedOpenType = App.getSelectedOrder().getOpenType();
            if (selectedOpenType != null) {
                openType = selectedOpenType;
            }
        } else {
            try {
                OrderOpenEntity oo = new OrderOpenEntity();
                oo.setOrderId(mBillEntity.getOrderId());
                oo.setOrderDeviceId(mBillEntity.getOrderDeviceId());
                OrderEntity orderEntity = App.getDao().getOrderEntity(oo);
                if (Util.isSet(orderEntity.getFastSell()) && orderEntity.getFastSell() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) {
                    openType = FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal();
                }
            } catch (Exception ex) {
                App.crashlyticsLog(TAG, "getOrderEntity", ex);
            }
        }

        if (openType == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) {
            OrderPrintedNr orderPrintedNr = new OrderPrintedNr();
            orderPrintedNr.setDeviceId(mBillEntity.getOrderDeviceId());
            orderPrintedNr.setOrderId(mBillEntity.getOrderId());
            // This reuses the number assigned when the order was printed. If none is found,
            // no fast-sell number is printed.
            int indexOf = App.getOrderPrintedNrList().indexOf(orderPrintedNr);
            if (indexOf > -1) {
                OrderPrintedNr o = App.getOrderPrintedNrList().get(indexOf);
                if (o != null) {
                    mPrintedOrderNr = o.getPrintedNr();
                }
            }
        }

        print(mPrintEntity.getBillPrinterIp(), mBillEntity.getBillItems());
    }


    /**
     * Builds print groups for the current order and prints each one; a deleted order sends all its
     * rows stamped with the deletion time, otherwise only rows marked printed "N" and created on
     * this device.
     */
    private void printOrder() {
        try {
            mBillPrint = false;
            boolean delete = Util.isSet(mOrderEntity.getDeletedAt());

            if (delete) {
                mPrintedOrderNr = Integer.MIN_VALUE;
            } else {
                //add getOpenType because of fastSell by sync
                if ((Util.isSet(mOrderEntity.getFastSell()) && mOrderEntity.getFastSell() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal())
                        || (mOrderEntity.getOpenType() != null && mOrderEntity.getOpenType() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal())) {
                    // The next number from App is stored with the order id and device id, which
                    // printBill later matches against the bill's order and device id.
                    mPrintedOrderNr = App.getPrintedOrderNr();
                    OrderPrintedNr orderPrintedNr = new OrderPrintedNr();
                    orderPrintedNr.setPrintedNr(mPrintedOrderNr);
                    orderPrintedNr.setOrderId(mOrderEntity.getId());
                    orderPrintedNr.setDeviceId(mOrderEntity.getDeviceId());
                    App.getOrderPrintedNrList().add(orderPrintedNr);
                }
            }


            mPrinterIpItemRowEntityMap = new HashMap<>();

            for (ItemRowEntity rowEntity : mOrderEntity.getOrderItems()) {
                //if deviceId not the current and order is already printed don't print it again
                if (delete || ("N".equals(rowEntity.getPrinted()) && rowEntity.getDeviceId().equals(App.getDeviceId_2()))) {
                    // Both the printer ip and the copy count come from the App maps keyed by the
                    // item's category.
                    String printerIp = App.getCategoryPrinterIpMap().get(rowEntity.getItem().getCategoryId());
                    Integer printCount = App.getCategoryPrintCountMap().get(rowEntity.getItem().getCategoryId());
                    //ignore no printer ip and "0" print categories
                    if (printCount != null && printCount == 0) continue;
                    // A count of 0 skipped the row above; a count that Util.isSet rejects becomes
                    // one copy.
                    printCount = Util.isSet(printCount) ? printCount : 1;


                    // A printer ip of "N" leaves the row out of every group.
                    if (!"N".equals(printerIp)) {
                        List<ItemRowEntity> itemRowEntityList = mPrinterIpItemRowEntityMap.get(printCount + "X" + printerIp);
                        if (itemRowEntityList == null) {
                            itemRowEntityList = new ArrayList<>();
                            mPrinterIpItemRowEntityMap.put(printCount + "X" + printerIp, itemRowEntityList);
                        }
                        if (delete) {
                            rowEntity.setDeletedAt(mOrderEntity.getDeletedAt());
                        }
                        itemRowEntityList.add(rowEntity);
                    }
                }
            }

            // Groups print one after another because each print call blocks until its copies are
            // sent or fail; with no groups print never runs, so the flag is freed here.
            if (mPrinterIpItemRowEntityMap.size() > 0) {
                //start the print for every print count and printer ip group
                for (Map.Entry<String, List<ItemRowEntity>> entry : mPrinterIpItemRowEntityMap.entrySet()) {
                    print(entry.getKey(), entry.getValue());
                }
            } else {
                mPrinterReady = true;
            }

        } catch (Exception ex) {
            // Any failure here is logged, and the printer is marked ready again, so the wait
            // loop in printNext can end.
            App.crashlyticsLog(TAG, "setPrintedOrderNr", ex);
            mPrinterReady = true;
        }
    }


    /**
     * Logs the order or bill id, sleeps 15 seconds and then frees the ready flag; an interrupt is
     * only logged and leaves the flag as it was.
     */
    private void printOO(Printable printable) {
        mPrintEntity = App.getPrintEntity();
        try {
            Integer id = 0;
            if (printable instanceof OrderEntity) {
                id = ((OrderEntity) printable).getId();
                Log.d(TAG, "order sleep: " + id);
            } else {
                id = ((BillEntity) printable).getId();
                Log.d(TAG, "bill sleep: " + id);
            }
            Thread.sleep(15000);
            mPrinterReady = true;
        } catch (InterruptedException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }


    /**
     * Sends each copy of one group, saving a status before and after the send, and on any failure
     * saves "E" and records the printer as not reachable.
     */
    private void print(final String printCountIpStr, final List<ItemRowEntity> itemRowEntityList) {
        String printerIp = printCountIpStr;
        Integer printCount = 1;
        // For example "2XP" splits into count 2 and ip "P"; a key without "X" is used whole as the
        // ip, with one copy.
        if (printCountIpStr.contains("X")) {
            String[] split = printCountIpStr.split("X");
            printCount = Util.toInt(split[0]);
            printerIp = split[1];
        }


        // A null or empty list sends nothing, so the flag is freed here and the copy loop skips
        // its body.
        if (itemRowEntityList == null || itemRowEntityList.size() == 0) {
            mPrinterReady = true;
        }

        Sam4sBuilder sam4sBuilder = null;

        // This starts as "P", becomes "Y" after a sent copy and "E" after a failed copy; a later
        // copy of the same group records it again before sending.
        String printedStatus = "P";
        for (int i = 0; i < printCount; i++) {
            if (itemRowEntityList != null && itemRowEntityList.size() > 0) {
                try {
                    mPrinterReady = false;

                    //set printer status 'P' == printing
                    if (mBillPrint) {
                        App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), printedStatus);
                    } else {
                        App.getDao().saveOrderPrintStatus(itemRowEntityList, printedStatus);
                    }

                    // A new builder is made for each copy and filled from the current job's
                    // fields.
                    sam4sBuilder = new Sam4sBuilder("GIANT-100", 0);
                    Sam4sPrinterData.getPrintData(sam4sBuilder, itemRowEntityList, mPrintEntity, mBillEntity, mOrderEntity, mPrintedOrderNr, mBillPrint, TAG);


                    try {
                        Log.d(TAG, "connect");

                        //connects to the job's printer address
                        mSam4sPrinter.openPrinter(0, printerIp, 6001);
                        mSam4sPrinter.setConnectListener(this);
                        // This polls once a second until the connection reports up, for at most
                        // SEND_TIMEOUT.
                        int waited = 0;
                        while (!mSam4sPrinter.IsConnected(0)) {
                            if (waited >= SEND_TIMEOUT)
                                throw new Exception("printer not connected: " + printerIp);
                            Thread.sleep(1000);
                            waited += 1000;
                        }
                        mSam4sPrinter.sendData(sam4sBuilder);
                        printedStatus = "Y";


                        // Freed right after the send, so the wait loop below passes at once.
                        mPrinterReady = true;
                    } catch (Exception ex) {
                        Log.d(TAG, "error connect");
                        throw ex;
                    }


                    //set printer status again after sending
                    if (mBillPrint) {
                        App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), printedStatus);
                    } else {
                        App.getDao().saveOrderPrintStatus(itemRowEntityList, printedStatus);
                    }
                    while (!mPrinterReady) {
                        Log.d(TAG, "notify sleep");
                        Thread.sleep(3000);
                    }
                } catch (Exception ex) {
                    // Any failure of this copy, including the connect timeout, ends here; later
                    // copies still try again.
                    App.handleException(TAG, "Exception, billPrint: " + mBillPrint + ", ip: " + printerIp + ", msg: " + ex.getMessage(), ex);

                    try {
                        if (mBillPrint) {
                            App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), "E");
                        } else {
                            App.getDao().saveOrderPrintStatus(itemRowEntityList, "E");
                        }
                        // The ip is added to App's not-reachable list only once, even when several
                        // copies or groups fail on it.
                        if (!App.getNotReachablePrinters().contains(printerIp)) {
                            App.getNotReachablePrinters().add(printerIp);
                        }
                    } catch (Exception e) {
                        App.crashlyticsLog(TAG, "savePrintStatus", e);
                    } finally {
                        Log.d(TAG, "in finally");
                    }
                    printedStatus = "E";
                } finally {
                    // Runs after every copy, whether it succeeded or failed, so each copy opens
                    // and closes its own connection.
                    disconnect(sam4sBuilder);
                }
            }
        }
    }


    /**
     * Closes the connection and clears the builder only when a builder was created, ignoring close
     * errors, and always frees the ready flag.
     */
    private void disconnect(Sam4sBuilder sam4sBuilder) {
        if (sam4sBuilder != null) {
            try {
                mSam4sPrinter.closePrinter();
                sam4sBuilder.clearCommandBuffer();
            } catch (Exception ex) {
                // ignore
            }
        }
        mPrinterReady = true;
    }


    /**
     * Connection events are only logged; print checks the connection itself by polling
     * IsConnected.
     */
    @Override
    public void OnPrnConnect(boolean connect) {
        Log.d(TAG, "onPrnConnect: " + connect);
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
