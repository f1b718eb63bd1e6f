/*
 * Singleton that starts background print jobs. A bill gets one thread. An order's unprinted rows
 * are grouped by the printer address mapped to each item's category, with one WtPrint thread per
 * address. Its public inUse flag is shared with WtPrint, which sets and clears it around a print
 * and waits while it is set.
 */
package com.solnebex.printer;

import com.solnebex.App;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OrderEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrinterHelper {

    private static final String TAG = "PrinterHelper";

    /**
     * Rebuilt on every printOrder call; maps a printer address to the rows to be printed there.
     */
    Map<String, List<ItemRowEntity>> mPrinterIpItemRowEntityMap;


    private static PrinterHelper mInstance = new PrinterHelper();
    public boolean inUse;

    public static PrinterHelper getInstance() {
        return mInstance;
    }

    private PrinterHelper() {

    }

    public void printBill(BillEntity billEntity) {
        WtPrint wtPrint = new WtPrint(billEntity);

        final Thread thread = new Thread(wtPrint);
        thread.start();
    }

    public void printOrder(OrderEntity orderEntity) {

        mPrinterIpItemRowEntityMap = new HashMap<>();

        for (ItemRowEntity itemRowEntity : orderEntity.getOrderItems()) {
            // Only rows flagged N are printed. A category without a mapped address yields a null
            // key, which HashMap accepts, so those rows form a group of their own.
            if ("N".equals(itemRowEntity.getPrinted())) {
                String printerIp = App.getCategoryPrinterIpMap().get(itemRowEntity.getItem().getCategoryId());
                List<ItemRowEntity> itemRowEntityList = mPrinterIpItemRowEntityMap.get(printerIp);
                if (itemRowEntityList == null) {
                    itemRowEntityList = new ArrayList<>();
                    mPrinterIpItemRowEntityMap.put(printerIp, itemRowEntityList);
                }
                itemRowEntityList.add(itemRowEntity);
            }
        }

        // Example: rows in two categories sharing one printer, plus one row for another printer,
        // give two entries and so two threads.
        for (final Map.Entry<String, List<ItemRowEntity>> entry : mPrinterIpItemRowEntityMap.entrySet()) {
            WtPrint wtPrint = new WtPrint(entry.getKey(), orderEntity, entry.getValue());

            final Thread thread = new Thread(wtPrint);
            thread.start();
        }
    }
}
