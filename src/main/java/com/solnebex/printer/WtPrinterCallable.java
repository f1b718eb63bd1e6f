/*
 * Prints bills and per-printer order tickets on networked ePOS2 receipt printers as a background
 * task. call() takes the bill path when a bill entity was set and the order path otherwise. Each
 * path sets the shared mBillPrint flag and mPrintedOrderNr, then passes one or more item lists to
 * print(), which saves a P, Y or E status through the DAO around up to five connect-and-send
 * attempts. PrinterData fills the command buffer, while the private get* methods and the nested
 * TemplateHandler lay out header, item columns, VAT lines and totals on a 48-character line. The
 * printer is disconnected later, from the receive-listener callback.
 */
package com.solnebex.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.OrderPrintedNr;
import com.solnebex.entity.PrintEntity;
import com.solnebex.util.ImageHandler;
import com.solnebex.util.PriceFormatter;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * Implements Callable so it can be submitted as a task, and ReceiveListener so the printer reports
 * back after a send. setBillEntity or setOrderEntity must be called before call(); if a bill
 * entity is set, it takes precedence.
 */
public class WtPrinterCallable implements Callable, ReceiveListener {
    private static final String TAG = WtPrinterCallable.class.getSimpleName();
    /**
     * Character width of one printed line. The bill title columns 20 + 10 + 6 + 12 add up to
     * exactly this width.
     */
    private static final int LINE_MAX_LENGTH = 48;
    private static final int SEND_TIMEOUT = 10 * 1000;
    private BillEntity mBillEntity;
    private OrderEntity mOrderEntity;
    private Context mContext;
    private Locale mLocale;
    private boolean mBillPrint;
    /**
     * Maps printer IP to the unprinted order rows for that printer; printOrder rebuilds it on
     * every call.
     */
    Map<String, List<ItemRowEntity>> mPrinterIpItemRowEntityMap;
    private PrintEntity mPrintEntity;
    /**
     * Set when a print attempt ends in an exception. Nothing in this class clears it again.
     */
    protected boolean mHasError;
    /**
     * Starts at Integer.MIN_VALUE and is reset to it for deleted orders; otherwise it holds the
     * fast-sell number that is printed on the ticket or bill.
     */
    private int mPrintedOrderNr = Integer.MIN_VALUE;
    private static final int PRINT_TLP_LINE_MAX_LENGTH = 48;
    /**
     * Widths of the right-aligned unit price, quantity and total columns on a bill line. The name
     * column before them is padded to 20.
     */
    private static final int PRINT_TLP_UNIT_PRICE_LENGTH = 10;
    private static final int PRINT_TLP_UNIT_AMOUNT_LENGTH = 6;
    private static final int PRINT_TLP_TOTAL_PRICE_LENGTH = 12;
    /**
     * Printer for the job being sent. Each print() call replaces it with a new instance.
     */
    private Printer mPrinter = null;
    private static final int IMAGE_WIDTH_MAX = 512;

    @Override
    public Object call() throws Exception {
        //minimum 5 seconds to wait between 2 print
        if((System.currentTimeMillis() - App.mLastPrintTime) < 5000) {
            // The wait is a fixed 3 s, not the time left in the gap. A print 1 s ago gives a 3 s
            // wait, ending 4 s after that print; a print 6 s ago gives no wait.
            Thread.sleep(3000);
        }
        // Context, locale and print settings are read again on each call, so settings changed
        // between jobs take effect.
        mContext = App.getContext();
        mLocale = App.getLocale();
        mPrintEntity = App.getPrintEntity();

        if (mBillEntity != null) {
            //Print bill to printer
            printBill();
        } else {
            //Print order items to printer
            printOrder();
        }
        return null;
    }

