/*
 * Stand-in for Cloud Firestore's FirebaseFirestoreException (com.google.firebase:firebase-firestore):
 * the failure the in-memory store reports, because the real service can't be had here.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
