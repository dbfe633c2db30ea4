/*
 * Receives update broadcasts, downloads currency rates for the bank chosen in the default
 * preferences, stores them in the local database and reports the outcome. onReceive saves the
 * context and preferences in static fields, then starts an update, re-arms the alarm, or toasts
 * the last result description. An update runs as a chain of AsyncTasks: the bank task, then the
 * euro task for the combined bank setting, then the oil and bitcoin tasks when they are enabled,
 * each passing a numeric result code forward. The last task in the chain calls
 * UpdateResultProcessing, which stores the code, shows a toast or notification, arranges the next
 * alarm and refreshes the widgets.
 */
package ru.telroria.currency;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Silences deprecation warnings from the older platform APIs used below, such as AsyncTask. Every
 * static field is overwritten by each onReceive, so the tasks and static helpers act on the
 * context, preferences and mode of the most recent broadcast.
 */
@SuppressWarnings("deprecation")
public class AutoUpdateReciver extends BroadcastReceiver{
    /**
     * Used both as the notification channel id and as the group key, so the result notifications,
     * the rate alarms and their summary all land in one group.
     */
    static final String NOTIFICATION_CHANNEL_ID = "currency";
    /**
     * True only while an alarm-driven update runs after passing the weekend and network checks;
     * UpdateResultProcessing reads it to choose a notification over a toast and to decide whether
     * the regular alarm is re-armed.
     */
    static boolean auto_update;
    /**
     * Default preferences set by onReceive; SetAlarm and the task field initializers read it
     * without a null check, so they rely on onReceive having run first.
     */
    static SharedPreferences sp_default;
    /**
     * Context of the latest broadcast, used by the tasks for database access, downloads, toasts
     * and widget refreshes long after onReceive has returned.
     */
    static Context cont;

    /**
     * Instance field, so the 'still running' check in UpdateCurrencys only sees a task started
     * through this receiver object.
     */
    UpdateCurrencyTask update_currency_task;

    /**
     * Static, unlike the bank tasks, so a second oil or bitcoin fetch is not started while one is
     * still running anywhere in the process.
     */
    static UpdateOilJsonTask update_oil_task;
    static UpdateBitcoinTask update_bitcoin_task;

    /**
     * Started either directly for the euro-only bank or from UpdateCurrencyTask.onPostExecute for
     * the combined Russian-plus-euro setting.
     */
    UpdateEurobankCurrencyTask update_eurobank_currency_task;

    /**
     * Format of every date stored in the database and appended to the Russian URL: day, month and
     * four-digit year separated by dots.
     */
    final static String date_format = "dd.MM.yyyy";
    /**
     * Belarus URL format, month before day with slashes: day 05 of month 03 is written 03/05/yyyy.
     */
    final static String bel_date_format = "MM/dd/yyyy";
    /**
     * Ukraine URL format with no separators, so the same day is written 0503yyyy.
     */
    final static String ukr_date_format = "ddMMyyyy";

    /**
     * Dispatches on the intent action, compared case-insensitively. The two update actions differ
     * only in auto_update: a manual request always downloads, while the alarm action may instead
     * just re-arm the alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        Log.d("MY_TAG", "onReceive");
        // Stored before any branch so that the tasks started below, SetAlarm and
        // UpdateResultProcessing all see this broadcast's preferences and context.
        sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        cont = context;
        if(intent.getAction().equalsIgnoreCase("ru.telroria.currency.update"))
        {
            // Manual update: results are shown as toasts and the regular alarm is not re-armed at
            // the end of processing.
            auto_update = false;
            UpdateCurrencys();
        }
        else if (intent.getAction().equalsIgnoreCase(CurrencyApplication.auto_update_intent_action))
        {
            // Alarm-driven update starts out allowed; each check below may clear it, and every
            // cleared path ends in SetAlarm instead of a download.
            auto_update = true;
            // Optional skip on two weekend days; which pair is skipped depends on whether
            // tomorrow's rates are requested.
            if (sp_default.getBoolean("not_update_at_weekend", false))
            {
                Calendar calendar = Calendar.getInstance();

                // Calendar.DAY_OF_WEEK: 1 - вс, 2 - пн, ..., 7 - сб
                int[] weekend_days = new int[]{1,2};
                // Tomorrow mode moves the skipped pair one day earlier, to Saturday and Sunday, in
                // the day numbering given above.
                if (sp_default.getBoolean("tomorrow_rate", false))
                {
                    weekend_days = new int[]{7,1};
                }
                int day_week = calendar.get(Calendar.DAY_OF_WEEK);

                // Example: on a Monday (2) with tomorrow_rate off the update is skipped; with it
                // on, Monday updates and Saturday (7) is skipped instead.
                if (day_week == weekend_days[0] || day_week == weekend_days[1])
                {
                    auto_update = false;
                }
            }

            if(auto_update)
            {
                // Network gating runs only while the update is still allowed after the weekend
                // check.
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                // No active network at all still lets the update proceed; see the else branch
                // below.
                if(netInfo != null)
                {
                    // Only mobile connections are filtered; Wi-Fi and any other connection type
                    // allow the update unconditionally.
                    if(netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                    {
                        // With the roaming option on, a roaming mobile connection blocks the
                        // update; with it off roaming is ignored.
                        if(sp_default.getBoolean("not_update_in_roaming", false)){
                            auto_update = !netInfo.isRoaming();
                        }
                        else
                        {
                            auto_update = true;
                        }

                        // The speed filter applies only after the roaming check passed, mapping
                        // the mobile subtype through isConnectionFast.
                        if (auto_update && sp_default.getBoolean("only_fast_mobile", false))
                        {
                            auto_update = isConnectionFast(netInfo.getSubtype());
                        }
                    }
                    else
                    {
                        auto_update = true;
                    }
                }
                else
                {
                    auto_update = true;
                }
            }

            // A performed update re-arms the alarm later, in UpdateResultProcessing, once the
            // chain of tasks ends, unless a retry alarm is handled there instead.
            if (auto_update){
                UpdateCurrencys();
            }
            else
            {
                // Skipped update: the next regular alarm is set right away from the stored last
                // auto-update time, with no download.
                SetAlarm(context);
            }
        }
        else if (intent.getAction().equalsIgnoreCase("ru.telroria.currency.show_update_description"))
        {
            SharedPreferences sp = context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
            Toast.makeText(context, context.getResources().getString(R.string.toast_update_result_description) + ": " +
                    sp.getString("update_result_description",""), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Re-arms the regular alarm from the stored last auto-update time; the stored 0, meaning no
     * time yet, is replaced by the current time. The scheduling itself is done by
     * MainActivity.SetAlarm. Reads sp_default, so onReceive must have run before.
     */
    public static void SetAlarm(Context context)
    {
        long last_update_time = sp_default.getLong("auto_update_time", 0);
        last_update_time = last_update_time == 0 ? System.currentTimeMillis() : last_update_time;
        MainActivity.SetAlarm(last_update_time,context);
    }

    /**
     * Builds the request dates and starts the download task for the bank named by app_bank
     * (default russian_cb). A task is started only when none of that kind is running in this
     * receiver, otherwise the call does nothing. An unrecognised bank value starts no task, so no
     * result is processed and no alarm is set.
     */
    public void UpdateCurrencys()
    {
        String date = "";
        String yesterday = "";
        // In tomorrow mode both dates move one day ahead: the request asks for tomorrow and the
        // comparison day becomes today.
        if (sp_default.getBoolean("tomorrow_rate", false))
        {
            date = DateAdapter.GetTomorrowDateInFormat(date_format);
            yesterday = DateAdapter.GetCurrentDateInFormat(date_format);
        }
        else
        {
            date = DateAdapter.GetCurrentDateInFormat(date_format);
            yesterday = DateAdapter.GetYesterdayDateInFormat(date_format);
        }

        // The combined setting first loads the Russian feed like russian_cb; the euro feed follows
        // from UpdateCurrencyTask.onPostExecute.
        if (sp_default.getString("app_bank","russian_cb").equals("russian_cb") || sp_default.getString("app_bank","russian_cb").equals("russian_european_cb")){
            if(update_currency_task == null ||
                    update_currency_task.getStatus().equals(AsyncTask.Status.FINISHED))
            {
                update_currency_task = new UpdateCurrencyTask();
                // The task only tests the second URL for null, as the switch for daily-dynamic
                // handling; when it needs the previous day's feed it builds that URL itself.
                if (sp_default.getBoolean("daily_dynamic", true))
                {
                    update_currency_task.execute(new String[]{CurrencyApplication.Russian_URL + date,
                            CurrencyApplication.Russian_URL + yesterday});
                }
                else
                {
                    // A null second parameter switches the task's daily-dynamic handling off, so
                    // stored dynamics are reset to zero.
                    update_currency_task.execute(new String[]{CurrencyApplication.Russian_URL + date, null});
                }
            }
        }
        else if (sp_default.getString("app_bank","russian_cb").equals("european_cb"))
        {
            if(update_eurobank_currency_task == null ||
                    update_eurobank_currency_task.getStatus().equals(AsyncTask.Status.FINISHED))
            {
                update_eurobank_currency_task = new UpdateEurobankCurrencyTask();
                // The euro task takes a single URL and works out its own dates from the clock and
                // the feed.
                update_eurobank_currency_task.execute(new String[]{CurrencyApplication.Eurobank_URL });
            }
        }
        else if(sp_default.getString("app_bank","russian_cb").equals("belorussian_nb"))
        {
            // Shares the update_currency_task slot with the Russian branch, so one bank download
            // of this kind runs at a time per receiver.
            if(update_currency_task == null ||
                    update_currency_task.getStatus().equals(AsyncTask.Status.FINISHED))
            {

                // Dates are rebuilt in the Belarus URL format; the task itself still stores its
                // dates in date_format.
                String date_bel = "";
                String yesterday_bel = "";

                if (sp_default.getBoolean("tomorrow_rate", false)) {
                    date_bel = DateAdapter.GetTomorrowDateInFormat(bel_date_format);
                    yesterday_bel = DateAdapter.GetCurrentDateInFormat(bel_date_format);
                }
                else
                {
                    date_bel = DateAdapter.GetCurrentDateInFormat(bel_date_format);
                    yesterday_bel = DateAdapter.GetYesterdayDateInFormat(bel_date_format);
                }

                update_currency_task = new UpdateCurrencyTask();
                if (sp_default.getBoolean("daily_dynamic", true))
                {
                    update_currency_task.execute(new String[]{CurrencyApplication.Belorussian_URL + date_bel,
                            CurrencyApplication.Belorussian_URL + yesterday_bel});
                }
                else
                {
                    update_currency_task.execute(new String[]{CurrencyApplication.Belorussian_URL + date_bel, null});
                }

            }
        }
        else if(sp_default.getString("app_bank","russian_cb").equals("ukrainian_nb"))
        {
            if(update_currency_task == null ||
                    update_currency_task.getStatus().equals(AsyncTask.Status.FINISHED))
            {
                // Same as the Belarus branch, but with the separator-free Ukrainian URL format.
                String date_ukr = "";
                String yesterday_ukr = "";

                if (sp_default.getBoolean("tomorrow_rate", false)) {
                    date_ukr = DateAdapter.GetTomorrowDateInFormat(ukr_date_format);
                    yesterday_ukr = DateAdapter.GetCurrentDateInFormat(ukr_date_format);
                }
                else
                {
                    date_ukr = DateAdapter.GetCurrentDateInFormat(ukr_date_format);
                    yesterday_ukr = DateAdapter.GetYesterdayDateInFormat(ukr_date_format);
                }

                update_currency_task = new UpdateCurrencyTask();
                if (sp_default.getBoolean("daily_dynamic", true))
                {
                    update_currency_task.execute(new String[]{CurrencyApplication.Ukrainian_URL + date_ukr,
                            CurrencyApplication.Ukrainian_URL + yesterday_ukr});
                }
                else
                {
                    update_currency_task.execute(new String[]{CurrencyApplication.Ukrainian_URL + date_ukr, null});
                }

            }
        }
    }

