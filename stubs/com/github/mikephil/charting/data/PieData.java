/* Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieData: the x labels (legend texts) and the one
   PieDataSet of a pie chart. */
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public class PieData extends ChartData {

    public PieData(List<String> xVals, PieDataSet dataSet) {
        super(xVals, Collections.singletonList(dataSet));
    }

    /** The data set given to the constructor, also when it has no entries. */
    public PieDataSet getDataSet() {
        return (PieDataSet) getDataSets().get(0);
    }
}
