package ru.telroria.currency;

import android.content.ContentValues;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Test data: the app's own first-start reference load, then rates of USD and EUR. */
class SeedRates {
    static final String USD = "R01235", EUR = "R01239";

    /** AsyncTasks of the test run inline; their onPostExecute waits for the main looper. */
    static void seed() {
        // the app keeps one DatabaseHelper in a static field: each test opens its own database
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "dbHelper", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent task = new Intent(RuntimeEnvironment.getApplication(), InitializeReferenceTaskActivity.class);
        task.putExtra("first_start", true);
        task.putExtra("sel_date", "30.04.2013");
        task.putExtra("yesterday_date", "29.04.2013");
        Robolectric.buildActivity(InitializeReferenceTaskActivity.class, task).setup();
        ShadowLooper.idleMainLooper();
        rate(USD, "75,5000", 1);
        rate(EUR, "90,1000", 2);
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
}
