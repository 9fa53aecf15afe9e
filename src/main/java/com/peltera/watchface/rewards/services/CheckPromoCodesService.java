/*
 * A started service that does all its work from onCreate. It first reads every promo code document
 * from Firestore and raises one notification if any set has fewer than 15 codes or expires within
 * 20 by Utils.checkIfExpiringSoon. If that query succeeds and a user is signed in, it then reads
 * every user document and notifies about invalid users whose email is not yet remembered in shared
 * preferences. The service stops itself at the end of this chain or when a query fails.
 * onStartCommand does nothing, so starting the service again while it runs does not repeat the
 * checks.
 */
package com.peltera.watchface.rewards.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;

import com.peltera.watchface.rewards.data.CollectionPromoCode;
import com.peltera.watchface.rewards.data.CollectionUser;
import com.peltera.watchface.rewards.utils.Constants;
import com.peltera.watchface.rewards.utils.SecurePreferences;
import com.peltera.watchface.rewards.utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Arrays;

public class CheckPromoCodesService extends Service {
    private final String TAG = "CheckPromoCodesService";
    private FirebaseAuth firebaseAuth;
    private SecurePreferences securePreferences;
    private ArrayList<CollectionPromoCode> promoCodeInfoArrayList;
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    /**
     * Each flag is set by any one promo entry and is never cleared again on this instance.
     */
    private boolean isRunningLow = false;
    private boolean isExpiringSoon = false;

    public CheckPromoCodesService() {
        firebaseAuth = FirebaseAuth.getInstance();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate:");
        super.onCreate();
        sharedPrefs = getSharedPreferences(Constants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        securePreferences = new SecurePreferences(getApplicationContext(), "preferences", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        loadPromoCodes();
    }

    public void loadPromoCodes() {
        FirebaseFirestore.getInstance().collection(Constants.COLLECTION_PROMO_CODE).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "loadPromoCodes: Success");
                    promoCodeInfoArrayList = new ArrayList<>();
                    QuerySnapshot querySnapshot = task.getResult();
                    if (!querySnapshot.isEmpty()) {
                        for (DocumentSnapshot data : querySnapshot.getDocuments()) {
                            CollectionPromoCode promoCodeInfo = data.toObject(CollectionPromoCode.class);
                            promoCodeInfoArrayList.add(promoCodeInfo);
                        }
                    }
                    if (promoCodeInfoArrayList.size() > 0) {
                        for (CollectionPromoCode promoCodeInfo : promoCodeInfoArrayList) {
                            // Example: a set holding 14 codes marks the list as running low, while
                            // 15 does not.
                            if (promoCodeInfo.getPromoCodesArray().size() < 15) {
                                isRunningLow = true;
                            }
                            if (Utils.checkIfExpiringSoon(promoCodeInfo.getPromoCodeExpiry(), 20)) {
                                isExpiringSoon = true;
                            }
                        }
                        // Only one notification is raised even when both conditions hold, and all
                        // three messages use id 104.
                        if (isRunningLow || isExpiringSoon) {
                            if (isRunningLow && isExpiringSoon) {
                                Notification promoNotification = Utils.createNotification(getApplicationContext(), "notificationChannelNews", "Promo Code Check", "Running Low && Expiring Soon!", false);
                                Utils.displayNotification(getApplicationContext(), 104, promoNotification);
                            } else if (isRunningLow) {
                                Notification promoNotification = Utils.createNotification(getApplicationContext(), "notificationChannelNews", "Promo Code Check", "Running low on Promo Codes!", false);
                                Utils.displayNotification(getApplicationContext(), 104, promoNotification);
                            } else if (isExpiringSoon) {
                                Notification promoNotification = Utils.createNotification(getApplicationContext(), "notificationChannelNews", "Promo Code Check", "Promo Codes expiring soon!", false);
                                Utils.displayNotification(getApplicationContext(), 104, promoNotification);
                            }
                        }
                    }
                    // loadUser runs only after a successful promo query. On failure a log line is
                    // written and the service stops.
                    loadUser();
                } else {
                    Log.d(TAG, "loadPromoCodes: Failed");
                    endService();
                }
            }
        });
    }

    public void loadUser() {
        if (firebaseAuth.getCurrentUser() != null) {
            // The query covers the whole users collection, not only the signed-in user.
            FirebaseFirestore.getInstance().collection(Constants.COLLECTION_USERS).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "loadUser: Success");
                        QuerySnapshot querySnapshot = task.getResult();
                        if (!querySnapshot.isEmpty()) {
                            for (DocumentSnapshot data : querySnapshot.getDocuments()) {
                                CollectionUser user = data.toObject(CollectionUser.class);
                                if (user.isInvalidUser()) {
                                    // A notice goes out only when the email is not already an entry
                                    // of the stored list, and only then is it appended: "" becomes
                                    // ",a@x", then stays so on later passes.
                                    if (!Arrays.asList(sharedPrefs.getString("invalidUserIds", "").split(",")).contains(user.getEmail())) {
                                        Notification notification = Utils.createNotification(getApplicationContext(), "notificationChannelNews", "Invalid Users", "There appears to be invalid users.", false);
                                        // Every newly seen invalid email in the same pass raises
                                        // this notice again with the same id, 105.
                                        Utils.displayNotification(getApplicationContext(), 105, notification);
                                        // commit writes the value before returning, so the next
                                        // document in the loop reads the list that already holds
                                        // this email.
                                        prefEditor.putString("invalidUserIds", sharedPrefs.getString("invalidUserIds", "") + "," + user.getEmail()).commit();
                                    }
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "loadUser: Failed");
                    }
                    // Reached on query success and on failure alike, so the service stops either
                    // way.
                    endService();
                }
            });
        } else {
            endService();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the service, it is not recreated to run the checks
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only supports being started, so any attempt to bind to it throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void endService() {
        Log.d(TAG, "endService: ");
        // stopSelf ends the service, and the system then calls onDestroy.
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
    }
}
