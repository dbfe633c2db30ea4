/*
 * Base activity that chooses the theme, accent color and icon color from the "app_theme"
 * preference before the activity is created. It publishes them, along with the two preference
 * stores, through static fields that other code reads.
 */
package ru.telroria.currency;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class CurrencyActivity extends AppCompatActivity {

    static SharedPreferences sp;
    static SharedPreferences sp_default;

    static String app_theme;
    static int accent_color;
    static int icon_color = Color.LTGRAY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        sp_default = PreferenceManager.getDefaultSharedPreferences(this);
        app_theme = sp_default.getString("app_theme", "black");
        accent_color = getResources().getColor(R.color.accent_color);
        // The static icon color is reset on each creation because it may still hold GRAY from an
        // earlier light-themed activity.
        icon_color = Color.LTGRAY;

        if(app_theme.equals("white")){
            icon_color = Color.GRAY;
            accent_color = getResources().getColor(R.color.accent_color_light);
            setTheme(R.style.AppThemeLight);
        }
        else if(app_theme.equals("auto")){
            // In auto mode the colors switch to the light set only when the system reports night
            // mode off, but the theme is set either way.
            if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO){
                icon_color = Color.GRAY;
                accent_color = getResources().getColor(R.color.accent_color_light);
            }
            setTheme(R.style.AppThemeLightQ);
        }

        // setTheme has to run before super.onCreate so the chosen theme applies to everything the
        // activity inflates.
        super.onCreate(savedInstanceState);

        sp = getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
    }
}
