/* Stand-in for Google Play services' com.google.android.gms.wearable.WearableListenerService: the app's service
   for data events. Here LocalDataLayer queues the events and starts the service with startService; each start
   hands its events to onDataChanged on a worker thread, then stops with stopSelf(startId). */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public abstract class WearableListenerService extends Service {

    /**
     * Called on a worker thread. Does nothing unless overridden.
     */
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final List<DataEvent> events = LocalDataLayer.takeQueued(intent);
        if (events == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onDataChanged(new DataEventBuffer(events));
                } finally {
                    stopSelf(startId);
                }
            }
        }, "WearableListenerService").start();
        return START_NOT_STICKY;
    }
}
