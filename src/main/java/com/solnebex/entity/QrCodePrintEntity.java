/*
 * Holds one line's values as strings and builds a pipe-separated QR payload from them. getQrCode
 * chooses the format by the sign of price: a negative price gives the short record "3|VAT
 * code|price without sign", otherwise "1" is followed by nine fields. Null or unset values become
 * empty strings through Util.isSet. price must be set and must parse as an integer once spaces are
 * removed, or the sign check throws.
 */
package com.solnebex.entity;

import com.solnebex.util.Util;

public class QrCodePrintEntity {
    private String name;
    private String itemPrice;

    /**
     * Rendelt mennyiség
     */
    private String amount;
    private String quantityName;
    /**
     * Rendelet tétel ára
     */
    private String price;
    private String vatAmount;

    /**
     * Szállító megnevezése
     */
    private String company;
    /**
     * Művelet komment
     */
    private String comment;
    private String articleNumber;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(String itemPrice) {
        this.itemPrice = itemPrice;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getQuantityName() {
        return quantityName;
    }

    public void setQuantityName(String quantityName) {
        this.quantityName = quantityName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getVatAmount() {
        return vatAmount;
    }

    public void setVatAmount(String vatAmount) {
        this.vatAmount = vatAmount;
    }

    public String getQrCode() {
        if(isNegativeItemPrice()) {
            // Example: price "-1 200" with vatAmount "27.0" gives "3|C00|1 200"; the inner space
            // is kept in the output.
            return "3|" + getVatCode() + "|" + getFormattedValue(negatePrice());
        } else {
            // Field order is name, articleNumber, itemPrice, amount, quantityName, price, VAT
            // code, company, comment; readers of the payload depend on these positions.
            return "1" + "|" + getFormattedValue(name) + "|" + getFormattedValue(articleNumber) +
                    "|" + getFormattedValue(itemPrice) + "|" + getFormattedValue(amount) + "|" +
                    getFormattedValue(quantityName) + "|" + getFormattedValue(price) + "|" + getVatCode() +
                    "|" + getFormattedValue(company) + "|" + getFormattedValue(comment);
        }
    }

    private String getVatCode() {
        // Matches the exact string form of vatAmount, so "27" or "27.00" won't match and fall
        // through to D00, as does any rate not listed.
        if("5.0".equals(vatAmount)) {
            return "A00";
        } else if("18.0".equals(vatAmount)) {
            return "B00";
        } else if("27.0".equals(vatAmount)) {
            return "C00";
        } else if("0.0".equals(vatAmount)) {
            return "E00";
        }
        return "D00";
    }

    private String getFormattedValue(String value) {
        if(!Util.isSet(value)) {
            return "";
        } else {
            return value;
        }
    }

    private String negatePrice() {
        // Strips only a leading minus sign; the rest of the string is returned unchanged.
        if(price.charAt(0) == '-') {
            return price.substring(1);
        }
        return price;
    }

    private Integer getNumericPrice() {
        // Integer.valueOf throws NumberFormatException for decimals such as "12.5", and a null
        // price throws NullPointerException.
        return Integer.valueOf(price.replaceAll(" ", ""));
    }

    /**
     * Ha az tétel ára negatív
     *
     * @return true ha negatív az ár
     */
    public boolean isNegativeItemPrice() {
        // Tests the price field, not itemPrice.
        return getNumericPrice()< 0;
    }


}
