package com.solnebex.db;

import android.database.Cursor;

import com.solnebex.App;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.BillOpenEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OPERATION_TYPE;
import com.solnebex.entity.OrderItemsHistory;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;
import com.solnebex.util.Const;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SolneBexSqlDAO extends SqlDAO {

    private Map<String, String> sqlStore;

    public boolean deleteOrderItem(ItemRowEntity deleteItem) throws Exception {
        // Each transactional method starts a fresh sqlStore. Statements collected here reach
        // handleSqlStore only after the transaction is marked successful, and the finally block
        // clears the field, so a failed call leaves nothing queued.
        sqlStore = new LinkedHashMap<>();
        StringBuilder sql = new StringBuilder();
        boolean finished = false;
        try {
            db.beginTransaction();
            long timeMillis = System.currentTimeMillis();
            // One timestamp is used for both deleted_at and updated_at, so the two columns of this
            // row always match.
            sql.append("UPDATE order_items SET deleted_at = ").append(toSqlValue(Util.dateTimeFromEpoch(timeMillis)));
            sql.append(", updated_at = ").append(toSqlValue(Util.dateTimeFromEpoch(timeMillis)));
            sql.append(" WHERE id = ").append(toSqlValue(deleteItem.getId()));
            sql.append(" AND device_id = ").append(toSqlValue(deleteItem.getDeviceId()));
            // The deleted_at IS NULL guard makes a repeated delete leave the original deletion
            // time in place.
            sql.append(" AND deleted_at IS NULL");
            executeSql(sql);
            sqlStore.put(sql.toString(), CreateTables.TABLES.ORDER_ITEMS.name());

            // The history row and the stock return run inside the same transaction as the soft
            // delete, so they are rolled back together if a later step throws.
            saveOrderItemsHistory(new OrderItemsHistory(deleteItem.getId(), deleteItem.getDeviceId(), OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.D.toString()));
            insertStorage(deleteItem, OPERATION_TYPE.ELADAS_VISSZA);

            OrderOpenEntity orderOpenEntity = new OrderOpenEntity();
            orderOpenEntity.setOrderId(deleteItem.getOrderId());
            orderOpenEntity.setOrderDeviceId(deleteItem.getOrderDeviceId());

            // The order is rechecked after the item is removed. The returned flag tells the caller
            // whether finishOrder closed it.
            finished = finishOrder(getOrderEntity(orderOpenEntity));

            db.setTransactionSuccessful();
            handleSqlStore();
        } catch (Exception e) {
            // The ids go into the log before the exception is rethrown, so a failed delete can be
            // traced to its order and item.
            String orderId = String.valueOf(deleteItem.getOrderId());
            String orderDeviceId = deleteItem.getOrderDeviceId();
            String itemId = String.valueOf(deleteItem.getId());
            String itemDeviceId = deleteItem.getDeviceId();
            writeLog(Const.LOG_TYPES.EXCEPTION.toString(), "SolneBexSqlDAO - deleteOrderItem" +
                    "\norder.id: " + orderId +
                    "\norder.device_id: " + orderDeviceId +
                    "\norderItems.id: " + itemId +
                    "\norderItems.device_id: " + itemDeviceId,
                    App.getUser_2().getId().intValue());
            // The original exception is wrapped, and endTransaction in finally rolls back because
            // setTransactionSuccessful was not reached.
            throw new Exception(e);
        } finally {
            db.endTransaction();
            sqlStore = null;
        }
        return finished;
    }

    public void deleteFastSell(int fastSellOrderId, String fastSellDeviceId) throws Exception {
        deleteFastSell(fastSellOrderId, fastSellDeviceId, true);
    }

    /**
     * Marks the order finished and deleted, and queues matching soft deletes for its items and
     * bills. When isFastSell is true, a history row and a stock return are also written for each
     * of the order's items.
     */
    public void deleteFastSell(int fastSellOrderId, String fastSellDeviceId, boolean isFastSell) throws Exception {
        sqlStore = new LinkedHashMap<>();
        StringBuilder sql = new StringBuilder();
        try {
            db.beginTransaction();

            sql.append("UPDATE orders SET ");
            sql.append(" finished_at ").append(" = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis()))).append(", ");
            sql.append(" updated_at ").append(" = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis()))).append(", ");
            sql.append(" deleted_at ").append(" = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
            sql.append(" WHERE id = ").append(toSqlValue(fastSellOrderId));
            sql.append(" AND device_id = ").append(toSqlValue(fastSellDeviceId));
            // finished_at IS NULL limits this to orders that are still open, so an order that is
            // already finished is left unchanged.
            sql.append(" AND finished_at IS NULL");

            executeSql(sql);
            sqlStore.put(sql.toString(), CreateTables.TABLES.ORDERS.name());
            sql.setLength(0);

            sql.append("UPDATE order_items SET ");
            sql.append(" deleted_at ").append(" = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis()))).append(", ");
            sql.append(" updated_at ").append(" = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
            sql.append(" WHERE order_id = ").append(toSqlValue(fastSellOrderId));
            sql.append(" AND order_device_id = ").append(toSqlValue(fastSellDeviceId));
            sql.append(" AND deleted_at IS NULL");
            // This statement and the bills statement below are only added to sqlStore here. They
            // are not passed to executeSql.
            sqlStore.put(sql.toString(), CreateTables.TABLES.ORDER_ITEMS.name());
            sql.setLength(0);

            sql.append("UPDATE bills SET ");
            sql.append(" deleted_at ").append(" = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis()))).append(", ");
            sql.append(" updated_at ").append(" = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
            sql.append(" WHERE order_id = ").append(toSqlValue(fastSellOrderId));
            sql.append(" AND order_device_id = ").append(toSqlValue(fastSellDeviceId));
            sql.append(" AND deleted_at IS NULL");
            // Bills are matched by their order, not by bill id, so every bill still live on this
            // order is covered.
            sqlStore.put(sql.toString(), CreateTables.TABLES.BILLS.name());

            if (isFastSell) {
                OrderOpenEntity fastSellEntity = new OrderOpenEntity();
                fastSellEntity.setOrderId(fastSellOrderId);
                fastSellEntity.setOrderDeviceId(fastSellDeviceId);
                // Items are read inside the same transaction after the order update, so the
                // history and stock rows refer to the rows as they stand at this point.
                List<ItemRowEntity> orderItems = getOrderItems(fastSellEntity, true);
                for (ItemRowEntity orderItemRow : orderItems) {
                    saveOrderItemsHistory(new OrderItemsHistory(orderItemRow.getId(), orderItemRow.getDeviceId(), OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.D.toString()));
                    insertStorage(orderItemRow, OPERATION_TYPE.ELADAS_VISSZA);
                }
            }

            db.setTransactionSuccessful();
            handleSqlStore();
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            db.endTransaction();
            sqlStore = null;
        }
    }

    private Double getOrderAmount(Integer orderId, String orderDeviceId) throws Exception {
        StringBuilder sqlBuilder = new StringBuilder(" SELECT sum(price) FROM order_items ");
        sqlBuilder.append(" WHERE order_id = ").append(toSqlValue(orderId));
        sqlBuilder.append(" AND order_device_id = ").append(toSqlValue(orderDeviceId));
        sqlBuilder.append(" AND deleted_at IS NULL ");
        // Only items that are live and not yet on a bill are summed. SQL SUM returns NULL when no
        // row matches.
        sqlBuilder.append(" AND bill_id IS NULL");
        return simpleLoadDouble(sqlBuilder.toString());
    }

    private int getMaxOrderId(String deviceId) throws Exception {
        StringBuilder sqlBuilder = new StringBuilder(" SELECT MAX(id) FROM orders");
        sqlBuilder.append(" WHERE device_id = ").append(toSqlValue(deviceId));
        return simpleLoadInt(sqlBuilder);
    }

    private int getMaxBillId(String deviceId) throws Exception {
        return getMaxId("bills", deviceId);
    }

    /**
     * Returns the highest id this device has used in the given table, or 0 when the device has no
     * rows there yet. The table name is appended as given.
     */
    public int getMaxId(String tableName, String deviceId) throws Exception {
        StringBuilder sqlBuilder = new StringBuilder(" SELECT MAX(id) FROM ");
        sqlBuilder.append(tableName);
        sqlBuilder.append(" WHERE device_id = ").append(toSqlValue(deviceId));
        int maxId = simpleLoadInt(sqlBuilder);
        if (Util.isSet(maxId)) {
            return maxId;
        }
        return 0;
    }


    /**
     * Writes to sqlStore, so the caller must have set it up first, as the transactional methods
     * above do.
     */
    public void updateBill(BillEntity billEntity) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE bills SET paid_amount = ").append(toSqlValue(billEntity.getPaidAmount()));
        sql.append(" , updated_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
        sql.append(" , payment_type_id = ").append(toSqlValue(billEntity.getPaymentTypeId()));
        sql.append(" , togo = ").append(toSqlValue(billEntity.getTogo()));

        sql.append(" WHERE id = ").append(toSqlValue(billEntity.getId()));
        sql.append(" AND device_id = ").append(toSqlValue(billEntity.getDeviceId()));
        executeSql(sql);
        // The statement is queued after it runs, so the same change can be handled again by
        // handleSqlStore.
        sqlStore.put(sql.toString(), CreateTables.TABLES.BILLS.name());
        updateBillItems(billEntity.getBillItems());
    }

    private void updateBillItems(List<ItemRowEntity> billItems) throws Exception {
        StringBuilder sql = new StringBuilder();
        for (ItemRowEntity billItem : billItems) {
            // Only positive discounts are written to the row and logged to history. Zero or unset
            // discounts leave the row as it is.
            if (Util.isSet(billItem.getDiscount()) && billItem.getDiscount() > 0) {
                sql.setLength(0);

                sql.append("UPDATE order_items SET");
                sql.append("   discount = ").append(toSqlValue(billItem.getDiscount()));
                sql.append(" , updated_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
                // The item id is appended here without toSqlValue, unlike the other values in
                // these statements.
                sql.append(" WHERE id = ").append(billItem.getId());
                sql.append(" AND device_id = ").append(toSqlValue(billItem.getDeviceId()));
                executeSql(sql);
                sqlStore.put(sql.toString(), CreateTables.TABLES.ORDER_ITEMS.name());

                saveOrderItemsHistory(new OrderItemsHistory(billItem.getId(), billItem.getDeviceId(), OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.DI.toString()));
            }
        }
    }

    /**
     * A bill without an id is given the next id for this device and inserted. A bill that already
     * has an id skips the insert, and in both cases its items are then attached.
     */
    public BillEntity saveBill(BillEntity billEntity) throws Exception {
        StringBuilder sqlBuilder = new StringBuilder();

        if (!Util.isSet(billEntity.getId())) {
            int billId;
            int maxBillId = getMaxBillId(App.getDeviceId_2());
            // The first bill on a device gets id 1. Otherwise the id is the device's highest id
            // plus one, e.g. 41 becomes 42. Ids are unique per device_id, not across the whole
            // table.
            if (Util.isSet(maxBillId)) {
                billId = maxBillId + 1;
            } else {
                billId = 1;
            }

            billEntity.setId(billId);
            billEntity.setDeviceId(App.getDeviceId_2());
            billEntity.setCreatedAt(Util.dateTimeFromEpoch(System.currentTimeMillis()));

            sqlBuilder.append("INSERT INTO bills ");
            sqlBuilder.append(" (id, device_id, order_id, order_device_id, user_id, payment_type_id, paid_amount,");
            sqlBuilder.append(" billings, printed, togo, created_at) VALUES");
            sqlBuilder.append(" (").append(toSqlValue(billEntity.getId()));
            sqlBuilder.append(", ").append(toSqlValue(billEntity.getDeviceId()));

            sqlBuilder.append(", ").append(toSqlValue(billEntity.getOrderId()));
            sqlBuilder.append(", ").append(toSqlValue(billEntity.getOrderDeviceId()));

            sqlBuilder.append(", ").append(toSqlValue(billEntity.getUserId()));

            sqlBuilder.append(", ").append(toSqlValue(billEntity.getPaymentTypeId()));
            sqlBuilder.append(", ").append(toSqlValue(billEntity.getPaidAmount()));

            sqlBuilder.append(", ").append(toSqlValue(billEntity.getBillings()));
            sqlBuilder.append(", ").append(toSqlValue(billEntity.getPrinted()));
            sqlBuilder.append(", ").append(toSqlValue(billEntity.getTogo()));
            sqlBuilder.append(", ").append(toSqlValue(billEntity.getCreatedAt()));
            sqlBuilder.append(" )");

            executeSql(sqlBuilder.toString());
            sqlStore.put(sqlBuilder.toString(), CreateTables.TABLES.BILLS.name());
        }
        saveBillItems(billEntity);
        return billEntity;
    }

    public void saveBillItems(BillEntity billEntity) throws Exception {
        StringBuilder sql = new StringBuilder();
        for (ItemRowEntity billItem : billEntity.getBillItems()) {
            // Auto service charge items and items that already carry a bill device id are skipped,
            // so no item is moved from one bill to another.
            if (App.getAutoServiceChargeItemIdList().contains(billItem.getItem().getId()) || Util.isSet(billItem.getBillDeviceId())) {
                continue;
            }
            sql.setLength(0);
            sql.append("UPDATE order_items SET ");
            sql.append("  bill_id = ").append(toSqlValue(billEntity.getId()));
            sql.append(" ,bill_device_id = ").append(toSqlValue(billEntity.getDeviceId()));
            if (Util.isSet(billItem.getDiscount()) && billItem.getDiscount() > 0) {
                sql.append(" ,discount = ").append(toSqlValue(billItem.getDiscount()));
            }
            sql.append(" ,updated_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
            sql.append(" WHERE id = ").append(toSqlValue(billItem.getId()));
            sql.append(" AND device_id = ").append(toSqlValue(billItem.getDeviceId()));
            // bill_id IS NULL keeps an item that is already billed from being reassigned, even if
            // it passes the check above.
            sql.append(" AND bill_id IS NULL");
            executeSql(sql.toString());
            sqlStore.put(sql.toString(), CreateTables.TABLES.ORDER_ITEMS.name());

            // A discounted item gets a DI history row before its B row, so the discount is
            // recorded ahead of the billing.
            if (Util.isSet(billItem.getDiscount()) && billItem.getDiscount() > 0) {
                saveOrderItemsHistory(new OrderItemsHistory(billItem.getId(), billItem.getDeviceId(), OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.DI.toString()));
            }
            saveOrderItemsHistory(new OrderItemsHistory(billItem.getId(), billItem.getDeviceId(), OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.B.toString()));
        }
    }

    /**
     * Returns the unpaid bills of an order, with a blank BillEntity first. When a BillOpenEntity
     * carries both a bill id and a bill device id, the query is narrowed to that one bill.
     */
    public List<BillEntity> getBillEntities(OrderOpenEntity orderOpenEntity) throws Exception {
        List<BillEntity> billEntityList = new ArrayList<>();
        // the first entry is an empty placeholder bill
        billEntityList.add(new BillEntity());
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT id, device_id, order_id, order_device_id, user_id, payment_type_id, ");
        sql.append("       paid_amount, billings, printed, created_at, updated_at, deleted_at, togo ");
        sql.append(" FROM bills ");
        sql.append(" WHERE order_id = ").append(toSqlValue(orderOpenEntity.getOrderId()));
        sql.append(" AND order_device_id = ").append(toSqlValue(orderOpenEntity.getOrderDeviceId()));
        // Only bills with no paid amount are loaded, so settled bills never appear in this list.
        sql.append(" AND paid_amount IS NULL ");
        if (orderOpenEntity instanceof BillOpenEntity) {

            BillOpenEntity billOpenEntity = (BillOpenEntity) orderOpenEntity;
            if (Util.isSet(billOpenEntity.getBillId()) && Util.isSet(billOpenEntity.getBillDeviceId())) {
                sql.append(" AND id = ").append(toSqlValue(billOpenEntity.getBillId()));
                sql.append(" AND device_id = ").append(toSqlValue(billOpenEntity.getBillDeviceId()));
            }
        }
        Cursor cursor = db.rawQuery(sql.toString(), null);
        cursor.moveToFirst();
        // The cursor is positioned with moveToFirst and read until isAfterLast, so an empty result
        // skips the loop and leaves only the placeholder entry.
        while (!cursor.isAfterLast()) {
            BillEntity billEntity = new BillEntity();
            billEntity.setId(cursor.getInt(0));
            billEntity.setDeviceId(cursor.getString(1));
            billEntity.setOrderId(cursor.getInt(2));
            billEntity.setOrderDeviceId(cursor.getString(3));
            billEntity.setUserId(cursor.getInt(4));
            billEntity.setPaymentTypeId(cursor.getInt(5));
            billEntity.setPaidAmount(cursor.getDouble(6));
            billEntity.setBillings(cursor.getString(7));
            billEntity.setPrinted(cursor.getString(8));
            billEntity.setCreatedAt(cursor.getString(9));
            billEntity.setUpdatedAt(cursor.getString(10));
            billEntity.setDeletedAt(cursor.getString(11));
            billEntity.setTogo(cursor.getString(12));
            // Every row rebinds orderOpenEntity to a BillOpenEntity for its own bill id and device
            // id, so getBillItems below loads only the items billed to that row.
            if (orderOpenEntity instanceof OrderOpenEntity) {
                BillOpenEntity billOpenEntity = new BillOpenEntity(billEntity.getId(), billEntity.getDeviceId());
                billOpenEntity.setOrderId(billEntity.getOrderId());
                billOpenEntity.setOrderDeviceId(billEntity.getOrderDeviceId());
                orderOpenEntity = billOpenEntity;
            }
            billEntity.setBillItems(getBillItems(orderOpenEntity));
            // The open type is taken from the order selected in App, not from the bill row.
            billEntity.setOpenTypeId(App.getSelectedOrder().getOpenType());
            billEntityList.add(billEntity);
            cursor.moveToNext();
        }
        cursor.close();

        // When only the placeholder is left, no open bill matched, and the caller gets an empty
        // list instead of a list holding one blank bill.
        if (billEntityList.size() == 1) {
            billEntityList = new ArrayList<>();
        }
        return billEntityList;
    }

    private List<ItemRowEntity> getBillItems(OrderOpenEntity orderOpenEntity) throws Exception {
        List<ItemRowEntity> billItemsList = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT id, device_id, bill_id, bill_device_id, order_id, order_device_id, item_id, quantity, price, ");
        sql.append("       discount, created_by, timestamp, comment, created_at, updated_at, deleted_at ");
        sql.append(" FROM order_items ");
        // WHERE 1=1 lets every later condition start with AND, whether or not the bill filter is
        // added.
        sql.append(" WHERE 1=1 ");

        if (orderOpenEntity instanceof BillOpenEntity) {

            BillOpenEntity billOpenEntity = (BillOpenEntity) orderOpenEntity;
            // The bill filter is applied only when both parts of the bill key are set. Otherwise
            // all live items of the order are returned, billed or not.
            if (Util.isSet(billOpenEntity.getBillId()) && Util.isSet(billOpenEntity.getBillDeviceId())) {
                sql.append(" AND bill_id = ").append(toSqlValue(billOpenEntity.getBillId()));
                sql.append(" AND bill_device_id = ").append(toSqlValue(billOpenEntity.getBillDeviceId()));
            }
        }

        sql.append(" AND order_id = ").append(toSqlValue(orderOpenEntity.getOrderId()));
        sql.append(" AND order_device_id = ").append(toSqlValue(orderOpenEntity.getOrderDeviceId()));
        sql.append(" AND deleted_at IS NULL");

        Cursor cursor = db.rawQuery(sql.toString(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ItemRowEntity orderItemEntity = new ItemRowEntity();
            orderItemEntity.setId(cursor.getInt(0));
            orderItemEntity.setDeviceId(cursor.getString(1));
            orderItemEntity.setBillId(cursor.getInt(2));
            orderItemEntity.setBillDeviceId(cursor.getString(3));
            orderItemEntity.setOrderId(cursor.getInt(4));
            orderItemEntity.setOrderDeviceId(cursor.getString(5));
            orderItemEntity.setItemId(cursor.getInt(6));
            orderItemEntity.setQuantity(cursor.getInt(7));
            Double price = cursor.getDouble(8);

            // The free price always keeps the stored value, while the item price may be turned
            // into a unit price below.
            orderItemEntity.setFreePrice(price);
            orderItemEntity.setItemPrice(price);

            orderItemEntity.setDiscount(cursor.getInt(9));
            orderItemEntity.setCreatedBy(cursor.getInt(10));
            orderItemEntity.setTimestamp(cursor.getString(11));
            orderItemEntity.setComment(cursor.getString(12));
            orderItemEntity.setCreatedAt(cursor.getString(13));
            orderItemEntity.setUpdatedAt(cursor.getString(14));
            orderItemEntity.setDeletedAt(cursor.getString(15));

            orderItemEntity.setItem(getItem(orderItemEntity.getItemId(), price));
            orderItemEntity.setDiscountable(isCategoryDiscountable(orderItemEntity.getItem().getCategoryId()));

            orderItemEntity.setServiceChargeYn(isCategoryServiceChargeYn(orderItemEntity.getItem().getCategoryId()));

            // weighed items: the stored price is the total, the unit price is derived from the quantity
            if (orderItemEntity.getItem() != null && orderItemEntity.getItem().getQuantityId().intValue() == QUANTITY_TYPE_ENUM.MERLEGES.getId()) {
                if (orderItemEntity.getQuantity() > 0) {
                    price = price / orderItemEntity.getQuantity();
                }
                orderItemEntity.setItemPrice(price);
            }

            billItemsList.add(orderItemEntity);
            cursor.moveToNext();
        }
        cursor.close();
        return billItemsList;
    }

    /**
     * Gives the id of the newest bill this device created for the order, since the query sorts by
     * id in descending order and the first row is used.
     */
    public Integer getLastBillingsOpenEntity(OrderOpenEntity orderOpenEntity) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT id FROM bills ");
        sql.append(" WHERE order_id = " + toSqlValue(orderOpenEntity.getOrderId()));
        sql.append(" AND order_device_id = " + toSqlValue(orderOpenEntity.getOrderDeviceId()));
        sql.append(" AND device_id = " + toSqlValue(App.getDeviceId_2()));
        sql.append(" ORDER BY id DESC");
        return simpleLoadInt(sql);
    }

}
