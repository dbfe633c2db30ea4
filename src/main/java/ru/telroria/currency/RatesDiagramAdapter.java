package ru.telroria.currency;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.snackbar.Snackbar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Static diagram and data helpers. Every method opens its own transaction on dynamic_currency or
 * ref_currency.
 */
public class RatesDiagramAdapter extends MainActivity {

    /**
     * Shared by every chart built here. It holds the first date of the most recent
     * GetDynamicRateDiagramNew load, and the x formatter and marker add it back to the x offsets.
     * It stays 0 until a load has run.
     */
    static long baseDate = 0;

    // Получение диаграммы динамики курса средствами androidplot
    public static boolean GetDynamicRateDiagram(final MultitouchPlot plot, final TextView myTextView, String guid, String nominal, String name, long numbDays, Context context) throws SQLException {
        // sp_default and lang are static fields inherited through MainActivity. They are filled
        // lazily, so these helpers also work when no activity has set them.
        if (sp_default == null)
            sp_default = PreferenceManager.getDefaultSharedPreferences(context);

        DatabaseAdapter mDbHelper = new DatabaseAdapter(context);
        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        df.setGroupingUsed(false);

        // Previous series are removed so that repeated calls do not stack lines.
        plot.clear(); // Отчищаем diagram на всякий случай


        // lang is resolved only while it is still null. After that the cached value is used, even
        // if app_language changes.
        if (lang == null) {
            // Определяем значение локализации в настройках
            lang = sp_default.getString("app_language", "default");
            // Если установлена локаль по умолчанию,
            if (lang.equals("default"))
                // определеяем значение локализации
                lang = CurrencyApplication.default_lang;
        }
        // The parser reads the separator the rows are given below: a comma for "RU", else a dot.
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(lang.equals("RU") ? new Locale("ru") : Locale.ENGLISH));
        // Определяем нужно ли добавить к запросу завтрашний день
        long currentDate =
                sp_default.getBoolean("tomorrow_rate", false) ? DateAdapter.GetDate(System.currentTimeMillis(), 1) : System.currentTimeMillis();

        // Находим число милисекунд с начала дня (он же будет с милисекундами, но все они будут "00" милисекунд
        long startNumbDays = DateAdapter.GetBeginningOfTheDate(DateAdapter.GetDate(System.currentTimeMillis(), numbDays));

        String whereQuery, whereQueryValue[];
        // numbDays 0 means the whole history. Otherwise rows run from the start of the day GetDate
        // gives for numbDays to the end of today, or of tomorrow when tomorrow_rate is on. BETWEEN
        // includes both ends.
        if (numbDays != 0) {
            whereQuery = "GUID=? and date between ? and ?";
            whereQueryValue = new String[]{guid, String.valueOf(startNumbDays), String.valueOf(DateAdapter.GetEndingOfTheDate(currentDate))};
        } else { // 0 = за весь период
            whereQuery = "GUID=?";
            whereQueryValue = new String[]{guid};
        }

        // Открываем DB для чтения данных
        mDbHelper.openRead();
        // Начинаем транзакцию
        mDbHelper.BeginTransaction();
        // Ordering by date is required. Index 0 must be the earliest point for the x minimum
        // below, and the line must run left to right.
        Cursor c = mDbHelper.query("dynamic_currency", null, whereQuery, whereQueryValue, null, null, "date");

        // Создаем массив для значений
        Number[] series1Numbers = new Number[c.getCount() * 2];
        if (c.moveToFirst()) {
            // находим номера столбцов date и currency
            int dateColIndex = c.getColumnIndex("date");
            int currencyColIndex = c.getColumnIndex("currency");
            // получаем значения по номерам столбцов и заполняем массив
            int i = 0;
            do {
                try {
                    // Dates are stored as millisecond text, and parse returns them as whole
                    // numbers. The fraction-digit settings of df only affect formatting.
                    series1Numbers[i++] = df.parse(c.getString(dateColIndex));
                    // For "RU" the stored text is parsed as it is. For other languages, commas are
                    // turned into dots first, the separator df is given for them above.
                    if (lang.equals("RU"))
                        series1Numbers[i++] = df.parse(c.getString(currencyColIndex));
                    else
                        series1Numbers[i++] = df.parse(c.getString(currencyColIndex).replace(",", "."));
                } catch (Exception e) {
                    // The transaction ends without being marked successful, and the method returns
                    // before any styling is applied.
                    c.close();
                    // Заканчиваем транзакцию при разрыве (с обнулением всех данных)
                    mDbHelper.EndTransaction();
                    return false;
                }
            } while (c.moveToNext());
        }
        c.close();

