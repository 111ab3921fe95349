/*
 * Recomputes how often each source is used, stores that count in its order_number column, and then
 * tells the backup service that data changed. onHandleIntent runs the recount before the backup
 * request, so the backup sees the new values. For each row of SOURCES, it counts the OPERATIONS
 * rows that name that source as from_source or to_source and writes the count back.
 */
package ru.miterix.saver.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.NotificationCompat;

import java.util.Date;

import ru.miterix.saver.R;
import ru.miterix.saver.database.SaverDBHelper;

/**
 * Сервис для пересчитывания поля использования
 * в таблице SOURCES
 */

public class RecountSourcesUsage extends IntentService {

    public RecountSourcesUsage() {
        super("RecountSourcesUsage");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        recountSourcesUsage();
        requestBackup();
    }

    private void recountSourcesUsage() {

        SaverDBHelper DBHelper = new SaverDBHelper(getApplicationContext());
        // Writable because the loop updates SOURCES while the sources cursor is still open.
        SQLiteDatabase DB = DBHelper.getWritableDatabase();

        String[] selection = {"_id"}; // id источника
        Cursor sources = DB.query("SOURCES", selection,
                null, null, null, null, null);

        while (sources.moveToNext()) {
            // проходим цикл по списку источников
            int SourceID = sources.getInt(sources.getColumnIndex("_id"));    // текущий ID источника

            // выясняем частоту использования i'ого источника
            // и заносим INT в поле USAGES
            String[] selection1 = {"_id"};
            // Example: operations (from 5, to 7) and (from 7, to 7) both match source 7, giving 2;
            // an operation with the same source on both sides counts once.
            String where = "from_source=" + SourceID + " OR to_source=" + SourceID;
            Cursor operations = DB.query("OPERATIONS",
                    selection1, where, null, null, null, null
            );
            int USAGES = operations.getCount();
            // Closed on each pass so that no cursor stays open for every source.
            operations.close();

            ContentValues SOURCE_USAGES = new ContentValues();
            SOURCE_USAGES.put("order_number", USAGES);
            where = "_id=" + SourceID;
            DB.update("SOURCES", SOURCE_USAGES, where, null);
        }

        sources.close();
        DB.close();
        DBHelper.close();
    }

    // если данные изменились, в тч поле частоты использования
    // надо оповестить сервис резервирования и попросить записать изменения в БД
    public void requestBackup() {
        // dataChanged only schedules a backup; the system decides when it runs.
        BackupManager bm = new BackupManager(this);
        bm.dataChanged();
    }

    // уведомление о вводе операции
    private void enteringNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification_piggy);
        builder.setContentTitle("Здравствуйте!");
        builder.setContentText("Сервис запущен и уже сделал всю работу, епта.");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Dividing milliseconds by 1,000,000,000 gives a value that changes about every 11.6 days,
        // so notifications within that span share an ID and replace each other.
        int ID = (int) (new Date().getTime() / 1000000000);
        mNotificationManager.notify(ID, builder.build());
    }
}
