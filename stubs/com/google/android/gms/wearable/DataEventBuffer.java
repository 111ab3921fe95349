/* Stand-in for Google Play services' com.google.android.gms.wearable.DataEventBuffer: the events of one delivery,
   for use in a for-each loop. */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {

    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = Collections.unmodifiableList(new ArrayList<>(events));
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
