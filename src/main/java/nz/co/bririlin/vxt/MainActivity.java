/*
 * Hosts React Native and is where every call response reaches JS: emitCallResponse takes the
 * callResponse bundle from an intent and emits it as a CallResponse event on the current React
 * context. onCreate handles a launch by IncomingCallActivity's Queue or Answer, and onNewIntent a
 * later one, while CallNotificationDeclineReceiver calls the static method itself. A receiver on
 * ACTION_SET_LISTENING, held from onCreate to onDestroy, sets or clears FLAG_KEEP_SCREEN_ON from
 * the intent's listening extra.
 */
package nz.co.bririlin.vxt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Hosts the JS screens, keeps the screen on while listening, and hands call responses to JS.
 */
public class MainActivity extends ReactActivity {
  private final BroadcastReceiver listeningReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing listening extra counts as false and clears the flag.
      if (intent.getBooleanExtra("listening", false)) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
  };

  /**
   * Emits the intent's "callResponse" bundle to JS as "CallResponse". Before a React context runs
   * there is nobody to tell.
   */
  static void emitCallResponse(Context context, Intent intent) {
    Bundle callResponse = intent.getBundleExtra("callResponse");
    ReactContext reactContext = ((ReactApplication) context.getApplicationContext())
            .getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    // A plain launch carries no bundle and emits nothing. A response that arrives while there is
    // no React context is dropped, not kept for later.
    if (callResponse != null && reactContext != null) {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("CallResponse", Arguments.fromBundle(callResponse));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    registerReceiver(listeningReceiver, new IntentFilter("nz.co.bririlin.vxt.MainActivity.ACTION_SET_LISTENING"));
    emitCallResponse(this, getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls see this response rather than the intent the activity
    // was first launched with.
    setIntent(intent);
    emitCallResponse(this, intent);
  }

  @Override
  protected void onDestroy() {
    unregisterReceiver(listeningReceiver);
    super.onDestroy();
  }
}
