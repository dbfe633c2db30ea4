/*
 * Builds the settings screen for the rate shown in the notification, with the same static caching
 * and locale setup as the other settings screens. Choosing a currency starts a separate activity
 * by intent action, and the choice comes back through onActivityResult, which sets the
 * preference's flag icon, title and summary from the result extras. The font and background color
 * preferences open SettingsHelper's picker and are disabled under the "auto" theme. The static
 * listener draws the same three currency fields from shared preferences when the screen opens.
 */
package ru.telroria.currency;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Locale;

public class SettingsFragmentRateInNotification extends PreferenceFragmentCompat {

    static Context context;
    static Activity activity;
    static SharedPreferences sp_default;
    static String app_theme_str;

    /**
     * Kept as a field so onActivityResult can update it.
     */
    Preference currency_in_notification;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        activity = getActivity();
        context = activity.getBaseContext();
        sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        app_theme_str = sp_default.getString("app_theme", "black");

        super.onCreate(savedInstanceState);

        String language = sp_default.getString("app_language", "default");
        if (language.equals("default")) language = CurrencyApplication.default_lang;
        Locale locale = new Locale(language);
        CurrencyApplication.SetLocale(activity, locale);

        addPreferencesFromResource(R.xml.preferences_rate_in_notification);

        currency_in_notification = findPreference("currency_in_notification");
        currency_in_notification.setOnPreferenceClickListener(preference -> {
            // The action is the application prefix plus ".select_currency". Request code 1 is the
            // value onActivityResult checks for.
            Intent select_currency = new Intent(CurrencyApplication.intent_action_prefix + ".select_currency");
            startActivityForResult(select_currency, 1);
            return true;
        });

        Preference notification_font_color = findPreference("notification_font_color");
        notification_font_color.setOnPreferenceClickListener(preference -> {
            SettingsHelper.onClickColorPickerDialog(preference, activity, app_theme_str);
            return true;
        });

        Preference notification_background_color = findPreference("notification_background_color");
        notification_background_color.setOnPreferenceClickListener(preference -> {
            SettingsHelper.onClickColorPickerDialog(preference, activity, app_theme_str);
            return true;
        });


        // Under the "auto" theme both color pickers are disabled, but their icons are still tinted
        // below.
        if (app_theme_str.equals("auto")) {
            notification_font_color.setEnabled(false);
            notification_background_color.setEnabled(false);
        }


        notification_font_color.setIcon(R.drawable.ic_font_color_frame);
        // Falls back to the resource colors when no color has been saved.
        notification_font_color.getIcon().setColorFilter(sp_default.getInt("notification_font_color", getResources().getColor(R.color.notification_font_color)), PorterDuff.Mode.OVERLAY);

        notification_background_color.setIcon(R.drawable.ic_background_color_frame);
        notification_background_color.getIcon().setColorFilter(sp_default.getInt("notification_background_color", getResources().getColor(R.color.notification_background_color)), PorterDuff.Mode.OVERLAY);


        // Draws the saved currency once at startup.
        bindPreferenceSummaryToValue(findPreference("currency_in_notification"));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the currency picker started above.
        if (requestCode == 1) {
            // The check is for RESULT_FIRST_USER, not RESULT_OK, so the picking activity must
            // return exactly that for the preference to update.
            if (resultCode == Activity.RESULT_FIRST_USER) {

                // The icon is the flag for the returned char_code, the title is that code, and the
                // summary is the "name" extra.
                currency_in_notification.setIcon(MainActivity.GetFlag(data.getStringExtra("char_code"), context));
                currency_in_notification.setTitle(data.getStringExtra("char_code"));
                currency_in_notification.setSummary(data.getStringExtra("name"));
            }
        }
    }

    /**
     * Acts only when the value is non-empty, so an unset currency keeps the XML title. The icon
     * comes from the value, but the title and summary are read from stored keys, with the
     * select-currency text as the fallback. It always returns true.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference.getKey().equals("currency_in_notification") && value.toString().length() != 0) {
                String stringValue = value.toString();
                preference.setIcon(MainActivity.GetFlag(stringValue, context));
                preference.setTitle(sp_default.getString("currency_in_notification", context.getResources().getString(R.string.widget_settings_select_currency)));
                preference.setSummary(sp_default.getString("currency_name_in_notification", context.getResources().getString(R.string.widget_settings_select_currency)));
            }

            return true;
        }
    };


    /**
     * Passes the stored string, or "" when the key is unset, so the listener skips it.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }
}
