/* Stand-in for MPAndroidChart's com.github.mikephil.charting.data.ChartData: the common base of PieData and LineData.
   Keeps the x labels and the data sets; the value-label settings are passed on to every data set. */
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ChartData {

    private final List<String> xVals;
    // Replaced, never changed in place, so a chart drawing on the UI thread can hold one snapshot while a worker
    // thread removes a data set.
    private volatile List<DataSet> dataSets;

    ChartData(List<String> xVals, List<? extends DataSet> dataSets) {
        this.xVals = xVals == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(xVals));
        this.dataSets = Collections.unmodifiableList(new ArrayList<DataSet>(dataSets));
    }

    public void setValueFormatter(ValueFormatter formatter) {
        for (DataSet set : dataSets) set.valueFormatter = formatter;
    }

    /** In dp. */
    public void setValueTextSize(float size) {
        for (DataSet set : dataSets) set.valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        for (DataSet set : dataSets) set.valueTextColor = color;
    }

    /** Null means the default typeface. */
    public void setValueTypeface(Typeface tf) {
        for (DataSet set : dataSets) set.valueTypeface = tf;
    }

    synchronized boolean removeDataSetAt(int index) {
        List<DataSet> old = dataSets;
        if (index < 0 || index >= old.size()) return false;
        List<DataSet> copy = new ArrayList<>(old);
        copy.remove(index);
        dataSets = Collections.unmodifiableList(copy);
        return true;
    }

    // Read by the stand-in charts.

    public List<String> getXVals() {
        return xVals;
    }

    /** The current data sets, an unmodifiable snapshot. */
    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
