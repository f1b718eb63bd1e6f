/*
 * Pairs an order id and device id with a printed count. Equality uses only the order and device
 * pair, so printedNr never affects it, and the hash uses orderId alone.
 */
package com.solnebex.entity;

public class OrderPrintedNr {

    private Integer orderId;
    private String deviceId;
    private Integer printedNr;

    public Integer getOrderId() {
        return orderId;
    }

    /**
     * The setters take int, boxed into the Integer fields; the getters return null until the
     * matching setter is called.
     */
    public void setOrderId(int pOrderId) {
        this.orderId = pOrderId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String pDeviceId) {
        this.deviceId = pDeviceId;
    }

    public Integer getPrintedNr() {
        return printedNr;
    }

    public void setPrintedNr(int pPrintedNr) {
        this.printedNr = pPrintedNr;
    }

    @Override
    public int hashCode() {
        return orderId;
    }

    @Override
    public boolean equals(Object rhs) {
        // Any null orderId or deviceId, on either side, makes the result false.
        if( (orderId == null) ||  (((OrderPrintedNr)rhs).orderId==null) || ! (orderId.intValue() == ((OrderPrintedNr)rhs).orderId.intValue()) ) {
            return false;
        }
        if( (deviceId == null) ||  (((OrderPrintedNr)rhs).deviceId==null) || !deviceId.equals(((OrderPrintedNr)rhs).deviceId)  ) {
            return false;
        }

        return true;
    }



}
