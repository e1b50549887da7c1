// Stand-in for Cloud Firestore's DocumentSnapshot (stubs/, see README): a document's data as it
// stood when the snapshot was taken; dotted field paths read through nested maps.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {
  private final Map<String, Object> data;

  DocumentSnapshot(Map<String, Object> data) {
    this.data = data;
  }

  public boolean exists() {
    return data != null;
  }

  public Map<String, Object> getData() {
    return data;
  }

  public Object get(String field) {
    Object value = data;
    for (String segment : field.split("\\.")) {
      if (!(value instanceof Map)) {
        return null;
      }
      value = ((Map<?, ?>) value).get(segment);
    }
    return value;
  }

  public String getString(String field) {
    // A non-string value throws ClassCastException here; Cloud Firestore throws a RuntimeException
    // naming the field.
    return (String) get(field);
  }

  public Timestamp getTimestamp(String field) {
    return (Timestamp) get(field);
  }

  public SnapshotMetadata getMetadata() {
    return new SnapshotMetadata();
  }
}
