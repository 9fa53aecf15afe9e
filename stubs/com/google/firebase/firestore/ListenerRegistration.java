/*
 * Stand-in for Cloud Firestore's ListenerRegistration (com.google.firebase:firebase-firestore):
 * the handle of a snapshot listener on the in-memory store, because the real service can't be had
 * here.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {

    /** The listener gets no more events, not even one already on its way. */
    void remove();
}
