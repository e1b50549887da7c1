// Stand-in for React Native's ReactContext (stubs/, see README). JavaScript's side is the host's:
// what is emitted to it is kept in emittedEvents, where the example and the tests read it.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Pair;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  public final List<Pair<String, Object>> emittedEvents = Collections.synchronizedList(new ArrayList<>());
  private final DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter =
          (eventName, data) -> emittedEvents.add(Pair.create(eventName, data));
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.add(listener);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    currentActivity = null;
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostDestroy();
    }
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void registerNativeModule(NativeModule module) {
    // A second module with the same name silently replaces the first, where React Native throws
    // unless overriding is allowed.
    nativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String moduleName) {
    return nativeModules.get(moduleName);
  }

  public Collection<NativeModule> getNativeModules() {
    return nativeModules.values();
  }

  /**
   * Only RCTDeviceEventEmitter can be obtained; any other interface makes cast throw
   * ClassCastException, unlike React Native's proxies.
   */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(deviceEventEmitter);
  }
}
