/*
 * Stores a desk's position for one device, keyed by deskId together with deviceId. It does not
 * extend BaseEntity, so it has no row id or creation time of its own.
 */
package com.solnebex.entity;

/**
 * A desk position stored per device; unset coordinates are null.
 */
public class DeskPositionEntity {
    private Integer deskId;
    private String deviceId;
    /**
     * Getters and setters pass values through unchecked, so readers must handle null coordinates.
     */
    private Integer posX;
    private Integer posY;

    public Integer getDeskId() {
        return deskId;
    }

    public void setDeskId(Integer deskId) {
        this.deskId = deskId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getPosX() {
        return posX;
    }

    public void setPosX(Integer posX) {
        this.posX = posX;
    }

    public Integer getPosY() {
        return posY;
    }

    public void setPosY(Integer posY) {
        this.posY = posY;
    }
}
