package com.solnebex.entity;

import com.solnebex.App;

/**
 * One event in the life of an order row, by the user logged in when it happens.
 */
public class OrderItemsHistory {

    /**
     * C created, D deleted, DI discounted, B billed, M moved.
     */
    public enum ORDER_ITEMS_HISTORY_TYPE { C, D, DI, B, M }

    private Integer orderItemId;
    private String orderItemDeviceId;
    /**
     * The name of an ORDER_ITEMS_HISTORY_TYPE constant held as a string, e.g. "DI".
     */
    private String type;
    private String value;
    private Integer userId;

    public OrderItemsHistory(Integer orderItemId, String orderItemDeviceId, String type) {
        // The value is null for entries built through this constructor.
        this(orderItemId, orderItemDeviceId, type, null);
    }

    public OrderItemsHistory(Integer orderItemId, String orderItemDeviceId, String type, String value) {
        this.orderItemId = orderItemId;
        this.orderItemDeviceId = orderItemDeviceId;
        this.type = type;
        this.value = value;
        // The user is taken when the entry is built; with nobody logged in userId is null.
        this.userId = App.getUser_2() != null ? App.getUser_2().getId() : null;
    }

    public Integer getOrderItemId() {
        return orderItemId;
    }

    public String getOrderItemDeviceId() {
        return orderItemDeviceId;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Integer getUserId() {
        return userId;
    }
}
