/* Stand-in for Google Play services' com.google.android.gms.wearable.PutDataMapRequest: builds a data item at a
   path; its Uri is wear://local/<path>. */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {

    private final Uri uri;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(Uri uri) {
        this.uri = uri;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(LocalDataLayer.uriFor(path));
    }

    /**
     * @return the same mutable map on every call
     */
    public DataMap getDataMap() {
        return dataMap;
    }

    /**
     * @return a request holding a copy of the map as it is now
     */
    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(uri, dataMap.copy());
    }

    public Uri getUri() {
        return uri;
    }
}
