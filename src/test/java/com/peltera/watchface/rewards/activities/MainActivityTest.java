/*
 * Launches MainActivity with a user signed in and Firestore documents written beforehand. It
 * checks the tabs, the features list, the profile's promo-code counts, claiming a code, finishing
 * a purchase, the news alert and the donate entry. Data goes in through seed and update, which
 * write into the shared Firestore instance and then idle, and comes back out through read. The
 * prefs flag masterOnOff and the storage permission are set before launch where a test needs them.
 */
package com.peltera.watchface.rewards.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.EmptyFirestore;
import com.google.firebase.firestore.FirebaseFirestore;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.adapters.FeaturesAdapter;
import com.peltera.watchface.rewards.data.CollectionDeal;
import com.peltera.watchface.rewards.data.CollectionFeature;
import com.peltera.watchface.rewards.data.CollectionPromoCode;
import com.peltera.watchface.rewards.data.CollectionUser;
import com.peltera.watchface.rewards.fragments.UserFragment;
import com.peltera.watchface.rewards.stubs.webhost.WebHosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen as a user goes, with data seeded through the Firestore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String EMAIL = "ann@user.example";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Firestore and the served web files from earlier tests are cleared, then EMAIL is signed
        // in, so every launch sees that user.
        EmptyFirestore.reset();
        WebHosts.clear();
        app = RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().signInWithEmail(EMAIL);
    }

    /**
     * A user gets four tabs with the profile third, while signing in as the admin address gives
     * eight with the data loader last. The first launch also asks for the storage permission.
     */
    @Test
    public void tabsForUserAndForAdmin() {
        MainActivity main = launch(new Intent());
        ViewPager pager = main.findViewById(R.id.container);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(main.getString(R.string.tab_profile), pager.getAdapter().getPageTitle(2));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // The second launch builds a new activity, which reads the signed-in account afresh.
        FirebaseAuth.getInstance().signInWithEmail("admin@appmaker.example");
        ViewPager adminPager = launch(new Intent()).findViewById(R.id.container);
        assertEquals(8, adminPager.getAdapter().getCount());
        assertEquals(main.getString(R.string.tab_data_loader), adminPager.getAdapter().getPageTitle(7));
    }

    @Test
    public void featuresShowUnexpiredSalesFirstNotifiedOnceAndOpenTheDealScreen() {
        // Only one face document exists, so the deal screen gets a one-face list.
        seed("collectionWatchfaces/Alpha", "watchfacePackage", "p.alpha", "watchfaceName", "Alpha",
                "watchfaceScreenshot", "", "watchfaceGif", "");
        // Three features: plain is no sale and has an old expiry, sale ends five days from now,
        // and over is a sale already past its expiry. Only plain and sale are expected, with sale
        // first.
        seed("collectionFeatures/plain", feature("plain", 1, false, "20000101"));
        // 5 * 86400000L is five days in milliseconds, formatted as yyyyMMdd like the other expiry
        // values.
        seed("collectionFeatures/sale", feature("sale", 2, true, new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 5 * 86400000L))));
        seed("collectionFeatures/over", feature("over", 3, true, "20000101"));

        MainActivity main = launch(new Intent());
        RecyclerView features = main.findViewById(R.id.feature_recyclerView);
        assertEquals(2, features.getAdapter().getItemCount());
        FeaturesAdapter.ViewHolder first = (FeaturesAdapter.ViewHolder) features.findViewHolderForAdapterPosition(0);
        assertEquals("sale", first.collectionFeature.getFeatureName());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification, for the running sale.
        assertEquals(1, shadowOf(notifications).size());

        // The face is not installed, so its card's button opens the store page.
        first.groupItemsRecyclerView.getChildAt(0).findViewById(R.id.watchFaceDownload_button).performClick();
        assertEquals("market://details?id=p.alpha", shadowOf(main).getNextStartedActivity().getData().toString());

        first.groupBanner.performClick();
        Intent deal = shadowOf(main).getNextStartedActivity();
        assertEquals(DealActivity.class.getName(), deal.getComponent().getClassName());
        assertEquals("sale", ((CollectionFeature) deal.getSerializableExtra("collectionFeature")).getFeatureName());
        assertEquals(1, ((List<?>) deal.getSerializableExtra("collectionWatchfaceArrayList")).size());

        launch(new Intent());
        // A second launch posts no further notification.
        assertEquals(1, shadowOf(notifications).size());
    }

    /**
     * The counts appear only once the storage permission result arrives. With masterOnOff off the
     * profile shows 0; after the flag is set and promoCodesUsed changes, the shown count follows
     * the document without a new launch. The expected numbers fit available plus bonus minus used:
     * 3 + 1 − 2 = 2.
     */
    @Test
    public void profileShowsAvailableCodesOnceStorageIsGrantedAndFollowsTheDocument() {
        seedUser(3, 1, 1);
        MainActivity main = launch(new Intent());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand after granting, as the system would deliver it after its
        // prompt.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        TextView available = main.findViewById(R.id.profile_availablePromoCodes_textView);
        assertEquals(EMAIL, ((TextView) main.findViewById(R.id.profile_email_textView)).getText().toString());
        // masterOnOff is off: nothing is available.
        assertEquals("0", available.getText().toString());

        masterOn();
        update("collectionUsers/" + EMAIL, "promoCodesUsed", 2);
        assertEquals("2", available.getText().toString());
    }

    /**
     * One credit is available. Alpha costs 1 and has two codes, Beta costs 2, and Gone has none.
     * The picker lists two entries, item 1 cannot be afforded, and item 0 takes Alpha's first
     * code.
     */
    @Test
    public void claimMovesTheFirstCodeToTheUserAndAnUnaffordableOneToasts() {
        masterOn();
        seedUser(1, 0, 0);
        seed("collectionPromoCodes/Alpha", promoCode("Alpha", 1, "CODE1", "CODE2"));
        seed("collectionPromoCodes/Beta", promoCode("Beta", 2, "CODE3"));
        seed("collectionPromoCodes/Gone", promoCode("Gone", 1));
        MainActivity main = grantedLaunch();

        main.findViewById(R.id.claimPromoCode_button).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Gone, with no codes left, is not offered.
        assertEquals(2, picker.getListView().getAdapter().getCount());
        shadowOf(picker).clickOnItem(1);
        idle();
        assertEquals(main.getString(R.string.not_enough_promo_codes), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.claimPromoCode_button).performClick();
        idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        idle();
        // The user's document records one used code and an entry that begins with package, name
        // and code, and CODE1 leaves Alpha's list.
        CollectionUser user = read("collectionUsers/" + EMAIL, CollectionUser.class);
        assertEquals(1, user.getPromoCodesUsed());
        assertTrue(user.getPromoCodeList().get(0).startsWith("p.Alpha_Alpha_CODE1_"));
        assertTrue(user.getPromoCodeList().get(0).contains("_earnedPromoCode_"));
        assertEquals(Arrays.asList("CODE2"), read("collectionPromoCodes/Alpha", CollectionPromoCode.class).getPromoCodesArray());
        // 1 available − 1 used leaves 0.
        assertEquals("0", ((TextView) main.findViewById(R.id.profile_availablePromoCodes_textView)).getText().toString());
        assertEquals(1, ((ListView) main.findViewById(R.id.userPromoCodes_listView)).getAdapter().getCount());
        // The profile turns to its promo codes tab.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserFragment) {
                assertEquals(1, ((ViewPager) fragment.getView().findViewById(R.id.container)).getCurrentItem());
            }
        }
    }

    /**
     * After a stop and restart the profile still follows the document: 3 − 1 used shows 2. No
     * assertion follows the last update; it only has to run without failing once the profile
     * fragment is gone.
     */
    @Test
    public void profileFollowsTheDocumentAfterAStopAndLetsGoOnceRemoved() {
        masterOn();
        seedUser(3, 0, 0);
        ActivityController<MainActivity> controller = grantedController();
        controller.pause().stop().restart().start().resume();
        update("collectionUsers/" + EMAIL, "promoCodesUsed", 1);
        MainActivity main = controller.get();
        assertEquals("2", ((TextView) main.findViewById(R.id.profile_availablePromoCodes_textView)).getText().toString());

        // A profile tab taken off the screen gets no more changes of the document.
        FragmentManager fragments = main.getSupportFragmentManager();
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof UserFragment) {
                // commitNow removes the fragment at once, before the update below.
                fragments.beginTransaction().remove(fragment).commitNow();
            }
        }
        update("collectionUsers/" + EMAIL, "promoCodesUsed", 2);
    }

    /**
     * After recreate, the new profile still shows the codes row, and a claim lowers the count to 0
     * and turns to the promo codes tab.
     */
    @Test
    public void profileTabsAndAClaimWorkAfterTheScreenIsRecreated() {
        masterOn();
        seedUser(1, 0, 0);
        seed("collectionPromoCodes/Alpha", promoCode("Alpha", 1, "CODE1"));
        MainActivity main = grantedController().recreate().get();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.availablePromoCodes_linearLayout).getVisibility());

        main.findViewById(R.id.claimPromoCode_button).performClick();
        idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        idle();
        assertEquals("0", ((TextView) main.findViewById(R.id.profile_availablePromoCodes_textView)).getText().toString());
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserFragment) {
                assertEquals(1, ((ViewPager) fragment.getView().findViewById(R.id.container)).getCurrentItem());
            }
        }
    }

    @Test
    public void finishPurchaseRecordsThePurchaseOnceAndLabelsTheFacePremium() {
        seedUser(0, 0, 0);
        PackageInfo info = new PackageInfo();
        info.packageName = "p.beta";
        // p.beta counts as installed; p.alpha does not.
        shadowOf(app.getPackageManager()).installPackage(info);
        // The faces file the app downloads holds one line, for Beta, so My faces expects one row.
        WebHosts.serve("https://appmaker.example/WatchFaces.txt", "Beta,shot.png,market://details?id=p.beta,true\n");
        CollectionDeal deal = new CollectionDeal("deal_two", "Two", "", 2, false);
        deal.addDealPackage("p.alpha");
        deal.addDealPackage("p.beta");
        Intent intent = new Intent("finishPurchase")
                .putExtra("collectionDealPurchase", deal)
                .putExtra("purchaseInfo", "deal_two,GPA.1111-2222-3333-44444");

        // Stopped before the user's document is read, then recreated.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The activity is stopped and restarted before the first idle, so the read of the user's
        // document is still pending. The later recreate gives a second create with the same
        // finishPurchase intent, yet the purchase must be recorded only once.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class))
                .create().start().resume().pause().stop().restart().start().resume().visible();
        idle();
        MainActivity main = controller.recreate().get();
        idle();
        CollectionUser user = read("collectionUsers/" + EMAIL, CollectionUser.class);
        // purchaseInfo is stored as given, once, and both deal packages become premium, for a
        // count of 2.
        assertEquals(Arrays.asList("deal_two,GPA.1111-2222-3333-44444"), user.getPurchasedSkus());
        assertEquals(Arrays.asList("p.alpha", "p.beta"), user.getPremiumWatchfaceList());
        assertEquals(2, user.getPremiumWatchfaceCount());

        ListView myFaces = main.findViewById(R.id.userWatchFaces_listView);
        // Waits until the served download has filled the list with its one row.
        WebHosts.idleUntil(() -> myFaces.getAdapter() != null && myFaces.getAdapter().getCount() == 1);
        View row = myFaces.getAdapter().getView(0, null, myFaces);
        assertEquals(main.getString(R.string.premium_version),
                ((TextView) row.findViewById(R.id.premiumVersion_textView)).getText().toString());
        // The download's end also records the installed count for the admin tab.
        assertEquals(1, read("collectionUsers/" + EMAIL, CollectionUser.class).getInstalledWatchfaces());
    }

    @Test
    public void newsAlertShowsAndItsButtonOpensTheLink() {
        // The intent's action with title, body, link and link text opens an alert whose message is
        // the body and whose positive button carries the link text.
        MainActivity main = grantedLaunch(new Intent("displayNewsAlert").putExtra("title", "New face")
                .putExtra("body", "Out now").putExtra("link", "https://apps.example/new")
                .putExtra("linkDescription", "See it"));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Out now", shadowOf(alert).getMessage().toString());
        assertEquals("See it", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://apps.example/new", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void donateItemOpensTheDonateScreen() {
        MainActivity main = launch(new Intent());
        // The donate item is reached by opening the fab's sheet first.
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab_sheet_item_donate).performClick();
        assertEquals(DonateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private MainActivity launch(Intent intent) {
        // Builds the activity through setup for the given intent, then idles so its first
        // Firestore answers arrive.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
        idle();
        return main;
    }

    private MainActivity grantedLaunch() {
        return grantedLaunch(new Intent());
    }

    private MainActivity grantedLaunch(Intent intent) {
        // Granted before create, so the activity finds the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return launch(intent);
    }

    private ActivityController<MainActivity> grantedController() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returned as a controller so tests can run further lifecycle steps or recreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        idle();
        return controller;
    }

    private void idle() {
        // idleFor moves the looper clock on by 500 ms, so delayed tasks run as well, unlike a
        // plain idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void masterOn() {
        // commit writes the flag synchronously, before any launch reads it.
        app.getSharedPreferences("Rewards_Prefs", Context.MODE_PRIVATE).edit().putBoolean("masterOnOff", true).commit();
    }

    private void seedUser(int available, int bonus, int used) {
        // Writes the user's document with counts of available, bonus and used codes.
        seed("collectionUsers/" + EMAIL, "email", EMAIL, "displayName", "Ann", "promoCodesAvailable", available,
                "promoCodesBonus", bonus, "promoCodesUsed", used);
    }

    private static Map<String, Object> feature(String name, int id, boolean sale, String expiry) {
        // Every feature lists p.alpha and deal_one; id gives each one a distinct featureId.
        return map("featureName", name, "featureTitle", name, "featureDescription", name, "featureBanner", "",
                "featurePackages", Arrays.asList("p.alpha"), "featureIsSale", sale, "featureExpiry", expiry,
                "featureDeals", Arrays.asList("deal_one"), "featureId", id);
    }

    private static Map<String, Object> promoCode(String name, int credits, String... codes) {
        // promoCodeQuantity is the number of codes passed, so passing none gives a quantity of 0
        // and an empty list.
        return map("watchfaceName", name, "watchfacePackage", "p." + name, "watchfaceScreenshot", "https://apps.example/" + name + "_shot.png", "watchfaceGif", "",
                "promoCodeExpiry", "20991231", "promoCodeCredits", credits, "promoCodeQuantity", codes.length,
                "promoCodesArray", Arrays.asList(codes));
    }

    private void seed(String path, Object... fieldsAndValues) {
        seed(path, map(fieldsAndValues));
    }

    private void seed(String path, Map<String, Object> data) {
        FirebaseFirestore.getInstance().document(path).set(data);
        idle();
    }

    private void update(String path, Object... fieldsAndValues) {
        FirebaseFirestore.getInstance().document(path).update(map(fieldsAndValues));
        idle();
    }

    /**
     * Reads the pairs two at a time. An odd count throws ArrayIndexOutOfBoundsException on the
     * last name, a key that is not a String throws ClassCastException, and a repeated name keeps
     * its last value.
     */
    private static Map<String, Object> map(Object... fieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            data.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return data;
    }

    private <T> T read(String path, Class<T> type) {
        // The one-slot array lets the listener hand the object back. If the read has not succeeded
        // within the idle, null is returned.
        final Object[] result = new Object[1];
        FirebaseFirestore.getInstance().document(path).get().addOnSuccessListener(snapshot -> result[0] = snapshot.toObject(type));
        idle();
        return type.cast(result[0]);
    }
}
