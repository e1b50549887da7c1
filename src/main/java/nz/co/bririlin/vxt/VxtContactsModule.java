/*
 * Supplies the device address book to JavaScript and reports when it changes. getContacts runs a
 * background task that first reads all phone numbers and email addresses into maps keyed by
 * contact id. It then walks the contact rows, optionally limited to those updated since a
 * timestamp, and joins each row with its numbers and emails into an array of maps. A content
 * observer, registered and unregistered from JavaScript, emits a ContactsChange event, damped by a
 * three-second window. Two further methods open the system screens for adding or viewing a
 * contact.
 */
package nz.co.bririlin.vxt;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class VxtContactsModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;
  /**
   * The observer is built with no Handler and is shared by setup and clear, so unregistering
   * removes the same instance that was registered.
   */
  private final ContentObserver contentObserver = new ContentObserver(null) {
    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);

      long now = System.currentTimeMillis();

      // Ignore duplicate events occurring within 3 seconds.
      if (now > lastChangeTime + 3000) {
        lastChangeTime = now;
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("ContactsChange", null);
      } else {
        Log.w("VxtContactsModule", "Ignoring duplicate contact change event");
      }
    }
  };
  /**
   * Time in milliseconds of the last emitted change event, read and written only by the observer.
   */
  private long lastChangeTime;

  VxtContactsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "VxtContactsModule";
  }

  @ReactMethod
  public void setupContactChangeListener() {
    ContentResolver contentResolver = this.reactContext.getContentResolver();
    // Passing false for notifyForDescendants limits notifications to this exact raw-contacts URI,
    // not its child URIs.
    contentResolver.registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, false, this.contentObserver);
  }

  @ReactMethod
  public void clearContactChangeListener() {
    this.reactContext.getContentResolver().unregisterContentObserver(this.contentObserver);
  }

  /**
   * The task holds the context weakly so it does not keep the context alive, and it passes
   * updatedSince straight through as a query argument.
   */
  private static class GetContactsTask extends AsyncTask<Void, Void, WritableArray> {
    private final WeakReference<Context> context;
    private final String updatedSince;

    GetContactsTask(Context context, String updatedSince) {
      super();
      this.context = new WeakReference<>(context);
      this.updatedSince = updatedSince;
    }

    protected WritableArray doInBackground(Void... params) {
      ContentResolver contentResolver = this.context.get().getContentResolver();
      Resources resources = this.context.get().getResources();

      // Collect phone numbers.
      Map<String, WritableArray> phoneNumbers = new HashMap<>();
      // Every phone row on the device is read, whatever the updatedSince filter, because the join
      // to contacts happens later by contact id.
      try (Cursor phoneCursor = contentResolver.query(
              ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
              new String[]{
                      ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                      ContactsContract.CommonDataKinds.Phone.TYPE,
                      ContactsContract.CommonDataKinds.Phone.LABEL,
                      ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
              }, null, null, null)
      ) {
        while (phoneCursor != null && phoneCursor.moveToNext()) {
          String contactId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
          int type = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
          String label = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
          String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
          // Rows without a normalised number are left out, so every entry's number field is
          // non-null.
          if (number == null) {
            Log.w("VxtContactsModule", "Skipping phone number with null number");
            continue;
          }
          // getTypeLabel turns the numeric type into a localized name, or uses the stored label
          // for a custom type.
          CharSequence labelStr = ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, type, label);

          WritableMap phoneNumber = Arguments.createMap();
          phoneNumber.putString("label", labelStr.toString());
          phoneNumber.putString("number", number);

          WritableArray numbers;
          // Numbers are grouped per contact. The first number for an id creates its array and
          // later ones append, so a contact with a mobile and a work number gets a two-element
          // array.
          if (phoneNumbers.containsKey(contactId)) {
            numbers = phoneNumbers.get(contactId);
          } else {
            numbers = Arguments.createArray();
            phoneNumbers.put(contactId, numbers);
          }

          numbers.pushMap(phoneNumber);
        }
      }

      // Collect email addresses.
      Map<String, WritableArray> emailAddresses = new HashMap<>();
      // Emails use the same grouping as phones, keyed by contact id, and rows that lack an address
      // are skipped.
      try (Cursor emailCursor = contentResolver.query(
              ContactsContract.CommonDataKinds.Email.CONTENT_URI,
              new String[]{
                      ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                      ContactsContract.CommonDataKinds.Email.TYPE,
                      ContactsContract.CommonDataKinds.Email.LABEL,
                      ContactsContract.CommonDataKinds.Email.ADDRESS,
              }, null, null, null)
      ) {
        while (emailCursor != null && emailCursor.moveToNext()) {
          String contactId = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
          int type = emailCursor.getInt(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
          String label = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
          String address = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
          if (address == null) {
            Log.w("VxtContactsModule", "Skipping email address with null address");
            continue;
          }
          CharSequence labelStr = ContactsContract.CommonDataKinds.Email.getTypeLabel(resources, type, label);

          WritableMap emailAddress = Arguments.createMap();
          emailAddress.putString("label", labelStr.toString());
          emailAddress.putString("address", address);

          WritableArray emailAddressArr;
          if (emailAddresses.containsKey(contactId)) {
            emailAddressArr = emailAddresses.get(contactId);
          } else {
            emailAddressArr = Arguments.createArray();
            emailAddresses.put(contactId, emailAddressArr);
          }

          emailAddressArr.pushMap(emailAddress);
        }
      }

      WritableArray array = Arguments.createArray();

      // Only fetch contacts changed since the given timestamp, if any.
      String selection = null;
      String[] selectionArgs = null;
      if (this.updatedSince != null) {
        // The comparison is inclusive, so a contact updated exactly at updatedSince is returned
        // again.
        selection = ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " >= ?";
        selectionArgs = new String[]{this.updatedSince};
      }

      String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;

      try (Cursor contactsCursor = contentResolver.query(
              ContactsContract.Contacts.CONTENT_URI,
              new String[]{
                      ContactsContract.Contacts._ID,
                      ContactsContract.Contacts.DISPLAY_NAME,
                      ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
              }, selection, selectionArgs, sortOrder)
      ) {
        while (contactsCursor != null && contactsCursor.moveToNext()) {
          String id = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
          String name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
          String photoThumbnailUri = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

          WritableMap data = Arguments.createMap();
          // Contacts with no display name are left out entirely, even if they have numbers or
          // emails.
          if (name == null) {
            Log.w("VxtContactsModule", "Missing name for contact " + id + ", skipping");
            continue;
          }
          data.putString("id", id);
          data.putString("name", name);
          // company is always sent as null.
          data.putNull("company");
          data.putString("photoThumbnailUri", photoThumbnailUri);

          // Contacts with no phone or email rows get empty arrays rather than a missing key, so
          // phones and emails are present on every returned map.
          if (phoneNumbers.containsKey(id)) {
            data.putArray("phones", phoneNumbers.get(id));
          } else {
            data.putArray("phones", Arguments.createArray());
          }

          if (emailAddresses.containsKey(id)) {
            data.putArray("emails", emailAddresses.get(id));
          } else {
            data.putArray("emails", Arguments.createArray());
          }

          array.pushMap(data);
        }
      }

      return array;
    }
  }

  @ReactMethod
  public void getContacts(String updatedSince, String search, final Promise promise) {
    // Load the contacts on a background task and wait for the result.
    GetContactsTask task = new GetContactsTask(this.reactContext, updatedSince);
    // SERIAL_EXECUTOR runs tasks one at a time, so overlapping getContacts calls queue behind each
    // other.
    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    try {
      // task.get() blocks this bridge method until doInBackground returns. An interruption, or an
      // exception inside the task, rejects the promise instead.
      promise.resolve(task.get());
    } catch (InterruptedException | ExecutionException e) {
      e.printStackTrace();
      promise.reject(e);
    }
  }

  @ReactMethod
  public void openNewContact(String number) {
    Intent newContactIntent = new Intent(Intent.ACTION_INSERT);
    newContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
    // The number is prefilled into the insert form, and nothing happens when no activity is in the
    // foreground.
    newContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);

    Activity currentActivity = this.reactContext.getCurrentActivity();
    if (currentActivity != null) {
      currentActivity.startActivity(newContactIntent);
    }
  }

  @ReactMethod
  public void openExistingContact(String id) {
    // The id is appended to the contacts URI, so it must be a contact _ID of the kind getContacts
    // returns.
    Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
    Intent viewContactIntent = new Intent(Intent.ACTION_VIEW);
    viewContactIntent.setDataAndType(contactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);

    Activity currentActivity = this.reactContext.getCurrentActivity();
    if (currentActivity != null) {
      currentActivity.startActivity(viewContactIntent);
    }
  }

  /**
   * These methods are empty and exist only so the JavaScript event emitter's listener calls reach
   * a native method; the events themselves are sent by the observer above.
   */
  @ReactMethod
  public void addListener(String eventName) {

  }

  @ReactMethod
  public void removeListeners(Integer count) {

  }
}
