/*
 * Holds process-wide database access: it records itself as a singleton, owns one SaverDBHelper and
 * a Helper built on its writable database, and can rebuild both after corruption. Crash reporting
 * starts in attachBaseContext, before onCreate.
 */
package ru.miterix.saver;

import android.app.Application;
import android.content.Context;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import ru.miterix.saver.database.SaverDBHelper;

@ReportsCrashes(mailTo = "crash-reports@saver.example",
                mode = ReportingInteractionMode.TOAST,
                resToastText = R.string.acra_crash_toast_text)
public class SaverApplication extends Application {

    private SaverDBHelper DBHelper;
    private Helper helper;
    private static SaverApplication singleton;
    private final String TAG = "SaverApplication";

    /**
     * Returns null until onCreate has run.
     */
    public static SaverApplication getInstance() {
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
        DBHelper = new SaverDBHelper(this);
        helper = new Helper(this, getDatabase());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
    }

    public SQLiteDatabase getDatabase() {
        return DBHelper.getWritableDatabase();
    }

    /**
     * Reports corruption on the open database to a DefaultDatabaseErrorHandler, then rebuilds
     * Helper on a fresh getDatabase() call and refreshes widgets.
     */
    public void createNewDBAfterCorruption() {
        DBHelper = new SaverDBHelper(this, new DefaultDatabaseErrorHandler());
        DBHelper.getDatabaseErrorHandler().onCorruption(DBHelper.getWritableDatabase());
        helper = new Helper(this, getDatabase());

        helper.updateWidgets();

    }
}
