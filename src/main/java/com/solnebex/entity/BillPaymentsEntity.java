/*
 * Plain data holder for one payment row of a bill, with getters and setters and no checks; the row
 * id and creation time come from BaseEntity, whose id reads Integer.MIN_VALUE until it is set.
 */
package com.solnebex.entity;

/**
 * One payment kind and amount of a bill.
 */
public class BillPaymentsEntity extends BaseEntity {
    private Integer billId;
    /**
     * The bill is referred to by the pair billId and billDeviceId, not by billId alone.
     */
    private String billDeviceId;
    private Integer paymentTypeId;
    private Double amount;
    private String updatedAt;

    public Integer getBillId() {
        return billId;
    }

    public void setBillId(Integer billId) {
        this.billId = billId;
    }

    public String getBillDeviceId() {
        return billDeviceId;
    }

    public void setBillDeviceId(String billDeviceId) {
        this.billDeviceId = billDeviceId;
    }

    public Integer getPaymentTypeId() {
        return paymentTypeId;
    }

    public void setPaymentTypeId(Integer paymentTypeId) {
        this.paymentTypeId = paymentTypeId;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    /**
     * Only written here; this class offers no getter for updatedAt.
     */
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
