/* Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the outcome of connecting a
   GoogleApiClient. The in-process stand-in always connects, so in practice only success is made. */
package com.google.android.gms.common;

public class ConnectionResult {

    private final int statusCode;

    /**
     * @param statusCode 0 means success
     */
    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }
}
