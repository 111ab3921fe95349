/* Stand-in for Google Play services' com.google.android.gms.wearable.DataMap: the key/value content of a data
   item. Only the value kinds the app uses (String, ArrayList<String>, long[]); values are copied in and out. */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataMap {

    private final Map<String, Object> values = new HashMap<>();

    DataMap() {
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putStringArrayList(String key, ArrayList<String> value) {
        values.put(key, value == null ? null : new ArrayList<>(value));
    }

    public void putLongArray(String key, long[] value) {
        values.put(key, value == null ? null : value.clone());
    }

    /**
     * @return a copy of the list, or null if the key is absent or holds another kind of value
     */
    @SuppressWarnings("unchecked")
    public ArrayList<String> getStringArrayList(String key) {
        Object value = values.get(key);
        return value instanceof ArrayList ? new ArrayList<>((ArrayList<String>) value) : null;
    }

    /**
     * @return a copy of the array, or null if the key is absent or holds another kind of value
     */
    public long[] getLongArray(String key) {
        Object value = values.get(key);
        return value instanceof long[] ? ((long[]) value).clone() : null;
    }

    /**
     * A deep copy: the stored lists and arrays are copied too.
     */
    @SuppressWarnings("unchecked")
    DataMap copy() {
        DataMap copy = new DataMap();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof ArrayList) {
                value = new ArrayList<>((ArrayList<String>) value);
            } else if (value instanceof long[]) {
                value = ((long[]) value).clone();
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }
}
