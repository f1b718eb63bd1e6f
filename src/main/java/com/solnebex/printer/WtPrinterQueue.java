/*
 * Sends order and bill print jobs to Epson ePOS2 network printers, one job at a time. add queues a
 * job and calls printNext, which holds the lock on the TAG string, waits until the static
 * mPrinterReady flag is true, takes the head job and passes it to printOrder or printBill. Those
 * choose the target printers, copy counts and the fast-sell printed number, then call print, which
 * saves a print status, builds the commands, connects over TCP, sends, and polls until
 * mPrinterReady is true again. disconnect sets the flag back, run from the SDK receive callback on
 * a new thread or directly when a job has nothing to print or fails. Both the lock (an interned
 * string literal) and the flag are static, so all instances share one gate.
 */
package com.solnebex.printer;

import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.solnebex.App;
import com.solnebex.activities.FrameworkActivity.OPEN_TYPE;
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

/**
 * Registered as the ReceiveListener only while a copy is being sent; the callback is what ends
 * each send's wait.
 */
public class WtPrinterQueue implements ReceiveListener {
    private static final String TAG = "WtPrinterQueue";
    private static final int SEND_TIMEOUT = 60000;
    /**
     * Handshake flag: false while a job or copy is in flight, true once disconnect has run or
     * there was nothing to send. It is static, so every queue instance waits on the same printer
     * state.
     */
    private static Boolean mPrinterReady = true;

    private Queue<Printable> queue = new LinkedList<>();
    private PrintEntity mPrintEntity;
    private BillEntity mBillEntity;
    private OrderEntity mOrderEntity;
    private Printer mPrinter= null;
    /**
     * Integer.MIN_VALUE stands for no printed number; it is reset at the start of every bill and
     * every deleted order.
     */
    private int mPrintedOrderNr = Integer.MIN_VALUE;
    private boolean mBillPrint;

    /**
     * Keys are the copy count, the letter X and the printer IP, for example "2X" followed by the
     * IP; print splits the key on X to get both parts back.
     */
    Map<String, List<ItemRowEntity>> mPrinterIpItemRowEntityMap;

    public WtPrinterQueue() {
        try {
            // printer series and language model codes of the ePOS2 SDK
            mPrinter = new Printer(6, Printer.MODEL_ANK, App.getContext());
        } catch (final Epos2Exception e) {
            Log.e(TAG, "constructor error");
            // On failure mPrinter stays null; disconnect checks for that, but print would then
            // fail on its first printer call and fall into its generic catch.
            e.printStackTrace();
        }
    }

    /**
     * The item is queued outside the lock, and each add triggers exactly one printNext and so one
     * removal, which keeps the queue from running dry while callers wait.
     */
    public void add(Printable printEntity) throws InterruptedException {
        queue.add(printEntity);
        Log.d(TAG, "queue size after add: " + queue.size());
        printNext();
    }

    /**
     * Blocks the caller until this job has finished, so add returns only after printing. If the
     * queue is empty, queue.remove throws NoSuchElementException.
     */
    public void printNext() throws InterruptedException {
        synchronized (TAG) {
            // wait releases the TAG lock so other callers can enter; the loop rechecks the flag
            // after each wake-up.
            while (!mPrinterReady) {
                TAG.wait();
            }
            // Cleared before dispatch so that any later caller waits even if the job finishes
            // quickly.
            mPrinterReady = false;
            Printable p = queue.remove();
            Log.d(TAG, "queue size after remove: " + queue.size());
            mPrintEntity = App.getPrintEntity();
            if (p instanceof OrderEntity) {
                mOrderEntity = (OrderEntity) p;
                printOrder();
            } else {
                // Any Printable that is not an OrderEntity is cast to BillEntity.
                mBillEntity = (BillEntity) p;
                printBill();
            }

            // Polls in 3 s steps while still holding the lock, so no other job can start until
            // disconnect, or an empty or failed job, sets the flag.
            while (!mPrinterReady) {
                Log.d(TAG, "notify sleep");
                Thread.sleep(3000);
            }

            // Wakes a single waiting caller, which then rechecks mPrinterReady and takes the next
            // head of the queue.
            TAG.notify();
        }
    }

