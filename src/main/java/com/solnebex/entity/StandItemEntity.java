/*
 * Holds one stock-count line: an item id, the ItemEntity it may carry, a device id and the counted
 * quantity. It does not extend BaseEntity.
 */
package com.solnebex.entity;

/**
 * One counted item of a stand (stock count).
 */
public class StandItemEntity {
    private Integer itemId;
    /**
     * Set separately from itemId; nothing in this class keeps the two in step.
     */
    private ItemEntity item;
    private String deviceId;
    private Double quantity;

    public Integer getItemId() {
        return itemId;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public ItemEntity getItem() {
        return item;
    }

    public void setItem(ItemEntity item) {
        this.item = item;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }
}
