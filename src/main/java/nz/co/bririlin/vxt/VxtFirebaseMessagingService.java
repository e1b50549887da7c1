/*
 * Turns an incomingCall data message into a ringing call notification whose lifetime follows the
 * call's Firestore document. The message fields feed three action intents (decline to a broadcast
 * receiver, queue and answer to the main activity) and a full-screen intent for the incoming-call
 * activity. A snapshot listener on calls/<callId> posts the notification on the first server
 * snapshot that shows this inbox still ringing. On any end state the listener cancels the
 * notification, broadcasts a close to the incoming-call activity, removes itself and may post a
 * separate answered-elsewhere notice. Messages without data, or of another type, are ignored.
 */
package nz.co.bririlin.vxt;

import com.google.firebase.Timestamp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.invertase.firebase.firestore.UniversalFirebaseFirestoreCommon;

import java.util.Map;

public class VxtFirebaseMessagingService extends FirebaseMessagingService {
  /**
   * These are fixed ids. Every incoming call reuses 101, so cancelling it removes whichever call
   * notification is showing, and 102 keeps answered-elsewhere notices apart from it.
   */
  public static final int INCOMING_CALL_NOTIFICATION_ID = 101;
  public static final int ANSWERED_ELSEWHERE_NOTIFICATION_ID = 102;

  /**
   * number is null for a generic message. When another party answered, the caller passes that
   * party's key as the number.
   */
  private void sendAnsweredElsewhereNotification(String number) {
    Log.i("Vxt", "Sending answered elsewhere notification");

    Resources res = this.getResources();
    String contentText;
    if (number == null) {
      contentText = res.getString(R.string.call_answered_by_another_user);
    } else {
      contentText = res.getString(R.string.call_answered_by_phone_number, number);
    }

    Notification answeredNotification =
            new NotificationCompat.Builder(this, "answered-elsewhere")
                    .setCategory(Notification.CATEGORY_STATUS)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentTitle(contentText)
                    .setSmallIcon(R.drawable.ic_stat_notification_icon)
                    .setAutoCancel(true)
                    .build();

    NotificationManager mgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    // Posting under the fixed id replaces any earlier answered-elsewhere notice, and auto-cancel
    // removes it when tapped.
    mgr.notify(ANSWERED_ELSEWHERE_NOTIFICATION_ID, answeredNotification);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();

    if (data.size() == 0) {
      return;
    }

    String type = data.get("type");
    if (type != null && type.equals("incomingCall")) {
      String uuid = data.get("uuid");
      String callId = data.get("callId");
      String inboxId = data.get("inboxId");
      String inboxName = data.get("inboxName");
      String fromParty = data.get("fromParty");
      String fromPartyName = data.get("fromPartyName");
      String uid = data.get("uid");

      // An empty inbox name falls back to the inbox id, and an empty caller name falls back to the
      // raw fromParty value.
      String displayName = inboxName.isEmpty() ? inboxId : inboxName;
      String callerDisplayName = fromPartyName.isEmpty() ? fromParty : fromPartyName;

      /* Building the decline intent. */

      Intent declineIntent = new Intent(this, CallNotificationDeclineReceiver.class);

      Bundle declineBundle = new Bundle();
      // All three action bundles carry the same uuid, inboxId and callId under the callResponse
      // extra and differ only in the action string.
      declineBundle.putString("action", "decline");
      declineBundle.putString("uuid", uuid);
      declineBundle.putString("inboxId", inboxId);
      declineBundle.putString("callId", callId);
      declineIntent.putExtra("callResponse", declineBundle);

      /* Building the queue intent. */

      Intent queueIntent = new Intent(this, MainActivity.class);
      queueIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      Bundle queueBundle = new Bundle();
      queueBundle.putString("action", "queue");
      queueBundle.putString("uuid", uuid);
      queueBundle.putString("inboxId", inboxId);
      queueBundle.putString("callId", callId);
      queueIntent.putExtra("callResponse", queueBundle);

      /* Building the answer intent. */

      Intent answerIntent = new Intent(this, MainActivity.class);
      answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      Bundle answerBundle = new Bundle();
      answerBundle.putString("action", "answer");
      answerBundle.putString("uuid", uuid);
      answerBundle.putString("inboxId", inboxId);
      answerBundle.putString("callId", callId);
      answerIntent.putExtra("callResponse", answerBundle);

      // FLAG_IMMUTABLE exists from API 23, so it is added only there. UPDATE_CURRENT refreshes the
      // extras of a matching pending intent left over from an earlier call.
      int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        intentFlags |= PendingIntent.FLAG_IMMUTABLE;
      }

      // Distinct request codes keep queue and answer apart. Both target MainActivity and differ
      // only in extras, which PendingIntent matching ignores, so a shared code would let one
      // overwrite the other.
      PendingIntent declinePendingIntent = PendingIntent.getBroadcast(this, 1200, declineIntent, intentFlags);
      PendingIntent queuePendingIntent = PendingIntent.getActivity(this, 1201, queueIntent, intentFlags);
      PendingIntent answerPendingIntent = PendingIntent.getActivity(this, 1202, answerIntent, intentFlags);

      /* Building the call activity intent. */

      Intent incomingCallIntent = new Intent(this, IncomingCallActivity.class);
      incomingCallIntent.putExtra("uuid", uuid);
      incomingCallIntent.putExtra("callId", callId);
      incomingCallIntent.putExtra("inboxId", inboxId);
      incomingCallIntent.putExtra("inboxName", inboxName);
      incomingCallIntent.putExtra("fromParty", fromParty);
      incomingCallIntent.putExtra("fromPartyName", fromPartyName);

      // Shown as a full screen intent from the notification.
      incomingCallIntent.addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK |
                      Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                      Intent.FLAG_ACTIVITY_NO_USER_ACTION
      );
      // Request code 0 does not clash with the codes above, because this intent targets a
      // different activity.
      PendingIntent incomingCallPendingIntent = PendingIntent.getActivity(this, 0, incomingCallIntent, intentFlags);

