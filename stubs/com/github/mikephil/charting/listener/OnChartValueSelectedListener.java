/* Stand-in for MPAndroidChart's com.github.mikephil.charting.listener.OnChartValueSelectedListener: told by a chart
   when a tap selects an entry or clears the selection. */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

    /** The tapped entry itself (the object the app put into the data set) and the index of its data set. */
    void onValueSelected(Entry e, int dataSetIndex, Highlight h);

    /** A second tap on the selected entry, or a tap on empty space. */
    void onNothingSelected();
}
