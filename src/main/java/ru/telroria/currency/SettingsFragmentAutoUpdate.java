/*
 * Builds the auto-update settings screen: onCreate reads the default shared preferences, applies
 * the app language as the locale, inflates the preference XML and attaches listeners to individual
 * keys. The stored update time, kept in epoch milliseconds under "auto_update_time", seeds the
 * hour and minute fields. The time picker opens with those fields, and its callback overwrites
 * them and saves a new timestamp. Toggling "use_job_scheduler" schedules or cancels background
 * work through CurrencyApplication, and list summaries follow their values through one shared
 * static change listener.
 */
package ru.telroria.currency;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SettingsFragmentAutoUpdate extends PreferenceFragmentCompat
{
	/**
	 * Static fields are assigned in onCreate and read by the static summary listener, so they must
	 * be set before any preference is bound.
	 */
	static Activity activity;
	static SharedPreferences sp_default;
	static Context context;
	/**
	 * Hour (0 to 23) and minute the time picker opens with; onTimeSet updates them after each
	 * pick.
	 */
	int auto_update_hour;
	int auto_update_minute;
	Preference auto_update_time;
	static String app_theme_str;
	/**
	 * Tint for the warning icon in ShowAlertDialog.
	 */
	static int icon_color = Color.LTGRAY;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		activity = getActivity();
		context = activity.getBaseContext();
		sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		// Read once here; ShowTimePickerDialog uses it to choose a light or dark picker.
		app_theme_str = sp_default.getString("app_theme", "black");
		super.onCreate(savedInstanceState);

		//устанавливаем локализацию фрагмента по языку приложения
		String app_language = sp_default.getString("app_language", "default");
		String locale_str;

		// "default" maps to CurrencyApplication.default_lang, so the locale follows the app's own
		// default rather than the stored literal.
		if(app_language.equals("default"))
			locale_str = CurrencyApplication.default_lang;
		else
			locale_str = app_language;
		Locale locale = new Locale(locale_str);
		CurrencyApplication.SetLocale(activity, locale);

		// Must run before every findPreference call below, which would otherwise find nothing to
		// return.
		addPreferencesFromResource(R.xml.preferences_auto_update);

		auto_update_time = findPreference("auto_update_time");
		Calendar cal = Calendar.getInstance();
		long time = auto_update_time.getSharedPreferences().getLong("auto_update_time", 0);
		// Zero means no time was ever saved. Otherwise the stored instant is shown as "HH:mm" in
		// the device time zone, for example 07:30, which yields hour 7 and minute 30.
		if(time != 0)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			auto_update_time.setSummary(sdf.format(time));
			cal.setTimeInMillis(time);
			auto_update_hour = cal.get(Calendar.HOUR_OF_DAY);
			auto_update_minute = cal.get(Calendar.MINUTE);
		}
		else
		{
			// With no saved time the picker starts at the current time, and the summary keeps
			// whatever the XML defines.
			cal.setTime(new Date(System.currentTimeMillis()));
			auto_update_hour = cal.get(Calendar.HOUR_OF_DAY);
			auto_update_minute = cal.get(Calendar.MINUTE);
		}

		//нажатие на ключ auto_update_time открывает выбор времени
		auto_update_time.setOnPreferenceClickListener(preference ->
		{
			ShowTimePickerDialog(auto_update_hour, auto_update_minute);
			// Returning false leaves the preference's normal click handling in place.
			return false;
		});

		// Returning true lets the new boolean be persisted. Turning the switch on schedules work
		// with the period from MainActivity.AutoUpdatePeriod, and turning it off cancels the work.
		findPreference("use_job_scheduler").setOnPreferenceChangeListener((preference, value) ->
		{
			if((Boolean) value)
				CurrencyApplication.ScheduleWork(MainActivity.AutoUpdatePeriod(context));
			else
				CurrencyApplication.CancelWork();
			return true;
		});

		Preference not_update_at_weekend = findPreference("not_update_at_weekend");
		not_update_at_weekend.setOnPreferenceClickListener(preference ->
		{
			// The dialog appears only when the stored value reads true at click time. With
			// "tomorrow_rate" also set, the alternate text is shown.
			if(sp_default.getBoolean("not_update_at_weekend", false))
			{
				String msg = getResources().getString(R.string.toast_how_works_not_update_at_weekend);
				if(sp_default.getBoolean("tomorrow_rate", false))
					msg = getResources().getString(R.string.toast_how_works_not_update_at_weekend_tomorrow);
				ShowAlertDialog(msg);
			}
			return false;
		});

		Preference wifi_only_no_roaming = findPreference("wifi_auto_update");
		wifi_only_no_roaming.setOnPreferenceClickListener(preference ->
		{
			if(sp_default.getBoolean("wifi_auto_update", false))
				ShowAlertDialog(getResources().getString(R.string.toast_how_works_wifi_auto_update));
			return false;
		});

		Preference mobile_only_no_roaming = findPreference("mobile_auto_update");
		mobile_only_no_roaming.setOnPreferenceClickListener(preference ->
		{
			if(sp_default.getBoolean("mobile_auto_update", false))
				ShowAlertDialog(getResources().getString(R.string.toast_how_works_mobile_auto_update));
			return false;
		});

		// Each bind call also sets the current summary immediately.
		Preference preference = findPreference("autoupdate_repeats_count");
		bindPreferenceSummaryToValue(preference);

		preference = findPreference("auto_update_period");
		bindPreferenceSummaryToValue(preference);
	}

	/**
	 * Left empty because the preferences are added in onCreate.
	 */
	@Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{

	}

	private void ShowAlertDialog(String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle).color(icon_color).paddingRes(R.dimen.font_icon_padding));
		builder.setMessage(msg);
		builder.setTitle(context.getResources().getString(R.string.title_attention));
		// The empty handler is enough because the button press dismisses the dialog.
		builder.setPositiveButton(context.getResources().getString(R.string.action_OK), new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		builder.show();
	}

	/**
	 * Shared by all bound keys. A ListPreference shows the entry that matches its value. For
	 * "autoupdate_repeats_count" the summary is prefixed with a description. If the value is not
	 * among the entry values, findIndexOfValue returns -1 and the "no repeats" text is appended.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object value)
		{
			if(preference instanceof ListPreference)
			{
				String stringValue = value.toString();
				ListPreference listPreference = (ListPreference) preference;
				int prefIndex = listPreference.findIndexOfValue(stringValue);
				if(preference.getKey().equals("autoupdate_repeats_count"))
				{
					String summary_str = context.getResources().getString(R.string.pref_description_auto_update_repeats_count) + ": ";
					if(prefIndex >= 0)
						summary_str += listPreference.getEntries()[prefIndex];
					else
						summary_str += context.getResources().getString(R.string.pref_no_auto_update_repeats);
					preference.setSummary(summary_str);
				}
				else
					preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
			}
			// An EditTextPreference shows its raw value, with the same prefix for the repeats key.
			if(preference instanceof EditTextPreference)
			{
				if(preference.getKey().equals("autoupdate_repeats_count"))
				{
					String summary_str = context.getResources().getString(R.string.pref_description_auto_update_repeats_count) + ": " + value.toString();
					preference.setSummary(summary_str);
				}
				else
					preference.setSummary(value.toString());
			}
			return true;
		}
	};

	/**
	 * Calls the listener once with the stored string, or "" if the key is absent, so the summary
	 * is correct before any change. The key must hold a String, or getString throws.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference)
	{
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext())
				.getString(preference.getKey(), ""));
	}

	/**
	 * Receives the picked time. The seconds argument is ignored.
	 */
	private TimePickerDialog.OnTimeSetListener myCallBack = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePickerDialog view, int hour, int min, int sec)
		{
			auto_update_hour = hour;
			auto_update_minute = min;
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(System.currentTimeMillis()));
			int mday = cal.get(Calendar.DAY_OF_MONTH);
			int mon = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			// Puts the picked hour and minute on today's date. Seconds and milliseconds keep the
			// current clock's values. Picking 9:05 shows "09:05" and stores today at 09:05.
			cal.set(year, mon, mday, auto_update_hour, auto_update_minute);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			auto_update_time.setSummary(sdf.format(cal.getTimeInMillis()));
			// commit writes synchronously, so the new value is on disk before the callback
			// returns.
			sp_default.edit().putLong("auto_update_time", cal.getTimeInMillis()).commit();
		}
	};


	private void ShowTimePickerDialog(int hour, int minute)
	{
		// true selects 24-hour mode.
		TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(myCallBack, hour, minute, true);
		boolean dark = true;
		// Only "white" and "auto" give a light picker; any other theme value is dark.
		if(app_theme_str.equals("white") || app_theme_str.equals("auto"))
			dark = false;
		timePickerDialog.setThemeDark(dark);
		timePickerDialog.showNow(getActivity().getSupportFragmentManager(), "timepicker");
	}
}
