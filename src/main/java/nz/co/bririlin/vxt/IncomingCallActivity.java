/*
 * Fills the caller and via lines from the extras of the intent that launched it, and turns each
 * button press into a callResponse bundle holding the action plus the uuid, inboxId and callId
 * extras. Decline is broadcast to CallNotificationDeclineReceiver, which also cancels the ringing
 * notification. Queue and Answer start MainActivity, whose onCreate or onNewIntent emits the
 * bundle to JS. A receiver on ACTION_CLOSE, held from onCreate to onDestroy, finishes the screen
 * when the call is withdrawn.
 */
package nz.co.bririlin.vxt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The ringing screen of the full-screen notification. Its buttons do what the notification's
 * actions do, and it closes when the call is withdrawn.
 */
public class IncomingCallActivity extends Activity {
  private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      finish();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_incoming_call);
    // Paired with the unregister in onDestroy. Each screen owns its own receiver, so every open
    // one closes on the same broadcast.
    registerReceiver(closeReceiver, new IntentFilter("nz.co.bririlin.vxt.IncomingCallActivity.ACTION_CLOSE"));

    Intent intent = getIntent();
    String inboxName = intent.getStringExtra("inboxName");
    String fromPartyName = intent.getStringExtra("fromPartyName");
    // The same fallbacks as the notification: empty names show the raw ids.
    String displayName = inboxName.isEmpty() ? intent.getStringExtra("inboxId") : inboxName;
    String callerDisplayName = fromPartyName.isEmpty() ? intent.getStringExtra("fromParty") : fromPartyName;
    ((TextView) findViewById(R.id.caller)).setText(getString(R.string.call_from, callerDisplayName));
    ((TextView) findViewById(R.id.via)).setText(getString(R.string.via, displayName));

    findViewById(R.id.decline).setOnClickListener(v -> respond("decline", CallNotificationDeclineReceiver.class));
    findViewById(R.id.queue).setOnClickListener(v -> respond("queue", MainActivity.class));
    findViewById(R.id.answer).setOnClickListener(v -> respond("answer", MainActivity.class));
  }

  private void respond(String action, Class<?> target) {
    Bundle callResponse = new Bundle();
    callResponse.putString("action", action);
    for (String key : new String[]{"uuid", "inboxId", "callId"}) {
      callResponse.putString(key, getIntent().getStringExtra(key));
    }
    Intent intent = new Intent(this, target).putExtra("callResponse", callResponse);
    // Queue and Answer need the app's own screen, so they start MainActivity. Decline needs no
    // screen and goes out as a broadcast.
    if (target == MainActivity.class) {
      startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } else {
      sendBroadcast(intent);
    }
    // Every response finishes the screen at once, without waiting for a close broadcast.
    finish();
  }

  @Override
  protected void onDestroy() {
    unregisterReceiver(closeReceiver);
    super.onDestroy();
  }
}
