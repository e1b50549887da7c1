/*
 * Runs on a Decline broadcast, such as the one IncomingCallActivity's Decline button sends. It
 * cancels the ringing notification by VxtFirebaseMessagingService's id first, then hands the
 * callResponse bundle to MainActivity.emitCallResponse.
 */
package nz.co.bririlin.vxt;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the incoming-call Decline: withdraws the ringing notification and tells JS.
 */
public class CallNotificationDeclineReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    mgr.cancel(VxtFirebaseMessagingService.INCOMING_CALL_NOTIFICATION_ID);
    MainActivity.emitCallResponse(context, intent);
  }
}
