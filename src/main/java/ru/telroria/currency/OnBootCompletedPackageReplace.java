/*
 * Re-establishes the app's background jobs after the device starts or after this app's own package
 * is replaced. onReceive sends every action other than a package replacement straight to SetAlarm
 * and StartService. A replacement of this package runs those two and also startWork. All three
 * methods read the default shared preferences, so they act only on what the settings have already
 * saved: the auto-update alarm, the notification and network-watching modes of CurrencyService,
 * and an optional WorkManager periodic job.
 */
package ru.telroria.currency;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class OnBootCompletedPackageReplace extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null action falls to the else branch like any other action, so the alarm and services
        // are restored for it too.
        String action = intent.getAction();
        if (action!=null && action.equals(Intent.ACTION_PACKAGE_REPLACED))
        {
            // For ACTION_PACKAGE_REPLACED the data URI has the form package:<name>, so its
            // scheme-specific part is the replaced package's name; replacements of other apps are
            // ignored.
            Uri data = intent.getData();
            String packageName = data.getSchemeSpecificPart();
            if (packageName.equals(context.getPackageName()))
            {
                // Код, который будет вызываться при обновлении пакета
                Log.d("MY_TAG", "ACTION_PACKAGE_REPLACED");
                SetAlarm(context);
                StartService(context);
                // Only the update path calls startWork; the boot path restores the alarm and
                // services but enqueues no work.
                startWork(context);
            }
        }
        else
        {
            SetAlarm(context);
            StartService(context);
        }
    }

    /**
     * Does nothing unless auto_update is on. The stored auto_update_time is passed to
     * MainActivity.SetAlarm as the start time, and the current time is used when the stored value
     * is 0.
     */
    void SetAlarm(Context context)
    {
        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        boolean auto_update = sp.getBoolean("auto_update", false);

        if (auto_update)
        {
            long current_time = sp.getLong("auto_update_time",0);

			//если текущее время равно 0, то выставляем текущее системное время
			if (current_time == 0) {
				current_time = System.currentTimeMillis();
			}

			//отключаем сработавший будильник
            MainActivity.CancelAlarm(context);

            //запускаем следующий будильник
            Log.d("MY_TAG", "SetAlarm");
            MainActivity.SetAlarm(current_time, context);
        }
    }

    /**
     * Can start CurrencyService twice with different do_what extras. The first start, for the
     * notification, needs rate_in_notification on and a non-empty currency code (the value
     * SelectCurrencyActivity saves). The second, for network-change tracking, needs auto_update on
     * plus wifi_auto_update or mobile_auto_update.
     */
    void StartService(Context context)
    {
        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        boolean proverka_service = sp.getBoolean("rate_in_notification", false) ;
        String currency_notification = sp.getString("currency_in_notification", "");
        Intent intent;

        // если сервис включен
        if (proverka_service && currency_notification.length() != 0)
        {
            // и задана валюта для уведомления, то запускаем сервис
            intent = new Intent(context, CurrencyService.class);
            intent.putExtra("do_what", "start_Notification");
            // From Android 8.0 (API 26) a service started from the background must go through
            // startForegroundService; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(intent);
            }
            else
            {
                context.startService(intent);
            }
        }

        boolean auto_update = sp.getBoolean("auto_update", false);
        boolean wifi_auto_update = sp.getBoolean("wifi_auto_update", false);
        boolean mobile_auto_update = sp.getBoolean("mobile_auto_update", false);

        //если включено автообновление
        if (auto_update)
        {
            //если включено автообновление при изменении типа сети, то запускаем сервис отслеживание изменения типа сети
            if (wifi_auto_update || mobile_auto_update)
            {
                intent = new Intent(context, CurrencyService.class);
                intent.putExtra("do_what", "start_ConnectionDetector");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    context.startForegroundService(intent);
                }
                else
                {
                    context.startService(intent);
                }
            }
        }
    }

    /**
     * Enqueues the periodic CurrencyWorker job only when use_job_scheduler is on and the installed
     * versionCode equals 126. If the package lookup throws, latestVersion stays 0 and the job is
     * skipped.
     */
    void startWork(Context context)
    {
        int latestVersion = 0;
        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        // определяем версию приложения
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            latestVersion = packageInfo.versionCode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        boolean use_job_scheduler = sp.getBoolean("use_job_scheduler", false);
        // если версия приложения - 126 и выбрана опция для использования WorkManager, то запускаем фоновую работу
        if (use_job_scheduler && latestVersion == 126)
        {
            long auto_update_period;

            try
            {
                // The period is stored as a string of milliseconds, defaulting to 86400000 ms; a
                // value that does not parse falls back to
                // CurrencyApplication.default_auto_update_period.
                auto_update_period = Long.parseLong(sp.getString("auto_update_period", "86400000"));//милисекунды (1 день)
            }
            catch (Exception e)
            {
                auto_update_period = CurrencyApplication.default_auto_update_period;
            }

            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            // The flex interval is the period minus 300000 ms. With the default 86400000 ms period
            // the flex is 86100000 ms, so the worker may run anywhere after the first five minutes
            // of each period, and only while a network is connected.
            PeriodicWorkRequest myWork =
                    new PeriodicWorkRequest.Builder(CurrencyWorker.class,auto_update_period, TimeUnit.MILLISECONDS, auto_update_period - 300*1000, TimeUnit.MILLISECONDS).addTag("WorkRequest").setConstraints(constraints).build();
            // Each call enqueues a new request; the WorkRequest tag lets such requests be found or
            // cancelled as a group.
            WorkManager.getInstance(context).enqueue(myWork);
        }
    }
}
