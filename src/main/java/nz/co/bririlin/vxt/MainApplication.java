/*
 * Gives React Native a host whose only package is VxtPackage. On each process start it creates the
 * three channels that notifications are posted to by id: incoming-call at high importance for
 * ringing, answered-elsewhere at default, and VxtInCallService.CHANNEL_ID at low for the ongoing
 * call.
 */
package nz.co.bririlin.vxt;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * Hosts React Native with the app's package and creates the notification channels the app posts to.
 */
public class MainApplication extends Application implements ReactApplication {
  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Collections.singletonList(new VxtPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Channels exist from API 26 on; below that the notification's own priority applies.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager mgr = getSystemService(NotificationManager.class);
      // Creating a channel that already exists keeps the user's settings for it, so repeating this
      // on every start does no harm.
      mgr.createNotificationChannel(new NotificationChannel("incoming-call", getString(R.string.channel_incoming_call), NotificationManager.IMPORTANCE_HIGH));
      mgr.createNotificationChannel(new NotificationChannel("answered-elsewhere", getString(R.string.channel_answered_elsewhere), NotificationManager.IMPORTANCE_DEFAULT));
      mgr.createNotificationChannel(new NotificationChannel(VxtInCallService.CHANNEL_ID, getString(R.string.channel_in_call), NotificationManager.IMPORTANCE_LOW));
    }
  }
}
