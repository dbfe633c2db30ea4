/*
 * Robolectric tests of the rate history screen, the history download and the chart in the main
 * list's details dialog. Tests write rows straight into dynamic_currency keyed by day, open the
 * screen with the intent a list row or a widget sends, and check which rows it lists. Downloads go
 * through UpdateRatesDiagramReciver against the feed server of the rule; each ends with a toast,
 * so tests wait for a change in the toast count and then read what was stored.
 */
package ru.telroria.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Rate dynamics screen, history download against the feed stand-in, details chart. */
@RunWith(RobolectricTestRunner.class)
public class RatesDiagramTest {
    @Rule
    public FeedRule feeds = new FeedRule("rates.csv");

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Start of the day offset days from now, the date key shared by store and stored, so rows
     * written and read in one test match.
     */
    private static long day(int offset) {
        return DateAdapter.GetBeginningOfTheDate(DateAdapter.GetDate(System.currentTimeMillis(), offset));
    }

    /**
     * Inserts a history row directly, without a download.
     */
    private void store(String guid, int offset, String rate) {
        ContentValues cv = new ContentValues();
        cv.put("GUID", guid);
        cv.put("date", day(offset));
        cv.put("currency", rate);
        new DatabaseAdapter(ctx).openWtite().insert("dynamic_currency", null, cv);
    }

    /** The stored history rate of guid offset days from today, or null. */
    private String stored(String guid, int offset) {
        Cursor c = new DatabaseAdapter(ctx).openRead().query("dynamic_currency", new String[]{"currency"},
                "GUID=? and date=?", new String[]{guid, String.valueOf(day(offset))}, null, null, null);
        // null when no row exists for that currency and day.
        String r = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return r;
    }

