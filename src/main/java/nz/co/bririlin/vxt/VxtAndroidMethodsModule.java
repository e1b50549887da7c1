/*
 * Native bridge methods that give JavaScript access to phone features: starting and stopping the
 * in-call service, guessing whether the device has more than one SIM, and sending a USSD code
 * through the telephony manager. Most results settle the promise straight away. A USSD request
 * settles it later, from a callback posted to the main thread. The phone number lookup always
 * rejects with E_NOT_AVAILABLE.
 */
package nz.co.bririlin.vxt;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.List;

public class VxtAndroidMethodsModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;

  VxtAndroidMethodsModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
  }

  @Override
  public String getName() {
    return "VxtAndroidMethodsModule";
  }


  @ReactMethod
  public void startInCallService() {
    // The intent names the service class explicitly, and stopInCallService builds the same
    // explicit intent, so it stops this same service.
    Intent intent = new Intent(this.getReactApplicationContext(), VxtInCallService.class);
    this.getReactApplicationContext().startService(intent);
  }

  @ReactMethod
  public void stopInCallService() {
    Intent intent = new Intent(this.getReactApplicationContext(), VxtInCallService.class);
    this.getReactApplicationContext().stopService(intent);
  }

  @ReactMethod
  public void mayBeMultiSim(final Promise promise) {
    // The active-subscription list needs API 22, so older devices get true, the cautious answer.
    // Every path below that cannot count SIMs also resolves true.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
      promise.resolve(true);
      Log.w("VxtAndroidMethodsModule", "mayBeMultiSim resolving to true on API < 22");
      return;
    }

    // Reading subscriptions needs READ_PHONE_STATE, and without it the method answers true instead
    // of failing.
    if (ContextCompat.checkSelfPermission(this.reactContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      Log.w("VxtAndroidMethodsModule", "mayBeMultiSim resolving to true as READ_PHONE_STATE is not granted");
      promise.resolve(true);
      return;
    }

    SubscriptionManager subscriptionManager = (SubscriptionManager) this.reactContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

    // Active subscriptions correspond to the inserted SIMs.
    List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

    if (subscriptionInfoList == null) {
      Log.w("VxtAndroidMethodsModule", "mayBeMultiSim resolving to true as subscriptionInfoList is null");
      promise.resolve(true);
      return;
    }

    // Two or more active subscriptions give true, while zero or one give false; for example, a
    // single inserted SIM resolves false.
    promise.resolve(subscriptionInfoList.size() > 1);
  }

  @ReactMethod
  public void getPhoneNumber(final Promise promise) {
    // This always rejects with E_NOT_AVAILABLE, so callers must treat the rejection as the normal
    // outcome.
    promise.reject("E_NOT_AVAILABLE", "Reading SIM card phone number temporarily disabled after breaking in SDK 30");
  }

  @ReactMethod
  public void runForwardingCode(String code, final Promise promise) {
    // sendUssdRequest and its callback class exist only from API 26, so older devices are rejected
    // before either is touched.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      promise.reject("E_OLD_ANDROID", "Requires API level 26 or newer");
      return;
    }

    if (ContextCompat.checkSelfPermission(this.reactContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
      promise.reject("E_NO_PERMISSION", "Requires CALL_PHONE permission");
      return;
    }

    TelephonyManager telephonyManager = (TelephonyManager) this.reactContext.getSystemService(Context.TELEPHONY_SERVICE);
    // The code is sent as given, and the handler on the main looper decides which thread the
    // callbacks below run on.
    telephonyManager.sendUssdRequest(code, new TelephonyManager.UssdResponseCallback() {
      @Override
      public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
        super.onReceiveUssdResponse(telephonyManager, request, response);
        promise.resolve(response.toString());
      }

      @Override
      public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
        super.onReceiveUssdResponseFailed(telephonyManager, request, failureCode);
        // E_SERVICE_UNAVAIL marks a phone-side outage, and E_RETURN_FAILURE marks a refusal by the
        // network.
        if (failureCode == TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL) {
          promise.reject("E_SERVICE_UNAVAIL", "The telephony service is not available");
        } else if (failureCode == TelephonyManager.USSD_RETURN_FAILURE) {
          promise.reject("E_RETURN_FAILURE", "The mobile network failed to complete the request");
        }
      }
    }, new Handler(Looper.getMainLooper()));
  }
}
