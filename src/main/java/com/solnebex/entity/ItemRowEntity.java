/*
 * Represents one ordered item row and prices it. billingQuantity is subtracted from quantity, so
 * getQuantity and getPrice work on the remaining part and getBillingItemPrice works on the
 * billingQuantity part. The item's quantity type picks the unit price: freePrice for SZABADARAS
 * and itemPrice otherwise, and for the SERVICE_CHARGE type itemPrice is the whole amount. equals
 * decides which rows count as the same, and hashCode stays consistent with it.
 */
package com.solnebex.entity;

import android.util.Log;

import com.solnebex.util.PriceFormatter;
import com.solnebex.util.Util;

public class ItemRowEntity extends BaseEntity {

    /**
     * Codes of the printed column: N not printed, P being printed, Y printed, E print error.
     */
    public enum PRINTED_STATUS { N, P, Y, E }

    protected String deviceId;
    protected Integer orderId = Integer.MIN_VALUE;
    private Integer billId = Integer.MIN_VALUE;

    protected String orderDeviceId;
    private String billDeviceId;

    protected Integer itemId = Integer.MIN_VALUE;

    /**
     * The total quantity; getQuantity reports it minus billingQuantity.
     */
    protected Integer quantity = 1;

    /**
     * Written by getPrice(boolean) on each call, so its starting value is only a placeholder until
     * the first pricing.
     */
    protected Double price = Double.MIN_VALUE;

    protected Integer createdBy = Integer.MIN_VALUE;

    protected String timestamp;

    protected String comment;

    protected ItemEntity item;

    protected String dirtyRecord = "N";

    /**
     * A whole-number percent, applied only when set and greater than 0.
     */
    private Integer discount = 0;

    private String updatedAt;

    protected String deletedAt;

    private String printed = "N";

    /**
     * Taken off quantity in getQuantity and getPrice and priced on its own by getBillingItemPrice.
     */
    private Integer billingQuantity = 0;

    private boolean discountable;

    private boolean adapterChecked;

    private int adapterItemToMoveCount = -1;

    /**
     * Both unit prices must be non-null on this row for equals to match.
     */
    protected Double freePrice = 0.0;

    protected Double itemPrice = 0.0;

    /**
     * BillEntity counts only rows with this flag toward the service-charge base.
     */
    private boolean serviceChargeYn;


    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public String getOrderDeviceId() {
        return orderDeviceId;
    }

    public void setOrderDeviceId(String orderDeviceId) {
        this.orderDeviceId = orderDeviceId;
    }

