// Stand-in for MPAndroidChart, written for this project; not the library itself.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private boolean startAtZero;

    public void setStartAtZero(boolean startAtZero) { this.startAtZero = startAtZero; }

    public boolean isStartAtZeroEnabled() { return startAtZero; }
}
