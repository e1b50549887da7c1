/*
 * Robolectric tests of the app shell and of the bridge modules, called the way JS would call them.
 * Each test sets up MainActivity so that a React context exists, fetches modules by name through
 * Js, and passes Js objects as promises. Effects are read back through shadows: started services
 * and activities, granted permissions, active SIMs and window flags. Work posted to the main
 * looper runs only when a test idles it, which is how delays and asynchronous replies are checked.
 */
package nz.co.bririlin.vxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMobileNetwork.class)
public class AppTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Must stay above methods: field initialisers run in order, and Js.module needs the React
   * context that setting up MainActivity brings.
   */
  private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
  private final VxtAndroidMethodsModule methods = Js.module("VxtAndroidMethodsModule");

  /**
   * Moves the paused main looper's clock on by millis and runs the tasks that fall due in that
   * time.
   */
  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void startRegistersTheFourModulesUnderTheirNames() {
    for (String name : Arrays.asList("VxtAndroidMethodsModule", "VxtAuthModule", "VxtCallModule", "VxtContactsModule")) {
      assertEquals(name, Js.reactContext().getNativeModule(name).getName());
    }
    assertEquals(4, Js.reactContext().getNativeModules().size());
  }

  @Test
  public void inCallServiceRunsInTheForegroundUntilStopped() {
    methods.startInCallService();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(VxtInCallService.class.getName(), started.getComponent().getClassName());
    // Replays the started intent into a service lifecycle; startCommand(0, 1) passes flags 0 and
    // start id 1.
    ServiceController<VxtInCallService> service = Robolectric.buildService(VxtInCallService.class, started).create().startCommand(0, 1);
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("in-call", notification.getChannelId());
    assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
    assertEquals("Call in progress", notification.extras.getString(Notification.EXTRA_TITLE));

    methods.stopInCallService();
    assertEquals(VxtInCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void mayBeMultiSimCountsActiveSimsWhenItMay() {
    Js withoutPermission = new Js();
    // Without READ_PHONE_STATE the module cannot count SIMs and resolves true.
    methods.mayBeMultiSim(withoutPermission);
    assertEquals(true, withoutPermission.value);

    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    SubscriptionManager subscriptions = app.getSystemService(SubscriptionManager.class);
    shadowOf(subscriptions).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo());
    Js twoSims = new Js();
    methods.mayBeMultiSim(twoSims);
    assertEquals(true, twoSims.value);

    // Two active subscriptions resolved true; one resolves false.
    shadowOf(subscriptions).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
    Js oneSim = new Js();
    methods.mayBeMultiSim(oneSim);
    assertEquals(false, oneSim.value);
  }

  @Test
  public void getPhoneNumberIsNotAvailable() {
    Js promise = new Js();
    methods.getPhoneNumber(promise);
    assertEquals("E_NOT_AVAILABLE", promise.code);
  }

  @Test
  public void runForwardingCodeAnswersWithTheNetworksReply() {
    Js withoutPermission = new Js();
    methods.runForwardingCode("**21*+6421555123#", withoutPermission);
    assertEquals("E_NO_PERMISSION", withoutPermission.code);

    shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    Js forward = new Js();
    methods.runForwardingCode("**21*+6421555123#", forward);
    Js malformed = new Js();
    methods.runForwardingCode("21*+6421555123", malformed);
    // The network reply is asynchronous: nothing settles until the looper is idled, and both
    // requests settle in that one idle, the malformed one with E_RETURN_FAILURE.
    assertFalse(forward.settled);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Service 21 registered for +6421555123", forward.value);
    assertEquals("E_RETURN_FAILURE", malformed.code);
  }

  @Test
  public void openAndroidOpensACustomTabAndResolvesAfterTheAppComesBack() {
    VxtAuthModule auth = Js.module("VxtAuthModule");
    idleFor(4000);
    Js promise = new Js();
    auth.openAndroid("https://example.com/sign-in", promise);
    Intent tab = shadowOf(main.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, tab.getAction());
    assertEquals(Uri.parse("https://example.com/sign-in"), tab.getData());
    // NO_HISTORY keeps the tab out of the back stack once the user leaves it.
    assertNotEquals(0, tab.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);

    // Pausing and then resuming is the user coming back from the tab. The promise resolves null
    // 4000 ms after the resume: it is unsettled at 3900 ms and settled 100 ms later.
    main.pause().resume();
    idleFor(3900);
    assertFalse(promise.settled);
    idleFor(100);
    assertTrue(promise.settled);
    assertNull(promise.value);

    // With MainActivity destroyed there is no current activity, so the browser is started from the
    // application, which needs NEW_TASK outside an activity.
    main.pause().stop().destroy();
    auth.openAndroid("https://example.com/sign-in", new Js());
    Intent browser = shadowOf(app).getNextStartedActivity();
    assertEquals(Uri.parse("https://example.com/sign-in"), browser.getData());
    assertNotEquals(0, browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  @Test
  public void setListeningKeepsTheScreenOnWhileListening() {
    VxtCallModule call = Js.module("VxtCallModule");
    call.setListening(true);
    // The flag changes only once the looper delivers the broadcast to MainActivity's listening
    // receiver.
    shadowOf(Looper.getMainLooper()).idle();
    assertNotEquals(0, main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    call.setListening(false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
