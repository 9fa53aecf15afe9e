/*
 * Stand-in for Cloud Firestore's EventListener (com.google.firebase:firebase-firestore), the
 * callback of a snapshot listener on the in-memory store, because the real service can't be had
 * here.
 */
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

public interface EventListener<T> {

    /** value is null when error is set. The in-memory store never reports an error. */
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
