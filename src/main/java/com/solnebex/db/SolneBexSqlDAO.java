package com.solnebex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.solnebex.App;
import com.solnebex.entity.DeskEntity;
import com.solnebex.entity.DeskPositionEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OPERATION_TYPE;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.OrderItemsHistory;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;
import com.solnebex.entity.SqlStore;
import com.solnebex.util.Const;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * SQLite data access for the waiter tablet: opening the database, transaction handling,
 * and reading and writing desks, orders, order items and the money still open on them.
 */
public class SolneBexSqlDAO extends SqlDAO {
    private static final String TAG = SolneBexSqlDAO.class.getName();

    private Map<String, String> sqlStore;
    private SolneBexDBHelper dbhelper = SolneBexDBHelper.getInstance(App.getContext());

    public SolneBexSqlDAO() {
        open();
    }

    /**
     * A DB megnyitasa; ha irasra nem nyithato meg, olvasasra nyitja meg
     *
     * @throws SQLiteException - if the database cannot be opened for reading either
     */
    private void open() throws SQLiteException {
        try {
            // If the writable database cannot be opened the failure is logged and a read-only
            // handle is used, so later writes through this DAO can fail.
            db = dbhelper.getWritableDatabase();
        } catch (SQLiteException e) {
            App.crashlyticsLog(TAG, "open", e);
            db = dbhelper.getReadableDatabase();
        }
    }

    public void close() {
        this.db.close();
    }

    /**
     * Drops every table and recreates it
     */
    public void resetDb() {
        // Each table is dropped and then recreated from its enum constant's toString, which holds
        // the CREATE statement; all existing data is lost.
        for (CreateTables.TABLES table : CreateTables.TABLES.values()) {
            this.db.execSQL("drop table if exists " + table.name());
            this.db.execSQL(table.toString());
        }
    }

    /**
     * SQL tranzakcio inditas
     */
    public void beginTransaction() {
        // LinkedHashMap keeps statements in the order they ran, and because the SQL text is the
        // key, an identical statement is stored only once.
        this.sqlStore = new LinkedHashMap();
        this.db.beginTransaction();
    }

    /**
     * SQL tranzakcio sikeresnek jelolese, majd a sqlStore feldolgozasa
     */
    public void setTransactionSuccessful() throws Exception {
        // handleSqlStore runs after the transaction is marked successful but before
        // endTransaction, so its writes land inside the same transaction.
        this.db.setTransactionSuccessful();
        handleSqlStore();
    }

    /**
     * SQL tranzakcio lezaras es a sqlStore torlese
     */
    public void endTransaction() {
        this.db.endTransaction();
        // Clearing sqlStore here means methods that call sqlStore.put, such as finishOrder, need
        // beginTransaction to have been called first.
        this.sqlStore = null;
    }

    //*********************************************
    //                  GETs
    //*********************************************

    /**
     * Load visible desks; the money on them is set to 0
     *
     * @return asztalok egy listaban
     */
    public List<DeskEntity> getDesks() throws Exception {
        StringBuilder query = new StringBuilder();
        query.append("SELECT id, pos_x, pos_y, name, visible FROM desks WHERE visible = 'Y' ");
        query.append("         AND (deleted_at IS NULL OR deleted_at IS NOT NULL  ");
        // AND binds tighter than OR here, so this keeps every row whose deleted_at is NULL, plus
        // deleted desks that still have an order with finished_at NULL.
        query.append("         AND id IN (SELECT desk_id FROM orders WHERE finished_at IS NULL))");

        Cursor cursor = this.db.rawQuery(query.toString(), null);
        DeskEntity deskEntity;
        List<DeskEntity> desks = new LinkedList();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            deskEntity = new DeskEntity();
            deskEntity.setId(cursor.getInt(0));
            // A stored desk position overrides the pos_x and pos_y columns, one coordinate at a
            // time, whenever that coordinate is set.
            DeskPositionEntity deskPositionEntity = getDeskPosition(deskEntity.getId());
            if (Util.isSet(deskPositionEntity.getPosX())) {
                deskEntity.setPosX(deskPositionEntity.getPosX());
            } else {
                deskEntity.setPosX(cursor.getInt(1));
            }
            if (Util.isSet(deskPositionEntity.getPosY())) {
                deskEntity.setPosY(deskPositionEntity.getPosY());
            } else {
                deskEntity.setPosY(cursor.getInt(2));
            }
            deskEntity.setName(cursor.getString(3));
            deskEntity.setVisible(cursor.getString(4));

            // Money is always reset to 0 here; getMoneyOnDesk supplies the actual amounts.
            deskEntity.setMoneyOn(0.0);
            desks.add(deskEntity);
            cursor.moveToNext();
        }
        cursor.close();

