/*
 * Lists the native modules that JS reaches through the bridge. Each is built with the same React
 * context, and AppTest checks that exactly these four register under their names.
 */
package nz.co.bririlin.vxt;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the app's bridge modules with React Native.
 */
public class VxtPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.asList(
            new VxtAndroidMethodsModule(reactContext),
            new VxtAuthModule(reactContext),
            new VxtCallModule(reactContext),
            new VxtContactsModule(reactContext));
  }
}
