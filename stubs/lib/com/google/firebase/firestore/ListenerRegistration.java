// Stand-in for Cloud Firestore's ListenerRegistration (stubs/, see README).
package com.google.firebase.firestore;

public interface ListenerRegistration {
  void remove();
}
