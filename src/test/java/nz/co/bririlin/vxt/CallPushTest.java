/*
 * Tests the incoming-call push path. A call document is written to calls/<callId> in Firestore, an
 * incomingCall message goes to VxtFirebaseMessagingService, and idling the main looper lets the
 * document's snapshot reach the service. The tests then read the posted notifications, count the
 * ACTION_CLOSE broadcasts meant for IncomingCallActivity, and follow Decline and Answer through to
 * CallResponse events on the React context. StartExample reuses the static document builders.
 */
package nz.co.bririlin.vxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.widget.TextView;

import com.facebook.react.bridge.WritableMap;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.messaging.RemoteMessage;

import io.invertase.firebase.firestore.UniversalFirebaseFirestoreCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallPushTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager mgr = app.getSystemService(NotificationManager.class);

  /**
   * Pairs alternating names and values in order, so fields("a", 1, "b", 2) gives {a=1, b=2}. An
   * odd count runs past the end of the array on the last name.
   */
  private static Map<String, Object> fields(Object... namesAndValues) {
    Map<String, Object> fields = new LinkedHashMap<>();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      fields.put((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    return fields;
  }

  static Map<String, Object> party(String type, Object... namesAndValues) {
    Map<String, Object> party = fields(namesAndValues);
    // Put last, so it replaces any type passed in namesAndValues.
    party.put("type", type);
    return party;
  }

  static Map<String, Object> call(Object... partiesByKey) {
    // Gives {parties: {key: party, ...}} from alternating keys and parties.
    return Map.of("parties", fields(partiesByKey));
  }

  /**
   * Caller and inbox1 have both started and nobody has answered, queued or hung up, and this state
   * rings.
   */
  static Map<String, Object> ringing() {
    return call("caller", party("caller", "startTimestamp", Timestamp.now()),
            "inbox1", party("inbox", "startTimestamp", Timestamp.now()));
  }

  static DocumentReference doc(String callId) {
    return UniversalFirebaseFirestoreCommon.getFirestoreForApp("[DEFAULT]").document("calls/" + callId);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Delivers an incomingCall push as Firebase does, and lets the call document's snapshot arrive. */
  static void push(String callId) {
    push(Robolectric.setupService(VxtFirebaseMessagingService.class), callId);
  }

  private static void push(VxtFirebaseMessagingService service, String callId) {
    // inboxId matches the inbox1 party, and the empty fromPartyName makes the title fall back to
    // fromParty. uid user1 is the local user, so a party with uid user2 is someone else.
    RemoteMessage message = new RemoteMessage.Builder("vxt@fcm.googleapis.com")
            .addData("type", "incomingCall").addData("uuid", "uuid-" + callId).addData("callId", callId)
            .addData("inboxId", "inbox1").addData("inboxName", "Sales")
            .addData("fromParty", "+6421000111").addData("fromPartyName", "").addData("uid", "user1")
            .build();
    service.onMessageReceived(message);
    // Idling delivers the snapshot listener's first result.
    idle();
  }

  /**
   * Counts the ACTION_CLOSE broadcasts sent so far in this test; each withdrawn call adds one.
   */
  private int closeBroadcasts() {
    return (int) shadowOf(app).getBroadcastIntents().stream()
            .filter(intent -> "nz.co.bririlin.vxt.IncomingCallActivity.ACTION_CLOSE".equals(intent.getAction())).count();
  }

  private Notification answeredElsewhere() {
    return shadowOf(mgr).getNotification(VxtFirebaseMessagingService.ANSWERED_ELSEWHERE_NOTIFICATION_ID);
  }

  @Test
  public void pushRingsUntilTheCallIsAnsweredElsewhere() {
    doc("c1").set(ringing());
    push("c1");
    Notification ring = shadowOf(mgr).getNotification(VxtFirebaseMessagingService.INCOMING_CALL_NOTIFICATION_ID);
    assertEquals("incoming-call", ring.getChannelId());
    assertEquals("Call from +6421000111", ring.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("via Sales", ring.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Decline", ring.actions[0].title);
    assertEquals("Queue", ring.actions[1].title);
    assertEquals("Answer", ring.actions[2].title);
    assertEquals(R.drawable.ic_call, ring.actions[2].getIcon().getResId());
    assertNotNull(ring.fullScreenIntent);
    assertEquals(0, closeBroadcasts());

    // inbox1 answered by user2 cancels the ringing notification, sends one close and posts the
    // answered-elsewhere notification.
    doc("c1").set(call("inbox1", party("inbox", "startTimestamp", Timestamp.now(), "answerTimestamp", Timestamp.now(), "uid", "user2")));
    idle();
    assertNull(shadowOf(mgr).getNotification(VxtFirebaseMessagingService.INCOMING_CALL_NOTIFICATION_ID));
    assertEquals(1, closeBroadcasts());
    assertEquals("answered-elsewhere", answeredElsewhere().getChannelId());
    assertEquals("Call answered by another user", answeredElsewhere().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void callDocumentWithdrawsTheCallAndStopsListening() {
    // No calls/gone document exists, so the first snapshot withdraws the call at once. Writing a
    // ringing document afterwards rings nothing, which shows the listener was removed.
    push("gone");
    assertEquals(1, closeBroadcasts());
    doc("gone").set(ringing());
    idle();
    assertTrue("a removed listener rings no more", shadowOf(mgr).getAllNotifications().isEmpty());

    // A call without a party for inbox1 is withdrawn too.
    doc("no-party").set(call("caller", party("caller", "startTimestamp", Timestamp.now())));
    push("no-party");
    assertEquals(2, closeBroadcasts());

    // inbox1 hung up while another party answered. With uid user2 the title said another user;
    // here, with no uid, it names the party's key.
    doc("ended").set(call("caller", party("caller", "startTimestamp", Timestamp.now(), "answerTimestamp", Timestamp.now()),
            "inbox1", party("inbox", "startTimestamp", Timestamp.now(), "hangupTimestamp", Timestamp.now()),
            "+6421999888", party("inbox", "answerTimestamp", Timestamp.now())));
    push("ended");
    assertEquals(3, closeBroadcasts());
    assertEquals("Call answered by +6421999888", answeredElsewhere().extras.getString(Notification.EXTRA_TITLE));

    // Clears the answered-elsewhere notification so the next case can show that nothing is posted.
    mgr.cancelAll();
    // inbox1 already queued by user1, this user, so the call closes with no notification.
    doc("mine").set(call("inbox1", party("inbox", "startTimestamp", Timestamp.now(), "queueTimestamp", Timestamp.now(), "uid", "user1")));
    push("mine");
    assertEquals(4, closeBroadcasts());
    assertTrue(shadowOf(mgr).getAllNotifications().isEmpty());

    // One service takes two pushes. Deleting both documents brings the count from 4 to 6, so the
    // second listener does not replace the first.
    VxtFirebaseMessagingService service = Robolectric.setupService(VxtFirebaseMessagingService.class);
    doc("first").set(ringing());
    doc("second").set(ringing());
    push(service, "first");
    push(service, "second");
    doc("first").delete();
    doc("second").delete();
    idle();
    assertEquals("each of two calls on one service withdraws itself", 6, closeBroadcasts());
  }

  @Test
  public void responsesReachJavaScriptAndTheRingingScreenCloses() throws Exception {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    doc("c3").set(ringing());
    push("c3");
    Notification ring = shadowOf(mgr).getNotification(VxtFirebaseMessagingService.INCOMING_CALL_NOTIFICATION_ID);

    // actions[0] is Decline: sending it cancels the ringing notification and emits the first
    // event.
    ring.actions[0].actionIntent.send();
    idle();
    assertNull(shadowOf(mgr).getNotification(VxtFirebaseMessagingService.INCOMING_CALL_NOTIFICATION_ID));
    Pair<String, Object> declined = Js.reactContext().emittedEvents.get(0);
    assertEquals("CallResponse", declined.first);
    assertEquals("decline", ((WritableMap) declined.second).get("action"));

    // The full-screen intent carries the push extras into IncomingCallActivity.
    Intent fullScreen = shadowOf(ring.fullScreenIntent).getSavedIntent();
    Activity ringing = Robolectric.buildActivity(IncomingCallActivity.class, fullScreen).setup().get();
    assertEquals("Call from +6421000111", ((TextView) ringing.findViewById(R.id.caller)).getText().toString());
    assertEquals("via Sales", ((TextView) ringing.findViewById(R.id.via)).getText().toString());
    ringing.findViewById(R.id.answer).performClick();
    assertTrue(ringing.isFinishing());
    // Answer only starts MainActivity; delivering that intent to onNewIntent is what emits the
    // second event.
    main.newIntent(shadowOf(app).getNextStartedActivity());
    WritableMap answered = (WritableMap) Js.reactContext().emittedEvents.get(1).second;
    // The bundle holds exactly the action and the three ids copied from the launch intent.
    assertEquals(Map.of("action", "answer", "uuid", "uuid-c3", "inboxId", "inbox1", "callId", "c3"), answered);

    // A fresh ringing screen finishes once deleting the document sends ACTION_CLOSE.
    Activity again = Robolectric.buildActivity(IncomingCallActivity.class, fullScreen).setup().get();
    doc("c3").delete();
    idle();
    assertTrue(again.isFinishing());
  }
}
