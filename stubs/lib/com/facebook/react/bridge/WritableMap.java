// Stand-in for React Native's WritableMap (stubs/, see README): the map JavaScript receives.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap extends HashMap<String, Object> {
  public void putString(String key, String value) {
    put(key, value);
  }

  public void putNull(String key) {
    put(key, null);
  }

  public void putArray(String key, WritableArray value) {
    put(key, value);
  }
}
