/* Stand-in for MPAndroidChart's com.github.mikephil.charting.interfaces.datasets.ILineDataSet: the element type of
   the list given to LineData. Only LineDataSet implements it; the app calls nothing on it. */
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
