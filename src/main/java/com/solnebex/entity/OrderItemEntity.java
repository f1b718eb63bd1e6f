/*
 * Represents one order line: order, bill and item references with their device ids, quantity,
 * price, printed and dirty flags, and two adapter fields. Equality and hash depend only on itemId
 * and comment, so two lines of the same item with the same comment count as equal whatever their
 * quantity, price or order.
 */
package com.solnebex.entity;

public class OrderItemEntity extends BaseEntity {

    protected Integer orderId;
    protected String orderDeviceId;
    protected Integer itemId;
    protected Integer billId;
    protected String billDeviceId;
    protected Integer quantity = 1;
    /**
     * Double.MIN_VALUE is the smallest positive double, close to zero, not a large negative value
     * like Integer.MIN_VALUE.
     */
    protected Double price = Double.MIN_VALUE;
    private Integer discount = Integer.MIN_VALUE;
    private String printed = "N";

    protected Integer createdBy = Integer.MIN_VALUE;
    protected String comment;

    protected String timestamp;
    protected String updatedAt;
    protected String deletedAt;
    protected String deviceId;
    protected String dirtyRecord = "N";

    protected ItemEntity item;
    protected int adapterItemToMoveCount = -1;
    protected boolean adapterChecked;

    public OrderItemEntity() {
        // Integer.MIN_VALUE marks order, bill and item ids as not set.
        orderId = billId = itemId = Integer.MIN_VALUE;
    }

    public String getPrinted() {
        return printed;
    }

    public void setPrinted(String printed) {
        this.printed = printed;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since equal lines always share itemId; unset lines all hash to
        // Integer.MIN_VALUE.
        return itemId;
    }

    @Override
    public boolean equals(Object rhs) {
        // Lines are equal when itemId matches and the comments are both null, both empty or equal
        // strings. Example: "" against null is unequal, "x" against "x" is equal.
        if (itemId.intValue() == ((OrderItemEntity) rhs).itemId.intValue()) {
            if((comment != null || ((OrderItemEntity) rhs).comment != null)) {
                if (comment != null && comment.length() == 0 && ((OrderItemEntity) rhs).comment != null && ((OrderItemEntity) rhs).comment.length() == 0) {
                    return true;
                }
                if (comment == null || !comment.equals(((OrderItemEntity) rhs).comment)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }
}
