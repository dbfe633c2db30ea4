/*
 * Builds the 4x2 home-screen widget that charts one currency's rate over a period, and clears that
 * widget's settings when it is removed. onUpdate and RefreshWidgets pass each widget id to
 * updateWidget. updateWidget reads that widget's settings from the "widget_pref" store, where each
 * key is a setting name followed by the id, and reads app-wide choices from the default
 * preferences. It then draws the chart and a background bitmap, sets up the tap targets and pushes
 * one RemoteViews. The static update flag is shared by every instance; while it is true, the date
 * line shows an updating message and the chart is hidden.
 */
package ru.telroria.currency;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.androidplot.xy.XYPlot;

import java.util.Calendar;
import java.util.Locale;

public class CurrencyWidget4x2Diagram extends AppWidgetProvider {

    /**
     * Read by updateWidget for every widget of this provider, so a change shows only after the
     * widgets are re-rendered, for example through RefreshWidgets.
     */
    public static boolean update = false;
    /**
     * Reassigned to the default preferences on each updateWidget call, then read for the theme,
     * the language and the corner style.
     */
    static SharedPreferences sp_default;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The same store that onDeleted cleans; it is read once, then each id in the batch is
        // rendered in turn.
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, sp, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Keys carry the widget id as a suffix; for example, id 7 removes "bank_id7", so other
        // widgets keep their values.
        for (int appWidgetId : appWidgetIds) {
            edit.remove("bank_id" + appWidgetId);
            edit.remove("GUID" + appWidgetId);
            edit.remove("nominal" + appWidgetId);
            edit.remove("char_code" + appWidgetId);
            edit.remove("name" + appWidgetId);
            edit.remove("alpha" + appWidgetId);
            edit.remove("background_color" + appWidgetId);
            edit.remove("text_font_size" + appWidgetId);
            edit.remove("text_font_color" + appWidgetId);
            edit.remove("line_color" + appWidgetId);
            edit.remove("fill_color" + appWidgetId);
            edit.remove("factor" + appWidgetId);
            edit.remove("position" + appWidgetId);
            edit.remove("position_two" + appWidgetId);
            edit.remove("show_border" + appWidgetId);
            edit.remove("show_point_value" + appWidgetId);
            edit.remove("period_value" + appWidgetId);
            edit.remove("period_name" + appWidgetId);
        }
        // commit writes synchronously, so the keys are gone before onDeleted returns.
        edit.commit();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Renders one widget and hands the result over in a single updateAppWidget call at the end. It
     * returns before that call when the currency is not yet chosen, so the widget keeps what it
     * last showed.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             SharedPreferences sp,
                             int appWidgetId) {

        String bank_id = sp.getString("bank_id" + appWidgetId, "russian_cb");
        String currency_GUID = sp.getString("GUID" + appWidgetId, null);
        String currency_name = sp.getString("name" + appWidgetId, "No name");
        String currency_char_code = sp.getString("char_code" + appWidgetId, null);
        String nominal = sp.getString("nominal" + appWidgetId, "1");
        String period_value = sp.getString("period_value" + appWidgetId, "-30");
        int alpha = sp.getInt("alpha" + appWidgetId, 255);
        int text_font_size = sp.getInt("text_font_size" + appWidgetId, 10);
        int text_font_color = sp.getInt("text_font_color" + appWidgetId, 0xffffffff);
        int factor = sp.getInt("factor" + appWidgetId, 0);
        // A stored factor of 0 means use the factor_diagram dimension, truncated to int; 0 is also
        // the value when none was saved.
        if (factor==0) factor = (int) context.getResources().getDimension(R.dimen.factor_diagram);
        int background_color = sp.getInt("background_color" + appWidgetId, Color.BLACK);
        boolean show_border = sp.getBoolean("show_border" + appWidgetId, false);
        boolean show_point_value = sp.getBoolean("show_point_value" + appWidgetId, false);
        boolean show_label_widgets = sp.getBoolean("show_label_widgets" + appWidgetId, true);

        // Both values are needed for the flag icon and the chart, so until the settings screen
        // stores them, nothing is drawn.
        if((currency_GUID==null)||(currency_char_code==null)) return;

        sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        String app_theme = sp_default.getString("app_theme", "black");
        // The default line and fill colour is the yellow colour resource for the white theme, and
        // for "auto" in day mode. Every other case uses Color.YELLOW, including night mode, an
        // undefined mode and any unknown theme value.
        int default_line_color;
        if(app_theme.equals("white")) default_line_color = context.getResources().getColor(R.color.yellow);
        else if(app_theme.equals("auto")) {
            // Masking keeps only the night bits of uiMode, so other UI-mode flags don't affect the
            // switch.
            int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    default_line_color = context.getResources().getColor(R.color.yellow);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    default_line_color = Color.YELLOW;
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    default_line_color = Color.YELLOW;
                    break;
                default:
                    default_line_color = Color.YELLOW;
                    break;
            }
        }
        else default_line_color = Color.YELLOW;

        // Both colours fall back to the same theme colour, so a widget without saved colours draws
        // its line and fill alike.
        int line_color = sp.getInt("line_color" + appWidgetId, default_line_color);
        int fill_color = sp.getInt("fill_color" + appWidgetId, default_line_color);

        // The locale is set before any getString below, so titles come out in the chosen language;
        // "default" maps to CurrencyApplication.default_lang.
        String app_language = sp_default.getString("app_language", "default");
        if(app_language.equals("default")) app_language = CurrencyApplication.default_lang;
        Locale locale = new Locale(app_language);
        CurrencyApplication.SetLocale(context, locale);

        // получаем экземпляр элемента RemoteViews
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget4x2_diagram_layout);
        widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.VISIBLE);
        widgetView.setImageViewResource(R.id.imageView4, MainActivity.GetFlag(currency_char_code, context));
        // The weekday name in the default locale, prefixed with ", " so it reads after the date,
        // e.g. "05.03.2024, Tuesday".
        String day_of_week = ", " + Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG, Locale.getDefault());
        widgetView.setTextViewText(R.id.textView3, context.getResources().getString(R.string.title_today));
        // While update is true, the date line shows the updating message in place of the date and
        // weekday.
        if(update) widgetView.setTextViewText(R.id.textView2, context.getResources().getString(R.string.widget_update));
        else widgetView.setTextViewText(R.id.textView2, DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy") + day_of_week);

        // The plot is never added to a layout; RatesDiagramAdapter draws it and returns a bitmap
        // for the RemoteViews.
        XYPlot xy_plot=new XYPlot(context, context.getResources().getString(R.string.title_rates_dynamic));
        xy_plot.setDrawingCacheEnabled(true);
        // period_value is parsed as a long, so the default "-30" becomes -30. A stored value that
        // is not a number throws NumberFormatException, and this widget is then not updated.
        Bitmap diagrammBitmap = RatesDiagramAdapter.GetDynamicRateDiagramXY(xy_plot, null,
                currency_GUID, currency_name, currency_char_code, Long.parseLong(period_value), alpha,
                background_color, factor, text_font_size, text_font_color,
                line_color, fill_color, show_point_value,
                context);
        // On a null bitmap, imageView1 keeps whatever the layout or an earlier update gave it.
        if(diagrammBitmap!=null) widgetView.setImageViewBitmap(R.id.imageView1, diagrammBitmap);

        // The background is a 320x160 dp bitmap filled with background_color, so the rounded
        // corners and the colour's alpha are both part of the image.
        Bitmap bm = Bitmap.createBitmap(RatesDiagramAdapter.dip2px(320, context), RatesDiagramAdapter.dip2px(160, context), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(background_color);
        int padding = 0;
        int verticalCorner = 0;
        int horisontalCorner = 0;
        int drawable = 0;
        // "round", which is also the default, gives 6 dp corner radii and the round border
        // drawable; any other value gives square corners.
        if(sp_default.getString("widget_corners", "round").equals("round")) {
            padding = 0;
            horisontalCorner = 6;
            verticalCorner = 6;
            drawable = R.drawable.widget_round_border;
        }
        else {
            padding = 0;
            horisontalCorner = 0;
            verticalCorner = 0;
            drawable = R.drawable.widget_square_border;
        }
        // With a border, the frame gets the drawable and zero padding, and the fill is then inset
        // by 2 dp on each side. The fill runs from (2,2) to (318,158) dp instead of (0,0) to
        // (320,160), so it sits inside the border.
        if(show_border) {
            widgetView.setInt(R.id.FrameLayout4, "setBackgroundResource", drawable);
            widgetView.setViewPadding(R.id.FrameLayout4, padding, padding, padding, padding);
            padding += 2;
        }
        else {
            widgetView.setInt(R.id.FrameLayout4, "setBackgroundResource", 0);
        }
        canvas.drawRoundRect(new RectF(RatesDiagramAdapter.dip2px(padding, context), RatesDiagramAdapter.dip2px(padding, context), RatesDiagramAdapter.dip2px(320-padding,context), RatesDiagramAdapter.dip2px(160-padding, context)), RatesDiagramAdapter.dip2px(horisontalCorner, context), RatesDiagramAdapter.dip2px(verticalCorner, context), paint);
        widgetView.setImageViewBitmap(R.id.imageView2, bm);

        // Header text uses the configured font colour so it stays readable on the chosen
        // background.
        widgetView.setInt(R.id.textView2, "setTextColor", text_font_color);
        widgetView.setInt(R.id.textView3, "setTextColor", text_font_color);

        Intent configIntent = new Intent(context,  Widget4x2DiagramSettingsActivity.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pIntent;
        // Using appWidgetId as the request code keeps each widget's PendingIntent separate.
        // Android 12 (S) and later require an explicit mutability flag, so FLAG_MUTABLE is passed
        // there and 0 on earlier versions.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) pIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_MUTABLE);
        else pIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.imageView3, pIntent);

        // обработчик нажатия на иконки кнопок на панели
        Intent intent_main = new Intent(context, MainActivity.class);
        intent_main.setAction(CurrencyApplication.intent_action_prefix + ".MAIN");
        intent_main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent_main.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // This intent shares its request code with the settings and chart intents but targets
        // another activity, so each stays a separate PendingIntent.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) pIntent = PendingIntent.getActivity(context, appWidgetId, intent_main, PendingIntent.FLAG_MUTABLE);
        else pIntent = PendingIntent.getActivity(context, appWidgetId, intent_main, 0);
        widgetView.setOnClickPendingIntent(R.id.imageView4, pIntent);

        // Открыть диаграмму
        Intent diagram_intent = new Intent(context, RatesDiagramActivity.class);
        diagram_intent.setAction(CurrencyApplication.intent_action_prefix + ".rate.dynamics.diagram");
        diagram_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) pIntent = PendingIntent.getActivity(context, appWidgetId, diagram_intent, PendingIntent.FLAG_MUTABLE);
        else pIntent = PendingIntent.getActivity(context, appWidgetId, diagram_intent, 0);
        widgetView.setOnClickPendingIntent(R.id.imageView1, pIntent);

        //обновление виджета-диаграммы
        widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.INVISIBLE);
        Intent update_widget_intent = new Intent(context, UpdateRatesDiagramReciver.class);
        update_widget_intent.setAction(CurrencyApplication.intent_action_prefix + ".update.rate.dynamics.diagram");
        // During an update, the chart leaves the layout (GONE) and FrameLayout1 is shown;
        // otherwise the chart is shown and FrameLayout1 is hidden but still takes its space.
        if(update) {
            widgetView.setInt(R.id.imageView1, "setVisibility", View.GONE);
            widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.VISIBLE);
        }
        else {
            widgetView.setInt(R.id.imageView1, "setVisibility", View.VISIBLE);
            widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.INVISIBLE);
        }
        // The receiver gets the bank, the currency, the nominal and the period, with period_value
        // sent as a string under "day_count".
        update_widget_intent.putExtra("bank_id", bank_id);
        update_widget_intent.putExtra("GUID", currency_GUID);
        update_widget_intent.putExtra("char_code", currency_char_code);
        update_widget_intent.putExtra("nominal", nominal);
        update_widget_intent.putExtra("day_count", period_value);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // changed currency or period reaches the receiver on the next tap.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) pIntent = PendingIntent.getBroadcast(context, appWidgetId, update_widget_intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else pIntent = PendingIntent.getBroadcast(context, appWidgetId, update_widget_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the date line sends the chart refresh broadcast.
        widgetView.setOnClickPendingIntent(R.id.textView2, pIntent);

        // обновляем виджет
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Re-renders every placed instance of this provider from the ids the manager reports; with no
     * instances placed, the loop does nothing.
     */
    public static void RefreshWidgets (Context context){
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        ComponentName thisWidget = new ComponentName(context.getPackageName(), CurrencyWidget4x2Diagram.class.getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // обновляем все экземпляры
        for (int appWidgetId : appWidgetIds) {
            CurrencyWidget4x2Diagram.updateWidget(context, appWidgetManager, sp, appWidgetId);
        }
    }
}
