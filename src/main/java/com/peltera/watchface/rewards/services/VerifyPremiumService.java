/*
 * Work runs as one chain of asynchronous callbacks: loadUser reads the user's document by email,
 * queryInventory sets up billing and asks the store for owned items, findInvalidPurchases compares
 * the two, and writeInvalidPurchases updates the document. Each step starts the next only from its
 * own callback, so the service keeps running until some branch calls endService. The fields
 * userDocument and user are set by loadUser and must be in place before the inventory step reads
 * them. Every failure branch ends the chain early without writing.
 */
package com.peltera.watchface.rewards.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;

import com.peltera.watchface.rewards.billing.IabHelper;
import com.peltera.watchface.rewards.billing.IabResult;
import com.peltera.watchface.rewards.billing.Inventory;
import com.peltera.watchface.rewards.data.CollectionUser;
import com.peltera.watchface.rewards.utils.Constants;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks the signed-in user's recorded purchases (purchasedSkus, "sku,orderId") against what the
 * store says the user owns, writes the ones it does not hold to invalidPurchases and sets
 * invalidUser, then stops itself. CheckPromoCodesService and the admin users tab read both fields.
 */
public class VerifyPremiumService extends Service {
    private final String TAG = "VerifyPremiumService";
    private FirebaseAuth firebaseAuth;
    private IabHelper iabHelper;
    private DocumentReference userDocument;
    private CollectionUser user;

    /**
     * The auth instance is taken at construction, so it is ready before onCreate calls loadUser.
     */
    public VerifyPremiumService() {
        firebaseAuth = FirebaseAuth.getInstance();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate:");
        super.onCreate();
        // As in CheckPromoCodesService, work starts here so a second start of a running instance
        // checks nothing again.
        loadUser();
    }

    public void loadUser() {
        // The document path is built from the email, so a user without one cannot be looked up and
        // the service stops.
        if (firebaseAuth.getCurrentUser() == null || firebaseAuth.getCurrentUser().getEmail() == null) {
            Log.d(TAG, "loadUser: nobody signed in");
            endService();
            return;
        }
        userDocument = FirebaseFirestore.getInstance().document(
                Constants.COLLECTION_USERS + "/" + firebaseAuth.getCurrentUser().getEmail());
        // Nothing after this call waits for the read; the chain resumes in onComplete.
        userDocument.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // Checking exists() first keeps user non-null for findInvalidPurchases, since a
                // missing document is treated like a failed read.
                if (task.isSuccessful() && task.getResult().exists()) {
                    Log.d(TAG, "loadUser: Success");
                    user = task.getResult().toObject(CollectionUser.class);
                    queryInventory();
                } else {
                    Log.d(TAG, "loadUser: Failed or no user document");
                    endService();
                }
            }
        });
    }

    /**
     * A billing setup or query that fails proves nothing about the purchases, so nothing is
     * written then.
     */
    private void queryInventory() {
        // Kept in a field so the nested setup listener can start the inventory query on the same
        // helper.
        iabHelper = new IabHelper(this, Constants.base64EncodedPublicKey);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    endService();
                    return;
                }
                iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if (result.isFailure()) {
                            Log.d(TAG, "Problem querying the inventory: " + result);
                            endService();
                        } else {
                            writeInvalidPurchases(findInvalidPurchases(inventory));
                        }
                    }
                });
            }
        });
    }

    /**
     * An entry is valid only when the store holds its SKU under the same order id; an entry
     * without an order id cannot be matched and counts as invalid.
     */
    private ArrayList<String> findInvalidPurchases(Inventory inventory) {
        ArrayList<String> invalidPurchases = new ArrayList<>();
        for (String purchase : user.getPurchasedSkus()) {
            // The limit of 2 splits only at the first comma: "gold,A1" gives ["gold","A1"], while
            // "gold" alone gives one part and fails the length check below.
            String[] skuAndOrder = purchase.split(",", 2);
            // hasPurchase is tested before getPurchase so getOrderId is never called on null.
            // Example: entries "gold,A1" and "silver,B2" with the store holding gold under A1 mark
            // only "silver,B2" invalid.
            boolean owned = skuAndOrder.length == 2 && inventory.hasPurchase(skuAndOrder[0])
                    && skuAndOrder[1].equals(inventory.getPurchase(skuAndOrder[0]).getOrderId());
            if (!owned) {
                invalidPurchases.add(purchase);
            }
        }
        Log.d(TAG, "findInvalidPurchases: " + invalidPurchases.size() + " of " + user.getPurchasedSkus().size());
        return invalidPurchases;
    }

    private void writeInvalidPurchases(ArrayList<String> invalidPurchases) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(Constants.FIELD_INVALID_PURCHASES, invalidPurchases);
        // invalidUser is true exactly when the list is non-empty; an empty list is still written,
        // replacing any earlier invalid list.
        fields.put(Constants.FIELD_INVALID_USER, !invalidPurchases.isEmpty());
        userDocument.update(fields).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The service stops whether or not the write succeeded.
                Log.d(TAG, "writeInvalidPurchases: " + (task.isSuccessful() ? "Success" : "Failed"));
                endService();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed the service is not restarted; the next daily alarm set in Utils
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void endService() {
        Log.d(TAG, "endService: ");
        this.stopSelf();
    }
}
