package com.solnebex.db;

import android.database.Cursor;
import android.util.Log;

import com.solnebex.App;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.PrintEntity;
import com.solnebex.entity.PrinterEntity;
import com.solnebex.entity.SqlStore;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SolneBexSqlDAO extends SqlDAO {

    public void saveBillPrintStatus(int billId, String deviceId, String printStatus) throws Exception  {
        StringBuilder sb = new StringBuilder("UPDATE bills");
        sb.append(" SET printed = ");
        sb.append(toSqlValue(printStatus));
        sb.append(" WHERE id = ").append(toSqlValue(billId));
        sb.append(" AND device_id = ").append(toSqlValue(deviceId)).append(" ");
        executeSql(sb);
        // Each local change is also written to sql_store, so the same statement text can later be
        // sent to other devices.
        insertSqlStore(new SqlStore(sb, CreateTables.TABLES.BILLS.name()));
    }

    public void saveOrderPrintStatus(List<ItemRowEntity> billItems, String printStatus) throws Exception  {
        StringBuilder sb = new StringBuilder();
        for (ItemRowEntity entry : billItems) {
            sb.append("UPDATE order_items");
            sb.append(" SET printed = ");
            sb.append(toSqlValue(printStatus));
            sb.append(" WHERE id = ").append(toSqlValue(entry.getId()));
            sb.append(" AND device_id = ").append(toSqlValue(entry.getDeviceId())).append(" ");
            // Each item is executed and logged as its own statement; the builder is emptied after
            // every pass so statements never pile up.
            executeSql(sb);
            insertSqlStore(new SqlStore(sb, CreateTables.TABLES.ORDER_ITEMS.name()));
            sb.setLength(0);
        }
    }

    enum INIT_TABLES {
        items, categories, users
    }

    public boolean checkInit() throws Exception {
        for (INIT_TABLES tableName : INIT_TABLES.values()) {
            int count = simpleLoadInt("SELECT COUNT(*) FROM " + tableName.name());
            if (count < 1) {
                return false;
            }
        }
        return true;
    }

    public void savePaying(String comment, int amount, int userId, String deviceId) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The next id is MAX(id) + 1, or 1 when the table is empty; two callers reading the same
        // maximum before either inserts would both pick the same id.
        int maxId = simpleLoadInt("SELECT MAX(id) FROM paying");
        sb.append("INSERT INTO paying")
                .append(" (id, from_user_id, amount, comment, created_at, operation, device_id)")
                .append(" VALUES (").append(toSqlValue(Util.isSet(maxId) ? maxId + 1 : 1));
        sb.append(",").append(toSqlValue(userId));
        // The amount is stored negated, so a payout of 500 is written as -500 with operation 'O'.
        sb.append(", ").append(toSqlValue(amount * -1));
        sb.append(", ").append(toSqlValue(comment));
        sb.append(", ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
        sb.append(", 'O'");
        sb.append(",").append(toSqlValue(deviceId)).append(")");
        executeSql(sb);
        // Payments are logged with priority 2, so getNumberOfDirtyRecords counts them only when
        // asked for non-business records.
        SqlStore sqlStore = new SqlStore(sb.toString(), CreateTables.TABLES.PAYING.name(), Integer.valueOf(2));
        insertSqlStore(sqlStore);
    }

////////// device
public void saveDevice(String deviceId, String deviceName, String deviceIp) throws Exception {
    StringBuilder sb = new StringBuilder();
    sb.append("DELETE FROM devices")
            .append(" WHERE id").append(" = ").append(toSqlValue(deviceId));
    executeSql(sb);
    insertSqlStore(new SqlStore(sb, CreateTables.TABLES.DEVICES.name()));
    // A missing name falls back to the id, so the devices row never holds an empty name.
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

    public void updateLastStatus() throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE devices");
        sb.append(" SET last_status_at = ").append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
        sb.append(" WHERE id = ").append(toSqlValue(App.getDeviceId_2()));
        executeSql(sb);
        insertSqlStore(new SqlStore(sb, CreateTables.TABLES.DEVICES.name()));
    }

    public void saveDeviceIp(String deviceIp) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Adds the IP only if no row with it exists, so repeated calls leave one row per IP; this
        // insert is not logged to sql_store.
        sb.append(" SELECT ip FROM devices").append(" WHERE ip = ").append(toSqlValue(deviceIp)).append("");
        String loadedIp = simpleLoadString(sb);
        if (!Util.isSet(loadedIp)) {
            sb.setLength(0);
            sb.append("INSERT INTO devices").append(" (ip)")
                    .append(" VALUES (").append(toSqlValue(deviceIp)).append(")");
            executeSql(sb);
        }
    }

    public void deleteDeviceIp(String deviceIp) throws Exception {
        executeSql(new StringBuilder().append(" DELETE FROM devices").append(" WHERE ip = ").append(toSqlValue(deviceIp)).append(""));
    }

    public String getDeviceName(String deviceId) throws Exception {
        return simpleLoadString("SELECT name FROM devices WHERE id = " + toSqlValue(deviceId));
    }
