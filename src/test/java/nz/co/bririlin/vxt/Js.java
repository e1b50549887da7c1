/*
 * Records how a promise settled: resolve keeps the value, and both rejects keep only the code,
 * with throwable.toString() as the code for a Throwable. settled tells a pending promise from one
 * resolved with null. The helpers return the app's current React context, and a module cast to
 * whatever type the caller assigns it to.
 */
package nz.co.bririlin.vxt;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.RuntimeEnvironment;

/**
 * JavaScript's side for the tests and the example: a promise it hands in, and the modules it
 * reaches in the running app.
 */
class Js implements Promise {
  boolean settled;
  Object value;
  String code;

  static ReactContext reactContext() {
    return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
            .getReactInstanceManager().getCurrentReactContext();
  }

  @SuppressWarnings("unchecked")
  static <T> T module(String name) {
    return (T) reactContext().getNativeModule(name);
  }

  @Override
  public void resolve(Object value) {
    settled = true;
    this.value = value;
  }

  @Override
  public void reject(String code, String message) {
    settled = true;
    this.code = code;
  }

  @Override
  public void reject(Throwable throwable) {
    reject(throwable.toString(), throwable.getMessage());
  }
}
