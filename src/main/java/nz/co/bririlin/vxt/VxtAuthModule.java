/*
 * Opens a URL for sign-in, preferring a Custom Tab on the current activity and falling back to a
 * plain browser view intent. The promise from openAndroid is kept in a field. It resolves with
 * null four seconds after the app returns to the foreground, so JavaScript learns only that the
 * user came back, not any result from the page.
 */
package nz.co.bririlin.vxt;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import androidx.browser.customtabs.CustomTabsIntent;

public class VxtAuthModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  /**
   * Holds the most recent openAndroid promise; each call replaces it.
   */
  private Promise promise;

  VxtAuthModule(ReactApplicationContext context) {
    super(context);
    context.addLifecycleEventListener(this);
  }

  private void startNewBrowserActivity(String url) {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
    // NEW_TASK is needed because this intent starts from the application context rather than an
    // activity.
    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    browserIntent.setData(Uri.parse(url));
    this.getReactApplicationContext().startActivity(browserIntent);
  }

  @Override
  public String getName() {
    return "VxtAuthModule";
  }

  @Override
  public void onHostResume() {
    // Resolve any pending promise with null shortly after the app resumes.
    new Handler().postDelayed(() -> {
      if (promise != null) {
        promise.resolve(null);
      }
    }, 4000);
  }

  @Override
  public void onHostPause() {

  }

  @Override
  public void onHostDestroy() {

  }

  @ReactMethod
  public void openAndroid(String urlString, Promise promise) {
    Activity activity = this.getCurrentActivity();
    this.promise = promise;

    if (activity != null) {
      try {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabIntent = intentBuilder.build();

        // NO_HISTORY keeps the tab from staying in the back stack once the user leaves it.
        customTabIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        customTabIntent.launchUrl(activity, Uri.parse(urlString));
        return;
      } catch (ActivityNotFoundException ignored) {

      }
    }

    // This is reached when there is no activity or when no Custom Tabs handler exists. The promise
    // is rejected only if the plain browser intent also finds no activity.
    try {
      startNewBrowserActivity(urlString);
    } catch (ActivityNotFoundException e) {
      promise.reject(e);
    }
  }
}
