/*
 * Builds the text payload of a bill's QR code and renders any string as a barcode bitmap.
 * getQrCodePrintEntityList and getVatQrCodePrintEntityList turn bill rows and service-charge VAT
 * groups into QrCodePrintEntity entries. generateQrCode takes those entries and concatenates a
 * "PTG|" header, sale lines, discount lines and, if enabled, payment lines. The print flag is
 * threaded through every generator and only changes whether each separator is one or two backslash
 * characters. encodeAsBitmap is independent of the rest and turns the finished string into black
 * and white pixels through ZXing.
 */
package com.solnebex.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.BillPaymentsEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.PAYMENT_TYPE;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;
import com.solnebex.entity.QrCodePrintEntity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QRCodeHelper {

    /**
     * Fully opaque ARGB colours used for set and unset matrix cells.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;


    /**
     * Builds one entry per kept row, copying the item name, quantity, unit price, total price and
     * VAT rate. A row is kept only when it is not a service charge and its gross price is nonzero,
     * so the result can be shorter than the bill's item list.
     */
    public static List<QrCodePrintEntity> getQrCodePrintEntityList(BillEntity billEntity) {
        List<QrCodePrintEntity> result = new ArrayList<>();
        List<ItemRowEntity> billItems = billEntity.getBillItems();
        // The preference defaults to true, so rows are passed through Util.cumulateListItems
        // unless the setting was explicitly turned off.
        if (App.getSession().getPref().getBoolean(SessionManager.CUMULATE_BILL_PRINT, true)) {
            billItems = Util.cumulateListItems(billItems);
        }
        for (ItemRowEntity itemRowEntity : billItems) {
            String name = itemRowEntity.getItem().getName();
            String amount = "" + itemRowEntity.getQuantity();
            Double fullNetPrice;
            Double fullPrice;
            double actualPrice;
            double fullGrossPrice;
            if (itemRowEntity.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                fullGrossPrice = billEntity.getAutoServiceChargePrice();
            } else {
                fullNetPrice = itemRowEntity.getPrice();
                fullGrossPrice = fullNetPrice;
            }
            // This filter decides which rows produce entries; service-charge rows fall through and
            // add nothing here.
            if (itemRowEntity.getItem().getQuantityId() != QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()
                    && fullGrossPrice != 0) {
                fullPrice = fullGrossPrice;
                String priceStr = PriceFormatter.getIntegerPrice(fullPrice);
                String itemPriceStr;
                // Unit price: when quantity is above 1 and the formatted total is set, MERLEGES
                // items use the item's priceOut and other items divide the total by quantity, e.g.
                // 1500 for 3 gives 500. Otherwise the unit price is the full row price.
                if (Util.isSet(itemRowEntity.getQuantity()) && itemRowEntity.getQuantity() > 1 && Util.isSet(priceStr)) {
                    if (itemRowEntity.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.MERLEGES.getId()) {
                        actualPrice = itemRowEntity.getItem().getPriceOut();
                    } else {
                        actualPrice = fullPrice / itemRowEntity.getQuantity();
                    }
                    if (billEntity.getPaymentTypeId() == PAYMENT_TYPE.KP.getId()) {
                        itemPriceStr = PriceFormatter.getTwoFractionPrice(actualPrice);
                    } else {
                        itemPriceStr = PriceFormatter.getTwoFractionPrice(actualPrice);
                    }
                } else {
                    if (billEntity.getPaymentTypeId() == PAYMENT_TYPE.KP.getId()) {
                        itemPriceStr = PriceFormatter.getTwoFractionPrice(fullPrice);
                    } else {
                        itemPriceStr = PriceFormatter.getTwoFractionPrice(fullPrice);
                    }
                }
                QrCodePrintEntity qrCodePrintEntity = new QrCodePrintEntity();
                qrCodePrintEntity.setName(name);
                qrCodePrintEntity.setItemPrice(itemPriceStr);
                qrCodePrintEntity.setAmount(amount);
                qrCodePrintEntity.setQuantityName("db");
                qrCodePrintEntity.setPrice(priceStr);
                // A bill whose togo flag equals "Y" takes the item's take-away VAT, any other
                // value takes the normal VAT. The Double is stored as its String.valueOf text.
                Double vatAmount = itemRowEntity.getItem().getVat();
                boolean togo = false;
                if (billEntity != null) {
                    if ("Y".equals(billEntity.getTogo())) {
                        togo = true;
                    }
                    if (togo) {
                        vatAmount = itemRowEntity.getItem().getVatTogo();
                    } else {
                        vatAmount = itemRowEntity.getItem().getVat();
                    }
                }
                qrCodePrintEntity.setVatAmount(String.valueOf(vatAmount));
                itemRowEntity.getItem().getVatTogo();
                result.add(qrCodePrintEntity);
            }
        }
        return result;
    }

    /**
     * Emits one entry per map pair. The key is the VAT rate, used both in the display name and as
     * vatAmount. The value goes through App.getServiceChargeAmount to give the price. Amount is
     * always "1", and item price equals total price. An empty map gives an empty list.
     */
    public static List<QrCodePrintEntity> getVatQrCodePrintEntityList(Map<Double, Double> serviceChargeVatMap) {
        List<QrCodePrintEntity> result = new ArrayList<>();
        Iterator it = serviceChargeVatMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            double fullNetPrice = App.getServiceChargeAmount((Double) pair.getValue());

            String name = VatHelper.getVatTypePrompt(App.getContext().getResources().getString(R.string.service_charge), (Double) pair.getKey());
            String priceStr = PriceFormatter.getIntegerPrice(fullNetPrice);
            QrCodePrintEntity qrCodePrintEntity = new QrCodePrintEntity();
            qrCodePrintEntity.setName(name);
            qrCodePrintEntity.setItemPrice(priceStr);
            qrCodePrintEntity.setAmount("1");
            qrCodePrintEntity.setQuantityName("db");
            qrCodePrintEntity.setPrice(priceStr);
            qrCodePrintEntity.setVatAmount(String.valueOf(pair.getKey()));
            result.add(qrCodePrintEntity);
        }
        return result;
    }

    /**
     * Sections always come in a fixed order: all non-negative entries first, then all negative
     * ones, whatever their order in the list, and payment lines last, only when
     * App.isGeneratePaymentQrCodeEnabled() is true.
     */
    public static String generateQrCode(final BillEntity billEntity,
                                        List<QrCodePrintEntity> qrCodePrintEntityList,
                                        boolean print){


        StringBuilder result = new StringBuilder();
        result.append("PTG").append("|");

        result.append(generateSellQrCode(qrCodePrintEntityList, print));
        result.append(generateDiscountQrCode(qrCodePrintEntityList, print));

        if(App.isGeneratePaymentQrCodeEnabled()){
            result.append(generatePaymentQrCode(billEntity, print));
        }

        return result.toString();
    }


    /**
     * Each entry whose isNegativeItemPrice is false adds "1", a separator and its getQrCode text.
     * For a code X the output is 1\\X when print is true and 1\X otherwise, because the literals
     * "\\\\" and "\\" are two and one backslash.
     */
    public static String generateSellQrCode(List<QrCodePrintEntity> qrCodePrintEntityList, boolean print){
        StringBuilder result = new StringBuilder();

        for(QrCodePrintEntity entity:qrCodePrintEntityList){
            if(!entity.isNegativeItemPrice()){
                result.append("1");
                if(print){
                    result.append("\\\\");
                } else {
                    result.append("\\");
                }
                result.append(entity.getQrCode());
            }
        }
        return result.toString();
    }


    /**
     * Same layout as the sale section but takes only entries with isNegativeItemPrice true, so the
     * two sections split the list between them with no overlap.
     */
    public static String generateDiscountQrCode(List<QrCodePrintEntity> qrCodePrintEntityList, boolean print){
        StringBuilder result = new StringBuilder();

        for(QrCodePrintEntity entity:qrCodePrintEntityList){
            if(entity.isNegativeItemPrice()){
                result.append("1");
                if(print){
                    result.append("\\\\");
                } else {
                    result.append("\\");
                }
                result.append(entity.getQrCode());
            }
        }
        return result.toString();
    }




    /**
     * A non-EGYEB bill yields a single line for the whole bill amount. An EGYEB bill yields one
     * line per recorded payment followed by "|0". With an empty payment list that is just "|0".
     */
    public static String generatePaymentQrCode(final BillEntity billEntity, boolean print){
        if(billEntity.getPaymentTypeId() != PAYMENT_TYPE.EGYEB.getId()){
            return getPaymentQrCodeLine(billEntity.getPaymentTypeId(), billEntity.getBillAmount(), print);
        } else {
            StringBuilder result = new StringBuilder();

            for(BillPaymentsEntity entity:billEntity.getBillPaymentsEntityList()){
                result.append(getPaymentQrCodeLine(entity.getPaymentTypeId(), entity.getAmount(), print));
            }

            result.append("|0");
            return  result.toString();
        }
    }


    /**
     * Every line begins with the separator. The body "6|code|amount" follows only when the type
     * maps to a code: KP 1, BANKKARTYA 2, EGYEB 20, SZEPKARTYA 15, EURO_IN_FT 5. Any other type
     * leaves only the separator. For example, KP with 2500.0 gives the separator, then "6|1|",
     * then getIntegerPrice(2500.0).
     */
    private static String getPaymentQrCodeLine(Integer paymentTypeId, Double amount, boolean print){
        StringBuilder result = new StringBuilder();
        if(print){
            result.append("\\\\");
        } else {
            result.append("\\");
        }

        int pt = -1;
        if (paymentTypeId == PAYMENT_TYPE.KP.getId()) {
            pt = 1;
        } else if (paymentTypeId == PAYMENT_TYPE.BANKKARTYA.getId()) {
            pt = 2;
        } else if (paymentTypeId == PAYMENT_TYPE.EGYEB.getId()) {
            pt = 20;
        } else if (paymentTypeId == PAYMENT_TYPE.SZEPKARTYA.getId()) {
            pt = 15;
        } else if (paymentTypeId == PAYMENT_TYPE.EURO_IN_FT.getId()) {
            pt = 5;
        }

        if (pt != -1) {
            result.append("6" + "|" + pt + "|" + PriceFormatter.getIntegerPrice(amount));
        }

        return result.toString();
    }


    /**
     * The requested size is passed to the writer, but the pixel loop uses the matrix's own width
     * and height. Pixels are filled row by row at index y * width + x, so a 3-wide matrix puts
     * cell (1, 2) at index 7. A WriterException from the encoder propagates to the caller.
     */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        String contentsToEncode = contents;
        Map<EncodeHintType, Object> hints = null;
        // A character set hint is passed only when the text needs one. Otherwise the hints map
        // stays null and the writer keeps its default encoding.
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new Hashtable<>(2);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" at the first character above 0xFF, i.e. outside the one-byte range. Returns
     * null when every character fits, which includes empty input.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
