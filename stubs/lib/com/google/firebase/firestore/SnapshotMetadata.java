// Stand-in for Cloud Firestore's SnapshotMetadata (stubs/, see README). The in-memory store has no
// cache, so no snapshot comes from one.
package com.google.firebase.firestore;

public class SnapshotMetadata {
  public boolean isFromCache() {
    return false;
  }
}