        // Заканчиваем транзакцию
        mDbHelper.SetTransactionSuccessful();
        mDbHelper.EndTransaction();

        int grid_Background_Color, background_Color;
        // Настраиваем elements графика в зависимости от выбранной темы
        String theme = sp_default.getString("app_theme", "black");
        // The light palette is used for "white", or for "auto" while the system is not in night
        // mode. Any other value gets the dark palette.
        if (theme.equals("white")
                || (theme.equals("auto") && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)) {
            grid_Background_Color = Color.WHITE;
            background_Color = Color.GRAY;
        } else {
            grid_Background_Color = Color.BLACK;
            background_Color = Color.DKGRAY;
        }
        Paint linePaint = new Paint();
        linePaint.setColor(grid_Background_Color);
        plot.getGraphWidget().setGridBackgroundPaint(linePaint);

        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(background_Color);
        plot.getGraphWidget().setBackgroundPaint(backgroundPaint);
        plot.setBackgroundPaint(backgroundPaint);

        float font_size_title_value = context.getResources().getDimension(R.dimen.font_size_diagram);
        plot.setDomainValueFormat(new SimpleDateFormat("dd.MM.yy", Locale.getDefault()));
        plot.setRangeValueFormat(df);
        plot.getDomainLabelWidget().getLabelPaint().setTextSize(font_size_title_value);
        plot.getDomainLabelWidget().getLabelPaint().setColor(Color.WHITE);  // Ось DOMAIN (цифры и подпись снизу)
        plot.getGraphWidget().getDomainOriginLabelPaint().setTextSize(font_size_title_value);
        plot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getRangeOriginLabelPaint().setTextSize(font_size_title_value);
        // The range origin label takes the background colour, so it blends into the background.
        plot.getGraphWidget().getRangeOriginLabelPaint().setColor(background_Color);
        plot.getLegendWidget().getTextPaint().setTextSize(font_size_title_value);
        plot.getLegendWidget().getTextPaint().setColor(Color.WHITE);  // Legenda
        plot.getRangeLabelWidget().getLabelPaint().setTextSize(font_size_title_value);
        plot.getRangeLabelWidget().getLabelPaint().setColor(Color.WHITE);   // Ось RANGE (цифры и подпись наверху слева)
        plot.getTitleWidget().getLabelPaint().setTextSize(font_size_title_value);
        plot.getTitleWidget().getLabelPaint().setColor(Color.WHITE);  // Title
        plot.getGraphWidget().getDomainLabelPaint().setTextSize(font_size_title_value);
        plot.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getRangeLabelPaint().setTextSize(font_size_title_value);
        plot.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
        plot.getLegendWidget().setPaddingBottom(context.getResources().getDimension(R.dimen.padding_bottom_legend_diagram));
        plot.getGraphWidget().setPaddingBottom(context.getResources().getDimension(R.dimen.padding_bottom_diagram)); // Поднимаем ось X, чтобы поместилась подпись даты
        plot.setRangeLabel(context.getResources().getString(R.string.title_rate));
        plot.setTicksPerRangeLabel(2);
        plot.setDomainLabel(context.getResources().getString(R.string.title_date));
        plot.setTicksPerDomainLabel(2);
        plot.getGraphWidget().setRangeLabelOrientation(-90F);

        // Если 0 значений
        if (series1Numbers.length == 0) {
            plot.redraw();
            return false;
        }

        int color;
        // Цвет линии в зависимости от темы
        if (theme.equals("white"))
            color = context.getResources().getColor(R.color.yellow);
        else if (theme.equals("auto") && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)
            color = context.getResources().getColor(R.color.yellow);
        else
            color = Color.YELLOW;

        // XY_VALS_INTERLEAVED reads even indexes as x (dates) and odd indexes as y (rates). This
        // matches the fill order above.
        SimpleXYSeries series = new SimpleXYSeries(Arrays.asList(series1Numbers), SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, name + " (" + nominal + ")");