    /**
     * A bill receives a printed number only when its order is a fast sell and a number was already
     * recorded for that order when it was printed.
     */
    private void printBill() {
        mBillPrint = true;
        mPrintedOrderNr = Integer.MIN_VALUE;
        Integer openType = Integer.MIN_VALUE;
        // The open type comes from the selected order when there is one; otherwise the order is
        // loaded through the DAO by the bill's order and device ids.
        if (App.getSelectedOrder() != null) {
            openType = App.getSelectedOrder().getOpenType();
        } else {
            try {
                OrderOpenEntity o = new OrderOpenEntity();
                o.setOrderId(mBillEntity.getOrderId());
                o.setOrderDeviceId(mBillEntity.getOrderDeviceId());
                OrderEntity orderEntity = App.getDao().getOrderEntity(o);
                if (Util.isSet(orderEntity.getFastSell()) && orderEntity.getFastSell() == OPEN_TYPE.FAST_SELL.ordinal()) {
                    openType = OPEN_TYPE.FAST_SELL.ordinal();
                }
            } catch (Exception e) {
                // A failed lookup is only logged, and openType stays at MIN_VALUE, so the bill
                // prints without a number.
                App.crashlyticsLog(TAG, "getOrderEntity", e);
            }
        }

        if (openType != null && openType == OPEN_TYPE.FAST_SELL.ordinal()) {
            OrderPrintedNr orderPrintedNr = new OrderPrintedNr();
            orderPrintedNr.setDeviceId(mBillEntity.getOrderDeviceId());
            orderPrintedNr.setOrderId(mBillEntity.getOrderId());
            // The probe carries only device and order id, so the match depends on
            // OrderPrintedNr.equals.
            int idx = App.getOrderPrintedNrList().indexOf(orderPrintedNr);
            if (idx > -1) {
                orderPrintedNr = App.getOrderPrintedNrList().get(idx);
                if (orderPrintedNr != null) {
                    mPrintedOrderNr = orderPrintedNr.getPrintedNr();
                }
            }
        }

        // The bill IP carries no copy prefix unless it contains an X, so normally one copy is
        // printed.
        this.print(mPrintEntity.getBillPrinterIp(), mBillEntity.getBillItems());
    }

    /**
     * Groups the order's printable items by printer and copy count, then calls print once for each
     * group.
     */
    private void printOrder() {
        try {
            mBillPrint = false;
            // A deleted order reprints all of its items, whatever their printed state or device.
            boolean delete = Util.isSet(mOrderEntity.getDeletedAt());
            if (delete) {
                mPrintedOrderNr = Integer.MIN_VALUE;
            } else if ((Util.isSet(mOrderEntity.getFastSell()) && mOrderEntity.getFastSell() == OPEN_TYPE.FAST_SELL.ordinal())
                    || (mOrderEntity.getOpenType() != null && (mOrderEntity.getOpenType() == OPEN_TYPE.FAST_SELL.ordinal()))) {
                mPrintedOrderNr = App.getPrintedOrderNr(); // only do this if we aren't printing a deleted order

                // Records the number given to this order so that printBill can later print the
                // same number on its bill.
                OrderPrintedNr orderPrintedNr = new OrderPrintedNr();
                orderPrintedNr.setPrintedNr(mPrintedOrderNr);
                orderPrintedNr.setOrderId(mOrderEntity.getId());
                orderPrintedNr.setDeviceId(mOrderEntity.getDeviceId());
                App.getOrderPrintedNrList().add(orderPrintedNr);
            }

            mPrinterIpItemRowEntityMap = new HashMap<>();

            for (ItemRowEntity i : mOrderEntity.getOrderItems()) {
                // Without a delete, only items still in status N and created on this device are
                // sent.
                if (delete || (ItemRowEntity.PRINTED_STATUS.N.name().equals(i.getPrinted()) && i.getDeviceId().equals(App.getDeviceId_2()))) {
                    String printerIp = App.getCategoryPrinterIpMap().get(i.getItem().getCategoryId());
                    Integer printerCount = App.getCategoryPrintCountMap().get(i.getItem().getCategoryId());
                    // A category count of 0 means the category is never printed; when Util.isSet
                    // reports no count, one copy is used.
                    if (printerCount != null && printerCount == 0) {
                        continue;
                    } else if (!Util.isSet(printerCount)) {
                        printerCount = 1;
                    }
                    // Items whose category IP equals the N status name are left out of every
                    // group.
                    if (!ItemRowEntity.PRINTED_STATUS.N.name().equals(printerIp)) {
                        List<ItemRowEntity> rowEntityList = mPrinterIpItemRowEntityMap.get(printerCount + "X" + printerIp);
                        if (rowEntityList == null) {
                            rowEntityList = new ArrayList<>();
                            mPrinterIpItemRowEntityMap.put(printerCount + "X" + printerIp, rowEntityList);
                        }
                        // A delete stamps each item with the order's deletion time before
                        // PrinterData builds the slip.
                        if (delete) {
                            i.setDeletedAt(mOrderEntity.getDeletedAt());
                        }
                        rowEntityList.add(i);
                    }
                }
            }

            if (mPrinterIpItemRowEntityMap.size() > 0) {
                for (Map.Entry<String, List<ItemRowEntity>> e : mPrinterIpItemRowEntityMap.entrySet()) {
                    this.print(e.getKey(), e.getValue());
                }
            } else {
                // With no groups, print is never called, so the flag is released here, or
                // printNext would poll forever.
                mPrinterReady = true;
            }
        } catch (Exception e) {
            App.crashlyticsLog(TAG, "setPrintedOrderNr", e);
            // Any failure also releases the flag so that the queue keeps moving.
            mPrinterReady = true;
        }
    }

