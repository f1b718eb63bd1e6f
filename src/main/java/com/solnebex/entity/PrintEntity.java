/*
 * Bundles a bill with the settings used to print it: exchange rate, client header lines, custom
 * header and footer, printer IP, device name and display toggles. The class is Serializable, and
 * serializing an instance also serializes the bill it holds, which then has to be serializable
 * too. Each accessor only reads or writes its own field, with no checks or defaults beyond Java's.
 */
package com.solnebex.entity;

import java.io.Serializable;

public class PrintEntity implements Serializable {

    private BillEntity mBillEntity;
    /**
     * Boxed Double, so it is null until set rather than 0.
     */
    private Double mEuroExchangeRate;
    private String mPrintHeaderClientName;
    private String mPrintHeaderClientAddress;
    private String mCustomHeader;
    private String mCustomFooter;
    /**
     * Kept as a plain string; nothing here checks its format.
     */
    private String mBillPrinterIp;
    /**
     * Boolean flags default to false, so every display option stays off until its setter is
     * called.
     */
    private boolean mShowDateOnBill;
    private boolean mShowCommentOnBill;
    private boolean mShowCurrencyOnBill;
    /**
     * Independent of mShowOptionalServiceCharge; nothing here keeps the two flags consistent with
     * each other.
     */
    private boolean mAutoAddServiceCharge;
    private String mDeviceName;
    private boolean mShowOptionalServiceCharge;

    public String getPrintHeaderClientName() {
        return mPrintHeaderClientName;
    }

    public void setPrintHeaderClientName(String pPrintHeaderClientName) {
        this.mPrintHeaderClientName = pPrintHeaderClientName;
    }

    public String getPrintHeaderClientAddress() {
        return mPrintHeaderClientAddress;
    }

    public void setPrintHeaderClientAddress(String pPrintHeaderClientAddress) {
        this.mPrintHeaderClientAddress = pPrintHeaderClientAddress;
    }

    public Double getEuroExchangeRate() {
        return mEuroExchangeRate;
    }

    public void setEuroExchangeRate(Double pEuroExchangeRate) {
        this.mEuroExchangeRate = pEuroExchangeRate;
    }

    public String getBillPrinterIp() {
        return mBillPrinterIp;
    }

    /**
     * The parameter name differs, but it writes the bill printer IP.
     */
    public void setBillPrinterIp(String pPrinterIp) {
        this.mBillPrinterIp = pPrinterIp;
    }

    public boolean isShowDateOnBill() {
        return mShowDateOnBill;
    }

    public void setShowDateOnBill(boolean pShowDateOnBill) {
        this.mShowDateOnBill = pShowDateOnBill;
    }

    public boolean isShowCommentOnBill() {
        return mShowCommentOnBill;
    }

    public void setShowCommentOnBill(boolean pShowCommentOnBill) {
        this.mShowCommentOnBill = pShowCommentOnBill;
    }

    public boolean isShowCurrencyOnBill() {
        return mShowCurrencyOnBill;
    }

    public void setShowCurrencyOnBill(boolean pShowCurrencyOnBill) {
        this.mShowCurrencyOnBill = pShowCurrencyOnBill;
    }

    public String getCustomHeader() {
        return mCustomHeader;
    }

    public void setCustomHeader(String pCustomHeader) {
        this.mCustomHeader = pCustomHeader;
    }

    public String getCustomFooter() {
        return mCustomFooter;
    }

    public void setCustomFooter(String pCustomFooter) {
        this.mCustomFooter = pCustomFooter;
    }

    public boolean isAutoAddServiceCharge() {
        return mAutoAddServiceCharge;
    }

    public void setAutoAddServiceCharge(boolean pAutoAddServiceCharge) {
        this.mAutoAddServiceCharge = pAutoAddServiceCharge;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String pDeviceName) {
        this.mDeviceName = pDeviceName;
    }

    public boolean isShowOptionalServiceCharge() {
        return mShowOptionalServiceCharge;
    }

    public void setShowOptionalServiceCharge(boolean showOptionalServiceCharge) {
        mShowOptionalServiceCharge = showOptionalServiceCharge;
    }
}
