/*
 * Represents one bill and works out its totals from its item rows instead of from stored amounts.
 * getBillAmount sums each row's discounted price, and getTotalDiscount sums undiscounted prices.
 * Both skip the auto service-charge item and add a service charge only when three things hold: the
 * order's open type is service-chargeable, an auto service-charge item exists, and this bill's
 * service-charge flag is on. Both totals and the paid amount round to the nearest 5 for payment
 * type KP and use PriceFormatter.roundNumericValue otherwise.
 */
package com.solnebex.entity;

import com.solnebex.App;
import com.solnebex.interfaces.Printable;
import com.solnebex.util.PriceFormatter;
import com.solnebex.util.VatHelper;

import java.util.ArrayList;
import java.util.List;

public class BillEntity extends BaseEntity implements
    Printable {

  private Integer openTypeId;

  private String deviceId;

  /**
   * Starts at Integer.MIN_VALUE rather than null, like the ids in ItemRowEntity.
   */
  protected Integer orderId = Integer.MIN_VALUE;

  private String orderDeviceId;

  private Double paidAmount;

  private Integer paymentTypeId;

  private Integer userId;

  /**
   * Flag strings here and in printed and togo default to "N".
   */
  private String billings = "N";

  private String printed = "N";

  private Integer discount;

  /**
   * Read on every total call; the getter hands out this same list, so changes made through it
   * change the totals.
   */
  private List<ItemRowEntity> billItems = new ArrayList<>();

  private String updatedAt;

  private String deletedAt;

  private String billName;

  private Double guestBalance;

  private Double billAmount;

  private GuestEntity guest;

  /**
   * A null value reads back as 0.0 through the getter.
   */
  private Double autoServiceChargePrice;

  /**
   * Gates the service charge in both getBillAmount and getTotalDiscount.
   */
  private boolean mServiceChargeActive;

  private String togo = "N";

  /**
   * There is no setter, so callers fill this list through the getter.
   */
  private List<BillPaymentsEntity> billPaymentsEntityList = new ArrayList<>();

  public Integer getOpenTypeId() {
    return openTypeId;
  }

  public void setOpenTypeId(Integer openTypeId) {
    this.openTypeId = openTypeId;
  }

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

  public Integer getUserId() {
    return userId;
  }

  public void setUserId(Integer userId) {
    this.userId = userId;
  }

  public Integer getPaymentTypeId() {
    return paymentTypeId;
  }

  public void setPaymentTypeId(Integer paymentTypeId) {
    this.paymentTypeId = paymentTypeId;
  }

  /**
   * Returns the undiscounted item sum plus service charge, minus getBillAmount. Example with no
   * service charge: rows of 1000 at 10% off and 500 with no discount give itemsAmount 1500 and
   * getBillAmount 1400, so the result is 100.
   */
  public Double getTotalDiscount() {
    Double billAmountServiceCharge = 0.0;
    Double itemsAmount = 0.0;
    boolean serviceChargeableOrder = App.isServiceChargeableOrder(openTypeId);
    for (ItemRowEntity billItem : billItems) {
      if (App.isAutoServiceChargeItem(billItem.getItemId())) {
        continue;
      }
      // Only rows flagged serviceChargeYn feed the service-charge base, while every non-auto row
      // counts toward itemsAmount.
      if (serviceChargeableOrder && billItem.isServiceChargeYn()) {
        billAmountServiceCharge = billAmountServiceCharge + billItem.getPriceWithoutDiscount();
      }
      itemsAmount = itemsAmount + billItem.getPriceWithoutDiscount();
    }
    if (serviceChargeableOrder && App.getAutoServiceChargeItemEntity() != null && isServiceChargeActive()) {
      // The auto service-charge entity's priceOut is read as a percent: a base of 1500 with
      // priceOut 10 adds 150.
      Double serviceChargeBaseValue = billAmountServiceCharge * (App.getAutoServiceChargeItemEntity().getPriceOut() / 100);
      itemsAmount = itemsAmount + serviceChargeBaseValue;
    }

    // getBillAmount is already rounded, and the difference is rounded again with the same
    // payment-type rule.
    Double totalDiscount = itemsAmount - getBillAmount();
    return isCashPayment()
        ? PriceFormatter.roundToNearest5(totalDiscount) :
        PriceFormatter.roundNumericValue(totalDiscount);
  }

  /**
   * Recomputes the total on each call and overwrites the field, so a value stored with
   * setBillAmount is not what this returns.
   */
  public Double getBillAmount() {
    billAmount = 0.0;
    if (billAmount != null) {
      boolean serviceChargeableOrder = App.isServiceChargeableOrder(openTypeId);
      for (ItemRowEntity billItem : billItems) {
        // The auto service-charge row is skipped here; its amount is added separately below.
        if (App.isAutoServiceChargeItem(billItem.getItemId())) {
          continue;
        }
        billAmount += billItem.getPrice();
      }
      if (serviceChargeableOrder && App.getAutoServiceChargeItemEntity() != null && isServiceChargeActive()) {
        // The charge amount comes from VatHelper, not from the percent formula used in
        // getTotalDiscount.
        Double serviceChargeBaseValue = VatHelper.getServiceChargeBaseValue(this, "BillEntity");
        billAmount += serviceChargeBaseValue;
      }
    }

    return isCashPayment()
        ? PriceFormatter.roundToNearest5(billAmount) :
        PriceFormatter.roundNumericValue(billAmount);
  }

  /**
   * The stored value is replaced on the next getBillAmount call.
   */
  public void setBillAmount(Double billAmount) {
    this.billAmount = billAmount;
  }

  /**
   * Uses the same rounding choice as the totals, driven by isCashPayment.
   */
  public Double getPaidAmount() {
    return isCashPayment()
        ? PriceFormatter.roundToNearest5(paidAmount) :
        PriceFormatter.roundNumericValue(paidAmount);
  }

  public void setPaidAmount(Double paidAmount) {
    this.paidAmount = paidAmount;
  }

  public String getBillings() {
    return billings;
  }

  public void setBillings(String billings) {
    this.billings = billings;
  }

  public String getPrinted() {
    return printed;
  }

  public void setPrinted(String printed) {
    this.printed = printed;
  }

  public List<ItemRowEntity> getBillItems() {
    return billItems;
  }

  public void setBillItems(List<ItemRowEntity> billItems) {
    this.billItems = billItems;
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

  public String getBillName() {
    return billName;
  }

  public void setBillName(String billName) {
    this.billName = billName;
  }

  public Double getGuestBalance() {
    return guestBalance;
  }

  public void setGuestBalance(Double guestBalance) {
    this.guestBalance = guestBalance;
  }

  public GuestEntity getGuest() {
    return guest;
  }

  public void setGuest(GuestEntity guest) {
    this.guest = guest;
  }

  public Double getAutoServiceChargePrice() {
    return autoServiceChargePrice != null ? autoServiceChargePrice : 0.0;
  }

  public void setAutoServiceChargePrice(Double autoServiceChargePrice) {
    this.autoServiceChargePrice = autoServiceChargePrice;
  }

  public boolean isServiceChargeActive() {
    return mServiceChargeActive;
  }

  public void setServiceChargeActive(boolean serviceChargeActive) {
    this.mServiceChargeActive = serviceChargeActive;
  }

  /**
   * True only when paymentTypeId is non-null and matches PAYMENT_TYPE.KP; that case selects
   * rounding to the nearest 5.
   */
  private boolean isCashPayment() {
    return paymentTypeId != null && paymentTypeId == PAYMENT_TYPE.KP.getId();
  }

  public String getTogo() {
    return togo;
  }

  public void setTogo(String togo) {
    this.togo = togo;
  }

  /**
   * Returns the live list, so callers add payments to it directly.
   */
  public List<BillPaymentsEntity> getBillPaymentsEntityList() {
    return billPaymentsEntityList;
  }
}