    private void printOO(Printable p) {
        mPrintEntity = App.getPrintEntity();
        try {
            Integer id = 0;
            if (p instanceof OrderEntity) {
                id = ((OrderEntity)p).getId();
                Log.d(TAG, "order sleep: " + id);
            } else {
                id = ((BillEntity)p).getId();
                Log.d(TAG, "bill sleep: " + id);
            }
            Thread.sleep(15000);
            mPrinterReady = true;
        } catch (InterruptedException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Sends the item list to one printer, once per copy. Each copy saves status P, builds the
     * data, connects, checks the status, sends, saves Y and waits for disconnect; an
     * Epos2Exception saves E and marks the IP unreachable.
     */
    private void print(String printer, final List<ItemRowEntity> itemRowEntityList) {
        int printerCount = 1;
        String printerIp = printer;
        // Example: "2X" followed by an IP gives two copies to that IP; a plain IP gives one copy.
        if (printer.contains("X")) {
            String[] printerSplit = printer.split("X");
            printerCount = Util.toInt(printerSplit[0]);
            printerIp = printerSplit[1];
        }
        // An empty or null list skips the loop entirely, so the flag is released here.
        if (itemRowEntityList == null || itemRowEntityList.size() == 0) {
            mPrinterReady = true;
        }
        // Declared outside the loop, so from the second copy on, the save before sending writes
        // the status the previous copy ended with.
        String printedStatus = ItemRowEntity.PRINTED_STATUS.P.name();
        for (int c = 0; c < printerCount; c++) {
            if (itemRowEntityList != null && itemRowEntityList.size() > 0) {
                try {
                    mPrinterReady = false;
                    // Set for each copy, since disconnect removes the listener when the previous
                    // copy ends.
                    mPrinter.setReceiveEventListener(this);
                    if (mBillPrint) {
                        App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), printedStatus);
                    } else {
                        App.getDao().saveOrderPrintStatus(itemRowEntityList, printedStatus);
                    }
                    PrinterData.getPrintData(mPrinter, itemRowEntityList, mPrintEntity, mBillEntity, mOrderEntity, mPrintedOrderNr, mBillPrint, TAG);
                    try {
                        Log.d(TAG, "connect");
                        // The buffer is filled by getPrintData before connect, so the data is
                        // ready when the connection opens.
                        mPrinter.connect("TCP:" + printerIp, SEND_TIMEOUT);
                    } catch (Epos2Exception e) {
                        Log.d(TAG, "error connect");
                        throw e;
                    }
                    Log.d(TAG, "Status");
                    PrinterStatusInfo status = mPrinter.getStatus();
                    Log.d(TAG, "Status connection: " + status.getConnection() + ", online: " + status.getOnline() + " 1 = TRUE");
                    // A failed status check marks the IP unreachable, disconnects, and rethrows as
                    // an Epos2Exception so that the E status is saved below.
                    if (!isPrintable(status)) {
                        if (!App.getNotReachablePrinters().contains(printerIp)) {
                            App.getNotReachablePrinters().add(printerIp);
                        }
                        disconnect();
                        throw new Epos2Exception(status.getErrorStatus());
                    }
                    try {
                        Log.d(TAG, "send data");
                        // Y is stored only after sendData returns and the 3 s pause ends; the
                        // physical result comes through onPtrReceive.
                        mPrinter.sendData(SEND_TIMEOUT);
                        Thread.sleep(3000);
                        printedStatus = ItemRowEntity.PRINTED_STATUS.Y.name();
                    } catch (Epos2Exception e) {
                        Log.d(TAG, "send data ex");
                        throw e;
                    }
                    if (mBillPrint) {
                        App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), printedStatus);
                    } else {
                        App.getDao().saveOrderPrintStatus(itemRowEntityList, printedStatus);
                    }
                    // Waits for onPtrReceive to run disconnect, so that copies and later jobs
                    // never overlap on the shared Printer.
                    while (!mPrinterReady) {
                        Log.d(TAG, "notify sleep");
                        Thread.sleep(3000);
                    }
                } catch (Epos2Exception e) {
                    // The contains check keeps the unreachable list free of duplicates even when
                    // the IP was already added before the throw.
                    printedStatus = ItemRowEntity.PRINTED_STATUS.E.name();
                    Log.d(TAG, "error status: " + e.getErrorStatus());
                    App.handleException(TAG, "EposException, billPrint: " + mBillPrint + ", ip: " + printerIp + ", status: error: " + e.getErrorStatus() + ", msg: " + e.getMessage(), e);
                    try {
                        if (mBillPrint) {
                            App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), printedStatus);
                        } else {
                            App.getDao().saveOrderPrintStatus(itemRowEntityList, printedStatus);
                        }
                        if (!App.getNotReachablePrinters().contains(printerIp)) {
                            App.getNotReachablePrinters().add(printerIp);
                        }
                        disconnect();
                    } catch (Exception ee) {
                        App.crashlyticsLog(TAG, "savePrintStatus", ee);
                    }
                } catch (Exception e) {
                    // For other failures the stored status is rewritten only if Y was not yet
                    // reached; a failure after Y leaves Y in place.
                    App.crashlyticsLog(TAG, "savePrintStatus", e);
                    if (!printedStatus.equals(ItemRowEntity.PRINTED_STATUS.Y.name())) {
                        try {
                            if (mBillPrint) {
                                App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), printedStatus);
                            } else {
                                App.getDao().saveOrderPrintStatus(itemRowEntityList, printedStatus);
                            }
                            if (!App.getNotReachablePrinters().contains(printerIp)) {
                                App.getNotReachablePrinters().add(printerIp);
                            }
                            disconnect();
                        } catch (Exception ee) {
                            App.crashlyticsLog(TAG, "savePrintStatus", ee);
                        }
                    }
                } finally {
                    Log.d(TAG, "in finally");
                }
            }
        }
    }

    /**
     * Only an explicit Printer.FALSE for connection or online blocks printing; any other value,
     * including an unknown state, counts as printable.
     */
    private boolean isPrintable(PrinterStatusInfo status) {
        if (status == null) {
            return false;
        }

        // FALSE in connection or online means the printer cannot take the job.
        if (status.getConnection() == Printer.FALSE) {
            return false;
        } else if (status.getOnline() == Printer.FALSE) {
            return false;
        }
        // print available
        return true;
    }

    /**
     * Ends a send: it disconnects only when the status reports a connection, then clears the
     * command buffer and removes the listener for the next copy.
     */
    private void disconnect() {
        if (mPrinter != null) {
            String type = "disconnect";
            try {
                PrinterStatusInfo status = mPrinter.getStatus();
                Log.d(TAG, type + " Status connection: " + status.getConnection() + ", online: " + status.getOnline() + " 1 = TRUE");
                if (status.getConnection() == Printer.TRUE) {
                    mPrinter.disconnect();
                }
                Log.d(TAG, type + "ed");
            } catch (Epos2Exception e) {
                Log.e(TAG, "disconnected ex");
            } finally {
                // Set in finally so that a failing status or disconnect call still releases the
                // waiting loops; this happens before the buffer is cleared.
                mPrinterReady = true;
            }
            mPrinter.clearCommandBuffer();
            Log.d(TAG, "clearCommandBuffer");
            mPrinter.setReceiveEventListener(null);
            Log.d(TAG, "setReceiveEventListener");
        }
    }

    /**
     * The code and status are not read here; the callback serves only as the signal that a send
     * has finished.
     */
    @Override
    public void onPtrReceive(final Printer printerObj, int code, final PrinterStatusInfo status,
                             String printJobId) {
        // disconnect runs on a new thread rather than on the thread that delivered the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        }).start();
    }
}
