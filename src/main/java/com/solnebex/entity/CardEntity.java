/*
 * Carries a card's UID, type and validity strings. Of these only the UID can be read back; the
 * type, validity and last-use fields have setters only, and id and creation time come from
 * BaseEntity.
 */
package com.solnebex.entity;

/**
 * An NFC card (guest card or armband) by its UID.
 */
public class CardEntity extends BaseEntity {
    private String uId;
    private String type;
    private String validFrom;
    private String validUntil;
    private String lastUsed;

    public String getUId() {
        return uId;
    }

    public void setUId(String uId) {
        this.uId = uId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public void setLastUsed(String lastUsed) {
        this.lastUsed = lastUsed;
    }
}
