/* Stand-in for Google Play services' com.google.android.gms.wearable.Wearable: the entry point of the Wearable
   data layer. Here the data layer is in-process (LocalDataLayer): a put or delete reaches the listeners and the
   WearableListenerService of this same app. */
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Wearable {

    public static final Api API = new Api() {
        @Override
        protected void onConnect(GoogleApiClient client, Context context) {
            LocalDataLayer.onConnect(context);
        }

        @Override
        protected void onDisconnect(GoogleApiClient client) {
            LocalDataLayer.dropListeners(client);
        }
    };

    public static final DataApi DataApi = new LocalDataLayer();

    private Wearable() {
    }
}
