/*
 * Holds a user id, checksum, device id, dirty flag and update time; the fields are private, with
 * no accessors here.
 */
package com.solnebex.entity;

public class StandEntity extends BaseEntity {

    private int userId;
    private int checksum;
    private String deviceId;
    private String dirty;
    private String updatedAt;
}
