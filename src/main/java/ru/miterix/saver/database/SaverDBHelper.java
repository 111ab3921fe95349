/*
 * Creates and upgrades the SQLite schema of Saver.db, which has tables for sources, operations,
 * plans, classes and templates. A new database gets the full schema from onCreate. An existing one
 * runs, in ascending order, each upgrade step above its old version. Each step adds columns or a
 * table and gives existing rows default values. An error handler passed to the second constructor
 * is forwarded to SQLiteOpenHelper and kept for getDatabaseErrorHandler.
 */
package ru.miterix.saver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SaverDBHelper extends SQLiteOpenHelper {

    Context context;
    DatabaseErrorHandler databaseErrorHandler;

    /**
     * This returns null when the one-argument constructor was used.
     */
    public DatabaseErrorHandler getDatabaseErrorHandler() {
        return databaseErrorHandler;
    }

    public SaverDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * SQLiteOpenHelper calls this handler when it detects corruption, and it is also kept in a
     * field for callers.
     */
    public SaverDBHelper(Context context, DatabaseErrorHandler errorHandler) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, errorHandler);
        this.context = context;
        this.databaseErrorHandler = errorHandler;
    }

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 23;
    /**
     * This is the same file name the backup agent registers for backup.
     */
    public static final String DATABASE_NAME = "Saver.db";

    /**
     * Under SQLite's type-name rules, LONG gives NUMERIC affinity, so whole-number sums and dates
     * are stored as integers.
     */
    private static final String SQL_CREATE_SOURCES_TABLE =
            "CREATE TABLE SOURCES (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "name TEXT, " +
                    "category INTEGER, " +
                    "start_sum LONG, " +
                    "aim_sum LONG, " +
                    "order_number INTEGER, " +
                    "visibility INTEGER, " +
                    "adding_date LONG" +
                    ");";

    private static final String SQL_DELETE_SOURCES_TABLE =
            "DROP TABLE IF EXISTS SOURCES";

    private static final String SQL_CREATE_OPERATIONS_TABLE =
            "CREATE TABLE OPERATIONS (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "category INTEGER, " +
                    "name TEXT, " +
                    "date LONG, " +
                    "adding_date LONG, " +
                    "sum LONG, " +
                    "from_source INTEGER, " +
                    "to_source INTEGER, " +
                    "class INTEGER, " +
                    "comment TEXT, " +
                    "plan_id INTEGER" +
                    ");";

    private static final String SQL_DELETE_OPERATIONS_TABLE =
            "DROP TABLE IF EXISTS OPERATIONS";

    private static final String SQL_CREATE_PLANS_TABLE =
            "CREATE TABLE PLANS (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "category INTEGER, " +
                    "name TEXT, " +
                    "sum LONG, " +
                    "state INTEGER, " +
                    "planning_date INTEGER, " +
                    "operation_id INTEGER" +
                    ");";

    private static final String SQL_DELETE_PLANS_TABLE =
            "DROP TABLE IF EXISTS PLANS";

    private static final String SQL_CREATE_CLASSES_TABLE =
            "CREATE TABLE CLASSES (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "category INTEGER, " +
                    "name TEXT" +
                    ");";

    private static final String SQL_DELETE_CLASSES_TABLE =
            "DROP TABLE IF EXISTS CLASSES";

    private static final String SQL_CREATE_TEMPLATES_TABLE =
            "CREATE TABLE TEMPLATES (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "category INTEGER, " +
                    "name TEXT, " +
                    "sum LONG, " +
                    "from_source INTEGER, " +
                    "to_source INTEGER, " +
                    "class INTEGER" +
                    ");";

    private static final String SQL_DELETE_TEMPLATES_TABLE =
            "DROP TABLE IF EXISTS TEMPLATES";

    /**
     * This runs only when no database file exists. It already includes every column the upgrade
     * steps add, so a fresh install skips onUpgrade.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_SOURCES_TABLE);
        db.execSQL(SQL_CREATE_OPERATIONS_TABLE);
        db.execSQL(SQL_CREATE_PLANS_TABLE);
        db.execSQL(SQL_CREATE_CLASSES_TABLE);
        db.execSQL(SQL_CREATE_TEMPLATES_TABLE);
    }

    /**
     * These are independent ifs, not a switch: a version 17 database runs all six steps, and a
     * version 21 database runs only v22 and v23. The order matters because v20 updates the
     * visibility column that v19 adds.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 18) upgrade_DB_to_v18(db);
        if (oldVersion < 19) upgrade_DB_to_v19(db);
        if (oldVersion < 20) upgrade_DB_to_v20(db);
        if (oldVersion < 21) upgrade_DB_to_v21(db);
        if (oldVersion < 22) upgrade_DB_to_v22(db);
        if (oldVersion < 23) upgrade_DB_to_v23(db);
    }

    public void upgrade_DB_to_v18(SQLiteDatabase db) {
        final String SQL_ADD_ORDER_COLUMN =
                "ALTER TABLE SOURCES" +
        " ADD COLUMN order_number INTEGER";

        db.execSQL(SQL_ADD_ORDER_COLUMN);

        // ALTER TABLE leaves the new column null in old rows, so every existing source is set to
        // order_number 1.
        ContentValues values = new ContentValues();
        values.put("order_number" , 1);
        db.update("SOURCES", values,null, null);

    }

    public void upgrade_DB_to_v19(SQLiteDatabase db) {
        final String SQL_ADD_VISIBILITY_COLUMN =
                "ALTER TABLE SOURCES" +
                        " ADD COLUMN visibility INTEGER";

        db.execSQL(SQL_ADD_VISIBILITY_COLUMN);

        ContentValues values = new ContentValues();
        values.put("visibility" , 0);
        db.update("SOURCES", values,null, null);

    }

    /**
     * This sets visibility 0 on every source again without changing the schema. Right after v19 it
     * writes the same values.
     */
    public void upgrade_DB_to_v20(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("visibility" , 0);
        db.update("SOURCES", values,null, null);
    }

    public void upgrade_DB_to_v21(SQLiteDatabase db) {
        final String SQL_ADD_COMMENT_COLUMN =
                "ALTER TABLE OPERATIONS" +
                        " ADD COLUMN comment TEXT";

        db.execSQL(SQL_ADD_COMMENT_COLUMN);

        // Existing operations get an empty comment instead of null.
        ContentValues values = new ContentValues();
        values.put("comment", "");
        db.update("OPERATIONS", values,null, null);

        Log.d("DATABASE_UPDATE", "Database upgraded to v21.");
    }

    public void upgrade_DB_to_v22(SQLiteDatabase db) {

        final String SQL_ADD_STATE_COLUMN =
                "ALTER TABLE PLANS" +
                        " ADD COLUMN state INTEGER";

        final String SQL_ADD_PLANNING_DATE_COLUMN =
                "ALTER TABLE PLANS" +
                        " ADD COLUMN planning_date INTEGER";

        db.execSQL(SQL_ADD_STATE_COLUMN);
        db.execSQL(SQL_ADD_PLANNING_DATE_COLUMN);

        // Both new columns start at 0 on every plan. The next update overrides state for linked
        // plans, so these two updates must stay in this order.
        ContentValues values = new ContentValues();
        values.put("planning_date", 0);
        values.put("state", 0);
        db.update("PLANS", values,null, null);

        // plans already linked to an operation are marked with state 1
        ContentValues values_state = new ContentValues();
        values_state.put("state", 1);
        // A null operation_id does not match <>0 in SQL, so such plans keep state 0.
        String selection = "operation_id<>0";

        db.update("PLANS", values_state,selection, null);


        Log.d("DATABASE_UPDATE", "Database upgraded to v22.");
    }

    public void upgrade_DB_to_v23(SQLiteDatabase db) {

        // This reuses the statement from onCreate, so an upgraded TEMPLATES table matches a
        // freshly created one.
        db.execSQL(SQL_CREATE_TEMPLATES_TABLE);
        Log.d("DATABASE", "DB upgraded to v.23");
    }



}
