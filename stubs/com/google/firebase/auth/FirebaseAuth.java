/*
 * Stand-in for Firebase Authentication's client (com.google.firebase:firebase-auth): holds the
 * signed-in user in this process, because the real sign-in service can't be had here. The
 * stand-in sign-in screen (com.firebase.ui.auth.SignInActivity) signs users in. Nothing is kept
 * once the process ends.
 */
package com.google.firebase.auth;

import android.util.Log;

import androidx.annotation.Nullable;

public class FirebaseAuth {

    private final String TAG = "FirebaseAuth";

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Written by the sign-in screen on the main thread, read by services and receivers too. */
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        Log.d(TAG, "signOut");
        currentUser = null;
    }

    /**
     * Not part of Firebase's API: the stand-in sign-in screen's way to sign a user in, since the
     * real screen talks to the sign-in service instead. Tests may use it to start signed in.
     */
    public FirebaseUser signInWithEmail(String email) {
        Log.d(TAG, "signInWithEmail: " + email);
        currentUser = new FirebaseUser(email);
        return currentUser;
    }
}
