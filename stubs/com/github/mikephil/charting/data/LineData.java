/* Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData: the x labels and the LineDataSets of a
   line chart. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData extends ChartData {

    public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
        super(xVals, asDataSets(dataSets));
    }

    /** Removes the data set at index; false when there is none. Safe from a worker thread. */
    public boolean removeDataSet(int index) {
        return removeDataSetAt(index);
    }

    private static List<DataSet> asDataSets(List<ILineDataSet> sets) {
        List<DataSet> list = new ArrayList<>();
        if (sets != null) {
            for (ILineDataSet set : sets) list.add((DataSet) set); // LineDataSet is the only ILineDataSet
        }
        return list;
    }
}
