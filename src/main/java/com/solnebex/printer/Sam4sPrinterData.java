/*
 * Turns a bill or an order into a sequence of receipt-printer builder commands laid out for a
 * 42-character line. getPrintData drives the flow: header, then body (column header plus item
 * rows), then footer. Every step appends to the same builder, so alignment, size and style set by
 * one call stay in force until a later call changes them. Item rows are filtered and optionally
 * merged, then padded into fixed columns by the nested TemplateHandler. For bills, row prices are
 * also summed into a total, a VAT summary and a list of QR code entries. Text content goes through
 * addTextWithCharset, while bare newlines are added directly.
 */
package com.solnebex.printer;

import android.util.Log;

import com.zenvavia.printer.Sam4sBuilder;
import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.dto.VatWrapper;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.GuestsAddressEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.PAYMENT_TYPE;
import com.solnebex.entity.PrintEntity;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;
import com.solnebex.entity.QrCodePrintEntity;
import com.solnebex.util.PriceFormatter;
import com.solnebex.util.SchemeHelper;
import com.solnebex.util.Util;
import com.solnebex.util.VatHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state; every member is static, and the widths below are counts of characters.
 */
public class Sam4sPrinterData extends BasePrinterData {

    private static final int SEND_TIMEOUT = 10000;

    /**
     * Characters per printed line. It is used to center text, to cap item names and comment lines,
     * and to size the gap between time and bill name.
     */
    private static final int LINE_MAX_LENGTH = 42;
    private static final int PRINT_TLP_LINE_MAX_LENGTH = 42;
    /**
     * Bill table columns after the 18-character name: unit price 7, quantity 5 and total 12, which
     * sum to the 42-character line. formatField right-aligns values into them, and printVatLine
     * reuses the quantity width in its padding.
     */
    private static final int PRINT_TLP_UNIT_PRICE_LENGTH = 7;
    private static final int PRINT_TLP_UNIT_AMOUNT_LENGTH = 5;
    private static final int PRINT_TLP_TOTAL_PRICE_LENGTH = 12;

    private static final int IMAGE_WIDTH_MAX = 512;

    /**
     * Builds a whole ticket into the builder: printer text settings, then header, body and footer,
     * then a feed and a cut. isBill selects a bill with prices; otherwise an order slip is
     * built. It always returns true, and failures surface as exceptions.
     */
    public static boolean getPrintData(Sam4sBuilder builder, List<ItemRowEntity> itemRowEntityList, PrintEntity printEntity, BillEntity bill,
                                       OrderEntity order, int orderNr, boolean isBill, String tag) throws Exception {
        // Codepage and character code 45 are set here, and codepage 45 is set again before many
        // later text writes, so each section re-asserts the same table before adding windows-1250
        // text.
        builder.addTextCodepage(45);
        builder.addCharacterCode(45);
        builder.addTextFont(Sam4sBuilder.FONT_A);
        builder.addTextLineSpace(30);
        builder.addTextLang(Sam4sBuilder.LANG_EN);
        builder.addTextSize(1, 1);

        // The order of these three calls is the order on paper, and each inherits the builder
        // state left by the previous one.
        getHeader(builder, printEntity, isBill, tag);

        getBody(builder, itemRowEntityList, printEntity, bill, order, orderNr, isBill, tag);

        getFooter(builder, isBill, tag);

        // The feed and cut come after the footer, so they close the ticket once all of its text
        // has been added.
        builder.addFeedUnit(30);
        builder.addCut(Sam4sBuilder.CUT_FEED);

        return true;
    }

    /**
     * For a bill, prints the client name and address centered, each on its own line, then the
     * custom header if there is one, then a blank line. For an order slip, it feeds paper first
     * and then prints the current user's name right-aligned.
     */
    private static void getHeader(Sam4sBuilder ptr, PrintEntity printEntity, boolean isBill, String tag) throws Exception {
        if (isBill) {

            ptr.addTextAlign(Sam4sBuilder.ALIGN_CENTER);
            ptr.addTextPosition(0);
            ptr.addText("\n");

            ptr.addTextPosition(0);
            ptr.addTextStyle(false, false, false, Sam4sBuilder.COLOR_1);
            Log.d(tag, printEntity.getPrintHeaderClientName());
            ptr.addTextCodepage(45);

            addTextWithCharset(ptr, printEntity.getPrintHeaderClientName());
            ptr.addText("\n");
            Log.d(tag, printEntity.getPrintHeaderClientAddress());
            ptr.addTextCodepage(45);

            addTextWithCharset(ptr, printEntity.getPrintHeaderClientAddress());


            // A null or empty custom header is skipped entirely, including its leading newline.
            if(printEntity.getCustomHeader() != null && printEntity.getCustomHeader().length() > 0) {
                ptr.addText("\n");

                Log.d(tag, printEntity.getCustomHeader());
                ptr.addTextCodepage(45);
                addTextWithCharset(ptr, printEntity.getCustomHeader());
            }

            ptr.addText("\n\n");

        } else {
            // Order slips start with a paper feed of 100 units before the user name.
            ptr.addFeedUnit(100);
            ptr.addText("\n");
            ptr.addTextAlign(Sam4sBuilder.ALIGN_RIGHT);
            ptr.addTextPosition(0);
            ptr.addTextStyle(false, false, false, Sam4sBuilder.COLOR_1);
            Log.d(tag, App.getUser_2().getName());
            ptr.addTextCodepage(45);
            addTextWithCharset(ptr, App.getUser_2().getName());
            ptr.addText("\n");
        }
    }

