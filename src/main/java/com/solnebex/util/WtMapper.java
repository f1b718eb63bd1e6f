/*
 * Builds a new order row for an item, copying the item's id and sale price. It stamps the row with
 * the selected order, the device, the creating user and the current local time, and marks the row
 * dirty.
 */
package com.solnebex.util;

import com.solnebex.App;
import com.solnebex.entity.ItemEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;

public class WtMapper {

    public static ItemRowEntity getOrderItemEntity(ItemEntity itemEntity){
        ItemRowEntity itemRowEntity = new ItemRowEntity();
        if(App.getSelectedOrder() != null){
            itemRowEntity.setOrderId(App.getSelectedOrder().getId());
            itemRowEntity.setOrderDeviceId(App.getSelectedOrder().getDeviceId());
        }
        itemRowEntity.setDeviceId(App.getDeviceId_2());
        itemRowEntity.setItemPrice(itemEntity.getPriceOut());
        if(App.getUser_2() != null){
            itemRowEntity.setCreatedBy(App.getUser_2().getId());
        }
        itemRowEntity.setCreatedAt(Util.dateTimeFromEpoch(System.currentTimeMillis()));
        itemRowEntity.setItemId(itemEntity.getId());
        itemRowEntity.setItem(itemEntity);
        itemRowEntity.setDirtyRecord("Y");
        // Items of the MERLEGES quantity type start at quantity 0 and get the current millis as a
        // text timestamp.
        if(itemEntity.getQuantityId() == QUANTITY_TYPE_ENUM.MERLEGES.getId()) {
            itemRowEntity.setTimestamp(System.currentTimeMillis() + "");
            itemRowEntity.setQuantity(0);
        }
        return itemRowEntity;
    }
}
