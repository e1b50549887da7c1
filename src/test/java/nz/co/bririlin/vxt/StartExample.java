/*
 * Walks one run of the app and prints it instead of asserting. It sets up MainActivity and lists
 * the registered modules, asks mayBeMultiSim, then uses CallPushTest's builders to ring calls/demo
 * and rewrite it as answered by user2. After each step it prints what Android shows: a posted
 * notification, whether the ringing one was withdrawn, and which broadcast went out. With no
 * assertions, it fails only if a call throws.
 */
package nz.co.bririlin.vxt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.google.firebase.Timestamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The start (see README): Robolectric plays Android, this plays JavaScript and Firebase. Left out
 * of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  private static void print(String heading, Notification notification) {
    StringBuilder actions = new StringBuilder();
    // A notification without actions has a null array, so an empty one is used and no actions are
    // printed.
    for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
      actions.append(" [").append(action.title).append("]");
    }
    String text = notification.extras.getString(Notification.EXTRA_TEXT);
    // The text part is printed only when EXTRA_TEXT is set.
    System.out.println(heading + " on channel " + notification.getChannelId() + ": "
            + notification.extras.getString(Notification.EXTRA_TITLE) + (text == null ? "" : " / " + text) + actions);
  }

  @Test
  public void start() {
    Robolectric.buildActivity(MainActivity.class).setup();
    System.out.println("MainActivity is up; React Native modules registered by VxtPackage:");
    for (NativeModule module : Js.reactContext().getNativeModules()) {
      System.out.println("  " + module.getName());
    }

    Js promise = new Js();
    ((VxtAndroidMethodsModule) Js.module("VxtAndroidMethodsModule")).mayBeMultiSim(promise);
    // No READ_PHONE_STATE is granted here, so this prints true, as in AppTest.
    System.out.println("JS: VxtAndroidMethodsModule.mayBeMultiSim() resolved " + promise.value);

    System.out.println("Firebase: \"incomingCall\" push for calls/demo, which is ringing");
    CallPushTest.doc("demo").set(CallPushTest.ringing());
    CallPushTest.push("demo");
    ShadowNotificationManager notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    print("Posted notification 101", notifications.getNotification(VxtFirebaseMessagingService.INCOMING_CALL_NOTIFICATION_ID));

    System.out.println("Firestore: calls/demo answered by user2 on another device");
    CallPushTest.doc("demo").set(CallPushTest.call("inbox1", CallPushTest.party("inbox",
            "startTimestamp", Timestamp.now(), "answerTimestamp", Timestamp.now(), "uid", "user2")));
    // Idling lets the rewritten document's snapshot arrive before the checks below.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Notification 101 withdrawn: " + (notifications.getNotification(VxtFirebaseMessagingService.INCOMING_CALL_NOTIFICATION_ID) == null)
            + "; broadcast sent: " + shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    print("Posted notification 102", notifications.getNotification(VxtFirebaseMessagingService.ANSWERED_ELSEWHERE_NOTIFICATION_ID));
  }
}
