/* Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry: one value at an x index, with a free data
   object the app reads back from the entry passed to onValueSelected. */
package com.github.mikephil.charting.data;

public class Entry {

    private final float val;
    private final int xIndex;
    private final Object data;

    public Entry(float val, int xIndex, Object data) {
        this.val = val;
        this.xIndex = xIndex;
        this.data = data;
    }

    /** The object given to the constructor, unchanged (a Long and an Integer stay told apart by their type). */
    public Object getData() {
        return data;
    }

    // Read by the stand-in charts.

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
