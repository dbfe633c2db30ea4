/*
 * Draws a 1x1 home-screen currency widget. Each widget id has its own settings in the
 * "widget_pref" file, stored under keys of the form name plus id. Both onUpdate and RefreshWidgets
 * loop over ids and call updateWidget. updateWidget merges those settings with app-wide default
 * preferences, reads a rate row for one date from the "date_currency" table through
 * DatabaseAdapter, and pushes a RemoteViews showing the rate, its daily change, the date, a flag
 * and a bank or error icon. The static update flag is shared by all instances and switches every
 * redraw to a placeholder "updating" layout that skips the database. onDeleted removes the
 * per-widget keys for deleted ids.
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

public class CurrencyWidget1x1 extends AppWidgetProvider {
	/**
	 * Read on every updateWidget call. While true, the rate shows "------", the progress frame is
	 * visible and tapping the rate sends ".no_update" instead of ".update". Widgets only reflect a
	 * change after they are redrawn, for example through RefreshWidgets.
	 */
	public static boolean update = false;
    /**
     * Reassigned to the default preferences on each updateWidget call that gets past the GUID and
     * char code check; updateWidget reads it from then on.
     */
    static SharedPreferences sp_default = null;
    
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Same file that onDeleted cleans and RefreshWidgets reads; updateWidget looks up every
		// key as the name followed by the widget id.
		SharedPreferences widget_info = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		
    	for(int widgetID : appWidgetIds) 
    	{
            updateWidget(context, appWidgetManager, widget_info, widgetID);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Each key is removed with this widget's id as suffix, so settings of widgets that remain
		// are untouched.
		for (int id:appWidgetIds){
			editor.remove("bank_id"+id);
			editor.remove("GUID"+id);
			editor.remove("nominal"+id);
			editor.remove("char_code"+id); 			  
			editor.remove("name"+id);
			editor.remove("alpha"+id);
			editor.remove("background_color"+id);
			editor.remove("rate_font_size"+id);
			editor.remove("rate_font_color"+id);
			editor.remove("text_font_size"+id);
			editor.remove("text_font_color"+id);
			editor.remove("position"+id);
			editor.remove("show_border"+id);
			editor.remove("show_dynamic"+id);
			editor.remove("tomorrow_rate"+id);
			editor.remove("today_rate"+id);
			editor.remove("dynamic_in_values"+id);
		}
		// commit writes synchronously, so the keys are gone from disk before onDeleted returns.
		editor.commit();
	}

	@Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }
	
	/**
	 * Builds the complete view for one widget id and hands it to the manager. Every click target
	 * gets a PendingIntent with the widget id as request code, so instances do not overwrite each
	 * other's extras.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences widget_info,
			int mAppWidgetId) {
		
		DatabaseAdapter dadapter = new DatabaseAdapter(context);
		String bank_id;
		String GUID;
		String char_code;
		boolean show_border;
		boolean dynamic_in_values;
		
		// Until the widget has been configured, GUID and char_code are null; the bank id falls
		// back to "russian_cb".
		bank_id = widget_info.getString("bank_id" + mAppWidgetId, "russian_cb");
		GUID = widget_info.getString("GUID" + mAppWidgetId, null);
		char_code = widget_info.getString("char_code" + mAppWidgetId, null);
		
		int alpha = widget_info.getInt("alpha" + mAppWidgetId, 255);
		
		int def_rate_font_size;
		int def_note_font_size;
		// Orientation-dependent default sizes: 14/6 in landscape and 16/8 otherwise. They apply
		// only when the widget has no stored size.
		int screenOrientation = context.getResources().getConfiguration().orientation;
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			def_rate_font_size = 14;
			def_note_font_size = 6;
		} else {
			def_rate_font_size = 16;
			def_note_font_size = 8;
		}

		int background_color = widget_info.getInt("background_color" + mAppWidgetId, 0xFF000000);
		// Any alpha other than 255 discards the stored colour for black at that alpha, so alpha
		// 128 gives 0x80000000. A custom background colour therefore only shows at full opacity.
		if (alpha != 255) {
			background_color = Color.argb(alpha, 0, 0, 0);
		}
		int rate_font_size = widget_info.getInt("rate_font_size" + mAppWidgetId, def_rate_font_size);
		int rate_font_color = widget_info.getInt("rate_font_color" + mAppWidgetId, 0xFFFFFFFF);
		int text_font_size = widget_info.getInt("text_font_size" + mAppWidgetId, def_note_font_size);
		int text_font_color = widget_info.getInt("text_font_color" + mAppWidgetId, 0xFFFFFFFF);
		show_border = widget_info.getBoolean("show_border" + mAppWidgetId, false);
		dynamic_in_values = widget_info.getBoolean("dynamic_in_values" + mAppWidgetId, false);
			
		// An unconfigured widget returns here before updateAppWidget, so its current view is left
		// as it is.
		if(GUID == null || char_code == null)return;
		sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		boolean currency_daily_dynamic = sp_default.getBoolean("daily_dynamic", true);
		// The option is stored as a string, and parseInt throws if it is not numeric.
		int number_of_decimal = Integer.parseInt(sp_default.getString("number_of_decimal", "4"));
		
		boolean tomorrow_rate = sp_default.getBoolean("tomorrow_rate", false);
		String currentDate;
		boolean widget_tomorrow_rate = false;
		boolean widget_today_rate = false;
		String oldDate;
		// With tomorrow rates on, currentDate is tomorrow and oldDate is today; otherwise they are
		// today and yesterday. These strings are also the query arguments, so the format must
		// match the stored date column.
		if (tomorrow_rate){
			widget_tomorrow_rate = widget_info.getBoolean("tomorrow_rate" + mAppWidgetId, false);
			widget_today_rate = widget_info.getBoolean("today_rate" + mAppWidgetId, false);
			currentDate = DateAdapter.GetTomorrowDateInFormat("dd.MM.yyyy");
			oldDate = DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy");
		}else{
			currentDate = DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy");
			oldDate  = DateAdapter.GetYesterdayDateInFormat("dd.MM.yyyy");
		}
		
		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget1x1_layout);

		views.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);
		views.setTextViewText(R.id.textView3, currentDate);
		// Tomorrow rates are on app-wide but this widget has not opted in, so the label shows
		// today's date while the query below still looks up tomorrow's row.
		if (tomorrow_rate && !widget_tomorrow_rate)
			views.setTextViewText(R.id.textView3, oldDate);
		
		views.setImageViewResource(R.id.imageView1, MainActivity.GetFlag(char_code, context));
			
		
		// The background is a 100dp square bitmap holding a filled rounded rectangle, not a view
		// background, so the alpha colour and corner radii can be applied.
		Bitmap bitmap = Bitmap.createBitmap(RatesDiagramAdapter.dip2px(100, context),
				                            RatesDiagramAdapter.dip2px(100, context), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    // закрашиваем фон
	    Paint paintBackground = new Paint();
	    paintBackground.setStyle(Paint.Style.FILL);
	    paintBackground.setColor(background_color);
	    int border_cornerX = 0;
        int border_cornerY = 0;
	    int padding = 0;
	    int border_drawable  = 0;
	    String corners_type = sp_default.getString("widget_corners", "round");
	    // Any setting other than "round" gives square corners and the square border drawable.
	    if (corners_type.equals("round")){
	    	border_cornerX = 10;
	    	border_cornerY = 8;
	    	border_drawable = R.drawable.widget_round_border;
	    }else {
	    	border_cornerX = 0;
	    	border_cornerY = 0;
	    	border_drawable = R.drawable.widget_square_border;
	    }
	    
	    // With a border, padding 2 insets the filled rectangle to 2..98dp on each axis, leaving
	    // the edge for the border drawable.
	    if (show_border) {
	    	views.setInt(R.id.FrameLayout4, "setBackgroundResource", border_drawable);
	    	padding = 2;
	    	views.setViewPadding(R.id.FrameLayout4, 0, 0, 0, 0);
	    }else{
	    	views.setInt(R.id.FrameLayout4, "setBackgroundResource", 0);
	    }

	    canvas.drawRoundRect( new RectF( RatesDiagramAdapter.dip2px(padding, context),
	    								 RatesDiagramAdapter.dip2px(padding, context), 
	    								 RatesDiagramAdapter.dip2px(100-padding, context), 
	    								 RatesDiagramAdapter.dip2px(100-padding, context) ),
	    								 RatesDiagramAdapter.dip2px(border_cornerX, context), 
	    								 RatesDiagramAdapter.dip2px(border_cornerY, context),
	    								 paintBackground);
	    views.setImageViewBitmap(R.id.imageView2, bitmap);
		
		// ContentIntent
	    Intent resultIntent = new Intent(context, MainActivity.class);
		resultIntent.setAction(CurrencyApplication.intent_action_prefix+".MAIN");
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		PendingIntent pIntent = null;
		// From Android 12 a PendingIntent must state its mutability explicitly, so FLAG_MUTABLE is
		// passed there and 0 before.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			pIntent = PendingIntent.getActivity(context, mAppWidgetId, resultIntent, PendingIntent.FLAG_MUTABLE);
		else
			pIntent = PendingIntent.getActivity(context, mAppWidgetId, resultIntent, 0);
		views.setOnClickPendingIntent(R.id.imageView1, pIntent);
		
		SharedPreferences sp = context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
        // update_result 1 or 2 counts as a failed update. The error icon is shown, and tapping it
        // broadcasts show_update_description to AutoUpdateReciver.
        boolean update_error = sp.getInt("update_result", 0) == 1 || 
        					   sp.getInt("update_result", 0) == 2;
        if (update_error) {
        	// Если есть ошибка в обновлении
        	views.setInt(R.id.FrameLayout3, "setBackgroundResource", R.drawable.ic_error);
        	Intent updateIntent = new Intent(context, AutoUpdateReciver.class);
        	updateIntent.setAction(CurrencyApplication.intent_action_prefix+".show_update_description");
        	updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        		pIntent = PendingIntent.getBroadcast(context, mAppWidgetId, updateIntent, PendingIntent.FLAG_MUTABLE);
        	else
        		pIntent = PendingIntent.getBroadcast(context, mAppWidgetId, updateIntent, 0);
        	views.setOnClickPendingIntent(R.id.FrameLayout3, pIntent);
        }else {
        	// Если нет ошибок в обновлении
        	String default_bank = sp_default.getString("app_bank", "russian_cb");
        	if (default_bank.equals("russian_european_cb")){
        		views.setInt(R.id.FrameLayout3,
						"setBackgroundResource", MainActivity.GetBankIcon(context, bank_id));
        	}else if(sp_default.getBoolean("always_show_bank_icon", false)){
    			views.setInt(R.id.FrameLayout3,
						"setBackgroundResource", MainActivity.GetBankIcon(context, bank_id));
	    	}else views.setInt(R.id.FrameLayout3, "setBackgroundResource", 0);
		    // pIntent still holds the MainActivity intent at this point, so in this branch tapping
		    // the bank icon opens the app.
		    views.setOnClickPendingIntent(R.id.FrameLayout3, pIntent);
        }
	    // Intent настройки для виджета
		Intent settingsIntent = new Intent(context, Widget1x1SettingsActivity.class);
		settingsIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		PendingIntent settingsPIntent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			settingsPIntent = PendingIntent.getActivity(context, mAppWidgetId, settingsIntent, PendingIntent.FLAG_MUTABLE);
		else
			settingsPIntent = PendingIntent.getActivity(context, mAppWidgetId, settingsIntent, 0);
		// Both the date and the arrow area open this widget's settings screen.
		views.setOnClickPendingIntent(R.id.textView3, settingsPIntent);
		views.setOnClickPendingIntent(R.id.FrameLayout2, settingsPIntent);
		
		//set updater
		Intent updateIntent = new Intent(context, AutoUpdateReciver.class);
		int arrowDown = R.drawable.arrow_red;
		int arrowUp = R.drawable.arrow_green;
		int colorDown = 0xFFFF0000;
		int colorUp= 0xFF00FF00;
		// Inverted colours swap the arrows and colours for every currency except GUID "R00001",
		// which keeps the default mapping.
		if (sp_default.getBoolean("invert_dynamic_color", false)){
			if (!GUID.equals("R00001")){
				arrowDown = R.drawable.arrow_green_down;
				arrowUp = R.drawable.arrow_red_up;
				colorDown = 0xFF00FF00;
				colorUp = 0xFFFF0000;
			}
		}
		// Defaults that the rate branches below may override: white rate text and an empty change
		// line.
		views.setInt(R.id.textView2, "setTextColor", 0xFFFFFFFF);
		views.setTextViewText(R.id.textView1, "");
		if (update) {
			updateIntent.setAction(CurrencyApplication.intent_action_prefix+".no_update");
			views.setInt(R.id.FrameLayout1, "setVisibility", View.VISIBLE);
			views.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_blank);
			views.setImageViewResource(R.id.imageView3, 0);
			views.setTextViewText(R.id.textView3, context.getResources().getString(R.string.widget_update));
			views.setTextViewText(R.id.textView2, "------");	
		}else {
			updateIntent.setAction(CurrencyApplication.intent_action_prefix+".update");
			views.setInt(R.id.FrameLayout1, "setVisibility", View.INVISIBLE);
			views.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
		
			// Set Currency Rate
			dadapter.openRead();
			dadapter.BeginTransaction();
		
			Cursor c = dadapter.query("date_currency", 
					null, 
	                "GUID=? and date=?", 
	                new String[]{GUID, currentDate}, 
	                null, null, null);
			// A row exists for currentDate, which is tomorrow when tomorrow rates are on.
			if (c.moveToFirst()) {
	    		String currency_str = null;
	    		String currency_daily_dynamic_str = null; 
			    	
				int currencyIndex = c.getColumnIndex("currency");
				int DailyDynamicIndex = c.getColumnIndex("daily_dynamic");
				// The stored row is tomorrow's, so today's rate is derived as rate minus change.
				// For example "75,50" and "0,25" give 75.25, which prints as "75,2500" with 4
				// decimals. Commas become dots for parsing and back again for display. A zero
				// change, or any parse failure, shows "------".
				if (tomorrow_rate && !widget_tomorrow_rate){
					// the stored rate is tomorrow's, so today's rate is the rate minus its daily change
					try{
							float currency_float = Float.parseFloat(c.getString(currencyIndex).replace(",", "."));
							float currency_daily_dynamic_float = Float.parseFloat(c.getString(DailyDynamicIndex).replace(",", "."));
							if (currency_daily_dynamic_float == 0)
								currency_str = "------";
							else
								currency_str = new BigDecimal(currency_float - currency_daily_dynamic_float)
													.setScale(number_of_decimal, BigDecimal.ROUND_HALF_EVEN)
													.toString().replace(".",",");
							views.setTextViewText(R.id.textView2, currency_str);
						}catch (Exception e){
							views.setTextViewText(R.id.textView2, "------");
						}
				}else {
					// Otherwise the stored rate is shown after SettingsHelper applies the decimal
					// setting.
					currency_str = SettingsHelper.roundCurrencyRateIfNeeded(number_of_decimal, GUID, 
																				c.getString(currencyIndex));
					views.setTextViewText(R.id.textView2, currency_str);
						
					if (currency_daily_dynamic){
						try{
							views.setImageViewResource(R.id.imageView3, 0);
							currency_daily_dynamic_str = SettingsHelper.roundDailyDynamicIfNeeded(number_of_decimal, GUID, 
																									c.getString(DailyDynamicIndex));

							int color_dynamic = colorDown;
							// The sign is detected from "-" or "+" in the formatted change. A
							// string with neither gets white text and the settings icon instead of
							// an arrow.
							if (currency_daily_dynamic_str.contains("-")) {
								color_dynamic = colorDown;
								views.setInt(R.id.FrameLayout2, "setBackgroundResource", arrowDown);
								views.setInt(R.id.textView2, "setTextColor", color_dynamic);
							}else if (currency_daily_dynamic_str.contains("+")){
								color_dynamic = colorUp;
								views.setInt(R.id.FrameLayout2, "setBackgroundResource", arrowUp);
								views.setInt(R.id.textView2, "setTextColor", color_dynamic);
							}else {
								color_dynamic = 0xFFFFFFFF;
								views.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
								views.setInt(R.id.textView2, "setTextColor", color_dynamic);
							}
							// Shows the change as text in textView1 instead of the arrow
							// background. An unsigned change leaves textView1 in the layout's
							// colour.
							if (dynamic_in_values) {
								views.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);
								views.setTextViewText(R.id.textView1, currency_daily_dynamic_str);
								views.setImageViewResource(R.id.imageView3, 0);
								if (currency_daily_dynamic_str.contains("-"))
									views.setInt(R.id.textView1, "setTextColor", colorDown);
								else if(currency_daily_dynamic_str.contains("+"))
									views.setInt(R.id.textView1, "setTextColor", colorUp);
							}else {
								views.setTextViewText(R.id.textView1, "");
							}
							views.setTextViewText(R.id.textView3, currentDate);
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}		    		
			}else { // Нет данных в базе
				// No row for currentDate. The code falls back to oldDate when this widget wants
				// today's rate under tomorrow mode, or when today_rate is set; that key is only
				// read while tomorrow rates are on.
				if ((tomorrow_rate && !widget_tomorrow_rate) || widget_today_rate){
					Cursor cday = dadapter.query("date_currency", 
							null, 
							"GUID=? and date=?", 
							new String[]{GUID, oldDate}, 
							null, null, null);
					if (cday.moveToFirst()) {
			    		String currency_str = null;
			    		String currency_daily_dynamic_str = null;
			    		    int currencyIndex = cday.getColumnIndex("currency");
			    		    int DailyDynamicIndex = cday.getColumnIndex("daily_dynamic");
			    			currency_str = SettingsHelper.roundCurrencyRateIfNeeded(number_of_decimal, GUID, 
			    																		 cday.getString(currencyIndex));
			    			views.setTextViewText(R.id.textView2, currency_str);
			    				
			    			if (currency_daily_dynamic){
			    				try{
									views.setImageViewResource(R.id.imageView3, 0);
									// Same formatting and colouring as the currentDate branch, but
									// the label shows oldDate because that is the row displayed.
									currency_daily_dynamic_str = SettingsHelper.roundDailyDynamicIfNeeded(number_of_decimal, GUID, cday.getString(DailyDynamicIndex));				
										
									int color_dynamic = colorDown;
									if (currency_daily_dynamic_str.contains("-")) {
										color_dynamic = colorDown;
										views.setInt(R.id.FrameLayout2, "setBackgroundResource", arrowDown);
										views.setInt(R.id.textView2, "setTextColor", color_dynamic);
									}else if (currency_daily_dynamic_str.contains("+")){
										color_dynamic = colorUp;
										views.setInt(R.id.FrameLayout2, "setBackgroundResource", arrowUp);
										views.setInt(R.id.textView2, "setTextColor", color_dynamic);
									}else {
										color_dynamic = 0xFFFFFFFF;
										views.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
										views.setInt(R.id.textView2, "setTextColor", color_dynamic);
									}
									if (dynamic_in_values) {
										views.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);
										views.setTextViewText(R.id.textView1, currency_daily_dynamic_str);
										views.setImageViewResource(R.id.imageView3, 0);
										if (currency_daily_dynamic_str.contains("-"))
											views.setInt(R.id.textView1, "setTextColor", colorDown);
										else if(currency_daily_dynamic_str.contains("+"))
											views.setInt(R.id.textView1, "setTextColor", colorUp);
									}else {
										views.setTextViewText(R.id.textView1, "");
									}
										
									views.setTextViewText(R.id.textView3, oldDate);
			    				}catch (Exception ee){ee.printStackTrace();}
			    			}else views.setTextViewText(R.id.textView3, oldDate);
					}else {
						// No row for either date. With always_show_rate,
						// MainActivity.ShowAvailableRate fills the views using the open adapter;
						// otherwise the rate shows "------".
						if (sp_default.getBoolean("always_show_rate", false)){	
							if (currency_daily_dynamic)
								views.setImageViewResource(R.id.imageView3, 0);
							else views.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);
							MainActivity.ShowAvailableRate(GUID, views, dadapter, false, currency_daily_dynamic, dynamic_in_values, true, context);	
						}else views.setTextViewText(R.id.textView2, "------");
					}
					cday.close();
					}else {
						if (sp_default.getBoolean("always_show_rate", false)){	
						if (currency_daily_dynamic)
							views.setImageViewResource(R.id.imageView3, 0);
						else views.setImageViewResource(R.id.imageView3, R.drawable.ic_action_settings);

						MainActivity.ShowAvailableRate(GUID, views, dadapter, false, currency_daily_dynamic, dynamic_in_values, true, context);		
					}else views.setTextViewText(R.id.textView2, "------");
			}
			}
			
		    // Closed only on the non-update path, where the cursor and transaction were opened.
		    c.close();
		    dadapter.SetTransactionSuccessful();
		    dadapter.EndTransaction();
		}
						
		 views.setFloat(R.id.textView2, "setTextSize", rate_font_size);
		 // The widget's own rate colour replaces the red/green change colour unless both
		 // daily_dynamic and dynamic_paint_rate are on. The arrow colouring of the rate survives
		 // only in that case.
		 if (!sp_default.getBoolean("daily_dynamic", true))
			 views.setInt(R.id.textView2, "setTextColor", rate_font_color);
		 else {
			 if (!sp_default.getBoolean("dynamic_paint_rate", false))
				 views.setInt(R.id.textView2, "setTextColor", rate_font_color);
		 }
		views.setFloat(R.id.textView1, "setTextSize", text_font_size);
		views.setFloat(R.id.textView3, "setTextSize", text_font_size);
		views.setInt(R.id.textView3, "setTextColor", text_font_color);
		
		// Tapping the rate broadcasts ".update" or ".no_update" to AutoUpdateReciver. Its action
		// differs from the error-description broadcast, so the two PendingIntents stay distinct
		// despite sharing a request code.
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			pIntent = PendingIntent.getBroadcast(context, mAppWidgetId, updateIntent, PendingIntent.FLAG_MUTABLE);
		else
			pIntent = PendingIntent.getBroadcast(context, mAppWidgetId, updateIntent, 0);
		views.setOnClickPendingIntent(R.id.textView2, pIntent);
		 
		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(mAppWidgetId, views);
	}
	
	
    @Override
    public void onReceive(Context context, Intent intent) {
        // Plain delegation; AppWidgetProvider dispatches update and delete broadcasts to the
        // callbacks above.
        super.onReceive(context, intent);
    }
    
    /**
     * Redraws every placed instance of this provider without waiting for a system update
     * broadcast, using the same per-id path as onUpdate.
     */
    public static void RefreshWidgets(final Context context){
    	SharedPreferences widget_info = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
    	ComponentName componentName = new ComponentName( context.getPackageName(), CurrencyWidget1x1.class.getName() );
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
    	for(int widgetID : appWidgetIds) 
    	{
            updateWidget(context, appWidgetManager, widget_info, widgetID);
		}
    }
    
    
}
