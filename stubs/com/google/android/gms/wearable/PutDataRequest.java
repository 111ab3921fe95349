/* Stand-in for Google Play services' com.google.android.gms.wearable.PutDataRequest: an opaque request to put a
   data item (its Uri and content), made by PutDataMapRequest.asPutDataRequest(). */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {

    final Uri uri;
    final DataMap dataMap;

    PutDataRequest(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }
}