    /**
     * The column header must come before the item rows because getBodyContent only adds rows and
     * totals beneath whatever getBodyHeader left.
     */
    private static void getBody(Sam4sBuilder ptr, List<ItemRowEntity> itemRowEntityList, PrintEntity printEntity, BillEntity billEntity, OrderEntity order, int orderNr, boolean isBill, String tag) throws Exception {

        getBodyHeader(ptr, printEntity, billEntity, order, orderNr, isBill, tag);

        getBodyContent(ptr, itemRowEntityList, printEntity, billEntity, isBill, tag);
    }

    /**
     * Builds the block above the item table. For a bill, this is an optional order number, the
     * delivery address, a user/device/bill-id line and a time/name line. For an order slip, it is
     * the delivery address and a double-size block of marker, time and order name. Both paths end
     * with the column header row.
     */
    private static void getBodyHeader(Sam4sBuilder ptr, PrintEntity printEntity, BillEntity billEntity, OrderEntity order, int orderNr, boolean isBill, String tag) throws Exception {


        StringBuilder sb = new StringBuilder();

        ptr.addTextStyle(false, false, false, Sam4sBuilder.COLOR_1);

        if (isBill) {

            // The order number line appears only when the bill's name equals the localized
            // fast-sell label and Util.isSet accepts orderNr.
            if (App.getContext().getString(R.string.fast_sell).equals(billEntity.getBillName()) && Util.isSet(orderNr)) {
                ptr.addTextStyle(false, false, true, Sam4sBuilder.COLOR_1);
                ptr.addTextAlign(Sam4sBuilder.ALIGN_LEFT);
                ptr.addTextSize(1, 1);
                ptr.addTextPosition(0);
                ptr.addTextCodepage(45);
                Log.d(tag, "#"+orderNr);
                addTextWithCharset(ptr, "#"+orderNr);
                ptr.addText("\n");
            }

            // The third style flag is switched on for the delivery address block and cleared again
            // right after it.
            ptr.addTextStyle(false, false, true, Sam4sBuilder.COLOR_1);
            ptr.addTextAlign(Sam4sBuilder.ALIGN_LEFT);
            ptr.addTextSize(1, 1);
            ptr.addTextPosition(0);

            getDeliveryAddress(ptr, billEntity.getGuest(), tag);

            ptr.addTextStyle(false, false, false, Sam4sBuilder.COLOR_1);
            ptr.addTextAlign(Sam4sBuilder.ALIGN_LEFT);
            ptr.addTextSize(1, 1);
            ptr.addTextPosition(0);
            billEntity.getUserId();
            // The logged text and the printed text differ. The printed line is user name, device
            // name and bill id joined by backslashes, for example user U, device D and bill 17
            // give U\D\17. A bill without an id ends in \pro instead.
            Log.d(tag, printEntity.getDeviceName() + "\\" + billEntity.getId());
            addTextWithCharset(ptr, App.getUser_2().getName() + "\\" + printEntity.getDeviceName());
            if (Util.isSet(billEntity.getId())) {
                addTextWithCharset(ptr, "\\" + billEntity.getId());
            } else {
                addTextWithCharset(ptr, "\\" + "pro");
            }


            ptr.addText("\n");
            ptr.addTextAlign(Sam4sBuilder.ALIGN_LEFT);
            ptr.addTextPosition(0);


            // This mutates the passed bill, so callers see the changed name afterwards. A
            // fast-sell bill has newlines in its name replaced by spaces. Otherwise, a bill whose
            // guest has an address is renamed to the localized home-delivery label.
            if(App.getContext().getString(R.string.fast_sell).equals(billEntity.getBillName()))
                billEntity.setBillName(billEntity.getBillName().replace("\n"," "));
            else if(billEntity.getGuest() != null && billEntity.getGuest().getGuestsAddressEntity() != null)
                billEntity.setBillName(App.getContext().getResources().getString(R.string.home_delivery));

            // Puts the time at the left and the bill name at the right of one 42-character line.
            String formattedBillName = TemplateHandler.formatBodyHeader(printEntity, billEntity.getBillName(), isBill);
            Log.d(tag, formattedBillName);
            addTextWithCharset(ptr, formattedBillName);

        } else {
            ptr.addTextSize(1, 1);
            ptr.addTextAlign(Sam4sBuilder.ALIGN_LEFT);
            ptr.addTextPosition(0);

            // The address block is printed at size 1 before the size switches to 2 for the order
            // block.
            getDeliveryAddress(ptr, order.getGuest(), tag);

            ptr.addTextSize(2, 2);

            String orderName =  order.getOrderName();

            // A guest with an address replaces the order name with the home-delivery label,
            // mirroring the bill branch but without changing the order itself.
            if(order.getGuest() != null && order.getGuest().getGuestsAddressEntity() != null){
                orderName = App.getContext().getResources().getString(R.string.home_delivery);
            }

            // This is the print time, not any time stored on the order.
            Long currentTime = System.currentTimeMillis();
            String time = Util.dateTimeFromEpoch(currentTime);



            // The first line is the localized deleted label if the order has a deletion time.
            // Otherwise it is orderNr, if either the fastSell value or a non-null openType equals
            // the FAST_SELL ordinal. Otherwise it is empty, which leaves a blank line before the
            // time.
            if (Util.isSet(order.getDeletedAt()))
                sb.append(App.getContext().getString(R.string.deleted));
            else if(Util.isSet(order.getFastSell()) && Integer.valueOf(order.getFastSell()) == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()
                    || (order.getOpenType() != null && Integer.valueOf(order.getOpenType()) == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()))
                sb.append(orderNr);

            sb.append("\n");
            sb.append(time);
            sb.append("\n");
            sb.append(orderName);

            Log.d(tag, sb.toString());
            addTextWithCharset(ptr, sb.toString());

        }

        ptr.addText("\n\n");
        // Clears sb so it can be reused for the column header row.
        sb.setLength(0);

        ptr.addTextAlign(Sam4sBuilder.ALIGN_LEFT);
        ptr.addTextPosition(0);
        ptr.addTextStyle(false, false, false, Sam4sBuilder.COLOR_1);
        ptr.addTextSize(1, 1);

        // For a bill, the header is the name label padded to 18, then the unit price, piece and
        // price labels right-aligned to 7, 5 and 12 characters. For a slip, the unit price field
        // is seven spaces from formatField with an empty string. Spaces then pad the row to 44
        // before the piece label.
        sb.append(TemplateHandler.formatName(App.getContext().getResources().getString(R.string.name)));
        sb.append(TemplateHandler.formatField(isBill ? App.getContext().getResources().getString(R.string.unit_price) : "", PRINT_TLP_UNIT_PRICE_LENGTH));

        if(isBill) {
            sb.append(TemplateHandler.formatField(App.getContext().getResources().getString(R.string.piece), PRINT_TLP_UNIT_AMOUNT_LENGTH));
        } else {
            while (sb.length() < 44) sb.append(" ");
            sb.append(App.getContext().getResources().getString(R.string.piece));
        }

        if(isBill)
            sb.append(TemplateHandler.formatField(App.getContext().getResources().getString(R.string.price), PRINT_TLP_TOTAL_PRICE_LENGTH));

        Log.d(tag, sb.toString());
        addTextWithCharset(ptr, sb.toString());

        ptr.addText("\n");
    }

