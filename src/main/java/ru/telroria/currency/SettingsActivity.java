/*
 * Shows the settings screens inside one container, swapping a sub-screen back to the root on Back.
 * When the activity is really finishing, it applies the chosen notification and connection
 * settings to CurrencyService through ApplyServices.
 */
package ru.telroria.currency;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

/**
 * Hosts SettingsFragment in R.id.conteiner; Back from one of its sub-screens returns to it.
 */
public class SettingsActivity extends CurrencyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.action_settings);
        // Added only on first creation; after a rotation the fragment manager restores whichever
        // screen was shown.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.conteiner, new SettingsFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        // Only the root screen lets Back close the activity; any other fragment in the container
        // is replaced by a new root, and the title is reset to match.
        if (getSupportFragmentManager().findFragmentById(R.id.conteiner) instanceof SettingsFragment) super.onBackPressed();
        else {
            getSupportFragmentManager().beginTransaction().replace(R.id.conteiner, new SettingsFragment()).commit();
            setTitle(R.string.action_settings);
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing skips a rotation, so services change only when the user really leaves.
        if (isFinishing()) ApplyServices(this);
        super.onDestroy();
    }

    /**
     * Leaving the settings starts or stops the rate notification and the connection detector as
     * they are now set (the same rules as after boot); with neither wanted the service ends.
     */
    static void ApplyServices(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The notification needs the switch on and a currency already picked; an empty currency
        // code counts as not set.
        boolean notification = sp.getBoolean("rate_in_notification", false) && sp.getString("currency_in_notification", "").length() != 0;
        // The detector needs auto-update on and at least one network type allowed for it.
        boolean detector = sp.getBoolean("auto_update", false) && (sp.getBoolean("wifi_auto_update", false) || sp.getBoolean("mobile_auto_update", false));
        // With both features off, the whole service is stopped instead of being sent two stop
        // commands.
        if (!notification && !detector) {
            context.stopService(new Intent(context, CurrencyService.class));
            return;
        }
        // Otherwise each feature gets its own start or stop command, notification first, then
        // detector.
        MainActivity.ActionOnService(notification ? "start_Notification" : "stop_Notification", context);
        MainActivity.ActionOnService(detector ? "start_ConnectionDetector" : "stop_ConnectionDetector", context);
    }
}
