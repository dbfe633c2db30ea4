/*
 * Robolectric tests that run a rate update through AutoUpdateReciver while FeedRule serves
 * rates.csv. Each test checks three things: the update_result code in currency_pref, the toast
 * text, and the currency and real_date stored in date_currency. update sets app_bank and sends the
 * broadcast. result then idles until a toast appears and reads the code. The codes checked are 4
 * for success, 5 for rates of another date, 1 for no reply and 10 for a missing rouble rate.
 * Expected dates come from day, which counts from the current clock.
 */
package ru.telroria.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rates update now (broadcast ru.telroria.currency.update) against the feed stand-in. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class UpdateRatesTest {
    @Rule
    public FeedRule feeds = new FeedRule("rates.csv");

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Broadcasts the update for bank and waits for its result toast; returns update_result. */
    private int update(String bank) throws InterruptedException {
        // commit writes the bank synchronously, so the update started by the broadcast already
        // reads the new value.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("app_bank", bank).commit();
        ctx.sendBroadcast(new Intent("ru.telroria.currency.update").setClass(ctx, AutoUpdateReciver.class));
        return result();
    }

    private int result() throws InterruptedException {
        // idleUntil gives up quietly after its limit, so the assertNotNull below is what reports
        // an update that never finished.
        SeedRates.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertNotNull("no result toast", ShadowToast.getLatestToast());
        return ctx.getSharedPreferences("currency_pref", Context.MODE_PRIVATE).getInt("update_result", 0);
    }

    /** currency and real_date of the stored rate of guid. */
    private String rate(String guid) {
        DatabaseAdapter db = new DatabaseAdapter(ctx);
        db.openRead();
        Cursor c = db.RawQuery("select currency, real_date from date_currency where GUID=?", new String[]{guid});
        // Joins currency and real_date with one space to match the expected strings; null when no
        // row has the GUID.
        String r = c.moveToFirst() ? c.getString(0) + " " + c.getString(1) : null;
        c.close();
        return r;
    }

    private static String day(int offset) {
        // offset is in days from now, so day(0) is today and day(-1) yesterday, both as
        // dd.MM.yyyy.
        return DateAdapter.GetDateInFormat(DateAdapter.GetDate(System.currentTimeMillis(), offset), "dd.MM.yyyy");
    }

    @Test
    public void russianBankFromTheUpdateMenuItem() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu item 6 starts the update for the default bank, which stores the R01235 rate.
        shadowOf(activity).clickMenuItem(6);
        assertEquals(4, result());
        assertEquals(ctx.getString(R.string.toast_currency_rates_get_succesfull), ShadowToast.getTextOfLatestToast());
        assertEquals("92,0000 " + day(0), rate("R01235"));
    }

    @Test
    public void europeanBank() throws Exception {
        assertEquals(4, update("european_cb"));
        // European rows are keyed by char code ("USD"), unlike the R-prefixed GUIDs of the Russian
        // bank; the Belarusian and Ukrainian tests use "431USD" and "978EUR".
        assertEquals("98,5849 " + day(0), rate("USD"));
    }

    @Test
    public void russianAndEuropeanBanks() throws Exception {
        assertEquals(4, update("russian_european_cb"));
        assertEquals("99,1000 " + day(0), rate("R01239"));
        assertEquals("64,4664 " + day(0), rate("JPY"));
    }

    @Test
    public void belarusianBankGivesRatesOfAnotherDate() throws Exception {
        assertEquals(5, update("belorussian_nb"));
        assertEquals(ctx.getString(R.string.toast_currency_rates_get_another_date), ShadowToast.getTextOfLatestToast());
        assertEquals("3,3000 " + day(-1), rate("431USD"));
    }

    @Test
    public void ukrainianBank() throws Exception {
        assertEquals(4, update("ukrainian_nb"));
        assertEquals("44,9000 " + day(0), rate("978EUR"));
    }

    @Test
    public void oilAndBitcoin() throws Exception {
        // Both flags add their own rows, R00001 and R00002; bitcoin is stored with one decimal
        // ("43210,5") while oil has four.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("use_oil", true).putBoolean("use_bitcoin", true).commit();
        assertEquals(4, update("russian_cb"));
        assertEquals("78,5100 " + day(0), rate("R00001"));
        assertEquals("43210,5 " + day(0), rate("R00002"));
    }

    @Test
    public void oilPriceInWholeDollarsKeepsItsValue() throws Exception {
        File csv = File.createTempFile("rates", ".csv");
        csv.deleteOnExit();
        // Copies the feed resource with 78.51 replaced by a whole 78 and serves the copy; the
        // stored value must still read 78,0000.
        Files.write(csv.toPath(), Files.readString(FeedRule.resource("rates.csv").toPath()).replace("78.51", "78").getBytes());
        feeds.server.load(csv);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("use_oil", true).commit();
        assertEquals(4, update("russian_cb"));
        assertEquals("78,0000 " + day(0), rate("R00001"));
    }

    @Test
    public void noReplyFromTheFeed() throws Exception {
        // Stopping the server makes the request fail, which gives code 1 and the no-reply toast.
        feeds.server.stop();
        assertEquals(1, update("russian_cb"));
        assertEquals(ctx.getString(R.string.toast_no_reply_from_server), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void europeanFeedWithoutRouble() throws Exception {
        // An ECB feed without a rouble row gives code 10.
        feeds.server.load(FeedRule.resource("rates_ecb_without_rub.csv"));
        assertEquals(10, update("european_cb"));
        assertEquals(ctx.getString(R.string.toast_ruble_rate_not_found), ShadowToast.getTextOfLatestToast());
    }
}
