/*
 * Shows five donation buttons, each tied to a fixed product SKU. A tap builds a fresh IabHelper,
 * waits for its asynchronous setup, launches the purchase flow and reports the outcome in
 * purchaseFinishedListener as a toast. The purchase screen comes back through onActivityResult,
 * which hands the result to the current iabHelper so the helper can complete the flow. A separate
 * path, checkPremiumStatus, queries the inventory for the premium SKU, stores an owned purchase
 * through pelteraData, marks the check as done in preferences and closes the screen. Both billing
 * paths share the iabHelper field and replace it on each new setup.
 */
package com.peltera.watchface.rewards.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.billing.IabHelper;
import com.peltera.watchface.rewards.billing.IabResult;
import com.peltera.watchface.rewards.billing.Inventory;
import com.peltera.watchface.rewards.billing.Purchase;
import com.peltera.watchface.rewards.data.PremiumWatchFace;
import com.peltera.watchface.rewards.utils.PelteraData;
import com.peltera.watchface.rewards.utils.HapticListner;

public class DonateActivity extends AppCompatActivity {

    private final String TAG = "DonateActivity";

    /**
     * Static, so every instance shares these; onCreate reassigns both, and gotInventoryListener
     * commits through prefEditor, so onCreate must have run before that callback.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    //IAB Items
    private IabHelper iabHelper;
    /**
     * Product identifiers handed to the purchase flow as the SKU, one per donation button wired in
     * setupFields.
     */
    private final String DONATE_99 = "donate_99";
    private final String DONATE_3 = "donate_3";
    private final String DONATE_6 = "donate_6";
    private final String DONATE_10 = "donate_10";
    private final String DONATE_20 = "donate_20";
    /**
     * The only SKU the inventory query looks for; owning it is what gets a purchase stored in
     * pelteraData.
     */
    private final String premiumVersionSku = "premium_version";

    /**
     * Built in onCreate and written only by gotInventoryListener when the premium SKU is owned.
     */
    private PelteraData pelteraData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        // Private preference file named "Rewards_Prefs"; the editor is kept for the commit in
        // gotInventoryListener.
        sharedPrefs = getSharedPreferences("Rewards_Prefs", MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        // The Up arrow shown here is handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.make_donation));

        pelteraData = new PelteraData(getApplicationContext(), "data", "YOUR_DATA_KEY");

        setupFields();

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts like Back; returning true reports the navigation as handled.
        onBackPressed();
        return true;
    }