    /**
     * Writes nothing unless the guest and its address are both present. When they are, it prints
     * the name, the concatenated address, an optional comment and an optional phone, each on its
     * own line, and then two newlines. Callers set the style and alignment beforehand.
     */
    public static void getDeliveryAddress(Sam4sBuilder ptr, GuestEntity guest, String tag) throws Exception {

        // Logs true when the guest is missing, and then whether its address is missing.
        Log.d(tag, "guest: " + (guest==null));
        if(guest != null)
            Log.d(tag, "guestAddress: " + (guest.getGuestsAddressEntity()==null));

        if(guest != null && guest.getGuestsAddressEntity() != null) {
            GuestsAddressEntity guestAddress = guest.getGuestsAddressEntity();
            Log.d(tag, guest.getName());
            Log.d(tag, guestAddress.getConcatenatedAddress());
            Log.d(tag, guestAddress.getComment() != null ? guestAddress.getComment() : "");
            ptr.addTextCodepage(45);

            addTextWithCharset(ptr, guest.getName());

            ptr.addText("\n");
            ptr.addTextCodepage(45);

            addTextWithCharset(ptr, guestAddress.getConcatenatedAddress());

            // The comment and the phone are skipped when Util.isSet rejects them, so no empty
            // lines are printed for them.
            if(Util.isSet(guestAddress.getComment())) {
                ptr.addText("\n");
                addTextWithCharset(ptr, guestAddress.getComment());
            }

            if(Util.isSet(guest.getPhone())) {
                ptr.addTextCodepage(45);
                ptr.addText("\n");
                addTextWithCharset(ptr, guest.getPhone());
            }

            ptr.addText("\n");
            ptr.addText("\n");
        }
    }

