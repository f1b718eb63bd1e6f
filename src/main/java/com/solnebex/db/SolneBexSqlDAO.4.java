package com.solnebex.db;

import android.database.Cursor;
import android.util.Log;

import com.solnebex.App;
import com.solnebex.db.CreateTables.TABLES;
import com.solnebex.entity.DeskEntity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.GuestsAddressEntity;
import com.solnebex.entity.SqlStore;
import com.solnebex.entity.StandItemEntity;
import com.solnebex.entity.UserEntity;
import com.solnebex.network.ApiHelper;
import com.solnebex.util.Const;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.solnebex.util.Util.isSet;
import static com.solnebex.util.Util.toBoolean;

public class SolneBexSqlDAO extends SqlDAO {

    private static final String TAG;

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
        insertSqlStore(new SqlStore(sql, TABLES.GUESTS_ADDRESS.name()));
        return guestsAddressId;
    }

    private void addToFields(String sql, String concat) {
        if(isSet(sql)){
            sql = sql.concat(",");
        }
    }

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

    public UserEntity getUser(final Integer userId){
        return getUser(userId, null);
    }

    public UserEntity getUser(final String userName){
        return getUser(Integer.MIN_VALUE, userName);
    }

    public UserEntity getUser(final Integer userId, final String userName){
        UserEntity userEntity = null;
        String sql = "";
        String[] selectionArgs = null;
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

    public Integer validateUserPassword(String password) throws Exception {
        return simpleLoadInt("SELECT id FROM users"
                .concat(" WHERE password = ").concat(toSqlValue(Util.createMD5(password))));
    }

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

    public void truncateTables() throws Exception {
        TABLES[] tables = TABLES.values();
        for (TABLES table : tables) {
            executeSql("TRUNCATE TABLE ".concat(table.name()));
        }
    }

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

    private String handleSqlliteMySqlDifferences(String sql){
        return sql.replace("datetime('now','localtime')", "now()");
    }

    private String handleSqlliteMySqlDifferencesReverse(String sql){
        return sql.replace("now()", "datetime('now','localtime')").replace("NOW()", "datetime('now','localtime')");
    }

    public List<SqlStore> getJsonSqlStoreData(){
        return listJsonSqlStore(false);
    }

    public List<SqlStore> getLogFromJsonSqlStore(){
        return listJsonSqlStore(true);
    }

    private List<SqlStore> listJsonSqlStore(boolean log){
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT id, sql, device_id, table_name, priority, dirty FROM sql_store WHERE dirty = 'Y' ");
        // priority 5 marks log entries
        if(log)
            sql.append("  AND priority = 5 ");
        else
            sql.append("  AND priority != 5 ");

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

    public void undirtyJsonSqlStore(Integer id) throws Exception {
            executeSql("UPDATE sql_store SET dirty = 'N' WHERE id=".concat(toSqlValue(id)));
    }

    public void writeLog(String name, String description)
    {
        writeLog(name, description,
                App.getUser_2() == null ? -1 : App.getUser_2().getId());
    }

    public void writeLog(String name, String description, int userId)
    {
        StringBuilder sql = new StringBuilder();
        try {
            int priority = name.equals(Const.LOG_TYPES.EXCEPTION.toString()) ? 5 : 3;

            sql.append("INSERT INTO client_log (name, description, created_at, sync_at, device_id, user_id) VALUES (");
            sql.append(toSqlValue(name));
            sql.append(",");
            sql.append(toSqlValue(description));
            sql.append(", ");
            sql.append(toSqlValue(Util.dateTimeFromEpoch(System.currentTimeMillis())));
            sql.append("");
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

    public boolean checkClientExist() throws Exception {
        return toBoolean(simpleLoadString("SELECT 1 FROM environment_prop WHERE env_key = ".concat(
                toSqlValue(ApiHelper.JSON_TAGS.CLIENT_NAME.toString()))));
    }

    public void updateEnvProp(final String envKey, final String value) throws Exception {
        String sql = "";
        Integer priority = 3;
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

    public void deleteEnvironmentProp() throws Exception{
        StringBuilder sql = new StringBuilder("");
        sql.append(" DELETE FROM ").append("environment_prop ");
        executeSql(sql.toString());
    }

    public int saveStand(Map<Integer, StandItemEntity> stand, int userId, String deviceId)
            throws Exception {
        long timeStamp = System.currentTimeMillis();

        //save new goods
        int count = stand.size();
        int standId = simpleLoadInt("SELECT MAX(id)+1 FROM stand");
        if(!isSet(standId)){
            standId = 1;
        }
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
        insertSqlStore(new SqlStore(standSql, TABLES.STAND.name(), 2));

        int standItemId = simpleLoadInt("SELECT MAX(id)+1 FROM stand_items");
        if(!isSet(standItemId)){
            standItemId = 1;
        }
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

        StringBuilder updateStand = new StringBuilder("UPDATE ".concat(
                "stand SET dirty = 'Y' WHERE id = "));
        updateStand.append(toSqlValue(standId));
        executeSql(updateStand.toString());
        insertSqlStore(new SqlStore(updateStand, TABLES.STAND.name(), 2));

        return standId;
    }

}
