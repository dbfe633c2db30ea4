/*
 * Robolectric tests of CurrencyService, driven by the "do_what" extra of its start intent. They
 * cover the rate notification set up through the settings screen and the currency picker, the
 * auto-update timer being replaced when started again, and the connection detector broadcasting an
 * update once a network returns. The tests read the service's auto_update_timer and
 * connection_detector_task fields directly and run the detector task on the test thread.
 */
package ru.telroria.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.app.NotificationManager;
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

import org.junit.Rule;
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
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class CurrencyServiceTest {

    /**
     * The application shared by all tests for preferences, system services and shadows.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public FeedRule feeds = new FeedRule("rates.csv");

    /**
     * The preference is looked up in whatever fragment is in the container now, and the looper is
     * idled so a screen swap caused by the click completes.
     */
    void click(SettingsActivity settings, String key) {
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.conteiner)).findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notificationShowsThePickedCurrencyRateAndFiveFavorites() throws Exception {
        // a fresh install: the first start, then one update
        SeedRates.firstStart();
        // A first start and one download fill the rates the notification shows.
        SeedRates.download();
        String[] guids = {SeedRates.USD, SeedRates.EUR, "R01035", "R01375", "R01820", "R01775"};
        // Six favorites in order; the expanded view is expected to show only five of them.
        for (int i = 0; i < guids.length; i++) SeedRates.favorite(guids[i], i);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // Settings > rate in notification: switch on, expanded on, pick USD, leave.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // The same key is clicked twice, and each click goes to the fragment that is in the
        // container at that moment.
        click(settings, "rate_in_notification");
        click(settings, "rate_in_notification");
        click(settings, "expanded_notification");
        click(settings, "currency_in_notification");
        // The currency preference starts the picker for a result, with the select_currency action
        // checked below.
        Intent select = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(CurrencyApplication.intent_action_prefix + ".select_currency", select.getAction());
        SelectCurrencyActivity picker = Robolectric.buildActivity(SelectCurrencyActivity.class, select).setup().get();
        ListView currencies = picker.findViewById(R.id.listView1);
        for (int i = 0; i < currencies.getCount(); i++)
            if (((Map<?, ?>) currencies.getItemAtPosition(i)).get("GUID").equals(SeedRates.USD)) shadowOf(currencies).performItemClick(i);
        assertEquals(SeedRates.USD, PreferenceManager.getDefaultSharedPreferences(app).getString("currency_GUID_in_notification", ""));
        // finish comes before destroy so isFinishing is true and SettingsActivity.ApplyServices
        // runs in onDestroy.
        settings.finish();
        controller.pause().stop().destroy();

        // Leaving the settings must have started the service with the notification command.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("start_Notification", start.getStringExtra("do_what"));
        ServiceController<CurrencyService> service = Robolectric.buildService(CurrencyService.class, start).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        // Polls notification 1 up to 200 times at 50 ms, about 10 seconds, until it has a content
        // view, since it may be posted after startCommand returns.
        for (int i = 0; i < 200 && (notification == null || notification.contentView == null); i++) {
            Thread.sleep(50);
            notification = shadowOf(nm).getNotification(1);
        }
        // Applying the RemoteViews inflates the real row, so its texts can be read.
        View row = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("92,0000", ((TextView) row.findViewById(R.id.textListView1)).getText().toString());
        assertEquals("1 USD", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        View expanded = notification.bigContentView.apply(app, new FrameLayout(app));
        assertEquals(5, ((ViewGroup) expanded.findViewById(R.id.view_container)).getChildCount());

        // Opening the calculator, switched on after the notification was built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("open_calculator", true).commit();
        service.withIntent(new Intent(app, CurrencyService.class).putExtra("do_what", "update_Notification")).startCommand(0, 2);
        Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(1, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        service.destroy();
    }

    @Test
    public void autoUpdateStartedAgainReplacesItsTimer() {
        Intent start = new Intent(app, CurrencyService.class).putExtra("do_what", "start_Auto_update");
        ServiceController<CurrencyService> service = Robolectric.buildService(CurrencyService.class, start).create().startCommand(0, 1);
        // The first Timer is kept so the test can check, after the second start, that it was
        // cancelled.
        Timer first = service.get().auto_update_timer;
        service.startCommand(0, 2);
        // java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, so
        // the throw proves the first timer was cancelled.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() { public void run() { } }, 1000));
        service.get().onDestroy();
    }

    @Test
    public void detectorBroadcastsTheUpdateWhenTheNetworkReturns() {
        // Mobile updates are allowed, and a last update from yesterday makes an update due.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mobile_auto_update", true).commit();
        String yesterday = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis() - 86400000L);
        app.getSharedPreferences("currency_pref", Context.MODE_PRIVATE).edit().putString("update_date", yesterday).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, running the task must broadcast nothing.
        shadowOf(cm).setActiveNetworkInfo(null);

        Intent intent = new Intent(app, CurrencyService.class).putExtra("do_what", "start_ConnectionDetector");
        CurrencyService service = Robolectric.buildService(CurrencyService.class, intent).create().startCommand(0, 1).get();
        // The task is run directly on the test thread instead of waiting for the service's timer.
        service.connection_detector_task.run();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // A connected mobile network is set both by type and as the active network before the
        // second run.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        service.connection_detector_task.run();

        // The first broadcast must be the auto-update action sent explicitly to AutoUpdateReciver.
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(CurrencyApplication.auto_update_intent_action, update.getAction());
        assertEquals(AutoUpdateReciver.class.getName(), update.getComponent().getClassName());
        // Ends the timer without running the queued broadcast, which would start a real update.
        service.onDestroy();
    }
}
