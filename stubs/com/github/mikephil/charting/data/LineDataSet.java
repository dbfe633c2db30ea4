// Stand-in for MPAndroidChart, written for this project; not the library itself.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Holds one chart line's entries and style. Each setter stores its value in a field, and the
 * matching ILineDataSet getter returns it. The field initialisers supply the defaults.
 */
public class LineDataSet implements ILineDataSet {
    /**
     * Has only two of the library's four line modes: STEPPED and CUBIC_BEZIER are missing here.
     */
    public enum Mode { LINEAR, HORIZONTAL_BEZIER }

    private final List<Entry> entries;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private float lineWidth = 2.5f;
    private float circleRadius = 8f;
    private int circleColor = color;
    private int highLightColor = Color.rgb(255, 187, 115);
    private boolean drawValues = true;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 17f;
    private boolean drawFilled;
    private int fillColor = color;
    private Mode mode = Mode.LINEAR;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) { this.color = color; }

    public void setLineWidth(float width) { lineWidth = width; }

    public void setCircleSize(float size) { circleRadius = size; }

    public void setCircleColor(int color) { circleColor = color; }

    public void setHighLightColor(int color) { highLightColor = color; }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    public void setValueTextColor(int color) { valueTextColor = color; }

    public void setValueTextSize(float size) { valueTextSize = size; }

    public void setDrawFilled(boolean filled) { drawFilled = filled; }

    public void setFillColor(int color) { fillColor = color; }

    public void setMode(Mode mode) { this.mode = mode; }

    // Only a CUBIC_BEZIER mode would use it; this stand-in has none.
    public void setCubicIntensity(float intensity) { }

    @Override public String getLabel() { return label; }
    @Override public int getEntryCount() { return entries.size(); }
    @Override public Entry getEntryForIndex(int index) { return entries.get(index); }
    @Override public int getColor() { return color; }
    @Override public float getLineWidth() { return lineWidth; }
    @Override public float getCircleRadius() { return circleRadius; }
    @Override public int getCircleColor() { return circleColor; }
    @Override public int getHighLightColor() { return highLightColor; }
    @Override public boolean isDrawValuesEnabled() { return drawValues; }
    @Override public int getValueTextColor() { return valueTextColor; }
    @Override public float getValueTextSize() { return valueTextSize; }
    @Override public boolean isDrawFilledEnabled() { return drawFilled; }
    @Override public int getFillColor() { return fillColor; }
    @Override public Mode getMode() { return mode; }
}
