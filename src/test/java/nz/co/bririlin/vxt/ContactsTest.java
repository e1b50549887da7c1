/*
 * Tests VxtContactsModule against DeviceContactsProvider, created under ContactsContract.AUTHORITY
 * so that the module's contact queries and change notifications reach it. It checks how
 * getContacts shapes, filters and sorts contacts, that change events are throttled, and that
 * opening a contact goes through the current activity only.
 */
package nz.co.bririlin.vxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
  /**
   * Must stay above contacts, because Js.module needs the React context that setting up
   * MainActivity brings.
   */
  private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
  private final VxtContactsModule contacts = Js.module("VxtContactsModule");
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  {
    // Runs after the field initialisers, once per test instance, so each test starts with an empty
    // in-memory provider.
    Robolectric.buildContentProvider(DeviceContactsProvider.class).create(ContactsContract.AUTHORITY);
  }

  private long insertContact(String name, long updated) {
    ContentValues values = new ContentValues();
    values.put(Contacts.DISPLAY_NAME, name);
    values.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, updated);
    // The returned uri ends in the new row id, which is used as contact_id for data rows.
    return Long.parseLong(resolver.insert(Contacts.CONTENT_URI, values).getLastPathSegment());
  }

  private void insertData(Uri uri, long contactId, int type, String column, String value) {
    ContentValues values = new ContentValues();
    values.put(Phone.CONTACT_ID, contactId);
    values.put(Phone.TYPE, type);
    values.put(column, value);
    resolver.insert(uri, values);
  }

  private WritableArray getContacts(String updatedSince) {
    Js promise = new Js();
    // Passes null as the second argument and reads the value straight away, so the module resolves
    // synchronously.
    contacts.getContacts(updatedSince, null, promise);
    return (WritableArray) promise.value;
  }

  @Test
  public void getContactsSortsNamedContactsWithTheirPhonesAndEmails() {
    long zed = insertContact("Zed", 1000);
    insertData(Phone.CONTENT_URI, zed, Phone.TYPE_MOBILE, Phone.NORMALIZED_NUMBER, "+6421000001");
    // Rows with a null number or address are dropped, as the one-item lists below show.
    insertData(Phone.CONTENT_URI, zed, Phone.TYPE_MOBILE, Phone.NORMALIZED_NUMBER, null);
    insertData(Email.CONTENT_URI, zed, Email.TYPE_HOME, Email.ADDRESS, "zed@example.com");
    insertData(Email.CONTENT_URI, zed, Email.TYPE_HOME, Email.ADDRESS, null);
    long amy = insertContact("Amy", 5000);
    insertData(Email.CONTENT_URI, amy, Email.TYPE_HOME, Email.ADDRESS, "amy@example.com");
    // A contact without a name is left out: three are inserted and two returned.
    insertContact(null, 6000);

    WritableArray all = getContacts(null);
    assertEquals(2, all.size());
    Map<?, ?> first = (WritableMap) all.get(0);
    Map<?, ?> second = (WritableMap) all.get(1);
    // Sorted by name, Amy before Zed despite insertion order; having no phone rows gives an empty
    // list.
    assertEquals("Amy", first.get("name"));
    assertTrue(((List<?>) first.get("phones")).isEmpty());
    assertEquals(String.valueOf(zed), second.get("id"));
    // company is present with a null value rather than missing.
    assertTrue(second.containsKey("company"));
    assertNull(second.get("company"));
    assertEquals(List.of(Map.of("label", "Mobile", "number", "+6421000001")), second.get("phones"));
    assertEquals(List.of(Map.of("label", "Home", "address", "zed@example.com")), second.get("emails"));

    // updatedSince is millis as a string: 3000 keeps Amy (5000) and drops Zed (1000), and the
    // nameless contact at 6000 stays out.
    WritableArray since = getContacts("3000");
    assertEquals(1, since.size());
    assertEquals("Amy", ((WritableMap) since.get(0)).get("name"));
  }

  @Test
  public void contactChangesReachJavaScriptAtMostOnceIn3Seconds() throws InterruptedException {
    contacts.setupContactChangeListener();
    // Clearing right after setup means the Amy insert emits nothing.
    contacts.clearContactChangeListener();
    insertContact("Amy", 1000);
    assertTrue(Js.reactContext().emittedEvents.isEmpty());

    contacts.setupContactChangeListener();
    insertContact("Bob", 1000);
    insertContact("Cat", 1000);
    // Bob and Cat come within 3 s and give one ContactsChange. Dan, after a real sleep past 3 s,
    // gives the second, so the throttle runs on the wall clock.
    assertEquals(1, Js.reactContext().emittedEvents.size());
    assertEquals("ContactsChange", Js.reactContext().emittedEvents.get(0).first);
    Thread.sleep(3001);
    insertContact("Dan", 1000);
    assertEquals(2, Js.reactContext().emittedEvents.size());
  }

  @Test
  public void openContactStartsTheContactsAppFromTheCurrentActivity() {
    contacts.openNewContact("+6421000001");
    Intent insert = shadowOf(main.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSERT, insert.getAction());
    assertEquals(Contacts.CONTENT_TYPE, insert.getType());
    assertEquals("+6421000001", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

    contacts.openExistingContact("7");
    Intent view = shadowOf(main.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.withAppendedPath(Contacts.CONTENT_URI, "7"), view.getData());

    // Once MainActivity is destroyed, both calls start nothing, from either the activity or the
    // application.
    main.pause().stop().destroy();
    contacts.openNewContact("+6421000001");
    contacts.openExistingContact("7");
    assertNull(shadowOf(main.get()).getNextStartedActivity());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }
}
