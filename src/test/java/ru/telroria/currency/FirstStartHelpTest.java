/*
 * Robolectric tests of the flows around the first start: the reference fill task and tutorial, a
 * bank change in the settings that adds that bank's reference and opens a help page, the drawer
 * header picker, the libraries list and the update prompt. Each test starts from a fresh database
 * and runs AsyncTasks inline, so data written by a started task can be read on the next line.
 * runTask plays a screen that the main activity started for result, and count reads one number
 * back from the database to check what the task wrote.
 */
package ru.telroria.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Scanner;

/** First start with its tutorial, help, drawer header, libraries list and the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartHelpTest {
    // the update that follows the first start reads the feed stand-in
    @Rule
    public FeedRule feeds = new FeedRule("rates.csv");

    /**
     * The application under test; its shadow records every activity started from any screen.
     */
    CurrencyApplication app;
    ShadowApplication shadowApp;

    @Before
    public void setUp() {
        // DatabaseAdapter caches its helper in a static field, so it is cleared here or a test
        // would keep the helper of the previous test's database.
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "dbHelper", null);
        // AsyncTasks run on the calling thread, so their database writes are done when execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (CurrencyApplication) RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    @After
    public void noUpdateOffered() {
        // Sets update availability back to 0 after each test, so the prompt forced in
        // updatePromptShowsAndItsButtonsAct does not appear in later tests.
        AppUpdateManagerFactory.setUpdateAvailableForTest(0);
    }

    /** Runs the task screen a caller started for result and returns its result code. */
    int runTask(Intent intent) {
        // Resolving the intent through the package manager checks that the manifest maps this
        // action to the task screen, not only that the class exists.
        assertEquals(InitializeReferenceTaskActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<InitializeReferenceTaskActivity> task = Robolectric.buildActivity(InitializeReferenceTaskActivity.class, new Intent(intent)).setup();
        // Lets work posted to the main looper finish, after which the task screen must have
        // finished itself and set its result.
        ShadowLooper.idleMainLooper();
        assertTrue(task.get().isFinishing());
        return shadowOf(task.get()).getResultCode();
    }

    /**
     * Returns the first column of the first row, so it also reads single values such as
     * sort_order; an empty result makes getInt throw and fails the test.
     */
    static int count(String sql, String... args) {
        Cursor c = new DatabaseAdapter(RuntimeEnvironment.getApplication()).openRead().RawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Starts the main screen with the launcher intent, as the home screen does.
     */
    MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    @Test
    public void firstStartFillsTheReferenceAndShowsTheTutorialOnce() {
        MainActivity main = launch();
        ShadowActivity.IntentForResult task = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("ru.telroria.currency.task", task.intent.getAction());
        // The reference task has to end with result code 3, which the main screen receives below.
        assertEquals(3, runTask(task.intent));
        // 44 russian_cb reference rows are expected from the reference data the task loads.
        assertEquals(44, count("select count(*) from ref_currency where bank_id=?", "russian_cb"));
        assertEquals(1, count("select sort_order from date_currency where GUID=?", "R01000"));

        // Delivering the task's result to the main screen is what makes it start the tutorial.
        shadowOf(main).receiveResult(task.intent, 3, null);
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        Activity pages = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        // The container's first child holds the pager at index 0 and the Skip button at index 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) pages.findViewById(R.id.conteiner)).getChildAt(0);
        assertEquals(9, ((ViewPager) root.getChildAt(0)).getAdapter().getCount());
        root.getChildAt(1).performClick(); // Skip
        assertTrue(pages.isFinishing());

        // the next start finds the reference: no reference task, no tutorial
        shadowApp.clearNextStartedActivities();
        // The database filled above persists within the test, so this launch finds the reference
        // present.
        MainActivity again = launch();
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void choosingABankInTheSettingsAddsItsReferenceAndShowsItsRates() throws Exception {
        // SeedRates fills the database first, so the main screen opens with data and starts no
        // reference task.
        SeedRates.seed();
        // A GBP rate row stored before the bank switch; the sort_order check below reads it after
        // the task has run.
        ContentValues gbp = new ContentValues();
        gbp.put("GUID", "R01035");
        gbp.put("date", "30.04.2013");
        gbp.put("currency", "100,0000");
        new DatabaseAdapter(app).openWtite().insert("date_currency", null, gbp);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Drops the activities started during setup, so the next ones read are those caused by the
        // settings change.
        shadowApp.clearNextStartedActivities();

        // the bank is changed in the settings, and the main screen recreates itself on return
        main.get().OnMenuItem(7);
        ShadowActivity.IntentForResult settings = shadowOf(main.get()).getNextStartedActivityForResult();
        // commit writes synchronously, so the new bank is stored before the settings result
        // reaches the main screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_bank", "european_cb").commit();
        shadowOf(main.get()).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The main screen recreates itself on this result; idling lets that finish and start the
        // reference task for the new bank.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult task = shadowOf(main.get()).getNextStartedActivityForResult();
        // Cleared here, so the next activity read from the application is the one the task starts
        // while runTask plays it: the help page.
        shadowApp.clearNextStartedActivities();
        assertEquals(MainActivity.REQUEST_CODE_ADD_REFERENCE, task.requestCode);
        assertTrue(task.intent.getBooleanExtra("need_add_european_ref", false));
        assertEquals(3, runTask(task.intent));
        assertEquals(32, count("select count(*) from ref_currency where bank_id=?", "european_cb"));
        // After the task, the GBP row stored above has sort_order 3.
        assertEquals(3, count("select sort_order from date_currency where GUID=?", "R01035"));

        Intent help = shadowApp.getNextStartedActivity();
        shadowOf(main.get()).receiveResult(task.intent, 3, null);
        // Unlike the first start, a bank change shows no tutorial.
        assertNull(shadowApp.getNextStartedActivity()); // no tutorial
        // Waits for the background rate load SeedRates started, so the list holds the new bank's
        // rates.
        SeedRates.await();
        CurrencyRecyclerViewAdapter list = (CurrencyRecyclerViewAdapter) main.get().recyclerView.getAdapter();
        // A USD row rated 98,5849 shows the list switched to european_cb rates, whose rows are
        // keyed by char code.
        assertTrue(list.data.stream().anyMatch(row -> "USD".equals(row.get("GUID")) && "98,5849".equals(row.get("currency"))));

        assertEquals("banks_services.html", help.getStringExtra("page"));
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The help screen's content is a single WebView, taken as the first child of the content
        // frame.
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getWebViewClient() instanceof HelpWebViewClient);
        assertEquals("file:///android_asset/banks_services.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = app.getAssets().open("banks_services.html")) {
            // The \A delimiter makes next return the whole asset as one string.
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("Bank of Russia"));
        }
    }

    @Test
    public void drawerHeaderChoiceReachesTheDrawer() {
        MainActivity main = launch();
        // Tapping the drawer header image starts the header picker for result.
        main.drawer_header.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SelectDrawerHeaderActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectDrawerHeaderActivity picker = Robolectric.buildActivity(SelectDrawerHeaderActivity.class, pick.intent).setup().get();
        picker.findViewById(R.id.radioButton3).performClick();
        // Picking the third radio button finishes the picker with RESULT_FIRST_USER and an intent
        // naming the header.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(picker).getResultCode());

        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // header2 is shown at once, and a fresh launch on the next line shows it too, so the
        // choice is saved.
        assertEquals(R.drawable.header2, shadowOf(main.drawer_header.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.header2, shadowOf(launch().drawer_header.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void librariesListOpensEachLibrarysPage() {
        MainActivity main = launch();
        // Menu item 9 starts the libraries screen as a plain activity, not for result.
        main.OnMenuItem(9);
        Intent libraries = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(LibrariesActivity.class, libraries).setup().get();
        RecyclerView list = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        String[] urls = app.getResources().getStringArray(R.array.library_urls);
        // One row for each entry of library_urls.
        assertEquals(urls.length, list.getAdapter().getItemCount());
        // The second laid-out row must open the second URL in a view intent.
        list.getChildAt(1).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(urls[1]), page.getData());
    }

    @Test
    public void updatePromptShowsAndItsButtonsAct() {
        // Makes the update manager report an update, so the main screen shows the prompt.
        AppUpdateManagerFactory.setUpdateAvailableForTest(127);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The update check reports back through the main looper; the dialog exists only after
        // idling.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnUpdateFromPM).performClick();
        assertFalse(dialog.isShowing());
        // The Play Market button opens the app's market page and dismisses the dialog.
        assertEquals(Uri.parse("market://details?id=ru.telroria.currency"), shadowApp.getNextStartedActivity().getData());

        // Returning to the main screen asks again, so a new dialog shows and its second button can
        // be tested.
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnUpdateFromGD).performClick();
        // The second button opens the update_url link of CurrencyApplication.
        assertEquals(Uri.parse(CurrencyApplication.update_url), shadowApp.getNextStartedActivity().getData());

        main.pause().resume();
        ShadowLooper.idleMainLooper();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnNextTime).performClick();
        assertFalse(dialog.isShowing());
        // "Next time": the following two returns to the main screen do not ask again
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        // No new dialog was made on this return, so the latest one is still the dismissed dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
