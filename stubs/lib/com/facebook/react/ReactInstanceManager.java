// Stand-in for React Native's ReactInstanceManager (stubs/, see README): it holds one React context
// with the packages' modules, made when the first ReactActivity is created. No JavaScript runs.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
  private final Application application;
  private final List<ReactPackage> packages;
  private ReactContext currentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    this.application = application;
    this.packages = packages;
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  /** Makes the context at once, on the calling thread. */
  public void createReactContextInBackground() {
    if (currentReactContext != null) {
      return;
    }
    ReactApplicationContext reactContext = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        reactContext.registerNativeModule(module);
      }
    }
    currentReactContext = reactContext;
  }
}
