/*
 * Shows one feature's watch faces and up to three purchasable deals for it, then runs the in-app
 * billing purchase for the deal the user picks. onCreate reads the feature and the full watch face
 * list from the launching Intent, fills the banner and grid, and starts a Firestore read of all
 * deals. When that read returns, getDealsInfo sets up billing to fetch prices, and the inventory
 * listener writes those prices into the deal map before setupDeals binds the cart buttons. A cart
 * tap goes through purchaseSelector, either to a face picker dialog or straight to a confirmation
 * dialog, whose OK records collectionDealPurchase and calls purchase. After a successful purchase
 * the chosen packages are saved to shared preferences under the SKU, and control passes to
 * MainActivity.
 */
package com.peltera.watchface.rewards.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.adapters.CollectionWatchFaceLargeAdapter;
import com.peltera.watchface.rewards.adapters.DealPuchaseAdapter;
import com.peltera.watchface.rewards.adapters.SelectFeatureFacesAdapter;
import com.peltera.watchface.rewards.billing.IabHelper;
import com.peltera.watchface.rewards.billing.IabResult;
import com.peltera.watchface.rewards.billing.Inventory;
import com.peltera.watchface.rewards.billing.Purchase;
import com.peltera.watchface.rewards.data.CollectionDeal;
import com.peltera.watchface.rewards.data.CollectionFeature;
import com.peltera.watchface.rewards.data.CollectionWatchface;
import com.peltera.watchface.rewards.utils.Constants;
import com.peltera.watchface.rewards.utils.HapticListner;
import com.peltera.watchface.rewards.utils.Shimmer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class DealActivity extends AppCompatActivity {

    private final String TAG = "DealActivity";

    /**
     * Static, so every instance shares one preferences handle and editor; each onCreate reopens
     * "Rewards_Prefs" and replaces both.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    public CollectionFeature collectionFeature;
    private ArrayList<CollectionWatchface> collectionWatchfaceArrayList;
    /**
     * Deals from Firestore, keyed by their SKU. It stays null until the first query completes
     * successfully, and onRestart uses that to decide whether to ask again.
     */
    private HashMap<String, CollectionDeal> collectionDealHashMap;
    /**
     * The deal confirmed in the last purchase dialog. It must be set before the billing callback
     * runs, because both the saved preferences entry and finishPurchase read it.
     */
    private CollectionDeal collectionDealPurchase;
    /**
     * Fixed in onCreate from the size of the feature's deal SKU list. It decides which cart rows
     * show and which branch of setupDeals binds them.
     */
    private int howManyDeals;

    private Toolbar toolbar;

    public ImageView featureBanner;
    public AutofitTextView featureTitle;
    public AutofitTextView featureDescription;

    public RecyclerView featureItemsRecyclerView;
    public CollectionWatchFaceLargeAdapter collectionWatchFaceLargeAdapter;

    private ImageButton cart3Button;
    private ImageButton cart2Button;
    private ImageButton cart1Button;

    private AutofitTextView cart3TextView;
    private AutofitTextView cart2TextView;
    private AutofitTextView cart1TextView;

    private LinearLayout cart3Layout;
    private LinearLayout cart2Layout;
    private LinearLayout cart1Layout;

    private Shimmer animation3;
    private Shimmer animation2;
    private Shimmer animation1;

    private IabHelper iabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal);

        sharedPrefs = getSharedPreferences("Rewards_Prefs", MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get any Intents from calling activity.
        Intent intent = getIntent();
        // Both extras are required: a missing feature makes the size lookup below throw, and
        // getWatchFaceList and displayWatchfacesToPurchase both read the list.
        collectionFeature = (CollectionFeature) intent.getSerializableExtra("collectionFeature");
        collectionWatchfaceArrayList = (ArrayList<CollectionWatchface>) intent.getSerializableExtra("collectionWatchfaceArrayList");
        howManyDeals = collectionFeature.getFeatureDeals().size();

        // Set action/tool bar text.
        getSupportActionBar().setTitle(collectionFeature.getFeatureTitle());

        setupFields();
        // Order matters: setupFields creates the cart views and Shimmer objects that setupDeals
        // later stops and fills, once the deals and prices arrive.
        getDealsFromDatabase();

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar up arrow as a back press; returning true tells the framework the
        // navigation was handled.
        onBackPressed();
        return true;
    }

    private void setupFields() {

        try {

            featureBanner = findViewById(R.id.featureBanner_imageView);
            featureTitle = findViewById(R.id.featureTitle_autofitTextView);
            featureDescription = findViewById(R.id.featureDesc_autofitTextView);

            featureItemsRecyclerView = findViewById(R.id.featureItems_recyclerView);
            featureItemsRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));

            // DiskCacheStrategy.SOURCE keeps the downloaded banner data on disk; if the load
            // fails, the donate_bg drawable is shown instead.
            Glide.with(getApplicationContext())
                    .load(collectionFeature.getFeatureBanner())
                    .error(R.drawable.donate_bg)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(featureBanner);

            featureTitle.setText(collectionFeature.getFeatureTitle());
            featureDescription.setText(collectionFeature.getFeatureDescription());

            // The adapter gets a fresh list from getWatchFaceList, so sorts done later for the
            // dialogs leave the grid's order alone.
            collectionWatchFaceLargeAdapter = new CollectionWatchFaceLargeAdapter(DealActivity.this, getWatchFaceList(collectionFeature));
            featureItemsRecyclerView.setAdapter(collectionWatchFaceLargeAdapter);

            cart1Layout = findViewById(R.id.cart1_linearLayout);
            cart1Button = findViewById(R.id.cart1_imageButton);
            cart1Button.setHapticFeedbackEnabled(true);
            cart1Button.setOnTouchListener(new HapticListner());
            cart1TextView = findViewById(R.id.cart1_textView);

            // Rows are revealed from cart3 upward. One deal shows only cart3, two show cart2 and
            // cart3, and three show all rows. Each visible row's label shimmers until setupDeals
            // stops it.
            animation1 = new Shimmer(getApplicationContext(), DealActivity.this, 1, 100, cart1TextView);
            if (howManyDeals > 2) {
                cart1Layout.setVisibility(View.VISIBLE);
                animation1.start();
            }

            cart2Layout = findViewById(R.id.cart2_linearLayout);
            cart2Button = findViewById(R.id.cart2_imageButton);
            cart2Button.setHapticFeedbackEnabled(true);
            cart2Button.setOnTouchListener(new HapticListner());
            cart2TextView = findViewById(R.id.cart2_textView);

            animation2 = new Shimmer(getApplicationContext(), DealActivity.this, 1, 100, cart2TextView);
            if (howManyDeals > 1) {
                cart2Layout.setVisibility(View.VISIBLE);
                animation2.start();
            }

            cart3Layout = findViewById(R.id.cart3_linearLayout);
            cart3Button = findViewById(R.id.cart3_imageButton);
            cart3Button.setHapticFeedbackEnabled(true);
            cart3Button.setOnTouchListener(new HapticListner());
            cart3TextView = findViewById(R.id.cart3_textView);

            animation3 = new Shimmer(getApplicationContext(), DealActivity.this, 1, 100, cart3TextView);
            if (howManyDeals > 0) {
                cart3Layout.setVisibility(View.VISIBLE);
                animation3.start();
            }

        } catch (RuntimeException e){

            // Any failure here, such as a missing view id, is only printed. The remaining steps of
            // the method are skipped, so later rows may stay hidden and their Shimmer objects
            // uncreated.
            e.printStackTrace();

        } catch (Exception e){

            e.printStackTrace();
        }

    }

    /**
     * Binds one deal SKU to each visible cart button, in the feature's list order, and replaces
     * each shimmering label with "quantity/price". It runs only after the inventory listener has
     * filled in the prices. Counts other than 1, 2 or 3 bind no button.
     */
    private void setupDeals(){

        try {

            // With one deal, SKU 0 goes to cart3. With two, SKU 0 goes to cart2 and SKU 1 to
            // cart3. With three, SKUs 0, 1 and 2 go to cart1, cart2 and cart3, matching the rows
            // made visible in setupFields.
            if (howManyDeals == 1) {

                // Only one shopping cart button.
                cart3Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Show deal options.
                        purchaseSelector(collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(0)));
                    }
                });
                animation3.stopShimmer();
                // For a deal with quantity 3 and price "$1.99", the label reads "3/$1.99".
                cart3TextView.setText(collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(0)).getDealQty()
                        + "/" + collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(0)).getDealPrice());

            } else if (howManyDeals == 2) {

                // Only two shopping carts.
                cart2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Show deal options.
                        purchaseSelector(collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(0)));
                    }
                });
                animation2.stopShimmer();
                cart2TextView.setText(collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(0)).getDealQty()
                        + "/" + collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(0)).getDealPrice());


                cart3Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Show deal options.
                        purchaseSelector(collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(1)));
                    }
                });
                animation3.stopShimmer();
                cart3TextView.setText(collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(1)).getDealQty()
                        + "/" + collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(1)).getDealPrice());

            } else if (howManyDeals == 3) {

                // Three shopping carts.
                cart1Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Show deal options.
                        purchaseSelector(collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(0)));
                    }
                });
                animation1.stopShimmer();
                cart1TextView.setText(collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(0)).getDealQty()
                        + "/" + collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(0)).getDealPrice());


                cart2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Show deal options.
                        purchaseSelector(collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(1)));
                    }
                });
                animation2.stopShimmer();
                cart2TextView.setText(collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(1)).getDealQty()
                        + "/" + collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(1)).getDealPrice());


                cart3Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Show deal options.
                        purchaseSelector(collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(2)));
                    }
                });
                animation3.stopShimmer();
                cart3TextView.setText(collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(2)).getDealQty()
                        + "/" + collectionDealHashMap.get(collectionFeature.getFeatureDeals().get(2)).getDealPrice());

            }

        } catch (NullPointerException e) {

           // A SKU absent from the deal map makes the lookup return null. The exception lands here
           // and leaves the remaining buttons of that branch unbound.
           e.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Returns a new list on each call. A first package entry of the literal string "null" selects
     * every face except the Constants.WATCHR one; otherwise it selects only the faces whose
     * package is listed, in random order.
     */
    private ArrayList<CollectionWatchface> getWatchFaceList(CollectionFeature collectionFeature) {

        ArrayList<CollectionWatchface> watchfaceArrayList = new ArrayList<>();

        // The feature's package list must have at least one entry, because get(0) on an empty list
        // throws.
        if (!collectionFeature.getFeaturePackages().get(0).equals("null")) {

            // If there is a list of packages, use it.
            for (CollectionWatchface collectionWatchface : collectionWatchfaceArrayList) {
                if (collectionFeature.getFeaturePackages().contains(collectionWatchface.getWatchfacePackage())) {
                    watchfaceArrayList.add(collectionWatchface);
                }
            }

            // Randomize the list.
            Collections.shuffle(watchfaceArrayList);

        } else {

            // Package list is "null", so use the entire list
            CollectionWatchface demoFace = null;
            // If several faces match Constants.WATCHR, the last one found is the one removed.
            for (CollectionWatchface collectionWatchface : collectionWatchfaceArrayList) {
                if (collectionWatchface.getWatchfacePackage().equals(Constants.WATCHR)) {
                    demoFace = collectionWatchface;
                }
            }

            if (demoFace != null) {
                collectionWatchfaceArrayList.remove(demoFace);
            }

            // This returns a copy of the activity's list, so sorting it for the picker leaves the
            // grid's order alone. The demo face removal persists in the activity's list.
            watchfaceArrayList.addAll(collectionWatchfaceArrayList);

        }

        return watchfaceArrayList;

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A successful query always creates the map, even when Firestore returns no deals. So only
        // a failed or dropped query makes this read again.
        if (collectionDealHashMap == null) {
            getDealsFromDatabase();
        }
    }

    private void getDealsFromDatabase(){

        Log.d(TAG, "getDealsFromDatabase: ");

        // The listener is scoped to this activity, so Play services drops it once the activity
        // stops; onRestart asks again when the deals had not come by then.
        FirebaseFirestore.getInstance().collection(Constants.COLLECTION_DEALS).get().addOnCompleteListener(this, new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {

                if (task.isSuccessful()) {

                    // The map is replaced on each successful result, so deals from an earlier read
                    // are discarded.
                    collectionDealHashMap = new HashMap<>();
                    QuerySnapshot document = task.getResult();

                    // With no documents the map stays empty and billing is never set up. The cart
                    // buttons then keep shimmering and have no click action.
                    if (!document.isEmpty()) {

                        Log.d(TAG, "getDealsFromDatabase onComplete: Query Successful");
                        List<DocumentSnapshot> documentList = document.getDocuments();
                        for (DocumentSnapshot doc : documentList) {
                            CollectionDeal deal = doc.toObject(CollectionDeal.class);
                            // A later document with the same SKU overwrites the earlier one.
                            collectionDealHashMap.put(deal.getDealSku(), deal);
                        }

                        // Prices are fetched only after every deal is in the map, because the
                        // inventory listener writes into these entries.
                        getDealsInfo();

                    }

                } else {

                    Log.d(TAG, "getDealsFromDatabase onComplete: UnSuccessful");
                }

            }
        });


    }

    /**
     * Creates a fresh billing helper and, once setup completes, asks for the inventory of the
     * feature's deal SKUs; the answer goes to gotInventoryListener. A failed setup is only logged,
     * and the guard below then decides whether to query.
     */
    private void getDealsInfo() {

        try {

            iabHelper = new IabHelper(DealActivity.this, "BASE64_PUBLIC_KEY_PLACEHOLDER");
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {

                    Log.d(TAG, "IAB Setup Finished");

                    if (!result.isSuccess()) {
                        Log.d(TAG,"Problem setting up In-app Billing: " + result);
                    }

                    Log.d(TAG,"Inventory query started");
                    // Skips the query when the helper is gone, not set up, or already running
                    // another async operation.
                    if (iabHelper == null || !iabHelper.isSetupDone() || iabHelper.isAsyncInProgress()) {
                        return;
                    }
                    iabHelper.queryInventoryAsync(true, collectionFeature.getFeatureDeals(), gotInventoryListener);

                }
            });

        } catch (IllegalStateException e) {

            e.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Copies the store price of each of the feature's deal SKUs into its map entry, then binds the
     * cart buttons. Each SKU must be present both in the map and in the returned inventory;
     * otherwise a lookup returns null and this callback throws. On a failed result nothing is
     * bound.
     */
    IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {

            Log.d(TAG,"Query Finished");
            if (result.isFailure()) {
                Log.d(TAG,"Problem setting up In-app Billing: " + result);
            } else {

                for (String skuDeal : collectionFeature.getFeatureDeals()) {
                    // Get price for each SKU and display under button.
                    collectionDealHashMap.get(skuDeal).setDealPrice(inv.getSkuDetails(skuDeal).getPrice());
                }

                setupDeals();
            }
        }
    };

    /**
     * Entire-group deals take every package of the feature and go straight to the confirmation
     * dialog; other deals first let the user choose faces. Both paths reuse the deal object held
     * in the map, so its package list is cleared before it is refilled, and repeated taps do not
     * pile up entries.
     */
    private void purchaseSelector(CollectionDeal collectionDeal){

        if (collectionDeal.isDealIsEntireGroup()) {

            collectionDeal.getDealPackages().clear();
            for (String stringPackage : collectionFeature.getFeaturePackages()) {
                // Add packages to deal.
                collectionDeal.addDealPackage(stringPackage);
            }

            // Show watch faces to purchase.
            displayWatchfacesToPurchase(collectionDeal);

        } else {

            displayWatchfacePicker(collectionDeal);
        }

    }

    /**
     * Each call builds a new helper and stores it in iabHelper, which onActivityResult later uses
     * to hand back the purchase result. If setup fails, nothing happens beyond the log line.
     */
    private void purchase(String purchaseSku) {

        Log.d(TAG, "purchase: purchaseSku: " + purchaseSku);

        try {

            iabHelper = new IabHelper(DealActivity.this, "BASE64_PUBLIC_KEY_PLACEHOLDER");
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {

                    Log.d(TAG, "IAB Setup Finished");

                    if (!result.isSuccess()) {

                        Log.d(TAG,"Problem setting up In-app Billing: " + result);

                    } else {

                        if (iabHelper == null || !iabHelper.isSetupDone() || iabHelper.isAsyncInProgress())
                            return;

                        // Request code 10001 tags this flow's result in onActivityResult; the SKU
                        // is also passed again as the final argument.
                        iabHelper.launchPurchaseFlow(
                                DealActivity.this,
                                purchaseSku,
                                10001,
                                purchaseFinishedListener,
                                purchaseSku);

                    }
                }
            });

        } catch (Exception e) {

            // Exceptions raised while creating or starting the helper end here and show the
            // connection problem toast.
            e.printStackTrace();

            Toast.makeText(DealActivity.this, R.string.problem_connecting_google, Toast.LENGTH_SHORT)
                    .show();

        }

    }

    /**
     * On failure it picks a toast by the message text: "Item Already Owned" gets the
     * already-purchased message, anything else the connection message. On success it saves the
     * deal's packages and moves on to MainActivity.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {

            Log.d(TAG, "purchaseFinishedListener - Result: " + result.toString());

            if (result.isFailure()) {

                Log.d(TAG, "Error purchasing: " + result.getMessage());

                if (result.getMessage().contains("Item Already Owned")) {

                    Log.d(TAG, "Already Own! Result: " + result);

                    Toast.makeText(DealActivity.this,
                            R.string.already_purchased, Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(DealActivity.this,
                            R.string.problem_connecting_google, Toast.LENGTH_SHORT)
                            .show();

                }

                return;

            } else if (result.isSuccess()) {

                // For packages [a, b] the stored value is "a, b": deepToString yields "[a, b]" and
                // the brackets are stripped. commit writes synchronously, so the entry exists
                // before this activity finishes.
                Log.d(TAG, info.getSku() + " purchased successfully");

                // Store the purchased packages as a comma separated string under the SKU.
                prefEditor.putString(info.getSku(), Arrays.deepToString(collectionDealPurchase.getDealPackages().toArray())
                        .replace("[", "")
                        .replace("]", "")).commit();

                Toast.makeText(DealActivity.this, R.string.thank_you_purchase, Toast.LENGTH_SHORT)
                        .show();

                // The second extra takes the form "sku,orderId".
                finishPurchase(info.getSku() + "," + info.getOrderId());

            }
        }
    };

    /**
     * Orders faces by name with String.compareTo, which is case-sensitive, so names starting
     * upper-case sort before lower-case ones.
     */
    public class WatchFaceSorter implements Comparator<CollectionWatchface> {
        public int compare(CollectionWatchface collectionWatchface1, CollectionWatchface collectionWatchface2) {
            return collectionWatchface1.getWatchfaceName().compareTo(collectionWatchface2.getWatchfaceName());
        }
    }

    /**
     * Lets the user choose faces for a deal with a fixed quantity. The deal's package list is
     * emptied first and is what the OK check counts, so the selection adapter, which receives the
     * deal, is what fills it.
     */
    private void displayWatchfacePicker(CollectionDeal collectionDeal){

        collectionDeal.getDealPackages().clear();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(collectionDeal.getDealTitle());

        ArrayList<CollectionWatchface> watchfaceArrayList = getWatchFaceList(collectionFeature);
        Collections.sort(watchfaceArrayList, new WatchFaceSorter());

        SelectFeatureFacesAdapter selectFeatureFacesAdapter = new SelectFeatureFacesAdapter(DealActivity.this, watchfaceArrayList, collectionDeal);

        builder.setAdapter(selectFeatureFacesAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Add OK and Cancel buttons
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Don't do anything here.
            }
        });

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Don't do anything here.
            }
        });

        // Create the alert dialog
        final AlertDialog dialog = builder.create();
        // The buttons are fetched only after show(), because that is when the dialog creates them.
        // Replacing their click listeners keeps the dialog open on OK when the count is wrong; the
        // builder's own handlers would dismiss it on any press.
        dialog.show();

        // Override button functionality here.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check to make sure enough watch faces have been selected.
                Log.d(TAG, "onClick: PositiveButton: " + collectionDeal.getDealPackages().size());

                // Exactly dealQty faces must be selected. For a quantity of 3, a selection of two
                // or four keeps the dialog open and shows a toast.
                if (collectionDeal.getDealPackages().size() == collectionDeal.getDealQty()) {

                    // Continue on to next scene.
                    displayWatchfacesToPurchase(collectionDeal);
                    dialog.dismiss();

                } else {

                    // Say not all watchfaces selected.
                    Toast.makeText(getApplicationContext(), "Not all watch faces selected.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the dialog
                dialog.dismiss();
            }
        });

    }

    /**
     * Lists the deal's faces, sorted by name, for confirmation. Faces are matched against the
     * activity's list, so a package with no face there is not shown, but it still counts toward
     * the quantity check.
     */
    private void displayWatchfacesToPurchase(final CollectionDeal collectionDeal){

        // Build list of watch faces to purchase.
        ArrayList<CollectionWatchface> watchfaceArrayList = new ArrayList<>();
        for (CollectionWatchface collectionWatchface : collectionWatchfaceArrayList) {
            if (collectionDeal.getDealPackages().contains(collectionWatchface.getWatchfacePackage())) {
                watchfaceArrayList.add(collectionWatchface);
            }
        }
        Collections.sort(watchfaceArrayList, new WatchFaceSorter());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(collectionDeal.getDealTitle());

        DealPuchaseAdapter dealPuchaseAdapter = new DealPuchaseAdapter(DealActivity.this, watchfaceArrayList);

        builder.setAdapter(dealPuchaseAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Add OK and Cancel buttons
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Don't do anything here.
            }
        });

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Don't do anything here.
            }
        });

        // Create the alert dialog
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Override button functionality here.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check to make sure enough watch faces have been selected.
                Log.d(TAG, "onClick: PositiveButton: " + collectionDeal.getDealPackages().size());

                // Entire-group deals also pass through this check, so their feature's package
                // count must equal the deal quantity to reach purchase.
                if (collectionDeal.getDealPackages().size() == collectionDeal.getDealQty()) {

                    // Saved here because the billing callback has no other path back to the deal
                    // being bought.
                    collectionDealPurchase = collectionDeal;
                    Log.d(TAG, "purchase: " + Arrays.deepToString(collectionDealPurchase.getDealPackages().toArray())
                            .replace("[", "")
                            .replace("]", ""));
                    purchase(collectionDeal.getDealSku());

                } else {

                    Toast.makeText(DealActivity.this, R.string.problem_connecting_google, Toast.LENGTH_SHORT)
                            .show();

                }

                // The dialog closes in both cases, unlike the picker, which stays open when the
                // selection count is wrong.
                dialog.dismiss();

            }
        });

        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the dialog
                dialog.dismiss();
            }
        });

    }

    /**
     * Starts MainActivity in a new task with the "finishPurchase" action, carrying the deal and
     * the "sku,orderId" string, then finishes this activity.
     */
    private void finishPurchase(String transactionId) {

        // Purchase is complete.
        Intent intent = new Intent(DealActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("collectionDealPurchase", collectionDealPurchase);
        intent.putExtra("purchaseInfo", transactionId);
        intent.setAction("finishPurchase");
        startActivity(intent);
        DealActivity.this.finish();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult() requestCode: " + requestCode);
        Log.d(TAG, "onActivityResult() ResultCode: " + resultCode);

        // Results go to the helper set by the latest getDealsInfo or purchase call. Only results
        // the helper reports as unhandled reach the default implementation.
        if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

}
