/*
 * Holds a transfer between two users with an operation name, whole-number amount, comment, device
 * and storage ids and timestamps; the fields are private, with no accessors here.
 */
package com.solnebex.entity;

public class PayingEntity extends BaseEntity{

    private Integer fromUserId;
    private Integer toUserId;
    private String operation;
    private Integer amount;
    private String comment;
    private String updatedAt;
    private String deletedAt;
    private String deviceId;
    private Integer storageId;

}
