/*
 * Builds the interface and widget settings screen: it applies the app language as the locale,
 * inflates the preference XML and binds summaries for four keys through one shared static
 * listener. For list preferences the listener shows the selected entry, and for "app_language" it
 * also sets the row icon. The "dynamic_paint_rate" row is enabled only while "daily_dynamic" is
 * on, which defaults to true.
 */
package ru.telroria.currency;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Locale;

public class SettingsFragmentInterfaceWidgets extends PreferenceFragmentCompat
{
	static Activity activity;
	/**
	 * Static fields are assigned in onCreate and read by the static listener for resource lookups.
	 */
	static SharedPreferences sp_default;
	static Context context;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		activity = getActivity();
		context = activity.getBaseContext();
		sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		super.onCreate(savedInstanceState);

		String app_language = sp_default.getString("app_language", "default");
		String locale_str;

		//"по умолчанию" означает язык приложения по умолчанию
		if(app_language.equals("default"))
			locale_str = CurrencyApplication.default_lang;
		else
			locale_str = app_language;
		Locale locale = new Locale(locale_str);
		CurrencyApplication.SetLocale(activity, locale);

		// Must precede the findPreference calls below.
		addPreferencesFromResource(R.xml.preferences_interface_widgets);

		Preference pref = findPreference("dynamic_paint_rate");
		// Evaluated once at creation; this class attaches no listener to update it later.
		pref.setEnabled(sp_default.getBoolean("daily_dynamic", true));


		Preference preference = findPreference("app_language");
		bindPreferenceSummaryToValue(preference);

		preference = findPreference("app_theme");
		bindPreferenceSummaryToValue(preference);

		preference = findPreference("widget_corners");
		bindPreferenceSummaryToValue(preference);

		preference = findPreference("number_of_decimal");
		bindPreferenceSummaryToValue(preference);
	}

	@Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{

	}

	/**
	 * Values that are not among the entry values give a null summary. For "app_bank" the icon
	 * comes from MainActivity.GetBankIcon, but only when the value matches an entry.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object value)
		{
			if(preference instanceof ListPreference)
			{
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				String stringValue = value.toString();
				ListPreference listPreference = (ListPreference) preference;
				int prefIndex = listPreference.findIndexOfValue(stringValue);
				if(preference.getKey().equals("widget_corners"))
				{
					preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
				}
				else
				if(preference.getKey().equals("app_bank"))
				{
					if(prefIndex >= 0)
					{
						int icon = MainActivity.GetBankIcon(context, stringValue);
						preference.setIcon(icon);
					}
					preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
				}
				else
					preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
			}
			// Runs for any preference type. An empty value leaves the icon as it is. "RU" selects
			// the rub icon, and "default" resolves through CurrencyApplication.default_lang, so
			// with default_lang "RU" it is also the rub icon. Every other value gets the usd icon.
			if(preference.getKey().equals("app_language"))
			{
				if(value.toString().length() != 0)
				{
					if(value.toString().equals("RU"))
						preference.setIcon(R.drawable.rub);
					else
					{
						if(value.toString().equals("default"))
						{
							if(CurrencyApplication.default_lang.equals("RU"))
								preference.setIcon(R.drawable.rub);
							else
								preference.setIcon(R.drawable.usd);
						}
						else
							preference.setIcon(R.drawable.usd);

					}
				}
			}

			// Returning true lets the change be persisted.
			return true;
		}
	};

	/**
	 * Seeds the summary and icon from the stored string, or "" if absent, then keeps them updated
	 * on change.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference)
	{
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext())
						.getString(preference.getKey(), ""));
	}
}
