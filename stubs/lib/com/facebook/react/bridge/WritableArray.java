// Stand-in for React Native's WritableArray (stubs/, see README): the array JavaScript receives.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableArray extends ArrayList<Object> {
  public void pushMap(WritableMap map) {
    add(map);
  }
}
