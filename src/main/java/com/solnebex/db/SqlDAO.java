/*
 * Shared SQL helpers over the protected db field, which the instance methods use as is, so a
 * subclass must assign it first. Statements are logged and executed; each load helper runs a raw
 * query and reads the first row, returning a fallback when no row comes back. Static toSqlValue
 * overloads turn Java values into literal text for string-built SQL, quoting strings with doubled
 * apostrophes and turning unset numbers into null.
 */
package com.solnebex.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SqlDAO {

    private static final String TAG = SqlDAO.class.getName();

    protected SQLiteDatabase db;

    protected void executeSql(StringBuilder sql) throws Exception {
        executeSql(sql.toString());
    }

    /**
     * SQLException is wrapped in a plain Exception, so callers catch one checked type.
     */
    public void executeSql(String sql) throws Exception{
        try {
            Log.d(TAG, sql);
            db.execSQL(sql);
        } catch (SQLException e) {
            throw new Exception(e);
        }
    }

    /**
     * If execSQL throws, setTransactionSuccessful is skipped and endTransaction in finally rolls
     * back; the SQLException then propagates unwrapped.
     */
    protected void executeTransactionalSql(String sql) throws SQLException {
        try {
            Log.d(TAG, sql);
            db.beginTransaction();
            db.execSQL(sql);
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
    }


    /**
     * Unset numbers, per Util.isSet, give Java null, and concatenating that into SQL text yields
     * the keyword null.
     */
    public static String toSqlValue(final double d)
    {
        return Util.isSet(d) ? Util.toString(d) : null;
    }

    public static String toSqlValue(final Double d)
    {
        return Util.isSet(d) ? Util.toString(d) : null;
    }

    public static String toSqlValue(final int i)
    {
        return Util.isSet(i) ? Util.toString(i) : null;
    }

    public static String toSqlValue(final Integer i)
    {
        return Util.isSet(i) ? Util.toString(i) : null;
    }

    public static String toSqlValue(final long l)
    {
        return Util.isSet(l) ? Util.toString(l) : null;
    }

    public static String toSqlValue(final Long l)
    {
        return Util.isSet(l) ? Util.toString(l) : null;
    }

    /**
     * Dispatches on runtime type to the typed overloads; a Date passes through
     * Util.dateTimeFromEpoch first, other objects are quoted via toString, and null gives null.
     */
    public static String toSqlValue(final Object o)
    {
        if (o instanceof String)
        {
            return toSqlValue((String) o);
        }
        else if (o instanceof Integer)
        {
            return toSqlValue((Integer) o);
        }
        else if (o instanceof Long)
        {
            return toSqlValue((Long) o);
        }
        else if (o instanceof Double)
        {
            return toSqlValue((Double) o);
        }
        else if (o instanceof Date)
        {
            return toSqlValue(Util.dateTimeFromEpoch(((Date) o).getTime()));
        }
        else if (o != null)
        {
            return toSqlValue(o.toString());
        }
        else
        {
            return null;
        }
    }

    /**
     * Always quoted: O'Neil becomes 'O''Neil', and unset text yields an empty quoted literal
     * rather than SQL null.
     */
    public static String toSqlValue(final String s)
    {
        return "\'" + toSqlValueWithoutApostrophe(s, "") + "\'";
    }

    /**
     * The cast means a non-String argument throws ClassCastException.
     */
    public static String toSqlValueWithoutApostrophe(final Object o, final String s)
    {
        String result = duplicateApostrophe((String) o);
        return Util.isSet(result) ? result : s;
    }

    private static String duplicateApostrophe(final String s)
    {
        return (s == null) ? null : s.replace("\'", "\'\'");
    }

    public String simpleLoadString(StringBuilder sql) throws Exception {
        return simpleLoadString(sql.toString());
    }

    /**
     * An empty result gives an empty string; a SQLiteException is replaced by an Exception that
     * carries no cause.
     */
    public String simpleLoadString(String sql) throws Exception {
        Log.d(TAG, sql);
        try {
            Cursor cursor = db.rawQuery(sql, null);

            cursor.moveToFirst();
            String result = "";
            if (cursor.getCount() > 0) {
                result = cursor.getString(0);
            }

            if (cursor != null) {
                cursor.close();
            }
            return result;
        }catch (SQLiteException e){
            throw new Exception();
        }
    }
    public int simpleLoadInt(StringBuilder sql) throws Exception {
        return simpleLoadInt(sql.toString());
    }

    public int simpleLoadInt(String sql) throws Exception {
        return Util.toInt(simpleLoadString(sql));
    }

    public Long simpleLoadLong(StringBuilder sql) throws Exception {
        return simpleLoadLong(sql.toString());
    }

    /**
     * No row or unset text returns Long.MIN_VALUE; non-numeric text makes Long.valueOf throw
     * NumberFormatException.
     */
    public Long simpleLoadLong(String sql) throws Exception {
        String res = simpleLoadString(sql);

        return (res == null || !Util.isSet(res)) ? Long.MIN_VALUE : Long.valueOf(res);
    }


    public double simpleLoadDouble(StringBuilder sql) throws Exception {
        return simpleLoadDouble(sql.toString());
    }

    /**
     * Not wrapped like simpleLoadString; with no row it returns Double.MIN_VALUE, the smallest
     * positive double, so a check such as result < 0 misses the empty case.
     */
    public double simpleLoadDouble(String sql) throws Exception {
        Log.d(TAG, sql);
        Cursor cursor = db.rawQuery(sql, null);

        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            double result = cursor.getDouble(0);
            if (cursor != null) {
                cursor.close();
            }
            return result;
        }
        cursor.close();
        return Double.MIN_VALUE;
    }

    public List<String> simpleLoadSingleRow(StringBuilder sql) throws Exception {
        return simpleLoadSingleRow(sql.toString());
    }

    /**
     * Every column of the first row, in order, as text; with no row the list is empty, not null.
     */
    public List<String> simpleLoadSingleRow(String sql) throws Exception {
        Log.d(TAG, sql);
        List<String> result = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0 ) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                result.add(cursor.getString(i));
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Drops and recreates table by table outside any transaction, losing all rows; a failure
     * partway leaves the schema half rebuilt.
     */
    public void recreateTables(){
        for(CreateTables.TABLES table : CreateTables.TABLES.values()){
            db.execSQL("drop table if exists "+ table.name());
            db.execSQL(table.toString());
        }
    }

}
