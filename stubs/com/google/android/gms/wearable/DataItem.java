/* Stand-in for Google Play services' com.google.android.gms.wearable.DataItem: a data item, known by its Uri
   (wear://<host>/<path>). */
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {

    Uri getUri();
}
