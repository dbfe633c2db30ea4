package ru.telroria.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CurrencyServiceTest {

    final Application app = RuntimeEnvironment.getApplication();

    /** The picker's first row must be this test's currency: a new database, not an earlier test's. */
    @Before
    public void newDatabase() {
        SeedRates.reset();
    }

    void seed(String guid, String charCode, int sort, boolean favorite) {
        DatabaseAdapter dba = new DatabaseAdapter(app);
        dba.openWtite();
        ContentValues v = new ContentValues();
        v.put("GUID", guid);
        v.put("bank_id", "russian_cb");
        v.put("char_code", charCode);
        v.put("nominal", 1);
        v.put("name", charCode);
        v.put("eng_name", charCode);
        dba.insert("ref_currency", null, v);
        v.clear();
        String today = DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy");
        v.put("GUID", guid);
        v.put("date", today);
        v.put("real_date", today);
        v.put("currency", (90 + sort) + ",1234");
        v.put("daily_dynamic", "+0,1000");
        v.put("sort_order", sort);
        dba.insert("date_currency", null, v);
        if (favorite) {
            v.clear();
            v.put("GUID", guid);
            v.put("sort_order", sort);
            dba.insert("favorite_currency", null, v);
        }
    }

    void click(SettingsActivity settings, String key) {
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.conteiner)).findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notificationShowsThePickedCurrencyRateAndFiveFavorites() throws Exception {
        String[] codes = {"USD", "EUR", "GBP", "CNY", "JPY", "CHF"};
        for (int i = 0; i < codes.length; i++) seed("R0" + i, codes[i], i, true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // Settings > rate in notification: switch on, expanded on, pick the first currency, leave.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        click(settings, "rate_in_notification");
        click(settings, "rate_in_notification");
        click(settings, "expanded_notification");
        click(settings, "currency_in_notification");
        Intent select = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(CurrencyApplication.intent_action_prefix + ".select_currency", select.getAction());
        SelectCurrencyActivity picker = Robolectric.buildActivity(SelectCurrencyActivity.class, select).setup().get();
        shadowOf((ListView) picker.findViewById(R.id.listView1)).performItemClick(0);
        assertEquals("R00", PreferenceManager.getDefaultSharedPreferences(app).getString("currency_GUID_in_notification", ""));
        settings.finish();
        controller.pause().stop().destroy();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("start_Notification", start.getStringExtra("do_what"));
        ServiceController<CurrencyService> service = Robolectric.buildService(CurrencyService.class, start).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        for (int i = 0; i < 200 && (notification == null || notification.contentView == null); i++) {
            Thread.sleep(50);
            notification = shadowOf(nm).getNotification(1);
        }
        View row = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("90,1234", ((TextView) row.findViewById(R.id.textListView1)).getText().toString());
        assertEquals("1 USD", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        View expanded = notification.bigContentView.apply(app, new FrameLayout(app));
        assertEquals(5, ((ViewGroup) expanded.findViewById(R.id.view_container)).getChildCount());
        service.destroy();
    }

    @Test
    public void detectorBroadcastsTheUpdateWhenTheNetworkReturns() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mobile_auto_update", true).commit();
        String yesterday = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis() - 86400000L);
        app.getSharedPreferences("currency_pref", Context.MODE_PRIVATE).edit().putString("update_date", yesterday).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Intent intent = new Intent(app, CurrencyService.class).putExtra("do_what", "start_ConnectionDetector");
        CurrencyService service = Robolectric.buildService(CurrencyService.class, intent).create().startCommand(0, 1).get();
        service.connection_detector_task.run();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        service.connection_detector_task.run();

        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(CurrencyApplication.auto_update_intent_action, update.getAction());
        assertEquals(AutoUpdateReciver.class.getName(), update.getComponent().getClassName());
        // Ends the timer without running the queued broadcast, which would start a real update.
        service.onDestroy();
    }
}
