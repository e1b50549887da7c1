// Stand-in for Cloud Firestore's DocumentReference (stubs/, see README). Snapshots are posted to
// the main looper, one on registration and one after each write, never delivered inside
// addSnapshotListener; a removed registration gets none that are still queued.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentReference {
  private final FirebaseFirestore firestore;
  private final String path;

  DocumentReference(FirebaseFirestore firestore, String path) {
    this.firestore = firestore;
    this.path = path;
  }

  public void set(Map<String, Object> data) {
    firestore.documents.put(path, new HashMap<>(data));
    listeners().forEach(this::post);
  }

  public void delete() {
    firestore.documents.remove(path);
    listeners().forEach(this::post);
  }

  /**
   * metadataChanges is ignored, so INCLUDE brings no metadata-only snapshots as it does in Cloud
   * Firestore.
   */
  public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<DocumentSnapshot> listener) {
    EventListener<DocumentSnapshot> registered = listener::onEvent;
    listeners().add(registered);
    post(registered);
    return () -> listeners().remove(registered);
  }

  private List<EventListener<DocumentSnapshot>> listeners() {
    return firestore.listeners.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>());
  }

  private void post(EventListener<DocumentSnapshot> listener) {
    DocumentSnapshot snapshot = new DocumentSnapshot(firestore.documents.get(path));
    new Handler(Looper.getMainLooper()).post(() -> {
      if (listeners().contains(listener)) {
        listener.onEvent(snapshot, null);
      }
    });
  }
}