    /**
     * Prints one row per selected item, with wrapped name and comment lines. For bills, it also
     * accumulates the total, collects QR entries and prints the VAT lines, totals, euro amounts,
     * optional service charge, guest balance and custom footer. Order slips get only the rows and
     * a trailing newline.
     */
    private static void getBodyContent(Sam4sBuilder ptr, List<ItemRowEntity>
                                        itemRowEntityList, PrintEntity printEntity,

                                       BillEntity billEntity, boolean isBill, String tag) throws Exception {

        StringBuilder sb = new StringBuilder();

        ptr.addTextPosition(0);
        ptr.addTextStyle(false, false, false, Sam4sBuilder.COLOR_1);
        sb.setLength(0);

        String itemPrice,  amount, itemName, totalPrice;
        // This is the running sum of row totals. Service-charge rows add the bill's automatic
        // service-charge price instead of their own price.
        Double billTotal = 0d;

        List<ItemRowEntity> itemRowEntityListCumulated;

        if(isBill) {
            // Bills and slips use separate preferences, both defaulting to true, to decide whether
            // rows are merged by Util.cumulateListItems before printing.
            if (App.getSession().getPref().getBoolean("cumulateBillPrint", true)) {
                itemRowEntityListCumulated = Util.cumulateListItems(itemRowEntityList);
            } else
                itemRowEntityListCumulated = itemRowEntityList;
        }
        else {
            if (App.getSession().getPref().getBoolean("cumulateOrderPrint", true))
                itemRowEntityListCumulated = Util.cumulateListItems(itemRowEntityList);
            else
                itemRowEntityListCumulated = itemRowEntityList;
        }

        List<QrCodePrintEntity> qrCodePrintEntityList = new ArrayList<>();
        for (ItemRowEntity itemRowEntity : itemRowEntityListCumulated) {
            // Bills print every row. Slips print only rows flagged "N" for printed that also
            // belong to this device, plus any row with a deletion time regardless of its flag or
            // device.
            if ((isBill) || ((itemRowEntity.getPrinted().equals("N") && itemRowEntity.getDeviceId().equals(App.getDeviceId_2())) || Util.isSet(itemRowEntity.getDeletedAt()))) {
                itemName = itemRowEntity.getItem().getName();

                // The unit price source depends on the quantity type. SZABADARAS rows use the free
                // price, service-charge rows use the item's priceOut, and all others use the row's
                // item price.
                if (itemRowEntity.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.SZABADARAS.getId())
                    itemPrice = PriceFormatter.getIntegerPrice(Double.valueOf(itemRowEntity.getFreePrice()));
                else if(itemRowEntity.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId())
                    itemPrice = PriceFormatter.getIntegerPrice(Double.valueOf(itemRowEntity.getItem().getPriceOut()));
                else
                    itemPrice = PriceFormatter.getIntegerPrice(Double.valueOf(itemRowEntity.getItemPrice()));


                amount = itemRowEntity.getQuantity() + "";
                // For service-charge rows, the row total comes from the bill rather than the row,
                // so getAutoServiceChargePrice must be set for such rows.
                Double itemRowEntityPrice = itemRowEntity.getItem().getQuantityId().intValue() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId() ? billEntity.getAutoServiceChargePrice() : itemRowEntity.getPrice();
                billTotal += itemRowEntityPrice;
                // The currency suffix is part of totalPrice, so it shares the 12-character total
                // column with the number.
                totalPrice = PriceFormatter.getIntegerPrice(itemRowEntityPrice) +" " + App.getContext().getResources().getString(R.string.currency);
                // On slips, rows are printed double size and prices are blanked, but billTotal is
                // still accumulated.
                if (!isBill) {
                    ptr.addTextSize(2, 2);
                    itemPrice = "";
                    totalPrice = "";
                }

                sb.setLength(0);

                // The first name chunk from Util.splitString, with a chunk size of 18, goes on the
                // row and is padded to 18. The remaining chunks are printed afterwards on their
                // own lines.
                List<String> itemNames = TemplateHandler.formatName2(itemName, isBill);
                if (itemNames != null && itemNames.size() > 0) {
                    sb.append(itemNames.get(0));
                    while (sb.length() < 18) sb.append(" ");
                }

                // A bill row is 18 + 7 + 5 + 12 = 42 characters when every value fits its column.
                // formatField never truncates, so a longer value pushes the later columns to the
                // right. A slip row is the name followed by two spaces and the quantity.
                if(isBill) {
                    sb.append(TemplateHandler.formatField(itemPrice, PRINT_TLP_UNIT_PRICE_LENGTH));
                    sb.append(TemplateHandler.formatField(amount, PRINT_TLP_UNIT_AMOUNT_LENGTH));
                    sb.append(TemplateHandler.formatField(totalPrice, PRINT_TLP_TOTAL_PRICE_LENGTH));
                } else
                    sb.append("  " + amount);

                sb.append("\n");

                Log.d(tag, sb.toString());
                ptr.addTextCodepage(45);

                addTextWithCharset(ptr, sb.toString());
                // Index 0 is skipped because that chunk is already on the row line.
                if (itemNames != null && itemNames.size() > 0) {
                    int i = 0;
                    for(String name : itemNames) {
                        if(i>0) {
                            Log.d(tag, name);
                            addTextWithCharset(ptr, name);
                            ptr.addText("\n");
                        }
                        i++;
                    }
                }

                // Comments always print on slips, and on bills only when showCommentOnBill is set.
                // They are split into lines of at most 42 characters.
                if((!isBill || (isBill && printEntity.isShowCommentOnBill())) && Util.isSet(itemRowEntity.getComment())) {
                    List<String> comments = TemplateHandler.formatComment(itemRowEntity.getComment());
                    if (comments != null && comments.size() > 0) {
                        for (String comment : comments) {
                            Log.d(tag, comment);
                            addTextWithCharset(ptr, comment);
                            ptr.addText("\n");
                        }
                    }
                }

                // QR entries are built only for bill rows that are not service charge and whose
                // total is non-zero.
                if (isBill && itemRowEntity.getItem().getQuantityId() != QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId() && itemRowEntityPrice != 0) {
                    String integerPrice = PriceFormatter.getIntegerPrice(itemRowEntityPrice);
                    String unitPrice;
                    // The unit price is the row total divided by the quantity when the quantity is
                    // greater than 1, otherwise the row total itself. Both payment-type branches
                    // use getTwoFractionPrice. For example, a total of 1500 with quantity 3 gives
                    // 500 with two fraction digits.
                    if (Util.isSet(itemRowEntity.getQuantity()) && itemRowEntity.getQuantity() > 1 && Util.isSet(integerPrice))
                        unitPrice = billEntity.getPaymentTypeId() == PAYMENT_TYPE.KP.getId() ? PriceFormatter.getTwoFractionPrice((itemRowEntityPrice) / itemRowEntity.getQuantity()) : PriceFormatter.getTwoFractionPrice((itemRowEntityPrice) / itemRowEntity.getQuantity());
                    else
                        unitPrice = billEntity.getPaymentTypeId() == PAYMENT_TYPE.KP.getId() ? PriceFormatter.getTwoFractionPrice(itemRowEntityPrice) : PriceFormatter.getTwoFractionPrice(itemRowEntityPrice);
                    QrCodePrintEntity qrCodePrintEntity = new QrCodePrintEntity();
                    qrCodePrintEntity.setName(itemName);
                    qrCodePrintEntity.setItemPrice(unitPrice);
                    qrCodePrintEntity.setAmount(amount);
                    qrCodePrintEntity.setQuantityName("db");
                    qrCodePrintEntity.setPrice(integerPrice);
                    // A togo value of "Y" on the bill selects the item's togo VAT rate; otherwise
                    // the regular rate is used.
                    Double vat = itemRowEntity.getItem().getVat();

                    if (billEntity != null) {
                        if ("Y".equals(billEntity.getTogo())) {
                            vat = itemRowEntity.getItem().getVatTogo();
                        } else {
                            vat = itemRowEntity.getItem().getVat();
                        }
                    }
                    qrCodePrintEntity.setVatAmount(String.valueOf(vat));

                    itemRowEntity.getItem().getVatTogo();
                    qrCodePrintEntityList.add(qrCodePrintEntity);
                }
            }
        }

        // Everything below this point is bill-only: VAT, totals, service charge, balance and
        // custom footer.
        ptr.addText("\n");
        if (isBill) {
            ptr.addTextAlign(Sam4sBuilder.ALIGN_RIGHT);
            ptr.addTextPosition(0);
            ptr.addTextStyle(false, false, false, Sam4sBuilder.COLOR_1);
            // A fixed 10% of the total is computed as an optional service charge and added to give
            // the grand total. For example, billTotal 5000 gives 500 and 5500. These values feed
            // the optional lines and the footer placeholders.
            Double serviceChargePrice = billTotal * 0.1;
            Double totalToBePaid = serviceChargePrice + billTotal;
            totalPrice = PriceFormatter.getIntegerPrice(billTotal) + " "+App.getContext().getResources().getString(R.string.currency);
            // printVat uses the formatted total's length to align its amounts, and it may append
            // service-charge entries to the QR list.
            printVat(billEntity, qrCodePrintEntityList, ptr, totalPrice.length(), tag);
            ptr.addText("\n\n");
            ptr.addTextStyle(false, false, true, Sam4sBuilder.COLOR_1);
            String totals = App.getContext().getResources().getString(R.string.amount_to_be_paid) + "     " + totalPrice;

            sb.setLength(0);
            sb.append(totals);
            sb.append("\n");
            // The euro line uses calculatePriceInEuro with the exchange rate from printEntity. The
            // grand total printed before it is bold.
            sb.append(calculatePriceInEuro(billTotal, printEntity.getEuroExchangeRate()));
            sb.append(" €");
            Log.d(tag, sb.toString());
            addTextWithCharset(ptr, sb.toString());
            ptr.addTextStyle(false, false, false, Sam4sBuilder.COLOR_1);
            sb.setLength(0);
            // These lines appear only when showOptionalServiceCharge is set. They show the 10%
            // charge in local currency and in euro, and then the total plus the charge in both.
            if(printEntity.isShowOptionalServiceCharge()) {

                ptr.addText("\n");
                sb.append(App.getContext().getResources().getString(R.string.optional_service_charge) + "     " + PriceFormatter.getIntegerPrice(serviceChargePrice) + " " + App.getContext().getResources().getString(R.string.currency));
                sb.append("\n");
                sb.append(App.getContext().getResources().getString(R.string.optional_service_chargeEN) + "         " + calculatePriceInEuro(serviceChargePrice, printEntity.getEuroExchangeRate()) + " €");
                sb.append("\n");
                sb.append(App.getContext().getResources().getString(R.string.sum) + "    " + PriceFormatter.getIntegerPrice(totalToBePaid) + " " + App.getContext().getResources().getString(R.string.currency));
                sb.append("\n");
                sb.append(calculatePriceInEuro(totalToBePaid, printEntity.getEuroExchangeRate()) + " " + " €");

                Log.d(tag, sb.toString());
                addTextWithCharset(ptr, sb.toString());

            }

            // The balance line prints only when the bill has a guest balance, and it adds the
            // currency suffix only when showCurrencyOnBill is set.
            if(Util.isSet(billEntity.getGuestBalance())){
                ptr.addText("\n");
                ptr.addTextAlign(Sam4sBuilder.ALIGN_RIGHT);
                ptr.addTextPosition(0);
                ptr.addTextStyle(false, false, false, Sam4sBuilder.COLOR_1);
                StringBuilder sbb = new StringBuilder();
                sbb.append(App.getContext().getResources().getString(R.string.balance)).append("     ").append(PriceFormatter.getIntegerPrice(billEntity.getGuestBalance()));
                if (printEntity.isShowCurrencyOnBill())
                    sbb.append(" ").append(App.getContext().getResources().getString(R.string.currency));

                Log.d(tag, sbb.toString());
                addTextWithCharset(ptr, sbb.toString());
            }
            ptr.addText("\n\n");
            ptr.addTextAlign(Sam4sBuilder.ALIGN_CENTER);
            ptr.addTextPosition(0);
            ptr.addTextAlign(Sam4sBuilder.ALIGN_CENTER);
            ptr.addTextPosition(0);

            // A null or empty custom footer prints nothing.
            String customFooter = printEntity.getCustomFooter();
            if (customFooter != null && customFooter.length() > 0) {
                ptr.addText("\n");

                // Placeholders given by the vegosszeg, vegosszeg10 and vegosszeg110 resource
                // strings are replaced, in that order, with the total, the 10% charge and the
                // total plus charge, all formatted as integers.
                customFooter = customFooter.replace(App.getContext().getResources().getString(R.string.vegosszeg), "" + PriceFormatter.getIntegerPrice(billTotal));
                customFooter = customFooter.replace(App.getContext().getResources().getString(R.string.vegosszeg10), "" + PriceFormatter.getIntegerPrice(serviceChargePrice));
                customFooter = customFooter.replace(App.getContext().getResources().getString(R.string.vegosszeg110), "" + PriceFormatter.getIntegerPrice(totalToBePaid));

                Log.d(tag, customFooter);
                addTextWithCharset(ptr, customFooter);
            }
        }
    }