    private void printBill() {
        // mBillPrint selects the bill layout and the bill status calls in print() and in the
        // layout helpers.
        mBillPrint = true;

        //check fast sell mode
        int openType = Integer.MIN_VALUE;
        if (App.getSelectedOrder() != null) {
            //ez live fast sell mód
            openType = App.getSelectedOrder().getOpenType();
        } else {
            //ez már az offline lekérdezés esetén ellenőrzi, nem biztos h live adat
            OrderOpenEntity orderOpenEntity = null;
            // Any exception here, including a missing order entity, is only logged. openType then
            // stays at its default and the bill prints without a number.
            try {
                orderOpenEntity = new OrderOpenEntity();
                orderOpenEntity.setOrderId(mBillEntity.getOrderId());
                orderOpenEntity.setOrderDeviceId(mBillEntity.getOrderDeviceId());
                OrderEntity orderEntity = App.getDao().getOrderEntity(orderOpenEntity);
                if(Util.isSet(orderEntity.getFastSell()) && orderEntity.getFastSell() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) {
                    openType = FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal();
                }
            } catch (Exception e) {
                App.crashlyticsLog(TAG, "getOrderEntity", e);
            }
        }
        // in fast sell mode look up the printed number of the order
        if (openType == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) {
            OrderPrintedNr orderPrintedNr = new OrderPrintedNr();
            orderPrintedNr.setDeviceId(mBillEntity.getOrderDeviceId());
            orderPrintedNr.setOrderId(mBillEntity.getOrderId());
            // indexOf matches through OrderPrintedNr.equals, and the probe carries only the device
            // and order ids. If there is no match, n is -1 and mPrintedOrderNr keeps its earlier
            // value.
            int n = App.getOrderPrintedNrList().indexOf(orderPrintedNr);
            if(n > -1) {
                orderPrintedNr = (OrderPrintedNr) App.getOrderPrintedNrList().get(n);
                if(orderPrintedNr != null) {
                    mPrintedOrderNr = orderPrintedNr.getPrintedNr();
                }
            }
        }

        //Printing bill
        print(mPrintEntity.getBillPrinterIp(), mBillEntity.getBillItems());
    }

