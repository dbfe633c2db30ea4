/*
 * Holds application-wide setup and shared helpers for the currency app. At start and on each
 * configuration change it resolves the language from the "app_language" preference and applies it
 * to both the JVM default locale and the resources. A lifecycle tracker asks Google Play for an
 * update whenever MainActivity resumes and may show a dialog; the check, the dialog buttons and
 * the tracker share the dialog and a skip counter. Static helpers read the preference stores to
 * decide whether rates need refreshing, schedule and cancel background work by tag, and show a
 * Snackbar for an outcome code.
 */
package ru.telroria.currency;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;
import androidx.multidex.MultiDexApplication;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CurrencyApplication extends MultiDexApplication {

    private SharedPreferences preferences;

    public static String auto_update_intent_action = "auto_update_currency_rates_pro";
    public static String intent_action_prefix = "ru.telroria.currency";

    /**
     * The first three daily-rate endpoints end in an empty query parameter, so a date string is
     * expected to be appended; the last three are used as they stand.
     */
    public static String Russian_URL = "https://www.cbr.ru/scripts/XML_daily.asp?date_req=";
    public static String Belorussian_URL = "https://www.nbrb.by/Services/XmlExRates.aspx?ondate=";
    public static String Ukrainian_URL = "https://pf-soft.net/service/currency/?date=";
    public static String Eurobank_URL = "https://www.ecb.europa.eu/stats/eurofxref/eurofxref-daily.xml";
    public static String Bitcoin_URL = "https://bitpay.com/api/rates/BTC/USD";
    public static String Oil_URL = "https://arrowsapp.com/data/brent/";

    /**
     * The first two history endpoints end in an open parameter (date_req1 and curId) for the
     * caller to complete, while the third names a fixed 90-day file.
     */
    public static String URL_dynamic_rus = "https://www.cbr.ru/scripts/XML_dynamic.asp?date_req1=";
    public static String URL_dynamic_bel = "https://www.nbrb.by/Services/XmlExRatesDyn.aspx?curId=";
    public static String URL_dynamic_euro = "https://www.ecb.europa.eu/stats/eurofxref/eurofxref-hist-90d.xml";

    public static String update_url = "https://files.example/currency-update";

    /**
     * These periods are in milliseconds: 600000 is 10 minutes, 900000 is 15 minutes (the period
     * ScheduleRepeatWork uses), and 24*60*60*1000 is 86400000, one day.
     */
    public static long auto_update_repeat_period = 600000;
    public static long auto_update_work_repeat_period = 900000;
    public static long default_auto_update_period = 24 * 60 * 60 * 1000;

    /**
     * lang holds the resolved language code (the stored choice, or the device's code when
     * "default"), and default_lang holds the device's own code; both are static so other classes
     * can read them.
     */
    public static String lang;
    public static String default_lang;
    private static Locale locale;
    /**
     * Captured in SetLocale and carried into the replacement configuration.
     */
    public static float default_font_scale;

    /**
     * The update dialog currently built, or null; both update methods check it so a second dialog
     * is not stacked on one already showing.
     */
    private AppCompatDialog updateAvailableDialog = null;
    /**
     * Counts the "next time" choice plus the MainActivity resumes skipped since then;
     * onActivityResumed uses it to throttle the Play update checks.
     */
    private int updateDialogSkipCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored value "default" means follow the device, taken here as the language code of
        // the current configuration's locale, upper-cased like the stored values ("RU", "EN").
        lang = preferences.getString("app_language", "default");
        default_lang = getResources().getConfiguration().locale.getLanguage().toUpperCase(Locale.ROOT);
        if(lang.equals("default")){
            lang = default_lang;
        }
        locale = new Locale(lang);
        SetLocale(this, locale);
        // The tracker is an inner class, so its callbacks read and write this instance's dialog
        // and counter fields.
        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeats the onCreate resolution so a "default" choice follows the device's current
        // language and the chosen locale is applied to resources again.
        default_lang = getResources().getConfiguration().locale.getLanguage().toUpperCase(Locale.ROOT);
        lang = preferences.getString("app_language", "default");
        if(lang.equals("default")){
            lang = default_lang;
        }
        locale = new Locale(lang);
        SetLocale(this, locale);
    }

    /**
     * Sets both the JVM default locale (later read by Locale.getDefault(), for example in
     * needUpdate) and the resources locale. A bare ContextImpl (Robolectric hands one to
     * receivers) is updated directly.
     */
    public static void SetLocale(Context ctx, Locale loc) {
        // Read before the new Configuration is built, because that object's fields start at
        // defaults; without this the user's font scale would be reset.
        default_font_scale = ctx.getResources().getConfiguration().fontScale;
        Locale.setDefault(loc);
        Configuration configuration = new Configuration();
        configuration.locale = loc;
        configuration.fontScale = default_font_scale;
        (ctx instanceof ContextWrapper ? ((ContextWrapper) ctx).getBaseContext() : ctx).getResources().updateConfiguration(configuration,null);
    }

    /**
     * Reports a first start when the ref_currency table has no rows; a single row is enough to
     * return false. The query runs inside a transaction that is marked successful after the cursor
     * is closed.
     */
    public static boolean isFirstStart(Context context){
        Boolean result = true;
        DatabaseAdapter dba = new DatabaseAdapter(context);
        dba.openRead();
        dba.BeginTransaction();
        Cursor c = dba.query("ref_currency", null, null, null, null, null, null);
        if(c.moveToFirst()) {
            result = false;
        }
        c.close();
        dba.SetTransactionSuccessful();
        dba.EndTransaction();
        return result;
    }

    /**
     * Shows a long Snackbar whose text and action color depend on flag: 0 and 6 give the cancel
     * message in yellow, 1 and 2 the no-reply and parser errors in red, and 3 the initialized
     * message in green. Any other flag leaves the text empty but still shows the bar. The action
     * handlers are empty, so tapping an action only dismisses the bar.
     */
    public static void UpdateResultProcessing(int result_code, int flag, Context context, View view){
        Snackbar snackbar = Snackbar.make(view,"",Snackbar.LENGTH_LONG);
        switch (flag){
            case 0:
                snackbar.setText(context.getResources().getString(R.string.toast_request_cancel));
                snackbar.setAction(context.getResources().getString(R.string.snack_cancel), v -> {
                });
                snackbar.setActionTextColor(Color.YELLOW);
                break;
            case 1:
                snackbar.setText(context.getResources().getString(R.string.toast_no_reply_from_server));
                snackbar.setAction(context.getResources().getString(R.string.snack_error), v -> {
                });
                snackbar.setActionTextColor(Color.RED);
                break;
            case 2:
                snackbar.setText(context.getResources().getString(R.string.toast_error_xml_poolparser));
                snackbar.setAction(context.getResources().getString(R.string.snack_error), v -> {
                });
                snackbar.setActionTextColor(Color.RED);
                break;
            case 3:
                snackbar.setText(context.getResources().getString(R.string.toast_reference_currency_initialized));
                snackbar.setAction(context.getResources().getString(R.string.snack_success), v -> {
                });
                snackbar.setActionTextColor(Color.GREEN);
                break;
            case 6:
                snackbar.setText(context.getResources().getString(R.string.toast_request_cancel));
                snackbar.setAction(context.getResources().getString(R.string.snack_cancel), v -> {
                });
                snackbar.setActionTextColor(Color.YELLOW);
                break;
        }
        snackbar.show();
    }

    /**
     * Maps the "app_bank" preference to a base currency code: "belorussian_nb" gives BYN and
     * "ukrainian_nb" gives UAH, while "russian_cb", a missing key or any other value gives RUB.
     */
    public static String GetCurrencyBaseName(Context context){
        SharedPreferences SP_default = PreferenceManager.getDefaultSharedPreferences(context);
        String app_bank = SP_default.getString("app_bank", "russian_cb");
        String currency_base_name = "RUB";
        if(app_bank.equals("belorussian_nb")){
            currency_base_name = "BYN";
        }
        else if(app_bank.equals("ukrainian_nb")){
            currency_base_name = "UAH";
        }
        return currency_base_name;
    }

    /**
     * Enqueues a periodic CurrencyWorker run that needs a network connection and is tagged
     * "WorkRequest". The flex window is the period minus five minutes, so for the one-day default
     * of 86400000 ms the flex is 86100000 ms and only the first five minutes of each period are
     * excluded. Each call adds a new request rather than replacing an existing one with the same
     * tag.
     */
    public static void ScheduleWork(long period) {
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        final WorkRequest cwr = new PeriodicWorkRequest.Builder(CurrencyWorker.class, period, TimeUnit.MILLISECONDS, period - 5*60000, TimeUnit.MILLISECONDS)
                .addTag("WorkRequest")
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance().enqueue(cwr);
        Log.d("MY_TAG","Work is enqueue");
    }

    public static void ScheduleRepeatWork() {
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Uses a 900000 ms period with a 600000 ms flex, so each run falls between minutes 5 and
        // 15 of its period. The separate tag lets this work be cancelled without touching the
        // ScheduleWork request.
        final WorkRequest cwr = new PeriodicWorkRequest.Builder(CurrencyWorker.class, auto_update_work_repeat_period, TimeUnit.MILLISECONDS, auto_update_work_repeat_period - 5*60000, TimeUnit.MILLISECONDS)
                .addTag("PeriodicWorkRequest")
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance().enqueue(cwr);
        Log.d("MY_TAG","Periodic work is enqueue");
    }

    /**
     * Each cancel method stops only the work carrying its own tag.
     */
    public static void CancelWork() {
        WorkManager.getInstance().cancelAllWorkByTag("WorkRequest");
        Log.d("MY_TAG","Work is cancelled");
    }

    public static void CancelRepeatWork() {
        WorkManager.getInstance().cancelAllWorkByTag("PeriodicWorkRequest");
        Log.d("MY_TAG","Repeat Work is cancelled");
    }

    /**
     * Returns true when the last saved update fell on an earlier calendar day than now. Both times
     * are truncated by DateAdapter.GetBeginningOfTheDate so the hour is ignored: an update at
     * 23:59 yesterday gives true, and one at 00:01 today gives false.
     */
    public static Boolean needUpdate(Context context){
        Boolean result = true;

        SharedPreferences SP_currency = context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
        SharedPreferences SP_default = PreferenceManager.getDefaultSharedPreferences(context);

        // This pattern has to match how update_date was written; it formats with the JVM default
        // locale that SetLocale sets.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        String today_str = sdf.format(System.currentTimeMillis());

        // With no stored date the current time is used, so the day comparison alone yields false.
        String last_update_time_str = SP_currency.getString("update_date", today_str);

        try {
            Calendar calendarToday = Calendar.getInstance();
            Calendar calendarUpdate = Calendar.getInstance();

            // A ParseException here is caught below and leaves result at its initial true.
            Date last_update_time = sdf.parse(last_update_time_str);

            calendarToday.setTimeInMillis(DateAdapter.GetBeginningOfTheDate(System.currentTimeMillis()));
            calendarUpdate.setTimeInMillis(DateAdapter.GetBeginningOfTheDate(last_update_time.getTime()));

            result = calendarUpdate.before(calendarToday);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Some stored outcome codes force an update whatever the date: 1, 2, 7 and 8 always do,
        // and 6 does only when the "tomorrow_rate" preference is on. A missing code reads as 0,
        // which forces nothing.
        int update_result = SP_currency.getInt("update_result",0);
        if(update_result == 1 || update_result == 2 || (update_result == 6 && SP_default.getBoolean("tomorrow_rate",false)) || update_result == 7 || update_result == 8){
            result = true;
        }
        return result;
    }

    /**
     * Returns at once while a dialog is showing. Resetting the counter here restarts the
     * throttling cycle before the asynchronous Play query answers. The dialog opens only if the
     * success listener sees UPDATE_AVAILABLE; a failure is only logged.
     */
    private void checkUpdateAvailable(Context context){
        if (updateAvailableDialog != null && updateAvailableDialog.isShowing()) return;
        updateDialogSkipCount = 0;

        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnCompleteListener(task -> {

        });
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE){
                showUpdateDialog(context);
            }
        });
        appUpdateInfoTask.addOnFailureListener(e -> {
            Log.d("MY_TAG", e.getMessage());
        });
    }

    /**
     * Each button dismisses the dialog and nulls the reference before acting, so later checks are
     * not blocked by a stale dialog.
     */
    void showUpdateDialog(Context context){
        if (updateAvailableDialog != null && updateAvailableDialog.isShowing()) return;
        updateDialogSkipCount = 0;

        updateAvailableDialog = UpdateAvailableDialog.updateAvailableDialog(context);
        updateAvailableDialog.findViewById(R.id.btnNextTime).setOnClickListener(view -> {
            // Choosing "next time" sets the counter to 1, which makes onActivityResumed skip the
            // next two MainActivity resumes.
            updateDialogSkipCount++;
            updateAvailableDialog.dismiss();
            updateAvailableDialog = null;
        });
        updateAvailableDialog.findViewById(R.id.btnUpdateFromPM).setOnClickListener(view -> {
            updateAvailableDialog.dismiss();
            updateAvailableDialog = null;
            final String appPackageName = getPackageName();
            try {
                // The market: scheme opens the store app; if no activity handles it, the same
                // listing is opened as a web page.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException ex) {
                Log.d("MY_TAG", ex.getMessage());
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        });
        updateAvailableDialog.findViewById(R.id.btnUpdateFromGD).setOnClickListener(view -> {
            updateAvailableDialog.dismiss();
            updateAvailableDialog = null;
            // Opens the alternative download link in whatever app handles ACTION_VIEW for that
            // URL.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update_url)));
        });
        updateAvailableDialog.show();
    }

    /**
     * Only the resume and destroy callbacks act; the rest are empty.
     */
    class AppLifecycleTracker implements ActivityLifecycleCallbacks{

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Only MainActivity triggers the update check
            if(activity.getClass() == MainActivity.class) {
                // Trace: a count of 0 leads to a check. After "next time" the count is 1, the next
                // resume makes it 2 and the one after makes it 3. The third resume sees 3, checks
                // again, and the check resets the count to 0.
                if((updateDialogSkipCount < 1) || (updateDialogSkipCount >= 3)) {
                    checkUpdateAvailable(activity);
                }
                else{
                    updateDialogSkipCount++;
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The dialog was built on this activity's context, so the reference is dropped when
            // the activity is destroyed, letting the next MainActivity build a fresh dialog.
            if(activity.getClass() == MainActivity.class) {
                updateAvailableDialog = null;
            }
        }
    }
}
