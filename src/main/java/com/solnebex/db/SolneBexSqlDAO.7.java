package com.solnebex.db;

import android.database.Cursor;

import com.solnebex.App;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.BillOpenEntity;
import com.solnebex.entity.CardEntity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.GuestsAddressEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.SqlStore;
import com.solnebex.entity.UserEntity;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SolneBexSqlDAO extends SqlDAO {

    private Map<String, String> sqlStore;

    /**
     * Return the list of the sql statements in the sql_store table.
     *
     * @param dirty true for the dirty statements, false for the clean ones
     */
    public List<String> getSqlStoreContent(boolean dirty) {
        StringBuilder sql = new StringBuilder();
        if (dirty) {
            sql.append(" SELECT sql FROM sql_store ")
               .append(" WHERE dirty = 'Y'");
        }
        else {
            sql.append(" SELECT sql FROM sql_store ")
               .append(" WHERE dirty = 'N'");
        }

        Cursor cursor = db.rawQuery(sql.toString(), null);
        cursor.moveToFirst();
        List<String> sqls = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            sqls.add(cursor.getString(0));
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        return sqls;
    }

    private long getOrderItemIdForSelectedRow(int orderId, int itemId, Double itemPrice, String timestamp, String orderDeviceId) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT MIN(id) ")
                .append(" FROM order_items");
        sql.append(" WHERE order_id =").append(toSqlValue(orderId));
        sql.append(" AND quantity > 0 "); //getting only positive quantity
        sql.append(" AND item_id =").append(toSqlValue(itemId));
        // match by timestamp when it is known, otherwise by price
        if (Util.isSet(timestamp)) {
            sql.append(" AND timestamp =").append(toSqlValue(timestamp));
        }
        else {
            sql.append(" AND item_price =").append(toSqlValue(itemPrice));
        }
        sql.append(" AND order_device_id =").append(toSqlValue(orderDeviceId));

        return simpleLoadLong(sql.toString());
    }


    public int getBossUserId(String value) throws Exception{
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT id FROM ");
        sql.append("users");
        sql.append(" WHERE password = ");
        value = Util.createMD5(value);
        sql.append(toSqlValue(value));
        sql.append(" AND ");
        sql.append("right_id").append(" = ").append(UserEntity.USER_RIGHTS.BOSS.ordinal());

        return simpleLoadInt(sql.toString());
    }

    public void handleRegularGuestPay(BillEntity billEntity, GuestEntity guestEntity) throws Exception {
        StringBuilder sql = new StringBuilder();

        int maxId = getMaxId("guests_transactions", App.getDeviceId_2()) + 1;

        sql.append("INSERT INTO guests_transactions ");
        sql.append(" (id, device_id, bill_id, bill_device_id, guest_id, guest_device_id, user_id, created_at, amount)");
        sql.append(" VALUES (");
        sql.append(toSqlValue(maxId)).append(", ");
        sql.append(toSqlValue(App.getDeviceId_2())).append(", ");
        sql.append(toSqlValue(billEntity.getId())).append(", ");
        sql.append(toSqlValue(billEntity.getDeviceId())).append(", ");
        sql.append(toSqlValue(guestEntity.getId())).append(", ");
        sql.append(toSqlValue(guestEntity.getDeviceId())).append(", ");
        sql.append(toSqlValue(billEntity.getUserId())).append(", ");
        sql.append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis()))).append("");
        sql.append(", ");
        sql.append(toSqlValue(billEntity.getPaidAmount().doubleValue() * -1.0));
        sql.append(")");

        executeSql(sql);

        //add it for the sql store.
        sqlStore.put(sql.toString(), CreateTables.TABLES.GUESTS_TRANSACTIONS.name());
    }

    public GuestEntity getGuestByCardUID(String cardUId) throws Exception {
        String guestTable = "guests";
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append(guestFieldList())
                .append("  FROM ").append(guestTable)
                .append("  WHERE id = ")
                .append(" \t")
                .append("(SELECT guest_id ")
                .append(" \t")
                .append("FROM card_guest ")
                .append(" \t")
                .append("WHERE card_uid =")
                .append(toSqlValue(cardUId))
                .append(" )")
                .append("   AND  device_id = ")
                .append(" \t")
                .append("(SELECT guest_device_id ")
                .append(" \t")
                .append("FROM card_guest ")
                .append(" \t")
                .append("WHERE card_uid =")
                .append(toSqlValue(cardUId))
                .append(" )")
                .append("  ");
        Cursor cursor = db.rawQuery(sql.toString(), null);
        cursor.moveToFirst();
        GuestEntity guestEntity = null;
        while (!cursor.isAfterLast()) {
            guestEntity = new GuestEntity();
            guestEntity.setId(cursor.getInt(0));
            guestEntity.setDeviceId(cursor.getString(1));
            guestEntity.setName(cursor.getString(2));
            guestEntity.setEmail(cursor.getString(3));
            guestEntity.setPhone(cursor.getString(4));
            guestEntity.setDiscount(cursor.getInt(5));
            guestEntity.setRegular(cursor.getString(6));
            guestEntity.setCards(getGuestCards(guestEntity.getId(), guestEntity.getDeviceId()));
            guestEntity.setBalance(getGuestBalance(guestEntity.getId(), guestEntity.getDeviceId()));
            guestEntity.setGuestsAddressEntity(getGuestsAddress(guestEntity.getId(), guestEntity.getDeviceId()));
            cursor.moveToNext();
        }
        if (cursor != null){
            cursor.close();
        }
        return guestEntity;
    }

    public Double getGuestBalance(Integer guestId, String guestDeviceId) throws Exception {
        StringBuilder sql = new StringBuilder();
        String table = "guests_transactions";
        sql.append(" SELECT SUM(amount) ")
                .append("        FROM ").append(table).append(" ")
                .append(" WHERE guest_id = ").append(toSqlValue(guestId))
                .append(" ")
                .append(" AND guest_device_id = ").append(toSqlValue(guestDeviceId))
                .append(" ");

        return simpleLoadDouble(sql);
    }

    public List<CardEntity> getGuestCards(int guestId, String guestDeviceId){
        StringBuilder sql = new StringBuilder();
        String cardsTable = "cards";
        String guestCardTable = "card_guest";
        sql.append(" SELECT id, uid, type, valid_from, valid_until, last_used ")
                .append(" FROM  ")
                .append(cardsTable)
                .append("  WHERE uid ")
                .append(" IN (")
                .append("  SELECT card_uid ")
                .append(" FROM ")
                .append(guestCardTable)
                .append("  WHERE guest_id = ")
                .append(toSqlValue(guestId)).append(" AND guest_device_id = ")
                .append(" ").append(toSqlValue(guestDeviceId))
                .append(" )");

        Cursor cursor = db.rawQuery(sql.toString(), null);
        cursor.moveToFirst();
        List<CardEntity> cardEntityList = new ArrayList<>();
        while (!cursor.isAfterLast()){
            CardEntity cardEntity = new CardEntity();
            cardEntity.setId(cursor.getInt(0));
            cardEntity.setUId(cursor.getString(1));
            cardEntity.setType(cursor.getString(2));
            cardEntity.setValidFrom(cursor.getString(3));
            cardEntity.setValidUntil(cursor.getString(4));
            cardEntity.setLastUsed(cursor.getString(5));
            cardEntityList.add(cardEntity);
            cursor.moveToNext();
        }
        if (cursor != null){
            cursor.close();
        }
        return cardEntityList;
    }

    public GuestsAddressEntity getGuestsAddress(int id, String deviceId){
        StringBuilder sql = new StringBuilder();
        String table = "guests_address";
        sql.append(" SELECT id, device_id, zip, city, address, comment ")
            .append(" FROM  ")
            .append(table)
            .append(" ")
            .append(" WHERE guest_id = ")
            .append(toSqlValue(id))
            .append(" AND guest_device_id = ")
            .append(toSqlValue(deviceId));

        Cursor cursor = db.rawQuery(sql.toString(), null);
        cursor.moveToFirst();
        GuestsAddressEntity addressEntity = null;
        while (!cursor.isAfterLast()){
            addressEntity = new GuestsAddressEntity();
            addressEntity.setId(cursor.getInt(0));
            addressEntity.setDeviceId(cursor.getString(1));
            addressEntity.setZip(cursor.getString(2));
            addressEntity.setCity(cursor.getString(3));
            addressEntity.setAddress(cursor.getString(4));
            addressEntity.setComment(cursor.getString(5));
            cursor.moveToNext();
        }
        if (cursor != null){
            cursor.close();
        }
        return addressEntity;
    }

    public void saveCard(String cardUId) throws Exception{
        saveCard(cardUId, "");
    }
    public void reactivateCard(String cardUId, String expir) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" DELETE FROM ").append("cards").append(" WHERE ").append("uid")
                .append(" = ").append(toSqlValue(cardUId)).append("");
        executeSql(sql);
        insertSqlStore(new SqlStore(sql, CreateTables.TABLES.CARDS.name()));
        saveCard(cardUId, expir);
    }

    public void saveCard(String cardUId, String expir) throws Exception {
        StringBuilder sql = new StringBuilder();
        if (!Util.isSet(checkCardExist(cardUId))) {
            sql.setLength(0);
            sql.append("INSERT INTO ");
            sql.append("cards");
            sql.append(" (");
            sql.append("uid");
            sql.append(", ");
            sql.append("type");
            if (Util.isSet(expir)) {
                sql.append(" ,");
                sql.append("validity");
            }
            sql.append(")");
            sql.append(" VALUES (");
            sql.append(toSqlValue(cardUId));
            sql.append(", ");
            sql.append("'MIFARE_C1'");
            if (Util.isSet(expir)) {
                sql.append(" ,");
                sql.append(toSqlValue(expir)).append("");
            }
            sql.append(")");

            executeSql(sql);
            insertSqlStore(new SqlStore(sql, CreateTables.TABLES.CARDS.name()));
        }
    }

    /**
     * Return the uid of the card from the db with the value passed in
     * @param cardUId the value of the card to compare
     * @return the uid if the card exists
     */
    public String checkCardExist(String cardUId) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ")
            .append("uid")
            .append(" FROM ")
            .append("cards")
            .append(" WHERE ")
            .append("uid")
            .append(" = ")
            .append(toSqlValue(cardUId))
            .append("");

        return simpleLoadString(sql);
    }

    public void saveCardToGuest(GuestEntity guestEntity, String cardUId) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append("card_guest").
        append(" (card_uid, guest_id,guest_device_id) VALUES")
                .append(" (")
                .append(toSqlValue(cardUId))
                .append(", ")
                .append(toSqlValue(guestEntity.getId()))
                .append(", ")
                .append(toSqlValue(guestEntity.getDeviceId()))
                .append(")");

        executeSql(sql);
        insertSqlStore(new SqlStore(sql, CreateTables.TABLES.CARD_GUEST.name()));
    }

    public void resetCards() throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" DELETE FROM ").append("cards");
        executeSql(sql);
        sql.setLength(0);
        sql.append("DELETE FROM ").append("card_guest");
        executeSql(sql);

    }

    public void dbHeck() throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("update orders set finished_at = ");
        sql.append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
        sql.append(" where id = 1401 and device_id = '35857ad8f5bd1eac'");
        if (sql.length() > 0) {
            executeSql(sql);
            insertSqlStore(new SqlStore(sql, CreateTables.TABLES.ORDERS.name()));
        }

        sql.setLength(0);
        sql.append("update orders set finished_at = ");
        sql.append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
        sql.append(" where id = 1235 and device_id = '35857ad8f5bd1eac'");
        if (sql.length() > 0) {
            executeSql(sql);
            insertSqlStore(new SqlStore(sql, CreateTables.TABLES.ORDERS.name()));
        }

        sql.setLength(0);
        sql.append("update orders set finished_at = ");
        sql.append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
        sql.append(" where id = 1239 and device_id = '35857ad8f5bd1eac'");
        if (sql.length() > 0) {
            executeSql(sql);
            insertSqlStore(new SqlStore(sql, CreateTables.TABLES.ORDERS.name()));
        }

    }

    private void handleSqlStore() throws Exception {
        if (sqlStore != null) {
        for (Map.Entry<String, String> entry : sqlStore.entrySet()) {
            insertSqlStore(new SqlStore(entry.getKey(), entry.getValue()));
        }
        sqlStore = null;
    }
    }

    public void deleteReprintOrderItems(OrderEntity order) throws Exception {
        for (ItemRowEntity itemRowEntity : order.getOrderItems()) {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE order_items SET printed = 'D'");
            sql.append(" WHERE id = ");
            sql.append(toSqlValue(itemRowEntity.getId()));
            sql.append(" AND device_id = ");
            sql.append(toSqlValue(itemRowEntity.getDeviceId()));

            executeSql(sql);
            insertSqlStore(new SqlStore(sql, CreateTables.TABLES.ORDER_ITEMS.name()));
        }
    }

    public void deleteReprintBill(BillEntity billEntity) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE bills SET printed = 'D'");
        sql.append(" WHERE id = ");
        sql.append(toSqlValue(billEntity.getId()));
        sql.append(" AND device_id = ");
        sql.append(toSqlValue(billEntity.getDeviceId()));

        executeSql(sql);
        insertSqlStore(new SqlStore(sql, CreateTables.TABLES.BILLS.name()));
    }

    public List<OrderEntity> getReprintOrderItems() throws Exception {
        StringBuilder sql = new StringBuilder();
        List<OrderEntity> orders = new ArrayList<>();
        sql.append(" SELECT id, device_id, order_id, order_device_id, item_id, quantity, created_by, created_at, price, timestamp, comment ")
                .append(" FROM order_items ")
                .append(" WHERE printed IN ('E','P') ")
                .append(" ORDER BY created_at DESC")
                .append(" LIMIT 0, 20 ");

        Cursor cursor = db.rawQuery(sql.toString(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ItemRowEntity item = new ItemRowEntity();
            item.setId(cursor.getInt(0));
            item.setDeviceId(cursor.getString(1));
            item.setOrderId(cursor.getInt(2));
            item.setOrderDeviceId(cursor.getString(3));
            item.setItemId(cursor.getInt(4));
            item.setQuantity(cursor.getInt(5));
            item.setCreatedBy(cursor.getInt(6));
            item.setCreatedAt(cursor.getString(7));
            Double price = cursor.getDouble(8);
            item.setItemPrice(price);
            item.setTimestamp(cursor.getString(9));
            item.setComment(cursor.getString(10));
            item.setItem(getItem(item.getItemId(), price));
            OrderEntity order = getOrderEntityForReprint(item.getOrderId(), item.getOrderDeviceId());
            if (order != null){
                order.getOrderItems().add(item);
                orders.add(order);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return orders;
    }

    private OrderEntity getOrderEntityForReprint(int orderId, String orderDeviceId) throws Exception {

        StringBuilder sql = new StringBuilder();

        sql.append(" SELECT id, device_id, guest_id, guest_device_id, ")
                .append("desk_id, staff_id, fast_sell, finished_at, created_at, updated_at, deleted_at ")
                .append(" FROM ").append("orders")
                .append("  WHERE id =").append(toSqlValue(orderId)).append(" AND device_id = ")
                .append(toSqlValue(orderDeviceId));
        Cursor cursor = db.rawQuery(sql.toString(), null);
        cursor.moveToFirst();
        OrderEntity orderEntity = null;
        while (!cursor.isAfterLast()) {
            orderEntity = new OrderEntity();
            orderEntity.setId(cursor.getInt(0));
            orderEntity.setDeviceId(cursor.getString(1));
            orderEntity.setGuestId(cursor.getInt(2));
            orderEntity.setGuestDeviceId(cursor.getString(3));
            orderEntity.setDeskId(cursor.getInt(4));
            orderEntity.setStaffId(cursor.getInt(5));
            orderEntity.setFastSell(cursor.getInt(6));
            orderEntity.setFinishDate(cursor.getString(7));
            orderEntity.setCreatedAt(cursor.getString(8));
            orderEntity.setUpdatedAt(cursor.getString(9));
            orderEntity.setDeletedAt(cursor.getString(10));
            orderEntity.setOrderName(getBillNameForReprint(orderEntity.getId(), orderEntity.getDeviceId()));
            if (Util.isSet(orderEntity.getGuestId()) && Util.isSet(orderEntity.getGuestDeviceId())) {
                orderEntity.setGuest(getGuest(orderEntity.getGuestId(), orderEntity.getGuestDeviceId()));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return orderEntity;
    }

    public List<BillEntity> getReprintBills() throws Exception {
        StringBuilder sql = new StringBuilder();
        List<BillEntity> bills = new ArrayList<>();
        sql.append(" SELECT id, device_id, order_device_id, user_id, created_at, order_id, payment_type_id ")
                .append(" FROM bills ")
                .append(" WHERE printed IN ('E','P') ")
                .append(" ORDER BY created_at DESC")
                .append(" LIMIT 0, 20 ");

        Cursor cursor = db.rawQuery(sql.toString(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BillEntity billEntity = new BillEntity();
            billEntity.setId(cursor.getInt(0));
            billEntity.setDeviceId(cursor.getString(1));
            billEntity.setOrderDeviceId(cursor.getString(2));
            billEntity.setUserId(cursor.getInt(3));
            billEntity.setCreatedAt(cursor.getString(4));
            billEntity.setOrderId(cursor.getInt(5));
            billEntity.setPaymentTypeId(cursor.getInt(6));
            billEntity.setBillName(getBillNameForReprint(billEntity.getOrderId(), billEntity.getOrderDeviceId()));
            billEntity.setGuest(getGuestForBillReprint(billEntity.getOrderId(), billEntity.getOrderDeviceId()));
            BillOpenEntity billOpenEntity = new BillOpenEntity(billEntity.getId(), billEntity.getDeviceId());
            billOpenEntity.setOrderId(billEntity.getOrderId());
            billOpenEntity.setOrderDeviceId(billEntity.getOrderDeviceId());
            billEntity.setBillItems(getBillItems(billOpenEntity));
            OrderOpenEntity orderOpenEntity = new OrderOpenEntity();
            orderOpenEntity.setOrderId(billEntity.getOrderId());
            orderOpenEntity.setOrderDeviceId(billEntity.getOrderDeviceId());
            OrderEntity orderEntity = getOrderEntity(orderOpenEntity);
            if (orderEntity.getFastSell() != null && orderEntity.getFastSell() > 0) {
                billEntity.setOpenTypeId(FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal());
            }
            else if (orderEntity.getDeskId() != null && orderEntity.getDeskId() > 0) {
                billEntity.setOpenTypeId(FrameworkActivity.OPEN_TYPE.TABLE.ordinal());
            }
            else if (orderEntity.getStaffId() != null && orderEntity.getStaffId() > 0) {
                billEntity.setOpenTypeId(FrameworkActivity.OPEN_TYPE.STAFF_BILL.ordinal());
            }
            else if (orderEntity.getGuestId() != null && orderEntity.getGuestId() > 0) {
                GuestEntity guestEntity = getGuest(orderEntity.getGuestId(), orderEntity.getGuestDeviceId());
                if ("N".equals(guestEntity.getRegular())) {
                    billEntity.setOpenTypeId(FrameworkActivity.OPEN_TYPE.ASSIGN_TO_GUEST.ordinal());
                }
                else if ("Y".equals(guestEntity.getRegular())) {
                    billEntity.setOpenTypeId(FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal());
                }
                else if ("D".equals(guestEntity.getRegular())) {
                    billEntity.setOpenTypeId(FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal());
                }
                else {
                    billEntity.setOpenTypeId(FrameworkActivity.OPEN_TYPE.ASSIGN_TO_GUEST.ordinal());
                }
            }
            bills.add(billEntity);
            cursor.moveToNext();
        }
        cursor.close();
        return bills;
    }

}
