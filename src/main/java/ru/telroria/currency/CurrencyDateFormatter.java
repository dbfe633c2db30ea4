/*
 * Formats chart axis values as day.month.year dates by reading each value as a millisecond offset
 * from a fixed base time.
 */
package ru.telroria.currency;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class CurrencyDateFormatter extends ValueFormatter {

    private long baseDate;

    CurrencyDateFormatter(long base_date) {
        this.baseDate = base_date;
    }

    @Override
    public String getFormattedValue(float value) {
        return DateAdapter.GetDateInFormat(baseDate + (long)value, "dd.MM.yy");
    }

}
