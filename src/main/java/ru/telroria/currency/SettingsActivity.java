package ru.telroria.currency;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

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
        toolbar.setTitle(R.string.action_settings);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.conteiner, new SettingsFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentById(R.id.conteiner) instanceof SettingsFragment) super.onBackPressed();
        else {
            getSupportFragmentManager().beginTransaction().replace(R.id.conteiner, new SettingsFragment()).commit();
            setTitle(R.string.action_settings);
        }
    }
}
