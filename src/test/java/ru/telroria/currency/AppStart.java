package ru.telroria.currency;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the feed stand-in with src/test/resources/rates.csv, launches
 * the app as the launcher does, goes through the first start (the reference load that MainActivity
 * asks InitializeReferenceTaskActivity for) and the rates update that follows it, and saves a
 * screenshot of the main screen to target/screenshot.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Rule
    public FeedRule feeds = new FeedRule("rates.csv");

    @Test
    public void start() throws Exception {
        CurrencyApplication app = (CurrencyApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity.IntentForResult task = shadowOf(activity).getNextStartedActivityForResult();
        if (task != null) {
            ActivityController<InitializeReferenceTaskActivity> init =
                    Robolectric.buildActivity(InitializeReferenceTaskActivity.class, new Intent(task.intent)).setup();
            while (!init.get().isFinishing()) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            ShadowActivity done = shadowOf(init.get());
            shadowOf(activity).receiveResult(task.intent, done.getResultCode(), done.getResultIntent());
        }
        SeedRates.idleUntil(() -> ShadowToast.getLatestToast() != null);
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