        LineAndPointFormatter seriesFormat = new LineAndPointFormatter(color, color, null, null);
        // Устанавливаем отображение значение точек на графике
        if (sp_default.getBoolean("show_point_value", false)) {
            PointLabelFormatter plf = new PointLabelFormatter();
            // Задаем размер текста
            plf.getTextPaint().setTextSize(font_size_title_value);
            // Задаем цвет
            if (theme.equals("white"))
                plf.getTextPaint().setColor(Color.BLACK);
            else if (theme.equals("auto") && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)
                plf.getTextPaint().setColor(Color.BLACK);

            seriesFormat.setPointLabelFormatter(plf);
        }
        // Добавляем значения в график
        plot.addSeries(series, seriesFormat);
        // Устанавливаем тайтл в график
        String nameString = "";                // определяем название периода для вывода
        String[] period = context.getResources().getStringArray(R.array.pref_diagram_default_period); // массив названий
        String[] periodValues = context.getResources().getStringArray(R.array.pref_diagram_default_period_values); // массив значения
        // The first period value equal to numbDays names the period. With no match the title ends
        // in "()". Every entry must parse as an int, or a NumberFormatException escapes.
        for (int i = 0; i < periodValues.length; i++)
            if (Integer.parseInt(periodValues[i]) == numbDays) {
                nameString = period[i];
                break;
            }
        plot.setTitle(context.getResources().getString(R.string.title_rates_dynamic) + " (" + nameString + ")");

