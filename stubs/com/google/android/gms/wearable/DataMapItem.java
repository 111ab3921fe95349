/* Stand-in for Google Play services' com.google.android.gms.wearable.DataMapItem: a data item read as a DataMap. */
package com.google.android.gms.wearable;

public class DataMapItem {

    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    /**
     * @return a copy of the item's map (an empty map for a deleted item)
     */
    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(LocalDataLayer.mapOf(item));
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
