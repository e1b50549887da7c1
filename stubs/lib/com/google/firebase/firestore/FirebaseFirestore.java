// Stand-in for the Cloud Firestore client and server (stubs/, see README): one app's documents,
// held in memory.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
  final Map<String, Map<String, Object>> documents = new HashMap<>();
  final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

  public DocumentReference document(String documentPath) {
    return new DocumentReference(this, documentPath);
  }
}
