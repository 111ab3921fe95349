/* Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: a client of the in-process
   data layer. Connecting always succeeds: connect() posts onConnected(null) to the main looper, blockingConnect()
   returns success at once, onConnectionFailed is never called. disconnect() drops the client's data listeners. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /**
         * Connecting never fails here, so the listener is not kept.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * The in-process API is always available.
         */
        public Builder addApiIfAvailable(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis, callbacks);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean connected;
    /**
     * Changes on every connect and disconnect, so a posted onConnected of an earlier connection is dropped.
     */
    private int connection;

    private GoogleApiClient(Context context, List<Api> apis, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.apis = new ArrayList<>(apis);
        this.callbacks = new ArrayList<>(callbacks);
    }

    public void connect() {
        if (markConnected()) {
            postConnected();
        }
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        if (markConnected()) {
            postConnected();
        }
        return new ConnectionResult(0);
    }

    public void disconnect() {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
            connection++;
        }
        for (Api api : apis) {
            api.onDisconnect(this);
        }
    }

    /**
     * @return true if the client was not connected before
     */
    private boolean markConnected() {
        synchronized (this) {
            if (connected) {
                return false;
            }
            connected = true;
            connection++;
        }
        for (Api api : apis) {
            api.onConnect(this, context);
        }
        return true;
    }

    private void postConnected() {
        final int thisConnection;
        synchronized (this) {
            thisConnection = connection;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!connected || connection != thisConnection) {
                        return;
                    }
                }
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }
}
