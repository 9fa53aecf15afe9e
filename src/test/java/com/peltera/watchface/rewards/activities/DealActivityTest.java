/*
 * Drives the deal screen under Robolectric, with three deals written to Firestore before every
 * test and SKU prices given through Store.install or Store.installPaid. Each test opens the screen
 * through open(), which builds a feature over the three faces naming the chosen deal SKUs and
 * waits until the last cart shows a price. Cart taps lead to a picker or a confirm dialog, and its
 * positive button starts a billing purchase. The Store a test keeps records every buy request in
 * buyRequests, and after installPaid its pay method completes the purchase.
 */
package com.peltera.watchface.rewards.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;
import com.google.firebase.firestore.EmptyFirestore;
import com.google.firebase.firestore.FirebaseFirestore;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.adapters.DealPuchaseAdapter;
import com.peltera.watchface.rewards.adapters.SelectFeatureFacesAdapter;
import com.peltera.watchface.rewards.billing.Store;
import com.peltera.watchface.rewards.data.CollectionDeal;
import com.peltera.watchface.rewards.data.CollectionFeature;
import com.peltera.watchface.rewards.data.CollectionWatchface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Deals from Firestore, prices from the store's billing service, the picker, the purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class DealActivityTest {

    /**
     * Maps each SKU to the price text the billing service reports; a cart label is the deal
     * quantity, a slash and this price, so deal_two reads 2/$1.99.
     */
    private static final Map<String, String> PRICES = new HashMap<>();

    static {
        PRICES.put("deal_one", "$0.99");
        PRICES.put("deal_two", "$1.99");
        PRICES.put("deal_all", "$2.99");
    }

    /**
     * The three faces every deal screen is opened with. JUnit builds a new test instance per test,
     * so each test starts from this same list.
     */
    private final ArrayList<CollectionWatchface> faces = new ArrayList<>(Arrays.asList(
            new CollectionWatchface("com.peltera.a", "Alpha", "", ""),
            new CollectionWatchface("com.peltera.b", "Bravo", "", ""),
            new CollectionWatchface("com.peltera.c", "Charlie", "", "")));

    @Before
    public void seedDeals() throws Exception {
        // Firestore's shared instance is dropped first, so documents from an earlier test add no
        // deals; then the three deals are written, deal_all being the entire-group one with
        // quantity 3.
        EmptyFirestore.reset();
        seed("deal_one", 1, false);
        seed("deal_two", 2, false);
        seed("deal_all", 3, true);
    }

    /**
     * Carts fill from the last slot: one deal takes cart 3 only, two take carts 2 and 3, and three
     * take all of them, each label reading quantity/price.
     */
    @Test
    public void cartsShowQuantityAndStorePriceForOneTwoAndThreeDeals() {
        Store.install(PRICES);

        DealActivity one = open("deal_all");
        assertCart(one, R.id.cart3_linearLayout, R.id.cart3_textView, "3/$2.99");
        assertEquals(View.GONE, one.findViewById(R.id.cart2_linearLayout).getVisibility());

        DealActivity two = open("deal_one", "deal_two");
        assertCart(two, R.id.cart2_linearLayout, R.id.cart2_textView, "1/$0.99");
        assertCart(two, R.id.cart3_linearLayout, R.id.cart3_textView, "2/$1.99");
        assertEquals(View.GONE, two.findViewById(R.id.cart1_linearLayout).getVisibility());

        DealActivity three = open("deal_one", "deal_two", "deal_all");
        assertCart(three, R.id.cart1_linearLayout, R.id.cart1_textView, "1/$0.99");
        assertCart(three, R.id.cart2_linearLayout, R.id.cart2_textView, "2/$1.99");
        assertCart(three, R.id.cart3_linearLayout, R.id.cart3_textView, "3/$2.99");
    }

    /**
     * With deal_two (quantity 2) and an unpaid store, confirming with one face ticked keeps the
     * picker open with a toast, and a third tick is refused. Confirming with two sends the buy
     * request, which ends in the connection-problem toast with no screen started.
     */
    @Test
    public void pickerNeedsExactlyTheDealQuantityAndAnUnpaidPurchaseShowsTheProblem() {
        Store store = Store.install(PRICES);
        DealActivity activity = open("deal_two");
        // The only deal sits in cart 3, as the cart test shows.
        activity.findViewById(R.id.cart3_imageButton).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.getListView().getAdapter() instanceof SelectFeatureFacesAdapter);

        // Only one of the two needed faces is ticked, so the positive button must leave the picker
        // open.
        tick(picker, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(picker.isShowing());
        assertEquals("Not all watch faces selected.", ShadowToast.getTextOfLatestToast());

        tick(picker, 1);
        // Two faces are already ticked, so the third box stays unchecked and the toast starts with
        // the count 2.
        CheckBox third = tick(picker, 2);
        assertFalse(third.isChecked());
        assertEquals("2 " + activity.getString(R.string.watch_faces_already_selected), ShadowToast.getTextOfLatestToast());

        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(picker.isShowing());
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog lists just the two picked faces.
        assertEquals(2, confirm.getListView().getAdapter().getCount());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The request went out for deal_two, but the plain install never pays it.
        assertEquals(Arrays.asList("deal_two"), store.buyRequests);
        assertEquals(activity.getString(R.string.problem_connecting_google), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Works on the adapter directly. The deal already holds face a, so the click on b brings it to
     * its quantity of 2, and the click on c adds nothing, leaving [a, b] in that order.
     */
    @Test
    public void pickerCountsThePackagesTheDealAlreadyHolds() {
        Store.install(PRICES);
        DealActivity activity = open("deal_two");
        CollectionDeal deal = new CollectionDeal("deal_two", "Two", "", 2, false);
        deal.addDealPackage("com.peltera.a");
        SelectFeatureFacesAdapter adapter = new SelectFeatureFacesAdapter(activity, faces, deal);
        ListView list = new ListView(activity);
        // Row 1 is b and row 2 is c; a throwaway ListView serves as the parent.
        adapter.getView(1, null, list).findViewById(R.id.featureSelect_checkBox).performClick();
        adapter.getView(2, null, list).findViewById(R.id.featureSelect_checkBox).performClick();

        assertEquals(Arrays.asList("com.peltera.a", "com.peltera.b"), deal.getDealPackages());
    }

    /**
     * An entire-group deal needs no picker: a cart tap goes straight to a confirm dialog. The
     * first dialog is cancelled to show that a second tap still works, and its three rows are all
     * of the feature's faces.
     */
    @Test
    public void paidEntireGroupDealSkipsPickerSurvivesACancelStoresPackagesAndFinishesPurchase() throws Exception {
        Store store = Store.installPaid(PRICES);
        DealActivity activity = open("deal_all");
        activity.findViewById(R.id.cart3_imageButton).performClick();
        AlertDialog cancelled = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.findViewById(R.id.cart3_imageButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.getListView().getAdapter() instanceof DealPuchaseAdapter);
        assertEquals(3, confirm.getListView().getAdapter().getCount());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Arrays.asList("deal_all"), store.buyRequests);
        // The purchase is started through an IntentSender, and the test expects request code 10001
        // on it.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // Completes the purchase with a token; the SKU and this token come back joined by a comma
        // in purchaseInfo.
        store.pay(activity, "GPA.1234");

        // The bought faces are saved under the deal SKU as one string joined with comma and space.
        assertEquals("com.peltera.a, com.peltera.b, com.peltera.c", activity
                .getSharedPreferences("Rewards_Prefs", Context.MODE_PRIVATE).getString("deal_all", null));
        assertEquals(activity.getString(R.string.thank_you_purchase), ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("finishPurchase", main.getAction());
        assertEquals("deal_all,GPA.1234", main.getStringExtra("purchaseInfo"));
        assertEquals("deal_all", ((CollectionDeal) main.getSerializableExtra("collectionDealPurchase")).getDealSku());
        assertTrue(activity.isFinishing());
    }

    /** The store's "already owned" answer is told apart from other failures. */
    @Test
    public void alreadyOwnedItemShowsAlreadyPurchased() {
        // This store's getBuyIntent answers with only response code 7 and no purchase intent, and
        // the screen must show already_purchased instead of the general problem toast.
        Store.register(new StoreStandIn(PRICES) {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                Bundle answer = new Bundle();
                answer.putInt(RESPONSE_CODE, 7);
                return answer;
            }
        });
        DealActivity activity = open("deal_all");
        activity.findViewById(R.id.cart3_imageButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(activity.getString(R.string.already_purchased), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes one deal document under collectionDeals, keyed by its SKU, with the fields the screen
     * reads. Idling lets the write's queued main-looper work run before the next step.
     */
    private void seed(String sku, int qty, boolean entireGroup) {
        Map<String, Object> deal = new HashMap<>();
        deal.put("dealSku", sku);
        deal.put("dealTitle", "Deal " + sku);
        deal.put("dealDescription", "");
        deal.put("dealQty", qty);
        deal.put("dealIsEntireGroup", entireGroup);
        FirebaseFirestore.getInstance().document("collectionDeals/" + sku).set(deal);
        idle();
    }

    /**
     * Deals that arrive after the screen was stopped and started again still fill the carts: the
     * single deal lands in cart 3.
     */
    @Test
    public void dealsComeWhenTheScreenStoppedBeforeTheyDid() {
        Store.install(PRICES);
        assertCart(open(true, "deal_one"), R.id.cart3_linearLayout, R.id.cart3_textView, "1/$0.99");
    }

    /**
     * Opens without the stop-and-restart pass.
     */
    private DealActivity open(String... dealSkus) {
        return open(false, dealSkus);
    }

    /**
     * Opens the deal screen for a feature of the three faces (stopped and started again before
     * anything it posted has run, when stopFirst) and waits for its prices.
     */
    private DealActivity open(boolean stopFirst, String... dealSkus) {
        // The feature names the three face packages in the same order as faces, plus the given
        // deal SKUs; its expiry lies far ahead.
        CollectionFeature feature = new CollectionFeature("feature", "Feature", "A feature", "",
                new ArrayList<>(Arrays.asList("com.peltera.a", "com.peltera.b", "com.peltera.c")), false,
                "20991231", new ArrayList<>(Arrays.asList(dealSkus)), 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealActivity.class)
                .putExtra("collectionFeature", feature)
                .putExtra("collectionWatchfaceArrayList", faces);
        ActivityController<DealActivity> controller = Robolectric.buildActivity(DealActivity.class, intent);
        if (stopFirst) {
            // No idle happens inside this chain, so whatever the activity posted waits until the
            // wait loop below.
            controller.create().start().resume().pause().stop().restart().start().resume();
        } else {
            controller.setup();
        }
        DealActivity activity = controller.get();
        // Cart 3 is filled for one, two or three deals, so a slash in its label marks the prices
        // as shown.
        TextView lastCart = activity.findViewById(R.id.cart3_textView);
        // Idles and sleeps 10 ms up to 200 times, about two seconds, so work off the main looper
        // has time to finish. If the prices never come, it returns anyway and the caller's
        // assertions fail.
        for (int i = 0; i < 200 && !lastCart.getText().toString().contains("/"); i++) {
            idle();
            sleep();
        }
        return activity;
    }

    /**
     * Checks that the cart's row is visible and that its label matches exactly.
     */
    private static void assertCart(DealActivity activity, int layoutId, int labelId, String label) {
        assertEquals(View.VISIBLE, activity.findViewById(layoutId).getVisibility());
        assertEquals(label, ((TextView) activity.findViewById(labelId)).getText().toString());
    }

    /** Taps the tick box of the picker's row. */
    private static CheckBox tick(AlertDialog picker, int row) {
        ListView list = picker.getListView();
        // getChildAt counts only laid-out rows, so the row number equals the child index only
        // while the list shows from its first row, as it does with three faces here.
        CheckBox box = list.getChildAt(row).findViewById(R.id.featureSelect_checkBox);
        box.performClick();
        return box;
    }

    private static void idle() {
        // Runs the tasks now due on the paused main looper; delayed ones stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            // Ten milliseconds per wait round; an interrupt fails the test.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
