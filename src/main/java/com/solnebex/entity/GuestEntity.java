/*
 * Data holder for one guest: phone, guest kind, balance, linked cards and an optional delivery
 * address, keyed with deviceId. The name and email that GuestTest sets are inherited from
 * BaseCustomerEntity.
 */
package com.solnebex.entity;

import java.util.List;

/**
 * A guest: assign-to-guest (regular "N"), regular guest with cards and balance ("Y") or
 * delivery guest ("D"), keyed by id and device id.
 */
public class GuestEntity extends BaseCustomerEntity {
    private String deviceId;
    private String phone;
    /**
     * Holds "N", "Y" or "D"; GuestTest checks each one after saving through the matching form.
     */
    private String regular;
    private Double balance;
    /**
     * The setter stores the caller's list itself, so later changes to that list show through here.
     */
    private List<CardEntity> cards;
    private GuestsAddressEntity guestsAddressEntity;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRegular() {
        return regular;
    }

    public void setRegular(String regular) {
        this.regular = regular;
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public List<CardEntity> getCards() {
        return cards;
    }

    public void setCards(List<CardEntity> cards) {
        this.cards = cards;
    }

    public GuestsAddressEntity getGuestsAddressEntity() {
        return guestsAddressEntity;
    }

    public void setGuestsAddressEntity(GuestsAddressEntity guestsAddressEntity) {
        this.guestsAddressEntity = guestsAddressEntity;
    }
}