    /**
     * Final step of every update chain. Stores result, then for each known code shows a toast
     * (manual) or an optional notification (automatic) and records the description; codes where
     * rates arrived also store the update time. Codes 1, 2, 6 and 7 ask CheckAlarmAndJob for a
     * retry on automatic updates, while 4, 5, 8 and 9 end retries through CancelRepeatAlarmAndJob.
     * Widgets and the rate notification are refreshed last. Uses the static cont, so onReceive
     * must have run.
     */
    public static void UpdateResultProcessing(int result)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        String update_date = "";
        SharedPreferences sp = cont.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cont);
        SharedPreferences.Editor ed = sp.edit();
        // Written first, so the stored code matches this call even for a code the switch does not
        // list, which then changes nothing else.
        ed.putInt("update_result", result);
        ed.commit();
        boolean repeat_alarm_set = false;
        switch (result)
        {
            // 1: no reply from the server. Every result notification uses id 2, so each one
            // replaces the previous result notification.
            case 1:
                if (auto_update)
                {
                    if (settings.getBoolean("notify_autoupdate_result", false))
                        ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_error, cont.getResources().getString(R.string.toast_no_reply_from_server), true, 2, cont.getString(R.string.action_update_result));
                    // A failed automatic update may schedule a retry in place of the regular
                    // alarm; the returned flag suppresses the SetAlarm call at the end.
                    repeat_alarm_set = CheckAlarmAndJob(sp, settings);
                }
                else {
                    Toast.makeText(cont, cont.getResources().getString(R.string.toast_no_reply_from_server), Toast.LENGTH_LONG).show();
                }
                ed = sp.edit();
                ed.putString("update_result_description", cont.getResources().getString(R.string.toast_no_reply_from_server));
                ed.commit();
                break;
            // 2: the response could not be processed, from a parse or database failure in a task.
            case 2:
                if (auto_update)
                {
                    if (settings.getBoolean("notify_autoupdate_result", false))
                        ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_error, cont.getResources().getString(R.string.toast_parsing_error_response), true, 2, cont.getString(R.string.action_update_result));
                    repeat_alarm_set = CheckAlarmAndJob(sp, settings);
                }
                else {
                    Toast.makeText(cont, cont.getResources().getString(R.string.toast_parsing_error_response), Toast.LENGTH_LONG).show();
                }
                ed = sp.edit();
                ed.putString("update_result_description", cont.getResources().getString(R.string.toast_parsing_error_response));
                ed.commit();
                break;
            // 4: rates for the requested date. Only this code checks the rate alarms, and its
            // notification passes show_actions false, so it carries no update or settings buttons.
            case 4:
                if (auto_update)
                {
                    if (settings.getBoolean("notify_autoupdate_result", false))
                        ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_ok, cont.getResources().getString(R.string.toast_currency_rates_get_succesfull), false, 2, cont.getString(R.string.action_update_result));
                }
                else {
                    Toast.makeText(cont, cont.getResources().getString(R.string.toast_currency_rates_get_succesfull), Toast.LENGTH_LONG).show();
                }
                update_date = sdf.format(System.currentTimeMillis());
                ed = sp.edit();
                ed.putString("update_date", update_date);
                ed.putString("update_result_description", cont.getResources().getString(R.string.toast_currency_rates_get_succesfull));
                ed.commit();
                // Returns true only when a retry sequence was active, which also suppresses
                // SetAlarm below.
                repeat_alarm_set = CancelRepeatAlarmAndJob(sp);
                ShowRateAlarmNotification(cont);
                break;
            // 5: the bank feed answered with a date other than today while tomorrow mode was off;
            // the rates are still stored.
            case 5:
                if (auto_update)
                {
                    if (settings.getBoolean("notify_autoupdate_result", false))
                        ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_ok, cont.getResources().getString(R.string.toast_currency_rates_get_another_date), true, 2, cont.getString(R.string.action_update_result));
                }
                else {
                    Toast.makeText(cont, cont.getResources().getString(R.string.toast_currency_rates_get_another_date), Toast.LENGTH_LONG).show();
                }
                update_date = sdf.format(System.currentTimeMillis());
                ed = sp.edit();
                ed.putString("update_date", update_date);
                ed.putString("update_result_description", cont.getResources().getString(R.string.toast_currency_rates_get_another_date));
                ed.commit();
                repeat_alarm_set = CancelRepeatAlarmAndJob(sp);
                break;
            // 6: tomorrow's rates are not out yet, with the feed one day behind the request;
            // treated like a failure that may schedule a retry, though the update time is still
            // stored.
            case 6:
                if (auto_update)
                {
                    if (settings.getBoolean("notify_autoupdate_result", false))
                        ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_ok, cont.getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available), true, 2, cont.getString(R.string.action_update_result));
                    repeat_alarm_set = CheckAlarmAndJob(sp, settings);
                }
                else {
                    Toast.makeText(cont, cont.getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available), Toast.LENGTH_LONG).show();
                }
                update_date = sdf.format(System.currentTimeMillis());
                ed = sp.edit();
                ed.putString("update_date", update_date);
                ed.putString("update_result_description", cont.getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available));
                ed.commit();
                break;
            // 7: the XML parser could not be created or given its input.
            case 7:
                if (auto_update)
                {
                    if (settings.getBoolean("notify_autoupdate_result", false))
                        ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_error, cont.getResources().getString(R.string.toast_error_xml_poolparser), true, 2, cont.getString(R.string.action_update_result));
                    repeat_alarm_set = CheckAlarmAndJob(sp, settings);
                }
                else {
                    Toast.makeText(cont, cont.getResources().getString(R.string.toast_error_xml_poolparser), Toast.LENGTH_LONG).show();
                }
                ed = sp.edit();
                ed.putString("update_result_description", cont.getResources().getString(R.string.toast_error_xml_poolparser));
                ed.commit();
                break;
            // 8: same message as 6, but the feed is two or more days behind the requested day, so
            // retries are cancelled rather than scheduled.
            case 8:
                if (auto_update)
                {
                    if (settings.getBoolean("notify_autoupdate_result", false))
                        ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_ok, cont.getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available), true, 2, cont.getString(R.string.action_update_result));
                }
                else {
                    Toast.makeText(cont, cont.getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available), Toast.LENGTH_LONG).show();
                }
                update_date = sdf.format(System.currentTimeMillis());
                ed = sp.edit();
                ed.putString("update_date", update_date);
                ed.putString("update_result_description", cont.getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available));
                ed.commit();
                repeat_alarm_set = CancelRepeatAlarmAndJob(sp);
                break;
            // 9: the euro feed's date is not today.
            case 9:
                if (auto_update)
                {
                    if (settings.getBoolean("notify_autoupdate_result", false))
                        ShowNotification(cont, R.drawable.ic_launcher, R.drawable.ic_ok, cont.getResources().getString(R.string.toast_today_currency_rates_not_yet_available), true, 2, cont.getString(R.string.action_update_result));
                }
                else {
                    Toast.makeText(cont, cont.getResources().getString(R.string.toast_today_currency_rates_not_yet_available), Toast.LENGTH_LONG).show();
                }
                update_date = sdf.format(System.currentTimeMillis());
                ed = sp.edit();
                ed.putString("update_date", update_date);
                ed.putString("update_result_description", cont.getResources().getString(R.string.toast_today_currency_rates_not_yet_available));
                ed.commit();
                repeat_alarm_set = CancelRepeatAlarmAndJob(sp);
                break;
            // 10: the euro feed had no rouble rate. Unlike the other codes it always shows a
            // toast, even for automatic updates, and touches no retry alarm.
            case 10:
                Toast.makeText(cont, cont.getResources().getString(R.string.toast_ruble_rate_not_found), Toast.LENGTH_LONG).show();
                update_date = sdf.format(System.currentTimeMillis());
                ed = sp.edit();
                ed.putString("update_date", update_date);
                ed.putString("update_result_description", cont.getResources().getString(R.string.toast_ruble_rate_not_found));
                ed.commit();
                break;

        }

        // Only automatic updates re-arm the regular alarm, and only when no retry alarm was set or
        // cancelled above.
        if (auto_update && !repeat_alarm_set)
        {
            SetAlarm(cont);
        }

        // Clears the busy flags raised by the tasks' onPreExecute before redrawing the widgets.
        CurrencyWidget.update = false;
        CurrencyWidget1x1.update = false;
        CurrencyWidget2x1.update = false;
        CurrencyWidget4x1.update = false;
        CurrencyWidget4x2FavList.update = false;

        CurrencyWidget.RefreshWidgets(cont);
        CurrencyWidget1x1.RefreshWidgets(cont);
        CurrencyWidget2x1.RefreshWidgets(cont);
        CurrencyWidget4x1.RefreshWidgets(cont);
        CurrencyWidget4x2FavList.RefreshWidgets(cont);

        // The diagram widget is redrawn only when rate history is being recorded.
        if (settings.getBoolean("currency_rates_dynamic", false))
        {
            CurrencyWidget4x2Diagram.RefreshWidgets(cont);
        }

        // Refreshes the persistent rate notification through MainActivity only when it is enabled
        // and a currency has been chosen for it.
        if (settings.getBoolean("rate_in_notification", false) &&
                !settings.getString("currency_in_notification", "").equals(""))
        {
            MainActivity.ActionOnService("update_Notification", cont);
        }
    }

    /**
     * Decides the retry after a failed automatic update. A configured repeat count of "0" means
     * retries are off and false is returned, so the caller sets the regular alarm. Otherwise the
     * remaining counter in currency_pref decides: above zero a repeat alarm is set, and while the
     * counter still equals the configured count the optional repeat job is scheduled too; at zero
     * the repeat sequence is cancelled and the counter reset. Both of those paths return true.
     */
    static boolean CheckAlarmAndJob(SharedPreferences sp, SharedPreferences settings)
    {
        String repeats = settings.getString("autoupdate_repeats_count", "0");
        if (!repeats.equals("0"))
        {
            int alarm_repeat_counter = sp.getInt("autoupdate_repeats", 0);
            if (alarm_repeat_counter > 0)
            {
                MainActivity.SetAlarmRepeat(alarm_repeat_counter, cont);
                // Compared as text: with the setting "3", a stored counter of 3 matches and
                // schedules the job, while counters 2 and 1 only set the repeat alarm.
                if (String.valueOf(alarm_repeat_counter).equals(repeats))
                {
                    if (settings.getBoolean("use_job_scheduler", false))
                    {
                        CurrencyApplication.ScheduleRepeatWork();
                    }
                }
            }
            else
            {
                MainActivity.CancelAlarmRepeatSetAlarm(cont);
                MainActivity.WriteAlarmRepeatCount(cont);
            }
            return true;
        }
        return false;
    }

    /**
     * Ends an active retry sequence after rates were received. Returns true only when the
     * is_autoupdate_repeats flag in currency_pref is set, telling UpdateResultProcessing to skip
     * SetAlarm.
     */
    static boolean CancelRepeatAlarmAndJob(SharedPreferences sp)
    {
        if (sp.getBoolean("is_autoupdate_repeats",false))
        {
            MainActivity.CancelAlarmRepeatSetAlarm(cont);
            MainActivity.WriteAlarmRepeatCount(cont);
            return true;
        }
        return false;
    }

    /**
     * Posts a notification for each stored rate alarm whose current rate lies outside its limits.
     * Alarms of the selected bank are joined with their currency code and current rate; the
     * combined setting queries both bank ids. Each row gets its own notification id from 3 upward,
     * above the result notification's 2.
     */
    static void ShowRateAlarmNotification(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String alarm_bank = sp.getString("app_bank","russian_cb");
        // Both query parameters carry the same bank id unless the combined setting splits them
        // just below.
        String[] bank_ids = new String[]{alarm_bank, alarm_bank};
        if (alarm_bank.equals("russian_european_cb"))
        {
            bank_ids[0] = "russian_cb";
            bank_ids[1] = "european_cb";
        }

        DatabaseAdapter dbHelper = new DatabaseAdapter(context);
        float rate;
        float min_rate;
        float max_rate;
        String notification_text;
        String min_max_text = "";
        int atrow_up;
        int atrow_down;

        // Swaps the arrow images so a rise can be shown in red and a fall in green.
        if (sp.getBoolean("invert_dynamic_color", false)){
            atrow_up = R.drawable.arrow_red_up;
            atrow_down = R.drawable.arrow_green_down;
        }
        else
        {
            atrow_up = R.drawable.arrow_green;
            atrow_down = R.drawable.arrow_red;
        }

        dbHelper.openRead();
        // Incremented for every row, notified or not, so a row's notification id follows its
        // position in the query result.
        int id_counter = 3;
        dbHelper.BeginTransaction();
        // Joins each alarm to its currency code and its current rate row; the two placeholders
        // take the bank ids built above.
        Cursor c = dbHelper.RawQuery("select AlC.GUID as GUID, AlC.min_value as min_value, AlC.max_value as max_value, RefC.char_code as char_code, DateC.currency as " +
                "rate, AlC.bank_id as bank_id from alarm_currency as AlC left join ref_currency as RefC on AlC.GUID=RefC.GUID " +
                "left join date_currency as DateC on AlC.GUID=DateC.GUID where AlC.bank_id=? or AlC.bank_id=?", bank_ids);
        if (c.moveToFirst())
        {
            int col_min_val = c.getColumnIndex("min_value");
            int col_max_val = c.getColumnIndex("max_value");
            int col_char_code = c.getColumnIndex("char_code");
            int col_rate = c.getColumnIndex("rate");
            do {
                // Reset per row; stored values use a decimal comma and are parsed after switching
                // it to a dot. A failed parse leaves every later value at 0, so an unparsable rate
                // keeps rate, min and max all 0 and no notification follows.
                min_rate = 0;
                max_rate = 0;
                rate = 0;
                try {
                    rate = Float.parseFloat(c.getString(col_rate).replace(",","."));
                    min_rate = Float.parseFloat(c.getString(col_min_val).replace(",","."));
                    max_rate = Float.parseFloat(c.getString(col_max_val).replace(",","."));
                } catch (NumberFormatException nfe) {
                    Log.d("MY_TAG", nfe.getLocalizedMessage());
                } catch (Exception e) {
                    Log.d("MY_TAG", e.getLocalizedMessage());
                }

                int id_flag = MainActivity.GetFlag(c.getString(col_char_code), context);
                // Example: code USD with rate 81.2f gives "USD 81,2: ", and with a max of 80 the
                // text goes on with the max label and "80,0".
                min_max_text = c.getString(col_char_code) + " " + String.valueOf(rate).replace(".",",") +": ";
                // Below min posts the down arrow and above max the up arrow; a rate inside the
                // range, or above an empty (0) max, posts nothing.
                if (rate < min_rate)
                {
                    notification_text = min_max_text +
                            context.getResources().getString(R.string.rate_down_min_value) + " "
                            + String.valueOf(min_rate) .replace(".",",");
                    ShowNotification(context, id_flag, atrow_down, notification_text, false, id_counter, context.getString(R.string.context_menu_alarm_rate));
                }
                else if (max_rate > 0 && rate > max_rate)
                {
                    notification_text = min_max_text +
                            context.getResources().getString(R.string.rate_up_max_value) + " "
                            + String.valueOf(max_rate).replace(".",",");
                    ShowNotification(context, id_flag, atrow_up, notification_text, false, id_counter, context.getString(R.string.context_menu_alarm_rate));
                }
                id_counter++;

            } while (c.moveToNext());
        }
        // The cursor is closed before the transaction opened around this read is ended.
        c.close();
        dbHelper.EndTransaction();
    }

    /**
     * Posts a notification with the given id plus a group summary. icon is the bitmap shown large
     * and notification_icon the small icon. show_actions adds the expanded text and the update
     * and settings buttons, and text becomes the summary's info line.
     */
    @SuppressLint("InlinedApi")
    public static void ShowNotification(Context context, int icon, int notification_icon, String content_text, boolean show_actions, int id, String text){

        // Tapping the notification brings MainActivity forward, reusing an existing instance
        // rather than stacking a new one.
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = null;
        // Apps targeting Android 12 must state mutability for a PendingIntent, so FLAG_MUTABLE is
        // used there; older versions use FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            resultPendingIntent = PendingIntent.getActivity(context, 0,
                    resultIntent, PendingIntent.FLAG_MUTABLE);
        }
        else
        {
            resultPendingIntent = PendingIntent.getActivity(context, 0,
                    resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Resources res = context.getResources();
        // System large-icon size; the bitmap is scaled to half of each side below.
        int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The update button broadcasts back to this receiver; onReceive matches the literal
        // "ru.telroria.currency.update", so the prefix plus ".update" has to produce that string
        // for the button to start an update.
        Intent update_intent = new Intent(context, AutoUpdateReciver.class);
        PendingIntent pendIntentUpdate = null;
        update_intent.setAction(CurrencyApplication.intent_action_prefix + ".update");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            pendIntentUpdate = PendingIntent.getBroadcast(context, 0, update_intent, PendingIntent.FLAG_MUTABLE);
        } else {
            // Request code 0 and the same intent make this one PendingIntent shared by every
            // notification's update button.
            pendIntentUpdate = PendingIntent.getBroadcast(context, 0, update_intent, 0);
        }


        // The settings button opens SettingsActivity with its parent activities on the back stack
        // and passes the notification id as an extra.
        Intent settings_intent = new Intent(context, SettingsActivity.class);
        settings_intent.putExtra("NOTIFICATION_ID", id);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack
        stackBuilder.addParentStack(SettingsActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(settings_intent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent settingsPendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            settingsPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE);
        } else {
            settingsPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Bitmap flags_bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
        // Public and static, so it can run before onReceive has set the preferences; they are
        // loaded here in that case.
        if (sp_default == null) {
            sp_default = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The sound preference holds a URI string: an empty value means silent, and an unset
        // preference falls back to the system default notification sound.
        String path = sp_default.getString("notification_sound",Settings.System.DEFAULT_NOTIFICATION_URI.toString());

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        // From Android 8 sound, lights and vibration belong to the channel, which is registered
        // again on every call; older versions set the sound on the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Ids below 3, as used for update results, show the ok or error image as the large
            // icon too; rate alarms keep the flag bitmap passed as icon.
            if (id < 3) {
                flags_bitmap = BitmapFactory.decodeResource(context.getResources(), notification_icon);
            }
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.action_update_result), NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (path.isEmpty()) {
                notificationChannel.setSound(null, null);
            }
            else {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                notificationChannel.setSound(Uri.parse(path), audioAttributes);
            }
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        else
        {
            if (path.isEmpty()) {
                mBuilder.setSound(null);
            }
            else {
                mBuilder.setSound(Uri.parse(path));
            }
        }
        //For another size, scale the bitmap object
        mBuilder.setSmallIcon(notification_icon);
        // Example: a large-icon size of 64 by 64 pixels gives a 32 by 32 bitmap; filtering is off
        // for the scale.
        mBuilder.setLargeIcon(Bitmap.createScaledBitmap(flags_bitmap, width / 2, height / 2, false));
        mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        mBuilder.setContentText(content_text);
        mBuilder.setTicker(context.getResources().getString(R.string.app_name));
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        mBuilder.setGroup(NOTIFICATION_CHANNEL_ID);
        // DEFAULT_SOUND is left out of the defaults, so the custom or empty sound set above is
        // kept.
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        mBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }
        // Within the group only the summary alerts, so several rate alarms posted together do not
        // each sound.
        mBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        // The big-text style replaces the decorated style set just above on older versions, and
        // the two buttons are added only here.
        if (show_actions){
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content_text));
            mBuilder.addAction(R.drawable.ic_action_refresh, context.getResources().getString(R.string.action_update_currency), pendIntentUpdate);
            mBuilder.addAction(R.drawable.ic_action_settings, context.getResources().getString(R.string.action_settings), settingsPendingIntent);
        }
        mBuilder.setContentIntent(resultPendingIntent);

        // Without the notification permission the call is skipped and nothing is queued for later.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            mNotificationManager.notify(id, mBuilder.build());
        }

        // From Android 7 a group summary with the fixed id -100 is posted or replaced on each
        // call, carrying text as its info line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_lp)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                    .setContentInfo(text)
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setGroup(NOTIFICATION_CHANNEL_ID)
                    .setGroupSummary(true)
                    .setAutoCancel(true);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                mNotificationManager.notify(-100, summaryBuilder.build());
            }
        }
    }

    /**
     * Maps a mobile network subtype to fast (true) or slow (false); the 2G-class types and iDEN
     * count as slow, and so does every subtype not listed, including unknown.
     */
    public static boolean isConnectionFast(int type){
        switch(type){
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false; // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return false; // ~ 14-64 kbps
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return false; // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true; // ~ 400-1000 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true; // ~ 600-1400 kbps
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false; // ~ 100 kbps
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return true; // ~ 2-14 Mbps
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return true; // ~ 700-1700 kbps
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return true; // ~ 1-23 Mbps
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true; // ~ 400-7000 kbps
            case TelephonyManager.NETWORK_TYPE_EHRPD: // API level 11
                return true; // ~ 1-2 Mbps
            case TelephonyManager.NETWORK_TYPE_EVDO_B: // API level 9
                return true; // ~ 5 Mbps
            case TelephonyManager.NETWORK_TYPE_HSPAP: // API level 13
                return true; // ~ 10-20 Mbps
            case TelephonyManager.NETWORK_TYPE_IDEN: // API level 8
                return false; // ~25 kbps
            case TelephonyManager.NETWORK_TYPE_LTE: // API level 11
                return true; // ~ 10+ Mbps
            case TelephonyManager.NETWORK_TYPE_NR: // API level 29
                return true; // 5G
            // Unknown
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return false;
        }
    }

    /**
     * Downloads one bank's daily XML feed and stores it. Inner rather than static, so
     * onPostExecute can reach the receiver's euro-task field. params[0] is the URL for the
     * requested date; params[1] is only checked for null and turns daily-dynamic handling on.
     * Field initializers read cont and sp_default when the task is built, so it has to be created
     * after onReceive.
     */
    class UpdateCurrencyTask extends AsyncTask<String,String, Integer>{

        /**
         * bel_sdf reads Belarus feed dates and sdf writes them back in date_format; both use the
         * default locale.
         */
        DatabaseAdapter dbHelper = new DatabaseAdapter(cont);
        SimpleDateFormat sdf = new SimpleDateFormat(date_format, Locale.getDefault());
        SimpleDateFormat bel_sdf = new SimpleDateFormat(bel_date_format,Locale.getDefault());
        /**
         * Read once per task: when set, history entries keep the feed value as it is instead of
         * being scaled for tenfold jumps.
         */
        boolean LeadToCurrentNominal =  sp_default.getBoolean("rate_dynamic_in_current_nominal",false);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Raises the widgets' busy flags and redraws them; UpdateResultProcessing lowers the
            // flags when the chain ends.
            CurrencyWidget.update = true;
            CurrencyWidget1x1.update = true;
            CurrencyWidget2x1.update = true;
            CurrencyWidget4x1.update = true;
            CurrencyWidget4x2FavList.update = true;

            CurrencyWidget.RefreshWidgets(cont);
            CurrencyWidget1x1.RefreshWidgets(cont);
            CurrencyWidget2x1.RefreshWidgets(cont);
            CurrencyWidget4x1.RefreshWidgets(cont);
            CurrencyWidget4x2FavList.RefreshWidgets(cont);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Starts as code 1 (no reply); each stage below overwrites it, and the returned value
            // travels through the oil and bitcoin tasks unchanged to UpdateResultProcessing.
            boolean rate_dinamic = sp_default.getBoolean("currency_rates_dynamic", false);
            String date = "";
            String yesterday = "";
            int result = 1;
            XmlPullParserFactory pullParserFactory;
            XmlPullParser parser = null;
            // Only the presence of the second parameter matters; the URL it holds is never
            // fetched.
            boolean yesterday_param = params[1] != null;

            String bank_id = sp_default.getString("app_bank","russian_cb");

            // The combined setting stores its Russian rows under russian_cb, the id used in every
            // query below.
            if (bank_id.equals("russian_european_cb")){
                bank_id = "russian_cb";
            }

            // Stored dates always use date_format whatever the bank's URL format; in tomorrow mode
            // date is tomorrow and yesterday is today.
            boolean tomorrow_rate = sp_default.getBoolean("tomorrow_rate", false);
            if (tomorrow_rate)
            {
                date = DateAdapter.GetTomorrowDateInFormat(date_format);
                yesterday = DateAdapter.GetCurrentDateInFormat(date_format);
            }
            else
            {
                date = DateAdapter.GetCurrentDateInFormat(date_format);
                yesterday = DateAdapter.GetYesterdayDateInFormat(date_format);
            }
            // Downloads the feed for the requested date; a null return keeps code 1 and skips all
            // parsing and database work.
            String data_from_web = UpdateCurrencyTaskAdapter.GetDatafromURL(params[0], cont);

            if (data_from_web != null) {
                try {
                    pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    parser = pullParserFactory.newPullParser();
                    // A failure while creating the parser or handing it the text gives code 7 and
                    // skips all database work.
                    parser.setInput(new StringReader(data_from_web));
                } catch (Exception ex) {
                    parser = null;
                    result = 7;
                }
            } else {
                result = 1;
            }

            // Set when the stored rates are not for the previous day and have to be loaded separately
            boolean load_yesterday = false;

            // Main pass: one transaction covers every currency row plus the home-currency and
            // basket rows, so an exception anywhere leaves it unmarked and gives code 2.
            if (parser != null) {

                // The clock-based comparison day; yesterday itself is replaced by the day before
                // the feed's own date once the root element is read.
                String default_yesterday = yesterday;
                String TagName = "";
                String CharCode = "";
                String CurrencyName = "";
                String GUID ="";
                String real_date = "";
                String NumCode = "";
                // Per-currency values are reset after each currency element, so a missing Nominal
                // defaults to 1 and a missing rate to zero.
                int Nominal = 1;
                String rate = "0,0000";
                Cursor c, c2;
                ContentValues cv;
                // openWtite and BeginTransaction precede every write; EndTransaction in the
                // finally block closes the transaction on every path.
                dbHelper.openWtite();
                dbHelper.BeginTransaction();
                try {
                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                        switch (parser.getEventType()) {
                            case XmlPullParser.START_TAG:
                                TagName = parser.getName();
                                // Russian feeds use Valute, the other banks Currency; the id
                                // attribute is accepted in three spellings.
                                if (parser.getName().equals("Valute") || parser.getName().equals("Currency")) {
                                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                                        if (parser.getAttributeName(i).equals("ID") || parser.getAttributeName(i).equals("id") || parser.getAttributeName(i).equals("Id")) {
                                            GUID = parser.getAttributeValue(i);
                                        }
                                    }
                                } else if (parser.getName().equals("ValCurs") || parser.getName().equals("DailyExRates")){
                                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                                        if (parser.getAttributeName(i).equals("Date") || parser.getAttributeName(i).equals("SetDate")) {
                                            String attr_date = parser.getAttributeValue(i);

                                            // Belarus dates arrive as month/day/year and are
                                            // reformatted; other feeds only get slashes turned
                                            // into dots, so 05/03/yyyy becomes 05.03.yyyy and an
                                            // already dotted date stays as it is.
                                            if (bank_id.equals("belorussian_nb")) {
                                                Date dt = bel_sdf.parse(attr_date);
                                                real_date = sdf.format(dt);
                                            } else {
                                                real_date = attr_date.replace("/", ".");
                                            }

                                            // yesterday becomes the day before the feed date,
                                            // falling back to the clock-based value when that date
                                            // cannot be parsed.
                                            try {
                                                long yesterday_date = DateAdapter.GetDate(DateAdapter.ParsDateFromFormat(real_date, date_format), -1);
                                                yesterday = DateAdapter.GetDateInFormat(yesterday_date, date_format);
                                            } catch (Exception e) {
                                                yesterday = default_yesterday;
                                            }
                                        }
                                    }
                                }
                                break;
                            case XmlPullParser.TEXT:
                                // Depth 3 is a child of a currency element under the root.
                                // Whitespace after a closing child sits at depth 2, so the check
                                // keeps it from overwriting the value stored under the still-set
                                // TagName.
                                if (parser.getDepth() == 3) {
                                    if (TagName.equals("Name")) {
                                        CurrencyName = parser.getText();
                                    }
                                    if (TagName.equals("NumCode")) {
                                        NumCode = parser.getText();
                                    }
                                    if (TagName.equals("CharCode")) {
                                        CharCode = parser.getText();
                                    }
                                    // Russian feeds call the unit count Nominal and the value
                                    // Value, the other feeds Scale and Rate. A non-numeric nominal
                                    // throws and ends the pass with code 2.
                                    if (TagName.equals("Nominal") || TagName.equals("Scale")) {
                                        Nominal = Integer.parseInt(parser.getText());
                                    }
                                    if (TagName.equals("Value") || TagName.equals("Rate")) {
                                        // The decimal point becomes a comma, the form used for all
                                        // stored rates.
                                        rate = UpdateCurrencyTaskAdapter.AddDecimalZeroIfNeeded(parser.getText().replace(".", ","));
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if (parser.getName().equals("Valute") || parser.getName().equals("Currency")) {

                                    // For these banks the stored key is the feed id followed by
                                    // the char code, so id 145 with USD gives 145USD.
                                    if(bank_id.equals("belorussian_nb") || bank_id.equals("ukrainian_nb"))
                                    {
                                        GUID += CharCode;
                                    }
                                    cv = new ContentValues();
                                    cv.put("GUID", GUID);
                                    cv.put("num_code", NumCode);
                                    cv.put("char_code", CharCode);
                                    cv.put("nominal", Nominal);
                                    cv.put("bank_id", bank_id);
                                    // ref_currency is keyed by GUID and bank together, so the same
                                    // GUID may hold a row for each bank.
                                    c = dbHelper.query("ref_currency",null,"GUID=? and bank_id=?",new String[] {GUID,bank_id},null,null ,null);
                                    if (c.moveToFirst()){
                                        int col_cur = c.getColumnIndex("name");
                                        int col_eng = c.getColumnIndex("eng_name");
                                        int col_char_code = c.getColumnIndex("char_code");
                                        // When either stored name is missing both are set from the
                                        // feed, or to fixed names for a stored BYN row; otherwise
                                        // the stored names are written back unchanged.
                                        if (c.getString(col_cur) == null || c.getString(col_eng) == null){
                                            cv.put("name", CurrencyName);
                                            cv.put("eng_name", CurrencyName);
                                            if (c.getString(col_char_code).equals("BYN")){
                                                cv.put("name", "Белорусский рубль");
                                                cv.put("eng_name", "Belarussian Ruble");
                                            }
                                        } else {
                                            cv.put("name", c.getString(col_cur));
                                            cv.put("eng_name", c.getString(col_eng));
                                        }

                                        dbHelper.update("ref_currency", cv,"GUID=? and bank_id=?", new String[] {GUID,bank_id});
                                    } else {
                                        cv.put("name", CurrencyName);
                                        cv.put("eng_name", CurrencyName);
                                        // A new reference row takes the feed name for both the
                                        // local and the English name.
                                        dbHelper.insert("ref_currency", null, cv);
                                    }
                                    c.close();

                                    cv = new ContentValues();
                                    cv.put("GUID", GUID);
                                    // date is the day the rate applies to: in tomorrow mode it is
                                    // tomorrow when the feed delivered tomorrow, otherwise today
                                    // (which default_yesterday holds in that mode). real_date
                                    // always keeps the feed's own date.
                                    if (!tomorrow_rate) {
                                        cv.put("date", date);
                                    } else {
                                        cv.put("date", real_date.equals(date) ? date : default_yesterday);
                                    }
                                    cv.put("real_date", real_date);
                                    cv.put("currency", rate);
                                    // date_currency is keyed by GUID alone, without the bank.
                                    c = dbHelper.query("date_currency", null, "GUID=?", new String[]{GUID}, null, null, null);
                                    if (c.moveToFirst()) {

                                        // Daily dynamic is computed only for an existing row and
                                        // only when the second parameter was given.
                                        if (yesterday_param) {

                                            int col_date = c.getColumnIndex("date");
                                            int col_value = c.getColumnIndex("currency");
                                            int col_daily_date = c.getColumnIndex("daily_dynamic_date");

                                            try {
                                                String date_in_db = c.getString(col_date);
                                                String value_in_db = c.getString(col_value);
                                                // Nothing changes when the stored dynamic already
                                                // refers to the comparison day; the update below
                                                // then leaves the dynamic columns as they are.
                                                if (!c.getString(col_daily_date).equals(yesterday)) {
                                                    // The stored rate can serve as the base only if it
                                                    // is from the comparison day; otherwise that day's
                                                    // feed is fetched in the second pass.
                                                    if (!date_in_db.equals(default_yesterday)) {
                                                        load_yesterday = true;
                                                    } else {
                                                        float daily_dyn = UpdateCurrencyTaskAdapter.CalcDailyDynamic(value_in_db, rate, bank_id);
                                                        if (daily_dyn > 0) {
                                                            // Four decimals, half-even, with a leading plus when
                                                            // positive: a change of 0.5 is stored as +0,5000 and
                                                            // one of -1.25 as -1,2500.
                                                            cv.put("daily_dynamic", "+" + String.valueOf(new BigDecimal(daily_dyn).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ","));
                                                        } else {
                                                            cv.put("daily_dynamic", String.valueOf(new BigDecimal(daily_dyn).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ","));
                                                        }
                                                        cv.put("daily_dynamic_date", default_yesterday);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // Any failure, such as a null column, zeroes the
                                                // dynamic with the placeholder date and asks for the
                                                // second pass.
                                                cv.put("daily_dynamic", "0,0000");
                                                cv.put("daily_dynamic_date", "01.01.1900");
                                                load_yesterday = true;
                                            }
                                        } else {
                                            // Without the second parameter the dynamic is reset to
                                            // zero with the placeholder date.
                                            cv.put("daily_dynamic", "0,0000");
                                            cv.put("daily_dynamic_date", "01.01.1900");
                                        }
                                        dbHelper.update("date_currency", cv, "GUID=?", new String[]{GUID});
                                    } else {
                                        // A new currency goes to the end of the list: one past the
                                        // highest sort_order, or 0 in an empty table.
                                        int sort_order = 0;
                                        c2 = dbHelper.RawQuery("select sort_order from date_currency order by sort_order desc limit 1", null);
                                        if (c2.moveToFirst()) {
                                            sort_order = Integer.parseInt(c2.getString(c2.getColumnIndex("sort_order")));
                                            sort_order += 1;
                                        }

                                        c2.close();
                                        cv.put("sort_order", String.valueOf(sort_order));
                                        cv.put("daily_dynamic", "0,0000");
                                        cv.put("daily_dynamic_date", "01.01.1900");
                                        dbHelper.insert("date_currency", null, cv);
                                    }
                                    c.close();

                                    // Rate history is kept only for favourites, and only when
                                    // history recording is switched on.
                                    if (rate_dinamic) {
                                        c = dbHelper.query("favorite_currency",null,"GUID=?",new String[] {GUID},null,null,null);
                                        if (c.moveToFirst())
                                        {
                                            // Timestamp of the history entry: now, or one day
                                            // ahead when tomorrow's rates arrived.
                                            long d = System.currentTimeMillis();
                                            if (tomorrow_rate && real_date.equals(date))
                                            {
                                                d = DateAdapter.GetDate(d, 1);
                                            }

                                            // Latest history entry at or before that time; a new
                                            // entry is added only when its rate text differs from
                                            // the new rate.
                                            c2 = dbHelper.RawQuery("select DC.GUID as GUID,DC.currency as currency from dynamic_currency as DC where DC.GUID = ? and DC.date <= ? order by DC.date desc limit 1",
                                                    new String[]{GUID,String.valueOf(d)});
                                            if (c2.moveToFirst()) {
                                                try {
                                                    String last_db_cur = c2.getString(c2.getColumnIndex("currency"));
                                                    if (!last_db_cur.equals(rate)) {

                                                        if (LeadToCurrentNominal) {
                                                            UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, rate, d, dbHelper);
                                                        } else {
                                                            float fValue_last = Float.parseFloat(last_db_cur.replace(",", "."));
                                                            float fValue_curr = Float.parseFloat(rate.replace(",", "."));
                                                            float f = fValue_curr - fValue_last;
                                                            float fValue = fValue_curr;
                                                            // A jump of 50 or more is scaled by ten: last
                                                            // 45,1200 and new 451,3000 differ by 406.18, so
                                                            // 45,1300 is recorded; a drop of 50 or more is
                                                            // multiplied by ten instead.
                                                            if (f >= 50) {
                                                                fValue = fValue_curr / 10;
                                                            } else if (f <= -50) {
                                                                fValue = fValue_curr * 10;
                                                            }

                                                            UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, String.valueOf(new BigDecimal(fValue).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ","), d, dbHelper);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // A failure while recording history is printed and
                                                    // skipped, so the rate rows above are still kept.
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                try {
                                                    UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, rate, d, dbHelper);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            c2.close();
                                        }
                                        c.close();
                                    }

                                    // Reset after each currency so its values cannot leak into the
                                    // next element.
                                    rate = "0,0000";
                                    GUID ="";
                                    TagName = "";
                                    CharCode = "";
                                    CurrencyName = "";
                                    NumCode = "";
                                    Nominal = 1;
                                }
                                break;
                        }
                        parser.next();
                    }

                    // After all currencies, the bank's home-currency row is written with the same
                    // date choice as the currency rows, followed by its daily dynamic.
                    if (bank_id.equals("russian_cb"))
                    {
                        if (tomorrow_rate)
                        {
                            if (real_date.equals(date)) {
                                UpdateCurrencyTaskAdapter.RecordRubleRate(date, real_date, dbHelper);
                            } else {
                                UpdateCurrencyTaskAdapter.RecordRubleRate(default_yesterday, real_date, dbHelper);
                            }
                        }
                        else
                        {
                            UpdateCurrencyTaskAdapter.RecordRubleRate(date, real_date, dbHelper);
                        }
                        // Receives the feed-based comparison day and the second-parameter flag.
                        UpdateCurrencyTaskAdapter.RecordRubleDailyDynamic(yesterday, dbHelper, yesterday_param);
                    }
                    else if (bank_id.equals("belorussian_nb"))
                    {
                        if (tomorrow_rate)
                        {
                            if (real_date.equals(date)) {
                                UpdateCurrencyTaskAdapter.RecordBelRubleRate(date, real_date, dbHelper);
                            } else {
                                UpdateCurrencyTaskAdapter.RecordBelRubleRate(default_yesterday, real_date, dbHelper);
                            }
                        }
                        else
                        {
                            UpdateCurrencyTaskAdapter.RecordBelRubleRate(date, real_date, dbHelper);
                        }
                        UpdateCurrencyTaskAdapter.RecordBelRubleDailyDynamic(yesterday, dbHelper, yesterday_param);
                    }
                    else if (bank_id.equals("ukrainian_nb"))
                    {
                        if (tomorrow_rate)
                        {
                            if (real_date.equals(date)) {
                                UpdateCurrencyTaskAdapter.RecordHryvniaRate(date, real_date, dbHelper);
                            } else {
                                UpdateCurrencyTaskAdapter.RecordHryvniaRate(default_yesterday, real_date, dbHelper);
                            }
                        }
                        else
                        {
                            UpdateCurrencyTaskAdapter.RecordHryvniaRate(date, real_date, dbHelper);
                        }
                        UpdateCurrencyTaskAdapter.RecordHryvniaDailyDynamic(yesterday, dbHelper, yesterday_param);
                    }

                    // Optional basket row, dated like the other rows: today in tomorrow mode when
                    // tomorrow's feed was not out yet.
                    if (sp_default.getBoolean("use_currency_basket",false))
                    {
                        if (tomorrow_rate && !real_date.equals(date)) {
                            UpdateCurrencyTaskAdapter.RecordCurrencyBasketRate(default_yesterday, real_date, yesterday, yesterday_param, dbHelper, sp_default);
                        }
                        else
                        {
                            UpdateCurrencyTaskAdapter.RecordCurrencyBasketRate(date, real_date, yesterday, yesterday_param, dbHelper, sp_default);
                        }
                        UpdateCurrencyTaskAdapter.RecordCurrencyBasketDailyDynamic(yesterday, dbHelper, yesterday_param, sp_default);
                    }
                    // Marked successful before the result code is chosen, so a failure in the date
                    // comparison below keeps the stored data.
                    dbHelper.SetTransactionSuccessful();
                    // Feed date equal to the requested date gives 4; otherwise 5 without tomorrow
                    // mode, and in tomorrow mode 8 when the feed is two or more days behind, else
                    // 6. Example: a request for day D+1 answered with day D gives 6, answered with
                    // day D-1 gives 8.
                    if (!real_date.equals(date)) {
                        if (!tomorrow_rate) {
                            result = 5;
                        } else {
                            try {
                                result = DateAdapter.GetBeginningOfTheDate(DateAdapter.ParsDateFromFormat(real_date, "dd.MM.yyyy")) <= DateAdapter.GetDate(DateAdapter.GetBeginningOfTheDate(DateAdapter.ParsDateFromFormat(date, "dd.MM.yyyy")),-2) ? 8 : 6;
                            } catch (Exception e) {
                                result = 6;
                            }
                        }
                    } else {
                        result = 4;
                    }
                } catch (Exception e) {
                    // Any exception inside the pass, from parsing or from the database, gives code
                    // 2.
                    result = 2;
                } finally {
                    // Runs on every path, after a successful mark or not.
                    dbHelper.EndTransaction();
                }
            }

            // Second pass fetches the comparison day's feed to compute daily dynamics where stored
            // rates were from another day. It runs whenever the parser was created, even if the
            // main pass ended in an exception.
            if (parser != null && load_yesterday && params[1] != null) {
                if (bank_id.equals("russian_cb"))
                {
                    // yesterday here is the day before the feed date, already in date_format,
                    // which is also the Russian URL format.
                    data_from_web = UpdateCurrencyTaskAdapter.GetDatafromURL(CurrencyApplication.Russian_URL + yesterday, cont);
                }
                else if (bank_id.equals("belorussian_nb"))
                {
                    String yesterday_bel;
                    try {
                        // Converted to the Belarus format; if parsing fails the dotted form is
                        // sent as it is.
                        Date dt = sdf.parse(yesterday);
                        yesterday_bel = bel_sdf.format(dt);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        yesterday_bel = yesterday;
                    }
                    data_from_web = UpdateCurrencyTaskAdapter.GetDatafromURL(CurrencyApplication.Belorussian_URL + yesterday_bel, cont);
                }
                else if (bank_id.equals("ukrainian_nb"))
                {
                    SimpleDateFormat ukr_sdf = new SimpleDateFormat(ukr_date_format, Locale.getDefault());
                    String yesterday_ukr;
                    try {
                        Date dt = sdf.parse(yesterday);
                        yesterday_ukr = ukr_sdf.format(dt);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        yesterday_ukr = yesterday;
                    }
                    // Removing dots matters only on the fallback path, where it turns a dotted
                    // date into the separator-free format.
                    data_from_web = UpdateCurrencyTaskAdapter.GetDatafromURL(CurrencyApplication.Ukrainian_URL + yesterday_ukr.replace(".", ""), cont);
                }

                XmlPullParser yesterday_parser;
                try {
                    pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    yesterday_parser = pullParserFactory.newPullParser();
                    // A null download makes StringReader throw, which lands in the catch and skips
                    // this pass.
                    yesterday_parser.setInput(new StringReader(data_from_web));
                } catch (Exception ex) {
                    yesterday_parser = null;
                }

                // Separate transaction from the main pass, which has already ended, so a failure
                // here does not affect the rows it wrote.
                if (yesterday_parser != null) {
                    dbHelper.openWtite();
                    dbHelper.BeginTransaction();
                    String TagName = "";
                    String CharCode = "";
                    String GUID = "";
                    String rate = "0,0000";
                    Cursor c;
                    ContentValues cv;
                    try {
                        while (yesterday_parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                            switch (yesterday_parser.getEventType()) {
                                case XmlPullParser.START_TAG:
                                    TagName = yesterday_parser.getName();
                                    if (yesterday_parser.getName().equals("Valute") || yesterday_parser.getName().equals("Currency")) {
                                        for (int i = 0; i < yesterday_parser.getAttributeCount(); i++) {
                                            if (yesterday_parser.getAttributeName(i).equals("ID") || yesterday_parser.getAttributeName(i).equals("id") || yesterday_parser.getAttributeName(i).equals("Id")) {
                                                GUID = yesterday_parser.getAttributeValue(i);
                                            }
                                        }
                                    }
                                    break;
                                case XmlPullParser.TEXT:
                                    // Only the id, rate and char code are needed from the previous
                                    // day's feed; the same depth rule as in the main pass applies.
                                    if (yesterday_parser.getDepth() == 3) {
                                        if (TagName.equals("Value") || TagName.equals("Rate")) {
                                            rate = UpdateCurrencyTaskAdapter.AddDecimalZeroIfNeeded(yesterday_parser.getText().replace(".", ","));
                                        }
                                        if (TagName.equals("CharCode")) {
                                            CharCode = yesterday_parser.getText();
                                        }
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    if (yesterday_parser.getName().equals("Valute") || yesterday_parser.getName().equals("Currency")) {
                                        if (bank_id.equals("belorussian_nb") || bank_id.equals("ukrainian_nb")) {
                                            GUID += CharCode;
                                        }
                                        cv = new ContentValues();
                                        cv.put("daily_dynamic_date", yesterday);
                                        c = dbHelper.query("date_currency", null, "GUID=?", new String[]{GUID}, null, null, null);
                                        // Only existing rows are updated; a currency absent from
                                        // the main pass gets no row here.
                                        if (c.moveToFirst()) {
                                            int col_value = c.getColumnIndex("currency");
                                            try {
                                                // The older rate goes first and the stored current
                                                // rate second, the same order as in the main pass.
                                                float daily_dyn = UpdateCurrencyTaskAdapter.CalcDailyDynamic(rate, c.getString(col_value), bank_id);
                                                if (daily_dyn > 0) {
                                                    cv.put("daily_dynamic", "+" + String.valueOf(new BigDecimal(daily_dyn).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ","));
                                                } else {
                                                    cv.put("daily_dynamic", String.valueOf(new BigDecimal(daily_dyn).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ","));
                                                }
                                            } catch (Exception e) {
                                                cv.put("daily_dynamic", "0,0000");
                                                cv.put("daily_dynamic_date", "01.01.1900");
                                            }
                                            dbHelper.update("date_currency", cv, "GUID=?", new String[]{GUID});
                                        }
                                        c.close();
                                        rate = "0,0000";
                                        TagName = "";
                                        CharCode = "";
                                        GUID = "";
                                    }
                                    break;
                            }
                            yesterday_parser.next();
                        }

                        // The R01000 row, if present, only gets its dynamic date moved to the
                        // comparison day; its value is not recomputed here.
                        c = dbHelper.query("date_currency", null, "GUID=?", new String[]{"R01000"}, null, null, null);
                        cv = new ContentValues();
                        cv.put("daily_dynamic_date", yesterday);
                        if (c.moveToFirst()) {
                            dbHelper.update("date_currency", cv, "GUID=?", new String[]{"R01000"});
                        }
                        c.close();
                        // Home-currency and basket dynamics are recomputed now that the previous
                        // day's rates are in place.
                        if (bank_id.equals("russian_cb")) {
                            UpdateCurrencyTaskAdapter.RecordRubleDailyDynamic(yesterday, dbHelper, yesterday_param);
                        } else if (bank_id.equals("belorussian_nb")) {
                            UpdateCurrencyTaskAdapter.RecordBelRubleDailyDynamic(yesterday, dbHelper, yesterday_param);
                        } else if (bank_id.equals("ukrainian_nb")) {
                            UpdateCurrencyTaskAdapter.RecordHryvniaDailyDynamic(yesterday, dbHelper, yesterday_param);
                        }
                        if (sp_default.getBoolean("use_currency_basket",false)) {
                            UpdateCurrencyTaskAdapter.RecordCurrencyBasketDailyDynamic(yesterday, dbHelper, yesterday_param, sp_default);
                        }
                        dbHelper.SetTransactionSuccessful();
                    } catch (Exception e) {
                        // A failure here turns the whole result into code 2, even after a
                        // successful main pass.
                        result = 2;
                    } finally {
                        dbHelper.EndTransaction();
                    }
                }
            }
            // The main pass's code, unless the second pass failed.
            return result;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Continues the chain. The combined setting hands over to the euro task, whose own
            // result replaces this one; otherwise the oil task, then the bitcoin task gets this
            // code as its second parameter, or the result is processed directly.
            if (sp_default.getString("app_bank","russian_cb").equals("russian_european_cb")) {
                if(update_eurobank_currency_task == null ||
                        update_eurobank_currency_task.getStatus().equals(AsyncTask.Status.FINISHED))
                {
                    update_eurobank_currency_task = new UpdateEurobankCurrencyTask();
                    update_eurobank_currency_task.execute(new String[]{CurrencyApplication.Eurobank_URL});
                }
            }
            else if (sp_default.getBoolean("use_oil", false))
            {
                // The code is also stored now, before the oil task runs.
                SharedPreferences sp = cont.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("update_result", integer);
                ed.commit();
                // An oil task that is still running blocks a new one.
                if(update_oil_task == null ||
                        update_oil_task.getStatus().equals(AsyncTask.Status.FINISHED))
                {
                    update_oil_task = new UpdateOilJsonTask();
                    update_oil_task.execute(new String[]{CurrencyApplication.Oil_URL,String.valueOf(integer)});
                }
            }
            else if (sp_default.getBoolean("use_bitcoin", false))
            {
                if(update_bitcoin_task == null ||
                        update_bitcoin_task.getStatus().equals(AsyncTask.Status.FINISHED))
                {
                    update_bitcoin_task = new UpdateBitcoinTask();
                    update_bitcoin_task.execute(new String[]{CurrencyApplication.Bitcoin_URL,String.valueOf(integer)});
                }
            }
            else
            {
                UpdateResultProcessing(integer);
            }
        }
    }

    /**
     * Loads the euro reference feed and converts its rates into roubles using the feed's own
     * rouble rate. Two passes run over the same XML: the first finds the rouble rate, the second
     * stores each currency. Dates come from the clock and the feed; tomorrow mode is not
     * consulted.
     */
    public static class UpdateEurobankCurrencyTask extends AsyncTask<String,Integer, Integer>{

        /**
         * Created with the task from the static context, so the task has to be built after
         * onReceive.
         */
        DatabaseAdapter dbHelper = new DatabaseAdapter(cont);
        /**
         * Date from the latest Cube element carrying a time attribute.
         */
        String ValutaDate = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same busy-flag handling as the bank task; UpdateResultProcessing clears the flags.
            CurrencyWidget.update = true;
            CurrencyWidget1x1.update = true;
            CurrencyWidget2x1.update = true;
            CurrencyWidget4x1.update = true;
            CurrencyWidget4x2FavList.update = true;

            CurrencyWidget.RefreshWidgets(cont);
            CurrencyWidget1x1.RefreshWidgets(cont);
            CurrencyWidget2x1.RefreshWidgets(cont);
            CurrencyWidget4x1.RefreshWidgets(cont);
            CurrencyWidget4x2FavList.RefreshWidgets(cont);
        }

        @Override
        protected Integer doInBackground(String... params) {

            String date = "";
            String GUID ="";
            String Value = "";
            int result = 1;
            int Nominal = 1;
            String yesterday = "";
            Cursor c, c2;
            ContentValues cv;
            String bank_id = "european_cb";

            // Stored dates start as today and the day before, and are replaced by the feed date
            // and its previous day when the feed is not from today.
            date = DateAdapter.GetCurrentDateInFormat(date_format);
            yesterday = DateAdapter.GetYesterdayDateInFormat(date_format);

            SimpleDateFormat sdf_eurobank = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            // Today in the feed's year-month-day form, compared with the feed's time attribute to
            // detect an older feed.
            String FormatedDate = sdf_eurobank.format(DateAdapter.GetDate(System.currentTimeMillis(), 0));
            String currency_changed_date = FormatedDate;

            boolean dailydynamic = sp_default.getBoolean("daily_dynamic", true);
            boolean rate_dinamic = sp_default.getBoolean("currency_rates_dynamic",false);

            // The single parameter is the only URL fetched; a null return keeps code 1.
            String data_from_web = UpdateCurrencyTaskAdapter.GetDatafromURL(params[0], cont);
            if (data_from_web != null) {

                XmlPullParserFactory pullParserFactory;
                XmlPullParser parser = null;

                try {
                    pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    parser = pullParserFactory.newPullParser();

                    parser.setInput(new StringReader(data_from_web));
                } catch (Exception ex) {
                    parser = null;
                    result = 7;
                }

                if (parser != null) {
                    String Value_RUB = "0";
                    try {
                        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                            if (parser.getEventType() == XmlPullParser.START_TAG &&
                                    parser.getName().equals("Cube")) {
                                // Currency rows are Cube elements with attributes but no time
                                // attribute; the one whose currency is RUB gives the conversion
                                // base.
                                if ((parser.getAttributeCount() > 0 && parser.getAttributeValue(null, "time") == null)
                                        && (parser.getAttributeValue(null, "currency").equals("RUB"))) {
                                    Value_RUB = parser.getAttributeValue(null, "rate").replace(".", ",");
                                }
                            }
                            parser.next();
                        }
                    } catch (Exception e) {
                        // A feed that fails to parse is reported as a parse error (2), not as a
                        // missing rouble rate.
                        result = 2;
                    }

                    // The parser is rewound by handing it the same text again for the second pass.
                    try {
                        parser.setInput(new StringReader(data_from_web));
                    }
                    catch (XmlPullParserException e)
                    {
                       parser = null;
                    }

                    if (parser != null) {
                        // No rouble rate gives code 10, unless the first pass already reported 2.
                        if (Value_RUB.equals("0")){
                            if (result != 2) result = 10;
                        }
                        else{
                            // A rouble rate found before a first-pass failure still lets this pass
                            // run and set its own code.
                            float Currency_Rub = Float.parseFloat(Value_RUB.replace(",","."));
                            dbHelper.openWtite();
                            dbHelper.BeginTransaction();
                            try {
                                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                                    if (parser.getEventType() == XmlPullParser.START_TAG &&
                                            parser.getName().equals("Cube")){
                                        if (parser.getAttributeCount() > 0) {
                                            // A Cube with time carries the feed date for the Cube
                                            // rows inside it.
                                            ValutaDate = parser.getAttributeValue(null, "time");
                                            if (ValutaDate != null) {
                                                currency_changed_date = ValutaDate;
                                            }
                                            else {
                                                // Dates are rebuilt only when the feed date is not
                                                // today: date becomes that day in date_format and
                                                // yesterday the day before it.
                                                if (!currency_changed_date.equals(FormatedDate))
                                                {
                                                    long todate = sdf_eurobank.parse(currency_changed_date).getTime();
                                                    date = DateAdapter.GetDateInFormat(todate, date_format);

                                                    long yesterday_date = DateAdapter.GetDate(todate, -1);
                                                    yesterday = DateAdapter.GetDateInFormat(yesterday_date, date_format);
                                                }
                                                GUID = parser.getAttributeValue(null, "currency");
                                                Value = parser.getAttributeValue(null, "rate").replace(".", ",");
                                                c = dbHelper.query("ref_currency", null, "GUID=?", new String[]{GUID}, null, null, null);
                                                if (c.moveToFirst()) {
                                                    // Nominal is taken from the stored reference row
                                                    // with this code.
                                                    Nominal =  c.getInt(c.getColumnIndex("nominal"));
                                                }
                                                c.close();

                                                cv = new ContentValues();
                                                // A stored nominal of 0 is repaired to 1 before it
                                                // is used as a multiplier.
                                                if (Nominal == 0) {
                                                    cv.put("GUID", GUID);
                                                    cv.put("nominal", 1);
                                                    dbHelper.update("ref_currency", cv, "GUID=?", new String[]{GUID});
                                                    Nominal = 1;
                                                }
                                                float Currency_From_WEB = Float.parseFloat(Value.replace(",","."));
                                                // Roubles for Nominal units are the rouble rate
                                                // divided by the currency's rate: rouble rate 100,
                                                // currency rate 1.08 and nominal 1 give 92,5926.
                                                if (Currency_Rub != 0f) {
                                                    Currency_From_WEB = Currency_Rub / Currency_From_WEB;
                                                    Currency_From_WEB = Currency_From_WEB * Nominal;

                                                    // A value of 100 or more is brought down by
                                                    // shrinking the nominal tenfold while it is at least
                                                    // 10, storing each new nominal.
                                                    while (Currency_From_WEB / 100 >= 1f && Nominal >= 10) {
                                                        Currency_From_WEB = Currency_From_WEB / 10f;
                                                        Nominal = Nominal / 10;
                                                        cv = new ContentValues();
                                                        cv.put("GUID", GUID);
                                                        cv.put("nominal",Nominal);
                                                        dbHelper.update("ref_currency",cv,"GUID=?",new String[] {GUID});
                                                    }

                                                    if (!GUID.equals("RUB")) {
                                                        // A value under 10 is raised by growing the nominal
                                                        // tenfold: rouble rate 100 and a rate of 160 give
                                                        // 0.625 per unit, so nominal 100 and value 62,5000
                                                        // are stored.
                                                        while (Currency_From_WEB < 10) {
                                                            Nominal = Nominal * 10;
                                                            cv = new ContentValues();
                                                            cv.put("GUID", GUID);
                                                            cv.put("nominal",Nominal);
                                                            dbHelper.update("ref_currency",cv,"GUID=?",new String[] {GUID});
                                                            Currency_From_WEB = Currency_From_WEB * 10f;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // The rouble itself is stored as 1 per 1.
                                                        cv = new ContentValues();
                                                        cv.put("GUID", GUID);
                                                        cv.put("nominal",1);
                                                        dbHelper.update("ref_currency",cv,"GUID=?",new String[] {GUID});

                                                        Currency_From_WEB = 1f;
                                                    }
                                                    Value = String.valueOf(new BigDecimal(Currency_From_WEB).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ",");
                                                } else {
                                                    // Without a rouble base the feed value is stored as
                                                    // it is, to four decimals.
                                                    float fValue = Float.parseFloat(Value.replace(",","."));
                                                    Value = String.valueOf(new BigDecimal(fValue).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ",");
                                                }

                                                cv = new ContentValues();
                                                cv.put("GUID", GUID);
                                                // date is always today here, while real_date holds
                                                // the feed date.
                                                cv.put("date", DateAdapter.GetCurrentDateInFormat(date_format));
                                                cv.put("currency", Value);
                                                cv.put("real_date", date);
                                                c = dbHelper.query("date_currency", null, "GUID=?", new String[]{GUID}, null, null, null);

                                                if (c.moveToFirst()) {

                                                    // The stored rate serves as the base only if its
                                                    // feed date is the comparison day; otherwise the
                                                    // dynamic becomes zero. A stored dynamic that
                                                    // already refers to that day is kept.
                                                    if (dailydynamic) {
                                                        int col_date = c.getColumnIndex("real_date");
                                                        int col_value = c.getColumnIndex("currency");
                                                        int col_daily_date = c.getColumnIndex("daily_dynamic_date");
                                                        String real_date_in_db = c.getString(col_date);
                                                        String value_in_db = c.getString(col_value);
                                                        String daily_date_in_db = c.getString(col_daily_date);

                                                        cv.put("daily_dynamic_date", yesterday);
                                                        if (!daily_date_in_db.equals(yesterday)) {
                                                            if (real_date_in_db.equals(yesterday)) {
                                                                //дневная динамика
                                                                float fl = UpdateCurrencyTaskAdapter.CalcDailyDynamic(value_in_db, Value, bank_id);
                                                                if (fl > 0) {
                                                                    cv.put("daily_dynamic", "+" + String.valueOf(new BigDecimal(fl).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ","));
                                                                } else {
                                                                    cv.put("daily_dynamic", String.valueOf(new BigDecimal(fl).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ","));
                                                                }
                                                            }
                                                            else {
                                                                cv.put("daily_dynamic", "0,0000");
                                                            }
                                                        }
                                                    }
                                                    else
                                                    {
                                                        cv.put("daily_dynamic", "0,0000");
                                                        cv.put("daily_dynamic_date", "01.01.1900");
                                                    }
                                                    dbHelper.update("date_currency", cv, "GUID=?", new String[]{GUID});
                                                } else {
                                                    // A new row goes after the highest sort_order, with
                                                    // a zero dynamic dated the comparison day.
                                                    int sort_order = 0;
                                                    c2 = dbHelper.RawQuery("select sort_order from date_currency order by sort_order desc limit 1", null);
                                                    if (c2.moveToFirst()) {
                                                        sort_order = Integer.parseInt(c2.getString(c2.getColumnIndex("sort_order")));
                                                        sort_order += 1;
                                                    }
                                                    c2.close();

                                                    cv.put("sort_order", String.valueOf(sort_order));
                                                    cv.put("daily_dynamic", "0,0000");
                                                    cv.put("daily_dynamic_date", yesterday);

                                                    dbHelper.insert("date_currency", null, cv);
                                                }
                                                c.close();

                                                if (rate_dinamic) {
                                                    c = dbHelper.query("favorite_currency",null,"GUID=?",new String[] {GUID},null,null,null);
                                                    if (c.moveToFirst())
                                                    {
                                                        // History entries from this feed are stamped one day
                                                        // ahead of now.
                                                        long d = DateAdapter.GetDate(System.currentTimeMillis(),1);

                                                        // Ordered newest first, so the first row is the
                                                        // latest entry at or before that time.
                                                        c2 = dbHelper.query("dynamic_currency", null, "GUID = ? and date <= ?",
                                                                new String[]{GUID,String.valueOf(d)}, null, null, "date desc");
                                                        if (c2.moveToFirst()) {
                                                            try {
                                                                String last_db_cur = c2.getString(c2.getColumnIndex("currency"));
                                                                if (!last_db_cur.equals(Value)) {
                                                                    UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, Value, d, dbHelper);
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else {
                                                            try {
                                                                UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, Value, d, dbHelper);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        c2.close();
                                                    }
                                                    c.close();
                                                }
                                            }
                                        }
                                    }
                                    parser.next();
                                }
                                // Code 9 when the feed date is not today, else 4;
                                // RecordEuroDailyDynamic and RecordEuroRate then get the rouble
                                // rate.
                                result = !currency_changed_date.equals(FormatedDate) ? 9 : 4;
                                UpdateCurrencyTaskAdapter.RecordEuroDailyDynamic(yesterday, dbHelper, Value_RUB, dailydynamic);
                                UpdateCurrencyTaskAdapter.RecordEuroRate(date, dbHelper, Value_RUB);
                                dbHelper.SetTransactionSuccessful();
                            } catch (Exception e) {
                                result = 2;
                            }  finally {
                                dbHelper.EndTransaction();
                            }
                        }
                    } else {
                        // Rewinding the parser failed, reported as code 2.
                        result = 2;
                    }
                }
            } else {
                result = 1;
            }


            return result;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Continues the chain like the bank task, minus the euro step.
            if (sp_default.getBoolean("use_oil", false))
            {
                SharedPreferences sp = cont.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("update_result", integer);
                ed.commit();
                if(update_oil_task == null ||
                        update_oil_task.getStatus().equals(AsyncTask.Status.FINISHED))
                {
                    update_oil_task = new UpdateOilJsonTask();
                    update_oil_task.execute(new String[]{CurrencyApplication.Oil_URL,String.valueOf(integer)});
                }
            }
            else if (sp_default.getBoolean("use_bitcoin", false))
            {
                if(update_bitcoin_task == null ||
                        update_bitcoin_task.getStatus().equals(AsyncTask.Status.FINISHED))
                {
                    update_bitcoin_task = new UpdateBitcoinTask();
                    update_bitcoin_task.execute(new String[]{CurrencyApplication.Bitcoin_URL,String.valueOf(integer)});
                }
            }
            else
            {
                UpdateResultProcessing(integer);
            }
        }
    }

    /**
     * Fetches one rate from a JSON endpoint and stores it under GUID R00002. params[1] carries the
     * code from the earlier task and is returned unchanged, so a failure here is only logged.
     */
    public static class UpdateBitcoinTask extends AsyncTask<String,Integer, Integer>{

        /**
         * Created with the task from the static context, like the other tasks' helpers.
         */
        DatabaseAdapter dbHelper = new DatabaseAdapter(cont);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            JSONObject object = new JSONObject();
            Integer result = Integer.valueOf(params[1]);
            // Holds the rate-history preference, despite the local name.
            boolean dailydynamic = sp_default.getBoolean("currency_rates_dynamic", false);
            dbHelper.openWtite();

            // The transaction spans the network request too; the finally block ends it on every
            // path.
            dbHelper.BeginTransaction();

            Cursor c = null;
            c = dbHelper.query("favorite_currency",null,"GUID=?",new String[]{"R00002"},null,null,null);
            // History is recorded only when this row is a favourite.
            boolean record_rate_dynamic_data = c.moveToFirst();
            c.close();

            HttpURLConnection httpCon = null;
            try {
                String date = "";
                String yesterday = "";
                if (sp_default.getBoolean("tomorrow_rate",false))
                {
                    date = DateAdapter.GetTomorrowDateInFormat(date_format);
                    yesterday = DateAdapter.GetCurrentDateInFormat(date_format);
                }
                else
                {
                    date = DateAdapter.GetCurrentDateInFormat(date_format);
                    yesterday = DateAdapter.GetYesterdayDateInFormat(date_format);
                }

                URL url = new URL(params[0]);
                httpCon = (HttpURLConnection) url.openConnection();

                // Fifteen-second limits for connecting and for each read.
                httpCon.setReadTimeout(15000 );
                httpCon.setConnectTimeout(15000 );
                httpCon.setRequestMethod("GET");
                httpCon.setDoInput(true);
                httpCon.setUseCaches(false);

                httpCon.setRequestProperty("Accept", "application/json");
                httpCon.setRequestProperty("Content-Type", "application/json");

                // The configuration's language is sent as the language tag, for example "ru".
                httpCon.setRequestProperty("Accept-Language",
                        new Locale(cont.getResources().getConfiguration().locale.getLanguage()).toString());

                httpCon.connect();
                InputStream is;
                // An HTTP error makes getInputStream throw, so the error body is read and parsed
                // the same way; without a rate field it ends in the catch.
                try {
                    is = httpCon.getInputStream();
                } catch (IOException e) {
                    is = httpCon.getErrorStream();
                }
                StringBuffer bffr = new StringBuffer();

                if (is == null){
                    object.put("error", cont.getResources().getString(R.string.toast_error_executing_query));
                } else {

                    BufferedReader reader = null;
                    String line;
                    reader = new BufferedReader(new InputStreamReader(is));

                    // Обработка строк
                    line = reader.readLine();

                    // Lines are joined with a carriage return after each, which JSON parsing
                    // treats as whitespace.
                    while (line != null) {
                        bffr.append(line);
                        bffr.append('\r');
                        line = reader.readLine();
                    }
                    reader.close();
                    // The body has to be a JSON object with a rate field; number or text both
                    // work, as toString is applied.
                    JSONObject jsonObject = new JSONObject(bffr.toString());

                    String value = jsonObject.get("rate").toString();
                    value = value.replace(".",",");
                    // Both stored dates are today, whatever tomorrow mode says.
                    String today = DateAdapter.GetDateInFormat(System.currentTimeMillis(),date_format);
                    ContentValues cv = new ContentValues();
                    cv.put("GUID","R00002");
                    cv.put("date",today);
                    cv.put("real_date",today);
                    cv.put("currency", value);
                    Cursor cr = dbHelper.query("date_currency",null,"GUID=?",new String[] {"R00002"},null,null,null);
                    if (cr.moveToFirst())
                    {
                        int col_value = cr.getColumnIndex("currency");
                        int col_date = cr.getColumnIndex("real_date");
                        String value_in_db = cr.getString(col_value);
                        float a = Float.valueOf(value_in_db.replace(",","."));
                        float b = Float.valueOf(value.replace(",","."));
                        // Change against the stored value, two decimals, half-even, with a plus
                        // sign when positive: 2,50 to 2,75 gives +0,25. A zero change leaves the
                        // dynamic columns untouched.
                        float dynamic = b - a;
                        if (dynamic != 0f) {
                            String dyr = String.valueOf(new BigDecimal(dynamic).setScale(2, BigDecimal.ROUND_HALF_EVEN));
                            dyr = dyr.replace(".",",");
                            if (dynamic > 0){
                                cv.put("daily_dynamic", "+" + dyr);
                            } else {
                                cv.put("daily_dynamic", dyr);
                            }
                            // The dynamic is dated with the previous value's feed date.
                            cv.put("daily_dynamic_date", cr.getString(col_date));
                        }
                        dbHelper.update("date_currency", cv, "GUID=?", new String[]{"R00002"});
                    } else {
                        // First fetch: zero dynamic dated the comparison day.
                        cv.put("daily_dynamic","0,0000");
                        cv.put("daily_dynamic_date", yesterday);
                        dbHelper.insert("date_currency",null,cv);
                    }
                    cr.close();

                    if (dailydynamic && record_rate_dynamic_data)
                    {
                        // Both choices give today's date: in tomorrow mode yesterday is today,
                        // otherwise date is today.
                        UpdateCurrencyTaskAdapter.RecordRateDynamic("R00002", value, DateAdapter.ParsDateFromFormat(sp_default.getBoolean("tomorrow_rate", false)?yesterday:date,
                                date_format), dbHelper);
                    }

                    dbHelper.SetTransactionSuccessful();
                }

            } catch (Exception e) {
                // Errors are only logged; the incoming result code is still returned.
                Log.d("MY_TAG", cont.getResources().getString(R.string.snack_error) + ": " + e.toString());
            } finally {
                if (httpCon != null){
                    httpCon.disconnect();
                }
                dbHelper.EndTransaction();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            UpdateResultProcessing(integer);
        }
    }

    /**
     * Fetches the latest price list from a JSON endpoint and stores the newest entry under GUID
     * R00001, with the change from the entry after it as its dynamic. Like the bitcoin task it
     * returns the incoming result code unchanged.
     */
    public static class UpdateOilJsonTask extends AsyncTask<String,Integer, Integer>{

        DatabaseAdapter dbHelper = new DatabaseAdapter(cont);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            Calendar myCal = Calendar.getInstance();
            myCal.setTimeInMillis(System.currentTimeMillis());
            // Current year and month, used to give the feed's year-less dates a year.
            int year = myCal.get(Calendar.YEAR);
            int month = myCal.get(Calendar.MONTH);

            JSONObject object = new JSONObject();
            Integer result = Integer.valueOf(params[1]);
            String value = "";
            String daily_dynamic = "0,00";
            String real_date = "";
            String daily_dynamic_date = "";
            String date = "";
            boolean dailydynamic = sp_default.getBoolean("currency_rates_dynamic", false);
            dbHelper.openWtite();
            dbHelper.BeginTransaction();

            boolean record_rate_dynamic_data = false;
            Cursor c;
            c = dbHelper.query("favorite_currency", null, "GUID=?", new String[]{"R00001"}, null, null, null);
            record_rate_dynamic_data = c.moveToFirst();
            c.close();


            HttpURLConnection httpCon = null;
            try {

                URL url = new URL(params[0]);
                // date follows tomorrow mode, while real_date comes from the feed.
                date = sp_default.getBoolean("tomorrow_rate", false)?DateAdapter.GetTomorrowDateInFormat(date_format):DateAdapter.GetCurrentDateInFormat(date_format);
                httpCon = (HttpURLConnection) url.openConnection();

                httpCon.setReadTimeout(15000 );
                httpCon.setConnectTimeout(15000 );
                httpCon.setRequestMethod("GET");
                httpCon.setDoInput(true);
                httpCon.setUseCaches(false);

                httpCon.setRequestProperty("Accept", "application/json");
                httpCon.setRequestProperty("Content-Type", "application/json");

                httpCon.setRequestProperty("Accept-Language",
                        new Locale(cont.getResources().getConfiguration().locale.getLanguage()).toString());

                httpCon.connect();
                InputStream is;
                try {
                    is = httpCon.getInputStream();
                } catch (IOException e) {
                    is = httpCon.getErrorStream();
                }
                StringBuffer bffr = new StringBuffer();
                // Feed dates carry day and month only.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM", Locale.getDefault());

                if (is == null){
                    object.put("error", cont.getResources().getString(R.string.toast_error_executing_query));
                } else {

                    BufferedReader reader = null;
                    String line;
                    reader = new BufferedReader(new InputStreamReader(is));

                    // Обработка строк
                    line = reader.readLine();

                    while (line != null) {
                        bffr.append(line);
                        bffr.append('\r');
                        line = reader.readLine();
                    }
                    reader.close();
                    JSONObject jsonObject = new JSONObject(bffr.toString());
                    // getJSONArray throws when last25 is missing, which ends in the catch with
                    // nothing stored.
                    JSONArray entries = jsonObject.getJSONArray("last25");
                    int i = 0;
                    // Needs at least two entries: index 0 is taken as the current price and index
                    // 1 as the previous one. With fewer nothing is written, though the transaction
                    // is still marked successful.
                    if (entries != null && entries.length() >= 2) {
                        value = UpdateCurrencyTaskAdapter.AddDecimalZeroIfNeeded(entries.getJSONObject(i).get("price").toString().replace(".", ","));
                        real_date = entries.getJSONObject(i).get("date").toString();
                        daily_dynamic_date = entries.getJSONObject(i + 1).get("date").toString();

                        // The parsed date has no year, so only its month is used: an entry month
                        // later than the current month belongs to last year, as with a December
                        // entry read in January.
                        myCal.setTime(sdf.parse(real_date));
                        int m = myCal.get(Calendar.MONTH);
                        if (m > month){
                            year--;
                        }


                        String price_old = entries.getJSONObject(i + 1).get("price").toString().replace(".", ",");
                        float f = Float.parseFloat(value.replace(",", ".")) - Float.parseFloat(price_old.replace(",","."));
                        BigDecimal df = new BigDecimal(f);
                        // Decimals come from the number_of_decimal preference, default 4: a change
                        // of 0.5 becomes 0,5000 and then +0,5000.
                        daily_dynamic = String.valueOf(df.setScale(Integer.parseInt(sp_default.getString("number_of_decimal", "4")), BigDecimal.ROUND_HALF_EVEN));
                        daily_dynamic = daily_dynamic.replace(".", ",");
                        if (f > 0) {
                            daily_dynamic = "+" + daily_dynamic;
                        }

                        ContentValues cv = new ContentValues();
                        cv.put("GUID", "R00001");
                        cv.put("date", date);
                        // The derived year is appended, so a dd.MM entry is stored as dd.MM.yyyy.
                        cv.put("real_date", real_date + "." + year);
                        // The price is brought to two decimals above and two zeros are appended,
                        // so "78,51" is stored as "78,5100" and "78" as "78,0000". The same text
                        // goes into the rate history.
                        cv.put("currency", value + "00");
                        cv.put("daily_dynamic", daily_dynamic);
                        // The previous entry's date gets the same year as the current one.
                        cv.put("daily_dynamic_date", daily_dynamic_date + "." + year);
                        Cursor cr = dbHelper.query("date_currency",null,"GUID=?",new String[] {"R00001"},null,null,null);
                        // One row under R00001, updated if present, else inserted.
                        if (cr.moveToFirst())
                        {
                            dbHelper.update("date_currency", cv, "GUID=?", new String[]{"R00001"});
                        } else {
                            dbHelper.insert("date_currency", null, cv);
                        }
                        cr.close();

                        if (dailydynamic && record_rate_dynamic_data) {
                            // History is stamped with the entry's own date, not the request date.
                            UpdateCurrencyTaskAdapter.RecordRateDynamic("R00001", value + "00",
                                    DateAdapter.ParsDateFromFormat(real_date + "." + year, date_format), dbHelper);
                        }
                    }

                    dbHelper.SetTransactionSuccessful();

                }

            } catch (Exception e) {
                Log.d("MY_TAG", cont.getResources().getString(R.string.snack_error) + ": " + e.toString());
            } finally {
                if (httpCon != null){
                    httpCon.disconnect();
                }
                dbHelper.EndTransaction();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Continues the chain to the bitcoin task, or ends it.
            if (sp_default.getBoolean("use_bitcoin", false))
            {
                if(update_bitcoin_task == null ||
                        update_bitcoin_task.getStatus().equals(AsyncTask.Status.FINISHED))
                {
                    update_bitcoin_task = new UpdateBitcoinTask();
                    update_bitcoin_task.execute(new String[]{CurrencyApplication.Bitcoin_URL,String.valueOf(integer)});
                }
            }
            else
            {
                UpdateResultProcessing(integer);
            }
        }
    }

    /**
     * XML variant of the oil update, storing rows under GUID R00001 from sdt elements. Its
     * onPostExecute ignores the returned code and reprocesses the update_result last stored in
     * currency_pref.
     */
    public static class UpdateOilTask extends AsyncTask<String,Integer, Integer>{

        DatabaseAdapter dbHelper = new DatabaseAdapter(cont);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Raises the widget busy flags without redrawing the widgets.
            CurrencyWidget.update = true;
            CurrencyWidget1x1.update = true;
            CurrencyWidget2x1.update = true;
            CurrencyWidget4x1.update = true;
            CurrencyWidget4x2FavList.update = true;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Applies to the stored row's date column only; entry dates come from the feed.
            String date = sp_default.getBoolean("tomorrow_rate", false) ? DateAdapter.GetTomorrowDateInFormat(date_format) : DateAdapter.GetCurrentDateInFormat(date_format);
            int result = 1;
            String xml_string = UpdateCurrencyTaskAdapter.GetDatafromURL(params[0], cont);
            XmlPullParserFactory pullParserFactory;
            XmlPullParser parser = null;
            // A null download keeps code 1 and a parser that cannot be built gives 7; either way
            // no database work follows.
            if (xml_string != null) {
                try {
                    pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    parser = pullParserFactory.newPullParser();
                    parser.setInput(new StringReader(xml_string));
                } catch (Exception ex) {
                    parser = null;
                    result = 7;
                }
            } else {
                result = 1;
            }

            if (parser != null) {
                boolean dailydynamic = sp_default.getBoolean("currency_rates_dynamic", false);
                dbHelper.openWtite();
                dbHelper.BeginTransaction();

                boolean record_rate_dynamic_data = false;
                Cursor c;
                // History is recorded only when this row is a favourite.
                c = dbHelper.query("favorite_currency", null, "GUID=?", new String[]{"R00001"}, null, null, null);
                record_rate_dynamic_data = c.moveToFirst();
                c.close();

                try {
                    int count_entries = 0;
                    String date_entry = "";
                    String real_date_entry = "";
                    String price = "0,00";
                    String change = "0,00";
                    long dateTimeofEntry = 0;
                    ContentValues cv;
                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                        switch (parser.getEventType()) {
                            case XmlPullParser.START_TAG:
                                // Remembers the current tag name; it is cleared at every end tag,
                                // so text after a closing tag is not taken as a value.
                                date_entry = parser.getName();
                                if (parser.getName().equals("sdt")) {
                                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                                        if (parser.getAttributeName(i).equals("date")) {
                                            real_date_entry = parser.getAttributeValue(i);
                                            // Entry dates arrive as year-month-day and are stored
                                            // in date_format.
                                            dateTimeofEntry = DateAdapter.ParsDateFromFormat(real_date_entry, "yyyy-MM-dd");
                                            real_date_entry = DateAdapter.GetDateInFormat(dateTimeofEntry, "dd.MM.yyyy");
                                        }
                                    }
                                }
                                break;
                            case XmlPullParser.TEXT:
                                // value and change are read from the text of the child tags with
                                // those names.
                                if (date_entry.equals("value")) {
                                    price = parser.getText().replace(".", ",");
                                }
                                if (date_entry.equals("change")) {
                                    change = parser.getText().replace(".", ",");
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if (parser.getName().equals("sdt")) {
                                    // Only the first entry writes the current row, with its change
                                    // as the daily dynamic, dated one day before the entry.
                                    if (count_entries == 0) {

                                        cv = new ContentValues();
                                        cv.put("GUID", "R00001");
                                        cv.put("date", date);
                                        cv.put("real_date", real_date_entry);
                                        cv.put("currency", price);
                                        cv.put("daily_dynamic", change);
                                        cv.put("daily_dynamic_date", DateAdapter.GetDateInFormat(DateAdapter.GetDate(dateTimeofEntry, -1), "dd.MM.yyyy"));
                                        c = dbHelper.query("date_currency", null, "GUID=?", new String[]{"R00001"}, null, null, null);
                                        if (c.moveToFirst()) {
                                            dbHelper.update("date_currency", cv, "GUID=?", new String[]{"R00001"});
                                        } else {
                                            dbHelper.insert("date_currency", null, cv);
                                        }

                                        c.close();
                                    }

                                    // Every entry, not just the first, goes into the history when
                                    // history is recorded for this favourite.
                                    if (dailydynamic && record_rate_dynamic_data) {
                                        UpdateCurrencyTaskAdapter.RecordRateDynamic("R00001", price, dateTimeofEntry, dbHelper);
                                    }

                                    // Values reset so the next entry starts from the default price
                                    // and change.
                                    count_entries++;
                                    price = "0,00";
                                    change = "0,00";
                                    real_date_entry = "";
                                    dateTimeofEntry = 0;
                                }
                                date_entry = "";
                                break;
                        }

                        parser.next();
                    }

                    dbHelper.SetTransactionSuccessful();
                } catch (Exception e) {
                    // Any failure gives code 2; on success result keeps its starting value of 1.
                    result = 2;
                } finally {
                    dbHelper.EndTransaction();
                }
                return result;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            SharedPreferences sp = cont.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
            // Uses the stored code rather than the task's own result.
            UpdateResultProcessing(sp.getInt("update_result", 0));
        }
    }
}
