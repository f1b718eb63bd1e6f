/*
 * Extends OrderOpenEntity with the bill id and bill device id, both given to the constructor. The
 * constructor takes a primitive int, so a bill id cannot start out null.
 */
package com.solnebex.entity;

public class BillOpenEntity  extends OrderOpenEntity {
    private Integer billId;
    private String billDeviceId;

    public BillOpenEntity(int billId, String billDeviceId) {
        this.billId = billId;
        this.billDeviceId = billDeviceId;
    }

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

}