        return desks;
    }

    /**
     * Megnyitott orderek osszegenek lekerese
     * A visszaadott map kulcsa: ertek@guest_device_id (guest_id eseten), kulonben ertek@server
     *
     * @param paramOnDB az orders tabla oszlopa, amely szerint csoportositunk
     */
    private Map<String, List<Double>> getMoneyOn(String paramOnDB) throws Exception {
        Map<String, List<Double>> map = new HashMap<String, List<Double>>();

        String key;

        StringBuilder query = new StringBuilder();
        query.append(" SELECT ");
        query.append(paramOnDB);
        query.append(" ");
        if (paramOnDB.equals("guest_id")) {
            query.append(", guest_device_id  ");
        } else {
            query.append(", 'server'");
        }
        query.append(", id, device_id FROM orders ").append(" WHERE ").append(paramOnDB).append(" IS NOT NULL AND finished_at IS NULL");

        final Cursor cursor = this.db.rawQuery(query.toString(), null);
        Double h;
        List<Double> helper;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            // The key is the grouping value, "@" and either guest_device_id or the literal
            // 'server' column, e.g. guest 5 on device "A" gives "5@A" and desk 12 gives
            // "12@server".
            key = cursor.getInt(0) + "@" + cursor.getString(1);

            h = getOrderAmount(cursor.getInt(2), cursor.getString(3));

            // Several open orders can share one key, so each order's amount is appended to that
            // key's list instead of being summed.
            helper = map.get(key);
            if (helper == null) {
                helper = new ArrayList();
            }
            helper.add(h);
            map.put(key, helper);

            cursor.moveToNext();
        }
        cursor.close();

        return map;
    }

    /**
     * Asztalokon levo aktualis egyenleg lekerese
     *
     * @return asztal es adott asztalon levo egyenleg
     */
    public Map<String, List<DeskEntity>> getMoneyOnDesk() throws Exception {
        Map<String, List<DeskEntity>> map = new HashMap<String, List<DeskEntity>>();

        StringBuilder query = new StringBuilder();
        query.append("SELECT id, device_id, desk_id FROM orders WHERE desk_id IS NOT NULL AND finished_at IS NULL");

        DeskEntity deskEntity;
        List<DeskEntity> helper;
        Double h;

        Cursor cursor = this.db.rawQuery(query.toString(), null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            h = getOrderAmount(cursor.getInt(0), cursor.getString(1));
            deskEntity = getDesk(cursor.getInt(2));
            // Orders whose desk cannot be loaded are skipped, so they add nothing to the result.
            if (deskEntity != null) {
                deskEntity.setMoneyOn(h);
                // Keyed by desk_id as text, and every open order on a desk adds its own DeskEntity
                // with that order's amount.
                String key = cursor.getString(2);

                helper = map.get(key);
                if (helper == null) {
                    helper = new ArrayList();
                }
                helper.add(deskEntity);
                map.put(key, helper);
            }

            cursor.moveToNext();
        }
        cursor.close();

        return map;
    }

    /**
     * Egy rendeles osszetetelenek visszaadasa
     */
    public OrderEntity getOrderEntity(OrderOpenEntity orderOpenEntity) throws Exception {
        OrderEntity orderEntity = new OrderEntity();

        String id = toSqlValue(orderOpenEntity.getOrderId());
        String deviceId = toSqlValue(orderOpenEntity.getOrderDeviceId());

        StringBuilder query = new StringBuilder();
        query.append(" SELECT id, device_id, guest_id, guest_device_id, desk_id, staff_id, fast_sell, finished_at, created_at, updated_at, deleted_at ");
        query.append(" FROM orders ");
        query.append(" WHERE id = ").append(id).append(" AND device_id = ").append(deviceId);
        Cursor cursor = db.rawQuery(query.toString(), null);
        cursor.moveToFirst();
        // When no order matches, the returned entity keeps its defaults but still gets the item
        // list of the given ids.
        while (!cursor.isAfterLast()) {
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
            cursor.moveToNext();
        }
        cursor.close();

        orderEntity.setOrderItems(getOrderItems(orderOpenEntity));

        return orderEntity;
    }

    /**
     * Rendeles szamlazatlan teteleinek visszaadasa
     */
    private List<ItemRowEntity> getOrderItems(OrderOpenEntity orderOpenEntity) throws Exception {
        return getOrderItems(orderOpenEntity, false);
    }

    /**
     * Rendeles nem torolt teteleinek visszaadasa
     *
     * @param deletedAtIsNull ha hamis, csak a szamlazatlan (bill_id IS NULL) tetelek
     */
    private List<ItemRowEntity> getOrderItems(OrderOpenEntity orderOpenEntity, boolean deletedAtIsNull) throws Exception {
        List<ItemRowEntity> itemRowEntities = new ArrayList<>();
        ItemRowEntity itemRowEntity;
        Double freePrice;

        StringBuilder query = new StringBuilder();
        query.append(" SELECT id, device_id, order_id, order_device_id, bill_id, bill_device_id, item_id, quantity, price, ");
        query.append(" discount, timestamp, comment, printed, created_by, created_at, updated_at, deleted_at ");
        query.append(" FROM order_items ");
        query.append(" WHERE order_id = ").append(toSqlValue(orderOpenEntity.getOrderId()));
        query.append(" AND order_device_id = ").append(toSqlValue(orderOpenEntity.getOrderDeviceId()));
        query.append(" AND deleted_at IS NULL");
        // With false only rows not yet on a bill are returned; with true billed rows are included
        // too, and deleted rows are always excluded.
        if (!deletedAtIsNull) {
            query.append(" AND bill_id IS NULL");
        }

        Cursor cursor = this.db.rawQuery(query.toString(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            itemRowEntity = new ItemRowEntity();
            itemRowEntity.setId(cursor.getInt(0));
            itemRowEntity.setDeviceId(cursor.getString(1));
            itemRowEntity.setOrderId(cursor.getInt(2));
            itemRowEntity.setOrderDeviceId(cursor.getString(3));
            itemRowEntity.setBillId(cursor.getInt(4));
            itemRowEntity.setBillDeviceId(cursor.getString(5));
            itemRowEntity.setItemId(cursor.getInt(6));
            itemRowEntity.setQuantity(cursor.getInt(7));
            freePrice = cursor.getDouble(8);
            itemRowEntity.setFreePrice(freePrice);
            // Item price starts equal to the stored price and is only replaced below for MERLEGES
            // items.
            itemRowEntity.setItemPrice(freePrice);
            itemRowEntity.setDiscount(cursor.getInt(9));
            itemRowEntity.setTimestamp(cursor.getString(10));
            itemRowEntity.setComment(cursor.getString(11));
            itemRowEntity.setPrinted(cursor.getString(12));
            itemRowEntity.setCreatedBy(cursor.getInt(13));
            itemRowEntity.setCreatedAt(cursor.getString(14));
            itemRowEntity.setUpdatedAt(cursor.getString(15));
            itemRowEntity.setDeletedAt(cursor.getString(16));

            itemRowEntity.setItem(getItem(itemRowEntity.getItemId(), freePrice));
            // For MERLEGES items the stored price is the line total, so the unit price is that
            // total divided by the quantity, e.g. 1200 / 3 gives 400; a quantity of 0 or less
            // keeps the total to avoid dividing by zero.
            if (itemRowEntity.getItem() != null && (itemRowEntity.getItem().getQuantityId().intValue() == QUANTITY_TYPE_ENUM.MERLEGES.getId())) {
                freePrice = itemRowEntity.getQuantity().intValue() > 0 ? freePrice / itemRowEntity.getQuantity().intValue() : freePrice;
                itemRowEntity.setItemPrice(freePrice);
            }

            if (itemRowEntity.getItem() != null && itemRowEntity.getItem().getCategoryId() != null) {
                itemRowEntity.setDiscountable(isCategoryDiscountable(itemRowEntity.getItem().getCategoryId()));
                itemRowEntity.setServiceChargeYn(isCategoryServiceChargeYn(itemRowEntity.getItem().getCategoryId()));
            } else {
                // Items with no loaded item or no category are treated as discountable, and their
                // service charge flag is left unset.
                itemRowEntity.setDiscountable(true);
            }

            itemRowEntities.add(itemRowEntity);
            cursor.moveToNext();
        }
        cursor.close();

        return itemRowEntities;
    }

    //*********************************************
    //                 INSERTs
    //*********************************************

    /**
     * New order store
     */
    public void saveOrder(OrderEntity orderEntity) throws Exception {
        // saveOrder manages its own transaction and sqlStore and must not be called between
        // beginTransaction and endTransaction.
        this.sqlStore = new LinkedHashMap();
        StringBuilder query = new StringBuilder();

        try {
            db.beginTransaction();
            if (!Util.isSet(orderEntity.getId())) {
                // New order ids are the highest id for this device plus one, or 1 when the device
                // has none, so ids are unique per device rather than globally.
                int id = getMaxOrderId(App.getDeviceId());
                orderEntity.setId(Util.isSet(id) ? ++id : 1);
                orderEntity.setDeviceId(App.getDeviceId());
                orderEntity.setCreatedAt(Util.dateTimeFromEpoch(System.currentTimeMillis()));

                String field = "";
                String value = "";
                // Only one owner column is written, with guest first, then desk, then staff, then
                // fast sell.
                if (Util.isSet(orderEntity.getGuestId()) && Util.isSet(orderEntity.getGuestDeviceId())) {
                    field = "guest_id, guest_device_id";
                    value = toSqlValue(orderEntity.getGuestId()) + ", " + toSqlValue(orderEntity.getGuestDeviceId());
                } else if (Util.isSet(orderEntity.getDeskId())) {
                    field = " desk_id";
                    value = value + toSqlValue(orderEntity.getDeskId());
                } else if (Util.isSet(orderEntity.getStaffId())) {
                    field = " staff_id";
                    value = value + toSqlValue(orderEntity.getStaffId());
                } else if (Util.isSet(orderEntity.getFastSell())) {
                    field = " fast_sell";
                    value = "1";
                }

                query.append("INSERT INTO orders ");
                query.append(" (id, device_id, created_at, ");
                query.append(field).append(" ) VALUES ");
                query.append(" (");
                query.append(toSqlValue(orderEntity.getId()));
                query.append(", ").append(toSqlValue(orderEntity.getDeviceId()));
                query.append(", ").append(toSqlValue(orderEntity.getCreatedAt()));
                query.append(", ").append(value).append(" )");

                executeSql(query.toString());
                // Each executed statement is also recorded with its table name for handleSqlStore.
                this.sqlStore.put(query.toString(), CreateTables.TABLES.ORDERS.name());
            }

            saveOrderItems(orderEntity);

            db.setTransactionSuccessful();
            handleSqlStore();
        } catch (Exception e) {
            String errorDetail = "SolneBexSqlDAO - saveOrder\n" + query.toString();
            writeLog(Const.LOG_TYPES.EXCEPTION.toString(), errorDetail, App.getUser().getId().intValue());
            // The query text and the user id are logged before rethrowing, and the finally block
            // always ends the transaction and drops sqlStore.
            throw new Exception(e);
        } finally {
            db.endTransaction();
            this.sqlStore = null;
        }
    }

    /**
     * Inserts the order's items that have no id yet
     */
    public void saveOrderItems(OrderEntity orderEntity) throws Exception {
        int id;
        StringBuilder query = new StringBuilder();
        for (ItemRowEntity itemRowEntity : orderEntity.getOrderItems()) {
            query.setLength(0);
            // Items that already have an id are treated as saved and are skipped.
            if (!Util.isSet(itemRowEntity.getId())) {
                // Item ids follow the same per-device max plus one rule as orders.
                query.append(" SELECT MAX(id) FROM order_items WHERE device_id = ");
                query.append(toSqlValue(App.getDeviceId())).append("  ");

                id = simpleLoadInt(query);
                itemRowEntity.setId(Util.isSet(id) ? ++id : 1);
                itemRowEntity.setOrderId(orderEntity.getId());
                itemRowEntity.setOrderDeviceId(orderEntity.getDeviceId());
                if (!Util.isSet(itemRowEntity.getCreatedBy())) {
                    itemRowEntity.setCreatedBy(App.getUser().getId());
                }

                query.setLength(0);
                query.append("INSERT INTO order_items ");
                query.append(" (id, device_id, order_id, order_device_id, item_id, quantity,  ");
                // Service charge items are written already bound to a bill, and their price comes
                // from the order's auto service charge instead of the item price.
                if (itemRowEntity.getItem().getQuantityId().intValue() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                    query.append("  bill_id, bill_device_id, ");
                }
                query.append("  price, created_by, timestamp, comment, printed, created_at) ");
                query.append(" VALUES (");

                query.append(toSqlValue(itemRowEntity.getId())).append(", ");
                query.append(toSqlValue(itemRowEntity.getDeviceId())).append(", ");
                query.append(toSqlValue(itemRowEntity.getOrderId())).append(", ");
                query.append(toSqlValue(itemRowEntity.getOrderDeviceId())).append(", ");
                query.append(toSqlValue(itemRowEntity.getItemId())).append(", ");
                query.append(toSqlValue(itemRowEntity.getQuantity()));
                if (itemRowEntity.getItem().getQuantityId().intValue() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                    query.append(", ").append(toSqlValue(itemRowEntity.getBillId())).append(", ");
                    query.append(toSqlValue(itemRowEntity.getBillDeviceId())).append(", ");
                    query.append(toSqlValue(orderEntity.getAutoServiceCharge()));
                } else {
                    query.append(", ").append(toSqlValue(itemRowEntity.getPrice()));
                }
                query.append(", ").append(toSqlValue(itemRowEntity.getCreatedBy()));
                query.append(", ").append(toSqlValue(itemRowEntity.getTimestamp()));
                query.append(", ").append(toSqlValue(itemRowEntity.getComment()));
                query.append(", ").append(toSqlValue(itemRowEntity.getPrinted()));
                query.append(", ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis()))).append(")");

                executeSql(query.toString());
                this.sqlStore.put(query.toString(), CreateTables.TABLES.ORDER_ITEMS.name());

                // Every new item gets a history row of type C.
                saveOrderItemsHistory(new OrderItemsHistory(itemRowEntity.getId(), itemRowEntity.getDeviceId(), OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.C.toString(), ""));
                // Service charge items create no storage ELADAS entry.
                if (itemRowEntity.getItem().getQuantityId().intValue() != QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
                    insertStorage(itemRowEntity, OPERATION_TYPE.ELADAS);
                }
            }
        }
    }

    //*********************************************
    //                 UPDATEs
    //*********************************************

    /**
     * Egy order_items sor modositasa
     *
     * @param itemRowEntity modositando tetel
     */
    public void updateOrderItems(ItemRowEntity itemRowEntity) throws Exception {
        StringBuilder query = new StringBuilder();

        query.append("UPDATE order_items SET quantity = ").append(toSqlValue(itemRowEntity.getQuantity()));
        query.append(" , comment = ").append(toSqlValue(itemRowEntity.getComment()));
        query.append(" , price = ").append(toSqlValue(itemRowEntity.getPrice()));
        query.append(" , updated_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
        query.append(" WHERE id = ").append(toSqlValue(itemRowEntity.getId()));
        query.append(" AND device_id = ").append(toSqlValue(itemRowEntity.getDeviceId()));
        executeSql(query);

        insertSqlStore(new SqlStore(query, CreateTables.TABLES.ORDER_ITEMS.name()));
    }

    /**
     * A rendeles lezarasa; nem regular vendeg eseten a vendeg torlese is
     *
     * @param orderEntity ellenorizendo
     * @return true, ha lezarhato (nincs szamlazatlan tetel es fizetetlen szamla)
     */
    public boolean finishOrder(OrderEntity orderEntity) throws Exception {
        StringBuilder query = new StringBuilder();
        query.append(" SELECT count(*) FROM order_items ");
        query.append(" WHERE order_id = ").append(toSqlValue(orderEntity.getId()));
        query.append(" AND order_device_id = ").append(toSqlValue(orderEntity.getDeviceId()));
        query.append(" AND bill_id IS NULL ");
        query.append(" AND deleted_at IS NULL ");

        // The order can only be closed when it has no unbilled, undeleted items and, after that,
        // no unpaid bills; the bill query is skipped if items remain.
        int count = this.simpleLoadInt(query);
        if (count == 0) {
            count += validateUnpaidBillings(orderEntity);
        }

        if (count == 0) {
            query.setLength(0);
            query.append("UPDATE orders SET finished_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
            query.append(" WHERE id = ").append(toSqlValue(orderEntity.getId()));
            query.append(" AND device_id = ").append(toSqlValue(orderEntity.getDeviceId()));
            // finished_at IS NULL keeps an already finished order's close time unchanged.
            query.append(" AND finished_at IS NULL");
            executeSql(query);

            this.sqlStore.put(query.toString(), CreateTables.TABLES.ORDERS.name());

            if (Util.isSet(orderEntity.getGuestId()) && Util.isSet(orderEntity.getGuestDeviceId())) {
                query.setLength(0);
                query.append(" SELECT regular FROM guests");
                query.append(" WHERE id = ").append(toSqlValue(orderEntity.getGuestId()));
                query.append(" AND device_id = ").append(toSqlValue(orderEntity.getGuestDeviceId()));
                // A guest whose regular flag is not "Y" is soft deleted when the order closes;
                // regular guests are kept.
                if (!this.simpleLoadString(query).equals("Y")) {
                    query.setLength(0);
                    query.append("UPDATE guests SET deleted_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
                    query.append(" WHERE id = ").append(toSqlValue(orderEntity.getGuestId()));
                    query.append(" AND device_id = ").append(toSqlValue(orderEntity.getGuestDeviceId()));
                    query.append(" AND deleted_at IS NULL");
                    executeSql(query);

                    this.sqlStore.put(query.toString(), CreateTables.TABLES.GUESTS.name());
                }
            }

            return true;
        }

        return false;
    }

    /**
     * A rendeles fizetetlen, nem torolt szamlainak szama
     */
    public int validateUnpaidBillings(OrderEntity orderEntity) throws Exception {
        StringBuilder query = new StringBuilder();
        query.setLength(0);
        query.append(" SELECT count(*) FROM bills WHERE");
        // A bill counts as unpaid only while paid_amount is NULL, so a paid amount of 0 counts as
        // paid.
        query.append(" paid_amount IS NULL");
        query.append(" AND order_id = ").append(toSqlValue(orderEntity.getId()));
        query.append(" AND order_device_id = ").append(toSqlValue(orderEntity.getDeviceId()));
        query.append(" AND deleted_at IS NULL ");

        return this.simpleLoadInt(query);
    }

}
