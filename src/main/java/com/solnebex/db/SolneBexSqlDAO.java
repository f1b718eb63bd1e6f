/*
 * Wraps one SQLite database through the db handle and query helpers inherited from SqlDAO, and
 * builds most statements as strings. Writes that other devices must see are copied into the
 * sql_store table. They go in either at once through insertSqlStore or, during a transaction, by
 * collecting the statement text in the sqlStore map and flushing it with handleSqlStore after the
 * transaction is marked successful, so the copies commit or roll back with the data. Rows are
 * keyed by an id plus the id of the device that created them. Most new ids are that device's
 * MAX(id) plus one, which is why the cleanup, delete and placeholder methods keep or insert a
 * device's highest row. Statements from other devices come in through executeIncomingSql with
 * incoming_sql bookkeeping, while sql_store rows are read in batches of 30 and marked as sent to
 * the server or to a target.
 */
package com.solnebex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.activities.tablet.TableMapActivity;
import com.solnebex.db.CreateTables.TABLES;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.BillOpenEntity;
import com.solnebex.entity.BillPaymentsEntity;
import com.solnebex.entity.CardEntity;
import com.solnebex.entity.CategoryEntity;
import com.solnebex.entity.ClientEntity;
import com.solnebex.entity.DeskEntity;
import com.solnebex.entity.DeskPositionEntity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.GuestsAddressEntity;
import com.solnebex.entity.ItemEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OPERATION_TYPE;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.OrderItemsHistory;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.OrderPrintedNr;
import com.solnebex.entity.PrintEntity;
import com.solnebex.entity.PrinterEntity;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;
import com.solnebex.entity.SqlStore;
import com.solnebex.entity.StandItemEntity;
import com.solnebex.entity.UserEntity;
import com.solnebex.network.ApiHelper;
import com.solnebex.util.Const;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.solnebex.util.Util.isSet;
import static com.solnebex.util.Util.toBoolean;

/**
 * SQLite data access for the waiter tablet: opening the database, transaction handling,
 * and reading and writing desks, orders, order items and the money still open on them.
 */
public class SolneBexSqlDAO extends SqlDAO {
    /**
     * Tag passed to crash logging and Log.d so entries from this class can be told apart.
     */
    private static final String TAG = SolneBexSqlDAO.class.getName();

    /**
     * Statements written during the current transaction, keyed by their SQL text with the table
     * name as value. LinkedHashMap keeps insertion order for the flush, and an identical statement
     * added twice is kept once. The field is null outside a transaction, so methods that call
     * sqlStore.put directly, such as saveOrderItemsHistory, executeInsertStorage, finishOrder or
     * saveBill, must run after beginTransaction or inside a method that creates the map itself, or
     * they throw NullPointerException.
     */
    private Map<String, String> sqlStore;
    /**
     * Shared helper obtained with the application context; open() asks it for the db handle
     * inherited from SqlDAO.
     */
    private SolneBexDBHelper dbhelper = SolneBexDBHelper.getInstance(App.getContext());

    /**
     * Opens the database at once, so a new instance can be queried immediately; open() is private,
     * so a closed instance cannot be reopened.
     */
    public SolneBexSqlDAO() {
        open();
    }

    /**
     * A DB megnyitasa; ha irasra nem nyithato meg, olvasasra nyitja meg
     *
     * @throws SQLiteException - if the database cannot be opened for reading either
     */
    private void open() throws SQLiteException {
        // A writable handle is preferred; when that fails with SQLiteException the failure is
        // reported to crash logging and a readable handle is requested instead. An exception from
        // that second request reaches the constructor's caller.
        try {
            db = dbhelper.getWritableDatabase();
        } catch (SQLiteException e) {
            App.crashlyticsLog(TAG, "open", e);
            db = dbhelper.getReadableDatabase();
        }
    }

    public void close() {
        // Closes the shared handle; any later query on this instance needs a new SolneBexSqlDAO.
        this.db.close();
    }

    /**
     * Drops every table and recreates it
     */
    public void resetDb() {
        // For each TABLES constant the table is dropped by its enum name and the constant's
        // toString() is executed straight after, so that text must be the table's creation
        // statement. All stored rows are lost, including sql_store rows not yet sent.
        for (CreateTables.TABLES table : CreateTables.TABLES.values()) {
            this.db.execSQL("drop table if exists " + table.name());
            this.db.execSQL(table.toString());
        }
    }

    /**
     * SQL tranzakcio inditas
     */
    public void beginTransaction() {
        // A fresh map is created before the SQLite transaction starts, so whatever an earlier run
        // left is discarded and every sqlStore.put made inside this transaction lands in the new
        // map.
        this.sqlStore = new LinkedHashMap();
        this.db.beginTransaction();
    }

    /**
     * SQL tranzakcio sikeresnek jelolese, majd a sqlStore feldolgozasa
     */
    public void setTransactionSuccessful() throws Exception {
        // The transaction is marked successful first and the collected statements are written to
        // sql_store afterwards; endTransaction has not run yet, so those sql_store rows belong to
        // the same transaction and commit together with the data they describe.
        this.db.setTransactionSuccessful();
        handleSqlStore();
    }

