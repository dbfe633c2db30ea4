/*
 * Builds the settings screen for the rate-dynamics chart. onCreate stores the activity, its base
 * context and the default shared preferences in static fields, applies the saved language, loads
 * the preference XML and wires click handlers. Deleting stored dynamics and editing the date-label
 * count both go through ShowAlertDialog, which reads and writes the same shared preferences. The
 * line and fill color pickers are handed to SettingsHelper. A static change listener keeps the
 * default-period summary and the label-count title in step with stored values.
 * bindPreferenceSummaryToValue runs that listener once at startup, so the screen shows current
 * values before any change is made.
 */
package ru.telroria.currency;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Locale;

public class SettingsFragmentRateDynamic extends PreferenceFragmentCompat {

    /**
     * These statics are shared by every instance and are reassigned on each onCreate. The static
     * listener reads context, so it relies on onCreate having run first.
     */
    static Context context;
    static Activity activity;
    static SharedPreferences sp_default;
    static String app_theme_str;

    /**
     * Tint for the warning-triangle icons in the daily-dynamic warning and the delete
     * confirmation.
     */
    static int icon_color = Color.LTGRAY;

    /**
     * Kept as a field so the OK handler in ShowAlertDialog case 2 can rewrite its title after
     * saving.
     */
    Preference date_label_count;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // These must be set before anything below reads them, including the listeners, which only
        // read them later when they fire.
        activity = getActivity();
        context = activity.getBaseContext();
        sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "black" when no theme is saved.
        app_theme_str = sp_default.getString("app_theme", "black");

        super.onCreate(savedInstanceState);

        String language = sp_default.getString("app_language", "default");
        // A stored "default" is replaced by the application's default language before the Locale
        // is built.
        if (language.equals("default")) language = CurrencyApplication.default_lang;
        Locale locale = new Locale(language);
        CurrencyApplication.SetLocale(activity, locale);

        // Preferences are added here, while onCreatePreferences is left empty. Every
        // findPreference call below depends on this having run.
        addPreferencesFromResource(R.xml.preferences_rate_dynamic);

        Preference delete_rate_dynamic = findPreference("delete_rate_dynamic");
        // Returning false lets the preference go on with its normal click handling after the
        // dialog opens.
        delete_rate_dynamic.setOnPreferenceClickListener(preference -> {
            ShowAlertDialog(1);
            return false;
        });


        Preference daily_dynamic = findPreference("daily_dynamic");
        daily_dynamic.setOnPreferenceClickListener(preference -> {
            // The warning appears only when tomorrow_rate is true and the stored daily_dynamic is
            // false. An unset daily_dynamic counts as true, so it does not trigger the warning.
            if (sp_default.getBoolean("tomorrow_rate", false) && sp_default.getBoolean("daily_dynamic", true) == false) {
                AlertDialog.Builder alert_dialog = new AlertDialog.Builder(activity);
                alert_dialog.setIcon(new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle)
                        .color(icon_color)
                        .paddingRes(R.dimen.font_icon_padding));
                alert_dialog.setMessage(context.getResources().getString(R.string.toast_set_tomorrow_rate));
                alert_dialog.setTitle(context.getResources().getString(R.string.title_attention));
                // The OK button only closes the dialog.
                alert_dialog.setPositiveButton(context.getResources().getString(R.string.action_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert_dialog.show();
            }
            return false;
        });

        Preference line_color = findPreference("line_color");
        line_color.setOnPreferenceClickListener(preference -> {
            SettingsHelper.onClickColorPickerDialog(preference, activity, app_theme_str);
            // Returning true marks the click as handled by the color picker.
            return true;
        });

        Preference fill_color = findPreference("fill_color");
        fill_color.setOnPreferenceClickListener(preference -> {
            SettingsHelper.onClickColorPickerDialog(preference, activity, app_theme_str);
            return true;
        });

        // Used only when no color has been saved yet. The white theme takes yellow from resources,
        // and any other theme uses Color.YELLOW.
        int default_color;
        if (app_theme_str.equals("white")) {
            default_color = getResources().getColor(R.color.yellow);
            // getActionBar can return null, so the icon is set only when a bar exists.
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setIcon(R.drawable.ic_action_settings_light);
            }
        }
        else {
            default_color = Color.YELLOW;
        }

        line_color.setIcon(R.drawable.ic_line_color_frame);
        // OVERLAY blends the saved color into the frame icon, so each icon previews the current
        // choice.
        line_color.getIcon().setColorFilter(sp_default.getInt("line_color", default_color), PorterDuff.Mode.OVERLAY);
        fill_color.setIcon(R.drawable.ic_fill_color_frame);
        fill_color.getIcon().setColorFilter(sp_default.getInt("fill_color", default_color), PorterDuff.Mode.OVERLAY);

