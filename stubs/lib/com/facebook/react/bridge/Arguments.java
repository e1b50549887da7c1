// Stand-in for React Native's Arguments (stubs/, see README).
package com.facebook.react.bridge;

import android.os.Bundle;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableMap();
  }

  public static WritableArray createArray() {
    return new WritableArray();
  }

  public static WritableMap fromBundle(Bundle bundle) {
    WritableMap map = createMap();
    for (String key : bundle.keySet()) {
      // Values are copied as they are, whereas React Native converts nested bundles, lists and
      // arrays.
      map.put(key, bundle.get(key));
    }
    return map;
  }
}
