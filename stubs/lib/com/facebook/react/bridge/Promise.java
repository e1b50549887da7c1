// Stand-in for React Native's Promise (stubs/, see README): the JavaScript caller hands one in.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(Throwable throwable);
}
