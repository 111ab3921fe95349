/* Stand-in for Google Play services' com.google.android.gms.wearable.DataApi: put, delete and listen for data
   items. The results are not used by the app, so the methods return nothing. */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

public interface DataApi {

    interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    void putDataItem(GoogleApiClient client, PutDataRequest request);

    void deleteDataItems(GoogleApiClient client, Uri uri);

    void addListener(GoogleApiClient client, DataListener listener);

    void removeListener(GoogleApiClient client, DataListener listener);
}
