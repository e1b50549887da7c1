/*
 * Relays a listening on/off switch from JavaScript to the rest of the app as a broadcast that
 * carries the boolean in the "listening" extra.
 */
package nz.co.bririlin.vxt;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class VxtCallModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;

  VxtCallModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
  }

  @Override
  public String getName() {
    return "VxtCallModule";
  }

  @ReactMethod
  public void setListening(boolean listening) {
    Log.i("Vxt", "setListening(" + (listening ? "true" : "false") + ")");

    Intent intent = new Intent("nz.co.bririlin.vxt.MainActivity.ACTION_SET_LISTENING");
    intent.putExtra("listening", listening);
    this.reactContext.sendBroadcast(intent);
  }

  /**
   * These two methods are empty and only give the JavaScript event emitter's add-listener and
   * remove-listener calls a native method to land on.
   */
  @ReactMethod
  public void addListener(String eventName) {
  }

  @ReactMethod
  public void removeListeners(Integer count) {
  }
}
