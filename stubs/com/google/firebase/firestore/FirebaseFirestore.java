/*
 * Stand-in for Cloud Firestore's client (com.google.firebase:firebase-firestore): an in-memory
 * store in this process, because the real service can't be had here. Only the members the app
 * calls exist. Nothing is kept once the process ends.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds every document of the store by its full path. All access goes through this object's
 * lock, since DataLoader writes from a worker thread while screens read on the main thread.
 */
public class FirebaseFirestore {

    private final String TAG = "FirebaseFirestore";

    /**
     * The one shared store. Static state outlives a Robolectric test, so a test that needs an
     * empty store sets this field back to null (by reflection) before it starts.
     */
    private static FirebaseFirestore instance;

    /**
     * Documents keyed by full path ("collection/id"). A TreeMap keeps a collection's documents
     * ordered by id, so a collection read always comes back in the same order.
     */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();

    /** Snapshot listeners keyed by the path of the document they watch. */
    private final Map<String, List<Registration>> listeners = new TreeMap<>();

    private FirebaseFirestore() {}

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /**
     * Firestore refuses a document path with an odd number of segments (a "/" inside an id
     * makes one), so the stand-in refuses it too.
     */
    public DocumentReference document(String documentPath) {
        checkPath(documentPath, true);
        return new DocumentReference(this, documentPath);
    }

    public CollectionReference collection(String collectionPath) {
        checkPath(collectionPath, false);
        return new CollectionReference(this, collectionPath);
    }

    private static void checkPath(String path, boolean isDocument) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Provided path must not be empty.");
        }
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
            }
        }
        if ((segments.length % 2 == 0) != isDocument) {
            throw new IllegalArgumentException("Invalid " + (isDocument ? "document" : "collection")
                    + " reference. " + path + " has " + segments.length + " segments.");
        }
    }

    synchronized DocumentSnapshot read(String path) {
        return new DocumentSnapshot(this, path, documents.get(path));
    }

    /** The documents directly inside a collection, by id; sub-collections are not included. */
    synchronized List<DocumentSnapshot> readCollection(String collectionPath) {
        List<DocumentSnapshot> result = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.tailMap(prefix).entrySet()) {
            if (!entry.getKey().startsWith(prefix)) {
                break;
            }
            if (entry.getKey().indexOf('/', prefix.length()) < 0) {
                result.add(new DocumentSnapshot(this, entry.getKey(), entry.getValue()));
            }
        }
        return result;
    }

    /** Replaces the whole document, as set() does. */
    synchronized void write(String path, Map<String, Object> data) {
        Log.d(TAG, "write: " + path);
        documents.put(path, copyMap(data));
        notifyListeners(path);
    }

    /**
     * Merges the fields into an existing document, as update() does.
     *
     * @return false when there is no document, which update() reports as a failure
     */
    synchronized boolean merge(String path, Map<String, Object> fields) {
        Map<String, Object> current = documents.get(path);
        if (current == null) {
            Log.d(TAG, "merge: no document " + path);
            return false;
        }
        Map<String, Object> merged = new LinkedHashMap<>(current);
        merged.putAll(copyMap(fields));
        documents.put(path, merged);
        notifyListeners(path);
        return true;
    }

    /**
     * Firestore delivers the current state to a new listener before any change, so the first
     * event is posted right away.
     */
    synchronized ListenerRegistration listen(String path, EventListener<DocumentSnapshot> listener) {
        List<Registration> registrations = listeners.get(path);
        if (registrations == null) {
            registrations = new ArrayList<>();
            listeners.put(path, registrations);
        }
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        post(registration, new DocumentSnapshot(this, path, documents.get(path)));
        return registration;
    }

    /** Called with the lock held; each listener gets the state as it is after this write. */
    private void notifyListeners(String path) {
        List<Registration> registrations = listeners.get(path);
        if (registrations == null) {
            return;
        }
        DocumentSnapshot snapshot = new DocumentSnapshot(this, path, documents.get(path));
        for (Registration registration : new ArrayList<>(registrations)) {
            post(registration, snapshot);
        }
    }

    /**
     * Events reach listeners on the main thread, unless the registration was removed before.
     */
    private void post(final Registration registration, final DocumentSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!registration.removed) {
                    registration.listener.onEvent(snapshot, null);
                }
            }
        });
    }

    private synchronized void remove(String path, Registration registration) {
        List<Registration> registrations = listeners.get(path);
        if (registrations != null) {
            registrations.remove(registration);
            if (registrations.isEmpty()) {
                listeners.remove(path);
            }
        }
    }

    /**
     * The store keeps its own copies, so a caller changing its map or lists afterwards does not
     * change the stored document.
     */
    private static Map<String, Object> copyMap(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put(String.valueOf(entry.getKey()), copyValue(entry.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Map) {
            return copyMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(copyValue(item));
            }
            return copy;
        }
        return value;
    }

    private class Registration implements ListenerRegistration {
        final String path;
        final EventListener<DocumentSnapshot> listener;
        volatile boolean removed;

        Registration(String path, EventListener<DocumentSnapshot> listener) {
            this.path = path;
            this.listener = listener;
        }

        @Override
        public void remove() {
            removed = true;
            FirebaseFirestore.this.remove(path, this);
        }
    }
}
