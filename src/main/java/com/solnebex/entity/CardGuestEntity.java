/*
 * Links a card uid to a guest id and guest device id.
 */
package com.solnebex.entity;

public class CardGuestEntity extends BaseEntity {

    private Integer guestId = Integer.MIN_VALUE;
    private String guestDeviceId;
    private String cardUid;

}
