/*
 * Holds an order id, a bill id and an integer amount, with no accessors.
 */
package com.solnebex.entity;

public class Billing {

    private Integer orderId;
    private Integer billId;

    private Integer amount;
}
