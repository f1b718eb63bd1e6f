/*
 * Keeps a guest's delivery address and links it to that guest through guestId with guestDeviceId,
 * apart from its own deviceId. getConcatenatedAddress builds the one-line form from zip, city and
 * address.
 */
package com.solnebex.entity;

/**
 * Delivery address of a guest.
 */
public class GuestsAddressEntity extends BaseEntity {
    private String deviceId;
    private Integer guestId;
    private String guestDeviceId;
    private String zip;
    private String city;
    private String address;
    private String comment;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getGuestId() {
        return guestId;
    }

    public void setGuestId(Integer guestId) {
        this.guestId = guestId;
    }

    public String getGuestDeviceId() {
        return guestDeviceId;
    }

    public void setGuestDeviceId(String guestDeviceId) {
        this.guestDeviceId = guestDeviceId;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The address on one line, "zip city, address", leaving out the parts that are not set.
     */
    public String getConcatenatedAddress() {
        // Nulls become empty strings, and trim drops the space left when zip or city is missing:
        // zip "1011" with a null city gives "1011".
        String place = ((zip == null ? "" : zip) + " " + (city == null ? "" : city)).trim();
        // A null or empty street leaves only the place, which may itself be an empty string.
        if (address == null || address.isEmpty()) {
            return place;
        }
        // Example: "1011 Budapest" and "Fo utca 1" give "1011 Budapest, Fo utca 1". With no zip
        // and no city, the street is returned alone without a comma.
        return place.isEmpty() ? address : place + ", " + address;
    }
}
