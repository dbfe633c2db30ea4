/*
 * Robolectric tests that drive SettingsActivity through its preference screens and check what each
 * action leaves behind: a started activity, a swapped fragment, rows in the app database, or a
 * stored preference. The helpers share the settings field. openSettings, or the first test itself,
 * sets it. shown reads the fragment in R.id.conteiner, and click clicks a preference of that
 * fragment and then drains the main looper, so fragment changes and posted work finish before the
 * assertions. The two import tests register a provider under CurrencyDB.AUTHORITY: the full one,
 * or a subclass that answers only "date" queries.
 */
package ru.telroria.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.telroria.currency.free.CurrencyDB;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by openSettings or directly by a test; shown and click read it, so one of those must run
     * first.
     */
    SettingsActivity settings;

    Fragment shown() {
        return settings.getSupportFragmentManager().findFragmentById(R.id.conteiner);
    }

    /**
     * Fails with a ClassCastException when the shown fragment is not a PreferenceFragmentCompat,
     * and with a NullPointerException when findPreference finds no preference for the key.
     */
    void click(String key) {
        ((PreferenceFragmentCompat) shown()).findPreference(key).performClick();
        // Idling here lets a click that swaps the fragment commit before shown() is read by the
        // caller.
        ShadowLooper.idleMainLooper();
    }

    void openSettings() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Returns the first column of the first row as a string, or null when the query gives no rows;
     * each call opens a read connection and closes its cursor before returning.
     */
    String one(String sql, String... args) {
        DatabaseAdapter dba = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        dba.openRead();
        Cursor c = dba.RawQuery(sql, args);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    @Test
    public void mainActivityOpensSettingsAndBackLeavesASubScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent that item 7 started is handed to buildActivity, so SettingsActivity starts
        // with whatever MainActivity put in it.
        main.OnMenuItem(7);
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals(settings.getString(R.string.action_settings), ((Toolbar) settings.findViewById(R.id.toolbar)).getTitle().toString());
        click("rate_app");
        // The rate_app preference opens the market details URI of the app's own package.
        assertEquals(Uri.parse("market://details?id=ru.telroria.currency"), shadowOf(settings).getNextStartedActivity().getData());

        click("auto_update");
        assertTrue(shown() instanceof SettingsFragmentAutoUpdate);
        assertEquals(settings.getString(R.string.pref_auto_update), settings.getTitle().toString());

        // Back from the auto-update sub-screen must return to the root fragment and restore its
        // title without finishing the activity.
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals(settings.getString(R.string.action_settings), settings.getTitle().toString());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void basketToggleAddsItsRow() {
        openSettings();
        click("use_currency_basket");
        // Enabling the basket preference is expected to insert the GUID R00000 row with char code
        // BCB into ref_currency.
        assertEquals("BCB", one("select char_code from ref_currency where GUID=?", "R00000"));
    }

    @Test
    public void importReadsTheFreeEditionProvider() {
        // Rows inserted through the resolver go into this provider, and the import reads them back
        // from it.
        Robolectric.setupContentProvider(CurrencyDB.class, CurrencyDB.AUTHORITY);
        Context app = RuntimeEnvironment.getApplication();
        ContentValues rate = new ContentValues();
        rate.put("GUID", "R01235");
        rate.put("currency", "90,1234");
        rate.put("date", "30.04.2013");
        rate.put("real_date", "30.04.2013");
        rate.put("daily_dynamic", "+0,1000");
        rate.put("daily_dynamic_date", "30.04.2013");
        rate.put("sort_order", 1);
        app.getContentResolver().insert(Uri.parse("content://" + CurrencyDB.AUTHORITY + "/date"), rate);
        ContentValues favorite = new ContentValues();
        favorite.put("GUID", "R01235");
        favorite.put("sort_order", 1);
        app.getContentResolver().insert(Uri.parse("content://" + CurrencyDB.AUTHORITY + "/favorites"), favorite);

        openSettings();
        click("pref_import_data");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("90,1234", one("select currency from date_currency where GUID=?", "R01235"));
        assertEquals("1", one("select sort_order from favorite_currency where GUID=?", "R01235"));
    }

    /** A free edition that serves rates but gives no cursor for favourites and dynamics. */
    public static class RatesOnlyProvider extends CurrencyDB {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the "date" path reaches the real provider; "favorites" and every other path get
            // a null cursor, which the import has to tolerate.
            return uri.getLastPathSegment().equals("date") ? super.query(uri, projection, selection, selectionArgs, sortOrder) : null;
        }
    }

    @Test
    public void importWithoutFavoritesOrDynamicsKeepsTheRates() {
        // Registered under the same authority, so the import resolves to this subclass instead of
        // CurrencyDB.
        Robolectric.setupContentProvider(RatesOnlyProvider.class, CurrencyDB.AUTHORITY);
        ContentValues rate = new ContentValues();
        rate.put("GUID", "R01239");
        rate.put("currency", "98,7654");
        rate.put("date", "30.04.2013");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://" + CurrencyDB.AUTHORITY + "/date"), rate);

        // ImportData is called directly, without the dialog, and must still report true and copy
        // the rate although two of its queries returned null.
        assertTrue(SettingsHelper.ImportData(RuntimeEnvironment.getApplication()));
        assertEquals("98,7654", one("select currency from date_currency where GUID=?", "R01239"));
    }

    @Test
    public void pickedNotificationColourIsStored() {
        openSettings();
        // Notification rate display is switched on first, before the colour picker is opened.
        click("rate_in_notification");
        click("notification_font_color");
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridLayout grid = findGrid(dialog.getWindow().getDecorView());
        // The swatch at index 5 is the one the assertion expects to be Color.RED; picking it must
        // close the dialog and store the colour as an int.
        grid.getChildAt(5).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertEquals(Color.RED, PreferenceManager.getDefaultSharedPreferences(settings).getInt("notification_font_color", 0));
    }

    /**
     * Depth-first, pre-order search of the view tree that returns the first GridLayout found, or
     * null when there is none, so the swatch grid is reached without knowing the dialog's layout
     * ids.
     */
    static GridLayout findGrid(View view) {
        if (view instanceof GridLayout) return (GridLayout) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridLayout grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) return grid;
            }
        }
        return null;
    }
}
