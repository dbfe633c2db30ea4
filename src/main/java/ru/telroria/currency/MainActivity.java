/*
 * Runs the main screen and holds static helpers used across the app. ShowList builds SQL with
 * sqlQuery, turns the rows into maps with GetArrayForAdapter and hands them to a
 * CurrencyRecyclerViewAdapter with drag and swipe through ItemTouchHelperCallback. The calculator
 * list also gets conversion results from Calculate. onCreate sets the static lang, app_context and
 * updateObserver, which let other components reload the open lists or start a download, and
 * onDestroy resets the observer. The alarm helpers share one broadcast PendingIntent to
 * AutoUpdateReciver and track retries in the currency_pref preferences.
 */
package ru.telroria.currency;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Main screen: the four lists of CurrencyRecyclerViewAdapter (1 rates, 2 calculator, 3 favorites,
 * 4 reference) picked in the navigation drawer, and the static helpers that widgets, receivers,
 * services and settings share.
 */
public class MainActivity extends CurrencyActivity {

    /**
     * Reached through the static updateObserver, so code holding no reference to the activity can
     * ask it to reload.
     */
    interface UpdateObserver {
        /** list_type is the list that changed itself; 5 means every list must reload. */
        void UpdateLists(int list_type);
    }

    /**
     * Language code that picks the name column in sqlQuery. onCreate sets it, replacing "default"
     * with CurrencyApplication.default_lang.
     */
    static String lang;
    /**
     * Application context for the static helpers. It stays null until onCreate runs, and
     * isFavoritePresent returns false meanwhile.
     */
    static Context app_context;
    /**
     * Starts as a no-op so RefreshActivitys can be called when no main screen exists.
     */
    static UpdateObserver updateObserver = list_type -> { };

    /**
     * Request codes that onActivityResult dispatches on.
     */
    static final int REQUEST_CODE_FIRST_START = 1;
    static final int REQUEST_CODE_DRAWER_HEADER = 2;
    static final int REQUEST_CODE_SETTINGS = 3;
    static final int REQUEST_CODE_ADD_REFERENCE = 4;

    /**
     * Drawer identifier of the shown list: 1 rates, 2 calculator, 3 favorites, 4 reference.
     * ShowList also uses it minus one to index the toolbar titles.
     */
    int list_type = 1;
    View rootLayout;
    RecyclerView recyclerView;
    ItemTouchHelper itemTouchHelper;
    View calc_layout;
    Spinner calc_spinner;
    EditText calc_count;
    ImageView drawer_header;
    Drawer drawer;

