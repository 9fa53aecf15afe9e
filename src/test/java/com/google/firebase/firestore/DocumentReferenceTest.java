package com.google.firebase.firestore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.peltera.watchface.rewards.data.CollectionUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The live profile (UserFragment) rests on a snapshot listener: the current state when added,
 * then every set of the document, until its activity is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentReferenceTest {

    @Before
    public void startClean() throws Exception {
        EmptyFirestore.reset();
    }

    @Test
    public void snapshotListenerGetsCurrentStateThenEverySet() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DocumentReference document = FirebaseFirestore.getInstance().document("collectionUsers/ann@example.com");
        document.set(Collections.<String, Object>singletonMap("promoCodesAvailable", 1));
        final List<Integer> seen = new ArrayList<>();
        document.addSnapshotListener(controller.get(), new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot value, FirebaseFirestoreException error) {
                seen.add(value.toObject(CollectionUser.class).getPromoCodesAvailable());
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        document.set(Collections.<String, Object>singletonMap("promoCodesAvailable", 2));
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        document.set(Collections.<String, Object>singletonMap("promoCodesAvailable", 3));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(1, 2), seen);
    }
}
