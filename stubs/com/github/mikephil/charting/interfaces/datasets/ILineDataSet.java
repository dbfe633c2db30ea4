// Stand-in for MPAndroidChart, written for this project; not the library itself.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

// Sizes are in dp.
public interface ILineDataSet {
    String getLabel();
    int getEntryCount();
    Entry getEntryForIndex(int index);
    int getColor();
    float getLineWidth();
    float getCircleRadius();
    int getCircleColor();
    int getHighLightColor();
    boolean isDrawValuesEnabled();
    int getValueTextColor();
    float getValueTextSize();
    boolean isDrawFilledEnabled();
    int getFillColor();
    LineDataSet.Mode getMode();
}
