package com.solnebex.entity;

/**
 * The key (order id, order device id) of an open order.
 */
public class OrderOpenEntity {
    /**
     * Both fields together form the key; neither one alone names the open order.
     */
    private Integer orderId;
    private String orderDeviceId;

    public Integer getOrderId() {
        return orderId;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public String getOrderDeviceId() {
        return orderDeviceId;
    }

    public void setOrderDeviceId(String orderDeviceId) {
        this.orderDeviceId = orderDeviceId;
    }
}
