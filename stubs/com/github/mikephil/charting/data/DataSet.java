/* Stand-in for MPAndroidChart's com.github.mikephil.charting.data.DataSet: the common base of PieDataSet and
   LineDataSet. Keeps a copy of the entries, the label, the colours and the value-label style. */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataSet {

    static final int DEFAULT_COLOR = Color.rgb(140, 234, 255);

    private final List<Entry> entries;
    private final String label;

    // Style; written by the app (possibly on a worker thread before setData), read when drawing.
    volatile List<Integer> colors = Collections.singletonList(DEFAULT_COLOR);
    volatile float valueTextSize = 9f;
    volatile int valueTextColor = Color.BLACK;
    volatile Typeface valueTypeface;
    volatile ValueFormatter valueFormatter;

    DataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? Collections.<Entry>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(entries));
        this.label = label;
    }

    public int getEntryCount() {
        return entries.size();
    }

    // Read by the stand-in charts.

    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public String getLabel() {
        return label;
    }

    /** Colour for the entry at index; the colours repeat when there are fewer than entries. */
    public int getColor(int index) {
        List<Integer> c = colors;
        return c.isEmpty() ? DEFAULT_COLOR : c.get(index % c.size());
    }

    /** In dp. */
    public float getValueTextSize() {
        return valueTextSize;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    /** Null means the default typeface. */
    public Typeface getValueTypeface() {
        return valueTypeface;
    }

    /** Null means a plain number. */
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