    // Held in a field: SharedPreferences keeps its listeners only weakly.
    final SharedPreferences.OnSharedPreferenceChangeListener update_listener = (prefs, key) -> {
        // Reloads the current list when a download stores its date or result, including downloads
        // started outside this screen.
        if ("update_date".equals(key) || "update_result".equals(key)) ShowList(list_type);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app_context = getApplicationContext();
        lang = sp_default.getString("app_language", "default");
        if (lang.equals("default")) lang = CurrencyApplication.default_lang;
        // The locale is applied before setContentView so the inflated layout and later getString
        // calls use the chosen language.
        CurrencyApplication.SetLocale(this, new Locale(lang));
        setContentView(R.layout.activity_main);

        rootLayout = findViewById(R.id.rootLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        recyclerView = findViewById(R.id.listView1);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        calc_layout = findViewById(R.id.LinearLayout1);
        calc_spinner = findViewById(R.id.spinner1);
        calc_count = findViewById(R.id.editText1);
        // A change of source currency or amount reruns ShowList(2), which recomputes every
        // conversion, but only while the calculator is shown.
        calc_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if (list_type == 2) ShowList(2); }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        calc_count.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { if (list_type == 2) ShowList(2); }
        });

        drawer_header = new ImageView(this);
        drawer_header.setScaleType(ImageView.ScaleType.CENTER_CROP);
        drawer_header.setOnClickListener(v -> startActivityForResult(new Intent(this, SelectDrawerHeaderActivity.class), REQUEST_CODE_DRAWER_HEADER));
        SetDrawerHeader();
        // The identifiers match OnMenuItem's cases. Items 6 to 9 are actions marked not
        // selectable, so the highlight stays on a list.
        drawer = new DrawerBuilder().withActivity(this).withToolbar(toolbar).withHeader(drawer_header)
                .addDrawerItems(
                        new PrimaryDrawerItem().withIdentifier(1).withName(R.string.menu_rates),
                        new PrimaryDrawerItem().withIdentifier(2).withName(R.string.menu_calculator),
                        new PrimaryDrawerItem().withIdentifier(3).withName(R.string.menu_favorites),
                        new PrimaryDrawerItem().withIdentifier(4).withName(R.string.menu_reference),
                        new PrimaryDrawerItem().withIdentifier(6).withName(R.string.action_update_currency).withSelectable(false),
                        new PrimaryDrawerItem().withIdentifier(7).withName(R.string.action_settings).withSelectable(false),
                        new PrimaryDrawerItem().withIdentifier(8).withName(R.string.snack_help).withSelectable(false),
                        new PrimaryDrawerItem().withIdentifier(9).withName(R.string.menu_libraries).withSelectable(false))
                .withOnDrawerItemClickListener((view, position, item) -> {
                    OnMenuItem((int) item.getIdentifier());
                    // False lets the drawer close itself after the click.
                    return false;
                }).build();

        // Reloads when another list reports a change, or on 5. A report from the list that is
        // shown is skipped, since that list already changed its own rows.
        updateObserver = changed -> { if (changed != list_type || changed == 5) ShowList(list_type); };
        // Unregistered in onDestroy.
        sp.registerOnSharedPreferenceChangeListener(update_listener);

        Intent intent = getIntent();
        // A widget id extra of 1 opens the calculator, and an item_position extra opens favorites,
        // later scrolled to that row.
        if (intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == 1) list_type = 2;
        else if (intent.hasExtra("item_position")) list_type = 3;
        // false highlights the item without firing the click listener, since ShowList is called
        // directly next.
        drawer.setSelection(list_type, false);

        ShowList(list_type);
        String bank = sp_default.getString("app_bank", "russian_cb");
        // The combined russian_european_cb setting needs the european_cb reference, and the
        // russian_cb reference is not checked.
        String ref = bank.equals("russian_european_cb") ? "european_cb" : bank;
        // On first start the reference task runs. Otherwise a bank whose reference rows are absent
        // starts the task with a flag built from the text before the first underscore, e.g.
        // belorussian_nb gives need_add_belorussian_ref.
        if (CurrencyApplication.isFirstStart(this)) StartReferenceTask("first_start", REQUEST_CODE_FIRST_START);
        // a bank chosen in the settings needs its own reference
        else if (!ref.equals("russian_cb") && !Exists(new DatabaseAdapter(this), "ref_currency", "bank_id", ref))
            StartReferenceTask("need_add_" + ref.substring(0, ref.indexOf('_')) + "_ref", REQUEST_CODE_ADD_REFERENCE);
        if (intent.hasExtra("item_position")) recyclerView.scrollToPosition(intent.getIntExtra("item_position", 0));

        // With auto update on, the retry counter is refilled and the regular alarm armed. With it
        // off the alarm is cancelled.
        if (sp_default.getBoolean("auto_update", false)) {
            // a retry alarm in progress stays armed
            if (!sp.getBoolean("is_autoupdate_repeats", false)) {
                WriteAlarmRepeatCount(this);
                SetAlarm(sp_default.getLong("auto_update_time", 0), this);
            }
        } else CancelAlarm(this);
    }

    /**
     * Starts the task activity through an implicit intent action, with the given flag set to true
     * and two date extras. Its result comes back to onActivityResult under request_code.
     */
    void StartReferenceTask(String flag, int request_code) {
        Intent task = new Intent(CurrencyApplication.intent_action_prefix + ".task");
        task.putExtra(flag, true);
        task.putExtra("sel_date", "30.04.2013");
        task.putExtra("yesterday_date", "29.04.2013");
        startActivityForResult(task, request_code);
    }

    @Override
    protected void onDestroy() {
        sp.unregisterOnSharedPreferenceChangeListener(update_listener);
        // A no-op replaces the observer so static callers no longer reach this destroyed
        // activity's views.
        updateObserver = list_type -> { };
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 6 equals the drawer's update item, so both reach the same branch of OnMenuItem.
        menu.add(0, 6, 0, R.string.action_update_currency).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        OnMenuItem(item.getItemId());
        return true;
    }

    /**
     * Shared dispatcher for drawer items and the options menu. 1 to 4 switch the list, 6
     * downloads, 7 opens settings, 8 help and 9 libraries, and any other id does nothing.
     */
    void OnMenuItem(int id) {
        switch (id) {
            case 1: case 2: case 3: case 4:
                ShowList(id);
                break;
            case 6:
                UpdateCurrency();
                break;
            case 7:
                startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_CODE_SETTINGS);
                break;
            case 8:
                StartHelpActivity("banks_services.html", this);
                break;
            case 9:
                startActivity(new Intent(this, LibrariesActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both reference tasks are handled alike. A result code of 3 also starts a download,
        // preceded by the tutorial on first start only.
        if (requestCode == REQUEST_CODE_FIRST_START || requestCode == REQUEST_CODE_ADD_REFERENCE) {
            CurrencyApplication.UpdateResultProcessing(requestCode, resultCode, this, rootLayout);
            ShowList(list_type);
            if (resultCode == 3) {
                if (requestCode == REQUEST_CODE_FIRST_START) startActivity(new Intent(this, TutorialActivity.class));
                UpdateCurrency();
            }
        } else if (requestCode == REQUEST_CODE_DRAWER_HEADER && resultCode == RESULT_FIRST_USER) {
            SetDrawerHeader();
        } else if (requestCode == REQUEST_CODE_SETTINGS) {
            recreate();
        }
    }

    /**
     * The setting names a drawable, and a name with no matching drawable resolves to identifier 0.
     */
    void SetDrawerHeader() {
        drawer_header.setImageResource(getResources().getIdentifier(sp_default.getString("menu_drawer_header", "header"), "drawable", getPackageName()));
    }

    /**
     * Fills the list view with list_type's rows. An empty rates or favorites list gets the
     * placeholder row that CurrencyRecyclerViewAdapter recognises by its title.
     */
    void ShowList(int list_type) {
        // Stored first, so the spinner and text listeners and updateObserver compare against the
        // new list.
        this.list_type = list_type;
        // Only the reference list (4) uses the left join, so currencies without a rate appear
        // there alone.
        String query = sqlQuery(lang, this, list_type != 4);
        // Calculator and favorites both show the favorites in their saved order, rates follow the
        // rate table's order, and the reference sorts by name.
        if (list_type == 2 || list_type == 3) query += "inner join favorite_currency as FC on FC.GUID=RC.GUID order by FC.sort_order";
        else if (list_type == 1) query += "order by DC.sort_order";
        else query += "order by name";
        DatabaseAdapter dba = new DatabaseAdapter(this);
        dba.openRead();
        // The read runs in a transaction that is marked successful and ended once the cursor has
        // been turned into maps.
        dba.BeginTransaction();
        Cursor cursor = dba.RawQuery(query, null);
        ArrayList<Map<String, Object>> data = GetArrayForAdapter(cursor, this, true);
        cursor.close();
        dba.SetTransactionSuccessful();
        dba.EndTransaction();

        calc_layout.setVisibility(list_type == 2 ? View.VISIBLE : View.GONE);
        if (list_type == 2) {
            // The spinner is filled only once, and later reloads keep its adapter and selection.
            if (calc_spinner.getAdapter() == null) RefreshSpinner(this, calc_spinner, true);
            // Works on the real rows, and the calculator never gets a placeholder row.
            Calculate(data);
        }
        if (data.size() == 0 && list_type == 1)
            data = addEmptyItemToList(getString(R.string.title_currency_rates_not_update), getString(R.string.action_update_currency));
        if (data.size() == 0 && list_type == 3)
            data = addEmptyItemToList(getString(R.string.title_favorites_list_is_empty), getString(R.string.title_add_currency_to_favorites));

        CurrencyRecyclerViewAdapter adapter = new CurrencyRecyclerViewAdapter(this, rootLayout, data, list_type);
        recyclerView.setAdapter(adapter);
        // The old helper is detached before a new one is attached, so gestures reach only the
        // current adapter. The reference list gets no drag or swipe at all.
        if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = null;
        if (list_type != 4) {
            itemTouchHelper = new ItemTouchHelper(new ItemTouchHelperCallback(adapter));
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
        // list_type minus one indexes the four titles, so only values 1 to 4 fit here.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(new int[]{R.string.menu_rates, R.string.menu_calculator, R.string.menu_favorites, R.string.menu_reference}[list_type - 1]);
    }

    /**
     * Converts the amount typed for the spinner's currency into every favorite: amount times the
     * from-rate per unit, divided by the to-rate per unit.
     */
    void Calculate(ArrayList<Map<String, Object>> data) {
        // Spinner rows are maps from GetArrayForAdapter, and with no selection the rows get no
        // results.
        Map<String, Object> from = (Map<String, Object>) calc_spinner.getSelectedItem();
        if (from == null) return;
        BigDecimal count;
        try {
            // A comma is accepted as decimal separator. An empty or invalid amount counts as 1.
            count = new BigDecimal(calc_count.getText().toString().replace(",", "."));
        } catch (NumberFormatException e) {
            count = BigDecimal.ONE;
        }
        BigDecimal unit_from = UnitRate(from);
        // Each favorite row receives the source currency's display fields and its own result. E.g.
        // amount 100, source 90,5 per unit, target 98 per unit: 100 × 90.5 / 98 rounds to 92.3469,
        // stored as "92,3469".
        for (Map<String, Object> to : data) {
            to.put("image_from", from.get("image"));
            to.put("symbol_from", from.get("symbol"));
            to.put("char_code_from", from.get("char_code"));
            to.put("image_cb_from", from.get("image_cb"));
            to.put("image_cb_to", to.get("image_cb"));
            to.put("count", count.stripTrailingZeros().toPlainString());
            BigDecimal unit_to = UnitRate(to);
            // A target whose unit rate is zero or unreadable shows "0" rather than dividing by
            // zero.
            to.put("calc_result", unit_to.signum() == 0 ? "0" : count.multiply(unit_from)
                    .divide(unit_to, 4, RoundingMode.HALF_UP).toPlainString().replace(".", ","));
        }
    }

    /**
     * Rate per single unit, to eight places: rate "45,6789" with nominal 10 gives 4.56789000. A
     * missing or unparsable value returns zero, which Calculate treats as no rate.
     */
    static BigDecimal UnitRate(Map<String, Object> map) {
        try {
            return new BigDecimal(map.get("rate").toString().replace(",", "."))
                    .divide(new BigDecimal(map.get("nominal").toString()), 8, RoundingMode.HALF_UP);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Base query over the reference joined to the rates of the chosen bank, ending in a space so
     * callers can append a join, a where clause or an order. rates_only drops currencies without a
     * rate; otherwise their rate columns are null.
     */
    static String sqlQuery(String lang, Context context, boolean rates_only) {
        // The bank setting picks which bank_id values the join accepts, and any unknown value
        // falls back to russian_cb.
        String bank = PreferenceManager.getDefaultSharedPreferences(context).getString("app_bank", "russian_cb");
        String banks;
        switch (bank) {
            case "european_cb": banks = "'european_cb'"; break;
            case "russian_european_cb": banks = "'russian_cb','european_cb'"; break;
            case "belorussian_nb": banks = "'belorussian_nb'"; break;
            case "ukrainian_nb": banks = "'ukrainian_nb'"; break;
            default: banks = "'russian_cb'";
        }
        // The bank filter sits in the join condition. With the left join, reference rows of other
        // banks still appear with null rate columns, while the inner join drops them. Russian
        // names are used only when lang is RU, in any case.
        return "select RC.GUID as GUID, RC.bank_id as bank_id, RC.num_code as num_code, RC.char_code as char_code, "
                + "RC.nominal as nominal, RC." + ("RU".equalsIgnoreCase(lang) ? "name" : "eng_name") + " as name, "
                + "DC.date as date, DC.real_date as real_date, DC.currency as currency, DC.daily_dynamic as daily_dynamic "
                + "from ref_currency as RC " + (rates_only ? "inner" : "left") + " join date_currency as DC on DC.GUID=RC.GUID "
                + "and RC.bank_id in (" + banks + ") ";
    }

    /**
     * Turns sqlQuery rows into the maps the list adapters, spinners and widget lists bind. With
     * check_marks the favorite, history and alarm marks are read from their tables.
     */
    static ArrayList<Map<String, Object>> GetArrayForAdapter(Cursor cursor, Context context, boolean check_marks) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Decimal places used by the rounding helpers, four unless set otherwise.
        int decimal = Integer.parseInt(prefs.getString("number_of_decimal", "4"));
        // Bank icons appear for the combined bank setting or when always_show_bank_icon is on.
        boolean bank_icon = prefs.getString("app_bank", "russian_cb").equals("russian_european_cb") || prefs.getBoolean("always_show_bank_icon", false);
        boolean invert = prefs.getBoolean("invert_dynamic_color", false);
        DatabaseAdapter dba = new DatabaseAdapter(context);
        ArrayList<Map<String, Object>> data = new ArrayList<>();
        while (cursor.moveToNext()) {
            Map<String, Object> m = new HashMap<>();
            String guid = cursor.getString(cursor.getColumnIndex("GUID"));
            String char_code = cursor.getString(cursor.getColumnIndex("char_code"));
            String nominal = cursor.getString(cursor.getColumnIndex("nominal"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String rate = cursor.getString(cursor.getColumnIndex("currency"));
            String dynamic = cursor.getString(cursor.getColumnIndex("daily_dynamic"));
            String bank_id = cursor.getString(cursor.getColumnIndex("bank_id"));
            // A missing rate becomes "0" and a missing change "0,0000", so rounding and the sign
            // checks below always get a string.
            rate = rate == null ? "0" : rate;
            dynamic = dynamic == null ? "0,0000" : dynamic;
            m.put("GUID", guid);
            // String.valueOf turns a null column into the text "null" rather than null.
            m.put("bank_id", String.valueOf(bank_id));
            m.put("num_code", String.valueOf(cursor.getString(cursor.getColumnIndex("num_code"))));
            m.put("char_code", char_code);
            m.put("nominal", nominal);
            m.put("name", String.valueOf(name));
            m.put("name_shown_currency", nominal + " " + char_code);
            m.put("name_shown_ref", String.valueOf(name));
            m.put("info", nominal + " " + char_code + ", " + guid);
            m.put("date", String.valueOf(cursor.getString(cursor.getColumnIndex("date"))));
            String real_date = cursor.getString(cursor.getColumnIndex("real_date"));
            m.put("real_date", real_date == null ? "0" : real_date);
            m.put("rate", rate);
            // The raw strings are shown when rounding cannot parse them.
            String shown_rate = rate, shown_dynamic = dynamic;
            try {
                shown_rate = SettingsHelper.roundCurrencyRateIfNeeded(decimal, guid, rate);
                shown_dynamic = SettingsHelper.roundDailyDynamicIfNeeded(decimal, guid, dynamic);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            m.put("currency", shown_rate);
            m.put("daily_dynamic", shown_dynamic);
            int arrow = R.drawable.arrow_blank;
            // A minus gives a red arrow and a plus a green one. invert_dynamic_color swaps the
            // colours for every currency but R00001, and a change with neither sign gets the blank
            // arrow.
            if (shown_dynamic.contains("-")) arrow = invert && !guid.equals("R00001") ? R.drawable.arrow_green_down : R.drawable.arrow_red;
            else if (shown_dynamic.contains("+")) arrow = invert && !guid.equals("R00001") ? R.drawable.arrow_red_up : R.drawable.arrow_green;
            m.put("image_dd", arrow);
            m.put("image", GetFlag(char_code, context));
            m.put("image_cb", bank_icon ? GetBankIcon(context, bank_id) : null);
            String symbol = "";
            try {
                // Currency.getInstance throws for codes that are not ISO 4217, which leaves the
                // symbol empty.
                symbol = Currency.getInstance(char_code).getSymbol();
            } catch (Exception e) {
                // not an ISO code (oil, bitcoin, basket)
            }
            m.put("symbol", symbol);
            // Three lookups per row. Without check_marks the && short-circuits, so no query runs
            // and all three marks are false.
            m.put("image_favorite", check_marks && Exists(dba, "favorite_currency", guid));
            m.put("image_diagram", check_marks && Exists(dba, "dynamic_currency", guid));
            m.put("image_alarm", check_marks && Exists(dba, "alarm_currency", guid));
            data.add(m);
        }
        return data;
    }

    static boolean Exists(DatabaseAdapter dba, String table, String guid) {
        return Exists(dba, table, "GUID", guid);
    }

    /**
     * True when at least one row has column equal to value. The value is bound as a parameter,
     * while table and column go into the SQL text.
     */
    static boolean Exists(DatabaseAdapter dba, String table, String column, String value) {
        dba.openRead();
        Cursor c = dba.query(table, new String[]{column}, column + "=?", new String[]{value}, null, null, null);
        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }

    /**
     * A single placeholder row holding every key the list binders read.
     */
    static ArrayList<Map<String, Object>> addEmptyItemToList(String title, String subtitle) {
        Map<String, Object> m = new HashMap<>();
        m.put("GUID", "");
        m.put("bank_id", "");
        m.put("num_code", "");
        m.put("char_code", "");
        m.put("nominal", "");
        m.put("symbol", "");
        m.put("name", subtitle);
        m.put("name_shown_currency", title);
        m.put("name_shown_ref", title);
        m.put("info", subtitle);
        m.put("date", "");
        m.put("real_date", "");
        // Rate "0" and change "0,0000" equal the defaults for rows without a rate, so the
        // placeholder binds like an unrated currency.
        m.put("rate", "0");
        m.put("currency", "");
        m.put("daily_dynamic", "0,0000");
        m.put("image_dd", R.drawable.arrow_blank);
        m.put("image", R.drawable.ic_launcher);
        m.put("image_favorite", false);
        m.put("image_diagram", false);
        m.put("image_alarm", false);
        ArrayList<Map<String, Object>> data = new ArrayList<>();
        data.add(m);
        return data;
    }

    /**
     * Flag of a currency: drawable flag_<code>; OIL follows the oil_icon setting. 0 when none.
     */
    static int GetFlag(String char_code, Context context) {
        // Rows from a left join may carry no code, and they get no flag.
        if (char_code == null) return 0;
        if (char_code.equals("OIL"))
            return PreferenceManager.getDefaultSharedPreferences(context).getString("oil_icon", "0").equals("0") ? R.mipmap.oil : R.drawable.ic_oil;
        // Lower-cased with Locale.ROOT, so USD looks up flag_usd under any device locale.
        // getIdentifier returns 0 when no such drawable exists.
        return context.getResources().getIdentifier("flag_" + char_code.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
    }

    static int GetBankIcon(Context context, String bank_id) {
        if (bank_id == null) return 0;
        // Looks up drawable bank_<bank_id>, giving 0 when it is absent.
        return context.getResources().getIdentifier("bank_" + bank_id, "drawable", context.getPackageName());
    }

    /**
     * Fills a spinner with the currencies that have rates. With keep_selection the previously
     * selected currency stays selected.
     */
    static void RefreshSpinner(Activity activity, Spinner spinner, boolean keep_selection) {
        // The GUID of the current selection is read before the adapter is replaced.
        Object selected = keep_selection && spinner.getSelectedItem() != null ? ((Map) spinner.getSelectedItem()).get("GUID") : null;
        String lang = PreferenceManager.getDefaultSharedPreferences(activity).getString("app_language", "default");
        if (lang.equals("default")) lang = CurrencyApplication.default_lang;
        DatabaseAdapter dba = new DatabaseAdapter(activity);
        dba.openRead();
        dba.BeginTransaction();
        // The same rates-only query in rate order as the rates list, built without the favorite,
        // history and alarm lookups.
        Cursor cursor = dba.RawQuery(sqlQuery(lang, activity, true) + "order by DC.sort_order", null);
        ArrayList<Map<String, Object>> data = GetArrayForAdapter(cursor, activity, false);
        cursor.close();
        dba.SetTransactionSuccessful();
        dba.EndTransaction();
        SimpleAdapter adapter = new SimpleAdapter(activity, data, R.layout.list_item_select_dialog,
                new String[]{"char_code", "name", "image", "image_cb"}, new int[]{R.id.textListView1, R.id.textListView2, R.id.Image1, R.id.imageView1});
        adapter.setDropDownViewResource(R.layout.list_item_select_dialog);
        spinner.setAdapter(adapter);
        // Selects the row whose GUID matches the saved one. With no match, or keep_selection
        // false, the spinner keeps the selection it gets from the new adapter.
        for (int i = 0; i < data.size(); i++) if (data.get(i).get("GUID").equals(selected)) spinner.setSelection(i);
    }

    /**
     * Writes the stored rate of Guid into a widget's views: the rate in textView2 and the date in
     * textView3. show_arrow puts the daily change arrow on FrameLayout2, show_dynamic adds the
     * change to the date, dynamic_in_values writes it to textView1 instead, and paint_rate colours
     * the rate by the change.
     */
    static void ShowAvailableRate(String Guid, RemoteViews views, DatabaseAdapter db, boolean show_arrow, boolean show_dynamic, boolean dynamic_in_values, boolean paint_rate, Context context) {
        // Only the first row for the GUID is used. With none, the views are left as they were.
        Cursor c = db.query("date_currency", null, "GUID=?", new String[]{Guid}, null, null, null);
        if (c.moveToFirst()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int decimal = Integer.parseInt(prefs.getString("number_of_decimal", "4"));
            // Inverted colours apply to every currency except R00001.
            boolean invert = prefs.getBoolean("invert_dynamic_color", false) && !Guid.equals("R00001");
            String real_date = c.getString(c.getColumnIndex("real_date"));
            views.setTextViewText(R.id.textView2, SettingsHelper.roundCurrencyRateIfNeeded(decimal, Guid, c.getString(c.getColumnIndex("currency"))));
            views.setTextViewText(R.id.textView3, real_date);
            if (show_dynamic) {
                try {
                    String dynamic = SettingsHelper.roundDailyDynamicIfNeeded(decimal, Guid, c.getString(c.getColumnIndex("daily_dynamic")));
                    boolean up = dynamic.contains("+"), down = dynamic.contains("-");
                    if (dynamic_in_values) views.setTextViewText(R.id.textView1, dynamic);
                    else views.setTextViewText(R.id.textView3, real_date + " (" + dynamic + ")");
                    if (show_arrow) views.setInt(R.id.FrameLayout2, "setBackgroundResource", up ? (invert ? R.drawable.arrow_red_up : R.drawable.arrow_green)
                            : down ? (invert ? R.drawable.arrow_green_down : R.drawable.arrow_red) : R.drawable.arrow_blank);
                    // Green for a rise and red for a fall, swapped by invert: up != invert is true
                    // for a rise without inversion or a fall with it.
                    if (paint_rate && (up || down)) views.setInt(R.id.textView2, "setTextColor", up != invert ? 0xff00ff00 : 0xffff0000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
    }

    /**
     * True when favorite_currency has any row. Without app_context it cannot query and reports
     * false.
     */
    static boolean isFavoritePresent() {
        if (app_context == null) return false;
        DatabaseAdapter dba = new DatabaseAdapter(app_context);
        dba.openRead();
        Cursor c = dba.query("favorite_currency", null, null, null, null, null, null);
        boolean present = c.moveToFirst();
        c.close();
        return present;
    }

    /**
     * Reloads the lists of an open main screen after a change made elsewhere.
     */
    static void RefreshActivitys(Context context) {
        // 5 makes an open main screen reload whichever list it shows.
        updateObserver.UpdateLists(5);
    }

    static void RefreshWidgets(Context context) {
        // Each widget class redraws its own placed instances.
        CurrencyWidget.RefreshWidgets(context);
        CurrencyWidget1x1.RefreshWidgets(context);
        CurrencyWidget2x1.RefreshWidgets(context);
        CurrencyWidget4x1.RefreshWidgets(context);
        CurrencyWidget4x2Diagram.RefreshWidgets(context);
        CurrencyWidget4x2FavList.RefreshWidgets(context);
    }

    /**
     * Downloads the rates now: AutoUpdateReciver reports the result by toast and redraws the
     * widgets; the list reloads when the result is stored.
     */
    static void UpdateCurrency() {
        // An explicit broadcast to AutoUpdateReciver through app_context, so onCreate must have
        // run first.
        Intent intent = new Intent(app_context, AutoUpdateReciver.class);
        intent.setAction(CurrencyApplication.intent_action_prefix + ".update");
        app_context.sendBroadcast(intent);
    }

    static void ActionOnService(String do_what, Context context) {
        Intent intent = new Intent(context, CurrencyService.class);
        intent.putExtra("do_what", do_what);
        // From Android 8.0 a service started in the background must be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    static void StartHelpActivity(String page, Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra("page", page);
        // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start one.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static PendingIntent AlarmIntent(Context context) {
        Intent intent = new Intent(context, AutoUpdateReciver.class);
        intent.setAction(CurrencyApplication.auto_update_intent_action);
        // Request code, component and action never change, so every caller gets a matching
        // PendingIntent. A new set therefore replaces the pending alarm, and cancel removes it
        // whether it is regular or a retry.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Arms the auto-update alarm for the next moment after now that lies a whole number of
     * auto_update_period steps from the time of day of time.
     */
    static void SetAlarm(long time, Context context) {
        long period = AutoUpdatePeriod(context);
        Calendar calendar = Calendar.getInstance();
        // A saved time of 0 anchors the schedule at the current time of day.
        calendar.setTimeInMillis(time == 0 ? System.currentTimeMillis() : time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY), minute = calendar.get(Calendar.MINUTE);
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds are zeroed, while milliseconds keep the current value.
        calendar.set(Calendar.SECOND, 0);
        // E.g. anchor 08:30, period 6 h, now 15:00: 08:30 − 6 h is not after now, so the second
        // loop steps 08:30 → 14:30 → 20:30. At 01:00 the first loop steps back to 02:30, which is
        // already after now.
        long next = calendar.getTimeInMillis();
        long now = System.currentTimeMillis();
        while (next - period > now) next -= period;
        while (next <= now) next += period;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, next, AlarmIntent(context));
    }

    /**
     * The auto_update_period setting in milliseconds, or the default when it does not parse.
     */
    static long AutoUpdatePeriod(Context context) {
        try {
            // The setting is a period in milliseconds, and the fallback 86400000 is one day.
            return Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).getString("auto_update_period", "86400000"));
        } catch (NumberFormatException e) {
            return CurrencyApplication.default_auto_update_period;
        }
    }

    static void CancelAlarm(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(AlarmIntent(context));
    }

    /**
     * Replaces the regular alarm by a retry after auto_update_repeat_period and counts the retry
     * off: counter is the number of retries still left.
     */
    static void SetAlarmRepeat(int counter, Context context) {
        // Commit writes synchronously, so the next run sees the lowered count and retry flag, e.g.
        // counter 3 stores 2. Sharing AlarmIntent, the retry replaces the regular alarm.
        context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE).edit()
                .putInt("autoupdate_repeats", counter - 1).putBoolean("is_autoupdate_repeats", true).commit();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + CurrencyApplication.auto_update_repeat_period, AlarmIntent(context));
    }

    /**
     * Ends the retries: the regular alarm comes back in place of the retry alarm and work.
     */
    static void CancelAlarmRepeatSetAlarm(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When the job scheduler is used, the pending retry work is cancelled too.
        if (prefs.getBoolean("use_job_scheduler", false)) CurrencyApplication.CancelRepeatWork();
        // SetAlarm reuses the same PendingIntent, so the retry alarm is replaced by the regular
        // one.
        SetAlarm(prefs.getLong("auto_update_time", 0), context);
    }

    /**
     * Refills the retry counter from the autoupdate_repeats_count setting.
     */
    static void WriteAlarmRepeatCount(Context context) {
        int count;
        try {
            // A setting that is not a number gives zero retries.
            count = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("autoupdate_repeats_count", "0"));
        } catch (NumberFormatException e) {
            count = 0;
        }
        // Clearing is_autoupdate_repeats means the retry sequence is over, so onCreate rearms the
        // regular alarm on its next run.
        context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE).edit()
                .putInt("autoupdate_repeats", count).putBoolean("is_autoupdate_repeats", false).commit();
    }
}
