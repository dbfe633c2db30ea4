/*
 * Robolectric tests of the scheduled rate update, from arming its alarm to the update and its
 * result. setUp seeds the rates, turns auto-update on for an hour ahead with a result
 * notification, and starts WorkManager; tearDown undoes both. A test arms the alarm by starting
 * MainActivity, sending a boot broadcast, running the job service or using the settings screen. It
 * then fires the alarm through ShadowAlarmManager and checks update_result in currency_pref, the
 * stored rates, the posted notifications and the re-armed alarm. noReply makes the download fail
 * so that the retry path can be checked.
 */
package ru.telroria.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {
    /**
     * FeedRule serves rates.csv as the download source for every test here.
     */
    @Rule
    public FeedRule feeds = new FeedRule("rates.csv");

    Application app;
    SharedPreferences settings, pref;
    ShadowAlarmManager alarms;
    NotificationManager notifications;
    /**
     * The auto_update_time stored in setUp; every re-armed update alarm is compared with it.
     */
    long at;

    @After
    public void tearDown() {
        // Seeded data is reset first, then the WorkManager singletons are cleared for the next
        // test.
        SeedRates.reset();
        stopWorkManager();
    }

    @Before
    public void setUp() throws Exception {
        SeedRates.seed();
        app = RuntimeEnvironment.getApplication();
        // Granted so the result and rate-alarm notifications are actually posted and can be
        // counted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Calendar calendar = Calendar.getInstance();
        // An hour ahead keeps the time in the future, so the alarm is expected at exactly this
        // moment.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        at = calendar.getTimeInMillis();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so these settings are in place before any activity or
        // receiver reads them.
        settings.edit().putBoolean("auto_update", true).putLong("auto_update_time", at)
                .putBoolean("notify_autoupdate_result", true).commit();
        pref = app.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        startWorkManager();
    }

    /** What the manifest's WorkManagerInitializer provider does at the app's start, per test. */
    static void startWorkManager() {
        // The old singletons are cleared first; otherwise the provider would keep a previous
        // test's instance.
        stopWorkManager();
        // Registering the provider under its manifest authority runs its initialization, as at app
        // start.
        Robolectric.setupContentProvider(WorkManagerInitializer.class, "ru.telroria.currency.workmanager-init");
    }

    static void stopWorkManager() {
        // Both static instances are nulled by reflection so the next getInstance gets a newly
        // initialized WorkManager.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    }

    /** The feed on a closed port of 127.0.0.1: the download gets no reply. */
    static void noReply() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed once the port is known, so
        // a connection to it is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CurrencyApplication.Russian_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/daily?date_req=";
        socket.close();
    }

    /** The alarms that broadcast the auto-update (WorkManager arms alarms of its own). */
    List<ShadowAlarmManager.ScheduledAlarm> updateAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms set with a listener have no PendingIntent, so only alarms carrying a saved
            // intent aimed at AutoUpdateReciver are kept.
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(AutoUpdateReciver.class.getName())) {
                // Any matching alarm must also carry the auto-update action, or the test fails
                // here.
                assertEquals(CurrencyApplication.auto_update_intent_action, intent.getAction());
                found.add(alarm);
            }
        }
        return found;
    }

    ShadowAlarmManager.ScheduledAlarm alarm() {
        // Exactly one update alarm must be set; the list is read again for the returned alarm.
        assertEquals(1, updateAlarms().size());
        return updateAlarms().get(0);
    }

    void fire() {
        // After firing, the main looper is idled so the receiver and the work it posts run before
        // the checks.
        alarms.fireAlarm(alarm());
        ShadowLooper.idleMainLooper();
    }

    static void assertAbout(long expected, long actual) {
        // Passes within under 60000 ms either way; for example 12:00:00 against 12:00:59.9 passes.
        assertTrue(expected + " vs " + actual, Math.abs(expected - actual) < 60000);
    }

    @Test
    public void alarmSetByTheMainScreenFiresIntoAnUpdate() throws Exception {
        // Starting the main screen is what arms the first alarm here.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertAbout(at, alarm().triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm().type);

        fire();
        // Result 4 goes with the success text checked below; in the failure test the result is 1,
        // and it stays 0 when no update ran.
        assertEquals(4, pref.getInt("update_result", 0));
        // rates.csv moves USD to 92, and the value is stored with four decimals and a comma.
        assertEquals("92,0000", SeedRates.stored(SeedRates.USD));
        // The update result is posted under notification id 2.
        assertEquals(app.getString(R.string.toast_currency_rates_get_succesfull), shadowOf(shadowOf(notifications).getNotification(2)).getContentText().toString());
        // After a successful update the alarm is set again for the same daily time.
        assertAbout(at, alarm().triggerAtTime);
    }

    @Test
    public void failedUpdatesRetryThenReturnToTheSchedule() throws Exception {
        noReply();
        // Two retries allowed, and use_job_scheduler is on, so periodic work is queued during the
        // retries.
        settings.edit().putString("autoupdate_repeats_count", "2").putBoolean("use_job_scheduler", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity copies the retry count from the settings into currency_pref.
        assertEquals(2, pref.getInt("autoupdate_repeats", 0));

        fire();
        assertEquals(1, pref.getInt("update_result", 0));
        assertTrue(pref.getBoolean("is_autoupdate_repeats", false));
        // The counter drops from 2 to 1, and the next alarm moves to now plus the repeat period
        // instead of the daily time.
        assertEquals(1, pref.getInt("autoupdate_repeats", 0));
        assertAbout(System.currentTimeMillis() + CurrencyApplication.auto_update_repeat_period, alarm().triggerAtTime);
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("PeriodicWorkRequest").get().size());

        // The second failure drops the counter to 0.
        fire();
        assertEquals(0, pref.getInt("autoupdate_repeats", -1));
        // With the counter at 0, the third failure ends the retries.
        fire(); // retries used up: the regular alarm and a full counter come back
        assertFalse(pref.getBoolean("is_autoupdate_repeats", true));
        assertEquals(2, pref.getInt("autoupdate_repeats", 0));
        assertAbout(at, alarm().triggerAtTime);
        // The periodic work queued for the retries is finished once they end.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("PeriodicWorkRequest").get().get(0).getState().isFinished());

        Notification result = shadowOf(notifications).getNotification(2);
        assertEquals(app.getString(R.string.toast_no_reply_from_server), shadowOf(result).getContentText().toString());
        // The settings action's PendingIntent carries more than one intent; the second one opens
        // SettingsActivity.
        Intent settings_button = shadowOf(result.actions[1].actionIntent).getSavedIntents()[1];
        assertEquals(SettingsActivity.class.getName(), settings_button.getComponent().getClassName());

        Intent update_button = shadowOf(result.actions[0].actionIntent).getSavedIntent();
        assertEquals(AutoUpdateReciver.class.getName(), update_button.getComponent().getClassName());
        // The update action starts an update at once, and this one reports its result by toast.
        result.actions[0].actionIntent.send(); // an update now, reported by toast
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.toast_no_reply_from_server), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootAndPackageReplaceReArmTheAlarm() throws Exception {
        // The boot broadcast alone must re-arm the alarm, with no activity started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertAbout(at, alarm().triggerAtTime);

        MainActivity.CancelAlarm(app);
        assertEquals(0, updateAlarms().size());
        // Turning on use_job_scheduler means the package-replace path must also queue the
        // "WorkRequest" work.
        settings.edit().putBoolean("use_job_scheduler", true).commit();
        // Robolectric matches only a receiver's first intent-filter: the receiver is called directly
        new OnBootCompletedPackageReplace().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        assertAbout(at, alarm().triggerAtTime);
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("WorkRequest").get().size());
    }

    @Test
    public void jobServiceStartsTheAutoUpdate() {
        // onStartJob is called with null parameters; the update it starts must still run and leave
        // the alarm armed.
        Robolectric.buildService(CurrencyJobService.class).create().get().onStartJob(null);
        ShadowLooper.idleMainLooper();
        assertEquals(4, pref.getInt("update_result", 0));
        assertAbout(at, alarm().triggerAtTime);
    }

    @Test
    public void roamingSkipsTheUpdateAndKeepsTheSchedule() {
        // Roaming skipping needs both this setting and an active mobile network marked as roaming.
        settings.edit().putBoolean("not_update_in_roaming", true).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        mobile.setRoaming(true);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        Robolectric.buildActivity(MainActivity.class).setup();
        fire();
        // update_result stays 0, so no update ran, yet the alarm is still armed for the daily
        // time.
        assertEquals(0, pref.getInt("update_result", 0));
        assertAbout(at, alarm().triggerAtTime);
    }

    /** The row menu's rate alarm of the list's row at position, with a minimum and a maximum. */
    static void rateAlarm(MainActivity activity, int position, String min, String max) {
        // Measuring and laying out the list creates view holders, so
        // findViewHolderForAdapterPosition finds the row.
        activity.recyclerView.measure(0, 0);
        activity.recyclerView.layout(0, 0, 1000, 2000);
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(min);
        ((EditText) dialog.findViewById(R.id.editText2)).setText(max);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rateAlarmFromTheListNotifiesWhenTheRateLeavesItsRange() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // In the seeded list, USD is at position 1 and EUR at position 2.
        rateAlarm(activity, 1, "70", "90"); // USD
        assertTrue(SeedRates.exists("alarm_currency", SeedRates.USD));
        // An empty maximum leaves EUR watched only against its 80 minimum.
        rateAlarm(activity, 2, "80", ""); // EUR, no maximum
        assertTrue(SeedRates.exists("alarm_currency", SeedRates.EUR));

        // USD at 92 rises above its 90 maximum, while EUR at 99,1 stays above its 80 minimum and
        // has no maximum, so only USD alarms.
        fire(); // USD 75,5 -> 92, EUR 90,1 -> 99,1
        // So three notifications are posted in all.
        assertEquals(3, shadowOf(notifications).size()); // the result, USD's alarm and the group summary
        // The USD alarm is posted under id 3 and shows the new rate, the crossed limit and that
        // limit.
        assertEquals("USD 92,0: " + app.getString(R.string.rate_up_max_value) + " 90,0",
                shadowOf(shadowOf(notifications).getNotification(3)).getContentText().toString());
    }

    @Test
    public void workManagerSwitchQueuesAndCancelsTheWork() throws Exception {
        // The click on auto_update replaces the root with its sub-screen, so the fragment is
        // looked up again after idling.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.conteiner)).findPreference("auto_update").performClick();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat auto_update = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.conteiner);
        // The first click queues the work and the second cancels it; the cancelled WorkInfo
        // remains under the tag.
        auto_update.findPreference("use_job_scheduler").performClick();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("WorkRequest").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        auto_update.findPreference("use_job_scheduler").performClick();
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosByTag("WorkRequest").get().get(0).getState());
    }
}
