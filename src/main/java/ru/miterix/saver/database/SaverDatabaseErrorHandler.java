/*
 * Handles a corruption report from SQLite by logging it and then deleting the affected database
 * files from disk. If the database is open, onCorruption first asks it for its attached databases
 * and then closes it, ignoring any SQLiteException from either step. A finally block then deletes
 * every attached file, or only the main file if the list could not be read. A closed database just
 * has its main file deleted. deleteDatabaseFile skips in-memory and blank paths and logs failures
 * instead of throwing them.
 */
package ru.miterix.saver.database;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.List;

public class SaverDatabaseErrorHandler implements DatabaseErrorHandler {

    private static final String TAG = "SaverDBErrorHandler";

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        Log.e(TAG, "Corruption reported by sqlite on database: " + dbObj.getPath());

        if (dbObj.isOpen()) {
            List<Pair<String, String>> attachedDbs = null;
            try {
                try {
                    // The list is read while the connection is still open, because it comes from
                    // that connection. The main database is one of its entries, so the loop below
                    // deletes the main file as well.
                    attachedDbs = dbObj.getAttachedDbs();
                } catch (SQLiteException e) {
                }
                try {
                    dbObj.close();
                } catch (SQLiteException e) {
                }
            } finally {
                if (attachedDbs != null) {
                    // Delete all attached databases.
                    for (Pair<String, String> p : attachedDbs) {
                        deleteDatabaseFile(p.second);
                    }
                } else {
                    // This is odd.. we can not get the attached databases. Lets delete the main db file alone.
                    deleteDatabaseFile(dbObj.getPath());
                }
            }
        } else {
            // delete all its files
            deleteDatabaseFile(dbObj.getPath());
        }

    }

    private void deleteDatabaseFile(String fileName) {
        // An in-memory or blank path has no file behind it, so nothing is deleted.
        if (fileName.equalsIgnoreCase(":memory:") || fileName.trim().length() == 0) {
            return;
        }
        Log.e(TAG, "deleting the database file: " + fileName);
        try {
            SQLiteDatabase.deleteDatabase(new File(fileName));
        } catch (Exception e) {
            /* print warning and ignore exception */
            Log.w(TAG, "delete failed: " + e.getMessage());
        }
    }
}
