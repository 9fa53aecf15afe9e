/*
 * Seeds the signed-in buyer's user document with one recorded purchase, runs VerifyPremiumService
 * until it stops itself, and reads the document back as a CollectionUser. Store.install and
 * Store.register decide what the billing store reports: an empty store, or one that also returns
 * the recorded purchase; the third test makes no Store call at all. The expected outcomes are, in
 * order: the purchase listed as invalid with the user flagged; an empty invalid list with the user
 * valid; and nothing written.
 */
package com.peltera.watchface.rewards.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StoreStandIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.EmptyFirestore;
import com.google.firebase.firestore.FirebaseFirestore;
import com.peltera.watchface.rewards.billing.Store;
import com.peltera.watchface.rewards.data.CollectionUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The verify alarm's service flags recorded purchases that the store does not hold.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyPremiumServiceTest {

    /**
     * A recorded purchase is product id and order id joined by a comma; the owned-purchase test
     * answers with JSON carrying these same two values.
     */
    private static final String PURCHASE = "deal.three,GPA.1111-2222-3333-44444";
    private static final String USER = "collectionUsers/buyer@example.com";

    @Before
    public void setUp() throws Exception {
        EmptyFirestore.reset();
        FirebaseAuth.getInstance().signInWithEmail("buyer@example.com");
        Map<String, Object> user = new HashMap<>();
        user.put("email", "buyer@example.com");
        // Stored as a mutable list holding the one recorded purchase.
        user.put("purchasedSkus", new ArrayList<>(Arrays.asList(PURCHASE)));
        FirebaseFirestore.getInstance().document(USER).set(user);
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /** Runs the service until it stops itself (the inventory is read off the main thread). */
    private CollectionUser verify() throws InterruptedException {
        VerifyPremiumService service = Robolectric.buildService(VerifyPremiumService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 300 times with 10 ms sleeps, about three seconds, idling the main looper
        // each time so callbacks posted from the inventory thread run.
        for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the service has not stopped itself within the polling limit.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Read after the service stopped, so any change it wrote is included.
        return FirebaseFirestore.getInstance().document(USER).get().getResult().toObject(CollectionUser.class);
    }

    @Test
    public void purchaseTheStoreDoesNotHoldIsFlagged() throws Exception {
        // An empty map: the store holds no purchase at all.
        Store.install(Collections.<String, String>emptyMap());

        CollectionUser user = verify();

        // The unheld purchase is copied verbatim into invalidPurchases.
        assertEquals(Arrays.asList(PURCHASE), user.getInvalidPurchases());
        assertTrue(user.isInvalidUser());
    }

    @Test
    public void ownedPurchaseStaysValid() throws Exception {
        // Test only: a store that holds the purchase under the same order id.
        Store.register(new StoreStandIn(Collections.<String, String>emptyMap()) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                // Keeps the parent's answer and adds one entry to its purchase data list.
                Bundle answer = super.getPurchases(apiVersion, packageName, type, token);
                try {
                    // productId and orderId match the two halves of PURCHASE.
                    answer.getStringArrayList(INAPP_PURCHASE_DATA_LIST).add(new JSONObject()
                            .put("productId", "deal.three").put("orderId", "GPA.1111-2222-3333-44444").toString());
                } catch (Exception e) {
                    // JSONObject.put declares the checked JSONException, which getPurchases cannot
                    // declare, so it is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
                return answer;
            }
        });

        CollectionUser user = verify();

        // An empty list, not null: the service wrote its result even though nothing was invalid.
        assertEquals(Collections.emptyList(), user.getInvalidPurchases());
        assertFalse(user.isInvalidUser());
    }

    @Test
    public void noStoreMeansNothingIsWritten() throws Exception {
        CollectionUser user = verify();

        // Null means the field was never written, unlike the empty list in the owned case.
        assertNull(user.getInvalidPurchases());
        assertFalse(user.isInvalidUser());
    }
}
