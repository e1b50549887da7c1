/*
 * Turns each start into a foreground service showing an ongoing call notification on the in-call
 * channel. AppTest shows VxtAndroidMethodsModule starting and stopping it, and nothing binds to
 * it.
 */
package nz.co.bririlin.vxt;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the app in the foreground, with an ongoing notification, while a call lasts.
 */
public class VxtInCallService extends Service {
  static final String CHANNEL_ID = "in-call";
  static final int IN_CALL_NOTIFICATION_ID = 103;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(IN_CALL_NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentTitle(getString(R.string.call_in_progress))
            .setSmallIcon(R.drawable.ic_stat_notification_icon)
            .build());
    // Not sticky: if the process is killed the service is not recreated, so the notification
    // cannot outlive the call.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
