/*
 * Builds one currency's chart and history list from the same GUID and period, so the two always
 * show the same span. onCreate reads the currency and the period, sets up the chart and calls
 * ShowDynamics. Every later change calls ShowDynamics again to redraw both views from the
 * database: a finished download (through the UpdateRatesDiagramReciver.onFinished hook set in
 * onResume), a deletion, or a period picked in SelectDiagramPeriodActivity. The period lives only
 * in the period field and is not written back to preferences.
 */
package ru.telroria.currency;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rate dynamics of one currency: the chart and the history list of dynamic_currency over the
 * chosen period, with a period picker, a history download and history deletion. Opened from a
 * list (extras GUID, name, char_code, nominal) or from the diagram widget (its EXTRA_APPWIDGET_ID).
 */
public class RatesDiagramActivity extends CurrencyActivity {
    /**
     * Sent with the period picker and checked in onActivityResult, so only that picker's result
     * changes the period.
     */
    static final int REQUEST_CODE_PERIOD = 1;
    /**
     * Used as item ids in onCreateOptionsMenu and matched again in the switch of
     * onOptionsItemSelected.
     */
    static final int MENU_PERIOD = 1, MENU_DOWNLOAD = 2, MENU_DELETE = 3, MENU_DELETE_ALL = 4;

