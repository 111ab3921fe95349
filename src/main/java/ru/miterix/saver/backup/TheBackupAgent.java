/*
 * Registers backup helpers for the database file and the "planning_preferences" shared
 * preferences. FileBackupHelper resolves names against getFilesDir, so that method is overridden
 * to return the database directory, where "Saver.db" lives.
 */
package ru.miterix.saver.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import java.io.File;

public class TheBackupAgent extends BackupAgentHelper {

    static final String DATABASE_FILE_NAME = "Saver.db";
    static final String SHARED_PREF_KEY = "SAVER_SHARED_PREF";
    static final String FILES_BACKUP_KEY = "SAVER_FILES";

    @Override
    public void onCreate() {
        FileBackupHelper file_helper = new FileBackupHelper(this, DATABASE_FILE_NAME);
        addHelper(FILES_BACKUP_KEY,file_helper);

        SharedPreferencesBackupHelper shared_pref_helper = new SharedPreferencesBackupHelper(this, "planning_preferences");
        addHelper(SHARED_PREF_KEY,shared_pref_helper);
    }

    @Override
    public File getFilesDir() {
        File path = getDatabasePath(DATABASE_FILE_NAME);
        return path.getParentFile();
    }


}