    /**
     * Wires five identical label and button pairs; each label appends a fixed amount to the
     * localized prefix, and each click passes the matching SKU to donate, so the amount shown and
     * the SKU must be changed together.
     */
    private void setupFields(){
        TextView donateTV = findViewById(R.id.donate99_textView);
        donateTV.setText(getString(R.string.make_donation_of) + " 99¢");

        Button donateButton = findViewById(R.id.donate99_button);
        donateButton.setHapticFeedbackEnabled(true);
        // Touches go to a HapticListner while clicks go to the listener below; haptic feedback is
        // enabled on the view first.
        donateButton.setOnTouchListener(new HapticListner());
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                donate(DONATE_99);
            }
        });

        // The same two local variables are reused for each following pair.
        donateTV = findViewById(R.id.donate3_textView);
        donateTV.setText(getString(R.string.make_donation_of) + " $3");

        donateButton = findViewById(R.id.donate3_button);
        donateButton.setHapticFeedbackEnabled(true);
        donateButton.setOnTouchListener(new HapticListner());
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                donate(DONATE_3);
            }
        });

        donateTV = findViewById(R.id.donate6_textView);
        donateTV.setText(getString(R.string.make_donation_of) + " $6");

        donateButton = findViewById(R.id.donate6_button);
        donateButton.setHapticFeedbackEnabled(true);
        donateButton.setOnTouchListener(new HapticListner());
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                donate(DONATE_6);
            }
        });

        donateTV = findViewById(R.id.donate10_textView);
        donateTV.setText(getString(R.string.make_donation_of) + " $10");

        donateButton = findViewById(R.id.donate10_button);
        donateButton.setHapticFeedbackEnabled(true);
        donateButton.setOnTouchListener(new HapticListner());
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                donate(DONATE_10);
            }
        });

        donateTV = findViewById(R.id.donate20_textView);
        donateTV.setText(getString(R.string.make_donation_of) + " $20");

        donateButton = findViewById(R.id.donate20_button);
        donateButton.setHapticFeedbackEnabled(true);
        donateButton.setOnTouchListener(new HapticListner());
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                donate(DONATE_20);
            }
        });

    }

    /**
     * Sets up a new helper and, once setup reports back, starts the inventory query whose result
     * arrives in gotInventoryListener.
     */
    private void checkPremiumStatus(){

        Log.d(TAG, "checkPremiumStatus: ");
        try {
            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

            iabHelper = new IabHelper(this, base64EncodedPublicKey);

            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "IAB Setup Finished");

                    // A failed setup is only logged; whether the query still starts is left to the
                    // guard below.
                    if (!result.isSuccess()) {
                        // Handle failure
                        Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    }

                    Log.d(TAG, "Inventory query started");
                    // The helper must exist, have finished setup and have no other async operation
                    // running; otherwise no query starts, gotInventoryListener never fires and the
                    // activity stays open.
                    if (iabHelper != null && iabHelper.isSetupDone() && !iabHelper.isAsyncInProgress()) {
                        iabHelper.queryInventoryAsync(gotInventoryListener);
                    }
                }
            });
        } catch (Exception e) {
            // An exception while creating or starting the helper is printed and no query is
            // started.
            e.printStackTrace();
        }

    }

    /**
     * On a successful query where the premium SKU is owned, its package name, order ID and
     * purchase time are stored through pelteraData. Both outcomes then set "PremiumStatusChecked"
     * and finish the activity.
     */
    IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query Finished");
            if (result.isFailure()) {
            // Handle failure
                Log.d(TAG, "Problem setting up In-app Billing: " + result);
                // After the toast the code still falls through to the commit and finish below.
                Toast.makeText(DonateActivity.this, R.string.problem_connecting_google, Toast.LENGTH_SHORT).show();
            } else {

                // When the SKU is not owned nothing is stored, and the flag is still committed
                // below.
                boolean isPremium = inventory.hasPurchase(premiumVersionSku);
                Log.d(TAG, "Full Version: " + isPremium);

                if (isPremium){
                    PremiumWatchFace premiumWatchFace = new PremiumWatchFace(
                            inventory.getPurchase(premiumVersionSku).getPackageName(),
                            inventory.getPurchase(premiumVersionSku).getOrderId(),
                            inventory.getPurchase(premiumVersionSku).getPurchaseTime()
                    );
                    pelteraData.putPremiumFace(premiumWatchFace);
                }
            }
            // commit writes synchronously, so the flag is saved before finish closes the activity.
            prefEditor.putBoolean("PremiumStatusChecked", true).commit();
            finish();
        }
    };

    /**
     * Each call builds a fresh helper and replaces iabHelper, so onActivityResult talks to the
     * helper from the latest tap. The purchase flow starts only after setup succeeds and the
     * helper is idle. Exceptions thrown here show a toast, while a setup failure reported in the
     * callback is only logged.
     */
    private void donate(String donateSku){
        try {
            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

            iabHelper = new IabHelper(this, base64EncodedPublicKey);

            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "IAB Setup Finished");
                    if (!result.isSuccess()) {
                        // Handle failure
                        Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    } else {
                        if (iabHelper != null && iabHelper.isSetupDone() && !iabHelper.isAsyncInProgress()) {
                            // Request code 10001 is what handleActivityResult later matches; the
                            // last argument reuses the SKU as the extra data string.
                            iabHelper.launchPurchaseFlow(DonateActivity.this, donateSku, 10001, purchaseFinishedListener, donateSku);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.problem_connecting_google, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reports the outcome to the user only; nothing is written to preferences or pelteraData here.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            Log.d(TAG, "purchaseFinishedListener - Result: " + result.toString() );

            if (result.isFailure()){
                Log.d(TAG, "Error purchasing: " + result.getMessage());

                // An "Item Already Owned" message gets an extra log line but the same failure
                // toast as any other error.
                if (result.getMessage().contains("Item Already Owned")){
                    Log.d(TAG, "Already Own! Result: " + result);
                }

                Toast.makeText(DonateActivity.this, R.string.problem_connecting_google, Toast.LENGTH_SHORT).show();

            } else if (result.isSuccess()) {
                Log.d(TAG, "Premium Version Purchased!");
                Toast.makeText(DonateActivity.this, R.string.thank_you_donation, Toast.LENGTH_SHORT).show();

            }

        }
    };

    /**
     * handleActivityResult returns true when the result belongs to the helper's purchase flow;
     * only other results reach the superclass. iabHelper is set by donate or checkPremiumStatus
     * before this runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult() requestCode: " + requestCode);
        Log.d(TAG, "onActivityResult() ResultCode: " + resultCode);

        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
}
