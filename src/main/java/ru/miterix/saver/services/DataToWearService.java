/*
 * Answers Wear data-layer events by rebuilding the list of sources with their current balances and
 * publishing it under the /sources path. onDataChanged creates the helper and a Wearable client
 * and connects it with a blocking call. It calls fillSourcesData only when a deleted item on that
 * path arrives. fillSourcesData reads the database and puts the data item through that same
 * connected client. The client is disconnected at the end of the call whether or not the
 * connection succeeded.
 */
package ru.miterix.saver.services;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.miterix.saver.Helper;
import ru.miterix.saver.database.SaverDBHelper;

/**
 * Сервис для передачи данных на часы Wear
 */

public class DataToWearService extends WearableListenerService {

    /**
     * Created anew on each onDataChanged and shared with fillSourcesData, which needs it already
     * connected.
     */
    GoogleApiClient mGoogleApiClient;
    Helper helper;

    // Константы путей и ключей
    public static final String PATH_TO_SOURCES_DATA = "/sources";
    /**
     * Keys of the data map; names and sums are parallel arrays, so entry i of one belongs to entry
     * i of the other.
     */
    public static final String SOURCES_NAMES = "SOURCES_NAMES";
    public static final String SOURCES_SUMS = "SOURCES_SUMS";

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        helper = new Helper(this);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();

        // Waits up to 30 seconds; if the connection fails, no events are processed.
        ConnectionResult connectionResult = mGoogleApiClient.blockingConnect(30, TimeUnit.SECONDS);

        if (connectionResult.isSuccess()) {
            for (DataEvent event : dataEvents) {
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    // DataItem changed
                } else if (event.getType() == DataEvent.TYPE_DELETED) {
                    DataItem item = event.getDataItem();
                    // A deletion of the /sources item acts as the request to send it again;
                    // compareTo returning 0 means the paths match exactly.
                    if (item.getUri().getPath().compareTo(PATH_TO_SOURCES_DATA) == 0) {
                        fillSourcesData();
                    }
                }
            }
        }
        mGoogleApiClient.disconnect();
    }

    private void fillSourcesData() {

        // получаем список источников
        SaverDBHelper DBHelper = new SaverDBHelper(this);
        SQLiteDatabase DB = DBHelper.getReadableDatabase();
        String[] selection = {
                "_id",
                "name"
        };
        // Skips sources of category 1 and keeps those with visibility 0. RecountSourcesUsage
        // writes the usage count into order_number, so the most used sources come first.
        String where = "category<>1 AND visibility=0";
        Cursor sources = DB.query("SOURCES", selection, where, null, null, null, "order_number DESC");
        int numberOfSources = sources.getCount();
        ArrayList<String> names = new ArrayList<>();
        // Sized from the cursor count so each index lines up with names.
        long[] sums = new long[numberOfSources];

        // заполняем массивы
        int i = 0;
        while (sources.moveToNext()) {
            names.add(sources.getString(sources.getColumnIndex("name")));
            int sourceID = sources.getInt(sources.getColumnIndex("_id"));
            sums[i] = helper.getCurrentSum(sourceID, new Date());
            i++;
        }

        // отправка данных на Wear
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(PATH_TO_SOURCES_DATA);
        putDataMapReq.getDataMap().putStringArrayList(SOURCES_NAMES, names);
        putDataMapReq.getDataMap().putLongArray(SOURCES_SUMS, sums);

        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);

        sources.close();
        DB.close();
        DBHelper.close();
    }
}
