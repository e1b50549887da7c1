// Stand-in for React Native Firebase's UniversalFirebaseFirestoreCommon (stubs/, see README): hands
// out the in-memory Firestore stand-in of each app.
package io.invertase.firebase.firestore;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class UniversalFirebaseFirestoreCommon {
  private static final Map<String, FirebaseFirestore> instances = new HashMap<>();

  public static synchronized FirebaseFirestore getFirestoreForApp(String appName) {
    return instances.computeIfAbsent(appName, name -> new FirebaseFirestore());
  }
}
