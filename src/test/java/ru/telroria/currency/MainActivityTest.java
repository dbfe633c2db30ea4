/*
 * Robolectric checks of the main screen's launch: the launcher intent opens MainActivity on the
 * rates list with rows in it, and the app language follows the device's language even when the
 * region differs.
 */
package ru.telroria.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentOpensTheRatesList() {
        CurrencyApplication app = (CurrencyApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent has to resolve to MainActivity, so the manifest's launcher entry is
        // checked.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView1);
        CurrencyRecyclerViewAdapter adapter = (CurrencyRecyclerViewAdapter) list.getAdapter();
        // A plain launch shows list_type 1, the rates list, with at least one row.
        assertEquals(1, adapter.list_type);
        assertTrue(adapter.getItemCount() > 0);
    }

    @Test
    @Config(qualifiers = "uk-rUA")
    public void defaultLanguageFollowsTheDevicesLanguageNotItsRegion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("uk", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals("uk", Locale.getDefault().getLanguage());
    }
}
