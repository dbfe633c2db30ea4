/*
 * Draws an Android home-screen widget that shows two currency rates side by side, each read from a
 * local "date_currency" table. updateWidget does all the drawing. It reads per-widget settings
 * from "widget_pref", where each key is a setting name followed by the widget id. It reads
 * app-wide options from the default preferences, paints a background bitmap, wires the tap targets
 * and fills in both rate slots before pushing the RemoteViews. onUpdate and RefreshWidgets both
 * run updateWidget for each instance, and onDeleted removes the per-widget keys. The static update
 * flag switches every instance to a placeholder "updating" layout.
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

public class CurrencyWidget2x1 extends AppWidgetProvider{
/**
 * Shared by every instance in the process. While true, updateWidget skips the database, shows
 * dashes, and makes a tap on the rates send ".no_update" instead of ".update".
 */
public static boolean update = false;

	public void onEnabled(Context context){
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The same preferences file is read by RefreshWidgets and cleared by onDeleted, so the
		// file name must stay the same in all three places.
		SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		for (int widgetID : appWidgetIds) updateWidget(context, appWidgetManager, sp, widgetID);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		SharedPreferences.Editor editor = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE).edit();
		// Each key is the setting name joined to the widget id, for example "alpha" with id 7
		// gives "alpha7". Any new per-widget setting read in updateWidget needs a matching remove
		// here, or its value outlives the widget.
		for (int widgetId : appWidgetIds) {
			editor.remove("bank_id"+widgetId);
			editor.remove("bank_id_two"+widgetId);
			editor.remove("GUID"+widgetId);
			editor.remove("nominal"+widgetId);
			editor.remove("char_code"+widgetId);
			editor.remove("name"+widgetId);
			editor.remove("position"+widgetId);
			editor.remove("GUID_two"+widgetId);
			editor.remove("nominal_two"+widgetId);
			editor.remove("char_code_two"+widgetId);
			editor.remove("name_two"+widgetId);
			editor.remove("position_two"+widgetId);
			editor.remove("alpha"+widgetId);
			editor.remove("background_color"+widgetId);
			editor.remove("rate_font_size"+widgetId);
			editor.remove("rate_font_color"+widgetId);
			editor.remove("text_font_size"+widgetId);
			editor.remove("text_font_color"+widgetId);
			editor.remove("show_border"+widgetId);
			editor.remove("show_dynamic"+widgetId);

			//tomorrow rate
			editor.remove("tomorrow_rate"+widgetId);
			editor.remove("today_rate"+widgetId);
		}
		// commit writes synchronously, so the keys are gone before this callback returns.
		editor.commit();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	/**
	 * Default preferences cached for the whole class. updateWidget assigns it only when both
	 * currencies are configured, so ShowAvailableRate_two re-creates it if it is still null.
	 */
	static SharedPreferences sp_default;
	/**
	 * Builds the complete RemoteViews for one widget id and hands it to appWidgetManager. If
	 * either GUID or either char code is missing, nothing is pushed and the widget keeps its
	 * previous look.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences sp, int widgetID){
		DatabaseAdapter db = new DatabaseAdapter(context);

		String bank_id = sp.getString("bank_id"+widgetID, "russian_cb");
		String GUID = sp.getString("GUID"+widgetID, null);
		String bank_id_two = sp.getString("bank_id_two"+widgetID, "russian_cb");
		String GUID_two =  sp.getString("GUID_two"+widgetID, null);
		String char_code =  sp.getString("char_code"+widgetID, null);
		String char_code_two =  sp.getString("char_code_two"+widgetID, null);

		// An alpha other than 255 replaces the stored background colour with black at that
		// opacity. For example, alpha 128 gives 0x80000000, whatever background_color held.
		int alpha = sp.getInt("alpha"+widgetID, 255);
		int rate_font_size_def; 
		int text_font_size_def;
		// The default font sizes depend on orientation: 18 and 8 in landscape, 20 and 10
		// otherwise. Stored per-widget sizes take precedence.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			rate_font_size_def = 18;
			text_font_size_def = 8;
		} else {
			rate_font_size_def = 20;
			text_font_size_def = 10;
		}
		int background_color = sp.getInt("background_color"+widgetID, Color.BLACK);
		if (alpha!=255) background_color = Color.argb(alpha, 0, 0, 0);
		int rate_font_size = sp.getInt("rate_font_size"+widgetID, rate_font_size_def);
		int rate_font_color = sp.getInt("rate_font_color"+widgetID, Color.WHITE);
		int text_font_size = sp.getInt("text_font_size"+widgetID, text_font_size_def);
		int text_font_color = sp.getInt("text_font_color"+widgetID, Color.WHITE);
		boolean show_border = sp.getBoolean("show_border"+widgetID, false);
		if (GUID != null && char_code != null && GUID_two != null && char_code_two != null){

			sp_default = PreferenceManager.getDefaultSharedPreferences(context);
			boolean show_daily_dynamic_widget = sp_default.getBoolean("daily_dynamic", true);
			// The decimal count is stored as a string. A non-numeric value would make parseInt
			// throw here and abort the redraw.
			int number_of_digits = Integer.parseInt(sp_default.getString("number_of_decimal", "4"));	
			boolean tomorrow_rate = sp_default.getBoolean("tomorrow_rate", false);

			boolean tomorrow_rate_widget = false;
			boolean today_rate_widget = false;
			String date;
			String date_no_tomorrow_rate=null;
			// date is the day to look up first, and date_no_tomorrow_rate is the fallback day.
			// With tomorrow rates on they are tomorrow and today; otherwise they are today and
			// yesterday. Both use dd.MM.yyyy, which must match the table's date column.
			if (tomorrow_rate) {
				tomorrow_rate_widget = sp.getBoolean("tomorrow_rate"+widgetID, false); 
				today_rate_widget = sp.getBoolean("today_rate"+widgetID, false);
				date = DateAdapter.GetTomorrowDateInFormat("dd.MM.yyyy");				 	
				date_no_tomorrow_rate = DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy");
			}
			else {
				date = DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy");
				date_no_tomorrow_rate = DateAdapter.GetYesterdayDateInFormat("dd.MM.yyyy");
			}

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget2x1_layout); //layout виджет
			// The frame background and the settings icon are cleared first and set again only in
			// the non-updating branch.
			rv.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);
			rv.setImageViewResource(R.id.imageView4, 0);
			rv.setTextViewText(R.id.textView3, date);
			// In tomorrow mode, a widget not set for tomorrow shows the fallback (today's) date in
			// its header.
			if (tomorrow_rate) if (!tomorrow_rate_widget) rv.setTextViewText(R.id.textView3, date_no_tomorrow_rate); // если не включил показ курса на завтра то показываем сегодняшний курс					

			rv.setImageViewResource(R.id.imageView1, MainActivity.GetFlag(char_code, context));
			rv.setImageViewResource(R.id.imageView3, MainActivity.GetFlag(char_code_two, context));

			/* Start  set Backgroung*/
			Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
			// The bitmap matches the widget's 240x120 dp size, and the rounded rectangle below is
			// painted into it as the background.
			Bitmap bmp = Bitmap.createBitmap(RatesDiagramAdapter.dip2px(240, context), RatesDiagramAdapter.dip2px(120, context), conf); // this creates a MUTABLE bitmap
			Canvas bitmap_canvas = new Canvas(bmp); //создаем Canvas
			Paint paint_solid = new Paint(); //создаем кисть
			paint_solid.setStyle(Paint.Style.FILL); //Стиль FILL
			paint_solid.setColor(background_color);//цвет фона

			int widget_corner_size = 0;
			int widget_border_size = 0;
			int correction = 0;
			int widget_border = R.drawable.widget_square_border;
			// Round corners use a 10 dp x-radius and an 8 dp y-radius with the round border
			// drawable. Otherwise both radii stay 0 and the square border is used.
			if (sp_default.getString("widget_corners", "round").equals("round")) {
				widget_corner_size = 10;
				widget_border_size = 8;
				widget_border = R.drawable.widget_round_border;
			}

			// With a border, the fill is inset by 2 dp on every side, from 2 to 238 dp across and
			// 2 to 118 dp down, so it sits inside the border drawable.
			if (show_border){
				rv.setInt(R.id.FrameLayout5, "setBackgroundResource", widget_border);
				rv.setViewPadding(R.id.FrameLayout5, 0, 0, 0, 0); //убираем паддинг
				correction = 2;
			} else {
				rv.setInt(R.id.FrameLayout5, "setBackgroundResource", 0);
				correction = 0;	
			}
			bitmap_canvas.drawRoundRect(new RectF(RatesDiagramAdapter.dip2px(correction, context), RatesDiagramAdapter.dip2px(correction, context), RatesDiagramAdapter.dip2px(240-correction, context), RatesDiagramAdapter.dip2px(120-correction, context)), RatesDiagramAdapter.dip2px(widget_corner_size, context), RatesDiagramAdapter.dip2px(widget_border_size, context), paint_solid);
			/* End  set Backgroung*/
			rv.setImageViewBitmap(R.id.imageView2, bmp);

			//btnUpToMain settings click
			Intent btnUp = new Intent(context, MainActivity.class);
			// The widget id travels as an extra and is also used as the PendingIntent request
			// code. Because request codes differ, each instance gets its own PendingIntent instead
			// of sharing one.
			btnUp.setAction(CurrencyApplication.intent_action_prefix+".MAIN");

			btnUp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			btnUp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			PendingIntent btnUp_pIntent;
			// From Android 12 (API S) a PendingIntent must state its mutability, so the flag is
			// passed only there. The same pattern repeats for every PendingIntent below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 
				btnUp_pIntent = PendingIntent.getActivity(context, widgetID, btnUp, PendingIntent.FLAG_MUTABLE);
			else btnUp_pIntent = PendingIntent.getActivity(context, widgetID, btnUp, 0);
			rv.setOnClickPendingIntent(R.id.imageView1, btnUp_pIntent);
			rv.setOnClickPendingIntent(R.id.imageView3, btnUp_pIntent);

			SharedPreferences preferencesCurrency = context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
			// When "currency_pref" holds update_result 1 or 2, both bank slots show an error icon
			// and a tap on them broadcasts ".show_update_description". Any other value shows bank
			// icons and opens the main screen.
			if (preferencesCurrency.getInt("update_result", 0)==1 || preferencesCurrency.getInt("update_result", 0) ==2){
				rv.setInt(R.id.FrameLayout3, "setBackgroundResource", R.drawable.ic_error);
				rv.setInt(R.id.FrameLayout4, "setBackgroundResource", R.drawable.ic_error);

				Intent upNoCurrency = new Intent(context, AutoUpdateReciver.class);
				upNoCurrency.setAction(CurrencyApplication.intent_action_prefix+".show_update_description");
				upNoCurrency.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
				PendingIntent upNoCurrency_pIntent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 
					upNoCurrency_pIntent = PendingIntent.getBroadcast(context, widgetID, upNoCurrency, PendingIntent.FLAG_MUTABLE);
				else upNoCurrency_pIntent = PendingIntent.getBroadcast(context, widgetID, upNoCurrency, 0);
				rv.setOnClickPendingIntent(R.id.FrameLayout3, upNoCurrency_pIntent);
				rv.setOnClickPendingIntent(R.id.FrameLayout4, upNoCurrency_pIntent);
			}
			else {
				// Bank icons always appear in the "russian_european_cb" mode. In other modes they
				// appear only if always_show_bank_icon is set.
				if (sp_default.getString("app_bank", "russian_cb").equals("russian_european_cb")) {
					rv.setInt(R.id.FrameLayout3, "setBackgroundResource", MainActivity.GetBankIcon(context, bank_id));
					rv.setInt(R.id.FrameLayout4, "setBackgroundResource", MainActivity.GetBankIcon(context, bank_id_two));
				}
				else {
					if(sp_default.getBoolean("always_show_bank_icon", false)){
						rv.setInt(R.id.FrameLayout3, "setBackgroundResource", MainActivity.GetBankIcon(context, bank_id));
						rv.setInt(R.id.FrameLayout4, "setBackgroundResource", MainActivity.GetBankIcon(context, bank_id_two));
					} else {
						rv.setInt(R.id.FrameLayout3, "setBackgroundResource", 0);
						rv.setInt(R.id.FrameLayout4, "setBackgroundResource", 0);
					}
				}

				rv.setOnClickPendingIntent(R.id.FrameLayout3, btnUp_pIntent);
				rv.setOnClickPendingIntent(R.id.FrameLayout4, btnUp_pIntent);
			}

			// Tapping textView1 or the frame opens this widget's settings screen with its id,
			// using the standard configure action.
			Intent updateWidget2x1Settings = new Intent(context, Widget2x1SettingsActivity.class);
			updateWidget2x1Settings.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			updateWidget2x1Settings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			PendingIntent updateWidget2x1SettingsPI;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 
				updateWidget2x1SettingsPI = PendingIntent.getActivity(context, widgetID, updateWidget2x1Settings, PendingIntent.FLAG_MUTABLE);
			else updateWidget2x1SettingsPI = PendingIntent.getActivity(context, widgetID, updateWidget2x1Settings, 0);
			rv.setOnClickPendingIntent(R.id.textView1, updateWidget2x1SettingsPI);
			rv.setOnClickPendingIntent(R.id.FrameLayout2, updateWidget2x1SettingsPI);

			// The action of this intent is set later, once it is known whether an update is in
			// progress.
			Intent intentForService = new Intent(context, AutoUpdateReciver.class);		

			//default dynamic color
			int more_color = 0xff00ff00;
			int less_color = 0xffff0000;
			
			if (sp_default.getBoolean("invert_dynamic_color", false)){
				more_color = 0xffff0000;
				less_color = 0xff00ff00;
			}

			// Both rates start white so that a missing dynamic leaves no colour from an earlier
			// redraw.
			rv.setInt(R.id.textView2, "setTextColor", Color.WHITE);
			rv.setInt(R.id.textView4, "setTextColor", Color.WHITE);

			if (update){
				intentForService.setAction(CurrencyApplication.intent_action_prefix+".no_update");

				rv.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_blank);
				rv.setInt(R.id.FrameLayout1, "setVisibility", View.VISIBLE);
				rv.setImageViewResource(R.id.imageView4, 0);
				rv.setTextViewText(R.id.textView3, context.getResources().getString(R.string.widget_update));
				rv.setTextViewText(R.id.textView2, "------"); //курс
				rv.setTextViewText(R.id.textView4, "------"); //курс
			}
			else {

				intentForService.setAction(CurrencyApplication.intent_action_prefix+".update");
				rv.setInt(R.id.FrameLayout1, "setVisibility", View.INVISIBLE);
				rv.setImageViewResource(R.id.imageView4, R.drawable.ic_action_settings); //icon "settings"

				// Every query for both currencies runs inside one read transaction, which is ended
				// after cursor_two is closed.
				db.openRead();
				db.BeginTransaction();
				// Looks up the first currency's row for the primary day.
				Cursor cursor = db.query("date_currency", null, "GUID=? and date=?", new String[]{GUID, date}, null, null, null);
				if (cursor.moveToFirst()) //загружаем курс валюты из БД
				{
					int date_currency_currency = cursor.getColumnIndex("currency");
					int date_currency_dynamics = cursor.getColumnIndex("daily_dynamic");

					// The primary row is tomorrow's here, so today's rate is derived as tomorrow's
					// rate minus its daily change. For example, "92,50" and "0,30" parse to 92.5
					// and 0.3, and with 4 decimals the result shows as "92,2000". A zero change or
					// any parse failure leaves dashes.
					if (tomorrow_rate && !tomorrow_rate_widget ){ // если не включил показ курса на завтра то показываем сегодняшний курс					
						String text_today = "------";
						try {
							float currency = Float.parseFloat(cursor.getString(date_currency_currency).replace(",", "."));
							float dynamics = Float.parseFloat(cursor.getString(date_currency_dynamics).replace(",", "."));
							if (dynamics==0) text_today = "------";
							else {
								BigDecimal bd_rate = new BigDecimal(currency-dynamics).setScale(number_of_digits, BigDecimal.ROUND_HALF_EVEN);
								text_today = bd_rate.toString().replace(".", ",");
							}
						} catch (Exception e){
							text_today = "------";
						}
						rv.setTextViewText(R.id.textView2, text_today); //курс

					} else {

						// The sign in the formatted dynamic string picks the colour: "-" uses
						// less_color, "+" uses more_color, and anything else stays white.
						rv.setTextViewText(R.id.textView2, SettingsHelper.roundCurrencyRateIfNeeded(number_of_digits, GUID, cursor.getString(date_currency_currency)));
						if (show_daily_dynamic_widget){
							try {
								String dynamics = SettingsHelper.roundDailyDynamicIfNeeded(number_of_digits, GUID, cursor.getString(date_currency_dynamics));
								if (dynamics.contains("-")) rv.setInt(R.id.textView2, "setTextColor", less_color);
								else if (dynamics.contains("+")) rv.setInt(R.id.textView2, "setTextColor", more_color);
								else rv.setInt(R.id.textView2, "setTextColor", Color.WHITE);
								// The header date is reset to the primary day because a row for
								// that day exists.
								rv.setTextViewText(R.id.textView3, date);
							} catch (Exception e){
								e.printStackTrace();
							}
						}
					}

				}
				else {
					// There is no row for the primary day. The fallback day is tried only when
					// tomorrow mode is on but this widget is not set for tomorrow, or when the
					// widget is explicitly set for today.
					if ((tomorrow_rate && !tomorrow_rate_widget) || today_rate_widget) { // если включен курс на завтра, но виджет не на завтра, или виджет точно на сегодня
						Cursor cur = db.query("date_currency", null, "GUID=? and date=?", new String[]{GUID, date_no_tomorrow_rate}, null, null, null);
						if (cur.moveToFirst()){
							int date_currency_currency = cur.getColumnIndex("currency");
							int date_currency_dynamics = cur.getColumnIndex("daily_dynamic");

							rv.setTextViewText(R.id.textView2, SettingsHelper.roundCurrencyRateIfNeeded(number_of_digits, GUID, cur.getString(date_currency_currency)));
							if (show_daily_dynamic_widget){
								try {
									String dynamics = SettingsHelper.roundDailyDynamicIfNeeded(number_of_digits, GUID, cur.getString(date_currency_dynamics));
									if (dynamics.contains("-")) rv.setInt(R.id.textView2, "setTextColor", less_color);
									else if (dynamics.contains("+")) rv.setInt(R.id.textView2, "setTextColor", more_color);
									else rv.setInt(R.id.textView2, "setTextColor", Color.WHITE);
									rv.setTextViewText(R.id.textView3, date_no_tomorrow_rate);
								} catch (Exception e){
									e.printStackTrace();
								}												
							} else rv.setTextViewText(R.id.textView3, date_no_tomorrow_rate);
						} else {
							//не отображаем динамики за предыдущий день
							if (sp_default.getBoolean("always_show_rate", false)){
								// When even the fallback day has no row, always_show_rate decides
								// whether MainActivity fills in some available rate or the slot
								// shows dashes.
								MainActivity.ShowAvailableRate(GUID, rv, db, false, false, false, false, context); //курс
							}
							else rv.setTextViewText(R.id.textView2, "------"); //курс
						}
						cur.close();							
					} else {
						//не отображаем динамики за предыдущий день
						if (sp_default.getBoolean("always_show_rate", false)){
							MainActivity.ShowAvailableRate(GUID, rv, db, false, false, false, false, context); //курс
						}
						else rv.setTextViewText(R.id.textView2, "------"); //курс
					}
				}
				// The first currency's cursor is closed only after both the primary and fallback
				// paths have run.
				cursor.close();

				// The second currency repeats the first currency's steps but writes to textView4
				// and uses ShowAvailableRate_two.
				Cursor cursor_two = db.query("date_currency", null, "GUID=? and date=?", new String[]{GUID_two, date}, null, null, null);
				if (cursor_two.moveToFirst()){
					int date_currency_currency = cursor_two.getColumnIndex("currency");
					int date_currency_dynamics = cursor_two.getColumnIndex("daily_dynamic");

					if (tomorrow_rate && !tomorrow_rate_widget ){ // если не включил показ курса на завтра то показываем сегодняшний курс
						String text_today = "------";
						try {
							float currency = Float.parseFloat(cursor_two.getString(date_currency_currency).replace(",", "."));
							float dynamics = Float.parseFloat(cursor_two.getString(date_currency_dynamics).replace(",", "."));
							if (dynamics==0) text_today = "------";
							else {
								BigDecimal bd_rate = new BigDecimal(currency-dynamics).setScale(number_of_digits, BigDecimal.ROUND_HALF_EVEN);
								text_today = bd_rate.toString().replace(".", ",");
							}
						} catch (Exception e){
							text_today = "------";
						}
						rv.setTextViewText(R.id.textView4, text_today); //курс
					}
					else {
						rv.setTextViewText(R.id.textView4, SettingsHelper.roundCurrencyRateIfNeeded(number_of_digits, GUID_two, cursor_two.getString(date_currency_currency))); //курс
						if (show_daily_dynamic_widget){
							try {
								String dynamics = SettingsHelper.roundDailyDynamicIfNeeded(number_of_digits, GUID_two, cursor_two.getString(date_currency_dynamics));
								if (dynamics.contains("-")) rv.setInt(R.id.textView4, "setTextColor", less_color);
								else if (dynamics.contains("+")) rv.setInt(R.id.textView4, "setTextColor", more_color);
								else rv.setInt(R.id.textView4, "setTextColor", Color.WHITE);
								// textView3 is shared by both currencies, so the date written for
								// the second one replaces the date set for the first.
								rv.setTextViewText(R.id.textView3, date);
							} catch (Exception e){
								e.printStackTrace();
							}
						}							
					}	
				}
				else {
					if ((tomorrow_rate && !tomorrow_rate_widget) || today_rate_widget) { // если включен курс на завтра, но виджет не на завтра, или виджет точно на сегодня
						Cursor cur = db.query("date_currency", null, "GUID=? and date=?", new String[]{GUID_two, date_no_tomorrow_rate}, null, null, null);
						if (cur.moveToFirst()){
							int date_currency_currency = cur.getColumnIndex("currency");
							int date_currency_dynamics = cur.getColumnIndex("daily_dynamic");

							rv.setTextViewText(R.id.textView4, SettingsHelper.roundCurrencyRateIfNeeded(number_of_digits, GUID_two, cur.getString(date_currency_currency)));
							if (show_daily_dynamic_widget){
								try {
									String dynamics = SettingsHelper.roundDailyDynamicIfNeeded(number_of_digits, GUID_two, cur.getString(date_currency_dynamics));
									if (dynamics.contains("-")) rv.setInt(R.id.textView4, "setTextColor", less_color);
									else if (dynamics.contains("+")) rv.setInt(R.id.textView4, "setTextColor", more_color);
									else rv.setInt(R.id.textView4, "setTextColor", Color.WHITE);
									rv.setTextViewText(R.id.textView3, date_no_tomorrow_rate);
								} catch (Exception e){
									e.printStackTrace();
								}
							} else rv.setTextViewText(R.id.textView3, date_no_tomorrow_rate);
						} else {
							//не отображаем динамики за предыдущий день
							if (sp_default.getBoolean("always_show_rate", false)){
								// false is passed for the dynamic option, so only the rate and its
								// real_date are written and the colour is not changed.
								ShowAvailableRate_two(GUID_two, rv, false, db, context); //курс
							}
							else rv.setTextViewText(R.id.textView4, "------"); //курс
						}
						cur.close();							
					} else {
						// не отображаем динамики за предыдущий день
						if (sp_default.getBoolean("always_show_rate", false)){
							ShowAvailableRate_two(GUID_two, rv, false, db, context); //курс
						}
						else rv.setTextViewText(R.id.textView4, "------"); //курс
					}
				}
				cursor_two.close();


				// The transaction is marked successful before it is ended, so EndTransaction
				// commits it instead of rolling it back.
				db.SetTransactionSuccessful();
				db.EndTransaction();
			}

			// Font sizes are applied in both the updating and the normal state.
			rv.setFloat(R.id.textView2, "setTextSize", rate_font_size);
			rv.setFloat(R.id.textView4, "setTextSize", rate_font_size);

			// The stored rate colour replaces the rise/fall colouring unless both daily_dynamic
			// and dynamic_paint_rate are on. Only then do the green and red colours remain.
			if (!sp_default.getBoolean("daily_dynamic", true)){
				rv.setInt(R.id.textView2, "setTextColor", rate_font_color);
				rv.setInt(R.id.textView4, "setTextColor", rate_font_color);
			}
			else if (!sp_default.getBoolean("dynamic_paint_rate", false)){
				rv.setInt(R.id.textView2, "setTextColor", rate_font_color);
				rv.setInt(R.id.textView4, "setTextColor", rate_font_color);
			}
			rv.setFloat(R.id.textView3, "setTextSize", text_font_size);
			rv.setInt(R.id.textView3, "setTextColor", text_font_color);

			// The broadcast receiver gets the widget id, and the id also serves as the request
			// code below.
			intentForService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

			PendingIntent pendingIntentForService;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 
				pendingIntentForService = PendingIntent.getBroadcast(context, widgetID, intentForService, PendingIntent.FLAG_MUTABLE);
			else pendingIntentForService = PendingIntent.getBroadcast(context, widgetID, intentForService, 0);

			// Tapping either rate sends the ".update" or ".no_update" broadcast prepared above to
			// AutoUpdateReciver.
			rv.setOnClickPendingIntent(R.id.textView2, pendingIntentForService);
			rv.setOnClickPendingIntent(R.id.textView4, pendingIntentForService);

			// This replaces the whole widget view. Anything not set on rv above falls back to the
			// layout's defaults.
			appWidgetManager.updateAppWidget(widgetID, rv);
		}
	}

	// Shows the latest available rate of the second currency
	private static void ShowAvailableRate_two(String GUID, RemoteViews rv, boolean show_daily_dynamic_widget, DatabaseAdapter db, Context context){
			// No sort order is passed, so the value shown is from whichever row the query returns
			// first for this GUID.
			Cursor cur = db.query("date_currency", null, "GUID=?", new String[]{GUID}, null, null, null);
			if (cur.moveToFirst()){
				if (sp_default == null) sp_default = PreferenceManager.getDefaultSharedPreferences(context);
				int number_of_digits = Integer.parseInt(sp_default.getString("number_of_decimal", "4"));				

				boolean invert_dynamic_color = sp_default.getBoolean("invert_dynamic_color", false);
				int more_color = 0xff00ff00;
				int less_color = 0xffff0000;
				// Swapping the colours applies to every GUID except "R00001", which keeps green
				// for a rise and red for a fall.
				if (invert_dynamic_color) if (!GUID.equals("R00001")){
					more_color = 0xffff0000;
					less_color = 0xff00ff00;
				}

				int date_currency_currency = cur.getColumnIndex("currency");
				int date_currency_dynamics = cur.getColumnIndex("daily_dynamic");
				int date_currency_date = cur.getColumnIndex("real_date");

				rv.setTextViewText(R.id.textView4, SettingsHelper.roundCurrencyRateIfNeeded(number_of_digits, GUID, cur.getString(date_currency_currency)));

				if (show_daily_dynamic_widget){						
					try {
						String dynamics = SettingsHelper.roundDailyDynamicIfNeeded(number_of_digits, GUID, cur.getString(date_currency_dynamics));
						if (dynamics.contains("-")) rv.setInt(R.id.textView4, "setTextColor", less_color);
						else if (dynamics.contains("+")) rv.setInt(R.id.textView4, "setTextColor", more_color);
						else rv.setInt(R.id.textView4, "setTextColor", Color.WHITE);
						// The header shows the row's real_date followed by the formatted change in
						// parentheses, for example the date plus " (+0,15)".
						rv.setTextViewText(R.id.textView3, cur.getString(date_currency_date)+" ("+dynamics+")");
					} catch (Exception e){
						// If formatting the change fails, the header falls back to showing only
						// the real_date.
						rv.setTextViewText(R.id.textView3, cur.getString(date_currency_date));
					}
				} else rv.setTextViewText(R.id.textView3, cur.getString(date_currency_date));
			}
			cur.close();
		}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
	
	/**
	 * Lets other code redraw every placed instance of this provider without a system update
	 * broadcast. It finds the ids through the component name and runs the same updateWidget path
	 * as onUpdate.
	 */
	public static void RefreshWidgets(Context context){
		SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		ComponentName cn = new ComponentName(context.getPackageName(), CurrencyWidget2x1.class.getName()); // отправка информации на обновление виджета
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
		for(int widgetID : appWidgetIds) {
			updateWidget(context, appWidgetManager, sp, widgetID);
		}
	}
}
