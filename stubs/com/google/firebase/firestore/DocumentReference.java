/*
 * Stand-in for Cloud Firestore's DocumentReference (com.google.firebase:firebase-firestore): a
 * document path in the in-memory store of FirebaseFirestore, because the real service can't be
 * had here.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * The work is done at once; the returned Tasks are already complete, and listeners added to
 * them without an executor still run on the main thread, as with the real client.
 */
public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.read(path));
    }

    /** Replaces the whole document (or creates it) and fires its snapshot listeners. */
    public Task<Void> set(Map<String, Object> data) {
        firestore.write(path, data);
        return Tasks.forResult(null);
    }

    /**
     * Merges the given fields into the document and fires its snapshot listeners. As with
     * Firestore, the task fails when the document does not exist.
     */
    public Task<Void> update(Map<String, Object> data) {
        if (!firestore.merge(path, data)) {
            return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
        }
        return Tasks.forResult(null);
    }

    /**
     * The listener gets the current state first, then the state after every set or update of
     * this document, on the main thread, until its registration is removed.
     */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, listener);
    }
}
