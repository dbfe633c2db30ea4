/*
 * Runs a scheduled job by sending an explicit broadcast with the auto-update action to
 * AutoUpdateReciver, then reports the job finished at once.
 */
package ru.telroria.currency;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CurrencyJobService extends JobService {
    public boolean onStartJob(JobParameters params){
        Intent intent = new Intent(this,AutoUpdateReciver.class);
        intent.setAction(CurrencyApplication.auto_update_intent_action);
        this.sendBroadcast(intent);
        return false; //return false if work already finished
    }

    /**
     * Returning false means an interrupted run is not rescheduled.
     */
    public boolean onStopJob(JobParameters params){ return false; }
}
