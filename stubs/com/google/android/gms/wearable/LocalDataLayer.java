/* Part of the stand-in for Google Play services' Wearable data layer (com.google.android.gms.wearable.DataApi as
   served by Wearable.DataApi): an in-process store of data items, keyed by the path of their Uri.
   - putDataItem stores a copy and posts a TYPE_CHANGED event to the DataListeners registered at the time of the
     call, on the main thread.
   - deleteDataItems removes the item with that path (host ignored) and delivers a TYPE_DELETED event to those
     listeners on the main thread and to the app's WearableListenerService: found with queryIntentServices for
     action com.google.android.gms.wearable.DATA_CHANGED and the item's Uri, its events queued here and the
     service started with startService. */
package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps data items in static maps shared by all clients and keyed by Uri path, and delivers their
 * changes inside the app: a put or delete posts one-event buffers to the registered listeners on
 * the main thread, and a delete also starts the app's WearableListenerService under a queue number
 * that takeQueued trades for the events. A delete starts no service until onConnect has stored a
 * context.
 */
final class LocalDataLayer implements DataApi {

    static final String ACTION_DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";
    /**
     * Extra of the service start: the number under which its events are queued.
     */
    private static final String EXTRA_QUEUED_EVENTS = "com.google.android.gms.wearable.QUEUED_EVENTS";

    private static final Object LOCK = new Object();
    private static final Map<String, Item> items = new HashMap<>();
    private static final List<Registration> registrations = new ArrayList<>();
    private static final Map<Long, List<DataEvent>> queued = new HashMap<>();
    private static long nextQueueNumber = 1;
    private static Context appContext;
    private static Handler mainHandler;

    static Uri uriFor(String path) {
        // The host is always local here, whereas in Play services an item's host is the id of the
        // node that put it.
        return new Uri.Builder().scheme("wear").authority("local").path(path).build();
    }

    static DataMap mapOf(DataItem item) {
        if (item instanceof Item && ((Item) item).dataMap != null) {
            return ((Item) item).dataMap.copy();
        }
        return new DataMap();
    }

    static void onConnect(Context context) {
        synchronized (LOCK) {
            appContext = context;
        }
    }

    static void dropListeners(GoogleApiClient client) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                if (it.next().client == client) {
                    it.remove();
                }
            }
        }
    }

    /**
     * @return the events queued for this service start, or null if there are none
     */
    static List<DataEvent> takeQueued(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_QUEUED_EVENTS)) {
            return null;
        }
        synchronized (LOCK) {
            return queued.remove(intent.getLongExtra(EXTRA_QUEUED_EVENTS, 0));
        }
    }

    @Override
    public void putDataItem(GoogleApiClient client, PutDataRequest request) {
        List<DataListener> listeners;
        synchronized (LOCK) {
            items.put(request.uri.getPath(), new Item(request.uri, request.dataMap.copy()));
            listeners = currentListeners();
        }
        // A changed event is posted on every put, even one with unchanged content, unlike Play
        // services, which sends none then.
        for (DataListener listener : listeners) {
            post(listener, new Event(DataEvent.TYPE_CHANGED, new Item(request.uri, request.dataMap.copy())));
        }
    }

    @Override
    public void deleteDataItems(GoogleApiClient client, Uri uri) {
        Item removed;
        List<DataListener> listeners;
        Context context;
        synchronized (LOCK) {
            // The host is ignored, so the item at this path goes whatever host the Uri names.
            removed = items.remove(uri.getPath());
            listeners = currentListeners();
            context = appContext;
        }
        if (removed == null) {
            return;
        }
        Event event = new Event(DataEvent.TYPE_DELETED, new Item(removed.uri, null));
        for (DataListener listener : listeners) {
            post(listener, event);
        }
        if (context != null) {
            startListenerServices(context, event);
        }
    }

    @Override
    public void addListener(GoogleApiClient client, DataListener listener) {
        synchronized (LOCK) {
            for (Registration registration : registrations) {
                if (registration.client == client && registration.listener == listener) {
                    return;
                }
            }
            registrations.add(new Registration(client, listener));
        }
    }

    @Override
    public void removeListener(GoogleApiClient client, DataListener listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                if (it.next().listener == listener) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Called with LOCK held.
     */
    private static List<DataListener> currentListeners() {
        List<DataListener> listeners = new ArrayList<>();
        for (Registration registration : registrations) {
            if (!listeners.contains(registration.listener)) {
                listeners.add(registration.listener);
            }
        }
        return listeners;
    }

    private static void post(final DataListener listener, final Event event) {
        Handler handler;
        synchronized (LOCK) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            handler = mainHandler;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChanged(new DataEventBuffer(Collections.<DataEvent>singletonList(event)));
            }
        });
    }

    private static void startListenerServices(Context context, Event event) {
        Intent query = new Intent(ACTION_DATA_CHANGED, event.item.uri);
        query.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null) {
            return;
        }
        for (ResolveInfo info : services) {
            if (info.serviceInfo == null) {
                continue;
            }
            long number;
            synchronized (LOCK) {
                number = nextQueueNumber++;
                queued.put(number, Collections.<DataEvent>singletonList(event));
            }
            Intent start = new Intent(query);
            start.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
            start.putExtra(EXTRA_QUEUED_EVENTS, number);
            if (context.startService(start) == null) {
                synchronized (LOCK) {
                    queued.remove(number);
                }
            }
        }
    }

    private static final class Registration {
        final GoogleApiClient client;
        final DataListener listener;

        Registration(GoogleApiClient client, DataListener listener) {
            this.client = client;
            this.listener = listener;
        }
    }

    /**
     * A data item: its Uri and, unless deleted, a copy of its map.
     */
    private static final class Item implements DataItem {
        final Uri uri;
        final DataMap dataMap;

        Item(Uri uri, DataMap dataMap) {
            this.uri = uri;
            this.dataMap = dataMap;
        }

        @Override
        public Uri getUri() {
            return uri;
        }
    }

    private static final class Event implements DataEvent {
        final int type;
        final Item item;

        Event(int type, Item item) {
            this.type = type;
            this.item = item;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }
    }
}
