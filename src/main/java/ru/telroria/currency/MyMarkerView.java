package ru.telroria.currency;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Chart marker with the date and the rate of the touched point. Chart x values are offsets from
 * baseDate, as CurrencyDateFormatter reads them.
 */
public class MyMarkerView extends MarkerView {
    private final TextView date, rate;
    private final long baseDate;

    public MyMarkerView(Context context, int layoutResource, long baseDate) {
        super(context, layoutResource);
        this.baseDate = baseDate;
        date = findViewById(R.id.textView1);
        rate = findViewById(R.id.textView2);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        date.setText(DateAdapter.GetDateInFormat(baseDate + (long) e.getX(), "dd.MM.yyyy"));
        rate.setText(String.valueOf(e.getY()).replace(".", ","));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