    /**
     * SQL tranzakcio lezaras es a sqlStore torlese
     */
    public void endTransaction() {
        // Commits when setTransactionSuccessful ran, otherwise rolls back; the map is dropped in
        // both cases, so a direct sqlStore.put after this throws until the next beginTransaction.
        this.db.endTransaction();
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
        // Keeps visible desks that are not deleted, plus deleted ones still named by an order with
        // no finished_at; AND binds tighter than OR, so the clause reads as "not deleted, or
        // deleted with an open order".
        StringBuilder query = new StringBuilder();
        query.append("SELECT id, pos_x, pos_y, name, visible FROM desks WHERE visible = 'Y' ");
        query.append("         AND (deleted_at IS NULL OR deleted_at IS NOT NULL  ");
        query.append("         AND id IN (SELECT desk_id FROM orders WHERE finished_at IS NULL))");

        Cursor cursor = this.db.rawQuery(query.toString(), null);
        DeskEntity deskEntity;
        List<DeskEntity> desks = new LinkedList();

        // Each desk's coordinates come from this device's desk_position row when one is set there;
        // getDeskPosition returns an empty entity when the device has no row, and then the desks
        // table values are used.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            deskEntity = new DeskEntity();
            deskEntity.setId(cursor.getInt(0));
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

            // Amounts are not computed here; getMoneyOnDesk reports them separately, so every desk
            // in this list starts at 0.0.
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
        // Grouping by guest reads the guest's device id as second column; any other column gets
        // the literal 'server', so staff keys look like 2@server, the same form getUsers builds.
        if (paramOnDB.equals("guest_id")) {
            query.append(", guest_device_id  ");
        } else {
            query.append(", 'server'");
        }
        // Only open orders (finished_at IS NULL) whose grouping column is filled are read;
        // paramOnDB is pasted into the SQL as a column name, so it must be an orders column.
        query.append(", id, device_id FROM orders ").append(" WHERE ").append(paramOnDB).append(" IS NOT NULL AND finished_at IS NULL");

        final Cursor cursor = this.db.rawQuery(query.toString(), null);
        Double h;
        List<Double> helper;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            // Example: guest 4 created on device dev1 gives the key 4@dev1; staff member 2 gives
            // 2@server.
            key = cursor.getInt(0) + "@" + cursor.getString(1);

            // Amount of one open order: the sum of its unbilled, undeleted item prices from
            // getOrderAmount.
            h = getOrderAmount(cursor.getInt(2), cursor.getString(3));

            // Orders with the same key are appended to one list, so a guest with two open orders
            // maps to two amounts in query order rather than to their sum.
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
        // Maps a desk id, as text, to one DeskEntity per open order on that desk, each copy
        // carrying that single order's unbilled total.
        Map<String, List<DeskEntity>> map = new HashMap<String, List<DeskEntity>>();

        StringBuilder query = new StringBuilder();
        query.append("SELECT id, device_id, desk_id FROM orders WHERE desk_id IS NOT NULL AND finished_at IS NULL");

        DeskEntity deskEntity;
        List<DeskEntity> helper;
        Double h;

        Cursor cursor = this.db.rawQuery(query.toString(), null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            // The amount is computed per order, so desk 7 with two open orders yields key "7" with
            // two separate DeskEntity objects, one per amount.
            h = getOrderAmount(cursor.getInt(0), cursor.getString(1));
            deskEntity = getDesk(cursor.getInt(2));
            // Orders naming a desk id that has no desks row are skipped, since getDesk returns
            // null for them.
            if (deskEntity != null) {
                deskEntity.setMoneyOn(h);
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

        // Both key parts are needed because order ids are only unique per creating device.
        String id = toSqlValue(orderOpenEntity.getOrderId());
        String deviceId = toSqlValue(orderOpenEntity.getOrderDeviceId());

        StringBuilder query = new StringBuilder();
        query.append(" SELECT id, device_id, guest_id, guest_device_id, desk_id, staff_id, fast_sell, finished_at, created_at, updated_at, deleted_at ");
        query.append(" FROM orders ");
        query.append(" WHERE id = ").append(id).append(" AND device_id = ").append(deviceId);
        Cursor cursor = db.rawQuery(query.toString(), null);
        // At most one row is expected; when none matches, the entity keeps only the item list set
        // below and its other fields stay unset.
        cursor.moveToFirst();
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

        // Items come from the one-argument getOrderItems, so only unbilled, undeleted rows are
        // attached.
        orderEntity.setOrderItems(getOrderItems(orderOpenEntity));

        return orderEntity;
    }

    /**
     * Rendeles szamlazatlan teteleinek visszaadasa
     */
    private List<ItemRowEntity> getOrderItems(OrderOpenEntity orderOpenEntity) throws Exception {
        // Delegates with false, which adds the bill_id IS NULL filter and leaves billed items out.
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
        // Deleted rows are excluded in both modes; the bill filter is added only when the flag is
        // false, so true returns billed and unbilled rows alike, which deleteFastSell relies on.
        query.append(" AND deleted_at IS NULL");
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
            // The stored price starts as both free price and item price; for weighed items the
            // item price is recomputed below.
            freePrice = cursor.getDouble(8);
            itemRowEntity.setFreePrice(freePrice);
            itemRowEntity.setItemPrice(freePrice);
            itemRowEntity.setDiscount(cursor.getInt(9));
            itemRowEntity.setTimestamp(cursor.getString(10));
            itemRowEntity.setComment(cursor.getString(11));
            itemRowEntity.setPrinted(cursor.getString(12));
            itemRowEntity.setCreatedBy(cursor.getInt(13));
            itemRowEntity.setCreatedAt(cursor.getString(14));
            itemRowEntity.setUpdatedAt(cursor.getString(15));
            itemRowEntity.setDeletedAt(cursor.getString(16));

            // getItem falls back to a placeholder entity when the item row is missing, so the item
            // set here is not null.
            itemRowEntity.setItem(getItem(itemRowEntity.getItemId(), freePrice));
            // Weighed items store the line total in price, so the unit price is total divided by
            // quantity, e.g. 1500.0 for quantity 3 gives 500.0. A quantity of 0 or below keeps the
            // total as unit price instead of dividing by it.
            if (itemRowEntity.getItem() != null && (itemRowEntity.getItem().getQuantityId().intValue() == QUANTITY_TYPE_ENUM.MERLEGES.getId())) {
                freePrice = itemRowEntity.getQuantity().intValue() > 0 ? freePrice / itemRowEntity.getQuantity().intValue() : freePrice;
                itemRowEntity.setItemPrice(freePrice);
            }

            // Discount and service-charge flags are read from the item's category; without a
            // category id the row is treated as discountable and its service-charge flag is left
            // unset.
            if (itemRowEntity.getItem() != null && itemRowEntity.getItem().getCategoryId() != null) {
                itemRowEntity.setDiscountable(isCategoryDiscountable(itemRowEntity.getItem().getCategoryId()));
                itemRowEntity.setServiceChargeYn(isCategoryServiceChargeYn(itemRowEntity.getItem().getCategoryId()));
            } else {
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
        // Creates its own sqlStore map and transaction, so it must not be called inside
        // beginTransaction: an outer map would be replaced here and set to null in the finally
        // block.
        this.sqlStore = new LinkedHashMap();
        StringBuilder query = new StringBuilder();

        try {
            db.beginTransaction();
            // Only an order without an id is inserted; for an existing order only the new items
            // are added.
            if (!Util.isSet(orderEntity.getId())) {
                // Next id per device: the device's highest order id plus one, e.g. 41 becomes 42,
                // or 1 when Util.isSet rejects the loaded maximum.
                int id = getMaxOrderId(App.getDeviceId_2());
                orderEntity.setId(Util.isSet(id) ? ++id : 1);
                orderEntity.setDeviceId(App.getDeviceId_2());
                orderEntity.setCreatedAt(Util.dateTimeFromEpoch(System.currentTimeMillis()));

                String field = "";
                String value = "";
                // One owner column is written, chosen in this order: guest (needs both guest id
                // and guest device id), desk, staff, then fast sell, which is stored as the
                // literal 1.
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

                // Executed first, then queued in the map, so its sql_store copy is only written
                // once the transaction succeeds.
                executeSql(query.toString());
                this.sqlStore.put(query.toString(), CreateTables.TABLES.ORDERS.name());
            }

            // Runs inside the same transaction and adds its statements to the same map, so order
            // and items commit together.
            saveOrderItems(orderEntity);

            // Marked successful before the map is flushed, so the sql_store rows and the data
            // commit together in the endTransaction below.
            db.setTransactionSuccessful();
            handleSqlStore();
        } catch (Exception e) {
            // The SQL built so far is logged with the current user's id and the error is rethrown
            // wrapped; the finally block then ends the transaction and drops the map.
            String errorDetail = "SolneBexSqlDAO - saveOrder\n" + query.toString();
            writeLog(Const.LOG_TYPES.EXCEPTION.toString(), errorDetail, App.getUser_2().getId().intValue());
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
        // Rows that already have an id are treated as saved and skipped, so saving an order again
        // only inserts its new items. Needs an active sqlStore map.
        for (ItemRowEntity itemRowEntity : orderEntity.getOrderItems()) {
            query.setLength(0);
            if (!Util.isSet(itemRowEntity.getId())) {
                // Next id per device: the highest order_items id of this device plus one, or 1; it
                // is loaded again for each row, so several new items get consecutive ids inside
                // the same transaction, e.g. 17, 18, 19.
                query.append(" SELECT MAX(id) FROM order_items WHERE device_id = ");
                query.append(toSqlValue(App.getDeviceId_2())).append("  ");

                id = simpleLoadInt(query);
                itemRowEntity.setId(Util.isSet(id) ? ++id : 1);
                itemRowEntity.setOrderId(orderEntity.getId());
                itemRowEntity.setOrderDeviceId(orderEntity.getDeviceId());
                // Rows with no creator are attributed to the logged-in user.
                if (!Util.isSet(itemRowEntity.getCreatedBy())) {
                    itemRowEntity.setCreatedBy(App.getUser_2().getId());
                }

                query.setLength(0);
                query.append("INSERT INTO order_items ");
                query.append(" (id, device_id, order_id, order_device_id, item_id, quantity,  ");
                // Service-charge rows also carry bill_id and bill_device_id and take their price
                // from the order's automatic service charge rather than the row price; the column
                // list and the value list branch on the same test so their positions stay aligned.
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

                // A C history entry with an empty value is written for each inserted row.
                saveOrderItemsHistory(new OrderItemsHistory(itemRowEntity.getId(), itemRowEntity.getDeviceId(), OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.C.toString(), ""));
                // Only rows that are not service charge are booked out of stock as an ELADAS
                // movement.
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

        // Rewrites quantity, comment and price in place, matched by id and device id; no history
        // entry or stock movement is made here.
        query.append("UPDATE order_items SET quantity = ").append(toSqlValue(itemRowEntity.getQuantity()));
        query.append(" , comment = ").append(toSqlValue(itemRowEntity.getComment()));
        query.append(" , price = ").append(toSqlValue(itemRowEntity.getPrice()));
        query.append(" , updated_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
        query.append(" WHERE id = ").append(toSqlValue(itemRowEntity.getId()));
        query.append(" AND device_id = ").append(toSqlValue(itemRowEntity.getDeviceId()));
        executeSql(query);

        // Recorded in sql_store at once through insertSqlStore instead of the map, so this method
        // also works outside a transaction.
        insertSqlStore(new SqlStore(query, CreateTables.TABLES.ORDER_ITEMS.name()));
    }

    /**
     * A rendeles lezarasa; nem regular vendeg eseten a vendeg torlese is
     *
     * @param orderEntity ellenorizendo
     * @return true, ha lezarhato (nincs szamlazatlan tetel es fizetetlen szamla)
     */
    public boolean finishOrder(OrderEntity orderEntity) throws Exception {
        // Open items are those with no bill and no deletion; any one of them prevents closing.
        StringBuilder query = new StringBuilder();
        query.append(" SELECT count(*) FROM order_items ");
        query.append(" WHERE order_id = ").append(toSqlValue(orderEntity.getId()));
        query.append(" AND order_device_id = ").append(toSqlValue(orderEntity.getDeviceId()));
        query.append(" AND bill_id IS NULL ");
        query.append(" AND deleted_at IS NULL ");

        int count = this.simpleLoadInt(query);
        // Unpaid bills are only counted when no open item was found, since either alone is enough
        // to refuse.
        if (count == 0) {
            count += validateUnpaidBillings(orderEntity);
        }

        if (count == 0) {
            query.setLength(0);
            // finished_at IS NULL leaves the closing date of an already closed order unchanged.
            // The statement is queued with sqlStore.put, so this method needs an active
            // transaction map.
            query.append("UPDATE orders SET finished_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
            query.append(" WHERE id = ").append(toSqlValue(orderEntity.getId()));
            query.append(" AND device_id = ").append(toSqlValue(orderEntity.getDeviceId()));
            query.append(" AND finished_at IS NULL");
            executeSql(query);

            this.sqlStore.put(query.toString(), CreateTables.TABLES.ORDERS.name());

            // Only for guest orders: unless the guest's regular flag is Y, the guest is
            // soft-deleted together with closing the order.
            if (Util.isSet(orderEntity.getGuestId()) && Util.isSet(orderEntity.getGuestDeviceId())) {
                query.setLength(0);
                query.append(" SELECT regular FROM guests");
                query.append(" WHERE id = ").append(toSqlValue(orderEntity.getGuestId()));
                query.append(" AND device_id = ").append(toSqlValue(orderEntity.getGuestDeviceId()));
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
        // A bill counts as unpaid while paid_amount is NULL and it is not deleted; updateBill is
        // the method here that fills paid_amount.
        query.append(" SELECT count(*) FROM bills WHERE");
        query.append(" paid_amount IS NULL");
        query.append(" AND order_id = ").append(toSqlValue(orderEntity.getId()));
        query.append(" AND order_device_id = ").append(toSqlValue(orderEntity.getDeviceId()));
        query.append(" AND deleted_at IS NULL ");

        return this.simpleLoadInt(query);
    }


    /**
     * Soft-deletes one order item in its own transaction, writes a D history entry, returns the
     * stock as ELADAS_VISSZA and then tries to close the order. Returns finishOrder's result, e.g.
     * true when this was the order's last unbilled item and no bill is unpaid.
     */
    public boolean deleteOrderItem(ItemRowEntity deleteItem) throws Exception {
        // Own map and own transaction, so not for use inside beginTransaction, for the same reason
        // as saveOrder.
        sqlStore = new LinkedHashMap<>();
        StringBuilder sql = new StringBuilder();
        boolean finished = false;
        try {
            db.beginTransaction();
            // One timestamp feeds both deleted_at and updated_at so the two match.
            long timeMillis = System.currentTimeMillis();
            sql.append("UPDATE order_items SET deleted_at = ").append(toSqlValue(Util.dateTimeFromEpoch(timeMillis)));
            sql.append(", updated_at = ").append(toSqlValue(Util.dateTimeFromEpoch(timeMillis)));
            sql.append(" WHERE id = ").append(toSqlValue(deleteItem.getId()));
            sql.append(" AND device_id = ").append(toSqlValue(deleteItem.getDeviceId()));
            sql.append(" AND deleted_at IS NULL");
            executeSql(sql);
            sqlStore.put(sql.toString(), CreateTables.TABLES.ORDER_ITEMS.name());

            saveOrderItemsHistory(new OrderItemsHistory(deleteItem.getId(), deleteItem.getDeviceId(), OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.D.toString()));
            insertStorage(deleteItem, OPERATION_TYPE.ELADAS_VISSZA);

            OrderOpenEntity orderOpenEntity = new OrderOpenEntity();
            orderOpenEntity.setOrderId(deleteItem.getOrderId());
            orderOpenEntity.setOrderDeviceId(deleteItem.getOrderDeviceId());

            // The order is reloaded from the database, so finishOrder sees the item as already
            // deleted and counts only what is still open.
            finished = finishOrder(getOrderEntity(orderOpenEntity));

            db.setTransactionSuccessful();
            handleSqlStore();
        } catch (Exception e) {
            // Only identifiers are logged, so the failing item can be found afterwards; the
            // exception is then rethrown wrapped and the finally block ends the transaction.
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
            throw new Exception(e);
        } finally {
            db.endTransaction();
            sqlStore = null;
        }
        return finished;
    }

    /**
     * Fast-sell form: history entries and stock reversal are written for the order's items.
     */
    public void deleteFastSell(int fastSellOrderId, String fastSellDeviceId) throws Exception {
        deleteFastSell(fastSellOrderId, fastSellDeviceId, true);
    }

    /**
     * Closes and soft-deletes an order, its items and its bills in one transaction with its own
     * map. With isFastSell false, as closeOpenOrder passes, the items get no history entry and no
     * stock reversal.
     */
    public void deleteFastSell(int fastSellOrderId, String fastSellDeviceId, boolean isFastSell) throws Exception {
        sqlStore = new LinkedHashMap<>();
        StringBuilder sql = new StringBuilder();
        try {
            db.beginTransaction();

            sql.append("UPDATE orders SET ");
            // finished_at IS NULL means an order that is already closed is not rewritten here; the
            // item and bill updates below do not depend on it.
            sql.append(" finished_at ").append(" = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis()))).append(", ");
            sql.append(" updated_at ").append(" = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis()))).append(", ");
            sql.append(" deleted_at ").append(" = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
            sql.append(" WHERE id = ").append(toSqlValue(fastSellOrderId));
            sql.append(" AND device_id = ").append(toSqlValue(fastSellDeviceId));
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
            // This statement and the bills statement below are added to sqlStore here and run
            // locally after the item history and stock rows are written.
            sqlStore.put(sql.toString(), CreateTables.TABLES.ORDER_ITEMS.name());
            String itemsSql = sql.toString();
            sql.setLength(0);

            sql.append("UPDATE bills SET ");
            sql.append(" deleted_at ").append(" = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis()))).append(", ");
            sql.append(" updated_at ").append(" = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
            sql.append(" WHERE order_id = ").append(toSqlValue(fastSellOrderId));
            sql.append(" AND order_device_id = ").append(toSqlValue(fastSellDeviceId));
            sql.append(" AND deleted_at IS NULL");
            sqlStore.put(sql.toString(), CreateTables.TABLES.BILLS.name());
            String billsSql = sql.toString();

            if (isFastSell) {
                OrderOpenEntity fastSellEntity = new OrderOpenEntity();
                fastSellEntity.setOrderId(fastSellOrderId);
                fastSellEntity.setOrderDeviceId(fastSellDeviceId);
                // true reads billed and unbilled rows, so each undeleted item gets a D history
                // entry and its stock returned as ELADAS_VISSZA.
                List<ItemRowEntity> orderItems = getOrderItems(fastSellEntity, true);
                for (ItemRowEntity orderItemRow : orderItems) {
                    saveOrderItemsHistory(new OrderItemsHistory(orderItemRow.getId(), orderItemRow.getDeviceId(), OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.D.toString()));
                    insertStorage(orderItemRow, OPERATION_TYPE.ELADAS_VISSZA);
                }
            }
            // Executed only now because getOrderItems skips rows whose deleted_at is set; running
            // this earlier would leave the loop above with nothing to reverse.
            executeSql(itemsSql);
            executeSql(billsSql);

            db.setTransactionSuccessful();
            handleSqlStore();
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            db.endTransaction();
            sqlStore = null;
        }
    }

    /**
     * Sum of price over undeleted, unbilled rows of one order; no quantity factor is applied, and
     * billed rows are left out, so a partly billed order shows only what is still open.
     */
    private Double getOrderAmount(Integer orderId, String orderDeviceId) throws Exception {
        StringBuilder sqlBuilder = new StringBuilder(" SELECT sum(price) FROM order_items ");
        sqlBuilder.append(" WHERE order_id = ").append(toSqlValue(orderId));
        sqlBuilder.append(" AND order_device_id = ").append(toSqlValue(orderDeviceId));
        sqlBuilder.append(" AND deleted_at IS NULL ");
        sqlBuilder.append(" AND bill_id IS NULL");
        return simpleLoadDouble(sqlBuilder.toString());
    }

    /**
     * Highest order id of one device; saveOrder adds 1 to get the next id.
     */
    private int getMaxOrderId(String deviceId) throws Exception {
        StringBuilder sqlBuilder = new StringBuilder(" SELECT MAX(id) FROM orders");
        sqlBuilder.append(" WHERE device_id = ").append(toSqlValue(deviceId));
        return simpleLoadInt(sqlBuilder);
    }

    /**
     * Highest bill id of one device, 0 when none, through getMaxId.
     */
    private int getMaxBillId(String deviceId) throws Exception {
        return getMaxId("bills", deviceId);
    }

    /**
     * Highest id of the device in the given table, or 0 when Util.isSet rejects the loaded value,
     * so callers can add 1 directly: an empty storage table gives id 1. tableName is pasted into
     * the SQL as a table name.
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
     * Records payment on a bill: paid_amount, payment type and togo. Once paid_amount is set the
     * bill no longer counts in validateUnpaidBillings and no longer appears in getBillEntities.
     * Needs an active sqlStore map.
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
        sqlStore.put(sql.toString(), CreateTables.TABLES.BILLS.name());
        // Discounts on the bill's items are written after the bill row, in the same transaction.
        updateBillItems(billEntity.getBillItems());
    }

    private void updateBillItems(List<ItemRowEntity> billItems) throws Exception {
        StringBuilder sql = new StringBuilder();
        for (ItemRowEntity billItem : billItems) {
            // Only items with a positive discount are updated and get a DI history entry; the
            // others keep the discount already stored.
            if (Util.isSet(billItem.getDiscount()) && billItem.getDiscount() > 0) {
                sql.setLength(0);

                sql.append("UPDATE order_items SET");
                sql.append("   discount = ").append(toSqlValue(billItem.getDiscount()));
                sql.append(" , updated_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
                sql.append(" WHERE id = ").append(billItem.getId());
                sql.append(" AND device_id = ").append(toSqlValue(billItem.getDeviceId()));
                executeSql(sql);
                sqlStore.put(sql.toString(), CreateTables.TABLES.ORDER_ITEMS.name());

                saveOrderItemsHistory(new OrderItemsHistory(billItem.getId(), billItem.getDeviceId(), OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.DI.toString()));
            }
        }
    }

    /**
     * Inserts the bill when it has no id yet, then links its items; returns the same entity, with
     * id, device id and creation time filled in for a new bill.
     */
    public BillEntity saveBill(BillEntity billEntity) throws Exception {
        StringBuilder sqlBuilder = new StringBuilder();

        if (!Util.isSet(billEntity.getId())) {
            int billId;
            // Same per-device rule as for orders: highest bill id plus one, e.g. 9 becomes 10,
            // else 1.
            int maxBillId = getMaxBillId(App.getDeviceId_2());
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
        // Runs for existing bills too, so items added later to an already saved bill get linked.
        saveBillItems(billEntity);
        return billEntity;
    }

    public void saveBillItems(BillEntity billEntity) throws Exception {
        StringBuilder sql = new StringBuilder();
        for (ItemRowEntity billItem : billEntity.getBillItems()) {
            // Automatic service-charge items and items already carrying a bill device id are
            // skipped; saveOrderItems inserts service-charge rows with their bill columns already
            // filled.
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
            // bill_id IS NULL keeps an item that is already on another bill from being moved to
            // this one.
            sql.append(" AND bill_id IS NULL");
            executeSql(sql.toString());
            sqlStore.put(sql.toString(), CreateTables.TABLES.ORDER_ITEMS.name());

            // A DI history entry is written only when a discount was stored; a B entry follows for
            // each linked item.
            if (Util.isSet(billItem.getDiscount()) && billItem.getDiscount() > 0) {
                saveOrderItemsHistory(new OrderItemsHistory(billItem.getId(), billItem.getDeviceId(), OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.DI.toString()));
            }
            saveOrderItemsHistory(new OrderItemsHistory(billItem.getId(), billItem.getDeviceId(), OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.B.toString()));
        }
    }

    /**
     * Lists the unpaid bills of an order, each with its items; a non-empty result begins with an
     * empty placeholder bill.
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
        // Only unpaid bills are read; paid ones are left out.
        sql.append(" AND paid_amount IS NULL ");
        // A BillOpenEntity with both bill keys set narrows the result to that single bill.
        if (orderOpenEntity instanceof BillOpenEntity) {

            BillOpenEntity billOpenEntity = (BillOpenEntity) orderOpenEntity;
            if (Util.isSet(billOpenEntity.getBillId()) && Util.isSet(billOpenEntity.getBillDeviceId())) {
                sql.append(" AND id = ").append(toSqlValue(billOpenEntity.getBillId()));
                sql.append(" AND device_id = ").append(toSqlValue(billOpenEntity.getBillDeviceId()));
            }
        }
        Cursor cursor = db.rawQuery(sql.toString(), null);
        cursor.moveToFirst();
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
            // This check holds for any non-null argument, a BillOpenEntity included, so each row
            // swaps the key for a BillOpenEntity of its own bill and getBillItems then loads only
            // that bill's items.
            if (orderOpenEntity instanceof OrderOpenEntity) {
                BillOpenEntity billOpenEntity = new BillOpenEntity(billEntity.getId(), billEntity.getDeviceId());
                billOpenEntity.setOrderId(billEntity.getOrderId());
                billOpenEntity.setOrderDeviceId(billEntity.getOrderDeviceId());
                orderOpenEntity = billOpenEntity;
            }
            billEntity.setBillItems(getBillItems(orderOpenEntity));
            // The open type comes from App's selected order, not from the bill row.
            billEntity.setOpenTypeId(App.getSelectedOrder().getOpenType());
            billEntityList.add(billEntity);
            cursor.moveToNext();
        }
        cursor.close();

        // When no bill matched only the placeholder is present, and an empty list is returned
        // instead, so callers see either nothing or the placeholder followed by the bills.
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
        // 1=1 lets the optional bill filter and the fixed order filter all begin with AND.
        sql.append(" WHERE 1=1 ");

        // With bill keys only that bill's items are read; a plain OrderOpenEntity returns every
        // undeleted item of the order, billed or not.
        if (orderOpenEntity instanceof BillOpenEntity) {

            BillOpenEntity billOpenEntity = (BillOpenEntity) orderOpenEntity;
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
                // A quantity of 0 or below keeps the stored total as the unit price.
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
     * Newest bill this device created for the order: rows are sorted with the highest id first,
     * and only this device's bills are considered.
     */
    public Integer getLastBillId(OrderOpenEntity orderOpenEntity) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT id FROM bills ");
        sql.append(" WHERE order_id = " + toSqlValue(orderOpenEntity.getOrderId()));
        sql.append(" AND order_device_id = " + toSqlValue(orderOpenEntity.getOrderDeviceId()));
        sql.append(" AND device_id = " + toSqlValue(App.getDeviceId_2()));
        sql.append(" ORDER BY id DESC");
        return simpleLoadInt(sql);
    }

    /**
     * Looks up the device id of an open order by its id, narrowed by the owner column that matches
     * openType; an openType with no branch adds no extra filter.
     */
    @Deprecated
    public String getOrderDeviceId(int orderId, int openType, int openEntityId, String openEntityDeviceId) throws Exception {
        String where = "";

        // UNPAID_BILLS filters by guest the same way as ASSIGN_TO_GUEST.
        if (openType == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) {
            where = " AND fast_sell is NOT NULL";
        } else if (openType == FrameworkActivity.OPEN_TYPE.ASSIGN_TO_GUEST.ordinal()) {
            where = " AND guest_id = " + toSqlValue(openEntityId);
            where += " AND guest_device_id = " + toSqlValue(openEntityDeviceId);
        } else if (openType == FrameworkActivity.OPEN_TYPE.STAFF_BILL.ordinal()) {
            where = " AND staff_id = " + toSqlValue(openEntityId);
        } else if (openType == FrameworkActivity.OPEN_TYPE.TABLE.ordinal()) {
            where = " AND desk_id = " + toSqlValue(openEntityId);
        } else if (openType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal()) {
            where = " AND guest_id = " + toSqlValue(openEntityId);
            where += " AND guest_device_id = " + toSqlValue(openEntityDeviceId);
        }

        // Only open orders match, since finished_at IS NULL is part of the query.
        String query = "SELECT device_id FROM orders WHERE finished_at IS NULL AND id = "
                + toSqlValue(orderId) + where;
        return simpleLoadString(query);
    }

    /**
     * Open order of one owner; ASSIGN_TO_GUEST, UNPAID_BILLS and DELIVERY all filter by guest id
     * and guest device id. FAST_SELL adds 1=2, so it never matches and the returned entity stays
     * empty.
     */
    public OrderOpenEntity getOrderOpenEntity(int openType, String openEntityId, String openEntityDeviceId) throws Exception {
        String where = "";
        if (openType == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) {
            where = " AND fast_sell is NOT NULL AND 1=2";
        } else if (openType == FrameworkActivity.OPEN_TYPE.ASSIGN_TO_GUEST.ordinal()
                || openType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal()
                || openType == FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal()) {
            where = " AND guest_id = " + toSqlValue(openEntityId);
            where += " AND guest_device_id = " + toSqlValue(openEntityDeviceId);
        } else if (openType == FrameworkActivity.OPEN_TYPE.STAFF_BILL.ordinal()) {
            where = " AND staff_id = " + toSqlValue(openEntityId);
        } else if (openType == FrameworkActivity.OPEN_TYPE.TABLE.ordinal()) {
            where = " AND desk_id = " + toSqlValue(openEntityId);
        }

        String query = "SELECT id, device_id FROM orders WHERE finished_at IS NULL " + where;

        OrderOpenEntity openEntity = new OrderOpenEntity();
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();

        // When several open orders match, the last row read wins; getOrderOpenEntityList returns
        // all of them.
        while (!cursor.isAfterLast()) {
            openEntity.setOrderId(cursor.getInt(0));
            openEntity.setOrderDeviceId(cursor.getString(1));
            cursor.moveToNext();
        }
        cursor.close();
        return openEntity;
    }

    /**
     * Same filter as getOrderOpenEntity but every matching open order is returned in query order;
     * an openType with no branch lists all open orders.
     */
    public List<OrderOpenEntity> getOrderOpenEntityList(int openType, String openEntityId, String openEntityDeviceId) throws Exception {
        String where = "";
        if (openType == FrameworkActivity.OPEN_TYPE.FAST_SELL.ordinal()) {
            where = " AND fast_sell is NOT NULL AND 1=2";
        } else if (openType == FrameworkActivity.OPEN_TYPE.ASSIGN_TO_GUEST.ordinal()
                || openType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal()
                || openType == FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal()) {
            where = " AND guest_id = " + toSqlValue(openEntityId);
            where += " AND guest_device_id = " + toSqlValue(openEntityDeviceId);
        } else if (openType == FrameworkActivity.OPEN_TYPE.STAFF_BILL.ordinal()) {
            where = " AND staff_id = " + toSqlValue(openEntityId);
        } else if (openType == FrameworkActivity.OPEN_TYPE.TABLE.ordinal()) {
            where = " AND desk_id = " + toSqlValue(openEntityId);
        }

        String query = "SELECT id, device_id FROM orders WHERE finished_at IS NULL " + where;

        List<OrderOpenEntity> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            OrderOpenEntity openEntity = new OrderOpenEntity();
            openEntity.setOrderId(cursor.getInt(0));
            openEntity.setOrderDeviceId(cursor.getString(1));
            cursor.moveToNext();
            list.add(openEntity);
        }
        cursor.close();
        return list;
    }

    /**
     * Guests for one list type, each with its open amounts, cards and balance, sorted by name.
     */
    public List<GuestEntity> getGuests(int guestListType) throws Exception {
        List<GuestEntity> guests = new LinkedList<>();

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append(guestFieldList());
        query.append(" FROM guests ");
        // Placeholder rows named dummy, which setTableMaxId inserts, are left out.
        query.append(" WHERE name" + " !=").append(toSqlValue("dummy"));
        // DELIVERY lists guests with regular = D, ASSING_TO_GUEST lists N, any other type lists Y.
        if(guestListType == TableMapActivity.GUEST_LIST_TYPE.DELIVERY.ordinal()){
            query.append(" AND regular = 'D'");
        } else if(guestListType == TableMapActivity.GUEST_LIST_TYPE.ASSING_TO_GUEST.ordinal()){
            query.append(" AND regular = 'N'");
        } else {
            query.append(" AND regular = 'Y' ");
        }
        // Deleted guests stay listed while their id is among the open orders' guest ids and their
        // device id among the open orders' guest device ids. COLLATE LOCALIZED is Android's
        // locale-aware collation, so names sort by the device language.
        query.append(" AND (deleted_at IS NULL")
                .append(" OR deleted_at IS NOT NULL ")
                .append(" AND id IN (SELECT guest_id FROM orders WHERE finished_at IS NULL)")
                .append(" AND device_id IN (SELECT guest_device_id FROM orders WHERE finished_at IS NULL))")
                .append(" ORDER BY LOWER(name) COLLATE LOCALIZED ASC");

        // Open amounts per guest, keyed id@device id, matched against each row below.
        Map<String, List<Double>> moneyOnMap = getMoneyOn("guest_id");

        Cursor cursor = db.rawQuery(query.toString(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            GuestEntity guest = new GuestEntity();
            guest.setId(cursor.getInt(0));
            guest.setDeviceId(cursor.getString(1));
            guest.setName(cursor.getString(2));
            guest.setEmail(cursor.getString(3));
            guest.setPhone(cursor.getString(4));
            guest.setDiscount(cursor.getInt(5));
            guest.setRegular(cursor.getString(6));
            guest.setCreatedAt(cursor.getString(7));
            guest.setUpdatedAt(cursor.getString(8));
            guest.setDeletedAt(cursor.getString(9));
            String key = guest.getId() + "@" + guest.getDeviceId();
            if(moneyOnMap.containsKey(key)) {
                guest.setMoneyOnList(moneyOnMap.get(key));
            }
            // Cards and balance take two extra queries per guest.
            guest.setCards(getGuestCards(guest.getId(), guest.getDeviceId()));
            guest.setBalance(getGuestBalance(guest.getId(), guest.getDeviceId()));
            guests.add(guest);

            cursor.moveToNext();
        }
        cursor.close();
        // An empty result yields one blank GuestEntity, so the returned list has at least one
        // element.
        if(guests.isEmpty()){
            guests.add(new GuestEntity());
        }
        return guests;
    }

    /**
     * Boss and waiter users with their open staff-order amounts.
     */
    public List<UserEntity> getUsers() throws Exception {
        String boss = String.valueOf(UserEntity.USER_RIGHTS.BOSS.ordinal());
        String waiter = String.valueOf(UserEntity.USER_RIGHTS.WAITER.ordinal());

        // Staff amounts are keyed id@server, the form built at the end of the loop below.
        Map<String, List<Double>> moneyOnMap = getMoneyOn("staff_id");

        // Only boss and waiter rights are listed; a deleted user stays while being staff of an
        // open order.
        Cursor cursor = db.rawQuery("SELECT id, name, email, password, right_id, discount, "
                + "remember_token, created_at, updated_at, deleted_at "
                + " FROM users "
                + "  WHERE (deleted_at IS NULL "
                + "   OR deleted_at IS NOT NULL "
                + "   AND id IN (SELECT staff_id FROM orders WHERE finished_at IS NULL)) "
                + " AND right_id IN (" + boss + "," + waiter + ")",
                null);

        cursor.moveToFirst();
        List<UserEntity> list = new LinkedList<>();
        while (!cursor.isAfterLast()) {
            UserEntity user = new UserEntity();
            user.setId(cursor.getInt(0));
            user.setName(cursor.getString(1));
            user.setEmail(cursor.getString(2));
            user.setPassword(cursor.getString(3));
            user.setRightId(cursor.getInt(4));
            user.setDiscount(cursor.getInt(5));
            user.setRememberToken(cursor.getString(6));
            user.setCreatedAt(cursor.getString(7));
            user.setUpdatedAt(cursor.getString(8));
            user.setDeletedAt(cursor.getString(9));
            String key = user.getId() + "@server";
            if(moneyOnMap.containsKey(key)){
                user.setMoneyOnList(moneyOnMap.get(key));
            }
            list.add(user);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Reads the category's discountable flag and converts it with Util.toBoolean.
     */
    private boolean isCategoryDiscountable(int categoryId) throws Exception {
        String query = "SELECT discountable FROM categories WHERE id = " + categoryId;
        String discountable = simpleLoadString(query);
        return Util.toBoolean(discountable);
    }

    /**
     * Open order of one owner column, loaded as one row of id and device id, which moveOrder reads
     * by index 0 and 1. Guest lookups also match guest_device_id; column is pasted into the SQL as
     * a column name.
     */
    public List<String> getOrderIdDeviceId(String column, int columnValue, String openEntityDeviceId) throws Exception{
        StringBuilder query = new StringBuilder();
        query.append("SELECT id, device_id ");
        query.append("FROM orders ");
        query.append("WHERE ");
        query.append(column).append(" = ").append(columnValue);
        query.append(" AND finished_at is null");
        if(column.equals("guest_id")){
            query.append(" AND guest_device_id = ").append(toSqlValue(openEntityDeviceId)).append("");
        }

        return simpleLoadSingleRow(query);
    }

    /**
     * Inserts a new open order for the given owner column and returns its id: the device's highest
     * order id plus one, or 1. For guest owners uuid is stored as guest_device_id.
     */
    public int createOrder(String openTypeKeyColumn, int openTypeKeyColumnValue, String deviceId, String uuid) throws Exception {
        String sql = "SELECT max(id)";
        sql += " FROM orders";
        sql += " WHERE device_id = " + toSqlValue(deviceId);
        sql += " ";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int maxId = cursor.getInt(0);
        int orderId = Util.isSet(maxId) ? maxId + 1 : 1;

        // openTypeKeyColumn names the owner column directly; only guest_id adds a second column.
        sql = "INSERT INTO orders (id, " + openTypeKeyColumn + ", created_at, device_id";
        if(openTypeKeyColumn.equals("guest_id")){
            sql += ", guest_device_id";
        }
        sql += ")";
        sql += " VALUES (" + orderId + ", " + toSqlValue(openTypeKeyColumnValue) + ",";
        sql += toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis()))
                + ", " + toSqlValue(deviceId);
        if(openTypeKeyColumn.equals("guest_id")){
            sql += "," + toSqlValue(uuid);
        }
        sql += ")";
        executeSql(sql);
        // Recorded straight into sql_store, so inside moveOrder's transaction the copy is written
        // at once and rolls back together with the insert if that transaction fails.
        insertSqlStore(new SqlStore(sql, CreateTables.TABLES.ORDERS.name()));

        cursor.close();
        return orderId;
    }

    /**
     * Visible, undeleted categories sorted by sort then name.
     */
    public List<CategoryEntity> getCategories() {
        String query = "";
        query += getCategorySql();
        // Status 1 and 3 equal the ordinals of ORDER and VONALKOD in CATEGORIES_STATUS.
        query += " WHERE visible = 'Y' AND status IN (1,3) ";
        query += " AND deleted_at IS NULL";
        query += " ORDER BY sort, name";

        return loadCategories(query);
    }

    /**
     * Stand categories with a positive status; deleted ones are not filtered out here, unlike
     * getCategories.
     */
    public List<CategoryEntity> loadStandCategories() {
        String query = "";
        query += getCategorySql();
        query += " WHERE stand = 'Y' AND status > 0 ";
        query += " ORDER BY sort, name";

        return loadCategories(query);
    }

    /**
     * Column indexes follow getCategorySql's select list, so both must change together.
     */
    private List<CategoryEntity> loadCategories(String query) {
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        List<CategoryEntity> list = new LinkedList<>();
        while (!cursor.isAfterLast()) {
            CategoryEntity category = new CategoryEntity();
            category.setId(cursor.getInt(0));
            category.setName(cursor.getString(1));
            category.setParentId(cursor.getInt(2));
            category.setVisible(cursor.getString(3));
            category.setStatus(cursor.getInt(4));
            category.setPrinterId(cursor.getInt(5));
            category.setStand(cursor.getString(6));
            list.add(category);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Visible, undeleted items of one category, sorted by sort then name; for the stand menu only
     * items with recipe = N remain.
     */
    public List<ItemEntity> loadItems(int categotyId, boolean isForStandMenu) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT id, name, category_id, price_in, price_out, vat, recipe, stand, ");
        query.append("quantity_id, optimal_amount, sort, visible ");
        query.append("FROM items ");
        query.append(" WHERE visible = 'Y' AND deleted_at IS NULL ");
        query.append(" AND category_id = '").append(categotyId).append("' ");
        if(isForStandMenu){
            query.append(" AND recipe = 'N'");
        }
        query.append(" ORDER BY sort, name");

        Log.d(TAG, query.toString());

        Cursor cursor = db.rawQuery(query.toString(), null);
        cursor.moveToFirst();
        List<ItemEntity> itemList = new LinkedList<>();
        while (!cursor.isAfterLast()) {
            ItemEntity item = new ItemEntity();
            item.setId(cursor.getInt(0));
            item.setName(cursor.getString(1));
            item.setCategoryId(cursor.getInt(2));
            item.setPriceIn(cursor.getDouble(3));
            item.setPriceOut(cursor.getDouble(4));
            item.setVat(cursor.getDouble(5));
            item.setRecipe(cursor.getString(6));
            item.setStand(cursor.getString(7));
            item.setQuantityId(cursor.getInt(8));
            item.setOptimalAmount(cursor.getInt(9));
            item.setSort(cursor.getInt(10));
            itemList.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return itemList;
    }

    /**
     * One loadItems query per category in App's cached category list, keyed by category id;
     * categories missing from that list are not loaded.
     */
    public Map<Integer, List<ItemEntity>> getItems() {
        Map<Integer, List<ItemEntity>> itemss = new HashMap<>();

        for (CategoryEntity category : App.getCategoriesList()) {
            List<ItemEntity> items = loadItems(category.getId(), false);
            itemss.put(category.getId(), items);
        }
        return itemss;
    }

    /**
     * Looks up an item by id; priceOut is used only for the placeholder built when the row is
     * missing.
     */
    public ItemEntity getItem(Integer itemId, double priceOut) {
        ItemEntity item = null;
        Cursor cursor = db.rawQuery("SELECT id, name, category_id, price_in, price_out,"
                        + " attribute,"
                        + " vat, recipe, stand,"
                        + " quantity_id, optimal_amount,"
                        + " vat_togo "
                        + " FROM items WHERE id = '" + itemId + "'",
                null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            item = new ItemEntity();
            item.setId(cursor.getInt(0));
            item.setName(cursor.getString(1));
            item.setCategoryId(cursor.getInt(2));
            item.setPriceIn(cursor.getDouble(3));
            item.setPriceOut(cursor.getDouble(4));
            item.setAttribute(cursor.getString(5));
            item.setVat(cursor.getDouble(6));
            item.setRecipe(cursor.getString(7));
            item.setStand(cursor.getString(8));
            item.setQuantityId(cursor.getInt(9));
            item.setOptimalAmount(cursor.getInt(10));
            item.setVatTogo(cursor.getDouble(11));
            cursor.moveToNext();
        }
        cursor.close();

        // A missing item row yields a placeholder named with the deleted_item text and carrying
        // the caller's price, plus a non-fatal report to crash logging, so this method does not
        // return null.
        if(item == null){
            item = getDefaultItem(itemId, priceOut);

            App.crashlyticsLog(TAG, App.getContext().getString(R.string.deleted_item)
                            + " - id: " + itemId,
                    new Exception(App.getContext().getString(R.string.deleted_item)));
        }
        return item;
    }

    /**
     * The barcode is bound as a query argument; unlike getItem, null is returned when nothing
     * matches, and vat_togo is not read.
     */
    public ItemEntity getItemByBarcode(String productCode) {
        ItemEntity item = null;

        String query = "SELECT id, name, category_id, price_in, price_out, attribute," +
                " vat, recipe, stand, quantity_id, optimal_amount " +
                " FROM items WHERE barcode = ?";

        Cursor cursor = db.rawQuery(query, new String[]{productCode});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            item = new ItemEntity();
            item.setId(cursor.getInt(0));
            item.setName(cursor.getString(1));
            item.setCategoryId(cursor.getInt(2));
            item.setPriceIn(cursor.getDouble(3));
            item.setPriceOut(cursor.getDouble(4));
            item.setAttribute(cursor.getString(5));
            item.setVat(cursor.getDouble(6));
            item.setRecipe(cursor.getString(7));
            item.setStand(cursor.getString(8));
            item.setQuantityId(cursor.getInt(9));
            item.setOptimalAmount(cursor.getInt(10));
            cursor.moveToNext();
        }
        cursor.close();

        return item;
    }


    /**
     * Placeholder with the given id and price and the deleted-item name, counted as DARAB; its
     * category and purchase price stay unset.
     */
    private ItemEntity getDefaultItem(int itemId, double price) {
        ItemEntity item;
        item = new ItemEntity();
        item.setId(itemId);
        item.setPriceOut(price);
        item.setName(App.getContext().getString(R.string.deleted_item));
        item.setQuantityId(QUANTITY_TYPE_ENUM.DARAB.ordinal());
        return item;
    }

    /**
     * Ids of visible, undeleted items flagged pic_dirty = Y, at most limit of them; upper() on
     * both sides makes the flag and visibility checks case-insensitive.
     */
    public List<Integer> getImagelessItems(int limit) {
        String sql = "SELECT id FROM items WHERE upper(pic_dirty) = upper('Y') AND upper(visible) = upper('Y') AND deleted_at IS NULL LIMIT 0, " + limit;
        Cursor cursor = db.rawQuery(sql, null);

        List<Integer> data = new ArrayList<>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            data.add(cursor.getInt(0));
            cursor.moveToNext();
        }
        cursor.close();

        return data;
    }

    /**
     * Same flag check for categories, with no limit.
     */
    public List<Integer> getImagelessCategories() {
        String sql = "SELECT id FROM categories WHERE upper(pic_dirty) = upper('Y') AND upper(visible) = upper('Y') AND deleted_at IS NULL ";
        Cursor cursor = db.rawQuery(sql, null);

        List<Integer> data = new ArrayList<>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            data.add(cursor.getInt(0));
            cursor.moveToNext();
        }
        cursor.close();

        return data;
    }

    public void massUpdateImageDirtyFlag(String tableName, List<Integer> ids) throws Exception {
        // List.toString gives text such as [3, 5]; stripping the brackets leaves 3, 5 for the IN
        // list.
        String idList = ids.toString().replace("[", "").replace("]", "");
        // The update runs only when Util.isSet accepts the joined text; it is not copied to
        // sql_store, so only this device's flags change.
        if (Util.isSet(idList)) {
            String sql = "update " + tableName + " set pic_dirty = 'N' WHERE  ";
            sql += " id IN (" + idList + ")";
            executeSql(sql);
        }
    }

    /**
     * Updates the address when it has an id, otherwise inserts it under a new per-device id;
     * returns the id in both cases. Only fields that are set are written, so an update does not
     * clear a stored field.
     */
    public int saveGuestAddress(GuestsAddressEntity guestsAddressEntity) throws Exception {
        int guestsAddressId = -1;
        String sql = "";
        if(isSet(guestsAddressEntity.getId())){
            guestsAddressId = guestsAddressEntity.getId();
            sql = "UPDATE guests_address set updated_at = ".concat(
                            toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
            if(isSet(guestsAddressEntity.getZip())){
                sql = sql.concat(", zip = ").concat(toSqlValue(guestsAddressEntity.getZip()));
                addToFields("", " zip = ".concat(toSqlValue(guestsAddressEntity.getZip())));
            }
            if(isSet(guestsAddressEntity.getCity())){
                sql = sql.concat(", city = ").concat(toSqlValue(guestsAddressEntity.getCity()));
                addToFields("", " city = ".concat(toSqlValue(guestsAddressEntity.getCity())));
            }
            if(isSet(guestsAddressEntity.getAddress())){
                sql = sql.concat(", address = ").concat(toSqlValue(guestsAddressEntity.getAddress()));
                addToFields("", " address = ".concat(toSqlValue(guestsAddressEntity.getAddress())));
            }
            if(isSet(guestsAddressEntity.getComment())){
                sql = sql.concat(", comment = ").concat(toSqlValue(guestsAddressEntity.getComment()));
                addToFields("", " comment = ".concat(toSqlValue(guestsAddressEntity.getComment())));
            }
            sql = sql.concat(" WHERE id = ").concat(toSqlValue(guestsAddressEntity.getId()));
            sql = sql.concat(" AND device_id = ").concat(toSqlValue(guestsAddressEntity.getDeviceId()));
        }else{
            // New id: highest guests_address id of the address's device plus one, or 1.
            sql = "SELECT MAX(id) FROM guests_address"
                    .concat(" WHERE device_id = ").concat(toSqlValue(guestsAddressEntity.getDeviceId()));
            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();
            int max = c.getInt(0);
            if(isSet(max)){
                guestsAddressId = max + 1;
            }else{
                guestsAddressId = 1;
            }
            sql = "INSERT INTO guests_address"
                    .concat(" ( ").concat(
                            "id, device_id, guest_id, guest_device_id, created_at");
            String sqlValues = String.valueOf(guestsAddressId).concat(", ").concat(toSqlValue(
                    guestsAddressEntity.getDeviceId())).concat(", ").concat(
                            toSqlValue(guestsAddressEntity.getGuestId())).concat(", ").concat(
            toSqlValue(guestsAddressEntity.getGuestDeviceId())).concat(",").concat(toSqlValue(
                    Util.dateTimeFromEpoch(System.currentTimeMillis())));
            // Each optional field appends to the column list and to the value list together, so
            // their positions stay matched.
            if(isSet(guestsAddressEntity.getZip())){
                sql = sql.concat(", zip");
                sqlValues = sqlValues.concat(",").concat(toSqlValue(
                        guestsAddressEntity.getZip()));
            }
            if(isSet(guestsAddressEntity.getCity())){
                sql = sql.concat(", city");
                sqlValues = sqlValues.concat(",").concat(toSqlValue(
                        guestsAddressEntity.getCity()));
            }
            if(isSet(guestsAddressEntity.getAddress())){
                sql = sql.concat(", address");
                sqlValues = sqlValues.concat(",").concat(toSqlValue(
                        guestsAddressEntity.getAddress()));
            }
            if(isSet(guestsAddressEntity.getComment())){
                sql = sql.concat(", comment");
                sqlValues = sqlValues.concat(",").concat(toSqlValue(
                        guestsAddressEntity.getComment()));
            }
            sql = sql.concat(") VALUES (").concat(sqlValues).concat(")");
            c.close();
        }
        executeSql(sql);
        // Recorded into sql_store at once, so no transaction map is needed.
        insertSqlStore(new SqlStore(sql, TABLES.GUESTS_ADDRESS.name()));
        return guestsAddressId;
    }

    private void addToFields(String sql, String concat) {
        if(isSet(sql)){
            sql = sql.concat(",");
        }
    }

    /**
     * Same update-or-insert pattern as saveGuestAddress: name is written in both cases, email and
     * phone only when set. Returns the guest id.
     */
    public int saveGuest(GuestEntity guestEntity) throws Exception {
        int guestId = -1;
        String sql = "";
        if(isSet(guestEntity.getId())){
            guestId = guestEntity.getId();
            sql = "UPDATE guests"
                    .concat(" set name = ").concat(toSqlValue(guestEntity.getName()));
            if(isSet(guestEntity.getEmail()))
                sql = sql.concat(", email=").concat(toSqlValue(guestEntity.getEmail()));

            if(isSet(guestEntity.getPhone()))
                sql = sql.concat(", phone=").concat(toSqlValue(guestEntity.getPhone()));

            sql = sql.concat(" WHERE id = ").concat(toSqlValue(guestEntity.getId()));
            sql = sql.concat(" AND device_id = ").concat(toSqlValue(guestEntity.getDeviceId()));
        }else{
            // New guest id: the device's highest guest id plus one, or 1; setTableMaxId can raise
            // that maximum with a dummy row.
            sql = "SELECT MAX(id) FROM guests".concat(" WHERE device_id = ").concat(toSqlValue(guestEntity.getDeviceId()));
            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();
            int max = c.getInt(0);
            if(isSet(max)){
                guestId = max + 1;
            }else{
                guestId = 1;
            }
            sql = "INSERT INTO guests"
                    .concat(" ( ").concat("id, name, device_id, regular, created_at");
            // regular decides which getGuests list the guest appears in: Y, N or D.
            String sqlValues = String.valueOf(guestId).concat(", ").concat(toSqlValue(
                    guestEntity.getName()))
                    .concat(", ").concat(toSqlValue(guestEntity.getDeviceId()))
                    .concat(", ").concat(toSqlValue(guestEntity.getRegular()))
            .concat(",").concat(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));

            if(isSet(guestEntity.getEmail())){
                sqlValues = sqlValues.concat(",").concat(toSqlValue(guestEntity.getEmail()));
                sql = sql.concat(",email");
            }

            if(isSet(guestEntity.getPhone())){
                sql = sql.concat(",phone");
                sqlValues = sqlValues.concat(",").concat(toSqlValue(guestEntity.getPhone()));
            }

            sql = sql.concat(") VALUES (").concat(sqlValues).concat(")");
            c.close();
        }
        executeSql(sql);
        insertSqlStore(new SqlStore(sql, TABLES.GUESTS.name()));
        return guestId;
    }

    /**
     * Loads one guest with cards, balance and address, or returns null when no row matches.
     */
    public GuestEntity getGuest(int guestId, String guestDeviceId) throws Exception {
        GuestEntity guestEntity = null;
        String sql = "SELECT ".concat(guestFieldList()).concat(" from guests").concat(" where id = ").concat(toSqlValue(
                guestId)).concat(" AND device_id = ").concat(toSqlValue(guestDeviceId));
        Cursor cursor = db.rawQuery(sql, null) ;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            guestEntity = new GuestEntity();
            guestEntity.setId(cursor.getInt(0));
            guestEntity.setDeviceId(cursor.getString(1));
            guestEntity.setName(cursor.getString(2));
            guestEntity.setEmail(cursor.getString(3));
            guestEntity.setPhone(cursor.getString(4));
            guestEntity.setDiscount(cursor.getInt(5));
            guestEntity.setRegular(cursor.getString(6));
            guestEntity.setCreatedAt(cursor.getString(7));
            guestEntity.setUpdatedAt(cursor.getString(8));
            guestEntity.setDeletedAt(cursor.getString(9));
            guestEntity.setCards(getGuestCards(guestId, guestDeviceId));
            guestEntity.setBalance(getGuestBalance(guestId, guestDeviceId));
            guestEntity.setGuestsAddressEntity(getGuestsAddress(guestId, guestDeviceId));
            cursor.moveToNext();
        }
        cursor.close();
        return guestEntity;
    }

    /**
     * Lookup by id only.
     */
    public UserEntity getUser(final Integer userId){
        return getUser(userId, null);
    }

    /**
     * Lookup by name only; Integer.MIN_VALUE goes in place of the id, the same unset marker
     * moveOrder starts its target order id with.
     */
    public UserEntity getUser(final String userName){
        return getUser(Integer.MIN_VALUE, userName);
    }

    public UserEntity getUser(final Integer userId, final String userName){
        UserEntity userEntity = null;
        String sql = "";
        String[] selectionArgs = null;
        // By id the value is quoted into the SQL; by name it is bound as an argument; with
        // neither, 1=2 returns no row and null comes back. If several rows match, the last one
        // read wins.
        if(isSet(userId)){
            sql = "SELECT id, name, email, right_id, discount, password FROM users"
                    .concat(" WHERE id = '").concat(userId.toString()).concat("'");
        }else if(isSet(userName)){
            sql = "SELECT id, name, email, right_id, discount, password FROM users"
                    .concat(" WHERE name = ?");
            selectionArgs = new String[]{userName};
        }else{
            sql = "SELECT id, name, email, right_id, discount, password FROM users"
                    .concat(" WHERE").concat(" 1=2");
        }
        Cursor c = db.rawQuery(sql, selectionArgs);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            userEntity = new UserEntity();
            userEntity.setId(c.getInt(0));
            userEntity.setName(c.getString(1));
            userEntity.setEmail(c.getString(2));
            userEntity.setRightId(c.getInt(3));
            userEntity.setDiscount(c.getInt(4));
            userEntity.setPassword(c.getString(5));
            c.moveToNext();
        }
        c.close();
        return userEntity;
    }

    /**
     * The MD5 hash of the given password is compared with the stored column, and the matching user
     * id is loaded.
     */
    public Integer validateUserPassword(String password) throws Exception {
        return simpleLoadInt("SELECT id FROM users"
                .concat(" WHERE password = ").concat(toSqlValue(Util.createMD5(password))));
    }

    /**
     * Desk by id with the desks table's own coordinates, without the desk_position override
     * getDesks applies; null when absent.
     */
    public DeskEntity getDesk(int deskId){
        String sql = "SELECT id, name, pos_x, pos_y, visible FROM desks"
                .concat(" WHERE id = ").concat(toSqlValue(deskId));
        DeskEntity desk = null;
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            desk = new DeskEntity();
            desk.setId(c.getInt(0));
            desk.setName(c.getString(1));
            desk.setPosX(c.getInt(2));
            desk.setPosY(c.getInt(3));
            desk.setVisible(c.getString(4));
            c.moveToNext();
        }
        c.close();
        return  desk;
    }

    @Deprecated
    public void clearDb() throws Exception {
        executeSql("DELETE from items");
        executeSql("DELETE from orders");
        executeSql("DELETE from order_items");
        executeSql("DELETE from bill");
        executeSql("DELETE from guests");
        executeSql("DELETE from environment_prop");
        executeSql("DELETE from stand");
        executeSql("DELETE from desks");
        executeSql("DELETE from users");
        executeSql("DELETE from prescription");
        executeSql("DELETE from client_log");
        executeSql("DELETE from paying");
    }

    /**
     * Empties each table listed in TABLES but keeps its structure, unlike resetDb; nothing is
     * copied to sql_store.
     */
    public void truncateTables() throws Exception {
        TABLES[] tables = TABLES.values();
        for (TABLES table : tables) {
            executeSql("DELETE FROM ".concat(table.name()));
        }
    }

    /**
     * Writes one statement into sql_store after rewriting datetime('now','localtime') to now();
     * executeIncomingSql applies the reverse rewrite on the receiving side. priority and dirty
     * come from the SqlStore object.
     */
    private void insertSqlStore(SqlStore sqlStore) throws Exception {
            StringBuilder sql = new StringBuilder();
            sqlStore.setSql(handleSqlliteMySqlDifferences(sqlStore.getSql()));
            sql.append("INSERT INTO ").append("sql_store (sql, table_name, priority, dirty) VALUES (");
            sql.append(toSqlValue(sqlStore.getSql()));
            sql.append(",");
            sql.append(toSqlValue(sqlStore.getTableName()));
            sql.append(",");
            sql.append(toSqlValue(sqlStore.getPriority()));
            sql.append(",");
            sql.append(toSqlValue(sqlStore.getDirty()));
            sql.append(")");
            Log.d("SQL_STORE", sql.toString());
            executeSql(sql);
    }

    /**
     * Example: a writeLog statement ending in datetime('now','localtime') is stored ending in
     * now().
     */
    private String handleSqlliteMySqlDifferences(String sql){
        return sql.replace("datetime('now','localtime')", "now()");
    }

    /**
     * Both now() and NOW() map back to SQLite's datetime('now','localtime'); other casings are
     * left as they are.
     */
    private String handleSqlliteMySqlDifferencesReverse(String sql){
        return sql.replace("now()", "datetime('now','localtime')").replace("NOW()", "datetime('now','localtime')");
    }

    public List<SqlStore> getJsonSqlStoreData(){
        return listJsonSqlStore(false);
    }

    public List<SqlStore> getLogFromJsonSqlStore(){
        return listJsonSqlStore(true);
    }

    /**
     * Up to 30 unsent (dirty = Y) rows: priority 5 rows for the log call, all other priorities
     * otherwise.
     */
    private List<SqlStore> listJsonSqlStore(boolean log){
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT id, sql, device_id, table_name, priority, dirty FROM sql_store WHERE dirty = 'Y' ");
        // priority 5 marks log entries
        if(log)
            sql.append("  AND priority = 5 ");
        else
            sql.append("  AND priority != 5 ");

         // Lower priority numbers come first, then older ids, so within a priority statements keep
         // the order they were recorded in.
         sql.append(" ORDER BY priority, id LIMIT 0, 30");

        Cursor c = db.rawQuery(sql.toString(), null);
        c.moveToFirst();
        List<SqlStore> list = new ArrayList<>();
        while (!c.isAfterLast()) {
            SqlStore sqlStore = new SqlStore();
            sqlStore.setId(c.getInt(0));
            sqlStore.setSql(c.getString(1));
            sqlStore.setDeviceId(c.getString(2));
            sqlStore.setTableName(c.getString(3));
            sqlStore.setPriority(c.getInt(4));
            sqlStore.setDirty(c.getString(5));
            list.add(sqlStore);
            c.moveToNext();
        }
        c.close();
        return list;
    }

    /**
     * Marks one row as sent, so listJsonSqlStore skips it from then on.
     */
    public void undirtyJsonSqlStore(Integer id) throws Exception {
            executeSql("UPDATE sql_store SET dirty = 'N' WHERE id=".concat(toSqlValue(id)));
    }

    /**
     * Uses -1 as user id when nobody is logged in.
     */
    public void writeLog(String name, String description)
    {
        writeLog(name, description,
                App.getUser_2() == null ? -1 : App.getUser_2().getId());
    }

    /**
     * Inserts a client_log row and copies it into sql_store; any exception goes to crash logging
     * and is not rethrown, so callers logging from a catch block are not interrupted.
     */
    public void writeLog(String name, String description, int userId)
    {
        StringBuilder sql = new StringBuilder();
        try {
            // Exception logs get priority 5 and are read by getLogFromJsonSqlStore; other logs get
            // 3 and go out with the data rows.
            int priority = name.equals(Const.LOG_TYPES.EXCEPTION.toString()) ? 5 : 3;

            sql.append("INSERT INTO client_log (name, description, created_at, sync_at, device_id, user_id) VALUES (");
            sql.append(toSqlValue(name));
            sql.append(",");
            sql.append(toSqlValue(description));
            sql.append(", ");
            sql.append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
            sql.append("");
            // sync_at is left as SQLite's datetime('now','localtime'), which insertSqlStore turns
            // into now() in the stored copy.
            sql.append(", datetime('now','localtime') ");
            sql.append(",");
            sql.append(toSqlValue(App.getDeviceId_2()));
            sql.append(",");
            sql.append(toSqlValue(userId));
            sql.append(")");
            executeSql(sql.toString());
            insertSqlStore(new SqlStore(sql, TABLES.CLIENT_LOG.name(), priority));
        } catch (Exception e) {
            App.crashlyticsLog(TAG, "writeLog", e);
        }
    }

    /**
     * True when environment_prop holds the CLIENT_NAME key: SELECT 1 then loads 1, which toBoolean
     * accepts.
     */
    public boolean checkClientExist() throws Exception {
        return toBoolean(simpleLoadString("SELECT 1 FROM environment_prop WHERE env_key = ".concat(
                toSqlValue(ApiHelper.JSON_TAGS.CLIENT_NAME.toString()))));
    }

    /**
     * Updates the key when it already has a value; otherwise deletes any row for the key, for
     * example one with an empty value, and inserts a fresh one. Each executed statement is copied
     * to sql_store with priority 3.
     */
    public void updateEnvProp(final String envKey, final String value) throws Exception {
        String sql = "";
        Integer priority = 3;
        // Util.isSet decides the branch, so a key stored with an empty value takes the
        // delete-and-insert path.
        if(isSet(simpleLoadString("SELECT value FROM environment_prop"
                .concat(" WHERE env_key = ").concat(toSqlValue(envKey))))){
            sql = "UPDATE environment_prop".concat(" SET value = ").concat(
                    toSqlValue(value));
            sql = sql.concat(" WHERE env_key = ");
            sql = sql.concat(toSqlValue(envKey));
        }else{
            //insert
            sql = "DELETE FROM environment_prop".concat(
                    " WHERE env_key = ").concat(toSqlValue(envKey));
            executeSql(sql);

            insertSqlStore(new SqlStore(sql, TABLES.ENVIRONMENT_PROP.name(), priority));

            sql = "INSERT INTO environment_prop"
                    .concat(" (env_key, value) VALUES (").concat(toSqlValue(envKey));
            sql = sql.concat(",");
            sql = sql.concat(toSqlValue(value));
            sql = sql.concat(")");
        }

        executeSql(sql);
        insertSqlStore(new SqlStore(sql, TABLES.ENVIRONMENT_PROP.name(), priority));
    }

    /**
     * Removes all settings locally; not copied to sql_store.
     */
    public void deleteEnvironmentProp() throws Exception{
        StringBuilder sql = new StringBuilder("");
        sql.append(" DELETE FROM ").append("environment_prop ");
        executeSql(sql.toString());
    }

    /**
     * Saves a stand (stock count) with its items and returns the new stand id.
     */
    public int saveStand(Map<Integer, StandItemEntity> stand, int userId, String deviceId)
            throws Exception {
        long timeStamp = System.currentTimeMillis();

        //save new goods
        int count = stand.size();
        // Stand and stand item ids come from the table-wide maximum plus one, not per device; e.g.
        // highest stand id 9 gives 10.
        int standId = simpleLoadInt("SELECT MAX(id)+1 FROM stand");
        if(!isSet(standId)){
            standId = 1;
        }
        // The stand row is written first with dirty = W and checksum set to the number of items,
        // and is switched to Y only after all item rows exist.
        StringBuilder standSql = new StringBuilder("INSERT INTO ".concat("stand (").concat("id, ")
                .concat("device_id, user_id, created_at, updated_at, dirty, checksum) VALUES ("));
        standSql.append(toSqlValue(standId));
        standSql.append(", ").append(toSqlValue(deviceId));
        standSql.append(",").append(userId);
        standSql.append(", ").append(toSqlValue(Util.dateTimeFromEpoch(timeStamp)));
        standSql.append(", ").append(toSqlValue(Util.dateTimeFromEpoch(timeStamp)));
        standSql.append(", 'W', ");
        standSql.append(toSqlValue(count)).append(")");
        executeSql(standSql.toString());
        // Stand rows go into sql_store with priority 2, item rows with SqlStore's default
        // priority.
        insertSqlStore(new SqlStore(standSql, TABLES.STAND.name(), 2));

        int standItemId = simpleLoadInt("SELECT MAX(id)+1 FROM stand_items");
        if(!isSet(standItemId)){
            standItemId = 1;
        }
        // Map order decides the item id order; ids are consecutive from the computed start, e.g.
        // 20, 21 and 22 for three items.
        for (Map.Entry<Integer, StandItemEntity> entry : stand.entrySet()) {
            StandItemEntity standItemEntity = entry.getValue();
            StringBuilder standItemsSql = new StringBuilder("INSERT INTO ".concat("stand_items (")
                    .concat("id, device_id, stand_id, item_id, quantity, dirty, ").concat(
                            "created_at, updated_at) VALUES ("));
            standItemsSql.append(toSqlValue(standItemId));
            standItemsSql.append(",").append(toSqlValue(standItemEntity.getDeviceId()));
            standItemsSql.append(",").append(toSqlValue(standId));
            standItemsSql.append(",").append(toSqlValue(standItemEntity.getItemId()));
            standItemsSql.append(", ").append(toSqlValue(standItemEntity.getQuantity()));
            standItemsSql.append(", 'Y' ");
            standItemsSql.append(", ").append(toSqlValue(Util.dateTimeFromEpoch(timeStamp)));
            standItemsSql.append(", ").append(toSqlValue(Util.dateTimeFromEpoch(timeStamp))).append(")");
            executeSql(standItemsSql.toString());
            insertSqlStore(new SqlStore(standItemsSql.toString(), TABLES.STAND_ITEMS.name()));
            standItemId++;
        }

        // The final flag update is copied to sql_store as well, so the receiver also gets the
        // stand flagged Y after its items.
        StringBuilder updateStand = new StringBuilder("UPDATE ".concat(
                "stand SET dirty = 'Y' WHERE id = "));
        updateStand.append(toSqlValue(standId));
        executeSql(updateStand.toString());
        insertSqlStore(new SqlStore(updateStand, TABLES.STAND.name(), 2));

        return standId;
    }

	/**
	 * Writes storage movements for one order item through executeInsertStorage, which needs an
	 * active sqlStore map. Recipe items first get one row per ingredient, and the item's purchase
	 * price is replaced by the ingredient total before the item's own row is written.
	 */
	public void insertStorage(ItemRowEntity itemRowEntity, OPERATION_TYPE OperationType) throws Exception {
		// A sale takes the quantity out of stock, every other operation puts it back
		int multiplier = OperationType.getId() == OPERATION_TYPE.ELADAS_VISSZA.getId() ? 1: -1;
		// Overrides the first assignment for anything other than ELADAS, so only ELADAS ends at
		// -1; ELADAS_VISSZA and any other type end at +1.
		if (OperationType.getId() != OPERATION_TYPE.ELADAS.getId()) {
			multiplier = 1;
		}
		if ("Y".equals(itemRowEntity.getItem().getRecipe())) {
			// Recipe items are also booked per ingredient; their purchase price is the sum of the ingredients
			Integer storageItemId;
			Double price;
			Double entryPrice = 0.0d;
			Double deltaQuantity = Double.valueOf(0.0d);
			StringBuilder selectStatement = new StringBuilder();
			// Recipe rows of the item; the second column is the ingredient amount per unit of the
			// item, read into the variable named price.
			selectStatement.append("SELECT ingredients_id, quantity FROM recipes WHERE item_id = ").append(toSqlValue(itemRowEntity.getItem().getId()));
			Cursor cursor = this.db.rawQuery(selectStatement.toString(), null);
			cursor.moveToFirst();
			// TreeMap orders ingredients by id; an ingredient listed twice in the recipe keeps
			// only the amount read last.
			Map<Integer, String> itemIdQuantity = new TreeMap<>();
			for (cursor.moveToFirst(); cursor.isAfterLast() != Boolean.valueOf(true).booleanValue(); cursor.moveToNext()) {
				 storageItemId = cursor.getInt(0);
				 price = cursor.getDouble(1);
				 // Ingredient amount is item quantity times recipe amount, e.g. 2 × 0.5 = 1.0,
				 // stored as text.
				 itemIdQuantity.put(storageItemId, Double.valueOf(itemRowEntity.getQuantity() * price).toString());
			}
			for (Map.Entry<Integer, String> entry : itemIdQuantity.entrySet()) {
				 ItemEntity itemEntity = getItem(entry.getKey(), 1.0d);
				 // deltaQuantity receives the ingredient's purchase price times its amount, e.g.
				 // 300.0 × 1.0 = 300.0, and is added to entryPrice.
				 deltaQuantity = Double.valueOf(itemEntity.getPriceIn().doubleValue() * Double.valueOf(entry
						.getValue()).doubleValue());
				 entryPrice += deltaQuantity;
				 // The ingredient row stores that cost as price and the signed amount as quantity,
				 // e.g. -1.0 for a sale.
				 executeInsertStorage(itemRowEntity.getCreatedBy(), itemEntity.getId(), deltaQuantity.doubleValue(),
						Double.valueOf(multiplier * Double.valueOf(entry.getValue()).doubleValue()), 
						itemRowEntity.getDeviceId(), itemRowEntity.getId(), itemRowEntity.getDeviceId(), OperationType.getId());
			}
			// The in-memory item takes the ingredient total as purchase price, which the item's
			// own row below then stores.
			itemRowEntity.getItem().setPriceIn(entryPrice);
			cursor.close();
		}
		double totalPrice = itemRowEntity.getItem().getPriceIn().doubleValue();
		// Weighed items store purchase price times quantity; others store the purchase price as it
		// is. The quantity is multiplied by the sign in both cases, e.g. a sale of 2 stores -2.0.
		if (itemRowEntity.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.MERLEGES.getId()) {
			totalPrice =  itemRowEntity.getItem().getPriceIn() * itemRowEntity.getQuantity();
		}
		executeInsertStorage(itemRowEntity.getCreatedBy(), itemRowEntity.getItem().getId(), totalPrice,
				Double.valueOf(itemRowEntity.getQuantity()) * multiplier, App.getDeviceId_2(), itemRowEntity.getId(),
				itemRowEntity.getDeviceId(), OperationType.getId());
	}

	/**
	 * Inserts one storage row and queues it in sqlStore, so it must run inside a transaction map.
	 */
	private void executeInsertStorage(int user, int itemId, double price, Double quantity, String deviceId, int orderItemsId, String orderItemsDeviceId, int operationType)
			throws Exception {
		StringBuilder sqlPreamble = new StringBuilder();
		// Next id is this device's highest storage id plus one, e.g. 1 for an empty table.
		int id = getMaxId(CreateTables.TABLES.STORAGE.name(), App.getDeviceId_2()) + 1;
		sqlPreamble.append("INSERT INTO storage (id, device_id, user_id, item_id, created_at, price, quantity, order_items_id, order_items_device_id, operation_type_id)")
				.append(" VALUES( ").append(toSqlValue(id));
		// deviceId comes from the caller: ingredient rows pass the order item's device id, the
		// item's own row passes App's device id, while the id above counts only App's device.
		sqlPreamble.append(", ").append(toSqlValue(deviceId));
		sqlPreamble.append(", ").append(toSqlValue(user));
		sqlPreamble.append(", ").append(toSqlValue(itemId));
		sqlPreamble.append(", ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
		sqlPreamble.append(", ").append(toSqlValue(price));
		sqlPreamble.append(", ").append(toSqlValue(quantity));
		sqlPreamble.append(", ").append(toSqlValue(orderItemsId));
		sqlPreamble.append(", ").append(toSqlValue(orderItemsDeviceId));
		sqlPreamble.append(", ").append(toSqlValue(operationType));
		sqlPreamble.append(")");
		executeSql(sqlPreamble.toString());
		this.sqlStore.put(sqlPreamble.toString(), CreateTables.TABLES.STORAGE.name());
	}

	/**
	 * Candidate guests to move an order to, for a spinner: index 0 is null, followed by undeleted
	 * guests ordered by id.
	 */
	public List<GuestEntity> getOrderToMoveGuestSpinnerMap(int guestId, String guestDeviceId, boolean isDelivery) {
		StringBuilder sb;
		List<GuestEntity> guests = new ArrayList<>();

		sb = new StringBuilder();
		sb.append("SELECT id,name, device_id FROM guests ");
		sb.append(" WHERE name !=  ").append(toSqlValue("dummy"));
		// Delivery moves list only D guests; other moves list every other regular value.
		if (isDelivery) {
			sb.append(" AND regular ").append(" = 'D'");
		} else {
			sb.append(" AND regular ").append(" != 'D'");
		}
		// The current guest is excluded by matching its name in a subquery; without a device id
		// the subquery matches that id on any device.
		if (Util.isSet(guestId)) {
			sb.append(" AND name NOT IN (SELECT name FROM guests WHERE 1=1 ");
			sb.append(" AND id ").append(" = ").append(toSqlValue(guestId));
			if (Util.isSet(guestDeviceId)) {
				sb.append(" AND device_id ").append(" = ").append(toSqlValue(guestDeviceId));
			}
			sb.append(")");
		}
		sb.append(" AND deleted_at ").append(" IS NULL");
		sb.append(" ORDER BY id");
		Cursor cursor = this.db.rawQuery(sb.toString(), null);
		cursor.moveToFirst();
		// The leading null gives the spinner an empty first choice, so real guests start at index
		// 1.
		guests.add(null);
		while (!cursor.isAfterLast() == Boolean.valueOf(true).booleanValue()) {
			GuestEntity guestEntity = new GuestEntity();
			guestEntity.setId(cursor.getInt(0));
			guestEntity.setName(cursor.getString(1));
			guestEntity.setDeviceId(cursor.getString(2));
			guests.add(guestEntity);
			cursor.moveToNext();
		}
		cursor.close();
		return guests;
	}

	/**
	 * Visible, undeleted desks other than the current one, after a leading null entry, ordered by
	 * id.
	 */
	public List<DeskEntity> getOrderToMoveTableSpinnerMap(int tableId) {
		StringBuilder sb;
		sb = new StringBuilder();
		sb.append("SELECT id, name FROM desks ").append(" WHERE deleted_at IS NULL ");
		sb.append(" AND visible ").append(" = 'Y' ");
		if (Util.isSet(tableId)) {
			sb.append(" AND id ").append(" !=").append(toSqlValue(tableId));
		}
		sb.append(" ORDER BY id");
		List<DeskEntity> deskEntities = new ArrayList<>();
		Cursor cursor = this.db.rawQuery(sb.toString(), null);
		cursor.moveToFirst();
		deskEntities.add(null);
		while (!(cursor.isAfterLast() == Boolean.valueOf(true).booleanValue())) {
			DeskEntity deskEntity = new DeskEntity();
			deskEntity.setId(cursor.getInt(0));
			deskEntity.setName(cursor.getString(1));
			deskEntities.add(deskEntity);
			cursor.moveToNext();
		}
		cursor.close();
		return deskEntities;
	}

	/**
	 * Moves the whole order by passing null as the item list.
	 */
	public void moveOrder(String sourceColumnName, String targetColumnName, int sourceEntityId, int targetEntityId,
			String sourceEntityDeviceId, String tartgetEntityDeviceId, int userId, String deviceId) throws Exception {
		moveOrder(sourceColumnName, targetColumnName, sourceEntityId, targetEntityId, sourceEntityDeviceId,
				tartgetEntityDeviceId, userId, deviceId, null);
	}

	/**
	 * Moves an owner's open order, or some of its items, to another owner in one transaction. With
	 * items, they move one by one into the target's open order, created if needed. Without items,
	 * an existing target order absorbs all source rows and the source closes; with no target order
	 * the source order itself is reassigned. Bills then follow the order.
	 */
	public void moveOrder(String sourceColumnName, String targetColumnName, int sourceEntityId, int targetEntityId,
			String sourceEntityDeviceId, String targetEntityDeviceId, int userId, String deviceId,
			List<String> itemToMove) throws Exception {
		String targetOrderDeviceId;
		int targetOrderId;
		StringBuilder sb = new StringBuilder();
		// Own map and own transaction like saveOrder; createOrder and the per-item moves record
		// into the same transaction.
		this.sqlStore = new LinkedHashMap<>();
		try {
			this.db.beginTransaction();
			// The source owner must have an open order; its id and device id come back as a
			// two-element list.
			List<String> sourceOrderIdDeviceId = getOrderIdDeviceId(sourceColumnName, sourceEntityId,
					sourceEntityDeviceId);
			int sourceOrderId = Util.toInt(sourceOrderIdDeviceId.get(0));
			String sourceOrderDeviceId = sourceOrderIdDeviceId.get(1);
			List<String> targetOrderIdDeviceId = getOrderIdDeviceId(targetColumnName, targetEntityId,
					targetEntityDeviceId);
			// Integer.MIN_VALUE marks that the target owner has no open order yet; the isSet tests
			// below check for it.
			targetOrderId = Integer.MIN_VALUE;
			targetOrderDeviceId = "";
			if (targetOrderIdDeviceId != null && targetOrderIdDeviceId.size() > 0) {
				targetOrderId = Util.toInt(targetOrderIdDeviceId.get(0));
				targetOrderDeviceId = targetOrderIdDeviceId.get(1);
			}
			String nowDateTime = Util.dateTimeFromEpoch(System.currentTimeMillis());
			// A null list means the whole order; an empty list changes nothing and commits an
			// empty transaction.
			if (itemToMove != null) {
				if (itemToMove.size() > 0) {
					// Without an open target order one is created for the target owner on this
					// device.
					if (!Util.isSet(targetOrderId)) {
						targetOrderId = createOrder(targetColumnName, targetEntityId, deviceId, targetEntityDeviceId);
						targetOrderDeviceId = deviceId;
					}
					for (String str : itemToMove) {
						fullOrderItemUpdateForOrderMove(sourceOrderId, targetOrderId, str, sourceOrderDeviceId, targetOrderDeviceId);
					}
				}
			} else {
				// Whole order into an existing open order: all source rows are re-pointed and the
				// source order is closed.
				if (Util.isSet(targetOrderId)) {
					OrderOpenEntity openOrder = new OrderOpenEntity();
					openOrder.setOrderId(sourceOrderId);
					openOrder.setOrderDeviceId(sourceOrderDeviceId);
					// Read before the update, because afterwards no rows remain under the source
					// order; only these unbilled rows get an M history entry.
					List<ItemRowEntity> items = getOrderItems(openOrder);
					sb.setLength(0);
					// No bill or deletion filter, so billed and deleted rows move too, and
					// created_by becomes the moving user.
					sb.append("UPDATE order_items SET order_id = ").append(targetOrderId);
					sb.append(", created_by").append("= ").append(toSqlValue(userId));
					sb.append(" , order_device_id").append(" = ").append(toSqlValue(targetOrderDeviceId));
					sb.append(", updated_at").append(" = ").append(toSqlValue(nowDateTime));
					sb.append(" WHERE order_id").append(" = ").append(sourceOrderId);
					sb.append(" AND order_device_id").append(" = ").append(toSqlValue(sourceOrderDeviceId));
					executeSql(sb);
					this.sqlStore.put(sb.toString(), CreateTables.TABLES.ORDER_ITEMS.name());
					for (ItemRowEntity itemRowEntity : items) {
						saveOrderItemsHistory(new OrderItemsHistory(itemRowEntity.getId(),
								itemRowEntity.getDeviceId(),
								OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.M.toString()));
					}
					sb.setLength(0);
					// The source is closed directly, without the checks finishOrder makes.
					sb.append("UPDATE orders SET finished_at").append(" =  ").append(toSqlValue(nowDateTime));
					sb.append(" , updated_at").append(" = ").append(toSqlValue(nowDateTime));
					sb.append(" WHERE id").append(" = ").append(sourceOrderId);
					sb.append(" AND device_id").append(" = ").append(toSqlValue(sourceOrderDeviceId));
					executeSql(sb);
					this.sqlStore.put(sb.toString(), CreateTables.TABLES.ORDERS.name());
				} else {
                    // No open target order: the source order row itself is handed to the target
                    // owner instead of moving its items.
                    JSONObject jsonObject;
                    sb.setLength(0);
					sb.append("UPDATE orders SET ").append(targetColumnName);
					sb.append(" = ").append(targetEntityId);
					if (targetColumnName.equals("guest_id")) {
						sb.append(" , guest_device_id ").append("= ").append(toSqlValue(targetEntityDeviceId));
					}
					// e.g. desk 3 to guest 8 sets guest_id = 8 with its device id and desk_id =
					// null; moving to any non-guest owner also clears guest_device_id.
					if (!targetColumnName.equals(sourceColumnName)) {
						sb.append(" , ").append(sourceColumnName).append(" = null ");
					}
					if (!targetColumnName.equals("guest_id")) {
						sb.append(" , guest_device_id ").append("= null");
					}

					sb.append(" , updated_at").append(" = ").append(toSqlValue(nowDateTime));
					sb.append(" WHERE id").append(" = ").append(sourceOrderId);
					sb.append(" AND device_id").append(" = ").append(toSqlValue(sourceOrderDeviceId));
					executeSql(sb);
					this.sqlStore.put(sb.toString(), CreateTables.TABLES.ORDERS.name());
					// The history value records the former owner, e.g. {"orders":[{"desk_id":3}]},
					// plus guest_device_id for guest sources.
					jsonObject = new JSONObject();
					jsonObject.put(sourceColumnName, sourceEntityId);
					if (sourceColumnName.equals("guest_id")) {
						jsonObject.put("guest_device_id", sourceEntityDeviceId);
					}
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(jsonObject);
					jsonObject = new JSONObject();
					jsonObject.put("orders", jsonArray);
                    OrderOpenEntity openOrder = new OrderOpenEntity();
                    openOrder.setOrderId(sourceOrderId);
                    openOrder.setOrderDeviceId(sourceOrderDeviceId);
					List<ItemRowEntity> items = getOrderItems(openOrder);
					for (ItemRowEntity itemRowEntity : items) {
						saveOrderItemsHistory(new OrderItemsHistory(itemRowEntity.getId(),
								itemRowEntity.getDeviceId(),
                                OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.M.toString(),
                                jsonObject.toString()));
					}
					// From here on the target is the source order itself, so the bill step below
					// keeps its keys and only changes user and timestamps.
					targetOrderId = sourceOrderId;
					targetOrderDeviceId = sourceOrderDeviceId;
				}
				sb.setLength(0);
				// Bills follow the order only when the source has at least one; SELECT 1 then
				// loads 1.
				sb.append("SELECT 1 FROM bills WHERE order_id = ").append(toSqlValue(sourceOrderId));
				sb.append(" AND order_device_id = ").append(toSqlValue(sourceOrderDeviceId));
				if (simpleLoadInt(sb) == 1) {
					sb.setLength(0);
					sb.append("UPDATE bills SET order_id = ").append(targetOrderId);
					sb.append(", user_id ").append("= ").append(toSqlValue(userId));
					sb.append(" , order_device_id").append(" = ").append(toSqlValue(targetOrderDeviceId));
					sb.append(", updated_at").append(" = ").append(toSqlValue(nowDateTime));
					sb.append(" WHERE order_id").append(" = ").append(sourceOrderId);
					sb.append(" AND order_device_id").append(" = ").append(toSqlValue(sourceOrderDeviceId));
					executeSql(sb);
					this.sqlStore.put(sb.toString(), CreateTables.TABLES.BILLS.name());
					sb.setLength(0);
					// In the existing-target path the rows were already moved above, so this
					// matches none; in the reassigned path it rewrites the same keys and updates
					// created_by and updated_at.
					sb.append("UPDATE order_items SET order_id = ").append(targetOrderId);
					sb.append(", created_by").append(" = ").append(toSqlValue(userId));
					sb.append(" , order_device_id").append(" = ").append(toSqlValue(targetOrderDeviceId));
					sb.append(", updated_at").append(" = ").append(toSqlValue(nowDateTime));
					sb.append(" WHERE order_id").append(" = ").append(sourceOrderId);
					sb.append(" AND order_device_id").append(" = ").append(toSqlValue(sourceOrderDeviceId));
					executeSql(sb);
					this.sqlStore.put(sb.toString(), CreateTables.TABLES.ORDER_ITEMS.name());
				}
			}
			this.db.setTransactionSuccessful();
			handleSqlStore();
		} catch (Exception e) {
			// The failure is logged with the user id and rethrown; endTransaction below then rolls
			// back unless setTransactionSuccessful had already run.
			writeLog(Const.LOG_TYPES.EXCEPTION.toString(), "move order error", App.getUser_2().getId());
			throw new Exception(e);
		} finally {
			this.db.endTransaction();
			this.sqlStore = null;
		}
	}

	/**
	 * Moves one item to the target order, records an M history entry naming the source order, then
	 * lets finishOrder close the source when nothing open remains there. Uses sqlStore.put, so it
	 * needs moveOrder's map.
	 */
	private void fullOrderItemUpdateForOrderMove(int sourceOrderId, int targetOrderId, String str,
			String sourceOrderDeviceId, String targetOrderDeviceId) throws Exception {
		JSONObject jsonObject;
		StringBuilder sb = new StringBuilder();
		// The key has the form "<order item id>x<order item device id>"
		String[] split = str.split("x");
		// e.g. the key 12xtab1 gives item 12 on device tab1.
		int orderItemId = Integer.parseInt(split[0]);
		String orderItemDeviceId = split[1];
		sb.setLength(0);
		sb.append("UPDATE order_items SET order_id = ").append(toSqlValue(targetOrderId));
		sb.append(", order_device_id = ").append(toSqlValue(targetOrderDeviceId));
		sb.append(", updated_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
		sb.append(" WHERE id = ").append(toSqlValue(orderItemId));
		sb.append(" AND device_id = " + toSqlValue(orderItemDeviceId));
		executeSql(sb);
		this.sqlStore.put(sb.toString(), CreateTables.TABLES.ORDER_ITEMS.name());
		jsonObject = new JSONObject();
		jsonObject.put("id", sourceOrderId);
		jsonObject.put("device_id", sourceOrderDeviceId);
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(jsonObject);
		jsonObject = new JSONObject();
		jsonObject.put("orders", jsonArray);
		// The history value names the source order, e.g. {"orders":[{"id":5,"device_id":"tab1"}]}.
		saveOrderItemsHistory(new OrderItemsHistory(orderItemId, orderItemDeviceId,
                OrderItemsHistory.ORDER_ITEMS_HISTORY_TYPE.M.toString(), jsonObject.toString()));
		OrderOpenEntity openOrder = new OrderOpenEntity();
		openOrder.setOrderId(sourceOrderId);
		openOrder.setOrderDeviceId(sourceOrderDeviceId);
		// Called once per moved item, so the source closes as soon as its last unbilled item has
		// left and no bill is unpaid.
		finishOrder(getOrderEntity(openOrder));
	}

	/**
	 * Name column of the client table.
	 */
	public String getClientName() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("").append(" SELECT name FROM client ");
		return simpleLoadString(sb.toString());
	}

	/**
	 * Soft-deletes a guest everywhere, then removes the row physically on this device when that
	 * does not lower the device's highest guest id.
	 */
	public void deleteGuest(int id, String deviceId) throws Exception {
		StringBuilder sb = new StringBuilder();
		String nowDateTime = Util.dateTimeFromEpoch(System.currentTimeMillis());
		sb.append("UPDATE guests SET deleted_at").append(" = ").append(toSqlValue(nowDateTime));
		sb.append(" WHERE id").append(" = ").append(toSqlValue(id));
		sb.append(" AND device_id").append(" = ").append(toSqlValue(deviceId));
		executeSql(sb);
		// The soft delete is copied to sql_store; the physical delete below stays local.
		insertSqlStore(new SqlStore(sb.toString(), CreateTables.TABLES.GUESTS.name()));
		sb.setLength(0);
		sb.append(" SELECT MAX(id) FROM guests WHERE device_id = ").append(toSqlValue(deviceId)).append(" ");
        // MAX(id) is read after the soft delete, so it still includes this row.
        int maxId = simpleLoadInt(sb);
		// The row is only removed physically when it is not the highest id of the device
		if (maxId > id) {
			// Keeping the highest row keeps the device's MAX(id), from which saveGuest takes the
			// next id: if guest 5 is the maximum its row stays and the next guest is 6, not 5
			// again.
			sb.setLength(0);
			sb.append("DELETE FROM guests WHERE id = ").append(toSqlValue(id));
			sb.append(" AND device_id ").append("= ").append(toSqlValue(deviceId));
			sb.append(" AND ").append(" deleted_at ").append(" IS NOT NULL ");
			executeSql(sb);
		}
	}

	/**
	 * First visible, undeleted category in display order, sorted by sort then name.
	 */
	public int getMinCategoryId() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT id FROM categories WHERE visible").append(" ='Y'").append(" AND deleted_at IS NULL").append(" ORDER BY sort, name LIMIT 0 , 1");
		return simpleLoadInt(sb);
	}

	/**
	 * Inserts a minimal row with the given id for a device, so later MAX(id) + 1 lookups continue
	 * after it, e.g. orders with 500 makes the next saveOrder id 501. Table names without a branch
	 * insert nothing; nothing is copied to sql_store.
	 */
	public void setTableMaxId(String tableName, int id, String deviceId) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(tableName).append(" (");
		String selectBuf = "";
		// Default values are id and now; guests and stand_items rebuild them below because no
		// created_at is written for them.
		String valueBuf = toSqlValue(id) + ", " + toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())) + " ";
		if (tableName.equals("orders")) {
			selectBuf = selectBuf + " id, created_at, device_id ";
			valueBuf += ("," + toSqlValue(deviceId));
		} else if (tableName.equals("order_items")) {
			selectBuf = selectBuf + " id, created_at, device_id ";
			valueBuf += ("," + toSqlValue(deviceId));
		} else if (tableName.equals("bills")) {
			selectBuf = selectBuf + " id, created_at, device_id ";
			valueBuf += ("," + toSqlValue(deviceId));
		} else if (tableName.equals("guests")) {
			selectBuf = selectBuf + " id, name, device_id ";
			// Guest placeholders are named dummy, which getGuests and
			// getOrderToMoveGuestSpinnerMap filter out.
			valueBuf = toSqlValue(id) + "," + toSqlValue("dummy");
			valueBuf += ("," + toSqlValue(deviceId));
		} else if (tableName.equals("paying")) {
			selectBuf = selectBuf + " id, created_at, device_id ";
			valueBuf += ("," + toSqlValue(deviceId));
		} else if (tableName.equals("stand")) {
			selectBuf = selectBuf + " id, created_at, device_id ";
			valueBuf += ("," + toSqlValue(deviceId));
		} else if (tableName.equals("stand_items")) {
			selectBuf = selectBuf + " id, device_id ";
			valueBuf = toSqlValue(id) + "," + toSqlValue(deviceId);
		} else if (tableName.equals("storage")) {
			// Storage placeholders point at order item -1 on the same device.
			selectBuf = selectBuf + " id, created_at, device_id, order_items_id, order_items_device_id ";
			valueBuf += ("," + toSqlValue(deviceId));
			valueBuf += ", -1";
			valueBuf += ("," + toSqlValue(deviceId));
		}
		if (Util.isSet(selectBuf)) {
			sb.append(selectBuf);
			sb.append(") VALUES (");
			sb.append(valueBuf);
			sb.append(")");
			executeSql(sb);
		}
	}

    /**
     * Sets the bill's printed status and copies it to sql_store; getReprintBills lists bills with
     * E or P, and deleteReprintBill sets D.
     */
    public void saveBillPrintStatus(int billId, String deviceId, String printStatus) throws Exception  {
        StringBuilder sb = new StringBuilder("UPDATE bills");
        sb.append(" SET printed = ");
        sb.append(toSqlValue(printStatus));
        sb.append(" WHERE id = ").append(toSqlValue(billId));
        sb.append(" AND device_id = ").append(toSqlValue(deviceId)).append(" ");
        executeSql(sb);
        insertSqlStore(new SqlStore(sb, CreateTables.TABLES.BILLS.name()));
    }

    /**
     * One UPDATE per item, each copied to sql_store; the builder is cleared after each one.
     */
    public void saveOrderPrintStatus(List<ItemRowEntity> billItems, String printStatus) throws Exception  {
        StringBuilder sb = new StringBuilder();
        for (ItemRowEntity entry : billItems) {
            sb.append("UPDATE order_items");
            sb.append(" SET printed = ");
            sb.append(toSqlValue(printStatus));
            sb.append(" WHERE id = ").append(toSqlValue(entry.getId()));
            sb.append(" AND device_id = ").append(toSqlValue(entry.getDeviceId())).append(" ");
            executeSql(sb);
            insertSqlStore(new SqlStore(sb, CreateTables.TABLES.ORDER_ITEMS.name()));
            sb.setLength(0);
        }
    }

    /**
     * Constant names are used directly as table names by checkInit.
     */
    enum INIT_TABLES {
        items, categories, users
    }

    /**
     * Returns false as soon as one of items, categories or users is empty.
     */
    public boolean checkInit() throws Exception {
        for (INIT_TABLES tableName : INIT_TABLES.values()) {
            int count = simpleLoadInt("SELECT COUNT(*) FROM " + tableName.name());
            if (count < 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records a cash-out: id from the table-wide maximum plus one, amount negated, e.g. 2000
     * becomes -2000, with operation O; copied to sql_store at priority 2.
     */
    public void savePaying(String comment, int amount, int userId, String deviceId) throws Exception {
        StringBuilder sb = new StringBuilder();
        int maxId = simpleLoadInt("SELECT MAX(id) FROM paying");
        sb.append("INSERT INTO paying")
                .append(" (id, from_user_id, amount, comment, created_at, operation, device_id)")
                .append(" VALUES (").append(toSqlValue(Util.isSet(maxId) ? maxId + 1 : 1));
        sb.append(",").append(toSqlValue(userId));
        sb.append(", ").append(toSqlValue(amount * -1));
        sb.append(", ").append(toSqlValue(comment));
        sb.append(", ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
        sb.append(", 'O'");
        sb.append(",").append(toSqlValue(deviceId)).append(")");
        executeSql(sb);
        SqlStore sqlStore = new SqlStore(sb.toString(), CreateTables.TABLES.PAYING.name(), Integer.valueOf(2));
        insertSqlStore(sqlStore);
    }

////////// device
public void saveDevice(String deviceId, String deviceName, String deviceIp) throws Exception {
    // Replaces the device row with a delete followed by an insert, both copied to sql_store; an
    // unset name falls back to the device id.
    StringBuilder sb = new StringBuilder();
    sb.append("DELETE FROM devices")
            .append(" WHERE id").append(" = ").append(toSqlValue(deviceId));
    executeSql(sb);
    insertSqlStore(new SqlStore(sb, CreateTables.TABLES.DEVICES.name()));
    // The fallback is applied after the delete, so the inserted row has a name either way.
    if (!Util.isSet(deviceName)) {
        deviceName = deviceId;
    }
    sb.setLength(0);
    sb.append("INSERT INTO devices")
            .append(" (id, name, ip, last_status_at)")
            .append(" VALUES (").append(toSqlValue(deviceId));
    sb.append(",").append(toSqlValue(deviceName));
    sb.append(",").append(toSqlValue(deviceIp));
    sb.append(",").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis()))).append(")");
    executeSql(sb);
    insertSqlStore(new SqlStore(sb, CreateTables.TABLES.DEVICES.name()));
}

    /**
     * Stamps this device's last_status_at with now and copies the update to sql_store.
     */
    public void updateLastStatus() throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE devices");
        sb.append(" SET last_status_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
        sb.append(" WHERE id = ").append(toSqlValue(App.getDeviceId_2()));
        executeSql(sb);
        insertSqlStore(new SqlStore(sb, CreateTables.TABLES.DEVICES.name()));
    }

    /**
     * Adds a row holding only the ip when that ip is not stored yet; local only.
     */
    public void saveDeviceIp(String deviceIp) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT ip FROM devices").append(" WHERE ip = ").append(toSqlValue(deviceIp)).append("");
        String loadedIp = simpleLoadString(sb);
        if (!Util.isSet(loadedIp)) {
            sb.setLength(0);
            sb.append("INSERT INTO devices").append(" (ip)")
                    .append(" VALUES (").append(toSqlValue(deviceIp)).append(")");
            executeSql(sb);
        }
    }

    /**
     * Removes every devices row with that ip; local only.
     */
    public void deleteDeviceIp(String deviceIp) throws Exception {
        executeSql(new StringBuilder().append(" DELETE FROM devices").append(" WHERE ip = ").append(toSqlValue(deviceIp)).append(""));
    }

    /**
     * Name column of the devices row with that id.
     */
    public String getDeviceName(String deviceId) throws Exception {
        return simpleLoadString("SELECT name FROM devices WHERE id = " + toSqlValue(deviceId));
    }
//////// printer

    public List<PrinterEntity> getPrinters() {
        // Printers with a usable ip (not N), excluding the bill-printer row id -1 that
        // saveBillPrinter writes, and excluding deleted ones.
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT id, ip, name FROM printers");
        sb.append(" WHERE ip != 'N'")
                .append(" AND id != -1").append(" AND deleted_at IS NULL");
        Cursor cursor = db.rawQuery(sb.toString(), null);
        cursor.moveToFirst();
        List<PrinterEntity> res = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            PrinterEntity printerEntity = new PrinterEntity();
            printerEntity.setId(cursor.getInt(0));
            printerEntity.setIp(cursor.getString(1));
            printerEntity.setName(cursor.getString(2));
            res.add(printerEntity);
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        return res;
    }

    /**
     * Name of the bill printer, with the same fallbacks as the ip.
     */
    public String getBillPrinterName() throws Exception {
        return getBillPrinter("name");
    }

    /**
     * Ip of the bill printer, with the fallbacks of getBillPrinter.
     */
    public String getBillPrinterIp() throws Exception {
        return getBillPrinter("ip");
    }

    /**
     * Reads the given column from printer row -1, the row saveBillPrinter writes; fieldName is
     * pasted into the SQL as a column name.
     */
    private String getBillPrinter(String fieldName) throws Exception {
        String selectBillPrinterIp = "SELECT " + fieldName + " FROM printers WHERE id = ";
        String billPrinter = simpleLoadString(selectBillPrinterIp + " -1");
        if (!Util.isSet(billPrinter)) {
            // взять данные с default printer
            billPrinter = simpleLoadString(selectBillPrinterIp + " 1");
            // When row 1 has no value either, a fixed literal is returned, so the result is never
            // empty.
            if (!Util.isSet(billPrinter)) {
                billPrinter = "192.168.1.145";
            }
        }
        return billPrinter;
    }

    /**
     * Updates printer row -1 when it exists, otherwise inserts it; local only, not copied to
     * sql_store.
     */
    public void saveBillPrinter(PrinterEntity printer) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT id FROM printers WHERE id = -1");
        String id = simpleLoadString(sb);
        if (Util.isSet(id)) {
            sb.setLength(0);
            sb.append("UPDATE printers SET ip = ").append(toSqlValue(printer.getIp()));
            sb.append(", name = ").append(toSqlValue(printer.getName())).append(" WHERE id = -1");
        } else {
            sb.setLength(0);
            sb.append("INSERT INTO printers (id, ip, name) VALUES (-1, ").append(toSqlValue(printer.getIp()));
            sb.append(",").append(toSqlValue(printer.getName())).append(" )");
        }
        executeSql(sb);
    }

    /**
     * Ips of known devices other than this one's current ip from Util.getIpAddress.
     */
    public List<String> getTargetDevicesId() {
        StringBuilder sb = new StringBuilder();
        String currentDeviceIp = toSqlValue(Util.getIpAddress());
        sb.append(" SELECT ip FROM devices").append(" WHERE ip != ").append(currentDeviceIp);
        Cursor cursor = db.rawQuery(sb.toString(), null);
        cursor.moveToFirst();
        List<String> res = new ArrayList<String>();
        while (!cursor.isAfterLast()) {
            res.add(cursor.getString(0));
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        return res;
    }

    /**
     * Loads the print settings from environment_prop with one IN query and maps each key onto
     * PrintEntity; keys without a row keep the entity's defaults.
     */
    public PrintEntity getPrintEntity() {
        PrintEntity printEntity = new PrintEntity();
        String sql = new StringBuilder().append(" SELECT env_key, value FROM environment_prop")
                .append(" WHERE env_key IN (").toString();
        sql += toSqlValue("euro.exchange.rate");
        sql += "," + toSqlValue("printer.header.client.name");
        sql += "," + toSqlValue("printer.header.client.address");
        sql += "," + toSqlValue("printer.show.date.on.bill");
        sql += "," + toSqlValue("printer.show.comment.on.bill");
        sql += "," + toSqlValue("printer.show.currency.on.bill");
        sql += "," + toSqlValue("printer.custom.header.txt");
        sql += "," + toSqlValue("printer.custom.footer.txt");
        sql += "," + toSqlValue("printer.auto.add.service.charge");
        sql += "," + toSqlValue("printer.show.optional.servicecharge");
        sql += "," + toSqlValue("printer.printed.order.nr");
        sql += ")";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String key = cursor.getString(0);
            String value = cursor.getString(1);
            // NULL values become empty strings, and an empty exchange rate becomes 0 before
            // Double.valueOf.
            if (!Util.isSet(value)) value = "";
            if (Util.isSet(key) && key.equals("euro.exchange.rate")) {
                if (!Util.isSet(value)) value = "0";
                printEntity.setEuroExchangeRate(Double.valueOf(value));
            } else if (Util.isSet(key) && key.equals("printer.header.client.name")) {
                printEntity.setPrintHeaderClientName(value);
            } else if (Util.isSet(key) && key.equals("printer.header.client.address")) {
                printEntity.setPrintHeaderClientAddress(value);
            } else if (Util.isSet(key) && key.equals("printer.show.date.on.bill")) {
                printEntity.setShowDateOnBill(Util.toBoolean(value));
            } else if (Util.isSet(key) && key.equals("printer.show.comment.on.bill")) {
                printEntity.setShowCommentOnBill(Util.toBoolean(value));
            } else if (Util.isSet(key) && key.equals("printer.show.currency.on.bill")) {
                printEntity.setShowCurrencyOnBill(Util.toBoolean(value));
            } else if (Util.isSet(key) && key.equals("printer.custom.header.txt")) {
                printEntity.setCustomHeader(value);
            } else if (Util.isSet(key) && key.equals("printer.custom.footer.txt")) {
                printEntity.setCustomFooter(value);
            } else if (Util.isSet(key) && key.equals("printer.auto.add.service.charge")) {
                printEntity.setAutoAddServiceCharge(Util.toBoolean(value));
            } else if (Util.isSet(key) && key.equals("printer.show.optional.servicecharge")) {
                printEntity.setShowOptionalServiceCharge(Util.toBoolean(value));
            }

            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        return printEntity;
    }

    /**
     * Stored as text in environment_prop and loaded as an int.
     */
    public int getPrintedOrderNr() throws Exception {
        String sql = "SELECT value FROM environment_prop"
                + " WHERE env_key = " + toSqlValue("printer.printed.order.nr");
        return simpleLoadInt(sql);
    }

    /**
     * Writes the given number as it is, so the caller computes the next value; a missing key row
     * is not created.
     */
    public void increasePrintedOrderNr(int printedOrderNr) throws Exception {
        String sql = "UPDATE environment_prop"
                + " SET value = " + printedOrderNr + " WHERE env_key= "
                + toSqlValue("printer.printed.order.nr");
        executeSql(sql);
    }

    /**
     * Resets the counter to 1.
     */
    public void setDefaultPrintedOrderNr() throws Exception {
        setPrintedOrderNr(1);
    }

    /**
     * Delete then insert, so the key exists with the given value whatever its earlier state; local
     * only.
     */
    public void setPrintedOrderNr(int printedOrderNr) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(" DELETE FROM environment_prop");
        sb.append(" WHERE env_key = ").append(toSqlValue("printer.printed.order.nr"));
        executeSql(sb);
        sb.setLength(0);
        sb.append("INSERT INTO environment_prop")
                .append(" (env_key, value)")
                .append(" VALUES (").append(toSqlValue("printer.printed.order.nr"));
        sb.append(", ").append(printedOrderNr).append(")");
        executeSql(sb);
    }

    /**
     * Removes data that no longer needs to be kept, while keeping each table's highest row so
     * MAX(id)-based id generation continues from it.
     */
    public void clearNotDirtyData(String deviceId) throws Exception {
        StringBuilder sb = new StringBuilder();
        // delete all client_log
        sb.append("DROP TABLE client_log");
        executeSql(sb.toString());
        sb.setLength(0);
        // Recreated from its TABLES definition right after the drop.
        sb.append(CreateTables.TABLES.CLIENT_LOG.toString());
        executeSql(sb.toString());
        // delete previous paying records:
        sb.setLength(0);
        // Keeps only the newest paying row, so savePaying's table-wide MAX(id) + 1 continues from
        // it.
        sb.append(" DELETE FROM paying WHERE id < (SELECT MAX(id) FROM paying)");
        executeSql(sb.toString());
        // delete previous  STAND  save previous stand
        sb.setLength(0);
        // Keeps the device's newest stand; stand rows of any device with a lower id go as well.
        sb.append(" DELETE FROM stand")
                .append(" WHERE id < (SELECT MAX(id) FROM stand")
                .append(" WHERE device_id = ").append(toSqlValue(deviceId)).append(")");
        executeSql(sb.toString());
        sb.setLength(0);
        sb.append(" DELETE FROM stand_items")
                .append(" WHERE id < (SELECT MAX(id) FROM stand_items")
                .append(" WHERE device_id = ").append(toSqlValue(deviceId)).append(")");
        executeSql(sb.toString());
        // delete  STORAGE to save  previous storage
        sb.setLength(0);
        // Keeps only the storage row with the table-wide highest id.
        sb.append(" DELETE FROM storage")
                .append(" WHERE id < (SELECT MAX(id) FROM storage").append(")");
        executeSql(sb.toString());
        // delete previous  sql_store
        sb.setLength(0);
        // When nothing waits to be sent, the table is dropped and recreated, which empties it;
        // otherwise only sent (N) rows below the highest id are removed, so unsent rows survive.
        if (getSqlStoreInfo(true) == 0l) {
            sb.append("DROP TABLE sql_store");
            executeSql(sb.toString());
            sb.setLength(0);
            sb.append(CreateTables.TABLES.SQL_STORE.toString());
            executeSql(sb.toString());

        } else {
            sb.append(" DELETE FROM sql_store")
                    .append(" WHERE id < (SELECT MAX(id) FROM sql_store").append(")");
            sb.append(" AND dirty = 'N'");
            executeSql(sb.toString());
        }
        //  delete bills
        sb.setLength(0);
        // Bills of finished orders are removed except the device's highest bill id, which
        // getMaxBillId needs for the next id.
        sb.append("DELETE FROM bills")
                .append(" WHERE EXISTS ")
                .append(" (SELECT 1 FROM orders")
                .append(" WHERE orders.id = bills.order_id AND orders.device_id = bills.order_device_id")
                .append(" AND orders.finished_at IS NOT NULL) ")
                .append(" AND id != (SELECT MAX(id) FROM bills")
                .append(" WHERE device_id = ").append(toSqlValue(deviceId)).append(")");
        executeSql(sb.toString());
        //  delete order items
        sb.setLength(0);
        // Items of finished orders are removed except the device's highest order_items id.
        sb.append("DELETE FROM order_items")
                .append(" WHERE EXISTS ")
                .append(" (SELECT 1 FROM orders")
                .append(" WHERE orders.id = order_items.order_id AND orders.device_id = order_items.order_device_id")
                .append(" AND orders.finished_at IS NOT NULL) ")
                .append(" AND id != (SELECT MAX(id) FROM order_items")
                .append(" WHERE device_id = ").append(toSqlValue(deviceId)).append(")");
        executeSql(sb.toString());
        //  delete orders
        sb.setLength(0);
        // Finished orders are removed except the device's highest order id.
        sb.append("DELETE FROM orders")
                .append(" WHERE finished_at IS NOT NULL ")
                .append(" AND id != (SELECT MAX(id) FROM orders")
                .append(" WHERE device_id = ").append(toSqlValue(deviceId)).append(")");
        executeSql(sb.toString());
        //  delete guests
        sb.setLength(0);
        // Deleted guests of this device below its highest guest id are removed; the highest row
        // stays, as in deleteGuest.
        int lastInsertedOnThisDeviceGuestId = simpleLoadInt(" SELECT MAX(id) FROM guests WHERE device_id = " + toSqlValue(deviceId) + " ");
        sb.append("DELETE FROM guests")
                .append(" WHERE id < " + toSqlValue(lastInsertedOnThisDeviceGuestId))
                .append(" AND device_id = " + toSqlValue(deviceId))
                .append(" AND deleted_at IS NOT NULL ");
        executeSql(sb.toString());
    }

    /**
     * Row counts of the main tables as text lines; on error the message is logged and whatever was
     * built so far is returned.
     */
    public String dbSizeTest() {
        String result = "";
            try {

                String clientLog="SELECT COUNT(*) FROM  client_log ";
                String bills="SELECT COUNT(*) FROM  bills ";
                String orders="SELECT COUNT(*) FROM  orders ";
                String orderItems="SELECT COUNT(*) FROM  order_items ";
                String sqlStoreDirty="SELECT COUNT(*) FROM  sql_store WHERE dirty = 'Y' ";
                String sqlStoreNotDirty="SELECT COUNT(*) FROM  sql_store WHERE dirty = 'N' ";
                result = "client_log: " + simpleLoadString(clientLog);
                result += "\nbills: " + simpleLoadString(bills);
                result += "\norders: " + simpleLoadString(orders);
                result += "\norder_items: " + simpleLoadString(orderItems);
                result += "\nsql_store dirty: " + simpleLoadString(sqlStoreDirty);
                result += "\nsql_store not dirty: " + simpleLoadString(sqlStoreNotDirty);

            } catch (Exception e) {
                Log.d("SIZE_TEST", "EXCEPTION " + e.getMessage());
            }

        return result;
    }

    /**
     * Case-insensitive check among undeleted guests for the name or the name with a trailing *,
     * e.g. Anna checks ANNA and ANNA*; true when neither exists.
     */
    public boolean validateUniqueGuestName(String newName) throws Exception {
        boolean isUnique = true;
        String sql = "SELECT 1  FROM guests WHERE (UPPER( name ) = UPPER(" + toSqlValue(newName) + ") ";
        sql += "    OR UPPER( name ) = UPPER(" + toSqlValue(newName + "*") + ")) AND deleted_at IS NULL";
        isUnique = !Util.isSet(simpleLoadString(sql));
        return isUnique;
    }

    /**
     * last_status_at of this device's row, the value updateLastStatus writes.
     */
    public String getLastStatusDate() throws Exception{
        String selectStatusDate = "SELECT last_status_at FROM devices WHERE id = " + toSqlValue(App.getDeviceId_2());
        return simpleLoadString(selectStatusDate);
    }

    /**
     * sync.max.delay is read in minutes and converted to milliseconds, e.g. 5 gives 300000; with
     * no value the default is 180000, three minutes. A non-numeric value throws
     * NumberFormatException from Long.valueOf.
     */
    public long getSyncMaxDelay() throws Exception {
        String delay = getEnvironmentProp("sync.max.delay");
        if (delay != null && delay.length() > 0 ) {
            return Long.valueOf(delay) * 60 * 1000;
        } else {
            return 180 * 1000;
        }
    }

    /**
     * Value of one environment_prop key.
     */
    public String getEnvironmentProp(String name) throws Exception {
        String selectInfo = "SELECT value FROM environment_prop WHERE env_key = " + toSqlValue(name);
        return simpleLoadString(selectInfo);
    }

    /**
     * Ip of printer row 1, or a fixed literal when that row has none.
     */
    private String getDefaultPrinterIp() throws Exception {
        String s = simpleLoadString("SELECT ip FROM printers WHERE id = " + 1);
        if (!Util.isSet(s)) {
            s = "192.168.1.135";
        }
        return s;
    }

    /**
     * Category id to printer ip through a LEFT JOIN, so categories with no printer, or whose
     * printer has no ip, get the default printer's ip.
     */
    public Map<Integer, String> getCategoryPrinterIpMap() throws Exception {
        StringBuilder sb = new StringBuilder();
        Integer cat_id;
        String cat_prn;
        Map<Integer, String> catPrinterMap = new TreeMap<Integer, String>();
        String defaultPrinterIp = getDefaultPrinterIp();
        sb.append("SELECT a.id, b.ip ");
        sb.append(" FROM categories a ");
        sb.append(" LEFT JOIN printers b ON a.printer_id = b.id ");
        cat_id = Integer.MIN_VALUE;
        Cursor cursor = db.rawQuery(sb.toString(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            cat_id = cursor.getInt(0);
            cat_prn = cursor.getString(1);
            if (!Util.isSet(cat_prn)) {
                cat_prn = defaultPrinterIp;
            }
            catPrinterMap.put(cat_id, cat_prn);
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        return catPrinterMap;
    }

    /**
     * Category id to print_count, with 1 used when Util.isSet rejects the stored count.
     */
    public Map<Integer, Integer> getCategoryPrintCountMap() throws Exception {
        StringBuilder sb = new StringBuilder();
        Integer cat_id;
        Integer cat_printcount;
        Map<Integer, Integer> catCountMap = new TreeMap<Integer, Integer>();

        sb.append("SELECT id, print_count ");
        sb.append("FROM categories ");
        Cursor cursor = db.rawQuery(sb.toString(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            cat_id = cursor.getInt(0);
            cat_printcount = cursor.getInt(1);
            if (!Util.isSet(cat_printcount)) {
                cat_printcount = 1;
            }
            catCountMap.put(cat_id, cat_printcount);
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        return catCountMap;
    }

    /**
     * Ip to name for undeleted printers; when two printers share an ip the row read later wins.
     */
    public Map<String, String> getPrinterIpNameMap() {
        StringBuilder sb = new StringBuilder();
        String ip;
        String name;
        sb.append(" SELECT ip, name FROM printers");
        sb.append(" WHERE deleted_at IS NULL");
        Map<String, String> catPrinterMap = new HashMap<String, String>();
        Cursor cursor = db.rawQuery(sb.toString(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ip = cursor.getString(0);
            name = cursor.getString(1);
            catPrinterMap.put(ip, name);
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        return catPrinterMap;
    }

    /**
     * Counts unsent (Y) or sent (N) sql_store rows.
     */
    public Long getSqlStoreInfo(boolean isDirty) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (isDirty) {
            sb.append(" select count(*) from sql_store  ").append(" where dirty = 'Y'");
        } else {
            sb.append(" select count(*) from sql_store  ").append(" where dirty = 'N'");
        }
        return simpleLoadLong(sb.toString());
    }


    /**
     * Unsent rows split by priority: 1 when isOnlyBusinessRecords, otherwise every priority above
     * 1, which covers the 2, 3 and 5 set by saveStand, savePaying, updateEnvProp and writeLog.
     */
    public Long getNumberOfDirtyRecords(boolean isOnlyBusinessRecords) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT count(*) FROM sql_store").append(" WHERE dirty = 'Y'");
        if (isOnlyBusinessRecords) {
            sb.append(" AND priority = 1");
        } else {
            sb.append(" AND priority > 1");
        }
        return simpleLoadLong(sb.toString());
    }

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

    /**
     * Lowest matching order_items id of one order and item, counting only rows with a positive
     * quantity.
     */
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


    /**
     * Id of a boss-level user whose stored password equals the MD5 hash of value.
     */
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

    /**
     * Records a payment against a guest's balance: a guests_transactions row with the paid amount
     * negated, e.g. 3500.0 becomes -3500.0, which getGuestBalance sums. Needs the transaction map
     * for sqlStore.put and a set paid amount.
     */
    public void handleRegularGuestPay(BillEntity billEntity, GuestEntity guestEntity) throws Exception {
        StringBuilder sql = new StringBuilder();

        // Next id is this device's highest guests_transactions id plus one.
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

    /**
     * Finds the guest linked to a card uid through two scalar subqueries on card_guest, one for
     * guest_id and one for guest_device_id; null when the card is linked to nobody. The three
     * timestamp columns selected are not read.
     */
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

    /**
     * Sum of the guest's transactions; payments recorded by handleRegularGuestPay are negative, so
     * they lower the balance.
     */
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

    /**
     * Cards whose uid is linked to the guest in card_guest.
     */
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

    /**
     * Address of a guest, or null; if several rows match, the last one read wins.
     */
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

    /**
     * Saves a card with no expiry.
     */
    public void saveCard(String cardUId) throws Exception{
        saveCard(cardUId, "");
    }
    /**
     * Deletes the card row and saves it again with the given expiry, both copied to sql_store; the
     * card_guest link is not touched.
     */
    public void reactivateCard(String cardUId, String expir) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" DELETE FROM ").append("cards").append(" WHERE ").append("uid")
                .append(" = ").append(toSqlValue(cardUId)).append("");
        executeSql(sql);
        insertSqlStore(new SqlStore(sql, CreateTables.TABLES.CARDS.name()));
        saveCard(cardUId, expir);
    }

    /**
     * Inserts the card only when checkCardExist finds no uid, with a fixed type literal and a
     * validity column only when expir is set; an existing card is left unchanged.
     */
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

    /**
     * Links a card uid to a guest and copies the insert to sql_store; no duplicate check is made
     * here.
     */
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

    /**
     * Empties cards and card_guest locally; not copied to sql_store.
     */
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

    /**
     * Writes the collected statements into sql_store in insertion order with SqlStore's default
     * priority, then drops the map; does nothing when sqlStore is null.
     */
    private void handleSqlStore() throws Exception {
        if (sqlStore != null) {
        for (Map.Entry<String, String> entry : sqlStore.entrySet()) {
            insertSqlStore(new SqlStore(entry.getKey(), entry.getValue()));
        }
        sqlStore = null;
    }
    }

    /**
     * Sets printed = D on each item of the order, which drops it from getReprintOrderItems' E/P
     * filter, and copies each update to sql_store.
     */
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

    /**
     * Sets printed = D on the bill, which removes it from getReprintBills, and copies the update
     * to sql_store.
     */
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

    /**
     * The 20 newest items with printed E or P. Each item is wrapped in its own OrderEntity from
     * getOrderEntityForReprint, so items of one order come back as separate entries; items whose
     * order row is missing are dropped.
     */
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
            // A fresh OrderEntity is loaded for each item, so the item list of each returned order
            // holds just this item.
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

    /**
     * Order header with its display name and, for guest orders, the guest; null when the order row
     * is missing.
     */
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

    /**
     * The 20 newest bills with printed E or P, each with its name, guest, items and an open type
     * worked out from its order.
     */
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
            // Open type is chosen in this order: fast sell, desk, staff, then guest by its regular
            // flag: N or a missing guest gives ASSIGN_TO_GUEST, Y gives UNPAID_BILLS, D gives
            // DELIVERY, any other value ASSIGN_TO_GUEST. An order with none of these leaves it
            // unset.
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
                if (guestEntity == null || "N".equals(guestEntity.getRegular())) {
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

	/**
	 * Ordinals are compared with categories.status, e.g. SZERVIZDIJ.ordinal() is 4 in
	 * getServiceChargeCategories.
	 */
	public enum CATEGORIES_STATUS{
		NULL, ORDER, STORAGE, VONALKOD, SZERVIZDIJ
	}
	
	
	/**
	 * Display name of the order's owner: guest name, else desk name, else staff user name, else
	 * the fast-sell text. An owner whose row is missing gives an empty string; an order with no
	 * owner or no row gives null.
	 */
	private String getBillNameForReprint(int orderId, String orderDeviceId) throws Exception {
		String billName = null;
		
		String strOrderId = toSqlValue(orderId);
		String strOrderDeviceId = toSqlValue(orderDeviceId);
		
		String sql = " SELECT guest_id, guest_device_id, desk_id, staff_id, fast_sell "
				+ " FROM orders "
				+ " WHERE id =" + strOrderId + " "
				+ " AND device_id = " + strOrderDeviceId + " ";
		
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (Util.isSet(cursor.getString(0)) && Util.isSet(cursor.getString(1))) {
				GuestEntity guest = getGuest(Util.toInt(cursor.getString(0)), cursor.getString(1));
				if (guest != null) {
					billName = guest.getName();
				} else {
					billName = "";
				}
			} else if (Util.isSet(cursor.getString(2))) {
				DeskEntity desk = getDesk(Util.toInt(cursor.getString(2)));
				if (desk != null) {
					billName = desk.getName();
				} else {
					billName = "";
				}
			} else if (Util.isSet(cursor.getString(3))) { // Staff id
				UserEntity user = getUser(Util.toInt(cursor.getString(3)), null);
				if (user != null) {
					billName = user.getName();
				} else {
					billName = "";
				}
			} else if (Util.isSet(cursor.getString(4))) { // Fast sell order
				billName = App.getContext().getResources().getString(R.string.fast_sell);
			}
			
			cursor.moveToNext();
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return billName;
	}
	
	/**
	 * Guest of the order, or null for orders without a guest and for missing guests.
	 */
	private GuestEntity getGuestForBillReprint(int orderId, String orderDeviceId) throws Exception {
		GuestEntity guest = null;
		
		String strOrderId = toSqlValue(orderId);
		String strOrderDeviceId = toSqlValue(orderDeviceId);
		
		String sql = " SELECT guest_id, guest_device_id "
				+ " FROM orders "
				+ " WHERE id =" + strOrderId + " "
				+ " AND device_id = " + strOrderDeviceId + " ";
		
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (Util.isSet(cursor.getString(0)) && Util.isSet(cursor.getString(1))) {
				guest = getGuest(Util.toInt(cursor.getString(0)), cursor.getString(1));
			}
			cursor.moveToNext();
		}
		if (cursor != null) cursor.close();
		
		return guest;
	}
	
	/**
	 * Drops every priority 5 sql_store row and exception log rows with user_id -2, locally only.
	 */
	public void deleteNetworkErrorLog() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" DELETE FROM sql_store WHERE priority = 5");
		executeSql(sql);
		
		sql.setLength(0);
		sql.append(" DELETE FROM client_log"
				+ " WHERE name = " + toSqlValue(Const.LOG_TYPES.EXCEPTION.toString())
				+ " AND user_id = -2");
		executeSql(sql);
	}
	
	/**
	 * Once 40 or more priority 5 rows are waiting, they are all purged through
	 * deleteNetworkErrorLog.
	 */
	public void handleExceptionInSqlStore() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(*) FROM sql_store WHERE priority = 5");
		int sqlStoreNetworkErrCount = simpleLoadInt(sql);
		if (sqlStoreNetworkErrCount > 39) {
			deleteNetworkErrorLog();
		}
	}
	
	/**
	 * Return a maximum 30 records order by priority and id
	 */
	public List<SqlStore> getLocalhostSqlStoreData(String targetIp) {
		List<SqlStore> resultList = new ArrayList<SqlStore>();
		
		String strTargetIp = toSqlValue(targetIp);
		
		// Only priority 1 rows not yet recorded in sql_store_dirty for this target; the dirty flag
		// is not consulted, so rows already sent to the server still go to other devices.
		String query = 
			" SELECT id, sql, device_id, table_name, priority, dirty"
			+ " FROM sql_store WHERE priority = 1"
			+ " AND id NOT IN "
			+ " \t\t(SELECT id FROM sql_store_dirty WHERE target_ip = " + strTargetIp + ")"
			+ " ORDER BY priority, id LIMIT 0, 30";
		Cursor c = db.rawQuery(query, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			SqlStore sqlStore = new SqlStore();
			sqlStore.setId(c.getInt(0));
			sqlStore.setSql(c.getString(1));
			sqlStore.setDeviceId(c.getString(2));
			sqlStore.setTableName(c.getString(3));
			sqlStore.setPriority(c.getInt(4));
			sqlStore.setDirty(c.getString(5));
			
			resultList.add(sqlStore);
			
			c.moveToNext();
		}
		
		if (c != null) {
			c.close();
		}
		
		return resultList;
	}
	
	/**
	 * Marks the sql_store row as already sent to the target
	 */
	public void insertSqlStoreDirty(Integer id, String targetIp) throws Exception {
		StringBuilder sql = new StringBuilder();
		// One row per statement id and target ip; getLocalhostSqlStoreData skips the ids recorded
		// here for that target.
		sql.append("INSERT INTO sql_store_dirty (id, target_ip) VALUES (");
		sql.append(toSqlValue(id)).append(",").append(toSqlValue(targetIp));
		sql.append(")");
		
		executeSql(sql);
	}
	
	/**
	 * Runs a statement received from another device after turning now() back into SQLite's
	 * datetime('now','localtime'); it is not copied to sql_store, so it is not passed on again.
	 */
	public void executeIncomingSql(String sql) throws Exception {
		if (sql.contains("devices")) {
			Log.d("", "");
		}
		executeSql(handleSqlliteMySqlDifferencesReverse(sql));
	}
	
	/**
	 * Records a received statement id per source device, so validateIncomingSql can reject a
	 * repeat.
	 */
	public void insertIncomingSql(String id, String sourceDeviceId) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO incoming_sql (sql_id, source_device_id) VALUES (");
		sql.append(toSqlValue(id)).append(",").append(toSqlValue(sourceDeviceId));
		sql.append(")");
		
		executeSql(sql);
	}
	
	/**
	 * True when this id from this source has not been recorded yet, i.e. the statement is new.
	 */
	public boolean validateIncomingSql(String id, String sourceDeviceId) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT 1 FROM incoming_sql WHERE");
		sql.append(" sql_id = ").append(toSqlValue(id));
		sql.append(" AND source_device_id = ").append(toSqlValue(sourceDeviceId));
		
		return !Util.isSet(simpleLoadString(sql));
	}
	
	/**
	 * Forgets one received statement id of one source device.
	 */
	public void deleteIncomingSql(String id, String sourceDeviceId) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM incoming_sql WHERE");
		sql.append(" sql_id = ").append(toSqlValue(id));
		sql.append(" AND source_device_id = ").append(toSqlValue(sourceDeviceId));
		
		executeSql(sql);
	}
	
	/**
	 * Number of recorded incoming statement ids.
	 */
	public int getIncomingSqlSize() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT count(*) FROM incoming_sql ");
		
		return simpleLoadInt(sql);
	}
	
	/**
	 * All recorded incoming ids as pairs of statement id and source device id.
	 */
	public List<String[]> getIncomingSqlContent() throws Exception {
		StringBuilder query = new StringBuilder();
		query.append("SELECT sql_id, source_device_id FROM incoming_sql ");
		
		Cursor c = db.rawQuery(query.toString(), null);
		c.moveToFirst();
		List<String[]> resultList = new ArrayList<String[]>();
		while (!c.isAfterLast()) {
			resultList.add(new String[]{c.getString(0), c.getString(1)});
			c.moveToNext();
		}
		if (c != null) c.close();
		
		return resultList;
	}

	/**
	 * Deletes all desks locally; errors are printed and swallowed.
	 */
	public void truncateDesk(){
		try {
			String query = "DELETE FROM desks";
			executeSql(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts five visible desks at fixed coordinates; errors are printed and swallowed.
	 */
	public void createDesk() {
        try {
            String insertDesk1 = "insert into desks (name, pos_x, pos_y, visible) VALUES ('a123',836,115,'Y')";
            executeSql(insertDesk1);
            String insertDesk2 = "insert into desks (name, pos_x, pos_y, visible) VALUES ('b123',836,50,'Y')";
            executeSql(insertDesk2);
            String insertDesk3 = "insert into desks (name, pos_x, pos_y, visible) VALUES ('c123',836,100,'Y')";
            executeSql(insertDesk3);
            String insertDesk4 = "insert into desks (name, pos_x, pos_y, visible) VALUES ('d123',836,150,'Y')";
            executeSql(insertDesk4);
            String insertDesk5 = "insert into desks (name, pos_x, pos_y, visible) VALUES ('e123',836,200,'Y')";
            executeSql(insertDesk5);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * GET Desks
     */
    public List<DeskEntity> getTables() {
        // All visible desks with the desks table's coordinates, without the desk_position override
        // or the deleted filter of getDesks.
        String getTables = "SELECT id, pos_x, pos_y, name, visible FROM desks WHERE visible = 'Y' ";
        Cursor cursor = db.rawQuery(getTables, null);
        cursor.moveToFirst();
        List<DeskEntity> list = new LinkedList<DeskEntity>();
        while (!cursor.isAfterLast()) {
            DeskEntity deskTmp = new DeskEntity();
            deskTmp.setId(cursor.getInt(0));
            deskTmp.setPosX(cursor.getInt(1));
            deskTmp.setPosY(cursor.getInt(2));
            deskTmp.setName(cursor.getString(3));
            deskTmp.setVisible(cursor.getString(4));
            list.add(deskTmp);
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

	/**
	 * Password column of the client table.
	 */
	public String getClientPassword() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("");
		sql.append(" SELECT password FROM client ");
		return simpleLoadString(sql.toString());
	}

	/**
	 * Inserts the client row with name and password; local only.
	 */
	public void saveClient(ClientEntity client) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO client (name, password) VALUES (");
		sql.append("");
		sql.append(toSqlValue(client.getName())).append(", ");
		sql.append(toSqlValue(client.getPassword()));
		sql.append(")");
		
		executeSql(sql);
	}	
	
	/**
	 * Copies each desk's current position from getDesks into desk_position for this device where
	 * the device has no row yet; getDesks already prefers positions stored there.
	 */
	public void saveDeskPosition() throws Exception {
		StringBuilder sql = new StringBuilder();
		
		for (DeskEntity desk : getDesks()) {
			// Check if the coordinates are placed in the desk_position table.
			sql.setLength(0);
			sql.append("SELECT 1 FROM desk_position WHERE desk_id = ");
			sql.append(toSqlValue(desk.getId()));
			sql.append(" AND device_id = ");
			sql.append(toSqlValue(App.getDeviceId_2()));
			int foundCount = simpleLoadInt(sql);
			
			// SELECT 1 loads 1 when a row exists; any other result leads to an insert, and the
			// insert is copied to sql_store.
			if (foundCount != 1) {
				sql.setLength(0);
				sql.append("INSERT INTO desk_position ");
				sql.append(" (desk_id, device_id, pos_x, pos_y, created_at)");
				sql.append(" VALUES (");
				sql.append(toSqlValue(desk.getId()));
				sql.append(", ");
				sql.append(toSqlValue(App.getDeviceId_2()));
				sql.append(", ");
				sql.append(toSqlValue(desk.getPosX()));
				sql.append(", ");
				sql.append(toSqlValue(desk.getPosY()));
				sql.append(", ");
				sql.append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
				sql.append(" )");
				
				executeSql(sql);
				insertSqlStore(new SqlStore(sql, CreateTables.TABLES.DESK_POSITION.name()));
			}
		}
	}
	
	/**
	 * Updates an existing position row and copies the update to sql_store; a missing row is not
	 * created here.
	 */
	public void updateDeskPosition(DeskPositionEntity deskPosition) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE desk_position SET ");
		sql.append(" pos_x = ").append(toSqlValue(deskPosition.getPosX()));
		sql.append(" ,pos_y = ").append(toSqlValue(deskPosition.getPosY()));
		sql.append(" WHERE desk_id = ").append(toSqlValue(deskPosition.getDeskId()));
		sql.append(" AND device_id = ").append(toSqlValue(deskPosition.getDeviceId()));
		
		executeSql(sql);
		insertSqlStore(new SqlStore(sql, CreateTables.TABLES.DESK_POSITION.name()));
	}
	
	/**
	 * This device's stored position for a desk; without a row an empty entity is returned, which
	 * getDesks detects with Util.isSet.
	 */
	public DeskPositionEntity getDeskPosition(int deskId) {
		String strDeskId = toSqlValue(deskId);
		String strDeviceId2 = toSqlValue(App.getDeviceId_2());
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT pos_x, pos_y FROM desk_position WHERE desk_id = ");
		sql.append(strDeskId);
		sql.append(" AND device_id = ");
		sql.append(strDeviceId2);
		
		Cursor c = db.rawQuery(sql.toString(), null);
		c.moveToFirst();
		
		DeskPositionEntity deskPositionEntity = new DeskPositionEntity();
		while (!c.isAfterLast()) {
			deskPositionEntity.setDeskId(deskId);
			deskPositionEntity.setDeviceId(App.getDeviceId_2());
			deskPositionEntity.setPosX(c.getInt(0));
			deskPositionEntity.setPosY(c.getInt(1));
			c.moveToNext();
		}
		
		if (c != null) {
			c.close();
		}
		
		return deskPositionEntity;
	}
	
	/**
	 * Inserts one history row stamped with App's device id and the current time; the statement is
	 * queued in sqlStore, so callers must be inside a transaction map.
	 */
	public void saveOrderItemsHistory(OrderItemsHistory orderItemsHistory) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO order_items_history");
		sql.append(" (order_item_id, order_item_device_id, type, value, user_id, device_id, created_at)");
		sql.append(" VALUES (");
		sql.append(toSqlValue(orderItemsHistory.getOrderItemId())).append(",");
		sql.append(toSqlValue(orderItemsHistory.getOrderItemDeviceId())).append(",");
		sql.append(toSqlValue(orderItemsHistory.getType())).append(",");
		sql.append(toSqlValue(orderItemsHistory.getValue())).append(",");
		sql.append(toSqlValue(orderItemsHistory.getUserId())).append(",");
		sql.append(toSqlValue(App.getDeviceId_2())).append(",");
		sql.append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
		sql.append(")");
		
		executeSql(sql);
		
		sqlStore.put(sql.toString(), CreateTables.TABLES.ORDER_ITEMS_HISTORY.name());
	}

	// Automatically close previous fast_sell orders.
	public void closeOpenFastSellOrder() throws Exception {
		closeOpenOrder();
	}
	
	/**
	 * Closes every open fast-sell order created on this device through deleteFastSell with
	 * isFastSell false, so no history or stock reversal is written. Ids are collected and the
	 * cursor closed before the writes; each close is its own transaction, so a failure leaves
	 * earlier closes committed.
	 */
	public void closeOpenOrder() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT id, device_id FROM orders ");
		sql.append(" WHERE fast_sell IS NOT NULL ");
		sql.append(" AND finished_at IS NULL");
		sql.append(" AND device_id = ").append(toSqlValue(App.getDeviceId_2()));
		Cursor cursor = db.rawQuery(sql.toString(), null);
		cursor.moveToFirst();
		
		List<OrderEntity> orderList = new ArrayList<OrderEntity>();
		while (!cursor.isAfterLast()) {
			OrderEntity orderEntity = new OrderEntity();
			orderEntity.setId(cursor.getInt(0));
			orderEntity.setDeviceId(cursor.getString(1));
			orderList.add(orderEntity);
			cursor.moveToNext();
		}
		if (cursor != null) cursor.close();
		
		for (OrderEntity order : orderList) {
			deleteFastSell(order.getId(), order.getDeviceId(), false);
		}		
	}
	
	/**
	 * Deletes the order_printed_nr row with that printed number; local only.
	 */
	public void deletePrintedOrderNr(OrderPrintedNr printedOrderNr) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" DELETE FROM order_printed_nr").append(" WHERE printed_nr = ");
		sql.append(toSqlValue(printedOrderNr.getPrintedNr()));
		
		executeSql(sql);
	}

	/**
	 * Value of the client_scheme setting.
	 */
	public String getClientScheme() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT value FROM environment_prop WHERE env_key = ").append(toSqlValue("client_scheme"));
		
		return simpleLoadString(sql.toString());
	}

	/**
	 * Item of the category whose status is SZERVIZDIJ, or null when Util.isSet rejects the loaded
	 * id.
	 */
	public ItemEntity getServiceChargeItemRowEntity() throws Exception {
		StringBuilder sql = new StringBuilder();
		
		sql.append(" SELECT id FROM items WHERE category_id = ");
		// The = subquery uses a single category even if several have this status.
		sql.append(" (SELECT id FROM categories WHERE status = " + CATEGORIES_STATUS.SZERVIZDIJ.ordinal() + ")");
		
		int itemId = simpleLoadInt(sql);
		
		return Util.isSet(itemId) ? getItem(itemId, 1.0) : null;
	}
	
	/**
	 * Reads the category's service_charge_yn flag through Util.toBoolean.
	 */
	private boolean isCategoryServiceChargeYn(int categoryId) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT service_charge_yn FROM categories WHERE id = ").append(categoryId);
		
		return Util.toBoolean(simpleLoadString(sql.toString()));
	}

	/**
	 * One row per payment part of a bill; queued in sqlStore, so it needs an active transaction
	 * map.
	 */
	public void saveBillPayments(BillPaymentsEntity billPayments) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO bill_payments");
		sql.append(" (bill_id, bill_device_id, payment_type_id, amount, created_at, updated_at)");
		sql.append(" VALUES (");
		sql.append(toSqlValue(billPayments.getBillId())).append(",");
		sql.append(toSqlValue(billPayments.getBillDeviceId())).append(",");
		sql.append(toSqlValue(billPayments.getPaymentTypeId())).append(",");
		sql.append(toSqlValue(billPayments.getAmount())).append(",");
		sql.append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis()))).append(",");
		sql.append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
		sql.append(")");
		