    /**
     * For a bill, prints the pt_url resource string centered with the third style flag on. For a
     * slip, it only feeds paper.
     */
    private static void getFooter(Sam4sBuilder ptr, boolean isBill, String tag) throws Exception {
        if(isBill) {
            ptr.addText("\n");
            ptr.addTextAlign(Sam4sBuilder.ALIGN_CENTER);
            ptr.addTextPosition(0);
            ptr.addTextStyle(false, false, true, Sam4sBuilder.COLOR_1);
            Log.d(tag, SchemeHelper.getString(R.string.pt_url));
            addTextWithCharset(ptr, SchemeHelper.getString(R.string.pt_url));
        } else
            ptr.addFeedUnit(100);
    }

    /**
     * VatHelper supplies maps keyed by VAT rate. One line is printed per regular rate.
     * Service-charge lines follow only when the open type is service-chargeable, the automatic
     * service charge is positive and its map is non-empty. Each of those amounts passes through
     * App.getServiceChargeAmount, and when QR printing is enabled, a QR entry with quantity "1" is
     * added. An empty vatMap prints just the trailing newline and skips the service-charge lines
     * too.
     */
    private static void printVat(BillEntity billEntity, List<QrCodePrintEntity> qrCodePrintEntityList, Sam4sBuilder ptr, int totalLength, String tag) throws Exception {
        double amount;
        double sumAmount;

        VatWrapper vatWrapper = VatHelper.getVatWrapper(billEntity, tag);
        Map<Double, Double> vatMap = vatWrapper.getVatMap();
        Map<Double, Double> serviceChargeVatMap = vatWrapper.getServiceChargeVatMap();
        String type;
        App.billContainsServiceChargeItem(billEntity);
        ptr.addTextAlign(Sam4sBuilder.ALIGN_RIGHT);
        ptr.addTextPosition(0);
        if(!vatMap.isEmpty()) {
            for (Map.Entry<Double, Double> entry : vatMap.entrySet()) {
                // The label starts from an empty prefix, so getVatTypePrompt builds it from the
                // rate alone. Service-charge lines pass the service-charge label as the prefix
                // instead.
                type = "";
                type = VatHelper.getVatTypePrompt(type, entry.getKey());
                amount = entry.getValue();
                printVatLine(billEntity, ptr, type, amount, totalLength, tag);
            }

            if(App.isServiceChargeableOrder(billEntity.getOpenTypeId()) && billEntity.getAutoServiceChargePrice() > 0 && !serviceChargeVatMap.isEmpty()){
                for (Map.Entry<Double, Double> entry : serviceChargeVatMap.entrySet()) {
                    sumAmount = entry.getValue();
                    sumAmount = App.getServiceChargeAmount(sumAmount);
                    type = VatHelper.getVatTypePrompt(App.getContext().getResources().getString(R.string.service_charge), entry.getKey());
                    printVatLine(billEntity, ptr, type, sumAmount, totalLength, tag);

                    if(App.isPrintQrCodeEnabled()){
                        String formattedPrice = PriceFormatter.getIntegerPrice(sumAmount);
                        QrCodePrintEntity qrCodePrintEntity = new QrCodePrintEntity();
                        qrCodePrintEntity.setName(type);
                        qrCodePrintEntity.setItemPrice(formattedPrice);
                        qrCodePrintEntity.setAmount("1");
                        qrCodePrintEntity.setQuantityName("db");
                        qrCodePrintEntity.setPrice(formattedPrice);
                        qrCodePrintEntity.setVatAmount(String.valueOf(entry.getKey()));
                        qrCodePrintEntityList.add(qrCodePrintEntity);

                    }
                }
            }
        }
        ptr.addText("\n");

    }

