/*
 * Shows on a wearable a list of named sums received through the Wearable Data Layer. onCreate sets
 * up the list, the two status texts and a GoogleApiClient. onResume connects that client,
 * onConnected registers this activity as the data listener, and onPause removes the listener and
 * disconnects. Each changed data item at the sources path replaces the names and sums, installs a
 * fresh adapter and chooses which of the list, the empty text and the disconnected text is
 * visible.
 */
package ru.miterix.saver;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

import ru.miterix.saver.adapters.WearableListViewAdapter;

public class WearSourcesActivity extends Activity implements WearableListView.ClickListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    DataApi.DataListener {

    /**
     * Only changed data items whose URI path equals this string exactly are read in onDataChanged.
     */
    public static final String PATH_TO_SOURCES_DATA = "/sources";

    /**
     * Keys in the data map: a string list of source names and a long array of sums, paired by
     * index, with each sum formatted by formatLongValue.
     */
    public static final String SOURCES_NAMES = "SOURCES_NAMES";
    public static final String SOURCES_SUMS = "SOURCES_SUMS";

    WearableListViewAdapter adapter;
    WearableListView listView;
    TextView TV_empty;
    TextView TV_disconnected;

    GoogleApiClient mGoogleApiClient;

    ArrayList<String> names;
    /**
     * Stays null until the first matching data item arrives.
     */
    long[] sums;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wear_sources);
        listView = (WearableListView) findViewById(R.id.activity_wear_sources_WearableListView);
        TV_empty = (TextView) findViewById(R.id.activity_wear_sources_TextView_empty);
        TV_disconnected = (TextView) findViewById(R.id.activity_wear_sources_TextView_disconnected);

        names = new ArrayList<>();
        // sums is still null here, but the adapter reads it only for positions below names.size(),
        // which is zero, so no row is bound yet.
        adapter = new WearableListViewAdapter(this, names, sums);
        listView.setAdapter(adapter);

        // Until data arrives, only the disconnected text is visible; onDataChanged hides it once
        // data is received.
        listView.setVisibility(View.GONE);
        TV_empty.setVisibility(View.GONE);
        TV_disconnected.setVisibility(View.VISIBLE);


        listView.setClickListener(this);

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        // addApiIfAvailable lets the client be built and connected even on a device where the
        // Wearable API is not available, instead of making the whole connection fail.
        builder.addApiIfAvailable(Wearable.API);
        mGoogleApiClient = builder.build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGoogleApiClient.connect();

        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/sources");
        putDataMapReq.getDataMap().putString("Siski","Piski");
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

        Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);


        Uri uri= putDataMapReq.getUri();
        Wearable.DataApi.deleteDataItems(mGoogleApiClient,uri);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listener before disconnecting undoes the registration made in onConnected,
        // so no data events are delivered while paused.
        Wearable.DataApi.removeListener(mGoogleApiClient, this);
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {

    }

    @Override
    public void onTopEmptyRegionClick() {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Registered only after the client connects; each reconnect in onResume registers again,
        // and onPause undoes it.
        Wearable.DataApi.addListener(mGoogleApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                // compareTo returns zero only when the path equals the constant, so items at other
                // paths are ignored.
                if (item.getUri().getPath().compareTo(PATH_TO_SOURCES_DATA)==0) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();

                    names = dataMap.getStringArrayList(SOURCES_NAMES);
                    sums = dataMap.getLongArray(SOURCES_SUMS);
                    // A data item without the names list is treated as an empty list
                    if (names == null) {
                        names = new ArrayList<>();
                    }

                    // A new adapter is built because the names and sums fields were reassigned,
                    // while the old adapter still holds the previous list and array.
                    listView.setAdapter(new WearableListViewAdapter(this, names, sums));

                    // An empty list shows the empty text instead of the list; in both cases the
                    // disconnected text is hidden, since data has now arrived.
                    if (names.size() == 0) {
                        listView.setVisibility(View.GONE);
                        TV_disconnected.setVisibility(View.GONE);
                        TV_empty.setVisibility(View.VISIBLE);
                    }
                    else {
                        listView.setVisibility(View.VISIBLE);
                        TV_disconnected.setVisibility(View.GONE);
                        TV_empty.setVisibility(View.GONE);
                    }
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {

            }
        }
    }
}