		executeSql(sql);
		
		sqlStore.put(sql.toString(), CreateTables.TABLES.BILL_PAYMENTS.name());
	}
	
	/**
	 * Undeleted categories whose status is the SZERVIZDIJ ordinal, sorted by sort then name.
	 */
	public List<CategoryEntity> getServiceChargeCategories() {
		StringBuilder sql = new StringBuilder();
		sql.append(getCategorySql());
		sql.append(" WHERE status = ").append(CATEGORIES_STATUS.SZERVIZDIJ.ordinal()).append(" ");
		sql.append(" AND deleted_at IS NULL");
		sql.append(" ORDER BY sort, name");
	
		return loadCategories(sql.toString());
	}
	
	/**
	 * Delegates to loadItems with isForStandMenu false, so recipe items are included.
	 */
	public List<ItemEntity> getServiceChargeItems(int categoryId) {
		return loadItems(categoryId, false);
	}
	
	// Moves the open items of the other orders into the first one and closes the others.
	public void consolidationOfMultipleOrder(List<OrderOpenEntity> orderOpenEntityList) throws Exception {
		// The first entry is the target; an empty list throws IndexOutOfBoundsException before any
		// transaction starts, and a single entry commits an empty transaction.
		OrderOpenEntity selectedOrderOpenEntity = orderOpenEntityList.get(0);
		
		StringBuilder sql = new StringBuilder();
		
		try {
			// beginTransaction creates the map that setTransactionSuccessful later flushes to
			// sql_store.
			beginTransaction();
			
			for (int i=1; i<orderOpenEntityList.size(); i++) {
				OrderOpenEntity orderOpenEntity = orderOpenEntityList.get(i);
				
				// 0. Modify order_items tables.
				sql.setLength(0);
				sql.append(" UPDATE order_items SET");
				sql.append(" order_id = ").append(toSqlValue(selectedOrderOpenEntity.getOrderId()));
				sql.append(" ,order_device_id = ").append(toSqlValue(selectedOrderOpenEntity.getOrderDeviceId()));
				sql.append(" ,updated_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
				// Only unbilled rows move; billed rows and their bills stay with their original
				// order, which is closed below anyway.
				sql.append(" WHERE bill_id IS NULL AND bill_device_id IS NULL");
				sql.append(" AND order_id = ").append(toSqlValue(orderOpenEntity.getOrderId()));
				sql.append(" AND order_device_id = ").append(toSqlValue(orderOpenEntity.getOrderDeviceId()));
				executeSql(sql.toString());
				
				sqlStore.put(sql.toString(), CreateTables.TABLES.ORDER_ITEMS.name());
				
				// Close the former order.
				sql.setLength(0);
				// Each former order is closed directly, without the checks finishOrder makes.
				sql.append(" UPDATE orders SET");
				sql.append(" finished_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
				sql.append(" ,updated_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
				sql.append(" WHERE id = ").append(toSqlValue(orderOpenEntity.getOrderId()));
				sql.append(" AND device_id = ").append(toSqlValue(orderOpenEntity.getOrderDeviceId()));
				executeSql(sql.toString());
				
				sqlStore.put(sql.toString(), CreateTables.TABLES.ORDERS.name());
			}
			
			setTransactionSuccessful();
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			endTransaction();
		}
	}
	
	/**
	 * Column order matches loadCategories' index reads.
	 */
	private String getCategorySql() {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT id, name, parent_id, visible, status, printer_id, stand FROM categories ");
		return sql.toString();
	}
	
	/**
	 * Column order matches the index reads 0 to 9 in getGuests and getGuest, and 0 to 6 in
	 * getGuestByCardUID.
	 */
	private String guestFieldList() {
		StringBuilder sql = new StringBuilder();
		sql.append("id, device_id, name, email, phone, discount, regular, created_at, updated_at, deleted_at");
		
		return sql.toString();
	}
}
