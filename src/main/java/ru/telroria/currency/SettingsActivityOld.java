/*
 * Builds the app's settings screen from a framework preference resource, applying the stored theme
 * and language before the preferences are inflated. onCreate looks up each preference by key and
 * attaches click or change listeners: clicks open a time picker, confirmation, info or value-entry
 * dialogs or external intents, while list, text and ringtone values go through one shared change
 * listener that rewrites summaries and icons. Values are read and written through the default
 * SharedPreferences, held in a static field next to a static Context that points at this activity
 * and is passed to SettingsHelper and other classes. The currency picked on a separate screen
 * comes back through onActivityResult.
 */
package ru.telroria.currency;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TimePicker;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@SuppressLint("NewApi") public class SettingsActivityOld extends PreferenceActivity{
    
	/**
	 * Default SharedPreferences, assigned first thing in onCreate; every listener below reads it,
	 * so none of them may run before onCreate has started.
	 */
	static SharedPreferences sp_default;
	/**
	 * This activity stored as a static Context, set right after super.onCreate and cleared in
	 * onDestroy only while it still points to this instance; listeners cast it back to Activity
	 * when SettingsHelper needs one.
	 */
	static Context context;
	/**
	 * Theme key read in onCreate with black as the default; only the value white switches to the
	 * light theme, and the string is also handed to the color picker dialogs.
	 */
	static String app_theme_str;
	Preference eur_basket_count;
	Preference usd_basket_count;
	Preference delete_rate_dynamic;
	Preference feedback;
	Preference currency_in_notification;
	/**
	 * Tint for the warning icons in dialogs: light gray for the dark theme, gray for white;
	 * onCreate resets it each time because a static value would otherwise survive from an earlier
	 * instance.
	 */
	static int icon_color=Color.LTGRAY;
	Preference rate_app;
	/**
	 * Hour and minute the time picker opens with: loaded from the stored time or from the clock in
	 * onCreate, replaced when a time is set, and zeroed by the reset button.
	 */
	int auto_update_hour,auto_update_minute;
	Preference app_bank;
	Preference auto_update_time;
	Preference notification_font_color;
	Preference notification_background_color;
	Preference expanded_notification;
	Preference line_color;
	Preference fill_color;
	
	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be chosen before super.onCreate so that it applies to the window and
		// the preference views built from it.
		sp_default=PreferenceManager.getDefaultSharedPreferences(this);
		app_theme_str=sp_default.getString("app_theme", "black");
		icon_color=Color.LTGRAY;
		if(app_theme_str.equals("white")){
			setTheme(R.style.AppThemeLight);
			icon_color=Color.GRAY;
		}
		super.onCreate(savedInstanceState);
		context=this;
		// The stored value default means the application's default_lang; any other stored value is
		// passed directly as the Locale language code.
		String lang=sp_default.getString("app_language", "default");
		if(lang.equals("default")){
			lang=CurrencyApplication.default_lang;
		}
	    Locale locale = new Locale(lang); 
	    CurrencyApplication.SetLocale(context,locale);
		// The locale is applied before the resource is inflated, so preference titles and
		// summaries resolve in the chosen language.
		addPreferencesFromResource(R.xml.preferences_old);
		
		auto_update_time=findPreference("auto_update_time");
		Calendar calendar = Calendar.getInstance();
		// The stored value is epoch milliseconds, and 0 means no time is set, which is also what
		// the reset button writes. Example: a value whose local time is 09:30 gives the summary
		// 09:30 and preloads the picker with 9 and 30.
		long update_time=(auto_update_time.getSharedPreferences()).getLong("auto_update_time", 0l);
		if (update_time != 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			auto_update_time.setSummary(sdf.format(update_time));
			calendar.setTimeInMillis(update_time);
			auto_update_hour=calendar.get(Calendar.HOUR_OF_DAY);
			auto_update_minute=calendar.get(Calendar.MINUTE);
		}
		else{
			// With no stored time the picker opens at the current hour and minute, while the
			// summary keeps the text from the resource.
			calendar.setTime(new Date(System.currentTimeMillis()));
			auto_update_hour=calendar.get(Calendar.HOUR_OF_DAY);
			auto_update_minute=calendar.get(Calendar.MINUTE);
		}
		auto_update_time.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ShowTimePickerDialog(auto_update_hour,auto_update_minute);
				// Returning false leaves the click unhandled from the framework's point of view,
				// so its own click processing continues.
				return false;
			}
		});
		
		delete_rate_dynamic=findPreference("delete_rate_dynamic");
    	delete_rate_dynamic.setOnPreferenceClickListener(new OnPreferenceClickListener(){
    		@Override
    		public boolean onPreferenceClick(Preference preference) {
    			// Id 1 in ShowAlertDialog is the confirmation for deleting all stored rate
    			// dynamics.
    			ShowAlertDialog(1);
    			return false;
    		}
    	});
    	
    	Preference import_data=findPreference("pref_import_data");
    	import_data.setOnPreferenceClickListener(new OnPreferenceClickListener(){
    		@Override
    		public boolean onPreferenceClick(Preference preference) {
    			// Id 2 in ShowAlertDialog is the confirmation for importing data.
    			ShowAlertDialog(2);
    			return false;
    		}
    	});
    	
		feedback=findPreference("feedback");
		feedback.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try{
					// Plain-text send intent with a fixed recipient and the app name as subject;
					// the chooser lets the user pick a mail app, and any failure only prints the
					// stack trace.
					Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
					intent.setType("text/plain"); 
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" }); 
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
					intent.putExtra(android.content.Intent.EXTRA_TEXT, ""); 
					startActivity(Intent.createChooser(intent,getResources().getString(R.string.text_choise_app_to_send_email)));
				}
				catch(Exception ex){ex.printStackTrace();}
				return true;
			}
		});
		
		rate_app=findPreference("rate_app");
		rate_app.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try{
					Intent intent = new Intent(); 
					intent.setAction(Intent.ACTION_VIEW);
					// Opens the app's store page by URI; if no installed app handles the scheme,
					// the exception is caught and printed, and the click still counts as handled.
					intent.setData(Uri.parse("market://details?id=ru.telroria.currency"));
					startActivity(intent);
				}
				catch(Exception ex){ex.printStackTrace();}
				return true;
			}
        });	
		
		currency_in_notification=findPreference("currency_in_notification");
		currency_in_notification.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Implicit intent addressed by a custom action string rather than by class.
				Intent intent = new Intent("ru.telroria.currency.select_currency");
				// The select-currency screen reports a choice through RESULT_FIRST_USER, which
				// onActivityResult checks; the request code is not examined.
				startActivityForResult(intent,1);
				return true;
			}
        });
		
		usd_basket_count=findPreference("usd_basket_count");
    	// Ids 3 and 4 open the USD and EUR basket share dialogs, which write through these same
    	// field references when OK is pressed.
    	usd_basket_count.setOnPreferenceClickListener(new OnPreferenceClickListener(){
    		@Override
    		public boolean onPreferenceClick(Preference preference) {
    			ShowAlertDialog(3);
    			return false;
    		}
    	});
    	
    	eur_basket_count=findPreference("eur_basket_count");
    	eur_basket_count.setOnPreferenceClickListener(new OnPreferenceClickListener(){
    		@Override
    		public boolean onPreferenceClick(Preference preference) {
    			ShowAlertDialog(4);
    			return true;
    		}
    	});
    	
    	notification_font_color=findPreference("notification_font_color");
    	notification_font_color.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// SettingsHelper receives a detached androidx copy carrying only this preference's
				// key, built by CompatPreference, plus the theme string; the same call serves all
				// four color preferences.
				SettingsHelper.onClickColorPickerDialog(CompatPreference(preference),context,app_theme_str);
				return true;
			}
    	});
    	
    	notification_background_color=findPreference("notification_background_color");
    	notification_background_color.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SettingsHelper.onClickColorPickerDialog(CompatPreference(preference),context,app_theme_str);
				return true;
			}
    	});
    	
    	expanded_notification=findPreference("expanded_notification");
		line_color=findPreference("line_color");
    	line_color.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SettingsHelper.onClickColorPickerDialog(CompatPreference(preference),context,app_theme_str);
				return true;
			}
    	});
    	fill_color=findPreference("fill_color");
    	fill_color.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SettingsHelper.onClickColorPickerDialog(CompatPreference(preference),context,app_theme_str);
				return true;
			}
    	});
    	
    	// Preference icons need API 11; each of the four color preferences gets a frame icon
    	// tinted in OVERLAY mode with its stored color, so the icon previews the current choice.
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
    		ActionBar actionBar;
    		// Line and fill colors fall back to yellow: Color.YELLOW under the dark theme, the
    		// yellow color resource under white, which also gets the light settings icon in the
    		// action bar.
    		int def_color=Color.YELLOW;
    		if(app_theme_str.equals("white")){
    			actionBar=getActionBar();
    			def_color=getResources().getColor(R.color.yellow);
    			if(actionBar!=null)	actionBar.setIcon(R.drawable.ic_action_settings_light);
    		}
	    	notification_font_color.setIcon(R.drawable.ic_font_color_frame);
	    	notification_font_color.getIcon().setColorFilter(sp_default.getInt("notification_font_color", getResources().getColor(R.color.notification_font_color)),Mode.OVERLAY);
	    	
	    	notification_background_color.setIcon(R.drawable.ic_background_color_frame);
	    	notification_background_color.getIcon().setColorFilter(sp_default.getInt("notification_background_color", getResources().getColor(R.color.notification_background_color)),Mode.OVERLAY);
		    	
	    	line_color.setIcon(R.drawable.ic_line_color_frame);
	    	line_color.getIcon().setColorFilter(sp_default.getInt("line_color",def_color),Mode.OVERLAY);
	    	
	    	fill_color.setIcon(R.drawable.ic_fill_color_frame);
	    	fill_color.getIcon().setColorFilter(sp_default.getInt("fill_color",def_color),Mode.OVERLAY);
    	}
		
    	// Below API 16 the expanded notification option is disabled and its summary gets a
    	// not-supported suffix appended.
    	if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
    		expanded_notification.setSummary(expanded_notification.getSummary() +" ("+getResources().getString(R.string.text_not_supported)+")");
    		expanded_notification.setEnabled(false);
    	}
		
		Preference wifi_auto_update=findPreference("wifi_auto_update");
		wifi_auto_update.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// For a two-state preference the framework stores the new state before calling
				// this listener, so the explanation appears only when the option has just been
				// switched on.
				if(sp_default.getBoolean("wifi_auto_update", false))
					ShowInfoAlertDialog(getResources().getString(R.string.toast_how_works_wifi_auto_update));
				return false;
			}
        });	
		
		Preference mobile_auto_update=findPreference("mobile_auto_update");
		mobile_auto_update.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(sp_default.getBoolean("mobile_auto_update", false))
					ShowInfoAlertDialog(getResources().getString(R.string.toast_how_works_mobile_auto_update));
				return false;
			}
        });	
		
		Preference tomorrow_rate=findPreference("tomorrow_rate");
		tomorrow_rate.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Warns when tomorrow's rate is on while the daily dynamic is off; the
				// daily_dynamic listener runs the same check, so whichever box is clicked last
				// reaches it.
				if(sp_default.getBoolean("tomorrow_rate", false)&&!sp_default.getBoolean("daily_dynamic", false))
					ShowInfoAlertDialog(getResources().getString(R.string.toast_set_tomorrow_rate));
				return false;
			}
        });	
		
		Preference daily_dynamic=findPreference("daily_dynamic");
		daily_dynamic.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(sp_default.getBoolean("tomorrow_rate", false)&&!sp_default.getBoolean("daily_dynamic", false))
					ShowInfoAlertDialog(getResources().getString(R.string.toast_set_tomorrow_rate));
				return false;
			}
        });	
		
		Preference not_update_at_weekend=findPreference("not_update_at_weekend");
		not_update_at_weekend.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The weekend explanation is shown only when the option is on, and uses a separate
				// text when tomorrow's rate is enabled as well.
				if(sp_default.getBoolean("not_update_at_weekend", false)){
					String toast_message=getResources().getString(R.string.toast_how_works_not_update_at_weekend);
					if(sp_default.getBoolean("tomorrow_rate", false))
						toast_message=getResources().getString(R.string.toast_how_works_not_update_at_weekend_tomorrow);
					ShowInfoAlertDialog(toast_message);
				}
				return false;
			}
        });	
		
		Preference app_theme=findPreference("app_theme");
		// Each bind call installs the shared change listener and runs it once with the current
		// stored string, so every summary is filled when the screen opens, not only after a
		// change.
		bindPreferenceSummaryToValue(app_theme);
		
		Preference diagram_default_period=findPreference("diagram_default_period");
		bindPreferenceSummaryToValue(diagram_default_period);
		
		// These locals shadow the fields of the same names but find the same preferences, so the
		// preferences the basket dialogs update keep their click listeners and also get the
		// summary listener.
		Preference usd_basket_count=findPreference("usd_basket_count");
		bindPreferenceSummaryToValue(usd_basket_count);
		
		Preference eur_basket_count=findPreference("eur_basket_count");
		bindPreferenceSummaryToValue(eur_basket_count);
		
		Preference auto_update_repeats_count=findPreference("autoupdate_repeats_count");
		bindPreferenceSummaryToValue(auto_update_repeats_count);
		
		Preference widget_corners=findPreference("widget_corners");
		bindPreferenceSummaryToValue(widget_corners);
		
		Preference number_of_decimal=findPreference("number_of_decimal");
		bindPreferenceSummaryToValue(number_of_decimal);
		
		// The local shadows the field; onActivityResult uses the field, which refers to the same
		// preference found earlier in onCreate.
		final Preference currency_in_notification=findPreference("currency_in_notification");
		bindPreferenceSummaryToValue(currency_in_notification);
		
		Preference auto_update_period=findPreference("auto_update_period");
		bindPreferenceSummaryToValue(auto_update_period);
		
		Preference app_language=findPreference("app_language");
		bindPreferenceSummaryToValue(app_language);
		
		final Preference use_currency_basket=findPreference("use_currency_basket");
		// Hands the new value to SettingsHelper together with this activity as both Activity and
		// Context; returning true lets the framework store the new value.
		use_currency_basket.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SettingsHelper.AddDeleteBiCurrencyBasket(null,newValue,(Activity)context,context);
				return true;
			}
		});
		
		final Preference use_oil=findPreference("use_oil");
		use_oil.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SettingsHelper.AddDeleteOil(newValue, (Activity)context,context);
				return true;
			}
		});
		
		// Binding stream_type runs the shared listener, which also sets the ringtone type of
		// notification_sound from the stored stream, so the sound picker lists matching sounds
		// from the start.
		Preference stream_type = getPreferenceManager().findPreference("stream_type");
		bindPreferenceSummaryToValue(stream_type);
		
		// The ringtone summary is derived from the stored URI string: a default sound URI, an
		// empty string meaning silent, or the title of the resolved ringtone.
		final RingtonePreference notification_sound=(RingtonePreference)findPreference("notification_sound");
		bindPreferenceSummaryToValue(notification_sound);
		
	}
	
	/**
	 * Saves the picked time as today's date at that hour and minute; Calendar.set keeps the
	 * current seconds and milliseconds. Example: picking 7:05 stores today's 07:05 in milliseconds
	 * and shows 07:05 as the summary.
	 */
	TimePickerDialog.OnTimeSetListener myCallBack = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			auto_update_hour=hourOfDay;
			auto_update_minute=minute;
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(System.currentTimeMillis()));
			int current_day=calendar.get(Calendar.DAY_OF_MONTH);
			int current_month=calendar.get(Calendar.MONTH);
			int current_year=calendar.get(Calendar.YEAR);
			calendar.set(current_year, current_month, current_day,auto_update_hour,auto_update_minute);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			
			auto_update_time.setSummary(sdf.format(calendar.getTimeInMillis()));
			Editor edit = auto_update_time.getEditor();
			// Written through the preference's editor and committed synchronously, the same key
			// that onCreate reads back on the next launch.
			edit.putLong("auto_update_time", calendar.getTimeInMillis());
			edit.commit(); 
    	}
    };
	
	public void ShowTimePickerDialog(int hour,int minute){
		// Opens in 24-hour mode at the given time; the positive button delivers the chosen time to
		// myCallBack.
		TimePickerDialog tpd=new TimePickerDialog(this, myCallBack,hour, minute, true);
    	tpd.setTitle(getResources().getString(R.string.title_set_auto_update_time));
    	tpd.setIcon(R.drawable.ic_action_alarms);
    	// The negative button resets the auto update time and cancels the alarm
    	tpd.setButton(DialogInterface.BUTTON_NEGATIVE,getResources().getString(R.string.pref_reset_autoupdate_time), 
			new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int id) {
				// Zeroing the fields makes a later click open the picker at 00:00 rather than at
				// the removed time.
				auto_update_hour=0;
				auto_update_minute=0;
    	    	auto_update_time.setSummary(getResources().getString(R.string.pref_description_auto_update_time));
    			Editor edit = auto_update_time.getEditor();
    			edit.putLong("auto_update_time", 0l);
    			edit.commit();
    			dialog.cancel();
    			// The alarm is cancelled through MainActivity with the static context after the
    			// stored time has been cleared.
    			MainActivity.CancelAlarm(context);
    		}
    	});	
        tpd.show();
	}
	
	/**
	 * One-button info dialog with the warning icon tinted by icon_color; OK only dismisses it.
	 */
	void ShowInfoAlertDialog(String message){
		AlertDialog.Builder my_dialog = new AlertDialog.Builder(this);
        my_dialog.setIcon(new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle).color(icon_color).paddingRes(R.dimen.font_icon_padding));
        my_dialog.setMessage(message);
        my_dialog.setTitle(context.getResources().getString(R.string.title_attention));
        my_dialog.setPositiveButton(context.getResources().getString(R.string.action_OK),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
        my_dialog.show();	
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
	 	// The result of super is not used, and false is returned in every case.
	 	super.onPreferenceTreeClick(preferenceScreen, preference);
		// Nested preference screens get the activity's background
		if(preference!=null && preference instanceof PreferenceScreen && ((PreferenceScreen)preference).getDialog()!=null)
	    	((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground());
	 	return false;
	}

	@SuppressLint("InflateParams")
	public void ShowAlertDialog(int id){   
		AlertDialog.Builder my_dialog = new AlertDialog.Builder(this);
	    int dialog_input_value =R.layout.dialog_input_value;
		// Captured by the basket dialogs' buttons to hide the keyboard when either button is
		// pressed.
		InputMethodManager imm = (InputMethodManager)context.getSystemService(INPUT_METHOD_SERVICE);
		switch(id){
			case 1:
				my_dialog.setIcon(new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle).color(icon_color).paddingRes(R.dimen.font_icon_padding));
   	        	my_dialog.setMessage(context.getResources().getString(R.string.question_delete_dynamic_values));
				my_dialog.setTitle(context.getResources().getString(R.string.title_attention));
				my_dialog.setPositiveButton(context.getResources().getString(R.string.action_yes),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After every stored dynamic is deleted, MainActivity's isFavoritePresent
						// and RefreshActivitys run, then the diagram widgets are refreshed, all
						// with the static context.
						RatesDiagramAdapter.DeleteAllRateDynamics(context, getWindow().getDecorView());
						MainActivity.isFavoritePresent();
						MainActivity.RefreshActivitys(context);
						CurrencyWidget4x2Diagram.RefreshWidgets(context);
					}
				});
				my_dialog.setNegativeButton(context.getResources().getString(R.string.action_no),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				my_dialog.show();
				break;
			case 2:
				my_dialog.setIcon(new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle).color(icon_color).paddingRes(R.dimen.font_icon_padding));
   	        	my_dialog.setMessage(context.getResources().getString(R.string.question_import_data));
				my_dialog.setTitle(context.getResources().getString(R.string.title_attention));
				my_dialog.setPositiveButton(context.getResources().getString(R.string.action_yes),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ImportData reports success as a boolean; the outcome is shown as a long
						// snackbar with a green or red action whose click does nothing.
						if(SettingsHelper.ImportData(context)){
							Snackbar.make(getWindow().getDecorView(),context.getResources().getString(R.string.toast_import_was_successful), Snackbar.LENGTH_LONG)
							.setAction(context.getResources().getString(R.string.snack_success), new OnClickListener(){
								@Override
								public void onClick(View v) {}
							}).setActionTextColor(Color.GREEN).show();
						}
						else{
							Snackbar.make(getWindow().getDecorView(),context.getResources().getString(R.string.toast_import_error), Snackbar.LENGTH_LONG)
							.setAction(context.getResources().getString(R.string.snack_error), new OnClickListener(){
								@Override
								public void onClick(View v) {}
							}).setActionTextColor(Color.RED).show();
						}					}
				});
				my_dialog.setNegativeButton(context.getResources().getString(R.string.action_no),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				my_dialog.show();
				break;
			case 3:
				my_dialog.setTitle(context.getResources().getString(R.string.pref_currency_basket));
        		my_dialog.setIcon(R.drawable.usd);
        		// The shared input layout is inflated without a parent because the dialog becomes
        		// its container through setView.
        		View input_value_view=getLayoutInflater().inflate(dialog_input_value,null);
        		final EditText editText=(EditText)input_value_view.findViewById(R.id.editText1);
        		TextInputLayout textInputLayout1=(TextInputLayout)input_value_view.findViewById(R.id.textInputLayout1);
        		textInputLayout1.setHint(this.getResources().getString(R.string.pref_title_usd_basket_count));
        		// The phone input type brings up a numeric keypad, and the done action closes
        		// input from the keyboard.
        		editText.setInputType(InputType.TYPE_CLASS_PHONE);
        		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        		// Values are stored with a comma decimal separator but edited with a dot: a stored
        		// 0,55 appears as 0.55, and with nothing stored the default 0,55 is shown the same
        		// way.
        		editText.setText(sp_default.getString("usd_basket_count", "0,55").replace(",", "."));
        		editText.setSelection(editText.length());
        		my_dialog.setView(input_value_view);
            	
        		my_dialog.setPositiveButton(context.getResources().getString(R.string.action_OK),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The typed text is stored as entered with dots turned into commas, so 0.6
						// is saved as 0,6; the summary is then read back from the stored value.
						usd_basket_count.getEditor().putString("usd_basket_count", editText.getText().toString().replace(".", ",")).commit();
						usd_basket_count.setSummary(sp_default.getString("usd_basket_count", "0,55"));
						// The keyboard opens with the dialog's window and closes with it, however
						// the dialog is closed; each button hides it at once.
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					}
				});
        		my_dialog.setNegativeButton(context.getResources().getString(R.string.action_cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					}
				});
        		// The keyboard opens with the dialog so the value can be typed at once.
        		my_dialog.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    			break;
			case 4:
				my_dialog.setTitle(context.getResources().getString(R.string.pref_currency_basket));
        		my_dialog.setIcon(R.drawable.eur);
        		// Same flow as the USD dialog, using the eur_basket_count key, the euro icon and a
        		// default of 0,45.
        		View input_value_view1=getLayoutInflater().inflate(dialog_input_value,null);
        		final EditText editText1=(EditText)input_value_view1.findViewById(R.id.editText1);
        		TextInputLayout textInputLayout2=(TextInputLayout)input_value_view1.findViewById(R.id.textInputLayout1);
        		textInputLayout2.setHint(this.getResources().getString(R.string.pref_title_eur_basket_count));
        		editText1.setInputType(InputType.TYPE_CLASS_PHONE);
        		editText1.setImeOptions(EditorInfo.IME_ACTION_DONE);
        		editText1.setText(sp_default.getString("eur_basket_count", "0,45").replace(",", "."));
        		editText1.setSelection(editText1.length());
        		my_dialog.setView(input_value_view1);
            	
        		my_dialog.setPositiveButton(context.getResources().getString(R.string.action_OK),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						eur_basket_count.getEditor().putString("eur_basket_count", editText1.getText().toString().replace(".", ",")).commit();
						eur_basket_count.setSummary(sp_default.getString("eur_basket_count", "0,45"));
						imm.hideSoftInputFromWindow(editText1.getWindowToken(), 0);
					}
				});
        		my_dialog.setNegativeButton(context.getResources().getString(R.string.action_cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						imm.hideSoftInputFromWindow(editText1.getWindowToken(), 0);
					}
				});
        		my_dialog.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    			break;
		}	
	}
	
	/**
	 * Installs the shared listener and calls it once with the stored string for the key; a key
	 * with no stored value passes an empty string.
	 */
	private void bindPreferenceSummaryToValue(Preference preference) {
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

	/**
	 * Shared summary updater: branches by preference type first and then by key, and several
	 * branches can run for one preference, with later ones overwriting the summary. It always
	 * returns true, so every change is stored.
	 */
	private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@SuppressLint("NewApi") @Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			
			if(preference instanceof ListPreference){
				String stringValue = value.toString();
				ListPreference listPreference=(ListPreference)preference;
				// Position of the value among the entry values, or -1 when it is not listed, such
				// as the empty string passed for an unset key.
				int index = listPreference.findIndexOfValue(stringValue);
				// The repeats count summary is a label plus the entry text; an unlisted value
				// shows the no-repeats text after the label.
				if(preference.getKey().equals("autoupdate_repeats_count")) preference.setSummary(context.getResources().getString(R.string.pref_description_auto_update_repeats_count)+": "+(index >= 0 ? listPreference.getEntries()[index] : context.getResources().getString(R.string.pref_no_auto_update_repeats)));
				else{
					if(preference.getKey().equals("widget_corners")) preference.setSummary(index>= 0 ? listPreference.getEntries()[index]:null);
					else{
						// The bank preference also gets a bank icon, but only for a listed value
						// and on API 11 or newer.
						if(preference.getKey().equals("app_bank")){
							if((index>=0)&&(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB))
								preference.setIcon(MainActivity.GetBankIcon(context,stringValue));
							preference.setSummary(index>= 0 ? listPreference.getEntries()[index]:null);
						}
						else{
							preference.setSummary(index>= 0 ? listPreference.getEntries()[index]:null);
						}
					}
				}
				if(preference.getKey().equals("stream_type")){
					// The ringtone picker lists sounds matching the selected audio stream
					int stream_type=Integer.parseInt(stringValue);
					int ringtone_type;
					switch(stream_type){
						case AudioManager.STREAM_ALARM:
							ringtone_type=RingtoneManager.TYPE_ALARM;
							break;
						case AudioManager.STREAM_NOTIFICATION:
							ringtone_type=RingtoneManager.TYPE_NOTIFICATION;
							break;
						case AudioManager.STREAM_RING:
							ringtone_type=RingtoneManager.TYPE_RINGTONE;
							break;
						default:
							ringtone_type=RingtoneManager.TYPE_ALL;
							break;
					}
					RingtonePreference notification_sound=(RingtonePreference)findPreference("notification_sound");
					notification_sound.setRingtoneType(ringtone_type);
				}
			}
			
			if(preference instanceof RingtonePreference){
				// The default notification, ringtone and alarm URI strings from resources all show
				// one default summary; an empty value shows silent, and any other URI shows the
				// ringtone's title, or silent when it cannot be resolved.
				if(value.toString().equals(context.getResources().getString(R.string.default_notification_sound))||
					value.toString().equals(context.getResources().getString(R.string.default_ringtone_sound))||
					value.toString().equals(context.getResources().getString(R.string.default_alarm_sound))){
						preference.setSummary(context.getResources().getString(R.string.default_sound_summary));}else{
					if(value.toString().isEmpty()){
						preference.setSummary(context.getResources().getString(R.string.silent));}else{
						Ringtone ringtone=RingtoneManager.getRingtone(context, Uri.parse(value.toString()));
						if(ringtone!=null)preference.setSummary(ringtone.getTitle(context));
						else preference.setSummary(context.getResources().getString(R.string.silent));
					}
				}
			}
			
			// Text preferences show the raw value; the repeats count key gets the same label
			// prefix as in the list branch, whichever widget type it uses.
			if(preference instanceof EditTextPreference){
				if(preference.getKey().equals("autoupdate_repeats_count")) preference.setSummary(context.getResources().getString(R.string.pref_description_auto_update_repeats_count)+": "+value.toString());
				else preference.setSummary(value.toString());
			}
			
			// Skipped for an empty value; the icon is the flag for the passed value, while the
			// title and summary come from the stored code and name keys, not from the passed
			// value.
			if(preference.getKey().equals("currency_in_notification")&&value.toString().length()!=0){
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) preference.setIcon(MainActivity.GetFlag(value.toString(), context));
				preference.setTitle(sp_default.getString("currency_in_notification", context.getResources().getString(R.string.widget_settings_select_currency)));
				preference.setSummary(sp_default.getString("currency_name_in_notification", context.getResources().getString(R.string.widget_settings_select_currency)));
			}
			
			
			// The basket summaries run after the type branches and override them: the value is
			// shown with a comma, and an empty value shows 0,55 for USD and 0,45 for EUR.
			if(preference.getKey().equals("usd_basket_count")||
			   preference.getKey().equals("eur_basket_count")){
				String pref_value=value.toString();
				if(pref_value.length()==0){
					if(preference.getKey().equals("usd_basket_count")) pref_value="0.55";
    				else pref_value="0.45";
				}
				preference.setSummary(pref_value.replace(".", ","));
			}
			
			// Language icon on API 11 or newer: RU gets the ruble icon, default follows
			// default_lang, and every other value gets the dollar icon.
			if(preference.getKey().equals("app_language")&&value.toString().length()!=0){
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					if(value.toString().equals("RU")) preference.setIcon(R.drawable.rub);
					else{
						if(value.toString().equals("default")){
							if(CurrencyApplication.default_lang.equals("RU")) preference.setIcon(R.drawable.rub);
							else preference.setIcon(R.drawable.usd);
						}
						else preference.setIcon(R.drawable.usd);
					}
				}
			}
			return true;
		}
	};  

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static field would otherwise keep the closed screen and its views alive.
		if(context==this) context=null;
	}

	@SuppressLint("NewApi") @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_FIRST_USER refreshes the preference, and its intent must carry "char_code". The
		// title and summary are updated on every API level; only the icon is limited to API 11 and
		// newer.
		if (resultCode == RESULT_FIRST_USER) {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				// The flag comes from char_code in the returned intent, while the title and
				// summary are read from the stored code and name keys.
				currency_in_notification.setIcon(MainActivity.GetFlag(data.getStringExtra("char_code"), context));}
				currency_in_notification.setTitle(sp_default.getString("currency_in_notification", context.getResources().getString(R.string.widget_settings_select_currency)));
				currency_in_notification.setSummary(sp_default.getString("currency_name_in_notification",getResources().getString(R.string.widget_settings_select_currency)));
			}
		}
	
	


	/** SettingsHelper works on androidx preferences; this carries the key of a framework one. */
	static androidx.preference.Preference CompatPreference(Preference preference) {
		// Only the key is copied into a new androidx Preference; title, summary and value stay at
		// androidx defaults, and changes made to the copy do not reach the framework preference.
		androidx.preference.Preference compat = new androidx.preference.Preference(preference.getContext());
		compat.setKey(preference.getKey());
		return compat;
	}
}
