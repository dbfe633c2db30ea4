/*
 * Shows a home-screen widget with the exchange rates of two currencies side by side. Per-widget
 * settings live in the "widget_pref" store under keys suffixed with the widget id, and app-wide
 * options come from the default preferences. onUpdate and RefreshWidgets both pass each widget id
 * to updateWidget. updateWidget builds a RemoteViews with captions, flags, dates, rates, daily
 * dynamics, a drawn background and click targets, reads rates from the date_currency table, and
 * then pushes the views. While the static update flag is set, it shows placeholders and skips the
 * database, and onDeleted removes the per-widget keys.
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
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shares its two static fields across every call, so updateWidget and RefreshWidgets can run
 * without an instance, and all widgets of this kind see the same flag and preference cache.
 */
public class CurrencyWidget4x1 extends AppWidgetProvider {
	/**
	 * While true, updateWidget shows the progress frames and "updating" text instead of reading
	 * rates, and the date label's click sends the ".no_update" action instead of ".update". Being
	 * static, one value covers every widget of this kind.
	 */
	public static boolean update = false;
	/**
	 * Default-preferences cache. updateWidget assigns it before anything reads it, and
	 * ShowAvailableRate_two fills it if it is still null.
	 */
	static SharedPreferences sp_default;

	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	/**
	 * Opens the per-widget store once and redraws each requested id through the same path that
	 * RefreshWidgets uses.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		SharedPreferences wgt_pref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		
		for (int widgetID : appWidgetIds) {
			updateWidget(context, appWidgetManager, wgt_pref, widgetID);
		}
	}

	/**
	 * Removes every per-widget key for each deleted id so settings of removed widgets do not
	 * linger. A new per-widget key added to updateWidget needs a matching remove here, or it stays
	 * behind after deletion.
	 */
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		SharedPreferences.Editor editor = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE).edit();
		
		for (int widgetID : appWidgetIds) {
			editor.remove("bank_id" + widgetID);
			
			editor.remove("bank_id_two" + widgetID);
			editor.remove("GUID" + widgetID);
			editor.remove("nominal" + widgetID);
			editor.remove("char_code" + widgetID);
			editor.remove("name" + widgetID);

			editor.remove("GUID_two" + widgetID);
			editor.remove("nominal_two" + widgetID);
			editor.remove("char_code_two" + widgetID);
			editor.remove("name_two" + widgetID);
			editor.remove("position_two" + widgetID);

			editor.remove("alpha" + widgetID);
			editor.remove("background_color" + widgetID);

			editor.remove("rate_font_size" + widgetID);
			editor.remove("rate_font_color" + widgetID);
			editor.remove("text_font_size" + widgetID);
			editor.remove("text_font_color" + widgetID);
			editor.remove("position" + widgetID);

			editor.remove("show_border" + widgetID);
			editor.remove("show_dynamic" + widgetID);
			editor.remove("tomorrow_rate" + widgetID);
			editor.remove("today_rate" + widgetID);
		}
		// commit writes all removals in one synchronous step before onDeleted returns.
		editor.commit();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	/**
	 * Renders one widget. It returns without pushing anything unless both currencies have a GUID
	 * and a char code stored. The rest runs in order: captions and dates, background bitmap, click
	 * intents, then either the updating state or the database lookups for both rows, and finally
	 * the font settings, which must come after the rate colours because they may overwrite them.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences sharedPreferences, int widget_id) {
		// A fresh adapter on each call. It is opened for reading only in the branch that queries
		// rates.
		DatabaseAdapter db = new DatabaseAdapter(context);
		
		// A null GUID or char code for either row means the widget is not configured yet, which
		// sends the method into the empty branch below.
		String guid = sharedPreferences.getString("GUID" + widget_id, null);
		
		// The bank ids are used only to pick the bank icons shown beside each row.
		String bank_id = sharedPreferences.getString("bank_id" + widget_id, "russian_cb");

		String guid_two = sharedPreferences.getString("GUID_two" + widget_id, null);
		
		String bank_id_two = sharedPreferences.getString("bank_id_two" + widget_id, "russian_cb");

		// Nominal and name defaults are passed to GetNameNominal, whose result forms the row
		// caption.
		String nominal = sharedPreferences.getString("nominal" + widget_id, "1");

		String name = sharedPreferences.getString("name" + widget_id, "No name");
		String char_code = sharedPreferences.getString("char_code" + widget_id, null);

		String nominal_two = sharedPreferences.getString("nominal_two" + widget_id, "1");

		String name_two = sharedPreferences.getString("name_two" + widget_id, "No name");
		String char_code_two = sharedPreferences.getString("char_code_two" + widget_id, null);

		// 255 means fully opaque. Any other value changes how the background colour is chosen
		// below.
		int alpha = sharedPreferences.getInt("alpha" + widget_id, 255);

		// Orientation-based defaults, used only when the widget has no stored size. In landscape
		// the rate text is 18 and the other text 8, in portrait 20 and 10.
		int rate_font_size_port = 20;
		int rate_font_size_land = 18;

		int text_font_size_port = 10;
		int text_font_size_land = 8;
		
		int rate_font_size;
		int text_font_size;

		Configuration conf = context.getResources().getConfiguration();
		if(conf.orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
			rate_font_size = rate_font_size_land;
			text_font_size = text_font_size_land;
		}
		else {
			rate_font_size = rate_font_size_port;
			text_font_size = text_font_size_port;
		}
		
		int background_color = sharedPreferences.getInt("background_color" + widget_id, Color.BLACK);
		// A non-opaque alpha discards the stored colour and uses black at that alpha, so a custom
		// colour applies only at full opacity. For example, alpha 128 gives Color.argb(128, 0, 0,
		// 0), half-transparent black.
		if(alpha != 255) {
			background_color = Color.argb(alpha, 0, 0, 0);
		}
		// A stored size overrides the orientation default and then applies in both orientations.
		int rate_font_size_src = sharedPreferences.getInt("rate_font_size" + widget_id, rate_font_size);
		int rate_font_color = sharedPreferences.getInt("rate_font_color" + widget_id, Color.WHITE);

		int text_font_size_src = sharedPreferences.getInt("text_font_size" + widget_id, text_font_size);
		int text_font_color = sharedPreferences.getInt("text_font_color" + widget_id, Color.WHITE);

		boolean show_border = sharedPreferences.getBoolean("show_border" + widget_id, false);

		// With any key missing, no RemoteViews is built or pushed for this widget.
		if(guid == null || guid_two == null || char_code == null || char_code_two == null) {
		}
		else {
			// Assigned before ShowAvailableRate_two can run later in this call, which reads the
			// same cache.
			sp_default = PreferenceManager.getDefaultSharedPreferences(context);
			
			boolean show_dynamic = sp_default.getBoolean("daily_dynamic", true);

        		// "default" resolves to CurrencyApplication.default_lang. The locale is set before
        		// any resource string below is read.
        		String app_lang = sp_default.getString("app_language", "default");
        		if(app_lang.equals("default")) app_lang = CurrencyApplication.default_lang;
    
        		CurrencyApplication.SetLocale(context, new Locale(app_lang));

			// Stored as a string and parsed here. It gives the number of decimal places used for
			// every rate and dynamic in both rows.
			int number_of_decimal = Integer.parseInt(sp_default.getString("number_of_decimal", "4"));

			// With the app-wide tomorrow option on, new_date is tomorrow and old_date today, and
			// the widget's own tomorrow_rate and today_rate flags are read. With it off, new_date
			// is today and old_date yesterday, and both flags stay false.
			boolean show_tomorrow_rate = sp_default.getBoolean("tomorrow_rate", false);
			boolean tomorrow_rate = false;
			boolean today_rate = false;
			String new_date, old_date;
			if(show_tomorrow_rate) {
				tomorrow_rate = sharedPreferences.getBoolean("tomorrow_rate" + widget_id, false);
				today_rate = sharedPreferences.getBoolean("today_rate" + widget_id, false);

				new_date = DateAdapter.GetTomorrowDateInFormat("dd.MM.yyyy");
				old_date = DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy");
			}
			else {
				String format = "dd.MM.yyyy";

				new_date = DateAdapter.GetCurrentDateInFormat(format);
				old_date = DateAdapter.GetYesterdayDateInFormat(format);
			}

			RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget4x1_layout);
			
			// The caption joins widget_caption with the returned array's element 1 and then
			// element 0.
			String[] nn = RatesDiagramAdapter.GetNameNominal(guid, name, nominal, context, db);
			widgetView.setTextViewText(R.id.textView4, context.getResources().getString(R.string.widget_caption) + " " + nn[1] + " " + nn[0] + ":");
			widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);
			widgetView.setTextViewText(R.id.textView1, char_code);
			// Placeholders for the dynamic lines, replaced later only when a matching row is
			// found.
			if(show_dynamic) {
				widgetView.setTextViewText(R.id.textView3, "------");
				widgetView.setTextViewText(R.id.textView8, "------");
			}
			else {
				widgetView.setTextViewText(R.id.textView3, "");
				widgetView.setTextViewText(R.id.textView8, "");
			}

			// The calendar starts at now. It is moved one day ahead only when the widget shows
			// tomorrow's rate, so the weekday matches the date label.
			Calendar calendar = Calendar.getInstance();
			widgetView.setTextViewText(R.id.textView9, context.getResources().getString(R.string.title_today));

			if(show_tomorrow_rate) {
				if(tomorrow_rate == true) {
					widgetView.setTextViewText(R.id.textView9, context.getResources().getString(R.string.title_tomorrow));
					calendar.setTimeInMillis(DateAdapter.GetDate(System.currentTimeMillis(), 1L));
				}
			}

			// Weekday name in Locale.getDefault(), appended to whichever date the label ends up
			// showing.
			String DisplayDayOfWeek = ", " + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
			widgetView.setTextViewText(R.id.textView10, new_date + DisplayDayOfWeek);

			// Here new_date is tomorrow, but this widget shows today, so the label shows old_date
			// (today) with the unchanged calendar's weekday.
			if(show_tomorrow_rate && tomorrow_rate == false)
				widgetView.setTextViewText(R.id.textView10, old_date + DisplayDayOfWeek);

			String[] nn2 = RatesDiagramAdapter.GetNameNominal(guid_two, name_two, nominal_two, context, db);
			widgetView.setTextViewText(R.id.textView6, context.getResources().getString(R.string.widget_caption) + " " + nn2[1] + " " + nn2[0] + ":");

			widgetView.setImageViewResource(R.id.imageView1, MainActivity.GetFlag(char_code, context));

			widgetView.setInt(R.id.FrameLayout5, "setBackgroundResource", 0);
			widgetView.setTextViewText(R.id.textView5, char_code_two);
			widgetView.setImageViewResource(R.id.imageView3, MainActivity.GetFlag(char_code_two, context));

			// Draws the background as a 400×120 dp bitmap. With a border, the rectangle is inset
			// by 2 dp on each side so the border drawable on FrameLayout4 stays visible. For
			// example, round corners with a border fill from 2 to 398 dp by 2 to 118 dp with 8 dp
			// radii.
			Bitmap bmp = Bitmap.createBitmap(RatesDiagramAdapter.dip2px(400, context), RatesDiagramAdapter.dip2px(120, context), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(background_color);

			int rx, ry, drawable;
			// Any value other than "round" gives square corners and the square border drawable.
			String widget_corners = sp_default.getString("widget_corners", "round");
			if(widget_corners.equals("round")) {
				rx = 8;
				ry = 8;
				drawable = R.drawable.widget_round_border;
			}
			else {
				rx = 0;
				ry = 0;
				drawable = R.drawable.widget_square_border;
			}

			int padding;
			if(show_border) {
				widgetView.setInt(R.id.FrameLayout4, "setBackgroundResource", drawable);
				widgetView.setViewPadding(R.id.FrameLayout4, 0, 0, 0, 0);
				padding = 2;
			}
			else {
				widgetView.setInt(R.id.FrameLayout4, "setBackgroundResource", 0);
				padding = 0;
			}
			canvas.drawRoundRect(new RectF(RatesDiagramAdapter.dip2px(padding, context), RatesDiagramAdapter.dip2px(padding, context), RatesDiagramAdapter.dip2px(400 - padding, context), RatesDiagramAdapter.dip2px(120 - padding, context)), RatesDiagramAdapter.dip2px(rx, context), RatesDiagramAdapter.dip2px(ry, context), paint);

			widgetView.setImageViewBitmap(R.id.imageView2, bmp);

			// Using the widget id as the request code gives each widget its own PendingIntent.
			// Extras are not part of PendingIntent matching, so one shared code would make every
			// widget open with the same widget id.
			Intent mainIntent = new Intent(context, MainActivity.class);
			mainIntent.setAction(CurrencyApplication.intent_action_prefix + ".MAIN");
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
			PendingIntent pIntent;
			// From Android 12, PendingIntent creation requires an explicit mutability flag, so the
			// flag is chosen by SDK level. The same pattern repeats for every PendingIntent below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pIntent = PendingIntent.getActivity(context, widget_id, mainIntent, PendingIntent.FLAG_MUTABLE);
        			else pIntent = PendingIntent.getActivity(context, widget_id, mainIntent, 0);

			widgetView.setOnClickPendingIntent(R.id.imageView1, pIntent);
			widgetView.setOnClickPendingIntent(R.id.imageView3, pIntent);

			SharedPreferences currency_pref = context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
			// update_result values 1 and 2 replace both bank-icon frames with an error icon that
			// sends the show_update_description broadcast. That broadcast has the same request
			// code as the update broadcast, but its different action keeps the two PendingIntents
			// apart.
			if(currency_pref.getInt("update_result", 0) == 1 || currency_pref.getInt("update_result", 0) == 2 ) {
				widgetView.setInt(R.id.FrameLayout7, "setBackgroundResource", R.drawable.ic_error);
				widgetView.setInt(R.id.FrameLayout8, "setBackgroundResource", R.drawable.ic_error);

				Intent descriptionIntent = new Intent(context, AutoUpdateReciver.class);
				descriptionIntent.setAction(CurrencyApplication.intent_action_prefix + ".show_update_description");
				descriptionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
				PendingIntent descriptionPIntent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) descriptionPIntent = PendingIntent.getBroadcast(context, widget_id, descriptionIntent, PendingIntent.FLAG_MUTABLE);
        				else descriptionPIntent = PendingIntent.getBroadcast(context, widget_id, descriptionIntent, 0);

				widgetView.setOnClickPendingIntent(R.id.FrameLayout7, descriptionPIntent);
				widgetView.setOnClickPendingIntent(R.id.FrameLayout8, descriptionPIntent);
			}
			else {
				// Bank icons show when the app uses both banks or the user forces them. Otherwise
				// the frames are cleared, and in every case a tap opens the main screen.
				String app_bank_string = sp_default.getString("app_bank", "russian_cb");
				if(app_bank_string.equals("russian_european_cb")) {
					widgetView.setInt(R.id.FrameLayout7, "setBackgroundResource", MainActivity.GetBankIcon(context, bank_id));
					widgetView.setInt(R.id.FrameLayout8, "setBackgroundResource", MainActivity.GetBankIcon(context, bank_id_two));
				}
				else if(sp_default.getBoolean("always_show_bank_icon", false) == true) {
					widgetView.setInt(R.id.FrameLayout7, "setBackgroundResource", MainActivity.GetBankIcon(context, bank_id));
					widgetView.setInt(R.id.FrameLayout8, "setBackgroundResource", MainActivity.GetBankIcon(context, bank_id_two));
				}
				else {
					widgetView.setInt(R.id.FrameLayout7, "setBackgroundResource", 0);
					widgetView.setInt(R.id.FrameLayout8, "setBackgroundResource", 0);
				}

				widgetView.setOnClickPendingIntent(R.id.FrameLayout7, pIntent);
				widgetView.setOnClickPendingIntent(R.id.FrameLayout8, pIntent);
			}

			// The gear view reopens the widget's configuration activity for this widget id.
			Intent settingsIntent = new Intent(context, Widget4x1SettingsActivity.class);
			settingsIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
			PendingIntent settingsPIntent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) settingsPIntent = PendingIntent.getActivity(context, widget_id, settingsIntent, PendingIntent.FLAG_MUTABLE);
        			else settingsPIntent = PendingIntent.getActivity(context, widget_id, settingsIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.ImageView4, settingsPIntent);
        	
			// Its action is chosen in the update or normal branch below, and it is attached to the
			// date label only at the end.
			Intent updateIntent = new Intent(context, AutoUpdateReciver.class);
			// Arrows start blank and are set only when a dynamic sign is found.
			widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_blank);
			widgetView.setInt(R.id.FrameLayout5, "setBackgroundResource", R.drawable.arrow_blank);

			int colorUp, colorDown, colorEqual, arrowUp, arrowDown;
        		boolean invert_dynamic_colored = sp_default.getBoolean("invert_dynamic_color", false);
			// Inverted colours apply unless the first row's GUID is "R00001". Only guid is tested,
			// and the chosen colours serve both rows.
			if(invert_dynamic_colored == true && !guid.equals("R00001")) {
					colorUp = Color.RED;
					colorDown = Color.GREEN;

					arrowUp = R.drawable.arrow_red_up;
					arrowDown = R.drawable.arrow_green_down;
				}
				else {
					colorUp = Color.GREEN;
					colorDown = Color.RED;

					arrowUp = R.drawable.arrow_green;
					arrowDown = R.drawable.arrow_red;
				}
				colorEqual = Color.WHITE;

			// Both rates start in the neutral colour, and a found dynamic overrides it.
			widgetView.setInt(R.id.textView2, "setTextColor", colorEqual);
			widgetView.setInt(R.id.textView7, "setTextColor", colorEqual);

			if(update) {
				updateIntent.setAction(CurrencyApplication.intent_action_prefix + ".no_update");
						
				// The progress frames show only while updating.
				widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.VISIBLE);
				widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_blank);

				widgetView.setInt(R.id.FrameLayout6, "setVisibility", View.VISIBLE);
				widgetView.setInt(R.id.FrameLayout5, "setBackgroundResource", R.drawable.arrow_blank);

				// Clears both indicator images so nothing left over from a previous render shows
				// during the update.
				widgetView.setImageViewResource(R.id.imageView4, 0);
				widgetView.setImageViewResource(R.id.imageView5, 0);

				widgetView.setTextViewText(R.id.textView3, context.getResources().getString(R.string.widget_update));
				widgetView.setTextViewText(R.id.textView2, "------");

				widgetView.setTextViewText(R.id.textView8, context.getResources().getString(R.string.widget_update));
				widgetView.setTextViewText(R.id.textView7, "------");
			}
			else {
				String query;
				String selection;
				String[] columns;

				// A tap on the date label will request a fresh update for this widget.
				updateIntent.setAction(CurrencyApplication.intent_action_prefix + ".update");
						
				// Hides the progress frames shown while updating.
				widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.INVISIBLE);
				widgetView.setInt(R.id.FrameLayout6, "setVisibility", View.INVISIBLE);

				columns = null;
				selection = "GUID=? and date=?";
				
				// One read transaction covers all lookups for both rows and is ended after the
				// second row.
				db.openRead();
				db.BeginTransaction();

				query = "date_currency";
				// First row: a row for exactly new_date is looked up.
				Cursor c = db.query(query, columns, selection, new String[] {guid, new_date}, null, null, null);
				if(c.moveToFirst()) {
					int rate_index = c.getColumnIndex("currency");
					int daily_dynamic_index = c.getColumnIndex("daily_dynamic");
					int real_date_index = c.getColumnIndex("real_date");

					if(show_tomorrow_rate == true && tomorrow_rate == false) {
						// previous rate: the newest rate minus its daily dynamic
						try {
							// Stored numbers use a decimal comma, so it is swapped for a dot
							// before parsing. A parse failure shows the placeholder.
							float rate = Float.parseFloat(c.getString(rate_index).replace(",", "."));
							float dynamic = Float.parseFloat(c.getString(daily_dynamic_index).replace(",", "."));

							// A zero dynamic leaves nothing to subtract, so the placeholder is
							// shown rather than repeating the newest rate.
							if(dynamic == 0) widgetView.setTextViewText(R.id.textView2, "------");
							else {
								rate = rate - dynamic;

								// The float's exact binary value is rounded at the chosen scale
								// and turned back to comma form. For example, "75,5000" minus
								// "0,2500" gives 75.25, shown with 4 decimals as "75,2500". This
								// path sets no arrow and no date line.
								widgetView.setTextViewText(R.id.textView2, new BigDecimal(rate).setScale(number_of_decimal, RoundingMode.HALF_EVEN).toString().replace(".", ","));
							}
						}
						catch(Exception e) {
							widgetView.setTextViewText(R.id.textView2, "------");
						}
					}
					else {
						// Shows the stored rate formatted by SettingsHelper. The dynamic's sign
						// then picks the arrow and colour: "-" is down, "+" is up, anything else
						// is neutral.
						widgetView.setTextViewText(R.id.textView2, SettingsHelper.roundCurrencyRateIfNeeded(number_of_decimal, guid, c.getString(rate_index)));
						if(show_dynamic) {
							try {
								widgetView.setImageViewResource(R.id.imageView4, 0);

								String new_daily_dynamic = SettingsHelper.roundDailyDynamicIfNeeded(number_of_decimal, guid, c.getString(daily_dynamic_index));
								
								// The sign is read from the formatted text. For example, "+0,1234"
								// gives arrowUp and colorUp.
								if(new_daily_dynamic.contains("-")) {
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", arrowDown);
									widgetView.setInt(R.id.textView2, "setTextColor", colorDown);
								}
								else if(new_daily_dynamic.contains("+")) {
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", arrowUp);
									widgetView.setInt(R.id.textView2, "setTextColor", colorUp);
								}
								else {
									widgetView.setInt(R.id.textView2, "setTextColor", colorEqual);
								}

								// The date line shows the row's real_date with the dynamic in
								// parentheses.
								widgetView.setTextViewText(R.id.textView3, c.getString(real_date_index) + " (" + new_daily_dynamic + ")");
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
						else {
							widgetView.setTextViewText(R.id.textView3, c.getString(real_date_index));
						}
					}
				}
				else if(show_tomorrow_rate && tomorrow_rate == false || today_rate == true) {
					Cursor c2 = db.query(query, columns, selection, new String[] {guid, old_date}, null, null, null);

					if(c2.moveToFirst()) {
						int rate_index = c2.getColumnIndex("currency");
						int daily_dynamic_index = c2.getColumnIndex("daily_dynamic");
						int real_date_index = c2.getColumnIndex("real_date");

						widgetView.setTextViewText(R.id.textView2, SettingsHelper.roundCurrencyRateIfNeeded(number_of_decimal, guid, c2.getString(rate_index)));

						if(show_dynamic) {
							try {
								widgetView.setImageViewResource(R.id.imageView4, 0);

								String new_daily_dynamic = SettingsHelper.roundDailyDynamicIfNeeded(number_of_decimal, guid, c2.getString(daily_dynamic_index));

								if(new_daily_dynamic.contains("-")) {
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", arrowDown);
									widgetView.setInt(R.id.textView2, "setTextColor", colorDown);
								}
								else if(new_daily_dynamic.contains("+")) {
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", arrowUp);
									widgetView.setInt(R.id.textView2, "setTextColor", colorUp);
								}
								else {
									widgetView.setInt(R.id.textView2, "setTextColor", colorEqual);
								}

								widgetView.setTextViewText(R.id.textView3, c2.getString(real_date_index) + " (" + new_daily_dynamic + ")");
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
						else {
							widgetView.setTextViewText(R.id.textView3, c2.getString(real_date_index));
						}
					}
					else {
						// Neither date has a row. The newest available rate is shown only if the
						// user allows it, otherwise a placeholder.
						boolean always_show_rate = sp_default.getBoolean("always_show_rate", false);
						if(always_show_rate) {
							MainActivity.ShowAvailableRate(guid, widgetView, db, true, show_dynamic, false, false, context);
						}
						else {
							widgetView.setTextViewText(R.id.textView2, "------");
						}
					}

					// c2 is closed within its own branch, while c is closed after the whole
					// first-row chain.
					c2.close();
				}
				else {
					boolean always_show_rate = sp_default.getBoolean("always_show_rate", false);
					if(always_show_rate) {
						MainActivity.ShowAvailableRate(guid, widgetView, db, true, show_dynamic, false, false, context);
					}
					else {
						widgetView.setTextViewText(R.id.textView2, "------");
					}
				}

				// Closed before the variable is reused for the second row.
				c.close();

				// The second row repeats the first row's steps for guid_two into textView7,
				// textView8, FrameLayout5 and imageView5. Its last-resort fallback is
				// ShowAvailableRate_two.
				c = db.query(query, columns, "GUID=? and date=?", new String[] {guid_two, new_date}, null, null, null);
				if(c.moveToFirst()) {
					int rate_index = c.getColumnIndex("currency");
					int daily_dynamic_index = c.getColumnIndex("daily_dynamic");
					int real_date_index = c.getColumnIndex("real_date");

					// Same case as for the first row: today's rate is rebuilt from tomorrow's row
					// minus its dynamic, with no arrow.
					if(show_tomorrow_rate == true && tomorrow_rate == false) {
						try {
							float rate = Float.parseFloat(c.getString(rate_index).replace(",", "."));
							float dynamic = Float.parseFloat(c.getString(daily_dynamic_index).replace(",", "."));

							if(dynamic == 0) widgetView.setTextViewText(R.id.textView7, "------");
							else {
								rate = rate - dynamic;

								widgetView.setTextViewText(R.id.textView7, new BigDecimal(rate).setScale(number_of_decimal, RoundingMode.HALF_EVEN).toString().replace(".", ","));
							}
						}
						catch(Exception e) {
							widgetView.setTextViewText(R.id.textView7, "------");
						}
					}
					else {
						widgetView.setTextViewText(R.id.textView7, SettingsHelper.roundCurrencyRateIfNeeded(number_of_decimal, guid_two, c.getString(rate_index)));

						if(show_dynamic) {
							try {
								widgetView.setImageViewResource(R.id.imageView5, 0);

								String new_daily_dynamic = SettingsHelper.roundDailyDynamicIfNeeded(number_of_decimal, guid_two, c.getString(daily_dynamic_index));
								
								if(new_daily_dynamic.contains("-")) {
									widgetView.setInt(R.id.FrameLayout5, "setBackgroundResource", arrowDown);
									widgetView.setInt(R.id.textView7, "setTextColor", colorDown);
								}
								else if(new_daily_dynamic.contains("+")) {
									widgetView.setInt(R.id.FrameLayout5, "setBackgroundResource", arrowUp);
									widgetView.setInt(R.id.textView7, "setTextColor", colorUp);
								}
								else {
									widgetView.setInt(R.id.textView7, "setTextColor", colorEqual);
								}

								widgetView.setTextViewText(R.id.textView8, c.getString(real_date_index) + " (" + new_daily_dynamic + ")");
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
						else {
							widgetView.setTextViewText(R.id.textView8, c.getString(real_date_index));
						}
					}
				}
				else if(show_tomorrow_rate && tomorrow_rate == false || today_rate == true) {
					// Falls back to old_date under the same condition as the first row.
					Cursor c2 = db.query(query, columns, "GUID=? and date=?", new String[] {guid_two, old_date}, null, null, null);

					if(c2.moveToFirst()) {
						int rate_index = c2.getColumnIndex("currency");
						int daily_dynamic_index = c2.getColumnIndex("daily_dynamic");
						int real_date_index = c2.getColumnIndex("real_date");

						widgetView.setTextViewText(R.id.textView7, SettingsHelper.roundCurrencyRateIfNeeded(number_of_decimal, guid_two, c2.getString(rate_index)));

						if(show_dynamic) {
							try {
								widgetView.setImageViewResource(R.id.imageView5, 0);
								
								String new_daily_dynamic = SettingsHelper.roundDailyDynamicIfNeeded(number_of_decimal, guid_two, c2.getString(daily_dynamic_index));

								if(new_daily_dynamic.contains("-")) {
									widgetView.setInt(R.id.FrameLayout5, "setBackgroundResource", arrowDown);
									widgetView.setInt(R.id.textView7, "setTextColor", colorDown);
								}
								else if(new_daily_dynamic.contains("+")) {
									widgetView.setInt(R.id.FrameLayout5, "setBackgroundResource", arrowUp);
									widgetView.setInt(R.id.textView7, "setTextColor", colorUp);
								}
								else {
									widgetView.setInt(R.id.textView7, "setTextColor", colorEqual);
								}

								widgetView.setTextViewText(R.id.textView8, c2.getString(real_date_index) + " (" + new_daily_dynamic + ")");
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
						else {
							widgetView.setTextViewText(R.id.textView8, c2.getString(real_date_index));
						}
					}
					else {
						boolean always_show_rate = sp_default.getBoolean("always_show_rate", false);
						if(always_show_rate) {
							ShowAvailableRate_two(guid_two, widgetView, show_dynamic, db, context);
						}
						else {
							widgetView.setTextViewText(R.id.textView7, "------");
						}
					}

					c2.close();
				}
				else {
					boolean always_show_rate = sp_default.getBoolean("always_show_rate", false);
					if(always_show_rate) {
						ShowAvailableRate_two(guid_two, widgetView, show_dynamic, db, context);
					}
					else {
						widgetView.setTextViewText(R.id.textView7, "------");
					}
				}

				c.close();

				// Marked successful and ended only after both rows have been read.
				db.SetTransactionSuccessful();
				db.EndTransaction();
			}

			// This runs after the rate colours were set. The user's rate colour overwrites the
			// dynamic colour unless both the dynamic display and dynamic_paint_rate are on, while
			// the arrows stay either way.
			widgetView.setFloat(R.id.textView2, "setTextSize", rate_font_size_src);
			widgetView.setFloat(R.id.textView7, "setTextSize", rate_font_size_src);
			if(show_dynamic == false) {
				widgetView.setInt(R.id.textView2, "setTextColor", rate_font_color);
				widgetView.setInt(R.id.textView7, "setTextColor", rate_font_color);
			}
			else {
				if(sp_default.getBoolean("dynamic_paint_rate", false) == false) {
					widgetView.setInt(R.id.textView2, "setTextColor", rate_font_color);
					widgetView.setInt(R.id.textView7, "setTextColor", rate_font_color);
				}
			}

			// The date lines, captions, char codes, title and date label all use the text size and
			// colour. The char codes and the title get only the colour.
			widgetView.setFloat(R.id.textView3, "setTextSize", text_font_size_src);
			widgetView.setInt(R.id.textView3, "setTextColor", text_font_color);

			widgetView.setFloat(R.id.textView8, "setTextSize", text_font_size_src);
			widgetView.setInt(R.id.textView8, "setTextColor", text_font_color);

			widgetView.setInt(R.id.textView1, "setTextColor", text_font_color);
			widgetView.setInt(R.id.textView5, "setTextColor", text_font_color);

			widgetView.setFloat(R.id.textView4, "setTextSize", text_font_size_src);
			widgetView.setInt(R.id.textView4, "setTextColor", text_font_color);

			widgetView.setFloat(R.id.textView6, "setTextSize", text_font_size_src);
			widgetView.setInt(R.id.textView6, "setTextColor", text_font_color);

			widgetView.setInt(R.id.textView9, "setTextColor", text_font_color);

			widgetView.setInt(R.id.textView10, "setTextColor", text_font_color);

			// Tapping the date label sends the update or no_update broadcast chosen above, tagged
			// with this widget id.
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
			PendingIntent updatePIntent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) updatePIntent = PendingIntent.getBroadcast(context, widget_id, updateIntent, PendingIntent.FLAG_MUTABLE);
        		else updatePIntent = PendingIntent.getBroadcast(context, widget_id, updateIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.textView10, updatePIntent);
				
			// Replaces the widget's whole view with this RemoteViews.
			appWidgetManager.updateAppWidget(widget_id, widgetView);
		}
	}

	/**
	 * Fills the second row from any stored row of guid. No date filter or order is given, so the
	 * first row the cursor returns is used. When no row exists, the second row's views are left as
	 * they were. Unlike updateWidget, the colour inversion here has no GUID exception.
	 */
	private static void ShowAvailableRate_two(String guid, RemoteViews widgetView, boolean show_dynamic, DatabaseAdapter db, Context context) {
		String query;
		String selection;

		String[] columns = null;
		selection = "GUID=?";
		query = "date_currency";

		Cursor c = db.query(query, columns, selection, new String[] {guid}, null, null, null);
		if(c.moveToFirst()) {
			// Covers the case where the shared cache has not been set by an earlier updateWidget
			// call.
			if(sp_default == null) sp_default = PreferenceManager.getDefaultSharedPreferences(context);
			int number_of_decimal = Integer.parseInt(sp_default.getString("number_of_decimal", "4"));

			boolean invert_dynamic_colored = sp_default.getBoolean("invert_dynamic_color", false);

			int colorUp, colorDown, colorEqual, arrowUp, arrowDown;
			if(invert_dynamic_colored) {
				colorUp = Color.RED;
				colorDown = Color.GREEN;

				arrowUp = R.drawable.arrow_red_up;
				arrowDown = R.drawable.arrow_green_down;
			}
			else {
				colorUp = Color.GREEN;
				colorDown = Color.RED;

				arrowUp = R.drawable.arrow_green;
				arrowDown = R.drawable.arrow_red;
			}
			colorEqual = Color.WHITE;

			int rate_index = c.getColumnIndex("currency");
			int daily_dynamic_index = c.getColumnIndex("daily_dynamic");
			int real_date_index = c.getColumnIndex("real_date");

			widgetView.setTextViewText(R.id.textView7, SettingsHelper.roundCurrencyRateIfNeeded(number_of_decimal, guid, c.getString(rate_index)));

			if(show_dynamic) {
				try {
					String new_daily_dynamic = SettingsHelper.roundDailyDynamicIfNeeded(number_of_decimal, guid, c.getString(daily_dynamic_index));
									
					if(new_daily_dynamic.contains("-")) {
						widgetView.setInt(R.id.FrameLayout5, "setBackgroundResource", arrowDown);
						widgetView.setInt(R.id.textView7, "setTextColor", colorDown);
					}
					else if(new_daily_dynamic.contains("+")) {
						widgetView.setInt(R.id.FrameLayout5, "setBackgroundResource", arrowUp);
						widgetView.setInt(R.id.textView7, "setTextColor", colorUp);
					}
					else {
						widgetView.setInt(R.id.textView7, "setTextColor", colorEqual);
					}

					widgetView.setTextViewText(R.id.textView8, c.getString(real_date_index) + " (" + new_daily_dynamic + ")");
				}
				catch(Exception e) {
					// If dynamic formatting fails, the date line still shows the row's date
					// without the dynamic.
					widgetView.setTextViewText(R.id.textView8, c.getString(real_date_index));
				}
			}
			else {
				widgetView.setTextViewText(R.id.textView8, c.getString(real_date_index));
			}
		}
		c.close();
	}

	/**
	 * Defers to AppWidgetProvider, which dispatches widget broadcasts to onUpdate, onDeleted and
	 * the other callbacks above.
	 */
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	/**
	 * Redraws every placed widget of this provider through updateWidget, for code that changes
	 * rates or settings outside a widget update broadcast.
	 */
	public static void RefreshWidgets(Context context) {
		SharedPreferences wgt_pref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);

		ComponentName compName = new ComponentName(context.getPackageName(), CurrencyWidget4x1.class.getName());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// An empty array just skips the loop, so nothing happens when no widget is placed.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(compName);

		for(int widgetID : appWidgetIds) {
			updateWidget(context, appWidgetManager, wgt_pref, widgetID);
		}
	}
}