    /**
     * Prints one VAT line as the label, padding, five spaces and then the amount with currency. KP
     * payments use the rounded integer format, while other payment types use the plain integer
     * format.
     */
    private static void printVatLine(BillEntity billEntity, Sam4sBuilder ptr, String type, double sumAmount, int totalLength, String tag) throws Exception {
        ptr.addText("\n");
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        String integerPrice;
        if( billEntity.getPaymentTypeId() == PAYMENT_TYPE.KP.getId()) {
            integerPrice = PriceFormatter.getIntegerRoundedPrice(sumAmount);
        } else {
            integerPrice = PriceFormatter.getIntegerPrice(sumAmount);
        }
        StringBuilder sbr = new StringBuilder();
        sbr.append(integerPrice);
        sbr.append(" ");
        sbr.append(App.getContext().getResources().getString(R.string.currency));

        StringBuilder sbs = new StringBuilder();
        while(totalLength + 5 > sbr.length()+PRINT_TLP_UNIT_AMOUNT_LENGTH+sbs.length()) sbs.append(" ");
        sb.append(sbs);
        sb.append("     ");
        sb.append(sbr);

        Log.d(tag, sb.toString());
        ptr.addTextCodepage(45);

        addTextWithCharset(ptr, sb.toString());
        sb.setLength(0);
    }


