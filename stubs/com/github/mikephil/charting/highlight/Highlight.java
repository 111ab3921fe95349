/* Stand-in for MPAndroidChart's com.github.mikephil.charting.highlight.Highlight: an opaque marker handed to
   OnChartValueSelectedListener.onValueSelected; the app only passes it through (and gives null to highlightValue). */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
