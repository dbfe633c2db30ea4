/*
 * Robolectric tests that place each home-screen widget through its configuration screen and check
 * the text, colours, chart and tap intents of the drawn view. Before each test, seed empties four
 * tables and inserts two currencies, R01235 (USD) and R01239 (EUR), with today's rates, both as
 * favourites in that order. It also adds ten daily history values for R01235. configure binds a
 * fresh id and runs the settings activity, optionally through an edit step. It then presses the
 * check button and returns the view that ShadowAppWidgetManager built from the provider's
 * RemoteViews. JUnit makes a new instance for every test, so lastId restarts at 0 and the first
 * configured widget gets id 1.
 */
package ru.telroria.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Rule
    public FeedRule feeds = new FeedRule("rates.csv");

    /**
     * Application context, set in seed and shared by every helper.
     */
    Context ctx;
    /**
     * Last widget id handed out; configure's short form pre-increments it.
     */
    int lastId;
    /**
     * Shadow of the app's AppWidgetManager, used to bind ids and read back each widget's drawn
     * view.
     */
    ShadowAppWidgetManager widgets;

    @Before
    public void seed() {
        ctx = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        String today = DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy");
        DatabaseAdapter dba = new DatabaseAdapter(ctx).openWtite();
        // DatabaseAdapter's static helper keeps one database for the whole test run.
        for (String table : new String[]{"ref_currency", "date_currency", "favorite_currency", "dynamic_currency"}) dba.delete(table, null, null);
        // Columns per row: GUID, num_code, char_code, Russian name, English name, rate, daily
        // dynamic; row index + 1 becomes the sort_order.
        Object[][] rows = {{"R01235", "840", "USD", "Доллар США", "US Dollar", "90,1234", "+0,5000"},
                {"R01239", "978", "EUR", "Евро", "Euro", "98,7654", "-0,2500"}};
        for (int i = 0; i < rows.length; i++) {
            ContentValues ref = new ContentValues();
            ref.put("GUID", (String) rows[i][0]);
            ref.put("bank_id", "russian_cb");
            ref.put("num_code", (String) rows[i][1]);
            ref.put("char_code", (String) rows[i][2]);
            ref.put("nominal", 1);
            ref.put("name", (String) rows[i][3]);
            ref.put("eng_name", (String) rows[i][4]);
            dba.insert("ref_currency", null, ref);
            ContentValues rate = new ContentValues();
            rate.put("GUID", (String) rows[i][0]);
            rate.put("date", today);
            rate.put("real_date", today);
            rate.put("currency", (String) rows[i][5]);
            rate.put("daily_dynamic", (String) rows[i][6]);
            rate.put("sort_order", i + 1);
            dba.insert("date_currency", null, rate);
            ContentValues fav = new ContentValues();
            fav.put("GUID", (String) rows[i][0]);
            fav.put("sort_order", i + 1);
            dba.insert("favorite_currency", null, fav);
        }
        // Day d back gets the value 85 + d plus ",5": today is "85,5" and nine days back "94,5",
        // each dated at the beginning of its day.
        for (int day = 0; day < 10; day++) {
            ContentValues dyn = new ContentValues();
            dyn.put("GUID", "R01235");
            dyn.put("date", DateAdapter.GetBeginningOfTheDate(DateAdapter.GetDate(System.currentTimeMillis(), -day)));
            dyn.put("currency", (85 + day) + ",5");
            dba.insert("dynamic_currency", null, dyn);
        }
    }

    /**
     * The host binds the id (ShadowAppWidgetManager.createWidget would call onUpdate with a bare
     * ContextImpl, where a device passes a ContextWrapper), the configuration screen runs to its
     * check button after edit, and the drawn view is returned.
     */
    View configure(Class<? extends AppWidgetProvider> provider, Class<? extends Activity> settings) {
        // The pre-increment makes the first call in a test use id 1, the next 2, and so on.
        return configure(provider, settings, ++lastId, screen -> { });
    }

    View configure(Class<? extends AppWidgetProvider> provider, Class<? extends Activity> settings, int id, Consumer<Activity> edit) {
        widgets.bindAppWidgetId(id, new ComponentName(ctx, provider));
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The configure intent carries the id, so the settings activity knows which widget it is
        // set up for.
        Activity screen = Robolectric.buildActivity(settings, intent).setup().get();
        edit.accept(screen);
        // fabBtn is the check button; the screen must answer RESULT_OK and finish before the
        // widget's view is read.
        screen.findViewById(R.id.fabBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // getViewFor returns the view built from the RemoteViews last pushed for this id.
        return widgets.getViewFor(id);
    }

    /**
     * Throws a ClassCastException when the view with that id is not a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachWidgetIsConfiguredAndDrawn() {
        // A picked background colour outlives the transparency reset that follows it.
        Consumer<Activity> redOverTransparency = screen -> {
            ((SeekBar) screen.findViewById(R.id.seekBar1)).setProgress(40);
            // After the transparency seek bar is moved to 40, button1 opens the colour dialog and
            // the swatch at index 5 of its first custom child is picked.
            screen.findViewById(R.id.button1).performClick();
            ViewGroup swatches = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
            swatches.getChildAt(5).performClick();
        };
        // Ids in this test: 1 main, 2 1x1, 3 2x1 (no edit), 4 4x1, 5 favourite list, 6 diagram;
        // the colour loop below checks exactly the edited ones.
        View main = configure(CurrencyWidget.class, WidgetSettingsActivity.class, ++lastId, redOverTransparency);
        assertEquals("90,1234", text(main, R.id.textView2));
        assertEquals("90,1234", text(configure(CurrencyWidget1x1.class, Widget1x1SettingsActivity.class, ++lastId, redOverTransparency), R.id.textView2));
        assertEquals("90,1234", text(configure(CurrencyWidget2x1.class, Widget2x1SettingsActivity.class), R.id.textView2));
        View w4x1 = configure(CurrencyWidget4x1.class, Widget4x1SettingsActivity.class, ++lastId, redOverTransparency);
        // startsWith, because the 4x1 widget shows more text after the rate.
        assertTrue(text(w4x1, R.id.textView2).startsWith("90,1234"));
        View fav = configure(CurrencyWidget4x2FavList.class, Widget4x2FavListSettingsActivity.class, ++lastId, redOverTransparency);
        assertEquals(View.VISIBLE, fav.findViewById(R.id.listView1).getVisibility());
        for (int id : new int[]{1, 2, 4, 5})
            assertEquals(Color.RED, ctx.getSharedPreferences("widget_pref", Context.MODE_PRIVATE).getInt("background_color" + id, 0));
        View diagram = configure(CurrencyWidget4x2Diagram.class, Widget4x2DiagramSettingsActivity.class);
        // NATIVE graphics mode makes the chart a real rendered bitmap, so its pixels can be
        // counted.
        Bitmap chart = ((BitmapDrawable) ((ImageView) diagram.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
        int line = 0; // the history is drawn in the default yellow line colour
        // The mask drops alpha before comparing with pure yellow; more than 20 such pixels counts
        // as a drawn line.
        for (int x = 0; x < chart.getWidth(); x++) for (int y = 0; y < chart.getHeight(); y++) if ((chart.getPixel(x, y) & 0xFFFFFF) == 0xFFFF00) line++;
        assertTrue(line > 20);

        // An update writes new rates and redraws every placed widget.
        ContentValues rate = new ContentValues();
        rate.put("currency", "91,0000");
        // Changes only the R01235 rate; after RefreshWidgets both widget 1 and the unedited 2x1
        // widget 3 must show 91,0000.
        new DatabaseAdapter(ctx).openWtite().update("date_currency", rate, "GUID=?", new String[]{"R01235"});
        MainActivity.RefreshWidgets(ctx);
        assertEquals("91,0000", text(widgets.getViewFor(1), R.id.textView2));
        assertEquals("91,0000", text(widgets.getViewFor(3), R.id.textView2));
    }

    @Test
    @Config(qualifiers = "uk-rUA")
    public void diagramKeepsTheFractionsWhereTheLanguageWritesADecimalComma() {
        // Clearing the cached language makes the diagram read the uk-rUA locale of this test.
        MainActivity.lang = null; // resolved afresh, as in a new process
        XYPlot plot = new XYPlot(ctx, "");
        RatesDiagramAdapter.GetDynamicRateDiagramXY(plot, null, "R01235", "US Dollar", "USD", 0, 255, Color.BLACK,
                12, 12, Color.WHITE, Color.YELLOW, Color.GREEN, false, ctx);
        // The first point is the oldest history value, nine days back, "94,5"; reading 94.5 shows
        // the decimal comma was parsed without losing ",5".
        assertEquals(94.5, plot.getSeriesSet().iterator().next().getY(0).doubleValue(), 0.001);
    }

    @Test
    public void lastStoredRateShownWhenTodaysIsMissingAndAlwaysShowRateIsOn() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("always_show_rate", true).commit();
        ContentValues older = new ContentValues();
        older.put("date", "01.04.2013");
        older.put("real_date", "01.04.2013");
        // No where clause, so every date_currency row is moved back to 01.04.2013 and no rate for
        // today remains.
        new DatabaseAdapter(ctx).openWtite().update("date_currency", older, null, null);
        View main = configure(CurrencyWidget.class, WidgetSettingsActivity.class);
        assertEquals("90,1234", text(main, R.id.textView2));
        assertTrue(text(main, R.id.textView3).startsWith("01.04.2013"));
        // The positive daily dynamic of R01235 (+0,5000) is expected to pick the green arrow
        // background.
        assertEquals(R.drawable.arrow_green, shadowOf(main.findViewById(R.id.FrameLayout2).getBackground()).getCreatedFromResId());
    }

    @Test
    public void widgetTapsReachTheirTargets() {
        View main = configure(CurrencyWidget.class, WidgetSettingsActivity.class);
        // Id 9 is configured twice; the second pass selects spinner position 1, and the tap below
        // must carry R01239.
        configure(CurrencyWidget4x2Diagram.class, Widget4x2DiagramSettingsActivity.class, 9, screen -> { });
        // Picking another currency again: the refresh tap must carry the new one.
        View diagram = configure(CurrencyWidget4x2Diagram.class, Widget4x2DiagramSettingsActivity.class, 9,
                screen -> ((Spinner) screen.findViewById(R.id.spinner1)).setSelection(1));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clearing first makes each getNextStartedActivity below return only what the taps start.
        app.clearNextStartedActivities();

        main.findViewById(R.id.imageView1).performClick();
        Intent open = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The open-app tap carries widget id 1 as its extra.
        assertEquals(1, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        main.findViewById(R.id.textView1).performClick();
        assertEquals(WidgetSettingsActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        diagram.findViewById(R.id.imageView1).performClick();
        assertEquals(RatesDiagramActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // Broadcasts last: they are only recorded, the looper does not run their receivers here.
        main.findViewById(R.id.textView2).performClick();
        // With update_result set to 1, the redrawn widget 1's FrameLayout3 tap sends
        // show_update_description, which the second recorded broadcast checks.
        ctx.getSharedPreferences("currency_pref", Context.MODE_PRIVATE).edit().putInt("update_result", 1).commit();
        MainActivity.RefreshWidgets(ctx);
        widgets.getViewFor(1).findViewById(R.id.FrameLayout3).performClick();
        diagram.findViewById(R.id.textView2).performClick();
        List<Intent> sent = app.getBroadcastIntents();
        // Recorded broadcasts keep the order of the taps: update, update description, diagram
        // refresh.
        assertEquals("ru.telroria.currency.update", sent.get(0).getAction());
        assertEquals(AutoUpdateReciver.class.getName(), sent.get(0).getComponent().getClassName());
        assertEquals("ru.telroria.currency.show_update_description", sent.get(1).getAction());
        assertEquals("ru.telroria.currency.update.rate.dynamics.diagram", sent.get(2).getAction());
        assertEquals("R01239", sent.get(2).getStringExtra("GUID"));
    }

    @Test
    public void updateTapDownloadsTheRatesAndRedrawsTheWidget() throws Exception {
        View main = configure(CurrencyWidget.class, WidgetSettingsActivity.class);
        main.findViewById(R.id.textView2).performClick(); // the broadcast reaches AutoUpdateReciver
        // await idles until update_result is non-zero, then once more so the widget redraw runs;
        // widget 1 then shows the downloaded rate 92,0000.
        SeedRates.await();
        assertEquals("92,0000", text(widgets.getViewFor(1), R.id.textView2));
    }

    @Test
    public void favouritesFactoryGivesOneRowPerFavourite() {
        // Id 7 was never bound; the factory still lists both favourites inserted by seed.
        Intent intent = new Intent(ctx, RemoteViewService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        RemoteViewService service = Robolectric.buildService(RemoteViewService.class, intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        // Index 1 is the second favourite by sort_order, EUR, shown as nominal plus char code ("1
        // EUR").
        RemoteViews row = factory.getViewAt(1);
        // apply inflates the RemoteViews into real views under a throwaway parent, so their text
        // can be read.
        View view = row.apply(ctx, new FrameLayout(ctx));
        assertEquals("1 EUR", text(view, R.id.nameShown));
        assertEquals("98,7654", text(view, R.id.currencyRate));
        assertNotNull(view.findViewById(R.id.flag));
    }
}