    /**
     * Every text write in this class that carries content goes through here, so strings are
     * encoded as windows-1250 rather than the builder's default.
     */
    private static void addTextWithCharset(Sam4sBuilder ptr, String value) throws Exception {
        ptr.addText(value,"windows-1250");
    }

    /**
     * Pure string helpers for the fixed-width layout. None of them touch the builder.
     */
    static class TemplateHandler {

        /**
         * Left-pads by half the free space and adds no right padding. For example, 10 characters
         * leave 32 free, so 16 spaces are added. Text of 42 characters or more is cut to 42.
         */
        public static String formatTextToCenter(String text) {
            String res;
            String center;
            if(LINE_MAX_LENGTH > text.length()) {
                int pl = LINE_MAX_LENGTH - text.length();
                pl = pl / 2;
                center = "";
                for(int i =0;i<pl;i++){ center += " "; }
                res = center + text;
            } else {
                res = text.substring(0, LINE_MAX_LENGTH);
            }
            return res;
        }

        /**
         * Puts the time on the left, then spaces, then the bill name, so together they fill 42
         * characters. For example, a 16-character time and a 6-character name get 20 spaces. If
         * the two together exceed 42, the width is negative and they are joined with no space. The
         * time is blanked on bills when showDateOnBill is off.
         */
        public static String formatBodyHeader(PrintEntity printEntity, String billName, boolean isBill){
            int width;

            StringBuilder sb = new StringBuilder();
            long currentTime = System.currentTimeMillis();
            String time = Util.dateTimeFromEpoch(currentTime);
            if (isBill && !printEntity.isShowDateOnBill()) time = "";


            width = LINE_MAX_LENGTH - ((Util.isSet(time) ? time.length() : 0) + (Util.isSet(billName) ? billName.length() : 0));

            sb.append(time);
            for(int i=0;i<width;i++) {
                sb.append(" ");
            }
            sb.append(billName);
            return sb.toString();
        }

