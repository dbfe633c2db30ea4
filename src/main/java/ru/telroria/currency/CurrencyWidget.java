/*
 * Builds and refreshes the currency home-screen widgets. Each widget id has its own keys in the
 * "widget_pref" preferences, named by a base name plus the id. updateWidget reads those keys and
 * the app-wide default preferences to render a RemoteViews layout. onUpdate and RefreshWidgets
 * both pass each id to updateWidget, and onDeleted removes the per-id keys. The rate comes from
 * the date_currency table through DatabaseAdapter, chosen by GUID and a date that depends on the
 * tomorrow-rate setting. The static update flag switches every widget to an updating placeholder
 * that skips the database.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Receives widget lifecycle broadcasts through the base AppWidgetProvider, which dispatches them
 * to the overridden callbacks below.
 */
public class CurrencyWidget extends AppWidgetProvider{

    /**
     * Shared by all widgets and all calls. While true, updateWidget skips the database, shows the
     * updating text with dashes, and makes a tap on the rate send the no_update action instead of
     * update.
     */
    public static boolean update = false;
    /**
     * Pattern for every date string used in the queries. The query compares the date column by
     * exact string equality, so rows stored in another format would not match.
     */
    static final String date_format = "dd.MM.yyyy";
    /**
     * Holds app-wide settings rather than per-widget ones. It is reassigned on each updateWidget
     * call that gets past the configured check.
     */
    static SharedPreferences sp_default;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * The system passes the ids to redraw. Each id is rendered on its own with the same
     * "widget_pref" object.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        SharedPreferences sp;
        sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);

        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateWidget(context, appWidgetManager, sp, appWidgetId);
        }
    }

    /**
     * Key names are the base name followed by the id, so id 7 owns "alpha7", "GUID7" and so on. A
     * per-widget key that is missing from this list stays stored after its widget is removed.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        for (int appWidgetID : appWidgetIds) {
            editor.remove("bank_id" + appWidgetID);
            editor.remove("GUID"+appWidgetID);
            editor.remove("nominal"+appWidgetID);
            editor.remove("char_code"+appWidgetID);
            editor.remove("name"+appWidgetID);
            editor.remove("alpha"+appWidgetID);
            editor.remove("background_color"+appWidgetID);
            editor.remove("rate_font_size"+appWidgetID);
            editor.remove("rate_font_color"+appWidgetID);
            editor.remove("text_font_size"+appWidgetID);
            editor.remove("text_font_color"+appWidgetID);
            editor.remove("position"+appWidgetID);
            editor.remove("show_border"+appWidgetID);
            editor.remove("show_dynamic"+appWidgetID);
            editor.remove("tomorrow_rate"+appWidgetID);
            editor.remove("today_rate"+appWidgetID);
        }

        // commit writes synchronously, so the keys are gone from storage before this callback
        // returns.
        editor.commit();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Renders one widget and pushes it with updateAppWidget. Steps in order: read per-widget
     * settings, stop if unconfigured, set the locale, pick the dates, draw the background bitmap,
     * wire the tap intents, fill the rate from the database unless update is set, and finally
     * apply font sizes and colors.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             SharedPreferences sp, int appWidgetID) {

        // Open database adapter
        final DatabaseAdapter db = new DatabaseAdapter(context);

        // Every key falls back to a default when it was never stored. Only GUID and char_code
        // default to null, and that triggers the early return below.
        String bank_id = sp.getString("bank_id" + appWidgetID, "russian_cb"); // bank id
        String GUID = sp.getString("GUID"+appWidgetID, null); // currency

        String nominal = sp.getString("nominal"+appWidgetID, "1"); // number of units
        String name = sp.getString("name"+appWidgetID, "No name"); // name

        String char_code = sp.getString("char_code"+appWidgetID, null);

        int default_text_size;
        int default_caption_size;

        Configuration config = context.getResources().getConfiguration();

        // These sizes are used only when the widget has no stored rate_font_size or
        // text_font_size. Landscape gets the smaller pair.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            default_text_size = 18;
            default_caption_size = 8;
        }
        else {
            default_text_size = 20;
            default_caption_size = 10;
        }

        int alpha = sp.getInt("alpha"+appWidgetID, 255); // alpha component
        int color = 0xFF000000;
        color = sp.getInt("background_color"+appWidgetID, color); // background color

        // Any alpha other than 255 replaces the stored background color with black at that alpha,
        // so alpha 128 gives 0x80000000. With alpha 255 the stored color is used as it is.
        if (alpha != 255) {
            color = Color.argb(alpha, 0, 0, 0);
        }

        int rate_font_size = sp.getInt("rate_font_size"+appWidgetID, default_text_size);
        int rate_font_color = sp.getInt("rate_font_color"+appWidgetID, 0xFFFFFFFF);

        int text_font_size = sp.getInt("text_font_size"+appWidgetID, default_caption_size);
        int text_font_color = sp.getInt("text_font_color"+appWidgetID, 0xFFFFFFFF);
        boolean show_border = sp.getBoolean("show_border"+appWidgetID, false);

        // If settings not configured, then do nothing
        if (GUID == null || char_code == null) {
            // No updateAppWidget call happens on this path, so the widget keeps whatever it last
            // showed.
            return;
        }

        sp_default = PreferenceManager.getDefaultSharedPreferences(context);

        boolean show_dynamic = sp_default.getBoolean("daily_dynamic", true);

        // The locale is set before any string resource is read, so widget_caption and
        // widget_update come out in the chosen language. The value "default" is mapped to
        // CurrencyApplication.default_lang.
        String app_language_code = sp_default.getString("app_language","default");
        if (app_language_code.equals("default")) app_language_code = CurrencyApplication.default_lang;
        Locale locale = new Locale(app_language_code);
        CurrencyApplication.SetLocale(context, locale);

        // The value is stored as a string, so a non-numeric entry throws NumberFormatException
        // here.
        int precision_of_number = Integer.parseInt(sp_default.getString("number_of_decimal", "4"));

        String corners = sp_default.getString("widget_corners", "round");

        boolean tomorrow_rate = sp_default.getBoolean("tomorrow_rate", false);
        boolean old_tomorrow_rate = false;
        boolean old_today_rate = false;
        String curr_date = "";
        String last_date = "";
        // In tomorrow mode, curr_date is tomorrow and last_date is today; otherwise they are today
        // and yesterday. The per-widget flags old_tomorrow_rate and old_today_rate are read only
        // in tomorrow mode and stay false otherwise.
        if (tomorrow_rate) {
            old_tomorrow_rate = sp.getBoolean("tomorrow_rate"+appWidgetID, false);
            old_today_rate = sp.getBoolean("today_rate"+appWidgetID, false);
            curr_date = DateAdapter.GetTomorrowDateInFormat(date_format);
            last_date = DateAdapter.GetCurrentDateInFormat(date_format);
        }
        else {
            curr_date = DateAdapter.GetCurrentDateInFormat(date_format);
            last_date = DateAdapter.GetYesterdayDateInFormat(date_format);
        }

        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        String[] name_nominal = RatesDiagramAdapter.GetNameNominal(GUID, name, nominal, context, db);

        // The caption is the widget_caption string, then element 1 and element 0 of the
        // GetNameNominal result, then a colon.
        widgetView.setTextViewText(R.id.textView4,  context.getResources().getString(R.string.widget_caption) +" " +name_nominal[1]+" "+name_nominal[0]+":");
        // Clears the arrow area's background. The dynamic branches below may set an arrow drawable
        // there.
        widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);

        // Setup the text label.
        widgetView.setTextViewText(R.id.textView1, char_code);
        widgetView.setTextViewText(R.id.textView3, curr_date);

        if (tomorrow_rate && !old_tomorrow_rate) {
            // In tomorrow mode with the stored tomorrow flag off, the date line shows last_date
            // (today) instead of tomorrow.
            widgetView.setTextViewText(R.id.textView3, last_date);
        }

        widgetView.setImageViewResource(R.id.imageView1, MainActivity.GetFlag(char_code, context));

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // The bitmap is 240 by 120 dp converted to pixels. The rectangle drawn onto it becomes the
        // widget background through imageView2.
        Bitmap bmp = Bitmap.createBitmap(RatesDiagramAdapter.dip2px(240, context), RatesDiagramAdapter.dip2px(120,context), conf); // this creates a MUTABLE bitmap
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        int divider = 0;
        int x = 10;
        int y = 8;
        int border_drawable = 0;

        // Round corners use radii of 10 by 8 dp. The square style uses 0, which draws a plain
        // rectangle.
        if (corners.equals("round")) {
            x = 10;
            y = 8;
            border_drawable = R.drawable.widget_round_border;
        }
        else {
            border_drawable = R.drawable.widget_square_border;
            x = 0;
            y = 0;
        }

        // With a border, the fill is inset by 2 dp on each side, spanning 2 to 238 dp across and 2
        // to 118 dp down, so the border drawable on FrameLayout4 shows around it.
        if (show_border) {
            divider = 2;
            widgetView.setInt(R.id.FrameLayout4, "setBackgroundResource", border_drawable);
            widgetView.setViewPadding(R.id.FrameLayout4, 0,0,0,0);
        }
        else {
            widgetView.setInt(R.id.FrameLayout4, "setBackgroundResource", 0);
        }

        canvas.drawRoundRect(new RectF(RatesDiagramAdapter.dip2px(divider, context),
                RatesDiagramAdapter.dip2px(divider, context),
                RatesDiagramAdapter.dip2px(240-divider, context),
                RatesDiagramAdapter.dip2px(120-divider, context)), RatesDiagramAdapter.dip2px(x, context), RatesDiagramAdapter.dip2px(y, context),
                paint);

        widgetView.setImageViewBitmap(R.id.imageView2, bmp);

        // Tapping the flag opens MainActivity. The widget id is the PendingIntent request code, so
        // each widget gets its own PendingIntent instead of sharing one whose extras would be
        // replaced.
        Intent startActivityIntent = new Intent(context, MainActivity.class);
        startActivityIntent.setAction(CurrencyApplication.intent_action_prefix+".MAIN");
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);

        PendingIntent pendingIntentActivity = null;

        // From Android 12 on, the platform requires a PendingIntent to declare its mutability, so
        // FLAG_IMMUTABLE is passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 or higher
            pendingIntentActivity = PendingIntent.getActivity(context, appWidgetID, startActivityIntent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntentActivity = PendingIntent.getActivity(context, appWidgetID, startActivityIntent, 0);
        }

        widgetView.setOnClickPendingIntent(R.id.imageView1, pendingIntentActivity);

        SharedPreferences sp_app = context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);


        // An update_result of 1 or 2 puts the error icon on FrameLayout3, and a tap there
        // broadcasts show_update_description to AutoUpdateReciver. Any other value shows the bank
        // icon or nothing, and a tap reuses the MainActivity intent from the flag.
        if (sp_app.getInt("update_result", 0) == 1 || sp_app.getInt("update_result", 0) == 2) {
            widgetView.setInt(R.id.FrameLayout3, "setBackgroundResource", R.drawable.ic_error);

            Intent updateDescriptionIntent = new Intent(context, AutoUpdateReciver.class);

            updateDescriptionIntent.setAction(CurrencyApplication.intent_action_prefix+".show_update_description");
            updateDescriptionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 or higher
                pendingIntentActivity = PendingIntent.getBroadcast(context, appWidgetID, updateDescriptionIntent, PendingIntent.FLAG_IMMUTABLE);
            }else{
                pendingIntentActivity = PendingIntent.getBroadcast(context, appWidgetID, updateDescriptionIntent, 0);
            }

            widgetView.setOnClickPendingIntent(R.id.FrameLayout3, pendingIntentActivity);
        }
        else {
            // The bank icon always shows when app_bank is russian_european_cb. Otherwise it shows
            // only when always_show_bank_icon is on.
            if (sp_default.getString("app_bank", "russian_cb").equals("russian_european_cb")) {
                widgetView.setInt(R.id.FrameLayout3, "setBackgroundResource", MainActivity.GetBankIcon(context, bank_id));
            }
            else {
                if (sp_default.getBoolean("always_show_bank_icon", false)) {
                    widgetView.setInt(R.id.FrameLayout3, "setBackgroundResource", MainActivity.GetBankIcon(context, bank_id));
                }
                else {
                    widgetView.setInt(R.id.FrameLayout3, "setBackgroundResource", 0);
                }
            }

            widgetView.setOnClickPendingIntent(R.id.FrameLayout3, pendingIntentActivity);
        }

        // Tapping the currency code or the arrow area opens WidgetSettingsActivity for this widget
        // id.
        Intent configIntent = new Intent(context, WidgetSettingsActivity.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);

        PendingIntent pendingIntentConfigure = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 or higher
            pendingIntentConfigure = PendingIntent.getActivity(context, appWidgetID, configIntent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntentConfigure = PendingIntent.getActivity(context, appWidgetID, configIntent, 0);
        }

        widgetView.setOnClickPendingIntent(R.id.textView1, pendingIntentConfigure);
        widgetView.setOnClickPendingIntent(R.id.FrameLayout2, pendingIntentConfigure);

        Intent updateIntent = new Intent(context, AutoUpdateReciver.class);

        final int drawable_arrow_up;
        final int drawable_arrow_down;
        final int color_arrow_up;
        final int color_arrow_down;

        // invert_dynamic_color swaps the arrows and colors so that a rise shows red and a fall
        // shows green. The swap never applies when GUID equals "R00001".
        if (sp_default.getBoolean("invert_dynamic_color",false) && !GUID.equals("R00001")) {
            drawable_arrow_up = R.drawable.arrow_red_up;
            drawable_arrow_down = R.drawable.arrow_green_down;
            color_arrow_up = Color.RED;
            color_arrow_down = Color.GREEN;
        }
        else {
            drawable_arrow_up = R.drawable.arrow_green;
            drawable_arrow_down = R.drawable.arrow_red;
            color_arrow_up = Color.GREEN;
            color_arrow_down = Color.RED;
        }

        // The rate text starts white. The dynamic branches may recolor it, and the font settings
        // at the end may override that again.
        widgetView.setInt(R.id.textView2, "setTextColor", 0xFFFFFFFF);

        // This placeholder path leaves the database unopened and shows the widget_update text and
        // dashes until a later call runs with update false.
        if (update) {
            updateIntent.setAction(CurrencyApplication.intent_action_prefix+".no_update");
            widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.VISIBLE);
            widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_blank);
            widgetView.setImageViewResource(R.id.imageView3, 0);
            widgetView.setTextViewText(R.id.textView3, context.getResources().getString(R.string.widget_update));
            widgetView.setTextViewText(R.id.textView2, "------");
        }
        else {

            updateIntent.setAction(CurrencyApplication.intent_action_prefix+".update");
            widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.INVISIBLE);
            widgetView.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
            // Get rate from database

            db.openRead();
            // The lookups run inside one transaction, which is ended only after both cursors are
            // closed.
            db.BeginTransaction();

            // Fetches this currency's row for curr_date. There are three outcomes: the row exists;
            // no row but the tomorrow conditions allow falling back to last_date; or neither,
            // where always_show_rate chooses between ShowAvailableRate and dashes.
            Cursor cursor = db.query("date_currency", null, "GUID=? and date=?", new String[]{GUID, curr_date}, null, null, null);
            Cursor last_cursor = null;
            if (cursor.moveToFirst()) {
                int curr_col = cursor.getColumnIndex("currency");
                int ddyn = cursor.getColumnIndex("daily_dynamic");

                // In tomorrow mode with the tomorrow flag off, the text is currency minus
                // daily_dynamic, rounded half-even with a decimal comma. For example, "90,50" and
                // "0,25" give 90.25, shown as "90,2500" at precision 4. A zero or unparsable
                // daily_dynamic shows dashes.
                if (tomorrow_rate && !old_tomorrow_rate) {
                    try {
                        float curr = Float.parseFloat(cursor.getString(curr_col).replace(",", "."));
                        float last = Float.parseFloat(cursor.getString(ddyn).replace(",", "."));
                        if (last == 0) {
                            widgetView.setTextViewText(R.id.textView2, "------");
                        } else {
                            widgetView.setTextViewText(R.id.textView2, new BigDecimal(curr - last).setScale(precision_of_number, BigDecimal.ROUND_HALF_EVEN).toString().replace(".", ","));
                        }
                    } catch (Exception e) {
                        widgetView.setTextViewText(R.id.textView2, "------");
                    }
                }

                // Otherwise the row's own currency value is shown, rounded through SettingsHelper.
                if (!tomorrow_rate || old_tomorrow_rate){
                    widgetView.setTextViewText(R.id.textView2, SettingsHelper.roundCurrencyRateIfNeeded(precision_of_number, GUID, cursor.getString(curr_col)));


                    // The sign in the rounded daily_dynamic picks the look: "-" gives the down
                    // arrow, "+" the up arrow, and neither gives a blank arrow, the settings icon
                    // and white text. The date line then shows curr_date with the dynamic in
                    // brackets. Exceptions are only printed, leaving earlier settings in place.
                    if (show_dynamic) {
                        try {
                            widgetView.setImageViewResource(R.id.imageView3, 0);
                            String daily_dyn = cursor.getString(ddyn);

                            daily_dyn = SettingsHelper.roundDailyDynamicIfNeeded(precision_of_number, GUID, daily_dyn);

                            if (daily_dyn.contains("-")) {
                                widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", drawable_arrow_down);
                                widgetView.setInt(R.id.textView2, "setTextColor", color_arrow_down);
                            } else if (daily_dyn.contains("+")) {
                                widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", drawable_arrow_up);
                                widgetView.setInt(R.id.textView2, "setTextColor", color_arrow_up);
                            } else {
                                widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_blank);
                                widgetView.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
                                widgetView.setInt(R.id.textView2, "setTextColor", 0xFFFFFFFF);
                            }

                            widgetView.setTextViewText(R.id.textView3, curr_date + " (" + daily_dyn + ")");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else if ((tomorrow_rate && !old_tomorrow_rate) || old_today_rate) {
                last_cursor = db.query("date_currency", null, "GUID=? and date=?", new String[]{GUID, last_date}, null, null, null);
                if (last_cursor.moveToFirst()) {
                    int curr_col = last_cursor.getColumnIndex("currency");
                    int ddyn = last_cursor.getColumnIndex("daily_dynamic");

                    widgetView.setTextViewText(R.id.textView2, SettingsHelper.roundCurrencyRateIfNeeded(precision_of_number, GUID, last_cursor.getString(curr_col)));

                    if (show_dynamic) {
                        try {
                            widgetView.setImageViewResource(R.id.imageView3, 0);
                            String daily_dyn = last_cursor.getString(ddyn);

                            daily_dyn = SettingsHelper.roundDailyDynamicIfNeeded(precision_of_number, GUID, daily_dyn);

                            if (daily_dyn.contains("-")) {
                                widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", drawable_arrow_down);
                                widgetView.setInt(R.id.textView2, "setTextColor", color_arrow_down);
                            } else if (daily_dyn.contains("+")) {
                                widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", drawable_arrow_up);
                                widgetView.setInt(R.id.textView2, "setTextColor", color_arrow_up);
                            } else {
                                widgetView.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
                                widgetView.setInt(R.id.textView2, "setTextColor", 0xFFFFFFFF);
                            }

                            widgetView.setTextViewText(R.id.textView3, last_date + " (" + daily_dyn + ")");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        widgetView.setTextViewText(R.id.textView3, last_date);
                    }
                }
                else {
                    // With always_show_rate on, ShowAvailableRate fills the views. The settings
                    // icon is cleared when dynamics are shown and set when they are not.
                    if (sp_default.getBoolean("always_show_rate", false)) {
                        if (show_dynamic) {
                            widgetView.setImageViewResource(R.id.imageView3, 0);
                        }
                        else {
                            widgetView.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
                        }
                        MainActivity.ShowAvailableRate(GUID, widgetView, db, true, show_dynamic, false, true, context);
                    }
                    else {
                        widgetView.setTextViewText(R.id.textView2, "------");
                    }
                }
                // last_cursor is always assigned in this branch, so it is not null here.
                last_cursor.close();
            }
            else  {
                if (sp_default.getBoolean("always_show_rate", false)) {
                    if (show_dynamic) {
                        widgetView.setImageViewResource(R.id.imageView3, 0);
                    }
                    else {
                        widgetView.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
                    }
                    MainActivity.ShowAvailableRate(GUID, widgetView, db, true, show_dynamic, false, true, context);
                }
                else {
                    widgetView.setTextViewText(R.id.textView2, "------");
                }
            }
            // cursor is closed after every branch, and the transaction is marked successful before
            // it is ended.
            cursor.close();
            db.SetTransactionSuccessful();
            db.EndTransaction();

        }

        // Font settings come last, so they override the colors set above. The rate keeps its
        // dynamic color only when both daily_dynamic and dynamic_paint_rate are on; otherwise
        // rate_font_color wins.
        widgetView.setFloat(R.id.textView2, "setTextSize", rate_font_size);

        if (!sp_default.getBoolean("daily_dynamic", true)) {
            widgetView.setInt(R.id.textView2, "setTextColor", rate_font_color);
        }
        else {
            if (!sp_default.getBoolean("dynamic_paint_rate", false)) {
                widgetView.setInt(R.id.textView2, "setTextColor", rate_font_color);
            }
        }

        // The caption and the date line take the text font size and color; the currency code takes
        // only the color.
        widgetView.setFloat(R.id.textView4, "setTextSize", text_font_size);
        widgetView.setInt(R.id.textView4, "setTextColor", text_font_color);

        widgetView.setFloat(R.id.textView3, "setTextSize", text_font_size);
        widgetView.setInt(R.id.textView3, "setTextColor", text_font_color);

        widgetView.setInt(R.id.textView1, "setTextColor", text_font_color);

        // A tap on the rate broadcasts update or no_update to AutoUpdateReciver. The widget id is
        // both the extra and the request code, so each widget's PendingIntent is kept apart.
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);

        PendingIntent pendingIntent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 or higher
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetID, updateIntent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetID, updateIntent, 0);
        }

        widgetView.setOnClickPendingIntent(R.id.textView2, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetID, widgetView);
    }

    /**
     * Delegates to the base class, which routes widget broadcasts to onUpdate, onDeleted and the
     * other callbacks above.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Asks AppWidgetManager for every id bound to this provider and renders each with
     * updateWidget, without waiting for a system update broadcast. When no widget is placed, the
     * id array is empty and nothing is drawn.
     */
    public static void RefreshWidgets(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        ComponentName thisWidget = new ComponentName(context.getPackageName(), CurrencyWidget.class.getName());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, sp,  appWidgetId);
        }
    }

}
