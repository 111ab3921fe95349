/* Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.ValueFormatter: turns a drawn value into its
   label. The stand-in charts call it as (value, entry, data set index, null). */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface ValueFormatter {

    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
