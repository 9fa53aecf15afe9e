package com.google.firebase.firestore;

import java.lang.reflect.Field;

/**
 * Test-side: drops the Firestore stand-in's shared instance, so the next test starts on an empty
 * store (static state outlives a test under Robolectric).
 */
public final class EmptyFirestore {

    private EmptyFirestore() {
    }

    public static void reset() throws ReflectiveOperationException {
        Field instance = FirebaseFirestore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
