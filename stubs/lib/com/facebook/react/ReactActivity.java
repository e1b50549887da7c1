// Stand-in for React Native's ReactActivity (stubs/, see README): starts the React context and
// tells it of the activity's lifecycle. It renders nothing.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;

public abstract class ReactActivity extends Activity {
  private ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  private ReactContext getReactContext() {
    return getReactInstanceManager().getCurrentReactContext();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getReactInstanceManager().createReactContextInBackground();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Tells the context directly, which onCreate has already made synchronously; React Native
    // routes this through its activity delegate and ReactInstanceManager.
    getReactContext().onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    getReactContext().onHostPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getReactContext().onHostDestroy();
  }
}
