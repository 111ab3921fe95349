/* Stand-in for MPAndroidChart's com.github.mikephil.charting.utils.ViewPortHandler: only the parameter type of
   ValueFormatter.getFormattedValue; the stand-in charts pass null. */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