        date_label_count = findPreference("date_label_count");
        date_label_count.setOnPreferenceClickListener(preference -> {
            ShowAlertDialog(2);
            return false;
        });
        // Shows the stored count in the title, for example ": 5" when nothing is saved.
        date_label_count.setTitle(context.getResources().getString(R.string.pref_date_label_count) + ": " + sp_default.getString("date_label_count", "5"));

        // Only the period list is bound to the listener. The date_label_count title is set
        // directly just above.
        bindPreferenceSummaryToValue(findPreference("diagram_default_period"));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }


    /**
     * For a ListPreference, the summary becomes the entry label matching the value. A value not
     * among the entry values gives index -1 and clears the summary. For date_label_count, the
     * value is appended to the title instead. It returns true so the new value is accepted.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference instanceof ListPreference) {
                String stringValue = value.toString();
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                if (prefIndex >= 0) {
                    preference.setSummary(listPreference.getEntries()[prefIndex]);
                } else {
                    preference.setSummary(null);
                }
            } else if (preference.getKey().equals("date_label_count")) {
                String stringValue = value.toString();
                preference.setTitle(context.getResources().getString(R.string.pref_date_label_count) + ": " + stringValue);
            }

            return true;
        }
    };


    /**
     * Installs the listener, then calls it once with the stored string. An unset key passes "",
     * which a list cannot match, so its summary is cleared.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }


    /**
     * Index 1 confirms deleting all dynamics, and index 2 edits the label count. Any other index
     * builds a dialog that is never shown.
     */
    public void ShowAlertDialog(int show_dialog_index) {

        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(activity);

        switch (show_dialog_index) {
            case 1: {
                alert_dialog.setIcon(new IconicsDrawable(activity, FontAwesome.Icon.faw_exclamation_triangle)
                        .color(icon_color)
                        .actionBar());
                alert_dialog.setMessage(context.getResources().getString(R.string.question_delete_dynamic_values));
                alert_dialog.setTitle(context.getResources().getString(R.string.title_attention));
                alert_dialog.setPositiveButton(context.getResources().getString(R.string.action_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deletion runs first, so the favorite check and the activity and widget
                        // refreshes that follow all see the cleared data.
                        RatesDiagramAdapter.DeleteAllRateDynamics(activity, getView());
                        MainActivity.isFavoritePresent();
                        MainActivity.RefreshActivitys(activity);

                        CurrencyWidget4x2Diagram.RefreshWidgets(activity);
                    }
                });
                alert_dialog.setNegativeButton(context.getResources().getString(R.string.action_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                alert_dialog.show();
            }
            break;
            case 2: {
                // Captured by both button handlers to hide the keyboard.
                InputMethodManager imm = (InputMethodManager)  context.getSystemService(Context.INPUT_METHOD_SERVICE);

                alert_dialog.setTitle(context.getResources().getString(R.string.pref_date_label_count));
                alert_dialog.setIcon(new IconicsDrawable(context, FontAwesome.Icon.faw_pencil_alt)
                        .color(Color.GRAY)
                        .actionBar());
                // Inflated with no parent because the dialog provides the container through
                // setView.
                View view = activity.getLayoutInflater().inflate(R.layout.dialog_input_value, null);

                final EditText editText = (EditText) view.findViewById(R.id.editText1);
                final TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.textInputLayout1);

                textInputLayout.setHint(getResources().getString(R.string.pref_date_label_count));
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // Stored with a comma and shown with a dot: a saved "2,5" appears as "2.5". The OK
                // handler converts it back.
                editText.setText(sp_default.getString("date_label_count", "5").replace(",", "."));
                // Places the cursor after the existing text.
                editText.setSelection(editText.length());

                alert_dialog.setView(view);
                alert_dialog.setPositiveButton(context.getResources().getString(R.string.action_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Writing straight to shared preferences does not fire the preference
                        // change listener, so the title is updated by hand just after. commit
                        // writes synchronously, and dots become commas, so "2.5" is saved as
                        // "2,5".
                        sp_default.edit()
                                .putString("date_label_count", editText.getText().toString().replace(".",","))
                                .commit();

                        // The title shows the text as typed, with dots, not the comma form that
                        // was stored.
                        date_label_count.setTitle(context.getResources().getString(R.string.pref_date_label_count) + ": " + editText.getText().toString());

                        // The keyboard belongs to the dialog's window and closes with it; it is
                        // hidden here at once. Cancel does the same.
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                });

                alert_dialog.setNegativeButton(context.getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                });

                //show the keyboard with the dialog
                alert_dialog.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            break;
        }
    }


}
