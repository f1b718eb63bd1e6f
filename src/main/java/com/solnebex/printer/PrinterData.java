/*
 * Queues an Epson ePOS receipt on a Printer, either as a customer bill or as an order ticket
 * depending on isBill; it only adds commands to the printer's buffer and never calls sendData.
 * getPrintData sets the base font, then runs header, body and footer, and ends with a feed and
 * cut. The body runs in two steps: a body header (identification lines and a column title row),
 * then the content (item rows, then on bills the totals, VAT, payment, QR code and footer). The
 * Printer keeps its style, size and alignment between calls, so each section sets these again
 * before printing. TemplateHandler pads and wraps text to the 48-character line that all the
 * column widths add up to.
 */
package com.solnebex.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.dto.VatWrapper;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.BillPaymentsEntity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.GuestsAddressEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.PAYMENT_TYPE;
import com.solnebex.entity.PrintEntity;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;
import com.solnebex.entity.QrCodePrintEntity;
import com.solnebex.util.ImageHandler;
import com.solnebex.util.PriceFormatter;
import com.solnebex.util.QRCodeHelper;
import com.solnebex.util.SchemeHelper;
import com.solnebex.util.Util;
import com.solnebex.util.VatHelper;

import java.util.List;
import java.util.Map;

public class PrinterData extends BasePrinterData {
    /**
     * Line width in characters used for centering, the body header line and comment wrapping; the
     * bill columns (20 name + 10 unit price + 6 amount + 12 total) also add up to 48.
     */
    private final static int LINE_MAX_LENGTH = 48;
    private final static int PRINT_TLP_LINE_MAX_LENGTH = 48;
    /**
     * Column widths for the bill rows; formatField right-aligns each value inside its width.
     */
    private final static int PRINT_TLP_UNIT_PRICE_LENGTH = 10;
    private final static int PRINT_TLP_UNIT_AMOUNT_LENGTH = 6;
    private final static int PRINT_TLP_TOTAL_PRICE_LENGTH = 12;
    private static final int SEND_TIMEOUT = 10 * 1000;
    private static final int IMAGE_WIDTH_MAX = 512;

    /**
     * Sets the font, line spacing, language and size that later sections rely on, since they
     * change only style, alignment and size. Returns true in every case; any failure surfaces as
     * an Epos2Exception from one of the add calls.
     */
    public static boolean getPrintData(Printer printer, List<ItemRowEntity> items, PrintEntity printEntity, BillEntity billEntity, OrderEntity orderEntity, int printedOrderNumber, boolean isBill, String tag) throws Epos2Exception {
        printer.addTextFont(Printer.FONT_A);
        printer.addLineSpace(30);
        printer.addTextLang(Printer.LANG_EN);
        printer.addTextSize(1, 1);

        getHeader(printer, printEntity, isBill, tag);
        getBody(printer, items, printEntity, billEntity, orderEntity, printedOrderNumber, isBill, tag);
        getFooter(printer, isBill, tag);

        // The feed and cut are queued after the footer, so they apply to the whole receipt.
        printer.addFeedUnit(30);
        printer.addCut(Printer.CUT_FEED);

        return true;
    }

    /**
     * Bills get a centered logo, the client name and address, and an optional custom header. Order
     * tickets get only a top feed and the name from App.getUser_2(), right-aligned.
     */
    private static void getHeader(Printer printer, PrintEntity printEntity, boolean isBill, String tag) throws Epos2Exception {
        if (isBill) {
            printer.addTextAlign(Printer.ALIGN_CENTER);
            printer.addHPosition(0);
            printer.addText("\n");

            // Takes the cached logo from ImageHandler. If that returns null, the bundled drawable
            // is decoded directly. Either way the bitmap is scaled to exactly 307x195, without
            // keeping the aspect ratio, and the whole region is printed.
            Bitmap logoBitmap = ImageHandler.getInstance().getImageBitmap("misc" + ImageHandler.printerHeaderLogo, R.drawable.printerheaderlogo);
            printer.addImage(Bitmap.createScaledBitmap(logoBitmap == null ? BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.printerheaderlogo): logoBitmap, 307, 195, false), 0, 0, 307, 195, Printer.COLOR_1, 0, 0, Printer.PARAM_DEFAULT, 2);

            printer.addHPosition(0);
            printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);
            //client name
            Log.d(tag, printEntity.getPrintHeaderClientName());
            printer.addText(printEntity.getPrintHeaderClientName());
            printer.addText("\n");

            //client address
            Log.d(tag, printEntity.getPrintHeaderClientAddress());
            // The address ends without a newline. The custom header branch adds the break before
            // its own text, and the "\n\n" below ends the block in both cases.
            printer.addText(printEntity.getPrintHeaderClientAddress());

