/*
 * Signs the user in with FirebaseUI using the email or Google provider and makes sure a Firestore
 * user document exists before opening MainActivity. A user who is already signed in skips the
 * sign-in screen and goes straight to registerUser. registerUser reads the document keyed by the
 * user's email and creates it with zeroed counters when it is absent. Any failure along the way
 * signs out and restarts this activity, which brings the sign-in screen back.
 */
package com.peltera.watchface.rewards.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.utils.Constants;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginChooserActivity extends AppCompatActivity {

    private final String TAG = "LoginChooserActivity";

    private FirebaseAuth firebaseAuth;

    /**
     * Request code that matches the FirebaseUI result in onActivityResult.
     */
    private static final int RC_SIGN_IN = 0;

    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    /**
     * The auth instance is fetched in the constructor, so it exists before onCreate checks
     * getCurrentUser.
     */
    public LoginChooserActivity() {
        firebaseAuth = FirebaseAuth.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_chooser);

        sharedPrefs = getSharedPreferences(Constants.SHARED_PREF_NAME, MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        if (firebaseAuth.getCurrentUser() != null) {
            registerUser();
        } else {

            List<AuthUI.IdpConfig> providers = Arrays.asList(
                    new AuthUI.IdpConfig.EmailBuilder().build(),
                    new AuthUI.IdpConfig.GoogleBuilder().build());

            startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setIsSmartLockEnabled(true)
                            .setAvailableProviders(providers)
                            .setLogo(R.drawable.rewards_logo)
                            .setTheme(R.style.AppTheme_NoActionBar)
                            .build(),
                    RC_SIGN_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode: "+ requestCode + " resultCode: "+ resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Results with other request codes do nothing beyond the superclass call.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) {

                // Email is saved before registerUser, which uses the same address as the document
                // ID.
                prefEditor.putString("email", firebaseAuth.getCurrentUser().getEmail()).commit();

                registerUser();

            } else {
                Log.d(TAG, "onActivityResult: AuthUI Login Failed");
                // A cancelled or failed sign-in also signs out and relaunches, showing the sign-in
                // screen again.
                restartActivity();
            }
        }

    }

    private void gotoMain(){
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    /**
     * The new instance re-runs onCreate, and with the user signed out it starts the sign-in flow
     * again.
     */
    private void restartActivity(){
        Toast.makeText(this, getString(R.string.problem_connecting_google), Toast.LENGTH_SHORT).show();
        firebaseAuth.signOut();
        finish();
        startActivity(new Intent(getApplicationContext(), LoginChooserActivity.class));
    }

    private void registerUser(){
        Log.d(TAG, "registerUser: ");

        try{
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            // The document path is the users collection followed by the email, so the email must
            // be non-null; the user ID is stored as a field instead.
            DocumentReference collectionUserDR = db.document(Constants.COLLECTION_USERS + "/" + firebaseAuth.getCurrentUser().getEmail());

            collectionUserDR.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()){

                        // Only a missing document is created; an existing one is left untouched,
                        // so its counters keep their values.
                        if (!task.getResult().exists()){

                            Map<String, Object> userData = new HashMap<>();
                            userData.put(Constants.FIELD_USER_ID, firebaseAuth.getCurrentUser().getUid());
                            if (firebaseAuth.getCurrentUser().getPhotoUrl() != null){
                                userData.put(Constants.FIELD_PHOTO_URL, firebaseAuth.getCurrentUser().getPhotoUrl().toString());
                            }else{
                                // An explicit null keeps the photo field in the document even when
                                // the account has no photo.
                                userData.put(Constants.FIELD_PHOTO_URL, null);
                            }
                            userData.put(Constants.FIELD_DISPLAY_NAME, firebaseAuth.getCurrentUser().getDisplayName());
                            userData.put(Constants.FIELD_EMAIL, firebaseAuth.getCurrentUser().getEmail());
                            userData.put(Constants.FIELD_PREMIUM_WATCHFACE_COUNT, 0);
                            userData.put(Constants.FIELD_PROMO_CODES_AVAILABLE, 0);
                            userData.put(Constants.FIELD_PROMO_CODES_USED, 0);
                            // Registration time is stored in epoch milliseconds.
                            userData.put(Constants.FIELD_REGISTRATION_DATE, System.currentTimeMillis());

                            // set writes the whole map as the new document; MainActivity opens
                            // only after this write succeeds.
                            collectionUserDR.set(userData).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()){
                                        Log.d(TAG, "onComplete: User Registration Successful");
                                        gotoMain();
                                    } else {
                                        Log.d(TAG, "onComplete: User Registration Failed: " + task.getException());
                                        restartActivity();
                                    }
                                }
                            });
                        } else {
                            Log.d(TAG, "onComplete: User already in database");
                            gotoMain();
                        }

                    }else{
                        try{
                            Log.d(TAG, "onComplete: There was a problem: " + task.getException());
                            // Failure to read the document signs out and restarts; an exception
                            // from that call is printed.
                            restartActivity();
                        }catch (RuntimeExecutionException e){
                            e.printStackTrace();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });

        }catch (Exception e){
            // Exceptions thrown while building the request, for example when there is no current
            // user, restart the sign-in.
            e.printStackTrace();
            restartActivity();
        }

    }
}
