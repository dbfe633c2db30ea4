package ru.telroria.currency;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Started by CurrencyService's connection detector on API 21 to 25 while no rate notification is
 * shown: it takes over the foreground notification id 1 and drops it at once, so the detector runs
 * without a notification on screen.
 */
public class CurrencyFakeService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, "currency_service")
                .setSmallIcon(R.drawable.ic_notification_lp).build();
        startForeground(1, notification);
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
