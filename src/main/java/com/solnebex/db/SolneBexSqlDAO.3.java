package com.solnebex.db;

import android.database.Cursor;
import android.util.Log;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.activities.tablet.TableMapActivity;
import com.solnebex.entity.CategoryEntity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.ItemEntity;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;
import com.solnebex.entity.SqlStore;
import com.solnebex.entity.UserEntity;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Data access for orders, guests, users, categories and items, built on the db handle and helpers
 * of SqlDAO.
 */
public class SolneBexSqlDAO extends SqlDAO {
    private static final String TAG;

    /**
     * Builds the same kind of filter, but for one given order id. Open types not listed add no
     * extra condition, so only the id and the unfinished state are checked.
     */
    @Deprecated
    public String getOrderDeviceId(int orderId, int openType, int openEntityId, String openEntityDeviceId) throws Exception {
        String where = "";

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

        String query = "SELECT device_id FROM orders WHERE finished_at IS NULL AND id = "
                + toSqlValue(orderId) + where;
        return simpleLoadString(query);
    }

    /**
     * Finds the open order for a table, staff bill or guest. If several rows match, the last one
     * read wins. If none match, an empty OrderOpenEntity is returned, never null.
     */
    public OrderOpenEntity getOrderOpenEntity(int openType, String openEntityId, String openEntityDeviceId) throws Exception {
        String where = "";
        // The 1=2 makes fast sell match no row, so fast sell never reuses an open order. Guests
        // are keyed by id plus device id, because guest ids are only unique per device.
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

        while (!cursor.isAfterLast()) {
            openEntity.setOrderId(cursor.getInt(0));
            openEntity.setOrderDeviceId(cursor.getString(1));
            cursor.moveToNext();
        }
        cursor.close();
        return openEntity;
    }

