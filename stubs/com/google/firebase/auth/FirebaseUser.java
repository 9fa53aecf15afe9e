/*
 * Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase:firebase-auth): the
 * user signed in through the stand-in sign-in screen, because the real sign-in service can't be
 * had here.
 */
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The stand-in knows only the email it was given: the uid is derived from it, so the same email
 * always gets the same uid, and the display name is the part before '@'. There is no photo.
 */
public class FirebaseUser {

    private final String email;
    private final String uid;
    private final String displayName;

    FirebaseUser(String email) {
        this.email = email;
        this.uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        int at = email.indexOf('@');
        this.displayName = at >= 0 ? email.substring(0, at) : email;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public Uri getPhotoUrl() {
        return null;
    }
}