            //custom header
            if (printEntity.getCustomHeader() != null && printEntity.getCustomHeader().length() > 0) {
                printer.addText("\n");
                Log.d(tag, printEntity.getCustomHeader());
                printer.addText(printEntity.getCustomHeader());
            }
            printer.addText("\n\n");

        } else {
            // Order tickets skip the logo; the 100-unit feed leaves a top margin instead.
            printer.addFeedUnit(100);
            printer.addText("\n");
            printer.addTextAlign(Printer.ALIGN_RIGHT);
            printer.addHPosition(0);
            printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);
            Log.d(tag, App.getUser_2().getName());
            printer.addText(App.getUser_2().getName());
            printer.addText("\n");
        }
    }

    /**
     * Runs the identification and column header first, then the item rows and summary, sharing the
     * same bill, order and isBill values.
     */
    private static void getBody(Printer printer, List<ItemRowEntity> items, PrintEntity printEntity, BillEntity billEntity, OrderEntity orderEntity, int printedOrderNumber, boolean isBill, String tag) throws Epos2Exception {
        getBodyHeader(printer, printEntity, billEntity, orderEntity, printedOrderNumber, isBill, tag);
        getBodyContent(printer, items, printEntity, billEntity, isBill, tag);
    }

    /**
     * Prints the bill or order identification block, then an underlined column title row whose
     * layout differs between bills and orders.
     */
    private static void getBodyHeader(Printer printer, PrintEntity printEntity, BillEntity billEntity, OrderEntity orderEntity, int printedOrderNumber, boolean isBill, String tag) throws Epos2Exception {
        StringBuilder sb = new StringBuilder();
        printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);

        if (isBill) {
            // Only fast-sell bills whose printedOrderNumber passes Util.isSet get the "#<number>"
            // line, printed with emphasis (the third addTextStyle argument).
            if (App.getContext().getString(R.string.fast_sell).equals(billEntity.getBillName()) && Util.isSet(printedOrderNumber)) {
                printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.TRUE, Printer.COLOR_1);

                printer.addTextAlign(Printer.ALIGN_LEFT);
                printer.addTextSize(1, 1);
                printer.addHPosition(0);
                Log.d(tag, "#" + printedOrderNumber);
                printer.addText("#" + printedOrderNumber);
                printer.addText("\n");
            }

            // Emphasis stays on for the delivery address block and is switched off again just
            // after it.
            printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.TRUE, Printer.COLOR_1);

            printer.addTextAlign(Printer.ALIGN_LEFT);
            printer.addTextSize(1, 1);
            printer.addHPosition(0);
            getDeliveryAddress(printer, billEntity.getGuest(), tag);

            printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);
            printer.addTextAlign(Printer.ALIGN_LEFT);
            printer.addTextSize(1, 1);
            printer.addHPosition(0);
            // Prints user name, device name and bill id separated by single backslashes. When the
            // id is not set, the literal "\pro" takes the place of the id.
            Log.d(tag, App.getUser_2().getName() + "\\" + printEntity.getDeviceName() + "\\" + billEntity.getId());
            printer.addText(App.getUser_2().getName() + "\\" + printEntity.getDeviceName());
            if(Util.isSet(billEntity.getId())) {
                printer.addText("\\" + billEntity.getId());
            } else {
                printer.addText("\\pro");
            }
            printer.addText("\n");

            printer.addTextAlign(Printer.ALIGN_LEFT);
            printer.addHPosition(0);
            // This changes the caller's BillEntity. Fast-sell names have their newlines replaced
            // by spaces, and any other bill whose guest has an address is renamed to the
            // home_delivery string, so later reads of getBillName see the printed name.
            if (App.getContext().getString(R.string.fast_sell).equals(billEntity.getBillName())) {
                billEntity.setBillName(billEntity.getBillName().replace("\n", " "));
            } else {
                if (billEntity.getGuest() != null && billEntity.getGuest().getGuestsAddressEntity() != null) {
                    //home delivery
                    billEntity.setBillName(App.getContext().getResources().getString(R.string.home_delivery));
                }
            }
            // Puts the date at the left and the bill name at the right of one 48-character line.
            String tmp = TemplateHandler.formatBodyHeader(printEntity, billEntity.getBillName(), isBill);
            Log.d(tag, tmp);
            printer.addText(tmp);
        } else {
            printer.addTextSize(1, 1);
            printer.addTextAlign(Printer.ALIGN_LEFT);
            printer.addHPosition(0);
            // On order tickets the delivery address prints at normal size; the lines after it
            // print at double size.
            getDeliveryAddress(printer, orderEntity.getGuest(), tag);

            printer.addTextSize(2, 2);
            String orderName = orderEntity.getOrderName();
            if (orderEntity.getGuest() != null && orderEntity.getGuest().getGuestsAddressEntity() != null) {
                //home delivery
                orderName = App.getContext().getResources().getString(R.string.home_delivery);
            }

            // The date is the current time at printing, not a time stored on the order.
            String date = Util.dateTimeFromEpoch(System.currentTimeMillis());

            // A set deletedAt takes priority and prints the deleted label. Otherwise the order
            // number prints only for fast-sell orders, detected through either getFastSell or
            // getOpenType. In any other case the first line is left empty.
            if(Util.isSet(orderEntity.getDeletedAt())) {
                sb.append(App.getContext().getString(R.string.deleted));
            } else if ((Util.isSet(orderEntity.getFastSell()) && orderEntity.getFastSell() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) || orderEntity.getOpenType() != null && orderEntity.getOpenType() == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) {
                sb.append(printedOrderNumber);
            }
            sb.append("\n");
            sb.append(date);
            sb.append("\n");
            sb.append(orderName);
            Log.d(tag, sb.toString());
            printer.addText(sb.toString());
        }

        printer.addText("\n\n");

        sb.setLength(0);
        printer.addTextAlign(Printer.ALIGN_LEFT);
        printer.addHPosition(0);
        // The column title row is underlined (the second addTextStyle argument) and printed at
        // normal size.
        printer.addTextStyle(Printer.FALSE, Printer.TRUE, Printer.FALSE, Printer.COLOR_1);
        printer.addTextSize(1, 1);
        sb.append(TemplateHandler.formatName(App.getContext().getResources().getString(R.string.name)));
        // On orders the unit price column is filled with 10 blanks, and the row is then padded to
        // 44 characters before the piece label. Example: a name label padded to 20, plus 10
        // blanks, gives 30, then 14 more spaces, so the label starts at column 45. On bills the
        // piece label and price label fill the 6- and 12-wide columns instead.
        sb.append(TemplateHandler.formatField(isBill ? App.getContext().getResources().getString(R.string.unit_price) : "", PRINT_TLP_UNIT_PRICE_LENGTH));
        if(isBill) {
            sb.append(TemplateHandler.formatField(App.getContext().getResources().getString(R.string.piece), PRINT_TLP_UNIT_AMOUNT_LENGTH));
        } else {
            while (sb.length() < 44) {
                sb.append(" ");
            }
            sb.append(App.getContext().getResources().getString(R.string.piece));
        }
        if(isBill) {
            sb.append(TemplateHandler.formatField(App.getContext().getResources().getString(R.string.price), PRINT_TLP_TOTAL_PRICE_LENGTH));
        }
        Log.d(tag, sb.toString());
        printer.addText(sb.toString());
        printer.addText("\n");
    }

    /**
     * Prints the guest name, the joined address, then the comment and phone when each is set, and
     * a blank line. Prints nothing unless both the guest and its address entity exist.
     */
    public static void getDeliveryAddress(Printer printer, GuestEntity guestEntity, String tag) throws Epos2Exception {
        // The logged boolean is true when the guest is missing, not when it is present.
        Log.d(tag, "guest: " + (guestEntity == null));
        if(guestEntity != null) {
            Log.d(tag, "guestAddress: " + (guestEntity.getGuestsAddressEntity() == null));
        }
        if(guestEntity != null && guestEntity.getGuestsAddressEntity() != null) {
            GuestsAddressEntity guestsAddressEntity = guestEntity.getGuestsAddressEntity();

            Log.d(tag, guestEntity.getName());
            Log.d(tag, guestsAddressEntity.getConcatenatedAddress());
            Log.d(tag, guestsAddressEntity.getComment() == null ? "" : guestsAddressEntity.getComment());

            printer.addText(guestEntity.getName());
            printer.addText("\n");
            printer.addText(guestsAddressEntity.getConcatenatedAddress());
            if(Util.isSet(guestsAddressEntity.getComment())) {
                printer.addText("\n");
                printer.addText(guestsAddressEntity.getComment());
            }
            if(Util.isSet(guestEntity.getPhone())) {
                printer.addText("\n");
                printer.addText(guestEntity.getPhone());
            }

            printer.addText("\n");
            printer.addText("\n");
        }
    }

    /**
     * Prints one row per item and sums payableTotal from the rows that are printed. On bills it
     * then prints the totals, VAT, discount, payment, euro, optional service charge, balance, QR
     * code and custom footer, all derived from that sum.
     */
    private static void getBodyContent(Printer printer, List<ItemRowEntity> items, PrintEntity printEntity, BillEntity billEntity, boolean isBill, String tag) throws Epos2Exception {
        StringBuilder sb = new StringBuilder();
        printer.addHPosition(0);
        printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);
        sb.setLength(0);
        // Only rows that pass the filter and, on bills, have a non-zero total are added. The sum
        // later drives the VAT column width, the 10% figures and the footer placeholders.
        Double payableTotal = 0.0;

        List<ItemRowEntity> printListItems;

        if (isBill) {
            // The preferences "cumulateBillPrint" and "cumulateOrderPrint" both default to true.
            // When one is on, the rows pass through Util.cumulateListItems before printing;
            // otherwise the list is used as given.
            if(App.getSession().getPref().getBoolean("cumulateBillPrint", true)) {
                printListItems = Util.cumulateListItems(items);
            } else {
                printListItems = items;
            }
        } else {
            if(App.getSession().getPref().getBoolean("cumulateOrderPrint", true)) {
                printListItems = Util.cumulateListItems(items);
            } else {
                printListItems = items;
            }
        }

        for (ItemRowEntity itemRowEntity : printListItems) {
            // Bills print every row. Order tickets print rows marked "N" that belong to
            // App.getDeviceId_2(), plus every row with deletedAt set, whatever its flag or device.
            if (isBill || (itemRowEntity.getPrinted().equals("N") && itemRowEntity.getDeviceId().equals(App.getDeviceId_2())) || Util.isSet(itemRowEntity.getDeletedAt())) {
                String itemName = itemRowEntity.getItem().getName();
                String itemPrice;
                // The unit price depends on the quantity type. SZABADARAS uses the row's free
                // price as an integer, MERLEGES uses the item's priceOut with two decimals,
                // SERVICE_CHARGE uses priceOut as an integer, and any other type uses the row's
                // item price.
                if (itemRowEntity.getItem().getQuantityId().intValue() == QUANTITY_TYPE_ENUM.SZABADARAS.getId()) {
                    itemPrice = PriceFormatter.getIntegerPrice(itemRowEntity.getFreePrice());
                } else if (itemRowEntity.getItem().getQuantityId().intValue() == QUANTITY_TYPE_ENUM.MERLEGES.getId()) {
                    itemPrice = PriceFormatter.getTwoFractionPrice(itemRowEntity.getItem().getPriceOut());
                } else if (itemRowEntity.getItem().getQuantityId().intValue() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                    itemPrice = PriceFormatter.getIntegerPrice(itemRowEntity.getItem().getPriceOut());
                } else {
                    itemPrice = PriceFormatter.getIntegerPrice(itemRowEntity.getItemPrice());
                }
                String itemAmount = "" + itemRowEntity.getQuantity();
                Double totalItemPrice;
                // A service charge row takes its total from the bill's auto service charge instead
                // of the row's own price.
                if(itemRowEntity.getItem().getQuantityId().intValue() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                    totalItemPrice = billEntity.getAutoServiceChargePrice();
                } else {
                    totalItemPrice = itemRowEntity.getPrice().doubleValue();
                }

                // Zero-total rows are dropped from bills entirely, including their name lines and
                // comments; order tickets keep them.
                if(isBill && totalItemPrice == 0.0) continue;

                payableTotal += totalItemPrice;

                String price = PriceFormatter.getIntegerPrice(totalItemPrice) + " " + App.getContext().getResources().getString(R.string.currency);
                // Order tickets print items at double size and leave out the price.
                if (!isBill) {
                    printer.addTextSize(2, 2);
                    price = "";
                }
                sb.setLength(0);

                // The name is split by Util.splitString at 20 characters for bills and 18 for
                // orders. The first piece goes into the column row, padded to 20; any further
                // pieces follow on their own lines below it. For example, three pieces give the
                // row plus two extra lines.
                List<String> nameLines = TemplateHandler.formatName2(itemName, isBill);
                if (nameLines != null && nameLines.size() > 0) {
                    sb.append(nameLines.get(0));
                    while (sb.length() < 20) {
                        sb.append(" ");
                    }
                }

                // formatField right-aligns without truncating. A 4-character unit price gets 6
                // leading spaces, but a value longer than its column pushes the rest of the row
                // past 48 characters.
                if(isBill) {
                    sb.append(TemplateHandler.formatField(itemPrice, PRINT_TLP_UNIT_PRICE_LENGTH));
                    sb.append(TemplateHandler.formatField(itemAmount, PRINT_TLP_UNIT_AMOUNT_LENGTH));
                    sb.append(TemplateHandler.formatField(price, PRINT_TLP_TOTAL_PRICE_LENGTH));
                } else {
                    // On orders the quantity follows the padded name after two spaces.
                    sb.append("  " + itemAmount);
                }
                sb.append("\n");
                Log.d(tag, sb.toString());
                printer.addText(sb.toString());

                if (nameLines != null && nameLines.size() > 0) {
                    int index = 0;
                    for(String name_2: nameLines) {
                        if(index > 0) {
                            Log.d(tag, name_2);
                            printer.addText(name_2);
                            printer.addText("\n");
                        }

                        index++;
                    }
                }

                // Comments always print on order tickets, and on bills only when
                // isShowCommentOnBill is set. They are wrapped at 48 characters.
                if (!isBill || (isBill && printEntity.isShowCommentOnBill())) {
                    if (Util.isSet(itemRowEntity.getComment())) {
                        List<String> commentLines = TemplateHandler.formatComment(itemRowEntity.getComment());
                        if (commentLines != null && commentLines.size() > 0) {
                            for (String comment : commentLines) {
                                Log.d(tag, comment);
                                printer.addText(comment);
                                printer.addText("\n");
                            }
                        }
                    }
                }

                if(isBill && itemRowEntity.getItem().getQuantityId().intValue() != QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                    Double serviceChargePrice = totalItemPrice;
                    if(serviceChargePrice != 0.0) {
                        String serviceChargePriceText = PriceFormatter.getIntegerPrice(serviceChargePrice);
                        if(Util.isSet(itemRowEntity.getQuantity()) && itemRowEntity.getQuantity() > 1 && Util.isSet(serviceChargePriceText)) {
                            Double unitServiceCharge = serviceChargePrice / itemRowEntity.getQuantity();
                            String unitServiceChargeText = billEntity.getPaymentTypeId() == PAYMENT_TYPE.KP.getId() ? PriceFormatter.getTwoFractionPrice(unitServiceCharge) : PriceFormatter.getTwoFractionPrice(unitServiceCharge);
                        } else {
                            String totalString = billEntity.getPaymentTypeId() == PAYMENT_TYPE.KP.getId() ? PriceFormatter.getTwoFractionPrice(serviceChargePrice) : PriceFormatter.getTwoFractionPrice(serviceChargePrice);
                        }
                    }
                }
            }
        }

        printer.addText("\n");

        if (isBill) {
            // The QR list is built before printVat, which can add service charge VAT entries to
            // it. printQrCode reads the list later, so this order must be kept.
            List<QrCodePrintEntity> qrCodePrintEntityList = QRCodeHelper.getQrCodePrintEntityList(billEntity);

            printer.addTextAlign(Printer.ALIGN_RIGHT);
            printer.addHPosition(0);
            printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);

            // The optional service charge is a flat 10% of the printed total. Example:
            // payableTotal 5000 gives 500, and payableTotalSum is 5500.
            Double tenPercentPrice = payableTotal * 0.1;
            Double payableTotalSum = payableTotal + tenPercentPrice;
            Double totalDiscount = billEntity.getTotalDiscount();

            String total, discount = "";
            // KP bills format the total and discount with getIntegerRoundedPrice; other payment
            // types use getIntegerPrice. A discount is formatted only when it is positive.
            if (billEntity.getPaymentTypeId() == PAYMENT_TYPE.KP.getId()) {
                total = PriceFormatter.getIntegerRoundedPrice(payableTotal);
                if (totalDiscount != null && totalDiscount > 0) {
                    discount = PriceFormatter.getIntegerRoundedPrice(totalDiscount);
                }
            } else {
                total = PriceFormatter.getIntegerPrice(payableTotal);
                if (totalDiscount != null && totalDiscount > 0) {
                    discount = PriceFormatter.getIntegerPrice(totalDiscount);
                }
            }
            // The length of this text is passed to printVat as the width against which the VAT
            // amounts are padded.
            String payableSum = total + " " + App.getContext().getResources().getString(R.string.currency);
            printVat(billEntity, qrCodePrintEntityList, printer, payableSum.length(), tag);

            printer.addText("\n\n");

            printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.TRUE, Printer.COLOR_1);
            printer.addTextSize(1, 1);

            StringBuilder payableSb = new StringBuilder();
            // The discount line prints only for a positive total discount and is emphasized, like
            // the payment and amount lines after it.
            if (totalDiscount != null && totalDiscount > 0) {
                payableSb.append(App.getContext().getResources().getString(R.string.total_discount));
                payableSb.append("     ");
                payableSb.append(discount);
                payableSb.append(" ");
                payableSb.append(App.getContext().getResources().getString(R.string.currency));
                payableSb.append("\n");
                printer.addText(payableSb.toString());
            }

            // The payment method lines come before the amount-to-be-paid line.
            printPaymentMode(printer, billEntity, payableSum);

            // The preference "bigSizePayAmountPrint" defaults to false. When it is on, the
            // amount-to-be-paid line prints at double size until the size is reset to 1 below.
            if(App.getSession().getPref().getBoolean("bigSizePayAmountPrint", false)) {
                printer.addTextSize(2, 2);
                payableSb.setLength(0);
                payableSb.append("\n");
                payableSb.append("\n");
            }

            payableSb.setLength(0);
            payableSb.append(App.getContext().getResources().getString(R.string.amount_to_be_paid));
            payableSb.append("     ");
            payableSb.append(payableSum);

            sb.setLength(0);
            sb.append(payableSb);
            // The euro line appears only when the exchange rate is set and positive. It converts
            // the unrounded payableTotal, not the formatted text.
            if(printEntity.getEuroExchangeRate() != null && printEntity.getEuroExchangeRate() > 0.0) {
                sb.append("\n");
                sb.append(calculatePriceInEuro(payableTotal, printEntity.getEuroExchangeRate()) + " \u20ac");
            }
            Log.d(tag, sb.toString());
            printer.addText(sb.toString());

            printer.addTextSize(1, 1);
            printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);

            sb.setLength(0);
            // When enabled, prints the 10% charge in local currency and in euro, then the total
            // plus 10% in both.
            if (printEntity.isShowOptionalServiceCharge()) {
                printer.addText("\n");

                sb.append(App.getContext().getResources().getString(R.string.optional_service_charge) + "     " + PriceFormatter.getIntegerPrice(tenPercentPrice) + " " + App.getContext().getResources().getString(R.string.currency));
                sb.append("\n");
                sb.append(App.getContext().getResources().getString(R.string.optional_service_chargeEN) + "         " + calculatePriceInEuro(tenPercentPrice, printEntity.getEuroExchangeRate()) + " \u20ac");
                sb.append("\n");
                sb.append(App.getContext().getResources().getString(R.string.sum) + "    " + PriceFormatter.getIntegerPrice(payableTotalSum) + " " + App.getContext().getResources().getString(R.string.currency));
                sb.append("\n");
                sb.append(calculatePriceInEuro(payableTotalSum, printEntity.getEuroExchangeRate()) + " \u20ac");
                Log.d(tag, sb.toString());
                printer.addText(sb.toString());
            }

            // The guest balance line gets the currency suffix only when isShowCurrencyOnBill is
            // set.
            if(Util.isSet(billEntity.getGuestBalance())) {
                printer.addText("\n");

                printer.addTextAlign(Printer.ALIGN_RIGHT);
                printer.addHPosition(0);
                printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);

                sb.setLength(0);
                sb.append(App.getContext().getResources().getString(R.string.balance));
                sb.append("     ");
                sb.append(PriceFormatter.getIntegerPrice(billEntity.getGuestBalance()));
                if(printEntity.isShowCurrencyOnBill()) {
                    sb.append(" ");
                    sb.append(App.getContext().getResources().getString(R.string.currency));
                }
                Log.d(tag, sb.toString());
                printer.addText(sb.toString());
            }

            // Requires App.isPrintQrCodeEnabled; printQrCode also prints nothing for an empty
            // list.
            if (App.isPrintQrCodeEnabled()) {
                printQrCode(printer, billEntity, qrCodePrintEntityList);
            }

            printer.addText("\n\n");

            printer.addTextAlign(Printer.ALIGN_CENTER);
            printer.addHPosition(0);

            //custom footer
            printer.addTextAlign(Printer.ALIGN_CENTER);
            printer.addHPosition(0);
            // The footer text has three placeholder strings replaced with the total, its 10%, and
            // the total plus 10%.
            String footer = printEntity.getCustomFooter();
            if (footer != null && footer.length() > 0) {
                printer.addText("\n");
                footer = footer.replace(App.getContext().getResources().getString(R.string.vegosszeg), "" + PriceFormatter.getIntegerPrice(payableTotal));
                footer = footer.replace(App.getContext().getResources().getString(R.string.vegosszeg10), "" + PriceFormatter.getIntegerPrice(tenPercentPrice));
                footer = footer.replace(App.getContext().getResources().getString(R.string.vegosszeg110), "" + PriceFormatter.getIntegerPrice(payableTotalSum));
                Log.d(tag, footer);
                printer.addText(footer);
            }
        }
    }

    /**
     * Bills end with the centered, emphasized pt_url string from SchemeHelper; order tickets end
     * with a 100-unit feed only.
     */
    private static void getFooter(Printer printer, boolean isBill, String tag) throws Epos2Exception {
        if (isBill) {
            printer.addText("\n");
            printer.addTextAlign(Printer.ALIGN_CENTER);
            printer.addHPosition(0);
            printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.TRUE, Printer.COLOR_1);
            Log.d(tag, SchemeHelper.getString(R.string.pt_url));
            printer.addText(SchemeHelper.getString(R.string.pt_url));
        } else {
            printer.addFeedUnit(100);
        }
    }


    /**
     * VatHelper returns maps from VAT rate to amount, and each regular rate prints one line.
     * Service charge VAT lines print only when the regular map is non-empty, the bill has a
     * service charge item, the open type allows service charge, the auto service charge is
     * positive, and the service charge map is non-empty.
     */
    private static void printVat(BillEntity billEntity, List<QrCodePrintEntity> qrCodePrintEntityList, Printer printer, int maxLineLength, String tag) throws Epos2Exception {
        VatWrapper vatWrapper = VatHelper.getVatWrapper(billEntity, tag);
        Map<Double, Double> vatMap = vatWrapper.getVatMap();
        Map<Double, Double> serviceChargeVatMap = vatWrapper.getServiceChargeVatMap();
        boolean billContainsServiceCharge = App.billContainsServiceChargeItem(billEntity);

        printer.addTextAlign(Printer.ALIGN_RIGHT);
        printer.addHPosition(0);

        if (!vatMap.isEmpty()) {
            for (Map.Entry<Double, Double> entry : vatMap.entrySet()) {
                printVatLine(billEntity, printer, VatHelper.getVatTypePrompt("", entry.getKey()), entry.getValue(), maxLineLength, tag);
            }

            if (billContainsServiceCharge && App.isServiceChargeableOrder(billEntity.getOpenTypeId()) && billEntity.getAutoServiceChargePrice() > 0) {
                if (!serviceChargeVatMap.isEmpty()) {
                    // The caller's QR list is extended here, so the QR code printed later includes
                    // these service charge VAT entries.
                    qrCodePrintEntityList.addAll(QRCodeHelper.getVatQrCodePrintEntityList(serviceChargeVatMap));
                    for (Map.Entry<Double, Double> entry : serviceChargeVatMap.entrySet()) {
                        // Each printed service charge VAT line shows App.getServiceChargeAmount
                        // applied to the map value, not the raw value.
                        Double vatAmount = App.getServiceChargeAmount(entry.getValue());
                        String serviceChargeName = VatHelper.getVatTypePrompt(App.getContext().getResources().getString(R.string.service_charge), entry.getKey());

                        printVatLine(billEntity, printer, serviceChargeName, vatAmount, maxLineLength, tag);

                        if (App.isPrintQrCodeEnabled()) {
                            String vatAmountText = PriceFormatter.getIntegerPrice(vatAmount);
                            QrCodePrintEntity qrCodePrintEntity = new QrCodePrintEntity();
                            qrCodePrintEntity.setName(serviceChargeName);
                            qrCodePrintEntity.setItemPrice(vatAmountText);
                            qrCodePrintEntity.setAmount("1");
                            qrCodePrintEntity.setQuantityName("db");
                            qrCodePrintEntity.setPrice(vatAmountText);
                            qrCodePrintEntity.setVatAmount(String.valueOf(entry.getKey()));
                        }
                    }
                }
            }
        }
        printer.addText("\n");
    }

    /**
     * Each line starts with a newline, then the name, a gap, and the amount with currency. Under
     * right alignment the amount sits at the right edge.
     */
    private static void printVatLine(BillEntity billEntity, Printer printer, String name, double vatAmount, int maxLineLength, String tag) throws Epos2Exception {
        printer.addText("\n");

        StringBuilder sb = new StringBuilder();
        sb.append(name);
        StringBuilder vatAmountSb = new StringBuilder();
        if (billEntity.getPaymentTypeId() == PAYMENT_TYPE.KP.getId()) {
            vatAmountSb.append(PriceFormatter.getIntegerPrice(vatAmount));
        } else {
            vatAmountSb.append(PriceFormatter.getIntegerPrice(vatAmount));
        }
        vatAmountSb.append(" ");
        vatAmountSb.append(App.getContext().getResources().getString(R.string.currency));

        StringBuilder spaces = new StringBuilder();
        // The loop adds spaces until spaces plus amount text reach maxLineLength, and 5 fixed
        // spaces follow. With maxLineLength 10 and a 7-character amount text, the gap is 3 + 5 =
        // 8. The name then ends maxLineLength + 5 columns from the right edge whenever the amount
        // fits.
        while (maxLineLength + 5 > 5 + vatAmountSb.length() + spaces.length()) {
            spaces.append(" ");
        }
        sb.append(spaces).append("     ");
        sb.append(vatAmountSb);
        Log.d(tag, sb.toString());
        printer.addText(sb.toString());
    }

    /**
     * A bill whose type is not EGYEB gets one line with the payable sum. An EGYEB bill gets one
     * line per BillPaymentsEntity with that payment's own amount and the currency. An empty
     * payment list adds only empty text.
     */
    private static void printPaymentMode(Printer printer, BillEntity billEntity, String payableSum) throws Epos2Exception {
        StringBuilder sb = new StringBuilder();
        if (billEntity.getPaymentTypeId() != PAYMENT_TYPE.EGYEB.getId()) {
            sb.append(getLineForPrintPaymentMode(billEntity.getPaymentTypeId(), payableSum));
            sb.append("\n");
        } else {
            for (BillPaymentsEntity billPaymentsEntity : billEntity.getBillPaymentsEntityList()) {
                billPaymentsEntity.getPaymentTypeId();
                String amount = PriceFormatter.getIntegerPrice(billPaymentsEntity.getAmount()) + " " + App.getContext().getResources().getString(R.string.currency);
                sb.append(getLineForPrintPaymentMode(billPaymentsEntity.getPaymentTypeId(), amount));
                sb.append("\n");
            }
        }
        printer.addText(sb.toString());
    }

    /**
     * KP, BANKKARTYA and ATUTALAS map to their own labels. Any other id, EGYEB included, gets the
     * "other" label, followed by five spaces and the amount.
     */
    private static String getLineForPrintPaymentMode(int paymentTypeId, String paymentAmount) {
        StringBuilder sb = new StringBuilder();
        if (paymentTypeId == PAYMENT_TYPE.KP.getId()) {
            sb.append(App.getContext().getResources().getString(R.string.cash_long_name));
        } else if (paymentTypeId == PAYMENT_TYPE.BANKKARTYA.getId()) {
            sb.append(App.getContext().getResources().getString(R.string.bank_card));
        } else if (paymentTypeId == PAYMENT_TYPE.ATUTALAS.getId()) {
            sb.append(App.getContext().getResources().getString(R.string.transfer));
        } else {
            sb.append(App.getContext().getResources().getString(R.string.other));
        }
        sb.append("     ").append(paymentAmount);
        return sb.toString();
    }

    /**
     * Prints nothing for a null or empty list. Otherwise the text from QRCodeHelper.generateQrCode
     * is printed centered as a symbol.
     */
    private static void printQrCode(Printer printer, BillEntity billEntity, List<QrCodePrintEntity> qrCodePrintEntityList) throws Epos2Exception {
        if(qrCodePrintEntityList != null && qrCodePrintEntityList.size() > 0) {
            printer.addText("\n");

            String qrData = QRCodeHelper.generateQrCode(billEntity, qrCodePrintEntityList, true);
            printer.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_1);
            printer.addTextAlign(Printer.ALIGN_CENTER);
            printer.addHPosition(0);

            // The hex form is computed only for the debug log; the symbol receives the plain text.
            String qrdata_hex = Util.convertStringToHex(qrData);
            printer.addSymbol(qrData, 3, -2, 100, 100, 5);
            Log.d("QR", qrData);
            Log.d("QR", qrdata_hex);
        }
    }

    /**
     * Fixed-width text helpers built on the 48-character line.
     */
    static class TemplateHandler {
        /**
         * Adds only left padding of half the free space, with no right padding. Example: a
         * 10-character text gets 19 spaces. Texts of 48 characters or more are cut to 48.
         */
        public static String formatTextToCenter(String text) {
            String iBoldText = "";
            int textLength = text.length();
            if (LINE_MAX_LENGTH > textLength) {
                int remain = LINE_MAX_LENGTH - textLength;
                int margin = remain / 2;
                for (int i = 0; i < margin; i++) {
                    iBoldText += " ";
                }
                iBoldText += text;
            } else {
                iBoldText += text.substring(0, LINE_MAX_LENGTH);
            }
            return iBoldText;
        }

        /**
         * The date is blanked on bills when isShowDateOnBill is off. The padding is 48 minus the
         * lengths of the date and the name; for example, a 16-character date and a 10-character
         * name get 22 spaces. When the two exceed 48, no spaces are added and the line runs long.
         */
        public static String formatBodyHeader(PrintEntity printEntity, String billName, boolean isBill) {
            StringBuilder sb = new StringBuilder();

            String date = Util.dateTimeFromEpoch(System.currentTimeMillis());
            if (isBill && printEntity.isShowDateOnBill() == false) {
                date = "";
            }

            int remain = LINE_MAX_LENGTH - ((Util.isSet(date) ? date.length() : 0) + (Util.isSet(billName) ? billName.length() : 0));
            sb.append(date);
            for (int i = 0; i < remain; i++) {
                sb.append(" ");
            }
            sb.append(billName);

            return sb.toString();
        }

        /**
         * Names longer than 48 are cut to 45 characters plus "...". Shorter names are padded to at
         * least 20, so names of 21 to 48 characters stay whole and widen the row. A null name
         * gives an empty string.
         */
        public static String formatName(String name) {
            StringBuilder sb = new StringBuilder();

            if (null != name) {
                if (name.length() > LINE_MAX_LENGTH) {
                    sb.append(name.substring(0, LINE_MAX_LENGTH - 3));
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

        /**
         * The width is 20 for bills and 18 for order tickets, which print at double size.
         */
        public static List<String> formatName2(String name, boolean isBill) {
            return Util.splitString(name, isBill ? 20 : 18);
        }

        public static List<String> formatComment(String comment) {
            return Util.splitString(comment, LINE_MAX_LENGTH);
        }

        /**
         * Right-aligns the value in size characters. A longer value is returned unpadded and
         * untruncated, and null gives an empty string. Example: "12" at size 6 gives four spaces
         * then "12".
         */
        public static String formatField(String value, int size) {
            StringBuilder sb = new StringBuilder();

            if (null != value) {
                int remain = size - value.length();
                for (int i = 0; i < remain; i++) {
                    sb.append(" ");
                }
                sb.append(value);
            }

            return sb.toString();
        }
    }
}
