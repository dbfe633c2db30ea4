// Stand-in for MPAndroidChart, written for this project; not the library itself.
// Draws the data sets as lines scaled into the view, with axes, legend and a marker on tap.
// Right axis: this stand-in draws none.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    /**
     * A new Description here has empty text, so nothing is drawn until text is set, whereas the
     * library's default description shows a "Description Label" text.
     */
    private Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private LineData data;
    private MarkerView marker;
    private Highlight highlight;
    private boolean drawGridBackground;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean touchEnabled = true;
    private boolean highlightPerDrag = true;
    private float phaseX = 1f;
    // Content rectangle and value ranges of the last drawing (none yet: xMin > xMax).
    private float left, top, right, bottom, xMin = 1, xMax, yMin, yMax;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        xMin = xMax + 1;
        invalidate();
    }

    public void clear() {
        setData(null);
    }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public Legend getLegend() { return legend; }

    public void setDescription(Description description) { this.description = description; }

    public void setMarker(MarkerView marker) { this.marker = marker; }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    public void setGridBackgroundColor(int color) { gridBackgroundColor = color; }

    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }

    public void setHighlightPerDragEnabled(boolean enabled) { highlightPerDrag = enabled; }

    // This stand-in neither drags nor zooms.
    public void setDragEnabled(boolean enabled) { }

    public void setScaleEnabled(boolean enabled) { }

    public void setPinchZoom(boolean enabled) { }

    /** Reveals the lines from left to right. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseX = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private float px(float x) { return left + (x - xMin) / (xMax - xMin) * (right - left); }

    private float py(float y) { return bottom - (y - yMin) / (yMax - yMin) * (bottom - top); }

    private int shown(ILineDataSet set) { return Math.max(1, Math.round(phaseX * set.getEntryCount())); }

    private void textPaint(ComponentBase c, Paint.Align align) {
        fill(c.getTextColor());
        paint.setTextSize(c.getTextSize() * dp);
        paint.setTextAlign(align);
    }

    private static int decimals(float step) { return Math.max(0, (int) Math.ceil(-Math.log10(step))); }

    private static String format(float value, int decimals) {
        return String.format("%." + decimals + "f", value);
    }

    private static String label(AxisBase axis, float value, float step) {
        return axis.getValueFormatter() != null ? axis.getValueFormatter().getFormattedValue(value) : format(value, decimals(step));
    }

    // Label values: forced = count values from min to max; else round steps inside the range.
    private static float[] ticks(float min, float max, AxisBase axis) {
        int count = Math.max(2, axis.getLabelCount());
        float step, first;
        if (axis.isForceLabelsEnabled()) {
            step = (max - min) / (count - 1);
            first = min;
        } else {
            double raw = (max - min) / count, magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
            step = (float) (Math.round(raw / magnitude) * magnitude);
            first = (float) Math.ceil(min / step) * step;
            count = (int) Math.floor((max - first) / step) + 1;
        }
        float[] ticks = new float[count + 1];
        for (int i = 0; i < count; i++) ticks[i] = first + i * step;
        ticks[count] = step;
        return ticks;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(12 * dp);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets())
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        if (xMin > xMax) return;
        if (xMin == xMax) { xMin -= 1; xMax += 1; }
        if (axisLeft.isStartAtZeroEnabled()) { yMin = Math.min(0, yMin); yMax = Math.max(0, yMax); }
        if (yMin == yMax) { yMin -= 1; yMax += 1; }
        float range = yMax - yMin;
        int valueDecimals = decimals(range) + 2;
        if (!axisLeft.isStartAtZeroEnabled() || yMin < 0) yMin -= range * 0.1f;
        yMax += range * 0.1f;

        float[] yTicks = ticks(yMin, yMax, axisLeft), xTicks = ticks(xMin, xMax, xAxis);
        float yStep = yTicks[yTicks.length - 1], xStep = xTicks[xTicks.length - 1];
        float labelWidth = 0;
        textPaint(axisLeft, Paint.Align.RIGHT);
        for (int i = 0; i < yTicks.length - 1; i++)
            labelWidth = Math.max(labelWidth, paint.measureText(label(axisLeft, yTicks[i], yStep)));
        left = (axisLeft.isEnabled() ? labelWidth + 8 * dp : 0) + 8 * dp;
        right = getWidth() - 12 * dp;
        top = 12 * dp;
        bottom = getHeight() - 4 * dp - (xAxis.isEnabled() ? (xAxis.getTextSize() + 8) * dp : 0)
                - (legend.isEnabled() ? (legend.getTextSize() + 8) * dp : 0);

        if (drawGridBackground) {
            fill(gridBackgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (axisLeft.isEnabled()) {
            for (int i = 0; i < yTicks.length - 1; i++) {
                float y = py(yTicks[i]);
                if (axisLeft.isDrawGridLinesEnabled()) gridLine(canvas, left, y, right, y);
                textPaint(axisLeft, Paint.Align.RIGHT);
                canvas.drawText(label(axisLeft, yTicks[i], yStep), left - 6 * dp, y + paint.getTextSize() / 3, paint);
            }
            if (axisLeft.isDrawAxisLineEnabled()) gridLine(canvas, left, top, left, bottom);
        }
        if (xAxis.isEnabled()) {
            for (int i = 0; i < xTicks.length - 1; i++) {
                float x = px(xTicks[i]);
                if (xAxis.isDrawGridLinesEnabled()) gridLine(canvas, x, top, x, bottom);
                String text = label(xAxis, xTicks[i], xStep);
                textPaint(xAxis, Paint.Align.CENTER);
                float half = paint.measureText(text) / 2;
                if (xAxis.isAvoidFirstLastClippingEnabled()) x = Math.max(half, Math.min(x, getWidth() - half));
                // X labels always go under the content here, whereas the library's x axis puts its
                // labels at the top unless setPosition chooses otherwise.
                canvas.drawText(text, x, bottom + (xAxis.getTextSize() + 4) * dp, paint);
            }
            if (xAxis.isDrawAxisLineEnabled()) gridLine(canvas, left, bottom, right, bottom);
        }

        for (ILineDataSet set : data.getDataSets()) drawDataSet(canvas, set, valueDecimals);

        if (highlight != null) {
            ILineDataSet set = data.getDataSets().get(highlight.getDataSetIndex());
            float x = px(highlight.getX()), y = py(highlight.getY());
            stroke(dp, set.getHighLightColor());
            canvas.drawLine(x, top, x, bottom, paint);
            canvas.drawLine(left, y, right, y, paint);
            if (marker != null) {
                marker.refreshContent(new Entry(highlight.getX(), highlight.getY()), highlight);
                marker.draw(canvas, x, y);
            }
        }
        if (legend.isEnabled()) drawLegend(canvas);
        if (description.isEnabled() && !description.getText().isEmpty()) {
            textPaint(description, Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - 8 * dp, getHeight() - 8 * dp, paint);
        }
    }

    private void stroke(float width, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
    }

    private void fill(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    private void gridLine(Canvas canvas, float x0, float y0, float x1, float y1) {
        stroke(dp / 2, Color.GRAY);
        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, int valueDecimals) {
        int count = shown(set);
        Path path = new Path();
        float prevX = 0, prevY = 0;
        for (int i = 0; i < count; i++) {
            float x = px(set.getEntryForIndex(i).getX()), y = py(set.getEntryForIndex(i).getY());
            if (i == 0) path.moveTo(x, y);
            else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float mid = prevX + (x - prevX) / 2;
                path.cubicTo(mid, prevY, mid, y, x, y);
            } else path.lineTo(x, y);
            prevX = x;
            prevY = y;
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            fill.lineTo(prevX, bottom);
            fill.lineTo(px(set.getEntryForIndex(0).getX()), bottom);
            fill.close();
            fill(set.getFillColor());
            paint.setAlpha(85);
            canvas.drawPath(fill, paint);
        }
        stroke(set.getLineWidth() * dp, set.getColor());
        canvas.drawPath(path, paint);
        float radius = set.getCircleRadius() * dp;
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            fill(set.getCircleColor());
            canvas.drawCircle(px(e.getX()), py(e.getY()), radius, paint);
            // Value labels are drawn for every shown entry whenever the set allows them, while the
            // library skips them once the data holds more entries than its maximum visible count,
            // 100 by default.
            if (set.isDrawValuesEnabled()) {
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(set.getValueTextSize() * dp);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(format(e.getY(), valueDecimals), px(e.getX()), py(e.getY()) - radius - 4 * dp, paint);
            }
        }
    }

    private void drawLegend(Canvas canvas) {
        textPaint(legend, Paint.Align.LEFT);
        float form = 8 * dp, gap = 6 * dp, width = 0;
        for (ILineDataSet set : data.getDataSets()) width += form + gap + paint.measureText(set.getLabel()) + 2 * gap;
        float x = (getWidth() - width + 2 * gap) / 2, y = getHeight() - 8 * dp;
        for (ILineDataSet set : data.getDataSets()) {
            stroke(3 * dp, set.getColor());
            canvas.drawLine(x, y - paint.getTextSize() / 3, x + form, y - paint.getTextSize() / 3, paint);
            textPaint(legend, Paint.Align.LEFT);
            canvas.drawText(set.getLabel(), x + form + gap, y, paint);
            x += form + gap + paint.measureText(set.getLabel()) + 2 * gap;
        }
    }

    // A tap highlights the nearest entry; a drag moves the highlight.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null || xMin > xMax) return false;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && !(action == MotionEvent.ACTION_MOVE && highlightPerDrag)) return true;
        Highlight nearest = null;
        float distance = Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSets().size(); s++) {
            ILineDataSet set = data.getDataSets().get(s);
            for (int i = 0; i < shown(set); i++) {
                Entry e = set.getEntryForIndex(i);
                float d = Math.abs(px(e.getX()) - event.getX());
                if (d < distance) {
                    distance = d;
                    nearest = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        // A second tap on the entry that is already highlighted keeps it highlighted here, whereas
        // the library's touch handling clears the highlight when the same value is tapped again.
        highlight = nearest;
        invalidate();
        return true;
    }
}
