/*
 * Runs as a WorkManager job that starts a rate refresh by broadcasting the auto-update action to
 * AutoUpdateReciver.
 */
package ru.telroria.currency;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class CurrencyWorker extends Worker {
    public CurrencyWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public Result doWork() {
        // asks the auto-update receiver to refresh the rates
        Context context = getApplicationContext();
        Intent intent = new Intent(context, AutoUpdateReciver.class);
        intent.setAction(CurrencyApplication.auto_update_intent_action);
        context.sendBroadcast(intent);
        Log.d("MY_TAG", "Worker doWork");
        // Success is returned once the broadcast is sent; the refresh itself runs in the receiver,
        // and its outcome is not reported here.
        return Result.success();
    }
}
