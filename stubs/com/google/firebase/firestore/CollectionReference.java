/*
 * Stand-in for Cloud Firestore's CollectionReference (com.google.firebase:firebase-firestore): a
 * collection path in the in-memory store of FirebaseFirestore, because the real service can't be
 * had here.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CollectionReference {

    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** Every document of the collection as it is now, ordered by id. */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(firestore.readCollection(path)));
    }
}
