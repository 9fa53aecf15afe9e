/*
 * Stand-in for Cloud Firestore's QuerySnapshot (com.google.firebase:firebase-firestore): the
 * documents a collection read found in the in-memory store, because the real service can't be
 * had here.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class QuerySnapshot {

    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    /** A new list each call, so a caller changing it does not change the snapshot. */
    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }
}
