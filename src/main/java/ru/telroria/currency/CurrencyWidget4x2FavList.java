/*
 * Builds the 4x2 favourites widget: a header with the date and weekday, a list filled through
 * RemoteViewService, a background bitmap, and tap targets for refresh, settings, error details and
 * opening the main screen. onUpdate and RefreshWidgets pass each id to updateWidget, which reads
 * keys suffixed with the id from "widget_pref" plus app-wide defaults, then pushes one RemoteViews
 * per widget. The static update flag, shared by all instances, swaps the list for FrameLayout1 and
 * turns the refresh tap into a ".no_update" broadcast. The last update result stored in
 * "currency_pref" decides whether an error icon is shown.
 */
package ru.telroria.currency;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

public class CurrencyWidget4x2FavList extends AppWidgetProvider {

    /**
     * Shared by every widget of this provider, and read only when updateWidget runs, so a change
     * needs a re-render to show.
     */
    public static boolean update = false;
    /**
     * Reassigned to the default preferences on each updateWidget call.
     */
    static SharedPreferences sp_default;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        for (int appWidgetId: appWidgetIds)
        {        // обновляем все экземпляры
            updateWidget(context, appWidgetManager, sp, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Removes the seven per-id keys, e.g. "alpha5" for id 5.
        for (int appWidgetId: appWidgetIds)
        {
            edit.remove("alpha" + appWidgetId);
            edit.remove("background_color" + appWidgetId);
            edit.remove("show_border" + appWidgetId);
            edit.remove("rate_font_size" + appWidgetId);
            edit.remove("rate_font_color" + appWidgetId);
            edit.remove("text_font_size" + appWidgetId);
            edit.remove("text_font_color" + appWidgetId);
        }
        // commit writes synchronously, so the keys are gone before onDeleted returns.
        edit.commit();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Sets the list click template to a broadcast back to this provider; the request code is
     * always 0, so every widget using it shares one PendingIntent.
     */
    void setListClick(RemoteViews widgetView, Context context, int appWidgetId){
        // обработчик нажатия на список
        Intent intent_main = new Intent(context, CurrencyWidget4x2FavList.class);
        intent_main.setAction(CurrencyApplication.intent_action_prefix + ".MAIN");
        PendingIntent pIntent;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) pIntent = PendingIntent.getBroadcast(context, 0, intent_main, PendingIntent.FLAG_MUTABLE);
        else pIntent = PendingIntent.getBroadcast(context, 0, intent_main, 0);
        widgetView.setPendingIntentTemplate(R.id.listView1, pIntent);
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             SharedPreferences sp,
                             int appWidgetId) {
        // Preferences and locale come first, so every string resource below resolves in the chosen
        // language.
        sp_default = PreferenceManager.getDefaultSharedPreferences(context);

        String app_language = sp_default.getString("app_language", "default");
        if(app_language.equals("default")) app_language = CurrencyApplication.default_lang;
        Locale locale = new Locale(app_language);
        CurrencyApplication.SetLocale(context, locale);

        int alpha = sp.getInt("alpha" + appWidgetId, 255);
        int text_font_color = sp.getInt("text_font_color" + appWidgetId, Color.WHITE);
        boolean show_border = sp.getBoolean("show_border" + appWidgetId, false);
        int background_color = sp.getInt("background_color" + appWidgetId, Color.BLACK);
        // Any alpha other than 255 replaces the stored background with black at that alpha, e.g.
        // alpha 128 gives argb(128, 0, 0, 0). Only at 255 is the saved background_color used.
        if(alpha!=255) background_color = Color.argb(alpha, 0, 0, 0);
        // The app-wide tomorrow_rate setting switches the header to tomorrow's date, weekday and
        // title.
        boolean show_tomorrow_rate = sp_default.getBoolean("tomorrow_rate", false);
        String text_date = show_tomorrow_rate ? DateAdapter.GetTomorrowDateInFormat("dd.MM.yyyy") :
                                                DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy");
        // получаем экземпляр элемента RemoteViews
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget4x2_favlist_layout);
        Calendar now = Calendar.getInstance();
        // Moves the calendar one day ahead through DateAdapter.GetDate, so the weekday matches
        // text_date.
        if(show_tomorrow_rate) now.setTimeInMillis(DateAdapter.GetDate(System.currentTimeMillis(), 1L));
        String day_of_week = ", " + now.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG, Locale.getDefault());
        // The "today" title is set first and then overwritten with the "tomorrow" title when
        // needed; the last setTextViewText wins.
        widgetView.setTextViewText(R.id.textView3, context.getResources().getString(R.string.title_today));
        if(show_tomorrow_rate) widgetView.setTextViewText(R.id.textView3, context.getResources().getString(R.string.title_tomorrow));
        widgetView.setTextViewText(R.id.textView2, text_date + day_of_week);
        // Clears the error badge, which is set again below only when the last update result was 1
        // or 2.
        widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);

        // The background bitmap is 320x160 dp, filled with background_color and given 6 dp corners
        // when corners are "round".
        Bitmap bm = Bitmap.createBitmap(RatesDiagramAdapter.dip2px(320, context), RatesDiagramAdapter.dip2px(160, context), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(background_color);
        int padding = 0;
        int verticalCorner = 0;
        int horisontalCorner = 0;
        int drawable = 0;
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
        // With a border, the fill is inset 2 dp on each side, from (2,2) to (318,158) dp, so it
        // sits inside the border drawable.
        if(show_border) {
            widgetView.setInt(R.id.FrameLayout3, "setBackgroundResource", drawable);
            widgetView.setViewPadding(R.id.FrameLayout3, padding, padding, padding, padding);
            padding += 2;
        }
        else {
            widgetView.setInt(R.id.FrameLayout3, "setBackgroundResource", 0);
        }
        canvas.drawRoundRect(new RectF(RatesDiagramAdapter.dip2px(padding, context), RatesDiagramAdapter.dip2px(padding, context), RatesDiagramAdapter.dip2px(320-padding,context), RatesDiagramAdapter.dip2px(160-padding, context)), RatesDiagramAdapter.dip2px(horisontalCorner, context), RatesDiagramAdapter.dip2px(verticalCorner, context), paint);
        widgetView.setImageViewBitmap(R.id.imageView2, bm);

        widgetView.setInt(R.id.textView2, "setTextColor", text_font_color);
        widgetView.setInt(R.id.textView3, "setTextColor", text_font_color);

        // обработчик обновления виджета
        Intent intent_update = new Intent(context, AutoUpdateReciver.class);
        // While update is true, the date tap sends ".no_update" and FrameLayout1 replaces the
        // list. Otherwise the tap sends ".update", the list is shown, and
        // notifyAppWidgetViewDataChanged makes the list's factory reload its rows.
        if(update) {
            intent_update.setAction(CurrencyApplication.intent_action_prefix + ".no_update");
            widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.VISIBLE);
            widgetView.setInt(R.id.listView1, "setVisibility", View.INVISIBLE);
        }
        else {
            intent_update.setAction(CurrencyApplication.intent_action_prefix + ".update");
            widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.INVISIBLE);
            widgetView.setInt(R.id.listView1, "setVisibility", View.VISIBLE);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listView1);
        }
        intent_update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pIntent;
        // The appWidgetId request code keeps one refresh PendingIntent per widget; S and later
        // need the explicit mutability flag.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) pIntent = PendingIntent.getBroadcast(context, appWidgetId, intent_update, PendingIntent.FLAG_MUTABLE);
        else pIntent = PendingIntent.getBroadcast(context, appWidgetId, intent_update, 0);
        widgetView.setOnClickPendingIntent(R.id.textView2, pIntent);

        SharedPreferences sp_currency = context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
        // A missing "update_result" reads as 0. The values 1 and 2 show the error icon and make it
        // send ".show_update_description"; any other value hides the frame.
        int update_result = sp_currency.getInt("update_result", 0);
        if(update_result==1 || update_result==2) {
            widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.ic_error);
            Intent description_intent = new Intent(context, AutoUpdateReciver.class);
            description_intent.setAction(CurrencyApplication.intent_action_prefix + ".show_update_description");
            description_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) pIntent = PendingIntent.getBroadcast(context, appWidgetId, description_intent,  PendingIntent.FLAG_MUTABLE);
            else pIntent = PendingIntent.getBroadcast(context, appWidgetId, description_intent, 0);
            widgetView.setOnClickPendingIntent(R.id.FrameLayout2, pIntent);
            widgetView.setInt(R.id.FrameLayout2, "setVisibility", View.VISIBLE);
        }
        else {
            widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);
            // pIntent still holds the refresh broadcast built above, so in this branch the hidden
            // frame carries the same action as the date line.
            widgetView.setOnClickPendingIntent(R.id.FrameLayout2, pIntent);
            widgetView.setInt(R.id.FrameLayout2, "setVisibility", View.GONE);
        }

        // установка активити настроек
        Intent configIntent = new Intent(context,  Widget4x2FavListSettingsActivity.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) pIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_MUTABLE);
        else pIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.imageView3, pIntent);

        // The intent's own URI form becomes its data because Intent.filterEquals ignores extras.
        // Without it, intents for different widget ids would compare equal and the widgets could
        // share one list factory.
        Intent adapter = new Intent(context, RemoteViewService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        adapter.setData(android.net.Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
        widgetView.setRemoteAdapter(R.id.listView1, adapter);

        // обработчик нажатия на список
        Intent intent_main = new Intent(context, MainActivity.class);
        intent_main.setAction(CurrencyApplication.intent_action_prefix + ".MAIN");
        intent_main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent_main.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) pIntent = PendingIntent.getActivity(context, appWidgetId, intent_main, PendingIntent.FLAG_MUTABLE);
        else pIntent = PendingIntent.getActivity(context, appWidgetId, intent_main, 0);
        widgetView.setPendingIntentTemplate(R.id.listView1, pIntent);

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
        ComponentName thisWidget = new ComponentName(context.getPackageName(), CurrencyWidget4x2FavList.class.getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // обновляем все экземпляры
        for (int appWidgetId : appWidgetIds) {
            CurrencyWidget4x2FavList.updateWidget(context, appWidgetManager, sp, appWidgetId);
        }
    }
}
