/*
 * Lets the user pick a notification sound. A click on the "notification_sound" row launches the
 * system ringtone picker with request code 1, and the result is stored under the same key as a URI
 * string, with an empty string meaning silent. setNotificationSoundSummary turns a URI into the
 * row's summary. Any system default URI shows the default label, an empty or unresolvable URI
 * shows "silent", and anything else shows the ringtone title. The summary is seeded through the
 * change listener at creation and refreshed directly after each pick, because the stored value is
 * written outside the preference.
 */
package ru.telroria.currency;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Locale;

public class SettingsFragmentNotificationSound extends PreferenceFragmentCompat {

    Activity activity;
    Context context;
    SharedPreferences sp_default;
    int icon_color = Color.LTGRAY;

    /**
     * Both handlers identify this row by reference comparison.
     */
    private Preference notification_sound;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        activity = getActivity();
        context = activity.getBaseContext();
        sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        super.onCreate(savedInstanceState);

        //устанавливаем локализацию фрагмента по языку приложения
        String app_language = sp_default.getString("app_language", "default");
        String locale_str;

        if (app_language.equals("default"))
            locale_str = CurrencyApplication.default_lang;
        else
            locale_str = app_language;
        Locale locale = new Locale(locale_str);
        CurrencyApplication.SetLocale(activity, locale);

        addPreferencesFromResource(R.xml.preferences_notification_sound);

        notification_sound = findPreference("notification_sound");
        // Binding must follow addPreferencesFromResource so the field is not null.
        bindPreferenceSummaryToValue(notification_sound);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Only logs; the preferences are added in onCreate.
        Log.d("MY_TAG", "onCreatePreferences");
    }

    /**
     * An instance listener, because it compares against this fragment's notification_sound field.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference == notification_sound) {
                Uri uri = Uri.parse(value.toString());
                setNotificationSoundSummary(uri);
            }
            return true;
        }
    };

    private void setNotificationSoundSummary(Uri uri) {
        String uri_str = uri.toString();
        // All three system default URIs share one "default sound" label.
        if (uri_str.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString()) || uri_str.equals(Settings.System.DEFAULT_RINGTONE_URI.toString()) || uri_str.equals(Settings.System.DEFAULT_ALARM_ALERT_URI.toString()))
            notification_sound.setSummary(getResources().getString(R.string.default_sound_summary));
        else {
            if (uri_str.isEmpty())
                notification_sound.setSummary(getResources().getString(R.string.silent));
            else {
                // getRingtone can return null when the URI cannot be resolved, which falls back to
                // the "silent" label.
                Ringtone ringtone = RingtoneManager.getRingtone(activity, uri);
                if (ringtone != null)
                    notification_sound.setSummary(ringtone.getTitle(activity));
                else
                    notification_sound.setSummary(getResources().getString(R.string.silent));
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference == notification_sound) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

            // When the key is absent the picker preselects the default notification sound.
            String existingValue = sp_default.getString("notification_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString());

            // пустая строка означает "без звука"
            if (existingValue.length() == 0)
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
            else
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingValue));

            // The request code 1 here is the one onActivityResult checks.
            startActivityForResult(intent, 1);
            return true;
        } else
            return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and a non-null data Intent decide handling; any other result goes
        // to the superclass.
        if (requestCode == 1 && data != null) {
            // A null picked URI means the user chose Silent, which is stored as an empty string.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                // apply writes asynchronously. The write does not go through the change listener,
                // so the summary is set here.
                sp_default.edit().putString("notification_sound", uri.toString()).apply();
                setNotificationSoundSummary(uri);
            } else {
                sp_default.edit().putString("notification_sound", "").apply();
                notification_sound.setSummary(getResources().getString(R.string.silent));
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Seeds the summary from the stored string. An absent key reads as "" and shows the silent
     * label.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }
}
