package ru.telroria.currency;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Test data: the app's own first-start reference load, then rates of USD and EUR. */
class SeedRates {
    static final String USD = "R01235", EUR = "R01239";

    /** The app keeps one DatabaseHelper in a static field: each test opens its own database. */
    static void reset() {
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "dbHelper", null);
    }

    static void seed() {
        firstStart();
        rate(USD, "75,5000", 1);
        rate(EUR, "90,1000", 2);
    }

    /** AsyncTasks of the test run inline; their onPostExecute waits for the main looper. */
    static void firstStart() {
        reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent task = new Intent(RuntimeEnvironment.getApplication(), InitializeReferenceTaskActivity.class);
        task.putExtra("first_start", true);
        task.putExtra("sel_date", "30.04.2013");
        task.putExtra("yesterday_date", "29.04.2013");
        Robolectric.buildActivity(InitializeReferenceTaskActivity.class, task).setup();
        ShadowLooper.idleMainLooper();
    }

    /** Then the rates update from the feed stand-in (FeedRule), as the update broadcast starts it. */
    static void download() throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.sendBroadcast(new Intent(CurrencyApplication.intent_action_prefix + ".update").setClass(ctx, AutoUpdateReciver.class));
        await();
    }

    /** Runs the main looper until an update has stored its result. */
    static void await() throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences pref = ctx.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
        idleUntil(() -> pref.getInt("update_result", 0) != 0);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper while background tasks work on their threads, until done (at most 10 s). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    static void rate(String guid, String rate, int sort_order) {
        DatabaseAdapter dba = new DatabaseAdapter(RuntimeEnvironment.getApplication()).openWtite();
        ContentValues cv = new ContentValues();
        cv.put("GUID", guid);
        cv.put("date", "30.04.2013");
        cv.put("real_date", "30.04.2013");
        cv.put("currency", rate);
        cv.put("daily_dynamic", "+0,1000");
        cv.put("sort_order", sort_order);
        dba.insert("date_currency", null, cv);
    }

    static void favorite(String guid, int sort_order) {
        ContentValues cv = new ContentValues();
        cv.put("GUID", guid);
        cv.put("sort_order", sort_order);
        new DatabaseAdapter(RuntimeEnvironment.getApplication()).openWtite().insert("favorite_currency", null, cv);
    }

    static boolean exists(String table, String guid) {
        return MainActivity.Exists(new DatabaseAdapter(RuntimeEnvironment.getApplication()), table, guid);
    }

    static String stored(String guid) {
        Cursor c = new DatabaseAdapter(RuntimeEnvironment.getApplication()).openRead()
                .RawQuery("select currency from date_currency where GUID=?", new String[]{guid});
        String rate = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return rate;
    }
}
