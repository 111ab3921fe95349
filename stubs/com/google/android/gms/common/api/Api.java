/* Stand-in for Google Play services' com.google.android.gms.common.api.Api: the type of Wearable.API, added to a
   GoogleApiClient. Non-generic. The protected hooks let an API follow its clients' connection (called only by
   GoogleApiClient); they are not part of the app-facing members. */
package com.google.android.gms.common.api;

import android.content.Context;

public class Api {

    protected Api() {
    }

    /**
     * Called when a client built with this API connects.
     *
     * @param context the client's application Context
     */
    protected void onConnect(GoogleApiClient client, Context context) {
    }

    /**
     * Called when a client built with this API disconnects.
     */
    protected void onDisconnect(GoogleApiClient client) {
    }
}