        // Если параметр TextView не null, устанавливаем скрытие таблицы при нажатии на curve
        if (myTextView != null) {
            // A tap on the plot toggles the companion text view between shown and gone.
            plot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (myTextView.getVisibility() == View.VISIBLE)
                        myTextView.setVisibility(View.GONE);
                    else
                        myTextView.setVisibility(View.VISIBLE);
                }
            });
        }

        // Устанавливаем градиентную заливку
        if (sp_default.getBoolean("gradient_fill_diagram", true)) {
            Paint lineFill = new Paint();
            lineFill.setAlpha(150);
            // The gradient runs from white at y 0 to yellow at y 250. MIRROR tiling reflects it
            // for taller plots.
            lineFill.setShader(new LinearGradient(0, 0, 0, 250, Color.WHITE, Color.YELLOW, Shader.TileMode.MIRROR));
            seriesFormat.setFillPaint(lineFill);
        }
        // Настраиваем тени у curve
        if (sp_default.getBoolean("enable_line_shadow", true))
            seriesFormat.enableShadows();

        // Устанавливаем новый минимальный X по первой точке
        plot.minXSeriesValue = series1Numbers[0];
        plot.newMinX = plot.minXSeriesValue;
        plot.newMaxX = plot.maxXSeriesValue; // return edge to original value
        plot.setDomainBoundaries(plot.newMinX, plot.newMaxX, BoundaryMode.FIXED);
        plot.redraw();

        return true;
    }
    // ============= Получение данных и настройка диаграммы средствами charts ======================
    public static boolean GetDynamicRateDiagramNew(LineChart mChart, TextView myTextView, String guid, String name, String nominal, long numbDays, Context context) throws SQLException {
        if (sp_default == null)
            sp_default = PreferenceManager.getDefaultSharedPreferences(context);

        DatabaseAdapter mDbHelper = new DatabaseAdapter(context);
        if (lang == null) {
            // Определяем значение локализации в настройках
            lang = sp_default.getString("app_language", "default");
            // Если установлена локаль по умолчанию,
            if (lang.equals("default"))
                // определеяем значение локализации
                lang = CurrencyApplication.default_lang;
        }
        // Определяем нужно ли добавить к запросу завтрашний день
        long currentDate =
                sp_default.getBoolean("tomorrow_rate", false) ? DateAdapter.GetDate(System.currentTimeMillis(), 1) : System.currentTimeMillis();
        // Находим число милисекунд с начала дня (он же будет с милисекундами, но все они будут "00" милисекунд
        long startNumbDays = DateAdapter.GetBeginningOfTheDate(DateAdapter.GetDate(System.currentTimeMillis(), numbDays));

        String whereQuery, whereQueryValue[];
        if (numbDays != 0) {
            whereQuery = "GUID=? and date between ? and ?";
            whereQueryValue = new String[]{guid, String.valueOf(startNumbDays), String.valueOf(DateAdapter.GetEndingOfTheDate(currentDate))};
        } else { // 0 = за весь период
            whereQuery = "GUID=?";
            whereQueryValue = new String[]{guid};
        }
        // Очищаем diagram
        mChart.clear();

        // Создаем List для значений
        ArrayList<Entry> values = new ArrayList<>();

        // Открываем DB для чтения данных
        mDbHelper.openRead();
        // Начинаем транзакцию
        mDbHelper.BeginTransaction();
        Cursor cursor = mDbHelper.query("dynamic_currency", null, whereQuery, whereQueryValue, null, null, "date");

        if (cursor.moveToFirst()) {
            // находим номера столбцов date и currency
            int dateColIndex = cursor.getColumnIndex("date");
            int currencyColIndex = cursor.getColumnIndex("currency");
            Float mValue;
            long mDate;
            // получаем значения по номерам столбцов и заполняем массив
            int i = 0;
            try {
                do {
                    // baseDate is taken from the first row only. Rows come ordered by date, so
                    // every offset is zero or positive.
                    if (i == 0)
                        baseDate = Long.parseLong(cursor.getString(dateColIndex));
                    // The chart stores x as float, so each date is kept as an offset from the
                    // first row. A raw millisecond timestamp near 1,700,000,000,000 would round to
                    // a multiple of 131,072 ms in float. A one-day offset of 86,400,000 is held
                    // exactly.
                    mDate = Long.parseLong(cursor.getString(dateColIndex)) - baseDate;
                    // Float.parseFloat accepts only a dot as the decimal separator, so commas are
                    // replaced whatever the language.
                    mValue = Float.parseFloat(cursor.getString(currencyColIndex).replace(",", "."));
                    values.add(new Entry(mDate, mValue));
                    i++;
                } while (cursor.moveToNext());
            } catch (Exception e) {
                cursor.close();
                // Заканчиваем транзакцию при разрыве (с обнулением всех данных)
                mDbHelper.EndTransaction();
                mChart.invalidate();
                return false;
            }
        }
        cursor.close();

        // Заканчиваем транзакцию
        mDbHelper.SetTransactionSuccessful();
        mDbHelper.EndTransaction();

        int mColor, /* ambient color */ mHighLightColor;
        // Настраиваем elements графика в зависимости от выбранной темы
        String theme = sp_default.getString("app_theme", "black");
        // Цвет линии и подсветки в зависимости от темы
        if (theme.equals("white")) {
            mHighLightColor = Color.BLACK;
            mColor = context.getResources().getColor(R.color.yellow);
        } else if (theme.equals("auto") && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            mHighLightColor = Color.BLACK;
            mColor = context.getResources().getColor(R.color.yellow);
        } else {
            mHighLightColor = Color.WHITE;
            mColor = Color.YELLOW;
        }
        // Задаем значение для line/fill color из настроек
        int mColorLine_ = sp_default.getInt("line_color", mColor);
        int mColorFill_ = sp_default.getInt("fill_color", mColor);

        String nameString = "";                // определяем название периода для вывода
        String[] period = context.getResources().getStringArray(R.array.pref_diagram_default_period); // массив названий
        String[] periodValues = context.getResources().getStringArray(R.array.pref_diagram_default_period_values); // массив значения
        for (int i = 0; i < periodValues.length; i++)
            if (Integer.parseInt(periodValues[i]) == numbDays) {
                nameString = period[i];
                break;
            }
        // myTextView is dereferenced without a check here, so callers must pass a non-null view.
        myTextView.setText(context.getResources().getString(R.string.title_rates_dynamic) + " (" + nameString + ")");

        // Если 0 значений
        if (values.isEmpty()) {
            mChart.invalidate();
            return false;
        }

        // Формат даты для X axis
        mChart.getXAxis().setValueFormatter(new CurrencyDateFormatter(baseDate));

        MyMarkerView mv = new MyMarkerView(context, R.layout.custom_marker_view, baseDate);
        mv.setChartView(mChart); // For bounds control
        mChart.setMarker(mv); // Set the marker to the chart

        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(values, name + " (" + nominal + ")");
        // Создаем список настроек для данных
        set1.setLineWidth(1.75f);   // Установить значение ширины curve
        set1.setCircleSize(3f);    // Установить диаметр точек в графике
        set1.setColor(mColorLine_);     // Устанавливаем цвет curve
        set1.setCircleColor(mColorLine_);// Устанавливаем цвет точек
        set1.setHighLightColor(mHighLightColor);  // Установка цвет линии highlight
        set1.setValueTextColor(mHighLightColor);  // Цвет значений точек
        set1.setDrawValues(sp_default.getBoolean("show_point_value", false)); // Отображать значение точки на графике
        set1.setFillColor(mColorFill_);
        set1.setDrawFilled(sp_default.getBoolean("gradient_fill_diagram", true));
        set1.setValueTextSize(10f);
        set1.setCubicIntensity(0.15f);
        // Делаем диаграмму в Bezier
        if (sp_default.getBoolean("bezier_line_mode", false))
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        // create a data object with the datasets
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the datasets
        // create a data object with the datasets
        mChart.setData(new LineData(dataSets));

        // Анимация по оси X
        mChart.animateX(200);
        return true;
    }
    // Initialize values method
    static void InitializeDiagram(LineChart mChart, Context context) {
        if (sp_default == null)
            sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        int mHighLightColor = Color.BLACK;

        mChart.setDrawGridBackground(false);        // Не рисуем фон сетки

        // "black" sets dark backgrounds. "white" sets white backgrounds with black text. Any other
        // value keeps the chart backgrounds and uses white text, except "auto" in day mode, which
        // keeps black text.
        String theme = sp_default.getString("app_theme", "black");
        // Настраиваем elements графика в зависимости от выбранной темы
        if (theme.equals("black")) {
            mChart.setBackgroundColor(Color.DKGRAY);       // Цвет фона (background)
            mChart.setGridBackgroundColor(Color.BLACK);
            mHighLightColor = Color.WHITE;
        }
        else if (theme.equals("white")) { // if "white"
            mChart.setBackgroundColor(Color.WHITE);                         // Цвет фона (background)
            mChart.setGridBackgroundColor(Color.WHITE);
        }
        else if (!theme.equals("auto") || (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_NO) {
            mHighLightColor = Color.WHITE;
        }
        mChart.clear();

        // no description text
        Description description = new Description();
        description.setText("");
        mChart.setDescription(description);

        // enable touch gestures
        mChart.setTouchEnabled(true);
        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(true);
        // Enable highlight per drag
        mChart.setHighlightPerDragEnabled(true);

        // This marker gets baseDate as it stands now. GetDynamicRateDiagramNew installs a fresh
        // marker once baseDate is set from its data.
        MyMarkerView mv = new MyMarkerView(context, R.layout.custom_marker_view, baseDate);
        mv.setChartView(mChart); // For bounds control
        mChart.setMarker(mv); // Set the marker to the chart

        // get the legend
        Legend l = mChart.getLegend();
        // modify the legend ...
        // Форма значка легенды - линия
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(12f);
        l.setTextColor(mHighLightColor);

        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);


        XAxis xAxis = mChart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setTextColor(mHighLightColor);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        // date_label_count is stored as a string and must parse as an int. The second argument
        // forces exactly that many labels.
        xAxis.setLabelCount(Integer.parseInt(sp_default.getString("date_label_count", "5")), sp_default.getBoolean("fixed_date_label_count", false));
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // Format X axis
        xAxis.setValueFormatter(new CurrencyDateFormatter(baseDate));


        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(mHighLightColor);
        leftAxis.setTextSize(12f);
        leftAxis.setDrawGridLines(true);
        // The axis does not start at zero, so it fits the rate range instead.
        leftAxis.setStartAtZero(false);

        YAxis rightAxis = mChart.getAxisRight();
        // The right axis is off. Its styling takes effect only if it is enabled.
        rightAxis.setEnabled(false);
        rightAxis.setTextColor(mHighLightColor);
        rightAxis.setTextSize(12f);
        rightAxis.setStartAtZero(false);
        rightAxis.setDrawGridLines(true);
    }
    // --------- Конвертация dp в пиксели ----------
    static int dip2px(int dip, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static Bitmap GetDynamicRateDiagramXY(final XYPlot plot, TextView myTextView, String guid, String name, String nominal, long numbDays, int alpha_grid, int grid_color, int font_size, int font_size_title_value, int title_color, int color_line, int color_fill, boolean show_point_value, Context context) throws SQLException {
        DecimalFormat df = new DecimalFormat();
        // The widget bitmap shows rates with one decimal, while the on-screen plot uses two.
        df.setMinimumFractionDigits(1);
        df.setMaximumFractionDigits(1);
        df.setGroupingUsed(false);

        plot.clear(); // Отчищаем diagram на всякий случай

        // Задаем размер и включаем кэш отрисовки
        int width_plot = 340 + font_size;
        int height_plot = 240 + font_size;
        plot.measure(width_plot, height_plot);
        plot.layout(0, 0, width_plot, height_plot);
        plot.setDrawingCacheEnabled(true);

        DatabaseAdapter mDbHelper = new DatabaseAdapter(context);
        if (sp_default == null)
            sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        if (lang == null) {
            // Определяем значение локализации в настройках
            lang = sp_default.getString("app_language", "default");
            // Если установлена локаль по умолчанию,
            if (lang.equals("default"))
                // определеяем значение локализации
                lang = CurrencyApplication.default_lang;
        }
        // The parser reads the separator the rows are given below: a comma for "RU", else a dot.
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(lang.equals("RU") ? new Locale("ru") : Locale.ENGLISH));

        // Определяем нужно ли добавить к запросу завтрашний день
        long currentDate =
                sp_default.getBoolean("tomorrow_rate", false) ? DateAdapter.GetDate(System.currentTimeMillis(), 1) : System.currentTimeMillis();

        // Находим число милисекунд с начала дня (он же будет с милисекундами, но все они будут "00" милисекунд
        long startNumbDays = DateAdapter.GetBeginningOfTheDate(DateAdapter.GetDate(System.currentTimeMillis(), numbDays));
        String whereQuery, whereQueryValue[];
        if (numbDays != 0) {
            whereQuery = "GUID=? and date between ? and ?";
            whereQueryValue = new String[]{guid, String.valueOf(startNumbDays), String.valueOf(DateAdapter.GetEndingOfTheDate(currentDate))};
        } else { // 0 = за весь период
            whereQuery = "GUID=?";
            whereQueryValue = new String[]{guid};
        }

        // Открываем DB для чтения данных
        mDbHelper.openRead();
        // Начинаем транзакцию
        mDbHelper.BeginTransaction();
        Cursor c = mDbHelper.query("dynamic_currency", null, whereQuery, whereQueryValue, null, null, "date");

        // Создаем массив для значений
        Number[] series1Numbers = new Number[c.getCount() * 2];
        if (c.moveToFirst()) {
            // находим номера столбцов date и currency
            int dateColIndex = c.getColumnIndex("date");
            int currencyColIndex = c.getColumnIndex("currency");
            // получаем значения по номерам столбцов и заполняем массив
            int i = 0;

            do {
                try {
                    series1Numbers[i++] = df.parse(c.getString(dateColIndex));
                    if (lang.equals("RU"))
                        series1Numbers[i++] = df.parse(c.getString(currencyColIndex));
                    else
                        series1Numbers[i++] = df.parse(c.getString(currencyColIndex).replace(",", "."));
                } catch (Exception e) {
                    c.close();
                    // Заканчиваем транзакцию при разрыве (с обнулением всех данных)
                    mDbHelper.EndTransaction();
                    // On a bad row the bitmap of the just-cleared plot is returned.
                    return plot.getDrawingCache();
                }
            } while (c.moveToNext());
        }

        c.close();
        // Заканчиваем транзакцию
        mDbHelper.SetTransactionSuccessful();
        mDbHelper.EndTransaction();

        int grid_Background_Color, background_Color;
        // Настраиваем elements графика в зависимости от выбранной темы
        String theme = sp_default.getString("app_theme", "black");
        if (theme.equals("white")
                || (theme.equals("auto") && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)) {
            grid_Background_Color = Color.WHITE;
            background_Color = Color.GRAY;
        } else {
            grid_Background_Color = Color.BLACK;
            background_Color = Color.DKGRAY;
        }

        Paint linePaint = new Paint();
        // Устанавливаем цвет и прозрачность сетки
        if (alpha_grid != 255) {
            linePaint.setColor(grid_Background_Color);
            linePaint.setAlpha(alpha_grid);
        } else
            linePaint.setColor(grid_color);
        plot.getGraphWidget().setGridBackgroundPaint(linePaint);

        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(background_Color);
        // The background copies the grid alpha. In the 255 case that is the alpha carried by
        // grid_color.
        backgroundPaint.setAlpha(linePaint.getAlpha());                    // Устанавливаем прозрачность фона, такую же , как и сетка
        plot.getGraphWidget().setBackgroundPaint(backgroundPaint);
        plot.setBackgroundPaint(backgroundPaint);

        if (sp_default.getString("widget_corners", "round").equals("round"))
            plot.setBorderStyle(Plot.BorderStyle.ROUNDED, 10f, 10f);

        plot.setDomainValueFormat(new SimpleDateFormat("dd.MM.yy", Locale.getDefault()));
        plot.setRangeValueFormat(df);
        plot.getDomainLabelWidget().getLabelPaint().setTextSize(font_size_title_value);
        plot.getDomainLabelWidget().getLabelPaint().setColor(title_color);  // Ось DOMAIN (цифры и подпись снизу)
        plot.getGraphWidget().getDomainOriginLabelPaint().setTextSize(font_size_title_value);
        plot.getGraphWidget().getDomainOriginLabelPaint().setColor(title_color);
        plot.getGraphWidget().getRangeOriginLabelPaint().setTextSize(font_size_title_value);
        plot.getGraphWidget().getRangeOriginLabelPaint().setColor(title_color);
        plot.getLegendWidget().getTextPaint().setTextSize(font_size_title_value);
        plot.getLegendWidget().getTextPaint().setColor(title_color);  // Legenda
        plot.getRangeLabelWidget().getLabelPaint().setTextSize(font_size_title_value);
        plot.getRangeLabelWidget().getLabelPaint().setColor(title_color);    // Ось RANGE (цифры и подпись наверху слева)
        plot.getTitleWidget().getLabelPaint().setTextSize(font_size_title_value);
        plot.getTitleWidget().getLabelPaint().setColor(title_color);   // Title
        plot.getGraphWidget().getDomainLabelPaint().setTextSize(font_size_title_value);
        plot.getGraphWidget().getDomainLabelPaint().setColor(title_color);
        plot.getGraphWidget().getRangeLabelPaint().setTextSize(font_size_title_value);
        plot.getGraphWidget().getRangeLabelPaint().setColor(title_color);
        plot.getLegendWidget().setPaddingBottom(context.getResources().getDimension(R.dimen.padding_bottom_legend_diagram));
        plot.getGraphWidget().setPaddingBottom(context.getResources().getDimension(R.dimen.padding_bottom_diagram)); // Поднимаем ось X, чтобы поместилась подпись даты
        plot.setRangeLabel(context.getResources().getString(R.string.title_rate));
        plot.setTicksPerRangeLabel(2);
        plot.setDomainLabel(context.getResources().getString(R.string.title_date));
        plot.setTicksPerDomainLabel(2);

        // Если 0 значений
        if (series1Numbers.length == 0) {
            plot.redraw();
            return plot.getDrawingCache();
        }

        String nameString = "";
        // The legend name is looked up in ref_currency for the current locale. The name parameter
        // is only the fallback, while nominal is used as passed.
        SimpleXYSeries series = new SimpleXYSeries(Arrays.asList(series1Numbers), SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, GetNameNominal(guid, name, "", context, mDbHelper)[0] + " (" + nominal + ")");

        LineAndPointFormatter seriesFormat = new LineAndPointFormatter(color_line, color_fill, null, null);
        // Устанавливаем отображение значение точек на графике
        if (show_point_value) {
            PointLabelFormatter plf = new PointLabelFormatter();
            // Задаем размер текста
            plf.getTextPaint().setTextSize(font_size_title_value);
            // Задаем цвет
            if (theme.equals("white"))
                plf.getTextPaint().setColor(Color.BLACK);
            else if (theme.equals("auto") && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)
                plf.getTextPaint().setColor(Color.BLACK);

            seriesFormat.setPointLabelFormatter(plf);
        }
        // Добавляем значения в график
        plot.addSeries(series, seriesFormat);
        // Устанавливаем тайтл в график
        String[] period = context.getResources().getStringArray(R.array.pref_diagram_default_period);
        String[] periodValues = context.getResources().getStringArray(R.array.pref_diagram_default_period_values);
        for (int i = 0; i < periodValues.length; i++)
            if (Integer.parseInt(periodValues[i]) == numbDays) {
                nameString = period[i];
                break;
            }
        plot.setTitle(context.getResources().getString(R.string.title_rates_dynamic) + " (" + nameString + ")");

        // Если параметр TextView не null, устанавливаем скрытие таблицы при нажатии на curve
        if (myTextView != null) {
            plot.setOnClickListener(view -> {
                if (myTextView.getVisibility() == View.VISIBLE)
                    myTextView.setVisibility(View.GONE);
                else
                    myTextView.setVisibility(View.VISIBLE);
            });
        }

        // Устанавливаем градиентную заливку
        if (sp_default.getBoolean("gradient_fill_diagram", true)) {
            Paint lineFill = new Paint();
            lineFill.setAlpha(150);
            // The gradient runs from white at y 0 to the fill colour at y 250. MIRROR reflects it
            // beyond that height.
            lineFill.setShader(new LinearGradient(0, 0, 0, 250, Color.WHITE, color_fill, Shader.TileMode.MIRROR));
            seriesFormat.setFillPaint(lineFill);
        }
        // Настраиваем тени у curve
        if (sp_default.getBoolean("enable_line_shadow", true))
            seriesFormat.enableShadows();

        plot.redraw();

        return plot.getDrawingCache();
    }
    // ========= Удаление данных динамики одной валюты =========
    public static void DeleteRateDynamics(String guid, long numbDays, Context context, String name, View view) {
        DatabaseAdapter mDbHelper = new DatabaseAdapter(context);
        String whereQuery, whereQueryValue[], message;
        // 0 removes the whole history of this currency.
        if (numbDays == 0) {
            whereQuery = "GUID=?";
            whereQueryValue = new String[]{guid};
            message = name +  ": " + context.getResources().getString(R.string.toast_all_dynamic_deleted);
        } else {
            // Here numbDays is passed straight to GetEndingOfTheDate as a date. Rows of this GUID
            // dated before the end of that day are removed.
            whereQueryValue = new String[]{guid, String.valueOf(DateAdapter.GetEndingOfTheDate(numbDays))};
            whereQuery = "GUID=? and date <?";
            message = name +  ": " + context.getResources().getString(R.string.toast_selected_dynamic_deleted);
        }

        // The snackbar is built before the delete, so both outcomes only change its text and
        // action. The empty click listeners are needed because a Snackbar hides its action when
        // the listener is null. Here the action serves only as a coloured status label.
        Snackbar snackbar =  Snackbar.make(view, message, Snackbar.LENGTH_LONG);

        // Открываем DB для записи данных
        mDbHelper.openWtite();
        // Начинаем транзакцию
        mDbHelper.BeginTransaction();
        // Only the try path marks the transaction successful. If the delete throws, EndTransaction
        // in finally rolls it back.
        try {
            mDbHelper.delete("dynamic_currency", whereQuery, whereQueryValue);
            mDbHelper.SetTransactionSuccessful();
            snackbar.setAction(context.getResources().getString(R.string.snack_success), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            snackbar.setActionTextColor(Color.GREEN);
        } catch (Exception e) {
            snackbar.setText(context.getResources().getString(R.string.toast_error_deleting_dynamic));
            snackbar.setAction(context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            snackbar.setActionTextColor(Color.RED);
        } finally {
        // Заканчиваем транзакцию
            mDbHelper.EndTransaction();
        }
        // The snackbar is shown only after the transaction has ended.
        snackbar.show();
    }

    // ========= Удаление ВСЕХ данных динамики всех валют =========
    public static void DeleteAllRateDynamics(Context context,  View view) {
        DatabaseAdapter mDbHelper = new DatabaseAdapter(context);
        Snackbar snackbar =  Snackbar.make(view, "", Snackbar.LENGTH_LONG);

        // Открываем DB для записи данных
        mDbHelper.openWtite();
        // Начинаем транзакцию
        mDbHelper.BeginTransaction();
        try {
            // With no where clause, every row of dynamic_currency is targeted.
            mDbHelper.delete("dynamic_currency", null, null);
            mDbHelper.SetTransactionSuccessful();
            snackbar.setText(context.getResources().getString(R.string.toast_all_dynamic_deleted));
            snackbar.setAction(context.getResources().getString(R.string.snack_success), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            snackbar.setActionTextColor(Color.GREEN);
        } catch (Exception e) {
            snackbar.setText(context.getResources().getString(R.string.toast_error_deleting_dynamic));
            snackbar.setAction(context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            snackbar.setActionTextColor(Color.RED);
        } finally {
            // Заканчиваем транзакцию
            mDbHelper.EndTransaction();
        }
        snackbar.show();
    }
    // Получаем значение наименования и номинала по guid из DB
    public static String[] GetNameNominal(String guid, String name_def, String nominal_def, Context context, DatabaseAdapter mDbHelper) {
        // The defaults are returned when no row matches or the query fails.
        String[] array = new String[2];
        array[0] = name_def;
        array[1] = nominal_def;

        // The column is chosen from the resource locale, not from the app_language preference.
        String lang = context.getResources().getConfiguration().locale.toString();
        String nameColumn = lang.contains("ru") ? "name" : "eng_name";

        // A helper passed in by the caller is reused. Otherwise a new one is opened here.
        if (mDbHelper == null)
            mDbHelper = new DatabaseAdapter(context);
        mDbHelper.openRead();
        // Начинаем транзакцию
        mDbHelper.BeginTransaction();
        try {
            Cursor c = mDbHelper.query("ref_currency", null, "GUID=?", new String[]{guid}, null, null, null);
            if (c.moveToFirst()) {
                // определяем номера столбцов по имени в выборке
                int nameColIndex = c.getColumnIndex(nameColumn);
                int nominalColIndex = c.getColumnIndex("nominal");
                array[0] = c.getString(nameColIndex);
                array[1] = c.getString(nominalColIndex);
            }
            c.close();
        } catch (Exception e) {
            Log.d("MY_TAG", "Error GetNameNominal: " + e.getLocalizedMessage());
        } finally {
            // The transaction is marked successful on every path, since this block only queries.
            mDbHelper.SetTransactionSuccessful();
            // Заканчиваем транзакцию
            mDbHelper.EndTransaction();
        }
        return array;
    }
}
