/*
 * Stand-in for Cloud Firestore's DocumentSnapshot (com.google.firebase:firebase-firestore): one
 * document of the in-memory store as it was when read, because the real service can't be had
 * here.
 */
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.Map;

public class DocumentSnapshot {

    /**
     * Firestore maps fields onto a class's properties by name; Gson does the same by field name,
     * which is what the app's data classes use.
     */
    private static final Gson GSON = new Gson();

    private final FirebaseFirestore firestore;
    private final String path;
    /** The stored map, never changed in place by the store; null when there is no document. */
    private final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, String path, @Nullable Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** The document id: the last segment of its path. */
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }

    /** A new object of the class with the document's fields, or null when there is no document. */
    @Nullable
    public <T> T toObject(Class<T> valueType) {
        if (data == null) {
            return null;
        }
        return GSON.fromJson(GSON.toJsonTree(data), valueType);
    }
}