    private void printOrder() {
        try {
            mBillPrint = false;

            //Set printed order number and inc next printed nr value if the order is fast sell
            if (Util.isSet(mOrderEntity.getDeletedAt())) {
                mPrintedOrderNr = Integer.MIN_VALUE;
            } else if ((Util.isSet(mOrderEntity.getFastSell()) && mOrderEntity.getFastSell() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal())
                || (mOrderEntity.getOpenType() != null && mOrderEntity.getOpenType() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal())) {
                //with this we will print the next nr
                mPrintedOrderNr = App.getPrintedOrderNr();

                //save printed nr against to current order
                OrderPrintedNr orderPrintedNr = new OrderPrintedNr();
                orderPrintedNr.setPrintedNr(mPrintedOrderNr);
                orderPrintedNr.setOrderId(mOrderEntity.getId());
                orderPrintedNr.setDeviceId(mOrderEntity.getDeviceId());
                // The number is kept in the App-wide list so that a later printBill for the same
                // order can find it and print the same number.
                App.getOrderPrintedNrList().add(orderPrintedNr);
            }

            //generate printer ip : order items list map. if is no printer for category, do not print it
            mPrinterIpItemRowEntityMap = new HashMap<>();
            for (ItemRowEntity iRE : mOrderEntity.getOrderItems()) {
                // Only rows whose printed flag is "N" are grouped. Rows already marked in any
                // other way are skipped.
                if("N".equals(iRE.getPrinted())) {
                    String ip = App.getCategoryPrinterIpMap().get(iRE.getItem().getCategoryId());
                    // An IP of "N" in the category map means the category has no printer. A
                    // category missing from the map gives a null key, and those rows are still
                    // grouped under it.
                    if(!"N".equals(ip)) {
                        List<ItemRowEntity> iREList = mPrinterIpItemRowEntityMap.get(ip);
                        if(iREList == null) {
                            iREList = new ArrayList<>();
                            mPrinterIpItemRowEntityMap.put(ip, iREList);
                        }
                        iREList.add(iRE);
                    }
                }
            }

            //print part to iterated printer
            for(Map.Entry<String, List<ItemRowEntity>> entry : mPrinterIpItemRowEntityMap.entrySet()) {
                print(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            // An exception anywhere aborts the remaining printers. Their rows keep whatever status
            // they had before.
            App.crashlyticsLog(TAG, "setPrintedOrderNr", e);
        }
    }

    /**
     * Builds a throwaway printer, connects it to a fixed TCP target and sends an empty text with a
     * 1 s timeout. It returns true only when connect, send and disconnect all finish without an
     * exception.
     */
    public boolean isPrinterAvaible() {
        boolean connect = false;
        try {
            Printer printer = new Printer(6, Printer.MODEL_ANK, App.getContext());
            printer.connect("TCP:192.168.192.168", Printer.PARAM_DEFAULT);
            printer.addText("");
            printer.sendData(1000);
            printer.disconnect();
            connect = true;
        } catch (Exception e) {}
        return connect;
    }

    private void print(String printerIp, List<ItemRowEntity> billItems) {
        // A null or empty list sends nothing, writes no status and leaves mLastPrintTime
        // unchanged.
        if(billItems == null || billItems.size() == 0) {
            return;
        }

        boolean retry = false;

        try {
            //create printer object
            mPrinter = new Printer(6, Printer.MODEL_ANK, App.getContext());

            //save the last print time to global vars
            App.mLastPrintTime = System.currentTimeMillis();

            // Register a listener to be notified when a status of printer changes.
            mPrinter.setReceiveEventListener(this);

            //Set print status P (printing)
            if(mBillPrint) {
                // Status P is written before the print data is built and before any connection
                // attempt.
                App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), "P");
            } else {
                App.getDao().saveOrderPrintStatus(billItems, "P");
            }

            //fill printer object with print data
            PrinterData.getPrintData(mPrinter, billItems, mPrintEntity, mBillEntity, mOrderEntity, mPrintedOrderNr, mBillPrint, TAG);

            // The command buffer is filled once, before this loop. retry becomes true only after a
            // successful send and the Y status write, which ends the loop; there are at most five
            // attempts.
            for(int i = 0; i < 5 && !retry; i++) {
                //tries connection
                try {
                    //connect to printer
                    mPrinter.connect("TCP:" + printerIp, Printer.PARAM_DEFAULT);
                    //check printer status
                    PrinterStatusInfo status = mPrinter.getStatus();
                    if (isPrintable(status)) {
                        try {
                            mPrinter.sendData(Printer.PARAM_DEFAULT);
                            //save print status Y (printed)
                            if(mBillPrint) {
                                App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), "Y");
                            } else {
                                App.getDao().saveOrderPrintStatus(billItems, "Y");
                            }
                            retry = true;
                        } catch (Epos2Exception e) {
                            //retry
                            try {
                                mPrinter.disconnect();
                            } catch (Epos2Exception e2) {
                                e2.printStackTrace();
                            }
                            throw e;
                        }
                    } else {
                        try {
                            mPrinter.disconnect();
                        } catch (Epos2Exception e2) {
                            e2.printStackTrace();
                        }
                        // The status error code is wrapped in an Epos2Exception, so a printer that
                        // is offline or not connected goes through the same sleep-and-retry path
                        // as a send failure.
                        throw new Epos2Exception(status.getErrorStatus());
                    }
                } catch (Epos2Exception e) {
                    // Every failed attempt sleeps 2.5 s, the fifth one included, so five failures
                    // take at least 12.5 s before status E is saved.
                    Thread.sleep(2500);
                    // give up after the fifth failed attempt
                    if(i == 4) {
                        throw e;
                    }
                }
            }
        } catch (Epos2Exception e) {
            // Reached after the fifth failed attempt or after an Epos2Exception outside the loop.
            // Status E is saved, and the IP is added to the shared unreachable list at most once.
            mHasError = true;
            App.handleException(TAG, "EposException, billPrint: " + mBillPrint + ", ip: " + printerIp + ", status: error: " + e.getErrorStatus() +
                ", msg: " + e.getMessage(), e);
            try {
                //save print status E (error)
                if(mBillPrint) {
                    App.getDao().saveBillPrintStatus(mBillEntity.getId(), mBillEntity.getDeviceId(), "E");
                } else {
                    App.getDao().saveOrderPrintStatus(billItems, "E");
                }
                if(!App.getNotReachablePrinters().contains(printerIp)) {
                    App.getNotReachablePrinters().add(printerIp);
                }
            } catch (Exception e2) {
                App.crashlyticsLog(TAG, "savePrintStatus", e2);
            }
        }  catch (Exception e) {
            // Any other exception, for example from the DAO or from building the data, only sets
            // the flag and is logged. No E status is saved, so rows can stay at P.
            mHasError = true;
            App.crashlyticsLog(TAG, "savePrintStatus", e);
        }
    }

    /**
     * Errors from disconnect are only printed. The command buffer is still cleared and the
     * listener still detached afterwards.
     */
    private void disconnect(Printer printer) {
        if (printer != null) {
            try {
                printer.disconnect();
            } catch (Epos2Exception e) {
                e.printStackTrace();
            }
            printer.clearCommandBuffer();
            printer.setReceiveEventListener(null);
        }
    }

    /**
     * A status counts as printable only when it is non-null and neither its connection flag nor
     * its online flag is FALSE. Paper and cover states are not checked here.
     */
    private boolean isPrintable(PrinterStatusInfo status) {
        if (status == null) {
            return false;
        }

        if (status.getConnection() == Printer.FALSE) {
            return false;
        } else if (status.getOnline() == Printer.FALSE) {
            return false;
        }

        return true;
    }

    /**
     * The bill header is a centred logo, the client name and address, and an optional custom
     * header. The order header is a 100-unit feed followed by the logged-in user's name, aligned
     * right.
     */
    private void getHeader(Printer printer) throws Epos2Exception {
        if (mBillPrint) {
            printer.addTextAlign(Printer.ALIGN_CENTER);
            printer.addHPosition(0);
            printer.addText("\n");

            ImageHandler imageHandler = ImageHandler.getInstance();
            // The cached logo from ImageHandler is used first; the bundled drawable is the
            // fallback when that returns null.
            Bitmap bitmap = imageHandler.getImageBitmap("misc" + ImageHandler.printerHeaderLogo, R.drawable.printerheaderlogo);
            if(bitmap == null) {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.printerheaderlogo);
            }
            // mono, dithered, auto compressed logo
            printer.addImage(Bitmap.createScaledBitmap(bitmap, 307, 195, false), 0, 0,
                307, 195, Printer.COLOR_1, 0, 0,
                Printer.PARAM_DEFAULT, 2);
            printer.addHPosition(0);
            // The addTextStyle arguments are reverse, underline, emphasis and colour; here all
            // three styles are off.
            printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);
            printer.addText(mPrintEntity.getPrintHeaderClientName());
            printer.addText("\n");
            printer.addText(mPrintEntity.getPrintHeaderClientAddress());
            if(mPrintEntity.getCustomHeader() != null && mPrintEntity.getCustomHeader().length() > 0) {
                printer.addText("\n");
                printer.addText(mPrintEntity.getCustomHeader());
            }
            printer.addText("\n\n");
        } else {
            printer.addFeedUnit(100);

            // Printing user name
            printer.addText("\n");
            printer.addTextAlign(Printer.ALIGN_RIGHT);
            printer.addHPosition(0);
            printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);
            printer.addText(App.getUser_2().getName());
            printer.addText("\n");
        }
    }

    private void getBody(Printer printer, List<ItemRowEntity> billItems) throws Epos2Exception {
        getBodyHeader(printer);
        getBodyContent(printer, billItems);
    }

    private void getBodyHeader(Printer printer) throws Epos2Exception {
        StringBuilder sb = new StringBuilder();

        // Printing bill name
        printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);

        if (mBillPrint) {
            // The number line appears only when the bill name equals the localized fast-sell label
            // and a number is set. Emphasis is switched on for it.
            if (mContext.getString(R.string.fast_sell).equals(mBillEntity.getBillName()) && Util.isSet(mPrintedOrderNr)) {
                // #printedNr
                printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.TRUE, Printer.COLOR_1);
                printer.addTextAlign(Printer.ALIGN_LEFT);
                printer.addTextSize(1, 1);
                printer.addHPosition(0);
                printer.addText("#" + mPrintedOrderNr);
                printer.addText("\n");
            }
            // device name and bill id
            printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);
            printer.addTextAlign(Printer.ALIGN_LEFT);
            printer.addTextSize(1, 1);
            printer.addHPosition(0);
            printer.addText(mPrintEntity.getDeviceName());
            // "\\" is a single backslash in Java, so the line reads device name, backslash, bill
            // id.
            printer.addText("\\" + mBillEntity.getId());
            printer.addText("\n");
            printer.addTextAlign(Printer.ALIGN_LEFT);
            printer.addHPosition(0);
            // if is fast sell, replace newline in the name
            if (mContext.getString(R.string.fast_sell).equals(mBillEntity.getBillName())) {
                // This changes the bill entity itself, so anything that reads the bill name later
                // gets the single-line name.
                mBillEntity.setBillName(mBillEntity.getBillName().replace("\n", " "));
            }
            // format name
            printer.addText(TemplateHandler.formatBodyHeader(mPrintEntity, mBillEntity.getBillName(), mBillPrint));
        } else {
            printer.addTextAlign(Printer.ALIGN_LEFT);
            printer.addHPosition(0);
            // Order tickets use double-size text here; the title line below sets it back to 1×1.
            printer.addTextSize(2, 2);

            String orderName = mOrderEntity.getOrderName();
            String time = Util.dateTimeFromEpoch(System.currentTimeMillis());

            // The deleted label takes priority over the fast-sell number. For other orders the
            // first line is left empty.
            if (Util.isSet(mOrderEntity.getDeletedAt())) {
                // Printing deleted order
                sb.append(mContext.getString(R.string.deleted));
            } else if ((Util.isSet(mOrderEntity.getFastSell()) && mOrderEntity.getFastSell() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal())
                || (mOrderEntity.getOpenType() != null && mOrderEntity.getOpenType() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal())) {
                // Printing open type to fast sell
                sb.append(mPrintedOrderNr);
            }
            sb.append("\n");
            sb.append(time);
            sb.append("\n");
            sb.append(orderName);
            // Printing time and order name

            printer.addText(sb.toString());
        }

        printer.addText("\n\n");
        // The builder is cleared and reused for the column title line.
        sb.setLength(0);

        // title
        printer.addTextAlign(Printer.ALIGN_LEFT);
        printer.addHPosition(0);
        // Underline is switched on for the title line.
        printer.addTextStyle(Printer.FALSE, Printer.TRUE, Printer.FALSE, Printer.COLOR_1);
        printer.addTextSize(1, 1);

        sb.append(TemplateHandler.formatName(mContext.getResources().getString(R.string.name)));

        if (mBillPrint) {
            sb.append(TemplateHandler.formatField(mContext.getResources().getString(R.string.unit_price), PRINT_TLP_UNIT_PRICE_LENGTH));
        } else {
            // Order tickets get 10 blank characters in place of the unit price title, so the later
            // padding starts from the same column.
            sb.append(TemplateHandler.formatField("", PRINT_TLP_UNIT_PRICE_LENGTH));
        }

        if (mBillPrint) {
            sb.append(TemplateHandler.formatField(mContext.getResources().getString(R.string.piece), PRINT_TLP_UNIT_AMOUNT_LENGTH));
        } else {
            // Pads to 48 − 4 = 44. The name column of 20 plus 10 blanks makes 30, then 14 more
            // spaces follow, so the piece label starts at column 44.
            while(sb.length() < LINE_MAX_LENGTH - 4) {
                sb.append(" ");
            }
            sb.append(mContext.getResources().getString(R.string.piece));
        }

        // Printing price title
        if(mBillPrint) {
            sb.append(TemplateHandler.formatField(mContext.getResources().getString(R.string.price), PRINT_TLP_TOTAL_PRICE_LENGTH));
        }

        printer.addText(sb.toString());
        printer.addText("\n");
    }

    private void getBodyContent(Printer printer, List<ItemRowEntity> billItems) throws Epos2Exception {
        StringBuilder sb = new StringBuilder();
        printer.addHPosition(0);
        printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);

        // One line for each item
        String itemName, unitPrice, amount, totalPrice;
        Double allTotalPrice = 0D;
        sb.setLength(0);

        for (ItemRowEntity itemRowEntity : billItems) {
            //if is order the item row printed is only N
            if(!mBillPrint && itemRowEntity.getPrinted().equals("N") || mBillPrint) {
                // Printing item name
                itemName = itemRowEntity.getItem().getName();
                // The unit price and total texts both come from the row's getPrice value.
                unitPrice = PriceFormatter.getIntegerPrice(itemRowEntity.getPrice().doubleValue());
                amount = "" + itemRowEntity.getQuantity();
                // This running sum of row prices feeds the service charge, the totals and the
                // footer placeholders.
                allTotalPrice += itemRowEntity.getPrice().doubleValue();
                totalPrice = PriceFormatter.getIntegerPrice(itemRowEntity.getPrice().doubleValue()) + " " + mContext.getResources().getString(R.string.currency);

                if (!mBillPrint) {
                    // Order rows are printed at double size and without any price text.
                    printer.addTextSize(2, 2);
                    unitPrice = "";
                    totalPrice = "";
                }

                sb.setLength(0);
                // Name chunks are 20 characters wide for bills and 18 for orders. The first chunk
                // shares the line with the numbers and is padded to 20.
                List<String> listItemName = TemplateHandler.formatName2(itemName, mBillPrint);
                if(listItemName != null && listItemName.size() > 0) {
                    sb.append(listItemName.get(0));
                    while (sb.length() < 20) {
                        sb.append(" ");
                    }
                }

                if(mBillPrint) {
                    sb.append(TemplateHandler.formatField(unitPrice, PRINT_TLP_UNIT_PRICE_LENGTH));
                    sb.append(TemplateHandler.formatField(amount, PRINT_TLP_UNIT_AMOUNT_LENGTH));
                    sb.append(TemplateHandler.formatField(totalPrice, PRINT_TLP_TOTAL_PRICE_LENGTH));
                } else {
                    // An order line is the name column followed by two spaces and the quantity.
                    sb.append("  " + amount);
                }

                sb.append("\n");
                printer.addText(sb.toString());

                // Every chunk after the first is printed on its own line, without columns.
                if (listItemName != null && listItemName.size() > 0) {
                    int n = 0;
                    for(String name : listItemName) {
                        if(n > 0) {
                            printer.addText(name);
                            printer.addText("\n");
                        }
                        n++;
                    }
                }

                // Printing comment for item if it is set
                if ((mBillPrint && mPrintEntity.isShowCommentOnBill()) || !mBillPrint) {
                    if (Util.isSet(itemRowEntity.getComment())) {
                        List<String> commentLines = TemplateHandler.formatComment(itemRowEntity.getComment());
                        if (commentLines != null && commentLines.size() > 0) {
                            for (String comment : commentLines) {
                                printer.addText(comment);
                                printer.addText("\n");
                            }
                        }
                    }
                }
            }
        }

        printer.addText("\n");

        //print sum for bill
        if(mBillPrint) {
            printer.addTextAlign(Printer.ALIGN_RIGHT);
            printer.addHPosition(0);
            printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);

            // Printing bill total price
            Double billTotalPrice = allTotalPrice * 0.1;
            Double billSumTotalPrice = allTotalPrice + billTotalPrice;
            Double amountToPay = allTotalPrice;
            if(mPrintEntity.isAutoAddServiceCharge()) {
                amountToPay = allTotalPrice + billTotalPrice;
            }

            // all vat values
            Map<Double, Double> vatMap = new TreeMap<>();
            // This loop walks the bill's full item list, not the billItems parameter.
            for(ItemRowEntity bIRE : mBillEntity.getBillItems()) {
                Double vatValue = bIRE.getItem().getVat();
                bIRE.getItem().getVatTogo();
                Double priceOut = bIRE.getItem().getPriceOut();
                // The quantity is truncated to an int, and the discount is applied as a whole
                // percent. For example, priceOut 1000, quantity 2 and discount 10 give 2000 − 200
                // = 1800.
                Double priceOutXQuantity = priceOut * bIRE.getQuantity().intValue();
                if (Util.isSet(bIRE.getDiscount())) {
                    priceOutXQuantity = priceOutXQuantity - priceOutXQuantity * (bIRE.getDiscount().intValue() / 100.0);
                }

                if(vatValue != null) {
                    double vatAmountTotal = vatMap.containsKey(vatValue) ? vatMap.get(vatValue) : 0D;
                    vatMap.put(vatValue, vatAmountTotal + priceOutXQuantity);
                }
            }

            printer.addTextAlign(Printer.ALIGN_RIGHT);
            printer.addHPosition(0);
            String totalSumForPrice = PriceFormatter.getIntegerPrice(amountToPay) + " " + mContext.getResources().getString(R.string.currency);
            if(!vatMap.isEmpty()) {
                for (Map.Entry<Double, Double> mEntry : vatMap.entrySet()) {
                    printer.addText("\n");
                    StringBuilder sb2 = new StringBuilder();
                    StringBuilder sb3 = new StringBuilder();
                    sb2.append(mContext.getResources().getString(R.string.vat));
                    sb3.append(PriceFormatter.getIntegerPrice(mEntry.getValue()));
                    sb3.append(" ");
                    sb3.append(mContext.getResources().getString(R.string.currency));
                    // align the vat amount to the right edge of the total sum
                    StringBuilder space = new StringBuilder();
                    // The +5 on both sides cancels, so spaces are added until the VAT amount plus
                    // padding is as long as the total string. A 9-character total and a
                    // 7-character VAT amount give 2 spaces, so both amounts end in the same
                    // right-aligned column.
                    while ((totalSumForPrice.length() + 5) > (sb3.length() + 5 + space.length())) {
                        space.append(" ");
                    }
                    printer.addText(sb2.append(" " + PriceFormatter.getIntegerPrice(mEntry.getKey()) + "%")
                        .append(space).append("     ")
                        .append(sb3).toString());
                }
            }
            printer.addText("\n");

            StringBuilder sb2 = new StringBuilder();
            sb2.append(mContext.getResources().getString(R.string.amount_to_be_paid));
            sb2.append("     ");
            sb2.append(totalSumForPrice);
            sb.setLength(0);
            sb.append(sb2);
            sb.append("\n");
            // The euro equivalent of amountToPay goes on the next line.
            String EuroSum = calculatePriceInEuro(amountToPay, mPrintEntity.getEuroExchangeRate());
            sb.append(EuroSum + " " + "\u20AC");
            printer.addText(sb.toString());
            sb.setLength(0);

            // Prints the service charge in local currency and in euro, then the sum that includes
            // the charge, in both currencies.
            if (mPrintEntity.isShowOptionalServiceCharge()) {
                printer.addText("\n");
                sb.append(mContext.getResources().getString(R.string.optional_service_charge) + "     "
                    + PriceFormatter.getIntegerPrice(billTotalPrice) + " " + mContext.getResources().getString(R.string.currency));
                sb.append("\n");
                sb.append(mContext.getResources().getString(R.string.optional_service_chargeEN) + "         "
                    + calculatePriceInEuro(billTotalPrice, mPrintEntity.getEuroExchangeRate()) + " " + "\u20AC");
                sb.append("\n");
                sb.append(mContext.getResources().getString(R.string.sum)
                    + "    " + PriceFormatter.getIntegerPrice(billSumTotalPrice) + " " +
                    mContext.getResources().getString(R.string.currency)
                );
                sb.append("\n");
                sb.append(calculatePriceInEuro(billSumTotalPrice, mPrintEntity.getEuroExchangeRate()) + " " + "\u20AC");
                printer.addText(sb.toString());
            }

            // Printing remaining balance
            if (Util.isSet(mBillEntity.getGuestBalance())) {
                printer.addText("\n");
                printer.addTextAlign(Printer.ALIGN_RIGHT);
                printer.addHPosition(0);
                printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);
                StringBuilder builder = new StringBuilder();
                builder.append(mContext.getResources().getString(R.string.balance));
                builder.append("     ");
                builder.append(PriceFormatter.getIntegerPrice(mBillEntity.getGuestBalance()));
                if (mPrintEntity.isShowCurrencyOnBill()) {
                    builder.append(" ");
                    builder.append(mContext.getResources().getString(R.string.currency));
                }
                printer.addText(builder.toString());
            }

            printer.addText("\n\n");

            // Service charge note and custom footer
            printer.addTextAlign(Printer.ALIGN_CENTER);
            printer.addHPosition(0);
            // This note is printed only when the service charge is already included in
            // amountToPay.
            if (mPrintEntity.isAutoAddServiceCharge()) {
                printer.addText(mContext.getResources().getString(R.string.auto_service_charge_included));
            }
            printer.addTextAlign(Printer.ALIGN_CENTER);
            printer.addHPosition(0);
            String customFooter = mPrintEntity.getCustomFooter();
            if (customFooter != null && customFooter.length() > 0) {
                printer.addText("\n");
                // Placeholders are replaced in order: vegosszeg with the row sum, vegosszeg10 with
                // the 10% charge, and vegosszeg110 with the sum that includes the charge.
                customFooter = customFooter.replace(
                    mContext.getResources().getString(R.string.vegosszeg),
                    "" + PriceFormatter.getIntegerPrice(allTotalPrice));
                customFooter = customFooter.replace(
                    mContext.getResources().getString(R.string.vegosszeg10),
                    "" + PriceFormatter.getIntegerPrice(billTotalPrice));
                customFooter = customFooter.replace(
                    mContext.getResources().getString(R.string.vegosszeg110),
                    "" + PriceFormatter.getIntegerPrice(billSumTotalPrice));
                printer.addText(customFooter);
            }
        }
    }

    /**
     * Bills end with a centred, emphasized text from resources; order tickets end with a 100-unit
     * feed.
     */
    private void getFooter(Printer printer) throws Epos2Exception {
        if (mBillPrint) {
            printer.addText("\n");
            printer.addTextAlign(Printer.ALIGN_CENTER);
            printer.addHPosition(0);
            printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.TRUE, Printer.COLOR_1);

            printer.addText(mContext.getResources().getString(R.string.pt_url));
        } else {
            printer.addFeedUnit(100);
        }
    }

    private void getPrintBillData(Printer printer, List<ItemRowEntity> billItems) throws Epos2Exception {
        // The buffer is cleared first, so no commands left from an earlier job are sent along with
        // this one.
        printer.clearCommandBuffer();

        //font size
        printer.addTextFont(Printer.FONT_A);
        printer.addLineSpace(30);
        printer.addTextLang(Printer.LANG_EN);
        printer.addTextSize(1, 1);

        // header
        getHeader(printer);

        // body
        getBody(printer, billItems);

        // footer
        getFooter(printer);

        // Feed paper
        printer.addFeedUnit(30);

        // This command cuts the paper
        printer.addCut(Printer.CUT_FEED);
    }

    @Override
    public void onPtrReceive(final Printer printer, int code, PrinterStatusInfo printerStatusInfo, String s) {
        // The SDK calls this after a send. The disconnect runs on a new thread so the callback
        // returns at once. It uses the callback's printer argument, not mPrinter, so the printer
        // that finished is the one released.
        new Thread(new Runnable() {
            @Override
            public void run() {
                disconnect(printer);
            }
        }).start();
    }

    private String calculatePriceInEuro(double totalPrice, double euroExchangeRate) {
        // Divides the local amount by the exchange rate, for example 10000 / 400 = 25.0, then
        // formats it through PriceFormatter with two fraction digits and the French locale.
        Double dEuroPrice = totalPrice / euroExchangeRate;
        return PriceFormatter.getTwoFractionPrice(dEuroPrice, new Locale("fr"));
    }

    /**
     * Setting this makes call() take the bill path, even if an order entity is also set.
     */
    public void setBillEntity(BillEntity mBillEntity) {
        this.mBillEntity = mBillEntity;
    }

    public void setOrderEntity(OrderEntity mOrderEntity) {
        this.mOrderEntity = mOrderEntity;
    }

    /**
     * Static helpers that pad, align and split text for the fixed 48-character receipt line.
     */
    static class TemplateHandler {

        public static String formatTextToCenter(String text) {
            StringBuilder sb = new StringBuilder();

            // Pads on the left by half the spare width. "ABC" gets (48 − 3) / 2 = 22 spaces. Text
            // of 48 characters or more is cut to its first 48.
            if (LINE_MAX_LENGTH > text.length()) {
                int diff = (LINE_MAX_LENGTH - text.length()) / 2;

                for (int i = 0; i < diff; i++) {
                    sb.append(" ");
                }

                sb.append(text);
            } else {
                sb.append(text.substring(0, LINE_MAX_LENGTH));
            }

            return sb.toString();
        }

        public static String formatBodyHeader(PrintEntity printEntity, String billName, boolean billPrint) {
            StringBuilder sb = new StringBuilder();
            String date = Util.dateTimeFromEpoch(System.currentTimeMillis());

            // The date is blanked on bills when isShowDateOnBill is off; order headers always keep
            // it.
            if(billPrint && !printEntity.isShowDateOnBill()) {
                date = "";
            }

            // Fills the gap so that the name ends at column 48. A 16-character date and a
            // 10-character name give 22 spaces; if the two together exceed 48, n is negative and
            // no spaces are added.
            int n = LINE_MAX_LENGTH - ((Util.isSet(date) ? date.length() : 0) + (Util.isSet(billName) ? billName.length() : 0));
            sb.append(date);

            for (int i = 0; i < n; i++) {
                sb.append(" ");
            }

            sb.append(billName);

            return sb.toString();
        }

        public static String formatName(String name) {
            StringBuilder sb = new StringBuilder();

            if (name != null) {
                // A name longer than 48 is cut to 45 characters plus "...", giving 48. Shorter
                // names are padded to at least 20, and names of 21–48 characters are left as they
                // are.
                if (name.length() > LINE_MAX_LENGTH) {
                    name = name.substring(0, (LINE_MAX_LENGTH - 3));
                    sb.append(name);
                    sb.append("...");
                } else {

                    sb.append(name);

                    while (sb.length() < 20) {
                        sb.append(" ");
                    }
                }
            }

            return sb.toString();
        }

        public static List<String> formatName2(String name, boolean billPrint) {
            // Bill names are split at 20 characters, order names at 18.
            return Util.splitString(name, billPrint ? 20 : 18);
        }

        public static List<String> formatComment(String comment) {
            // Comments are split at the full 48-character width.
            return Util.splitString(comment, PRINT_TLP_LINE_MAX_LENGTH);
        }

        /**
         * Right-aligns text in the field by padding on the left: "250" in a width of 10 becomes 7
         * spaces plus "250". Longer text is not cut, and null gives an empty string, which loses
         * the field width.
         */
        public static String formatField(String text, int fieldSize) {
            String field = "";
            StringBuilder sb = new StringBuilder();

            if (text != null) {
                int n = fieldSize - text.length();

                for (int i = 0; i < n; i++) {
                    sb.append(" ");
                }

                sb.append(text);
                field = sb.toString();
            }

            return field;
        }
    }
}
