/*
 * Runs a foreground service that keeps a currency-rate notification up to date. It also polls the
 * Wi-Fi and mobile connection state to request rate downloads, and runs a repeating scheduled auto
 * update. Commands arrive as a "do_what" string extra, either through onStartCommand or through
 * bind and rebind. Each start or stop command creates or cancels one of three Timer and TimerTask
 * pairs held in fields, and a null task field is what marks that feature as stopped.
 * GetNotification builds the notification from RemoteViews rows made by MakeNotification, which
 * reads rates from the database and display choices from default shared preferences. Downloads are
 * not done here: both the connection poller and the auto update timer send a broadcast to
 * AutoUpdateReciver.
 */
package ru.telroria.currency;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CurrencyService extends Service {
    /**
     * Each task field doubles as the running flag for its feature: non-null means scheduled, and
     * every stop branch cancels the Timer and the task and then nulls the field. Each
     * java.util.Timer runs its task on its own background thread, so GetNotification,
     * UpdateCurrencyRatesTask and AutoUpdateCurrencyRates run off the main thread.
     */
    TimerTask update_notification_task, connection_detector_task, auto_update_task;
    Timer notification_timer, connection_detector_timer, auto_update_timer;
    NotificationManager nm;
    String ticker;
    /**
     * Values are milliseconds: 3600000 is one hour between notification refreshes and 10000 is ten
     * seconds between connection polls. 86400000 is one day, and StartAutoUpdateTask overwrites it
     * from the "auto_update_period" preference.
     */
    long notification_interval = 3600000, connection_detector_interval = 10000, auto_update_period = 86400000;
    /**
     * Last seen state of each connection type. UpdateCurrencyRatesTask requests an update only on
     * a change from false to true, so seeding these in onCreate stops a download on the first poll
     * for a connection that was already up.
     */
    boolean  wifi_turn_on = false, mobile_turn_on = false;
    /**
     * Used both as the channel id and as the group key, so the rate notification and the summary
     * posted under id -200 share one group.
     */
    final String NOTIFICATION_CHANNEL_ID = "currency_service";

    @Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // This placeholder exists only to satisfy startForeground. Below Lollipop the builder is
        // built with none of the settings in the block below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            builder.setGroup(NOTIFICATION_CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_notification_lp);
            builder.setContentTitle(getString(R.string.service_name));
            builder.setContentText(getString(R.string.service_content));
            builder.setAutoCancel(true);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels exist only from Android O. Calling createNotificationChannel on every
                // onCreate is harmless, because the platform treats an existing id as an update
                // rather than a new channel.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getResources().getString(R.string.service_name), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                nm.createNotificationChannel(notificationChannel);
            }
        }
        // Id 1 is also the id the rate notification is posted under. Once StartNotificationTask
        // posts, it replaces this placeholder while the service stays in the foreground.
        startForeground(1, builder.build());
        // Seeds the edge detection in UpdateCurrencyRatesTask with the connection state at service
        // creation.
        if (WiFiConnected(this)) wifi_turn_on = true;
        if (MobileConnected(this)) mobile_turn_on = true;
   }

    @SuppressLint("UnspecifiedImmutableFlag")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service after killing it, since the default
        // return value of super.onStartCommand is START_STICKY. In that case the else branch
        // rebuilds the running features from preferences.
        if(intent!=null){
            String do_what = intent.getStringExtra("do_what");
            // An empty do_what is treated like a notification refresh. When the timer is already
            // running, no second timer is made; a freshly built notification is posted once under
            // id 1.
            if(do_what.equals("start_Notification")||do_what.equals("update_Notification")||do_what.length() == 0){
                if(update_notification_task==null) StartNotificationTask(this);
                else {
                    Notification notification = GetNotification();
                    // Without POST_NOTIFICATIONS the notification is still built, including its
                    // database reads and the group summary step, but it is not posted.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        nm.notify(1, notification);
                    }
                }
            }
            else if(do_what.equals("stop_Notification")){
                if(update_notification_task!=null){
                    // A cancelled Timer cannot be scheduled again, which is why
                    // StartNotificationTask always creates a new Timer instead of reusing this
                    // one.
                    notification_timer.cancel();
                    update_notification_task.cancel();
                    update_notification_task=null;
                    nm.cancel(1);
                }
            }
            else if(do_what.equals("start_ConnectionDetector")){
                // The null check keeps a second start from creating another 10 s poller.
                // StartConnectionDetectorTask repeats this check itself.
                if(connection_detector_task==null) StartConnectionDetectorTask();
            }
            else if(do_what.equals("stop_ConnectionDetector")){
                if(connection_detector_task!=null){
                    connection_detector_timer.cancel();
                    connection_detector_task.cancel();
                    connection_detector_task=null;
                }
            }
            else if(do_what.equals("start_Auto_update")){
                // There is no running check here. Each call rebuilds the schedule from the current
                // preferences, cancelling and replacing auto_update_timer and auto_update_task.
                StartAutoUpdateTask();
                Log.d("MY_TAG","StartAutoUpdateTask");
            }
            else if(do_what.equals("stop_Auto_update")){
                // Stopping cancels the current timer only; the "next_autoupdate_time" text written
                // by StartAutoUpdateTask is left as it was.
                if(auto_update_task!=null){
                    auto_update_timer.cancel();
                    auto_update_task.cancel();
                    auto_update_task=null;
                }
            }
        }else{
            // On restart, the notification task is started only when "rate_in_notification" is on
            // and a currency code is stored. The connection poller is started when auto update is
            // on for at least one of the two network types.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if(preferences.getBoolean("rate_in_notification", false) && preferences.getString("currency_in_notification", "").length()!=0 ) StartNotificationTask(this);
            if(preferences.getBoolean("auto_update", false) && (preferences.getBoolean("wifi_auto_update", false) || preferences.getBoolean("mobile_auto_update", false)) ){
                StartConnectionDetectorTask();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system calls onBind only for the first client of an intent. Because onUnbind returns
        // true, later binds after every client has left come through onRebind, so both methods
        // forward the command.
        onBindRebind(intent.getStringExtra("do_what"));
        // The returned Binder exposes no interface; binding serves only to deliver the do_what
        // command.
        return new Binder();
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
    public void onRebind(Intent intent){
        super.onRebind(intent);
        onBindRebind(intent.getStringExtra("do_what"));
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    void onBindRebind(String do_what)
    {
        // Unlike the start-command path, an empty do_what matches no branch here and does nothing.
        if(do_what.equals("start_Notification")||do_what.equals("update_Notification")){
            if(update_notification_task==null) StartNotificationTask(this);
            else {
                Notification notification = GetNotification();
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    nm.notify(1, notification);
                }
            }
        }
        else if(do_what.equals("stop_Notification")){
            if(update_notification_task!=null){
                notification_timer.cancel();
                update_notification_task.cancel();
                update_notification_task=null;
                nm.cancel(1);
            }
        }
        else if(do_what.equals("start_ConnectionDetector")){
            if(connection_detector_task==null) StartConnectionDetectorTask();
        }
        else if(do_what.equals("stop_ConnectionDetector")){
            if(connection_detector_task!=null){
                connection_detector_timer.cancel();
                connection_detector_task.cancel();
                connection_detector_task=null;
                // Unlike the start-command path, this branch also cancels notification id 1,
                // unless the rate notification is shown under it.
                if(update_notification_task==null) nm.cancel(1);
            }
        }
        else if(do_what.equals("start_Auto_update")){
            // Each call rebuilds the schedule from current preferences, as in onStartCommand.
            StartAutoUpdateTask();
            Log.d("MY_TAG","StartAutoUpdateTask");
        }
        else if(do_what.equals("stop_Auto_update")){
            if(auto_update_task!=null){
                auto_update_timer.cancel();
                auto_update_task.cancel();
                auto_update_task=null;
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true makes the system call onRebind, rather than onBind, for later binds with
        // the same intent.
        return true;
    }

    public void onDestroy() {
        super.onDestroy();
        // Only the timers whose task field is non-null are cancelled.
        if (update_notification_task != null){
            update_notification_task.cancel();
            notification_timer.cancel();
        }
        if(connection_detector_task != null){
            connection_detector_task.cancel();
            connection_detector_timer.cancel();
        }
        if(auto_update_task != null){
            auto_update_task.cancel();
            auto_update_timer.cancel();
        }
        // Removes both id 1 and the group summary posted under -200.
        nm.cancelAll();
        stopForeground(true);
        stopSelf();
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    void StartNotificationTask(Context context) {
        // Each call makes a new Timer and overwrites both fields. Callers therefore either check
        // that the task is null or cancel the running pair first, as onConfigurationChanged does.
        notification_timer = new Timer();
        update_notification_task = new TimerTask() {
            @Override
            public void run() {
                Notification notification = GetNotification();
                // The permission is checked against the context passed in, which every caller in
                // this class passes as the service itself.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    nm.notify(1, notification);
                }
            }
        };
        // A delay of 0 posts the notification at once, then again every notification_interval ms
        // (one hour), with fixed-delay timing.
        notification_timer.schedule(update_notification_task, 0, notification_interval);
    }

    void StartConnectionDetectorTask(){
        if(connection_detector_task==null){
            // CurrencyFakeService is started only on API 21 through 25, and only while the rate
            // notification task is not running.
            if(update_notification_task == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                startService(new Intent(this, CurrencyFakeService.class));
            }
            connection_detector_task = new TimerTask() {
                @Override
                public void run() {
                    UpdateCurrencyRatesTask();
                }
            };
            connection_detector_timer = new Timer();
            // The first poll runs after 10 s, and later polls run every 10 s. Each poll calls
            // UpdateCurrencyRatesTask on the timer thread.
            connection_detector_timer.schedule(connection_detector_task, connection_detector_interval, connection_detector_interval);
        }
    }

    void StartAutoUpdateTask() {
        long auto_update_time;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences shared_preferences = getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
        try {
            // The period is stored as a string preference. A value that does not parse falls back
            // to CurrencyApplication.default_auto_update_period.
            auto_update_period = Long.parseLong(preferences.getString("auto_update_period", "86400000"));
        } catch (Exception e) {
            auto_update_period = CurrencyApplication.default_auto_update_period;
        }
        // Only the hour and minute of the stored time are used. Zero means unset, so the current
        // time of day becomes the preferred time.
        auto_update_time = preferences.getLong("auto_update_time", 0);
        if (auto_update_time == 0) auto_update_time = System.currentTimeMillis();
        long currentTimeMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(auto_update_time);
        int minutes = calendar.get(Calendar.MINUTE);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        calendar.setTimeInMillis(System.currentTimeMillis());
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // Places the preferred hour and minute on today's date. Seconds and milliseconds keep the
        // values of the current moment, because set(y, m, d, h, min) leaves those fields
        // untouched.
        calendar.set(year, month, day, hours, minutes);
        long interval_time = calendar.getTimeInMillis();
        // Move the update time into the window (now, now + period]
        if (interval_time > currentTimeMillis) {
            // Example with a 4 h period: a preferred 20:00 with now at 14:00 is later than 18:00,
            // so one step back gives 16:00, which lies in the window. With a one-day period and a
            // preferred 09:30 with now at 14:00, the do-while adds one day, giving tomorrow at
            // 09:30.
            while (interval_time > currentTimeMillis + auto_update_period) {
                interval_time -= auto_update_period;
            }
        } else if (interval_time <= currentTimeMillis) {
            // The do-while also handles an exact match: a time equal to now is moved a full period
            // ahead, so the first run is never scheduled for the current instant.
            do {
                interval_time += auto_update_period;
            } while (interval_time <= currentTimeMillis);
        }
        // Cancelling the old timer first means repeated start_Auto_update commands leave only one
        // schedule running.
        if (auto_update_timer != null) auto_update_timer.cancel();
        auto_update_task = new TimerTask() {
            public void run() {
                AutoUpdateCurrencyRates();
            }
        };
        auto_update_timer = new Timer();
        // The first run is at interval_time, then runs repeat every auto_update_period with
        // fixed-delay timing.
        auto_update_timer.schedule(auto_update_task, new Date(interval_time), auto_update_period);
        // The next run time is stored as text in the "currency_pref" file, not in the default
        // preferences read above. commit writes synchronously on this thread.
        shared_preferences.edit().putString("next_autoupdate_time", DateAdapter.GetDateInFormat(interval_time, "dd.MM.yyyy HH:mm:ss")).commit();
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    Notification GetNotification(){
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
        String temp = "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String app_language = preferences.getString("app_language", "default");
        // "default" is replaced by CurrencyApplication.default_lang. The resulting locale goes to
        // CurrencyApplication.SetLocale before any text or query below is built.
        if(app_language.equals("default")) app_language = CurrencyApplication.default_lang;
        Locale locale = new Locale(app_language);
        CurrencyApplication.SetLocale(this, locale);
        String currency_in_notification_GUID = preferences.getString("currency_GUID_in_notification", "");
        String currency_flag = preferences.getString("currency_in_notification", "");
        int id_currency_flag;
        // Below Lollipop the small icon is the currency's flag; later versions use the
        // notification icon resource instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            id_currency_flag = MainActivity.GetFlag(preferences.getString("currency_in_notification", ""), this);
        } else{
            id_currency_flag = R.drawable.ic_notification_lp;
        }
        // ticker is set as a side effect by MakeNotification when a row shows a rate. It is read
        // at setTicker right after the main row is built, so the ticker reflects the main
        // currency, not the expanded rows made later.
        ticker = "";

        String notification_header_text = preferences.getString("currency_nominal_in_notification", "") + " " + preferences.getString("currency_in_notification", "");
        // show_data is true, so the main row keeps its LinearLayout2 section visible.
        RemoteViews remoteViews = MakeNotification(currency_in_notification_GUID, currency_flag, app_language, true);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        if(preferences.getBoolean("open_calculator", false)){
            // When "open_calculator" is on, the tap intent carries EXTRA_APPWIDGET_ID set to 1 to
            // MainActivity.
            notificationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1 );
        }
        PendingIntent pendingIntent;
        // From Android 12 a mutability flag is required. FLAG_UPDATE_CURRENT with request code 0
        // makes each rebuild replace the extras of the same PendingIntent, so toggling
        // "open_calculator" takes effect on the next refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon (id_currency_flag);
        builder.setContentTitle(notification_header_text);
        builder.setTicker(notification_header_text+ticker);
        // Ongoing notifications cannot be swiped away by the user.
        builder.setOngoing(true);
        builder.setCustomContentView(remoteViews);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setGroup(NOTIFICATION_CHANNEL_ID);
        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        builder.setContentIntent(pendingIntent);
        // On N and later, DecoratedCustomViewStyle wraps the custom row in the system header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        Notification notification = builder.build();
        // The expanded view is built only when "expanded_notification" is on and a notification
        // currency is stored.
        if(preferences.getBoolean("expanded_notification", false) && !preferences.getString("currency_in_notification", "").equals("")){
            RemoteViews remoteViews_expandeble = new RemoteViews(getPackageName(), R.layout.expandeble_notification);
            remoteViews_expandeble.removeAllViews(R.id.view_container);
            String query = MainActivity.sqlQuery(app_language, this, true);
            // The base query from MainActivity.sqlQuery(..., true) must define the alias DC and
            // end where a join can follow. The join keeps favourite currencies only, ordered by
            // their sort_order.
            temp = query + "inner join favorite_currency as FC on FC.GUID=DC.GUID order by FC.sort_order";
            List<Map<String, Object>> myList;
            databaseAdapter.openRead();
            databaseAdapter.BeginTransaction();
            Cursor cursor = databaseAdapter.RawQuery(temp,  null);
            // An empty result leaves myList null, so no expanded view is assigned and the
            // notification has only its collapsed row.
            if (cursor.moveToFirst()) {
                myList= new ArrayList<>(cursor.getCount());
                int id_GUID = cursor.getColumnIndex("GUID"),id_char_code = cursor.getColumnIndex("char_code");
                do {
                    Map<String, Object> map = new HashMap<>();
                    map.put("GUID", cursor.getString(id_GUID));
                    map.put("char_code", cursor.getString(id_char_code));
                    myList.add(map);
                }while (cursor.moveToNext());
            } else myList = null;
            cursor.close();
            databaseAdapter.SetTransactionSuccessful();
            databaseAdapter.EndTransaction();
            if(myList!=null) {
                for (int i = 0; i < myList.size(); i++) {
                    // At most five rows are added. A row gets show_data true only when it is the
                    // last one shown. For example, with three favourites only i == 2 shows it;
                    // with eight favourites only i == 4 shows it.
                    if(i==5) break;
                    remoteViews_expandeble.addView(R.id.view_container, MakeNotification(myList.get(i).get("GUID").toString(), myList.get(i).get("char_code").toString(), app_language, i == (myList.size()-1) || i == 4) );
                }
                // Assigned after build, so it replaces whatever expanded view the builder
                // produced.
                notification.bigContentView = remoteViews_expandeble;
            }
        }
        // On N and later, a group summary is posted under id -200 in the same group each time a
        // notification is built. This happens even when the caller then lacks permission to post
        // the main notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompat.Builder builder_group = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_lp)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentInfo(getString(R.string.service_name))
                    .setGroup(NOTIFICATION_CHANNEL_ID)
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setGroupSummary(true)
                    .setAutoCancel(true);
            Notification groupNotification = builder_group.build();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                nm.notify(-200, groupNotification);
            }
        }
        return notification;
    }

    /**
     * Builds one notification row for the currency code currency_flag, narrowed to Guid when that
     * is non-empty. Besides the returned RemoteViews, it sets the ticker field whenever a rate
     * text is shown.
     */
    RemoteViews MakeNotification(String Guid, String currency_flag, String app_language, boolean show_data){
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
        String temp = "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences spreferences = getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
        RemoteViews remoteViews;
        // The "daily_dynamic" preference, on by default, chooses the layout that has the arrow and
        // dynamic columns.
        if(preferences.getBoolean("daily_dynamic", true)) remoteViews = new RemoteViews(getPackageName(), R.layout.list_item_notification_dd);
        else remoteViews = new RemoteViews(getPackageName(), R.layout.list_item_notification);
        remoteViews.setImageViewResource(R.id.Image1, MainActivity.GetFlag(currency_flag, this));
        remoteViews.setTextViewText(R.id.textView5, spreferences.getString("update_date", ""));
        String req_date, real_date;
        // req_date is the date whose rate is wanted. real_date is the day before it, also accepted
        // when "show_today_rate" is on. For a given day D, "tomorrow_rate" on gives D+1 and D; off
        // gives D and D-1.
        if(preferences.getBoolean("tomorrow_rate", false)){
            req_date = DateAdapter.GetTomorrowDateInFormat("dd.MM.yyyy");
            real_date = DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy");
        }else{
            req_date = DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy");
            real_date = DateAdapter.GetYesterdayDateInFormat("dd.MM.yyyy");
        }
        // Shows the requested date until a matching rate row replaces it with that row's
        // real_date.
        remoteViews.setTextViewText(R.id.textView3, req_date);
        String query = MainActivity.sqlQuery(app_language,this, false);
        // The parameters are passed in the same order as the placeholders: the code, then the GUID
        // when one is given.
        query+= " where RC.char_code = ?";
        String app_bank = preferences.getString("app_bank", "russian_cb");
        // "number_of_decimal" is stored as a string with a default of "4" and is passed on to the
        // SettingsHelper rounding calls.
        int number_of_decimal = Integer.parseInt(preferences.getString("number_of_decimal", "4"));
        Cursor cursor;
        databaseAdapter.openRead();
        databaseAdapter.BeginTransaction();
        if(!Guid.equals("")){
            cursor = databaseAdapter.RawQuery(query+"and DC.GUID = ?",  new String[]{currency_flag, Guid});
        }else{
            cursor = databaseAdapter.RawQuery(query,  new String[]{currency_flag});
        }
        int up, down;
        // "invert_dynamic_color" swaps the arrow colours, except for GUID R00001, which always
        // keeps the green up and red down arrows.
        if(preferences.getBoolean("invert_dynamic_color", false)&&!Guid.equals("R00001")){
            up= R.drawable.arrow_red_up;
            down= R.drawable.arrow_green_down;
        }else{
            up= R.drawable.arrow_green;
            down= R.drawable.arrow_red;
        }
        String stemp = "";
        if (cursor.moveToFirst()) {
            int i_bank_id=cursor.getColumnIndex("bank_id"), i_GUID=cursor.getColumnIndex("GUID"),i_name=cursor.getColumnIndex("name"),i_char_code=cursor.getColumnIndex("char_code"),i_nominal=cursor.getColumnIndex("nominal"),i_currency=cursor.getColumnIndex("currency"),i_real_date=cursor.getColumnIndex("real_date"),i_date=cursor.getColumnIndex("date"), i_daily_dynamic=cursor.getColumnIndex("daily_dynamic");
            // In "russian_european_cb" mode each row shows its own bank's icon, and a null bank_id
            // falls back to the "russian_cb" icon. Other modes show the icon only when
            // "always_show_bank_icon" is on; otherwise resource 0 clears the image.
            if (app_bank.equals("russian_european_cb")) {
                if (cursor.getString(i_bank_id) != null) {
                    remoteViews.setImageViewResource(R.id.imageView2, MainActivity.GetBankIcon(this, cursor.getString(i_bank_id)));
                } else {
                    remoteViews.setImageViewResource(R.id.imageView2, MainActivity.GetBankIcon(this, "russian_cb"));
                }
            }else{
                if(preferences.getBoolean("always_show_bank_icon", false)) remoteViews.setImageViewResource(R.id.imageView2, MainActivity.GetBankIcon(this, cursor.getString(i_bank_id)));
                else remoteViews.setImageViewResource(R.id.imageView2, 0);
            }

            stemp = cursor.getString(i_nominal) + " " + cursor.getString(i_char_code);
            remoteViews.setTextViewText(R.id.textView1, stemp);
            stemp = cursor.getString(i_name);
            remoteViews.setTextViewText(R.id.textView2, stemp);
            // && binds tighter than ||, so this reads as date == req_date OR (date == real_date
            // AND "show_today_rate"). A row dated real_date is therefore shown only when that
            // preference is on.
            if (cursor.getString(i_date).equals(req_date) || cursor.getString(i_date).equals(real_date) && preferences.getBoolean("show_today_rate", false)){
                if(preferences.getBoolean("daily_dynamic", true)){
                    remoteViews.setImageViewResource(R.id.imageView1, R.drawable.arrow_blank);
                    // The arrow is chosen from the rounded text: "-" gives the down arrow, "+"
                    // gives the up arrow, and anything else, including an empty string, keeps the
                    // blank arrow.
                    stemp = SettingsHelper.roundDailyDynamicIfNeeded(number_of_decimal, Guid, cursor.getString(i_daily_dynamic));
                    if (stemp.length() != 0) {
                        if (stemp.contains("-")) {
                            remoteViews.setImageViewResource(R.id.imageView1, down);
                        } else if (stemp.contains("+")) {
                            remoteViews.setImageViewResource(R.id.imageView1, up);
                        }
                    }
                    remoteViews.setTextViewText(R.id.textView4, stemp);
                }
                stemp = SettingsHelper.roundCurrencyRateIfNeeded(number_of_decimal, Guid, cursor.getString(i_currency));
                remoteViews.setTextViewText(R.id.textListView1, stemp);
                // The shown rate is kept in temp so the ticker can be built from it below.
                temp = stemp;
                stemp = cursor.getString(i_real_date);
                remoteViews.setTextViewText(R.id.textView3, stemp);
            }else if(preferences.getBoolean("always_show_rate", false)){
                // When no row matches the dates and "always_show_rate" is on, the first
                // date_currency row for this row's GUID is shown instead, whatever its date.
                temp = ShowAvailableRate(cursor.getString(i_GUID), remoteViews, databaseAdapter, true, preferences.getBoolean("daily_dynamic", true), this);
            }else{
                // When no usable rate is available, the rate is shown as dashes and the dynamic
                // text is cleared.
                if(preferences.getBoolean("daily_dynamic", true))remoteViews.setImageViewResource(R.id.imageView1, R.drawable.arrow_blank);
                remoteViews.setTextViewText(R.id.textView4, "");
                remoteViews.setTextViewText(R.id.textListView1, "------");
            }
        }else{
            // With no database row, the code and name stored for the notification in preferences
            // are shown, each defaulting to dashes.
            stemp = preferences.getString("currency_in_notification", "------");
            remoteViews.setTextViewText(R.id.textView1, stemp);
            stemp = preferences.getString("currency_name_in_notification", "------");
            remoteViews.setTextViewText(R.id.textView2, stemp);
            remoteViews.setTextViewText(R.id.textView4, "");
            remoteViews.setTextViewText(R.id.textListView1, "------");
        }
        // The transaction opened above is marked successful even though this method only reads.
        cursor.close();
        databaseAdapter.SetTransactionSuccessful();
        databaseAdapter.EndTransaction();
        // textView7 gets spaces by bank and precision: 5 by default or none with 2 decimals, 7 for
        // "belorussian_nb", and 9 for "ukrainian_nb", or 5 when it uses 2 decimals.
        remoteViews.setTextViewText(R.id.textView7, "     ");
        if(preferences.getString("number_of_decimal", "4").equals("2")) remoteViews.setTextViewText(R.id.textView7, "");
        if(app_bank.equals("belorussian_nb")){
            remoteViews.setTextViewText(R.id.textView7, "       ");
        }else if(app_bank.equals("ukrainian_nb")){
            remoteViews.setTextViewText(R.id.textView7, "         ");
            if(preferences.getString("number_of_decimal", "4").equals("2")) remoteViews.setTextViewText(R.id.textView7, "     ");
        }
        // Colours from preferences default to the colour resources. They are applied before the
        // theme check below, so the "auto" theme overrides the text colours while the background
        // colour stays.
        int font_color = preferences.getInt("notification_font_color", getResources().getColor(R.color.notification_font_color));
        int background_color = preferences.getInt("notification_background_color", getResources().getColor(R.color.notification_background_color));
        remoteViews.setInt(R.id.textView1, "setTextColor", font_color);
        remoteViews.setInt(R.id.textView2, "setTextColor", font_color);
        remoteViews.setInt(R.id.textView3, "setTextColor", font_color);
        remoteViews.setInt(R.id.textListView1, "setTextColor", font_color);
        if(preferences.getBoolean("daily_dynamic", true))remoteViews.setInt(R.id.textView4, "setTextColor", font_color);
        remoteViews.setInt(R.id.textView5, "setTextColor", font_color);
        remoteViews.setInt(R.id.textView6, "setTextColor", font_color);
        remoteViews.setInt(R.id.LinearLayout1, "setBackgroundColor", background_color );
        // The ticker suffix becomes " = " plus the rate plus the base currency name, and only when
        // a rate text was actually shown.
        if(!temp.equals("")) ticker = " = " + temp + " " + CurrencyApplication.GetCurrencyBaseName(this);
        // Rows with show_data false hide LinearLayout2; GetNotification uses this so only the last
        // expanded row shows that section.
        if(!show_data) remoteViews.setInt(R.id.LinearLayout2, "setVisibility", View.GONE);
        if(preferences.getString("app_theme", "black").equals("auto")){
            // Night modes other than NO or YES, such as undefined, match no case and keep the
            // preference colours.
            int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    remoteViews.setTextColor(R.id.textView1, Color.BLACK);
                    remoteViews.setTextColor(R.id.textView2, Color.BLACK);
                    remoteViews.setTextColor(R.id.textView3, Color.BLACK);
                    if(preferences.getBoolean("daily_dynamic", true))remoteViews.setTextColor(R.id.textView4, Color.BLACK);
                    remoteViews.setTextColor(R.id.textListView1, Color.BLACK);
                    remoteViews.setTextColor(R.id.textView5, Color.BLACK);
                    remoteViews.setTextColor(R.id.textView6, Color.BLACK);
                    remoteViews.setTextColor(R.id.textView7, Color.BLACK);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    remoteViews.setTextColor(R.id.textView1, Color.WHITE);
                    remoteViews.setTextColor(R.id.textView2, Color.WHITE);
                    remoteViews.setTextColor(R.id.textView3, Color.WHITE);
                    if(preferences.getBoolean("daily_dynamic", true))remoteViews.setTextColor(R.id.textView4, Color.WHITE);
                    remoteViews.setTextColor(R.id.textListView1, Color.WHITE);
                    remoteViews.setTextColor(R.id.textView5, Color.WHITE);
                    remoteViews.setTextColor(R.id.textView6, Color.WHITE);
                    remoteViews.setTextColor(R.id.textView7, Color.WHITE);
                    break;
            }
        }
        return remoteViews;
    }

    /**
     * Shows the first date_currency row for Guid, with no ordering given to the query, into the
     * caller's remoteViews. It returns the rounded rate text, or "" when the table has no row for
     * that GUID. It uses the caller's open adapter, so it runs inside MakeNotification's
     * transaction.
     */
    String ShowAvailableRate(String Guid, RemoteViews remoteViews, DatabaseAdapter databaseAdapter, boolean show_dynamic, boolean daily_dynamic, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String temp = "";
        Cursor cursor_rate;
        cursor_rate = databaseAdapter.query("date_currency", null, "GUID=?", new String[]{Guid}, null, null, null);
        if (cursor_rate.moveToFirst()) {
            int number_of_decimal = Integer.parseInt(preferences.getString("number_of_decimal", "4"));
            int up, down;
            if(preferences.getBoolean("invert_dynamic_color", false)&& !Guid.equals("R00001")){
                up= R.drawable.arrow_red_up;
                down= R.drawable.arrow_green_down;
            }else{
                up= R.drawable.arrow_green;
                down= R.drawable.arrow_red;
            }
            int i_currency=cursor_rate.getColumnIndex("currency"), i_daily_dynamic=cursor_rate.getColumnIndex("daily_dynamic"), i_real_date=cursor_rate.getColumnIndex("real_date");
            temp = SettingsHelper.roundCurrencyRateIfNeeded(number_of_decimal, Guid, cursor_rate.getString(i_currency));
            remoteViews.setTextViewText(R.id.textListView1, temp);
            remoteViews.setTextViewText(R.id.textView3, cursor_rate.getString(i_real_date));
            if (daily_dynamic) {
                // If rounding or display of the dynamic throws, only the row's real_date is set,
                // and the arrow and dynamic text are left as they were.
                try {
                    String dynamic = SettingsHelper.roundDailyDynamicIfNeeded(number_of_decimal, Guid, cursor_rate.getString(i_daily_dynamic));
                    if (dynamic.length() != 0) {
                        if (dynamic.contains("-")) {
                            remoteViews.setImageViewResource(R.id.imageView1, down);
                        } else if (dynamic.contains("+")) {
                            remoteViews.setImageViewResource(R.id.imageView1, up);
                        }
                    }
                    remoteViews.setTextViewText(R.id.textView4, dynamic);
                } catch (Exception e) {
                    remoteViews.setTextViewText(R.id.textView3, cursor_rate.getString(i_real_date));
                }
            } else {
                remoteViews.setTextViewText(R.id.textView3, cursor_rate.getString(i_real_date));
            }
        }
        cursor_rate.close();
        return temp;
    }

    /**
     * Returns true only when the active network is Wi-Fi, the Wi-Fi network info reports
     * available, and the active network is connected. It is static, so onCreate and the poller
     * share it.
     */
    static boolean WiFiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)  context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo active_ni = cm.getActiveNetworkInfo();
            if (active_ni != null && active_ni.getType() == ConnectivityManager.TYPE_WIFI){
                NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (ni != null && ni.isAvailable() && active_ni.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test as WiFiConnected, applied to the mobile network type.
     */
    static boolean MobileConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)  context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo active_ni = cm.getActiveNetworkInfo();
            if (active_ni != null && active_ni.getType() == ConnectivityManager.TYPE_MOBILE){
                NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (ni != null && ni.isAvailable() && active_ni.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Edge-triggered on each 10 s poll: an update is requested only when a monitored type goes
     * from down to up, and losing that type resets its flag so the next reconnection triggers
     * again. Flags of types whose preference is off are neither read nor changed.
     */
    void UpdateCurrencyRatesTask(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(preferences.getBoolean("wifi_auto_update", false)) {
            if (WiFiConnected(this) && !wifi_turn_on) {
                wifi_turn_on = true;
                UpdateCurrencyRates();
            } else if (!WiFiConnected(this) && wifi_turn_on) wifi_turn_on = false;
        }
        if(preferences.getBoolean("mobile_auto_update", false)) {
            if (MobileConnected(this) && !mobile_turn_on) {
                mobile_turn_on = true;
                UpdateCurrencyRates();
            } else if (!MobileConnected(this) && mobile_turn_on) mobile_turn_on = false;
        }
    }
    void UpdateCurrencyRates() {
        // A connection event sends the broadcast only when CurrencyApplication.needUpdate allows
        // it.
        if(CurrencyApplication.needUpdate(this)) {
            Intent intent_local = new Intent(this, AutoUpdateReciver.class);
            intent_local.setAction(CurrencyApplication.auto_update_intent_action);
            sendBroadcast(intent_local);
        }
    }

    /**
     * Unlike UpdateCurrencyRates, the scheduled auto update sends the broadcast without checking
     * needUpdate.
     */
    void AutoUpdateCurrencyRates() {
        Log.d("MY_TAG","AutoUpdateCurrencyRates");
        Intent intent_local = new Intent(this, AutoUpdateReciver.class);
        intent_local.setAction(CurrencyApplication.auto_update_intent_action);
        sendBroadcast(intent_local);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A configuration change, such as night mode or locale, restarts the notification task so
        // the first post rebuilds the row with the new colours and language. This also starts the
        // task after a stop_Notification command, as long as the preferences still ask for a rate
        // in the notification.
        if(preferences.getBoolean("rate_in_notification", false) && preferences.getString("currency_in_notification", "").length()!=0){
            if(update_notification_task!=null){
                update_notification_task.cancel();
                notification_timer.cancel();
            }
            StartNotificationTask(this);
        }
        super.onConfigurationChanged(newConfig);
    }

}
