/*
 * Holds an order's ids, staff and guest links and item rows, and computes totals from those rows.
 * getOrderAmount rebuilds the orderAmount field from orderItems on every call and skips any row
 * whose item id matches the service-charge item from App.getAutoServiceChargeItemEntity().
 * getOrderAmountWithServiceCharge takes that sum and raises it by the charge item's priceOut, read
 * as a percentage. Both methods overwrite orderAmount, so the field holds whichever total was
 * computed last.
 */
package com.solnebex.entity;

import com.solnebex.App;
import com.solnebex.interfaces.Printable;

import java.util.ArrayList;
import java.util.List;

public class OrderEntity extends BaseEntity implements Printable {

    private String deviceId;
    /**
     * Works as a scratch total: both amount getters overwrite it, so any value held here between
     * calls is not an independent input.
     */
    private Double orderAmount = 0.0;

    private Integer guestId;
    private String guestDeviceId;
    private Integer deskId;
    private Integer staffId;
    private Integer fastSell;
    private Integer openType;
    private Double billingsAmount = 0.0;
    private Double autoServiceCharge;
    private String finishDate;
    private String updatedAt;
    private String deletedAt;
    private String orderName;
    /**
     * The constructor starts this as an empty list; setOrderItems may replace it with null, which
     * getOrderAmount treats as no items.
     */
    private List<ItemRowEntity> orderItems;
    private UserEntity staff;
    private GuestEntity guest;

    public OrderEntity() {
        // Integer.MIN_VALUE marks these ids and the fast-sell flag as not set; openType has no
        // sentinel and stays null.
        guestId = deskId = staffId = fastSell = Integer.MIN_VALUE;
        billingsAmount = orderAmount = 0.0;
        orderItems = new ArrayList<>();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Double getOrderAmount() {
        // Reset first so repeated calls don't add to the previous result; a null or empty list
        // gives 0.0. Example: rows priced 1000 and 500 plus a service-charge row of 150 give 1500.
        orderAmount = 0.0;
        if(orderItems != null) {
            for (ItemRowEntity itemRow : orderItems) {
                if(!isAutoServiceChargeItem(itemRow.getItemId())) {
                    orderAmount += itemRow.getPrice();
                }
            }
        }

        return orderAmount;
    }

    /**
     * The sum must be rebuilt first because the charge step multiplies whatever orderAmount
     * currently holds. Example: 1500 with priceOut 10 becomes 1500 + 150 = 1650; with no
     * service-charge item the result equals getOrderAmount.
     */
    public Double getOrderAmountWithServiceCharge() {
        getOrderAmount();
        addAutoServiceChargeForOrderAmount();

        return orderAmount;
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

    public Integer getDeskId() {
        return deskId;
    }

    public void setDeskId(Integer deskId) {
        this.deskId = deskId;
    }

    public Integer getStaffId() {
        return staffId;
    }

    public void setStaffId(Integer staffId) {
        this.staffId = staffId;
    }

    public Integer getFastSell() {
        return fastSell;
    }

    public void setFastSell(Integer fastSell) {
        this.fastSell = fastSell;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public List<ItemRowEntity> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(List<ItemRowEntity> orderItems) {
        this.orderItems = orderItems;
    }

    public Integer getOpenType() {
        return openType;
    }

    public void setOpenType(Integer openType) {
        this.openType = openType;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public Double getBillingsAmount() {
        return billingsAmount;
    }

    public void setBillingsAmount(Double billingsAmount) {
        this.billingsAmount = billingsAmount;
    }

    public UserEntity getStaff() {
        return staff;
    }

    public void setStaff(UserEntity staff) {
        this.staff = staff;
    }

    public GuestEntity getGuest() {
        return guest;
    }

    public void setGuest(GuestEntity guest) {
        this.guest = guest;
    }

    private void addAutoServiceChargeForOrderAmount() {
        if(App.getAutoServiceChargeItemEntity() != null) {
            // priceOut is divided by 100.0, so it is read as a percent of the current total rather
            // than a fixed amount.
            orderAmount += orderAmount * (App.getAutoServiceChargeItemEntity().getPriceOut() / 100.0);
        }
    }

    private boolean isAutoServiceChargeItem(Integer pItemId) {
        if(App.getAutoServiceChargeItemEntity() == null) {
            return false;
        }

        // A null item id matches only when the service-charge item's id is also null; otherwise
        // equals compares Integer values, not references.
        return pItemId == null ? App.getAutoServiceChargeItemEntity().getId() == null
                : pItemId.equals(App.getAutoServiceChargeItemEntity().getId());
    }

    public Double getAutoServiceCharge() {
        return autoServiceCharge;
    }

    public void setAutoServiceCharge(Double autoServiceCharge) {
        this.autoServiceCharge = autoServiceCharge;
    }
}