      Resources res = this.getResources();
      Notification notification =
              new NotificationCompat.Builder(this, "incoming-call")
                      .setDefaults(NotificationCompat.DEFAULT_ALL)
                      .setCategory(Notification.CATEGORY_CALL)
                      .setOngoing(true)
                      .setPriority(NotificationCompat.PRIORITY_MAX)
                      .setContentTitle(res.getString(R.string.call_from, callerDisplayName))
                      .setContentText(res.getString(R.string.via, displayName))
                      .setSmallIcon(R.drawable.ic_stat_notification_icon)
                      .addAction(R.drawable.ic_call_end, res.getString(R.string.decline), declinePendingIntent)
                      .addAction(R.drawable.ic_low_priority, res.getString(R.string.queue), queuePendingIntent)
                      .addAction(R.drawable.ic_call, res.getString(R.string.answer), answerPendingIntent)
                      .setFullScreenIntent(incomingCallPendingIntent, true)
                      .build();

      // FLAG_INSISTENT makes the alert sound repeat until the notification is cancelled or opened.
      notification.flags = notification.flags | Notification.FLAG_INSISTENT;

      NotificationManager mgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

      // One-element arrays let the lambda change the sent flag and reach its own registration,
      // which is assigned only after addSnapshotListener returns; lambda captures must be
      // effectively final.
      boolean[] notificationSent = { false };
      // Held per message, so each call's listener removes its own registration.
      ListenerRegistration[] callListenerRegistration = { null };
      callListenerRegistration[0] = UniversalFirebaseFirestoreCommon
              .getFirestoreForApp("[DEFAULT]")
              .document("calls/" + callId)
              .addSnapshotListener(MetadataChanges.INCLUDE, (DocumentSnapshot snapshot, FirebaseFirestoreException e) -> {
                // A null snapshot means the listen failed with e, and the call is treated as over.
                if (snapshot == null) {
                  Log.e("Vxt", "Snapshot callback error: " + e.getMessage());
                  mgr.cancel(INCOMING_CALL_NOTIFICATION_ID);
                  this.sendBroadcast(new Intent("nz.co.bririlin.vxt.IncomingCallActivity.ACTION_CLOSE"));
                  callListenerRegistration[0].remove();
                  return;
                }

                // MetadataChanges.INCLUDE also delivers cached and pending-write snapshots. Only
                // server-backed snapshots may post or cancel, so a stale cache cannot start the
                // ringing.
                if (snapshot.getMetadata().isFromCache()) {
                  Log.w("Vxt", "Ignoring cached snapshot");
                  return;
                }

                if (!snapshot.exists()) {
                  Log.i("Vxt", "Call doc gone");
                  mgr.cancel(INCOMING_CALL_NOTIFICATION_ID);
                  this.sendBroadcast(new Intent("nz.co.bririlin.vxt.IncomingCallActivity.ACTION_CLOSE"));
                  callListenerRegistration[0].remove();
                  return;
                }

                // No entry for this inbox under parties means the inbox was removed from the call.
                if (snapshot.get("parties." + inboxId) == null) {
                  Log.i("Vxt", "Party not present");
                  mgr.cancel(INCOMING_CALL_NOTIFICATION_ID);
                  this.sendBroadcast(new Intent("nz.co.bririlin.vxt.IncomingCallActivity.ACTION_CLOSE"));
                  callListenerRegistration[0].remove();
                  return;
                }

                Timestamp startTimestamp = snapshot.getTimestamp("parties." + inboxId + ".startTimestamp");
                Timestamp queueTimestamp = snapshot.getTimestamp("parties." + inboxId + ".queueTimestamp");
                Timestamp answerTimestamp = snapshot.getTimestamp("parties." + inboxId + ".answerTimestamp");
                Timestamp hangupTimestamp = snapshot.getTimestamp("parties." + inboxId + ".hangupTimestamp");

                // The checks run in order: ended first, then queued or answered, then still
                // ringing. A party with no start time, or with a hangup time, counts as ended even
                // if it was also answered.
                if (startTimestamp == null || hangupTimestamp != null) {
                  Log.i("Vxt", "Call remote ended");
                  mgr.cancel(INCOMING_CALL_NOTIFICATION_ID);
                  this.sendBroadcast(new Intent("nz.co.bririlin.vxt.IncomingCallActivity.ACTION_CLOSE"));
                  callListenerRegistration[0].remove();

                  // Detect if the call was answered elsewhere.
                  Map<String, Object> snapData = snapshot.getData();
                  if (snapData != null) {
                    Map<String, Object> snapDataParties = (Map<String, Object>) snapData.get("parties");

                    // This looks for another non-caller party with an answerTimestamp. For
                    // example, parties {this inbox, caller, inbox B with answerTimestamp} post a
                    // notice naming B's key, and only the first such party is used.
                    for (Map.Entry<String, Object> entry : snapDataParties.entrySet()) {
                      String key = entry.getKey();
                      if (key.equals(inboxId)) {
                        continue;
                      }

                      Map<String, Object> partyData = (Map<String, Object>) entry.getValue();

                      String partyType = (String) partyData.get("type");

                      if (partyType.equals("caller")) {
                        // Skip the caller's own party.
                        continue;
                      }

                      Object partyAnswerTimestamp = partyData.get("answerTimestamp");
                      if (partyAnswerTimestamp != null) {
                        sendAnsweredElsewhereNotification(key);
                        break;
                      }
                    }
                  }
                } else if (queueTimestamp != null || answerTimestamp != null) {
                  Log.i("Vxt", "Call was answered");
                  mgr.cancel(INCOMING_CALL_NOTIFICATION_ID);
                  this.sendBroadcast(new Intent("nz.co.bririlin.vxt.IncomingCallActivity.ACTION_CLOSE"));
                  callListenerRegistration[0].remove();

                  // Detect if the call was answered elsewhere.
                  String answerUid = snapshot.getString("parties." + inboxId + ".uid");
                  // A notice goes out only when both uids are known and differ. When the uid from
                  // the message matches the party's uid, or either is missing, nothing is shown.
                  if (answerUid != null && uid != null && !answerUid.equals(uid)) {
                    sendAnsweredElsewhereNotification(null);
                  }
                } else if (!notificationSent[0]) {
                  notificationSent[0] = true;
                  mgr.notify(INCOMING_CALL_NOTIFICATION_ID, notification);
                }
              });
    }
  }
}