    public Integer getItemId() {
        return itemId;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    /**
     * Example: quantity 5 with billingQuantity 2 returns 3, so a value passed to setQuantity reads
     * back smaller whenever billingQuantity is non-zero.
     */
    public Integer getQuantity() {
        return quantity - billingQuantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    /**
     * Feeds BillEntity.getTotalDiscount.
     */
    public Double getPriceWithoutDiscount() {
        return getPrice(false);
    }

    /**
     * Feeds BillEntity.getBillAmount.
     */
    public Double getPrice() {
        return getPrice(true);
    }

    /**
     * Prices the remaining part, stores the result in price, then rounds it through
     * PriceFormatter.getIntegerPriceInInt. Example: itemPrice 350, quantity 3, billingQuantity 1
     * and discount 10 give 700, then 630.
     */
    public Double getPrice(boolean withDiscount) {
        // SERVICE_CHARGE rows return itemPrice as it is, with no quantity, discount or rounding
        // applied.
        if (item != null && item.getQuantityId() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
            return itemPrice;
        }
        // A row with a null item takes the itemPrice branch.
        if (item != null && item.getQuantityId().equals(QUANTITY_TYPE_ENUM.SZABADARAS.getId())) {
            price = freePrice * (quantity - billingQuantity);
        } else {
            price = itemPrice * (quantity - billingQuantity);
        }
        // Util.isSet checks the discount before it is compared with 0.
        if (withDiscount && Util.isSet(discount) && discount > 0) {
            price = price - (price * discount / 100);
        }
        return (double) (PriceFormatter.getIntegerPriceInInt(price));
    }

    /**
     * Prices only the billingQuantity part with the same discount, but without the integer
     * rounding that getPrice applies. Example: itemPrice 200, billingQuantity 2 and discount 25
     * give 400, then 300.
     */
    public Double getBillingItemPrice() {
      Double billingItemPrice;
      if (item != null && item.getQuantityId().equals(QUANTITY_TYPE_ENUM.SZABADARAS.getId())) {
        Log.d("BILLINGS","freePrice: " + freePrice +
            ", billingQuantity: " + billingQuantity);
        billingItemPrice = freePrice * billingQuantity;
      } else {
        Log.d("BILLINGS","itemPrice: " + itemPrice +
            ", billingQuantity: " + billingQuantity);
        billingItemPrice = itemPrice * billingQuantity;
      }
      if (Util.isSet(discount) && discount > 0) {
        billingItemPrice -= (billingItemPrice * discount / 100);
      }
      Log.d("BILLINGS","billingItemPrice: " + billingItemPrice);
      return billingItemPrice;
    }

    public Integer getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Integer createdBy) {
        this.createdBy = createdBy;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ItemEntity getItem() {
        return item;
    }

    public void setItem(ItemEntity item) {
        this.item = item;
    }

    public String getDirtyRecord() {
        return dirtyRecord;
    }

    public void setDirtyRecord(String dirtyRecord) {
        this.dirtyRecord = dirtyRecord;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public Integer getBillId() {
        return billId;
    }

    public void setBillId(Integer billId) {
        this.billId = billId;
    }

    public String getBillDeviceId() {
        return billDeviceId;
    }

    public void setBillDeviceId(String billDeviceId) {
        this.billDeviceId = billDeviceId;
    }

    public Integer getDiscount() {
        return discount;
    }

    public void setDiscount(Integer discount) {
        this.discount = discount;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getPrinted() {
        return printed;
    }

    public void setPrinted(String printed) {
        this.printed = printed;
    }

    public Integer getBillingQuantity() {
        return billingQuantity;
    }

    public void setBillingQuantity(Integer billingQuantity) {
        this.billingQuantity = billingQuantity;
    }

    public boolean isDiscountable() {
        return discountable;
    }

    public void setDiscountable(boolean discountable) {
        this.discountable = discountable;
    }

    public boolean isAdapterChecked() {
        return adapterChecked;
    }

    public void setAdapterChecked(boolean adapterChecked) {
        this.adapterChecked = adapterChecked;
    }

    public int getAdapterItemToMoveCount() {
        return adapterItemToMoveCount;
    }

    public void setAdapterItemToMoveCount(int adapterItemToMoveCount) {
        this.adapterItemToMoveCount = adapterItemToMoveCount;
    }

    public Double getFreePrice() {
        return freePrice;
    }

    public void setFreePrice(Double freePrice) {
        this.freePrice = freePrice;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(Double itemPrice) {
        this.itemPrice = itemPrice;
    }

    public boolean isServiceChargeYn() {
        return serviceChargeYn;
    }

    public void setServiceChargeYn(boolean serviceChargeYn) {
        this.serviceChargeYn = serviceChargeYn;
    }

    /**
     * Rows are equal by itemId, freePrice, itemPrice and comment;
     * weighed items (MERLEGES) also compare timestamp.
     */
    @Override
    public int hashCode() {
        // Equal rows always share itemId, so hashing on it alone stays consistent with equals; a
        // null itemId would throw when unboxed.
        return itemId;
    }

    @Override
    public boolean equals(Object obj) {
        // obj is cast without a type check, so callers must pass a non-null ItemRowEntity. Rows
        // must first match on itemId and on non-null freePrice and itemPrice, compared with
        // Double.compare.
        if ((itemId.intValue() == ((ItemRowEntity) obj).itemId.intValue()) &&
            (this.freePrice != null && Double.compare(this.freePrice, ((ItemRowEntity) obj).freePrice) == 0) &&
            (this.itemPrice != null && Double.compare(this.itemPrice, ((ItemRowEntity) obj).itemPrice) == 0)) {
            // Comments are compared unless both are null or both are empty. Otherwise this.comment
            // must be non-null and equal to the other, so null against "" is unequal while two
            // rows both reading "no onion" match.
            if ((this.comment != null || ((ItemRowEntity) obj).comment != null) &&
                (this.comment == null || this.comment.length() != 0 || ((ItemRowEntity) obj).comment == null || ((ItemRowEntity) obj).comment.length() != 0)) {
                if (this.comment != null) {
                    if (!this.comment.equals(((ItemRowEntity) obj).comment)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            // A row without an item falls into this branch and is not equal to any row.
            if (this.item == null || this.item.getQuantityId().equals(QUANTITY_TYPE_ENUM.MERLEGES.getId())) {
                if (this.item == null || !this.item.getQuantityId().equals(QUANTITY_TYPE_ENUM.MERLEGES.getId())) {
                    return false;
                }
                // A MERLEGES row matches only another MERLEGES row with the same non-null
                // timestamp, so two weighings of one item stay separate.
                if (!(((ItemRowEntity) obj).item != null && ((ItemRowEntity) obj).item.getQuantityId().equals(QUANTITY_TYPE_ENUM.MERLEGES.getId()))) {
                    return false;
                }
                if (this.timestamp != null) {
                    if (!this.timestamp.equals(((ItemRowEntity) obj).timestamp)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            // this.item is non-null here because a null item has already returned false above; a
            // SZABADARAS row matches only another SZABADARAS row.
            if (this.item == null || this.item.getQuantityId().equals(QUANTITY_TYPE_ENUM.SZABADARAS.getId())) {
                if (!this.item.getQuantityId().equals(QUANTITY_TYPE_ENUM.SZABADARAS.getId())) {
                    return false;
                }
                if (!(((ItemRowEntity) obj).item != null && ((ItemRowEntity) obj).item.getQuantityId().equals(QUANTITY_TYPE_ENUM.SZABADARAS.getId()))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
