/* Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieDataSet: the slices of a pie, one entry each,
   coloured in turn from the colour list. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet extends DataSet {

    private volatile float sliceSpace = 0f;
    private volatile float selectionShift = 18f;

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    /** Stored only: the stand-in draws slices without gaps. */
    public void setSliceSpace(float degrees) {
        sliceSpace = degrees;
    }

    /** How far (dp) the selected slice is moved out of the pie. */
    public void setSelectionShift(float shift) {
        selectionShift = shift;
    }

    public void setColors(List<Integer> colors) {
        this.colors = new ArrayList<>(colors);
    }

    // Read by the stand-in charts.

    public float getSelectionShift() {
        return selectionShift;
    }
}
