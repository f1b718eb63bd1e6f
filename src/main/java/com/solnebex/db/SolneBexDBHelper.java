/*
 * Opens the application's SQLite database through one lazily created helper and builds its schema
 * from CreateTables. On creation each table statement runs in enum order; on any version change
 * every table is dropped by constant name and recreated, so stored rows are lost.
 */
package com.solnebex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SolneBexDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "solneBexDB";
    public static final int DATABASE_VERSION = 1;

    private static SolneBexDBHelper sInstance;

    public static SolneBexDBHelper getInstance(Context context) {

        if (sInstance == null) {
            // The application context is kept so the cached helper does not hold a shorter-lived
            // context.
            sInstance = new SolneBexDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private SolneBexDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (CreateTables.TABLES table : CreateTables.TABLES.values()) {
            db.execSQL(table.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (CreateTables.TABLES table : CreateTables.TABLES.values()) {
            db.execSQL("drop table if exists "+ table.name());
        }
        onCreate(db);
    }

}
