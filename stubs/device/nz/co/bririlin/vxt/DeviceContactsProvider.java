// Device stand-in (stubs/, see README): the phone's contacts provider, authority com.android.contacts,
// over SQLite. It answers the Contacts, Phone and Email content URIs, takes inserts on them and, as the
// phone does, notifies RawContacts.CONTENT_URI when contacts change.
package nz.co.bririlin.vxt;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

public class DeviceContactsProvider extends ContentProvider {
  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_thumb_uri TEXT,"
            + " contact_last_updated_timestamp INTEGER)");
    db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
            + " data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT)");
    return true;
  }

  private static String mimetype(Uri uri) {
    return uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    if (uri.equals(Contacts.CONTENT_URI)) {
      return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
    }
    // getContacts reads every phone or email row; only the kind is selected.
    return db.query("data", projection, Data.MIMETYPE + " = ?", new String[]{mimetype(uri)}, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    ContentValues row = new ContentValues(values);
    String table = "data";
    if (uri.equals(Contacts.CONTENT_URI)) {
      table = "contacts";
      if (!row.containsKey(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)) {
        row.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
      }
    } else {
      row.put(Data.MIMETYPE, mimetype(uri));
    }
    long id = db.insert(table, null, row);
    getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null);
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // Always 0 in this stub; Android's contacts provider updates matching rows and returns their
    // count.
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Deletes nothing here; Android's provider removes matching rows.
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    // Null here; Android's contacts provider returns a MIME type for its uris.
    return null;
  }
}