//////// printer

    public List<PrinterEntity> getPrinters() {
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT id, ip, name FROM printers");
        // Rows with ip 'N', the bill printer with id -1, and deleted printers are left out of the
        // list.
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

    public String getBillPrinterName() throws Exception {
        return getBillPrinter("name");
    }

    public String getBillPrinterIp() throws Exception {
        return getBillPrinter("ip");
    }

    /**
     * Looks up the bill printer with id -1 first, then the printer with id 1, then a fixed
     * address; fieldName is concatenated into SQL, so only column names may be passed.
     */
    private String getBillPrinter(String fieldName) throws Exception {
        String selectBillPrinterIp = "SELECT " + fieldName + " FROM printers WHERE id = ";
        String billPrinter = simpleLoadString(selectBillPrinterIp + " -1");
        if (!Util.isSet(billPrinter)) {
            // взять данные с default printer
            billPrinter = simpleLoadString(selectBillPrinterIp + " 1");
            if (!Util.isSet(billPrinter)) {
                billPrinter = "192.168.1.145";
            }
        }
        return billPrinter;
    }

    public void saveBillPrinter(PrinterEntity printer) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The bill printer row always has id -1; it is updated when present and inserted
        // otherwise, and the change is not logged to sql_store.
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

    public List<String> getTargetDevicesId() {
        StringBuilder sb = new StringBuilder();
        String currentDeviceIp = toSqlValue(Util.getIpAddress());
        // Lists every known device IP except this device's own.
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

    public PrintEntity getPrintEntity() {
        PrintEntity printEntity = new PrintEntity();
        // Fetches every print setting in one query; keys that are missing leave the PrintEntity
        // fields at their defaults.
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
        // printer.printed.order.nr is selected but no branch sets it; getPrintedOrderNr reads it
        // on its own.
        sql += "," + toSqlValue("printer.printed.order.nr");
        sql += ")";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String key = cursor.getString(0);
            String value = cursor.getString(1);
            // A null value becomes an empty string, and the exchange rate then becomes "0", so
            // Double.valueOf never gets null or an empty string.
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

    public int getPrintedOrderNr() throws Exception {
        String sql = "SELECT value FROM environment_prop"
                + " WHERE env_key = " + toSqlValue("printer.printed.order.nr");
        return simpleLoadInt(sql);
    }

    /**
     * Despite the name, this writes the given number as is; the caller must pass the value already
     * increased, and nothing changes if the key row does not exist.
     */
    public void increasePrintedOrderNr(int printedOrderNr) throws Exception {
        String sql = "UPDATE environment_prop"
                + " SET value = " + printedOrderNr + " WHERE env_key= "
                + toSqlValue("printer.printed.order.nr");
        executeSql(sql);
    }

    public void setDefaultPrintedOrderNr() throws Exception {
        setPrintedOrderNr(1);
    }

    /**
     * Delete then insert, so the key row exists afterwards even if it was missing before.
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

    public void clearNotDirtyData(String deviceId) throws Exception {
        StringBuilder sb = new StringBuilder();
        // delete all client_log
        sb.append("DROP TABLE client_log");
        executeSql(sb.toString());
        sb.setLength(0);
        sb.append(CreateTables.TABLES.CLIENT_LOG.toString());
        executeSql(sb.toString());
        // delete previous paying records:
        sb.setLength(0);
        // Keeps only the row with the highest id in paying, so savePaying can still take MAX(id) +
        // 1 as the next id after a cleanup.
        sb.append(" DELETE FROM paying WHERE id < (SELECT MAX(id) FROM paying)");
        executeSql(sb.toString());
        // delete previous  STAND  save previous stand
        sb.setLength(0);
        // Deletes every stand row below the newest id written by this device, whichever device
        // wrote them.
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
        sb.append(" DELETE FROM storage")
                .append(" WHERE id < (SELECT MAX(id) FROM storage").append(")");
        executeSql(sb.toString());
        // delete previous  sql_store
        sb.setLength(0);
        // A zero count of entries with dirty = 'Y' means nothing is waiting in sql_store, so the
        // table is dropped and recreated instead of trimmed; otherwise only non-dirty entries
        // below the newest id go.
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
        // Removes bills of finished orders but keeps the newest bill of this device.
        sb.append("DELETE FROM bills")
                .append(" WHERE order_id IN ")
                .append(" (SELECT id FROM orders")
                .append(" WHERE finished_at IS NOT NULL) ")
                .append(" AND id != (SELECT MAX(id) FROM bills")
                .append(" WHERE device_id = ").append(toSqlValue(deviceId)).append(")");
        executeSql(sb.toString());
        //  delete order items
        sb.setLength(0);
        sb.append("DELETE FROM order_items")
                .append(" WHERE order_id IN ")
                .append(" (SELECT id FROM orders")
                .append(" WHERE finished_at IS NOT NULL) ")
                .append(" AND id != (SELECT MAX(id) FROM order_items")
                .append(" WHERE device_id = ").append(toSqlValue(deviceId)).append(")");
        executeSql(sb.toString());
        //  delete orders
        sb.setLength(0);
        // Orders go last, after bills and order_items, because both of those find their rows
        // through this table's finished_at.
        sb.append("DELETE FROM orders")
                .append(" WHERE id IN ")
                .append(" (SELECT id FROM orders")
                .append(" WHERE finished_at IS NOT NULL) ")
                .append(" AND id != (SELECT MAX(id) FROM orders")
                .append(" WHERE device_id = ").append(toSqlValue(deviceId)).append(")");
        executeSql(sb.toString());
        //  delete guests
        sb.setLength(0);
        // Deletes only this device's deleted guests older than its newest guest; if the device has
        // none, the comparison uses whatever simpleLoadInt returns.
        int lastInsertedOnThisDeviceGuestId = simpleLoadInt(" SELECT MAX(id) FROM guests WHERE device_id = " + toSqlValue(deviceId) + " ");
        sb.append("DELETE FROM guests")
                .append(" WHERE id < " + toSqlValue(lastInsertedOnThisDeviceGuestId))
                .append(" AND device_id = " + toSqlValue(deviceId))
                .append(" AND deleted_at IS NOT NULL ");
        executeSql(sb.toString());
    }

    /**
     * Returns row counts for logging; a failure is logged and the result holds only the lines
     * built before it.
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

    public boolean validateUniqueGuestName(String newName) throws Exception {
        boolean isUnique = true;
        // A name is taken if it matches, ignoring case, an active guest named either the same or
        // the same with a trailing "*".
        String sql = "SELECT 1  FROM guests WHERE (UPPER( name ) = UPPER(" + toSqlValue(newName) + ") ";
        sql += "    OR UPPER( name ) = UPPER(" + toSqlValue(newName + "*") + ")) AND deleted_at IS NULL";
        isUnique = !Util.isSet(simpleLoadString(sql));
        return isUnique;
    }

    public String getLastStatusDate() throws Exception{
        String selectStatusDate = "SELECT last_status_at FROM devices WHERE id = " + toSqlValue(App.getDeviceId_2());
        return simpleLoadString(selectStatusDate);
    }

    /**
     * The sync.max.delay setting is in minutes and returned in milliseconds, so 5 gives 300000;
     * with no setting the default is 180000, three minutes.
     */
    public long getSyncMaxDelay() throws Exception {
        String delay = getEnvironmentProp("sync.max.delay");
        if (delay != null && delay.length() > 0 ) {
            return Long.valueOf(delay) * 60 * 1000;
        } else {
            return 180 * 1000;
        }
    }

    public String getEnvironmentProp(String name) throws Exception {
        String selectInfo = "SELECT value FROM environment_prop WHERE env_key = " + toSqlValue(name);
        return simpleLoadString(selectInfo);
    }

    private String getDefaultPrinterIp() throws Exception {
        String s = simpleLoadString("SELECT ip FROM printers WHERE id = " + 1);
        if (!Util.isSet(s)) {
            s = "192.168.1.135";
        }
        return s;
    }

    public Map<Integer, String> getCategoryPrinterIpMap() throws Exception {
        StringBuilder sb = new StringBuilder();
        Integer cat_id;
        String cat_prn;
        Map<Integer, String> catPrinterMap = new TreeMap<Integer, String>();
        String defaultPrinterIp = getDefaultPrinterIp();
        sb.append("SELECT a.id, b.ip ");
        sb.append(" FROM categories a ");
        sb.append(" LEFT JOIN printers b ON a.printer_id = b.id ");
        // A category without a printer, or whose printer has no IP, gets the IP of printer 1.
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
            // A null print_count reads as 0 through getInt; a count that Util.isSet rejects
            // becomes 1.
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

    public Map<String, String> getPrinterIpNameMap() {
        StringBuilder sb = new StringBuilder();
        String ip;
        String name;
        sb.append(" SELECT ip, name FROM printers");
        sb.append(" WHERE deleted_at IS NULL");
        // Keyed by IP, so when printers share an IP the last row read wins.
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

    public Long getSqlStoreInfo(boolean isDirty) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (isDirty) {
            sb.append(" select count(*) from sql_store  ").append(" where dirty = 'Y'");
        } else {
            sb.append(" select count(*) from sql_store  ").append(" where dirty = 'N'");
        }
        return simpleLoadLong(sb.toString());
    }


    public Long getNumberOfDirtyRecords(boolean isOnlyBusinessRecords) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT count(*) FROM sql_store").append(" WHERE dirty = 'Y'");
        // Priority 1 marks business records; every other dirty entry has a priority above 1.
        if (isOnlyBusinessRecords) {
            sb.append(" AND priority = 1");
        } else {
            sb.append(" AND priority > 1");
        }
        return simpleLoadLong(sb.toString());
    }

}