    /**
     * bank_id is used only in the download broadcast; the other four pick the rows, the title and
     * the logo.
     */
    String guid, name, char_code, nominal, bank_id;
    /**
     * Zero means the whole history with no date bound; any other value goes to DateAdapter.GetDate
     * with the current time to give the lower date bound, and the download sends it as its
     * day_count.
     */
    long period;
    LineChart chart;
    TextView title;
    RecyclerView history;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rates_diagram);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        chart = findViewById(R.id.diagramInDetail);
        title = findViewById(R.id.textView1);
        history = findViewById(R.id.listView1);
        history.setLayoutManager(new LinearLayoutManager(this));

        Intent intent = getIntent();
        guid = intent.getStringExtra("GUID");
        name = intent.getStringExtra("name");
        char_code = intent.getStringExtra("char_code");
        nominal = intent.getStringExtra("nominal");
        // The preference holds the number as a string, so it is parsed here; "-30" is used when it
        // is unset.
        period = Long.parseLong(sp_default.getString("diagram_default_period", "-30"));
        bank_id = sp_default.getString("app_bank", "russian_cb");
        // A missing GUID means the widget opened this screen, so every value is read from
        // widget_pref under keys ending in the widget id; for widget 7 that is "GUID7". Without
        // the extra the id is INVALID_APPWIDGET_ID, and the defaults below apply: empty text,
        // nominal "1", period "-30" and the app bank read just above.
        if (guid == null) {
            int widget_id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            SharedPreferences widget_pref = getSharedPreferences("widget_pref", MODE_PRIVATE);
            guid = widget_pref.getString("GUID" + widget_id, "");
            name = widget_pref.getString("name" + widget_id, "");
            char_code = widget_pref.getString("char_code" + widget_id, "");
            nominal = widget_pref.getString("nominal" + widget_id, "1");
            period = Long.parseLong(widget_pref.getString("period_value" + widget_id, "-30"));
            bank_id = widget_pref.getString("bank_id" + widget_id, bank_id);
        }
        // For example nominal "100" and a name give the title "100 " plus that name.
        setTitle(nominal + " " + name);
        toolbar.setLogo(MainActivity.GetFlag(char_code, this));
        // The chart is configured before ShowDynamics loads data into it.
        RatesDiagramAdapter.InitializeDiagram(chart, this);
        ShowDynamics();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The hook is a static field, so it is set only while this screen is in front, and a
        // download that finishes then redraws it.
        UpdateRatesDiagramReciver.onFinished = this::ShowDynamics;
    }

    @Override
    protected void onPause() {
        // Cleared before pausing, so the static field no longer points at this activity.
        UpdateRatesDiagramReciver.onFinished = null;
        super.onPause();
    }

    /**
     * The chart is drawn by RatesDiagramAdapter, and the list is built here from a separate query
     * with the same period rule.
     */
    void ShowDynamics() {
        RatesDiagramAdapter.GetDynamicRateDiagramNew(chart, title, guid, name, nominal, period, this);
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        DatabaseAdapter dba = new DatabaseAdapter(this);
        dba.openRead();
        // With period 0 only the GUID filters the rows; otherwise rows dated on or after the start
        // of the day that GetDate gives are kept.
        String where = period == 0 ? "GUID=?" : "GUID=? and date >= ?";
        String[] args = period == 0 ? new String[]{guid}
                : new String[]{guid, String.valueOf(DateAdapter.GetBeginningOfTheDate(DateAdapter.GetDate(System.currentTimeMillis(), period)))};
        // Sorted newest first, so the list starts with the latest rate.
        Cursor c = dba.query("dynamic_currency", null, where, args, null, null, "date desc");
        while (c.moveToNext()) {
            Map<String, Object> m = new HashMap<>();
            // Each row map holds the date as dd.MM.yyyy text and the rate as its stored string,
            // under the keys the history adapter reads.
            m.put("date", DateAdapter.GetDateInFormat(c.getLong(c.getColumnIndex("date")), "dd.MM.yyyy"));
            m.put("currency", c.getString(c.getColumnIndex("currency")));
            rows.add(m);
        }
        c.close();
        // A new adapter on each call replaces the old list as a whole.
        history.setAdapter(new RatesHistoryRecyclerViewAdapter(rows));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the period and download items may show as toolbar icons; the two deletions always
        // stay in the overflow menu.
        menu.add(0, MENU_PERIOD, 0, R.string.widget_settings_select_period).setIcon(R.drawable.ic_action_go_to_today).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_DOWNLOAD, 0, R.string.action_update_currency).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_DELETE, 0, R.string.diagram_delete);
        menu.add(0, MENU_DELETE_ALL, 0, R.string.diagram_delete_all);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PERIOD:
                // The picker's result code is read as an index into the period values in
                // onActivityResult.
                startActivityForResult(new Intent(this, SelectDiagramPeriodActivity.class), REQUEST_CODE_PERIOD);
                break;
            case MENU_DOWNLOAD:
                // An explicit broadcast to UpdateRatesDiagramReciver, which gets the bank, the
                // currency and how far back to load.
                Intent download = new Intent(this, UpdateRatesDiagramReciver.class);
                download.setAction(CurrencyApplication.intent_action_prefix + ".update.rate.dynamics.diagram");
                download.putExtra("bank_id", bank_id);
                download.putExtra("GUID", guid);
                download.putExtra("char_code", char_code);
                download.putExtra("nominal", nominal);
                // The whole history (0) has no day count of its own, so -365 is sent in its place.
                download.putExtra("day_count", String.valueOf(period == 0 ? -365 : period));
                sendBroadcast(download);
                break;
            case MENU_DELETE:
                // With period 0 the bound is 0, which covers all rows; otherwise it is the
                // period's start time. The redraw right after shows the result.
                RatesDiagramAdapter.DeleteRateDynamics(guid, period == 0 ? 0 : DateAdapter.GetDate(System.currentTimeMillis(), period), this, name, chart);
                ShowDynamics();
                break;
            case MENU_DELETE_ALL:
                // The redraw runs at once, so the chart and the list show what is left after the
                // deletion.
                RatesDiagramAdapter.DeleteAllRateDynamics(this, chart);
                ShowDynamics();
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String[] values = getResources().getStringArray(R.array.pref_diagram_default_period_values);
        // The result code is the index of the chosen value; a code outside the array, such as
        // RESULT_OK (-1), leaves the period unchanged.
        if (requestCode == REQUEST_CODE_PERIOD && resultCode >= 0 && resultCode < values.length) {
            // Parsed the same way as the preference, then applied to both views at once.
            period = Long.parseLong(values[resultCode]);
            ShowDynamics();
        }
    }
}
