// Stand-in for Cloud Firestore's MetadataChanges (stubs/, see README).
package com.google.firebase.firestore;

public enum MetadataChanges {
  EXCLUDE,
  INCLUDE
}