    /**
     * Same filter as getOrderOpenEntity, but every matching open order is returned. The list is
     * empty when nothing matches.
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
     * Lists guests of one kind. Delivery guests have regular 'D', assign-to-guest guests 'N', and
     * any other type gets 'Y'. The 'dummy' guest is always left out.
     */
    public List<GuestEntity> getGuests(int guestListType) throws Exception {
        List<GuestEntity> guests = new LinkedList<>();

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append(guestFieldList());
        query.append(" FROM guests ");
        query.append(" WHERE name" + " !=").append(toSqlValue("dummy"));
        if(guestListType == TableMapActivity.GUEST_LIST_TYPE.DELIVERY.ordinal()){
            query.append(" AND regular = 'D'");
        } else if(guestListType == TableMapActivity.GUEST_LIST_TYPE.ASSING_TO_GUEST.ordinal()){
            query.append(" AND regular = 'N'");
        } else {
            query.append(" AND regular = 'Y' ");
        }
        // Deleted guests still appear while they have an unfinished order, so open bills stay
        // reachable.
        query.append(" AND (deleted_at IS NULL")
                .append(" OR deleted_at IS NOT NULL ")
                .append(" AND id IN (SELECT guest_id FROM orders WHERE finished_at IS NULL)")
                .append(" AND device_id IN (SELECT guest_device_id FROM orders WHERE finished_at IS NULL))")
                .append(" ORDER BY LOWER(name) COLLATE LOCALIZED ASC");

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
            // Open amounts are keyed as "id@deviceId", for example "5@tab2". This must match the
            // key built by getMoneyOn.
            String key = guest.getId() + "@" + guest.getDeviceId();
            if(moneyOnMap.containsKey(key)) {
                guest.setMoneyOnList(moneyOnMap.get(key));
            }
            // Cards and balance are loaded with one extra query per guest.
            guest.setCards(getGuestCards(guest.getId(), guest.getDeviceId()));
            guest.setBalance(getGuestBalance(guest.getId(), guest.getDeviceId()));
            guests.add(guest);

            cursor.moveToNext();
        }
        cursor.close();
        // An empty result still yields one blank guest, so callers always get at least one
        // element.
        if(guests.isEmpty()){
            guests.add(new GuestEntity());
        }
        return guests;
    }

    /**
     * Lists only boss and waiter users. Deleted users are kept while they still have an unfinished
     * staff order.
     */
    public List<UserEntity> getUsers() throws Exception {
        String boss = String.valueOf(UserEntity.USER_RIGHTS.BOSS.ordinal());
        String waiter = String.valueOf(UserEntity.USER_RIGHTS.WAITER.ordinal());

        Map<String, List<Double>> moneyOnMap = getMoneyOn("staff_id");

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
            // Staff amounts are keyed as "id@server", for example "3@server", since users come
            // from the server and have no device id.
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

    private boolean isCategoryDiscountable(int categoryId) throws Exception {
        String query = "SELECT discountable FROM categories WHERE id = " + categoryId;
        String discountable = simpleLoadString(query);
        return Util.toBoolean(discountable);
    }

    /**
     * Returns id and device_id of the unfinished order where column equals the value. For guest_id
     * the guest's device id is also required, because guest ids repeat across devices.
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
     * Allocates the next order id per device, inserts the order and queues the statement for sync.
     * Ids are numbered separately for each device, so (id, device_id) identifies an order.
     */
    public int createOrder(String openTypeKeyColumn, int openTypeKeyColumnValue, String deviceId, String uuid) throws Exception {
        String sql = "SELECT max(id)";
        sql += " FROM orders";
        sql += " WHERE device_id = " + toSqlValue(deviceId);
        sql += " ";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        // With no orders for this device, max(id) is NULL and getInt reads it as 0. For example, a
        // max of 41 gives order id 42.
        int maxId = cursor.getInt(0);
        int orderId = Util.isSet(maxId) ? maxId + 1 : 1;

        sql = "INSERT INTO orders (id, " + openTypeKeyColumn + ", created_at, device_id";
        // Guest orders also need the guest's device id to identify the guest, so the column and
        // the uuid value are added as a pair.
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
        // The exact SQL text is stored in the ORDERS table's store after it runs locally, so it
        // can be replayed elsewhere.
        insertSqlStore(new SqlStore(sql, CreateTables.TABLES.ORDERS.name()));

        cursor.close();
        return orderId;
    }

    /**
     * Only visible, not deleted categories with status 1 or 3, sorted by sort and then name.
     */
    public List<CategoryEntity> getCategories() {
        String query = "";
        query += getCategorySql();
        query += " WHERE visible = 'Y' AND status IN (1,3) ";
        query += " AND deleted_at IS NULL";
        query += " ORDER BY sort, name";

        return loadCategories(query);
    }

    /**
     * Stand categories are chosen by the stand flag and any positive status. Visibility and
     * deletion are not checked here.
     */
    public List<CategoryEntity> loadStandCategories() {
        String query = "";
        query += getCategorySql();
        query += " WHERE stand = 'Y' AND status > 0 ";
        query += " ORDER BY sort, name";

        return loadCategories(query);
    }

    /**
     * Reads columns by position, so the select list from getCategorySql must keep this column
     * order.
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
     * Visible, not deleted items of one category, sorted by sort and then name. For the stand
     * menu, recipe items are excluded.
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
     * Builds a map from category id to its items for every category in App's cached list. A
     * category with no items maps to an empty list.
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
     * Returns the item with the given id. If the id is no longer in the table, a placeholder named
     * as a deleted item is returned, using the price passed in, and the miss is logged. The result
     * is therefore never null.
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

        if(item == null){
            item = getDefaultItem(itemId, priceOut);

            App.crashlyticsLog(TAG, App.getContext().getString(R.string.deleted_item)
                            + " - id: " + itemId,
                    new Exception(App.getContext().getString(R.string.deleted_item)));
        }
        return item;
    }

    /**
     * Returns null when no item has this barcode. If several items share it, the last row read
     * wins. The barcode is bound as a parameter.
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
     * Placeholder for an item that is gone: id and price only, counted in pieces (DARAB), so
     * existing order lines can still be shown.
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
     * Returns at most limit ids, starting from offset 0, of visible, not deleted items whose
     * picture is marked dirty.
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
     * Same as getImagelessItems but for categories, with no limit.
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

    /**
     * Clears the dirty picture flag for the given ids. List.toString gives "[3, 7]", which becomes
     * "3, 7" for the IN clause.
     */
    public void massUpdateImageDirtyFlag(String tableName, List<Integer> ids) throws Exception {
        String idList = ids.toString().replace("[", "").replace("]", "");
        if (Util.isSet(idList)) {
            String sql = "update " + tableName + " set pic_dirty = 'N' WHERE  ";
            sql += " id IN (" + idList + ")";
            executeSql(sql);
        }
    }
}
