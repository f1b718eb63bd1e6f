/*
 * Storage record with item, user, order and device ids, a quantity, price, operation type, comment
 * and timestamps. Item and user ids are strings here while orderId is an int; the fields are
 * private, with no accessors here.
 */
package com.solnebex.entity;

public class StorageEntity extends BaseEntity {

    private String deviceId;
    private String itemId;
    private String orderDeviceId;
    private String userId;
    private double quantity;
    private int operationTypeId;
    private double price;
    private int orderId;

    private String comment;

    private String updatedAt;
    private String deletedAt;
}