        /**
         * A null name gives an empty string. A name longer than 42 is cut to its first 39
         * characters plus "...", giving 42. Shorter names are padded to at least 18, and names of
         * 19 to 42 characters stay as they are.
         */
        public static String formatName(String itemName){
            StringBuilder sb = new StringBuilder();
            if( itemName != null ) {
                if (itemName.length() > LINE_MAX_LENGTH) {
                    sb.append(itemName.substring(0, LINE_MAX_LENGTH - 3));
                    sb.append("...");
                } else {
                    sb.append(itemName);
                    while (sb.length() < 18)
                        sb.append(" ");
                }
            }

            return sb.toString();
        }

        /**
         * Splits a name into chunks matching the 18-character name column used by the row layout.
         */
        public static List<String>  formatName2(String itemName, boolean isBill){

            return Util.splitString(itemName, 18);
        }

        /**
         * Splits a comment into pieces of the full 42-character line width.
         */
        public static List<String>  formatComment(String comment){

            return Util.splitString(comment, LINE_MAX_LENGTH);
        }

        /**
         * Right-aligns text by left-padding it to columnLength; for example, "350" in 7 becomes
         * four spaces plus "350". Longer text is returned whole, and null gives an empty string,
         * so the column then takes no width at all.
         */
        public static String formatField(String text, int columnLength){
            int remaining;

            StringBuilder sb = new StringBuilder();
            if( text != null ) {
                remaining = columnLength - text.length();
                for(int i=0;i< remaining;i++) {
                    sb.append(" ");
                }
                sb.append(text);
            }
            return sb.toString();
        }
    }
}