    /** Opens the screen as a list row does. */
    private ActivityController<RatesDiagramActivity> open(String guid, String charCode) {
        // Built with the action a list row uses, not the class, so the intent filter is checked as
        // well.
        Intent intent = new Intent("ru.telroria.currency.rate.dynamics.diagram").putExtra("GUID", guid)
                .putExtra("name", "Test").putExtra("char_code", charCode).putExtra("nominal", "1").putExtra("open_from_widget", false);
        assertEquals(RatesDiagramActivity.class.getName(), ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(RatesDiagramActivity.class, intent).setup();
    }

    private static RecyclerView.Adapter<?> history(RatesDiagramActivity a) {
        return ((RecyclerView) a.findViewById(R.id.listView1)).getAdapter();
    }

    private void waitForToast(int before) throws InterruptedException {
        // Waits until a new toast appears, then requires the success text; a failed download ends
        // in a different toast text.
        SeedRates.idleUntil(() -> ShadowToast.shownToastCount() != before);
        assertEquals(ctx.getString(R.string.toast_currency_rates_get_succesfull), ShadowToast.getTextOfLatestToast());
    }

    /** Sends the history download as the diagram widget does and waits for its result toast. */
    private void download(String bank, String guid, String charCode) throws InterruptedException {
        int before = ShadowToast.shownToastCount();
        send(bank, guid, charCode);
        waitForToast(before);
    }

    private void send(String bank, String guid, String charCode) {
        // The broadcast names the receiver class explicitly and asks for 30 days back.
        ctx.sendBroadcast(new Intent("ru.telroria.currency.update.rate.dynamics.diagram").setClass(ctx, UpdateRatesDiagramReciver.class)
                .putExtra("bank_id", bank).putExtra("GUID", guid).putExtra("char_code", charCode)
                .putExtra("nominal", "1").putExtra("day_count", "-30"));
    }

    @Test
    public void screenShowsStoredHistoryOfThePickedPeriod() {
        store("T00001", -3, "10,5000");
        // Rows at 3 and 45 days back: the default period lists only the first, and the 3 month
        // period picked below lists both.
        store("T00001", -45, "9,2500");
        RatesDiagramActivity activity = open("T00001", "USD").get();
        // The title joins nominal and name, "1" and "Test".
        assertEquals("1 Test", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RatesHistoryRecyclerViewAdapter rows = (RatesHistoryRecyclerViewAdapter) history(activity);
        assertEquals(1, rows.getItemCount());
        assertEquals(DateAdapter.GetDateInFormat(day(-3), "dd.MM.yyyy"), rows.getSectionTitle(0));

        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(RatesDiagramActivity.MENU_PERIOD);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        SelectDiagramPeriodActivity picker = Robolectric.buildActivity(SelectDiagramPeriodActivity.class, pick.intent).setup().get();
        ListView periods = picker.findViewById(R.id.listView1);
        periods.performItemClick(null, 2, 2); // 3 months
        shadow.receiveResult(pick.intent, shadowOf(picker).getResultCode(), null);
        assertEquals(2, history(activity).getItemCount());
    }

    @Test
    public void deletesOlderThenAllHistory() {
        store("T00002", -3, "10,5000");
        store("T00002", -45, "9,2500");
        RatesDiagramActivity activity = open("T00002", "USD").get();
        // MENU_DELETE removes the rows older than the period, the 45 day row, and keeps the 3 day
        // one; MENU_DELETE_ALL then removes the rest.
        shadowOf(activity).clickMenuItem(RatesDiagramActivity.MENU_DELETE);
        assertNull(stored("T00002", -45));
        assertEquals(1, history(activity).getItemCount());
        shadowOf(activity).clickMenuItem(RatesDiagramActivity.MENU_DELETE_ALL);
        assertNull(stored("T00002", -3));
        assertEquals(0, history(activity).getItemCount());
    }

    @Test
    public void widgetOpensItsCurrency() {
        store("T00003", -1, "12,0000");
        // Widget settings are keyed with the widget id as suffix, here 7, matching the extra
        // below.
        ctx.getSharedPreferences("widget_pref", Context.MODE_PRIVATE).edit().putString("GUID7", "T00003")
                .putString("name7", "Widget").putString("char_code7", "EUR").putString("period_value7", "-7").commit();
        Intent intent = new Intent(ctx, RatesDiagramActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        RatesDiagramActivity activity = Robolectric.buildActivity(RatesDiagramActivity.class, intent).setup().get();
        assertEquals("1 Widget", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The widget's period of 7 days back takes in the row stored 1 day back.
        assertEquals(1, history(activity).getItemCount());
    }

    @Test
    public void russianBankDownloadFromTheScreen() throws Exception {
        ActivityController<RatesDiagramActivity> screen = open("R01235", "USD");
        int before = ShadowToast.shownToastCount();
        shadowOf(screen.get()).clickMenuItem(RatesDiagramActivity.MENU_DOWNLOAD);
        waitForToast(before);
        // The feed serves rates for yesterday and today, stored as 91,2000 and 92,0000.
        assertEquals("91,2000", stored("R01235", -1));
        assertEquals("92,0000", stored("R01235", 0));
        assertEquals(2, history(screen.get()).getItemCount());
        // Shuts the screen down after the download.
        screen.pause().stop().destroy();
    }

    @Test
    public void downloadKeepsItsCurrencyWhenAnotherIsAskedMeanwhile() throws Exception {
        // Sent without waiting, so the USD request below arrives while the EUR download runs; the
        // EUR one is stored and nothing is stored for USD.
        send("russian_cb", "R01239", "EUR");
        download("russian_cb", "R01235", "USD");
        assertEquals("98,5000", stored("R01239", -1));
        assertNull(stored("R01235", -1));
    }

    @Test
    public void currencyBasketDownload() throws Exception {
        download("russian_cb", "R00000", "BCB");
        // 50,16 + 44,325 = 94,485, stored with four decimals.
        assertEquals("94,4850", stored("R00000", -1)); // 91.20 * 0.55 + 98.50 * 0.45
    }

    @Test
    public void basketIsNotStoredWithoutItsEuroSeries() throws Exception {
        // A CSV with only a USD line, so the feed has no euro series for the basket.
        File usdOnly = File.createTempFile("usd", ".csv");
        usdOnly.deleteOnExit();
        Files.write(usdOnly.toPath(), List.of("cbr,-1,USD,1,91.2000"));
        // Replaces the data the server serves from here on.
        feeds.server.load(usdOnly);
        int before = ShadowToast.shownToastCount();
        send("russian_cb", "R00000", "BCB");
        SeedRates.idleUntil(() -> ShadowToast.shownToastCount() != before);
        // Without the euro series the download ends with the empty response toast and stores no
        // basket rate.
        assertEquals(ctx.getString(R.string.toast_response_from_server_empty), ShadowToast.getTextOfLatestToast());
        assertNull(stored("R00000", -1));
    }

    @Test
    public void belarusianBankDownload() throws Exception {
        download("belorussian_nb", "431USD", "USD");
        // The Belarusian rate in the served data is dated 2 days back.
        assertEquals("3,2900", stored("431USD", -2));
    }

    @Test
    public void europeanBankDownloadRescalesTheNominal() throws Exception {
        download("european_cb", "JPY", "JPY");
        // 103 / 160 = 0,64375, times 100 yen gives 64,3750.
        assertEquals("64,3750", stored("JPY", -1)); // 103 / 160 per 100 yen
    }

    @Test
    public void oilDownload() throws Exception {
        download("russian_cb", "R00001", "OIL");
        // The oil price is stored as it arrives, without padding to four decimals.
        assertEquals("77,9", stored("R00001", -1));
    }

    @Test
    public void detailsDialogShowsTheChartOfStoredHistory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.listView1);
        // Idles so the list is filled before its first row is read.
        ShadowLooper.idleMainLooper();
        CurrencyRecyclerViewAdapter adapter = (CurrencyRecyclerViewAdapter) list.getAdapter();
        // Stores a history row 20 days back for the first listed currency, so the chart has data.
        store(adapter.data.get(0).get("GUID").toString(), -20, "90,0000");
        // Tapping the flag of the first row opens the details dialog, which must hold the chart
        // view.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.flag).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.diagramInDetail));
    }
}
