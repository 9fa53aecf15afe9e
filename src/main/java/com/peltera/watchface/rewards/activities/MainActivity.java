/*
 * Builds the main tabbed screen and serves as the hub its fragments call back into. onCreate
 * reuses any fragments the FragmentManager restored and fills the parallel tab lists that
 * SectionsPagerAdapter reads. It then sets up the donate sheet, starts the two chained Firestore
 * reads for the features tab, asks for storage write permission and routes the launch intent.
 * User-tab callbacks keep the latest CollectionUser in user, and claimPromoCode spends against it
 * by updating both the promo code document and the user's document. Intents with the
 * finishPurchase or displayNewsAlert action arrive at launch or through onNewIntent; they either
 * record a purchase on the user document or show a news dialog.
 */
package com.peltera.watchface.rewards.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.adapters.SelectPromoCodeAdapter;
import com.peltera.watchface.rewards.data.CollectionDeal;
import com.peltera.watchface.rewards.data.CollectionFeature;
import com.peltera.watchface.rewards.data.CollectionPromoCode;
import com.peltera.watchface.rewards.data.CollectionUser;
import com.peltera.watchface.rewards.data.CollectionWatchface;
import com.peltera.watchface.rewards.data.UsedPromoCode;
import com.peltera.watchface.rewards.data.WatchFace;
import com.peltera.watchface.rewards.fragments.DatabaseLoaderFragment;
import com.peltera.watchface.rewards.fragments.FeatureFragment;
import com.peltera.watchface.rewards.fragments.NewsFragment;
import com.peltera.watchface.rewards.fragments.OtherWatchFacesFragment;
import com.peltera.watchface.rewards.fragments.PromoCodeInfoFragment;
import com.peltera.watchface.rewards.fragments.UsedPromoCodesFragment;
import com.peltera.watchface.rewards.fragments.UserFragment;
import com.peltera.watchface.rewards.fragments.UserInfoFragment;
import com.peltera.watchface.rewards.fragments.UserPromoCodesFragment;
import com.peltera.watchface.rewards.fragments.UserWatchfaceFragment;
import com.peltera.watchface.rewards.utils.Constants;
import com.peltera.watchface.rewards.utils.Fab;
import com.peltera.watchface.rewards.utils.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: a tab per section (features, news, profile, more watch faces, and the admin
 * tabs for the admin account), the donate sheet, and the actions other screens send here.
 */
public class MainActivity extends AppCompatActivity implements
        FeatureFragment.OnFeatureFragmentInteractionListener,
        UserFragment.OnUserFragmentInteractionListener,
        UserPromoCodesFragment.OnUserPromoCodesFragmentListener,
        UserWatchfaceFragment.OnUserWatchFaceInteraction {

    private final String TAG = "MainActivity";

    /**
     * Static, so each new instance of this activity replaces both in onCreate.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    /**
     * setupTabs, onUserWatchFaceDownloadComplete and userDocument ask it for the signed-in account
     * each time they run, rather than keeping the account.
     */
    private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    /**
     * Created in onCreate; onUserDataChanged writes the premium package list through it.
     */
    private SecurePreferences securePreferences;

    /**
     * These start as fresh instances, and onCreate swaps in any restored instance of the same
     * class, so calls from this activity reach the fragment the pager actually shows.
     */
    private FeatureFragment featureFragment = new FeatureFragment();
    private NewsFragment newsFragment = new NewsFragment();
    private UserFragment userFragment = new UserFragment();
    private OtherWatchFacesFragment otherWatchFacesFragment = new OtherWatchFacesFragment();

    /**
     * Both lists are filled only by addTab, in the same order, so index i in each describes one
     * tab; SectionsPagerAdapter reads both by position.
     */
    private ArrayList<Fragment> tabFragments = new ArrayList<>();
    private ArrayList<String> tabTitles = new ArrayList<>();

    /**
     * Both stay null until both queries in loadFeatures succeed, and both are assigned together;
     * setupFeatures treats a null feature list as not loaded yet.
     */
    private ArrayList<CollectionFeature> collectionFeatureArrayList;
    private ArrayList<CollectionWatchface> collectionWatchfaceArrayList;

    /**
     * The latest copy of the user's document, kept by onUserDataChanged. Claims are priced
     * against it.
     */
    private CollectionUser user;

    /**
     * Kept as a field so the donate item's click listener can close the sheet before it leaves the
     * screen.
     */
    private MaterialSheetFab<Fab> materialSheetFab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After a restore, the pager shows the tabs the FragmentManager brought back, not the new
        // ones above, so this activity calls those.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof FeatureFragment) {
                featureFragment = (FeatureFragment) restored;
            } else if (restored instanceof NewsFragment) {
                newsFragment = (NewsFragment) restored;
            } else if (restored instanceof UserFragment) {
                userFragment = (UserFragment) restored;
            } else if (restored instanceof OtherWatchFacesFragment) {
                otherWatchFacesFragment = (OtherWatchFacesFragment) restored;
            }
        }

        // Private mode, so only this app reads the file; the editor is taken once and kept beside
        // it.
        sharedPrefs = getSharedPreferences(Constants.SHARED_PREF_NAME, MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        securePreferences = new SecurePreferences(this, "preferences", "SECURE_PREFS_KEY_PLACEHOLDER", true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Runs after the restore loop, so tabFragments holds the same instances the pager brings
        // back, and the pager's tab count is fixed from here on.
        setupTabs();
        setupFab();

        // FeatureFragment.setupFields does nothing until its view exists, so the lists are handed
        // over from whichever comes last: the view or the second query.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle savedInstanceState) {
                // Compared by identity, so only the instance this activity holds, restored or new,
                // triggers the hand-over. The false passed at registration means only fragments
                // directly in this manager are reported, not their children.
                if (f == featureFragment) {
                    setupFeatures();
                }
            }
        }, false);
        // Runs on every onCreate, including after a restore, so the features tab always gets
        // freshly read lists.
        loadFeatures();

        // Asked on every creation while the permission is missing; the answer comes back in
        // onRequestPermissionsResult under Constants.PERM_REQUEST_WRITE.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.PERM_REQUEST_WRITE);
        }

        // A recreated screen has handled its intent already.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent rather than the one that first
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Tab positions follow the order of the addTab calls: features, news, profile and more watch
     * faces at 0 to 3. The four admin tabs follow at 4 to 7 only when the signed-in email equals
     * the admin address.
     */
    private void setupTabs() {
        addTab(featureFragment, R.string.tab_features);
        addTab(newsFragment, R.string.tab_news);
        addTab(userFragment, R.string.tab_profile);
        addTab(otherWatchFacesFragment, R.string.tab_more_watchfaces);

        // The same account BootReceiver treats as admin also gets the admin tabs.
        if (firebaseAuth.getCurrentUser() != null
                && "admin@appmaker.example".equals(firebaseAuth.getCurrentUser().getEmail())) {
            // The admin fragments are created here and held by no field, so nothing in this
            // activity calls into them.
            addTab(new UserInfoFragment(), R.string.tab_users);
            addTab(new PromoCodeInfoFragment(), R.string.tab_promo_stock);
            addTab(new UsedPromoCodesFragment(), R.string.tab_used_codes);
            addTab(new DatabaseLoaderFragment(), R.string.tab_data_loader);
        }

        ViewPager viewPager = findViewById(R.id.container);
        // The adapter reads tabFragments when the pager asks for the count, so every addTab must
        // come before this line.
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        // Every tab stays alive, so the fragments this activity calls keep their views.
        viewPager.setOffscreenPageLimit(tabFragments.size());

        SmartTabLayout viewPagerTab = findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(viewPager);
    }

    /**
     * Appends to both lists in one step, so they keep the same length and order; the title string
     * is resolved at this point.
     */
    private void addTab(Fragment fragment, int titleId) {
        tabFragments.add(fragment);
        tabTitles.add(getString(titleId));
    }

    /**
     * The donate screen is reached only through this sheet.
     */
    private void setupFab() {
        Fab fab = findViewById(R.id.fab);
        View sheetView = findViewById(R.id.fab_sheet);
        View overlay = findViewById(R.id.overlay);
        materialSheetFab = new MaterialSheetFab<>(fab, sheetView, overlay,
                ContextCompat.getColor(this, android.R.color.white),
                ContextCompat.getColor(this, R.color.colorAccent));

        findViewById(R.id.fab_sheet_item_donate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding first leaves the sheet closed when the user comes back from
                // DonateActivity.
                materialSheetFab.hideSheet();
                startActivity(new Intent(MainActivity.this, DonateActivity.class));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because the request asks for one permission; a denial
        // or an empty result, such as from a dismissed dialog, leaves the fragments uncalled.
        if (requestCode == Constants.PERM_REQUEST_WRITE
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // These three fields hold the instances the pager shows, because onCreate replaced
            // them with any restored fragments.
            newsFragment.onWritePermissionGranted();
            otherWatchFacesFragment.onWritePermissionGranted();
            userFragment.onWritePermissionGranted();
        }
    }

    /**
     * Reads the features, then the watch faces, and hands both to the features tab. The listeners
     * are not tied to this activity, so a stop while the queries run does not drop them.
     */
    private void loadFeatures() {
        // The watch face read starts only after the features read succeeds. A failure of either
        // read is only logged, which leaves both lists null and the features tab without data.
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection(Constants.COLLECTION_FEATURES).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (!task.isSuccessful()) {
                    Log.d(TAG, "loadFeatures: Failed: " + task.getException());
                    return;
                }
                final ArrayList<CollectionFeature> features = new ArrayList<>();
                for (DocumentSnapshot doc : task.getResult().getDocuments()) {
                    // toObject maps each document onto CollectionFeature by its field names.
                    features.add(doc.toObject(CollectionFeature.class));
                }
                db.collection(Constants.COLLECTION_WATCHFACE).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (!task.isSuccessful()) {
                            Log.d(TAG, "loadWatchfaces: Failed: " + task.getException());
                            return;
                        }
                        ArrayList<CollectionWatchface> watchfaces = new ArrayList<>();
                        for (DocumentSnapshot doc : task.getResult().getDocuments()) {
                            watchfaces.add(doc.toObject(CollectionWatchface.class));
                        }
                        // Assigned only here, and together, so the null check on the features list
                        // in setupFeatures also covers the watch face list.
                        collectionFeatureArrayList = features;
                        collectionWatchfaceArrayList = watchfaces;
                        setupFeatures();
                    }
                });
            }
        });
    }

    private void setupFeatures() {
        // The lists come from the queries and the view from the lifecycle callback, and whichever
        // arrives second passes this check and calls setupFields. A recreated fragment view gets
        // the same lists again.
        if (collectionFeatureArrayList != null && featureFragment.getView() != null) {
            featureFragment.setupFields(collectionFeatureArrayList, collectionWatchfaceArrayList);
        }
    }

    @Override
    public void onFeatureSelected(CollectionFeature collectionFeature, ArrayList<CollectionWatchface> collectionWatchfaceArrayList) {
        // Both values travel as intent extras, so CollectionFeature and the watch face list's
        // elements must be serializable for the intent to carry them.
        Intent intent = new Intent(this, DealActivity.class);
        intent.putExtra("collectionFeature", collectionFeature);
        intent.putExtra("collectionWatchfaceArrayList", collectionWatchfaceArrayList);
        startActivity(intent);
    }

    /**
     * Keeps the user and writes the premium packages where UserWatchFaceAdapter reads them.
     */
    @Override
    public void onUserDataChanged(CollectionUser collectionUser) {
        // user stays null until the first call here, and claimPromoCode refuses every claim until
        // then.
        user = collectionUser;
        List<String> premium = collectionUser.getPremiumWatchfaceList();
        // Stored as one comma-joined string, e.g. the list [a.b, c.d] becomes "a.b,c.d"; a null
        // list is stored as an empty string.
        securePreferences.put("PremiumWatchFaceList", premium == null ? "" : String.join(",", premium));
    }

    /**
     * Records how many of the user's watch faces are installed, which the admin users tab shows.
     */
    @Override
    public void onUserWatchFaceDownloadComplete(ArrayList<WatchFace> remoteUserWatchFaceArrayList) {
        // userDocument builds its path from the signed-in email, so without an account nothing is
        // written.
        if (firebaseAuth.getCurrentUser() == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        // Only the count is stored, not the list; for example, three downloaded faces write 3.
        data.put(Constants.FIELD_INSTALLED_WATCHFACES, remoteUserWatchFaceArrayList.size());
        // update changes only the given field, and its result is not checked here.
        userDocument().update(data);
    }

    /**
     * Lists the promo code documents that still hold codes; a pick costs what the list shows.
     */
    @Override
    public void onClaimPromoCode() {
        // The listener is bound to this activity, so it is removed if the activity stops before
        // the read completes, and no dialog then appears.
        FirebaseFirestore.getInstance().collection(Constants.COLLECTION_PROMO_CODE).get().addOnCompleteListener(this, new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (!task.isSuccessful()) {
                    Toast.makeText(MainActivity.this, R.string.problem_connecting_google, Toast.LENGTH_SHORT).show();
                    return;
                }
                final ArrayList<CollectionPromoCode> promoCodes = new ArrayList<>();
                final ArrayList<String> promoCodeIds = new ArrayList<>();
                for (DocumentSnapshot doc : task.getResult().getDocuments()) {
                    CollectionPromoCode promoCode = doc.toObject(CollectionPromoCode.class);
                    // Documents with no codes left are skipped, so promoCodes and promoCodeIds
                    // hold only claimable entries and stay index-aligned for the click handler.
                    if (promoCode.getPromoCodesArray() != null && promoCode.getPromoCodesArray().size() > 0) {
                        promoCodes.add(promoCode);
                        promoCodeIds.add(doc.getId());
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.claim_promo_code);
                builder.setAdapter(new SelectPromoCodeAdapter(MainActivity.this, promoCodes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row's position in the adapter, and so the same index in
                        // both lists.
                        claimPromoCode(promoCodes.get(which), promoCodeIds.get(which));
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        });
    }

    private void claimPromoCode(CollectionPromoCode promoCode, String promoCodeId) {
        // The same price SelectPromoCodeAdapter shows.
        int cost = promoCode.getPromoCodeCredits() > 1 ? 2 : 1;
        // The balance is available plus bonus minus used; e.g. 2 + 1 - 2 = 1 affords a one-credit
        // code but not a two-credit one.
        if (user == null || user.getPromoCodesAvailable() + user.getPromoCodesBonus() - user.getPromoCodesUsed() < cost) {
            Toast.makeText(this, R.string.not_enough_promo_codes, Toast.LENGTH_SHORT).show();
            return;
        }

        // The copy leaves the fetched object as it was; the first code is handed out and the rest
        // are written back as the document's new array.
        ArrayList<String> codes = new ArrayList<>(promoCode.getPromoCodesArray());
        String code = codes.remove(0);
        Map<String, Object> promoData = new HashMap<>();
        promoData.put(Constants.FIELD_PROMO_CODE_ARRAY, codes);
        // The stock write and the user write below are two separate updates, each to its own
        // document.
        FirebaseFirestore.getInstance().document(Constants.COLLECTION_PROMO_CODE + "/" + promoCodeId).update(promoData);

        // Works on a copy, so the user field itself is not changed here.
        ArrayList<String> promoCodeList = new ArrayList<>(user.getPromoCodeList());
        // "_" joins the entry's fields, so the picture addresses carry theirs as "%5F", which
        // addresses the same picture.
        promoCodeList.add(new UsedPromoCode(promoCode.getWatchfacePackage(), promoCode.getWatchfaceName(), code,
                String.valueOf(promoCode.getWatchfaceScreenshot()).replace("_", "%5F"),
                String.valueOf(promoCode.getWatchfaceGif()).replace("_", "%5F"), promoCode.getPromoCodeExpiry(),
                Constants.EARNED_PROMO_CODE_SKU, System.currentTimeMillis()).toString());
        // promoCodesUsed grows by cost, e.g. from 2 to 4 for a two-credit code, which lowers the
        // balance checked above.
        Map<String, Object> userData = new HashMap<>();
        userData.put(Constants.FIELD_PROMO_CODE_LIST, promoCodeList);
        userData.put(Constants.FIELD_PROMO_CODES_USED, user.getPromoCodesUsed() + cost);
        userDocument().update(userData);

        // This runs right after both updates are sent, without waiting for either to finish.
        userFragment.setPromoTabCurrent();
    }

    private void handleIntent(Intent intent) {
        // Any other action, including a plain launch, matches neither branch and does nothing.
        if ("finishPurchase".equals(intent.getAction())) {
            finishPurchase((CollectionDeal) intent.getSerializableExtra("collectionDealPurchase"),
                    intent.getStringExtra("purchaseInfo"));
        } else if ("displayNewsAlert".equals(intent.getAction())) {
            displayNewsAlert(intent);
        }
    }

    /**
     * Records a purchase from DealActivity on the user's document: the "sku,orderId" string and
     * the deal's packages, without repeats.
     */
    private void finishPurchase(final CollectionDeal collectionDeal, final String purchaseInfo) {
        // The document is read afresh rather than taken from user, which is still null when this
        // intent is the one that just started the activity.
        userDocument().get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // A failed read or a missing document is only logged, and the purchase is then not
                // recorded here.
                if (!task.isSuccessful() || !task.getResult().exists()) {
                    Log.d(TAG, "finishPurchase: no user document: " + task.getException());
                    return;
                }
                CollectionUser purchaser = task.getResult().toObject(CollectionUser.class);
                ArrayList<String> purchasedSkus = purchaser.getPurchasedSkus();
                // The new "sku,orderId" entry goes after any earlier purchases.
                purchasedSkus.add(purchaseInfo);
                ArrayList<String> premiumList = purchaser.getPremiumWatchfaceList() == null
                        ? new ArrayList<String>() : purchaser.getPremiumWatchfaceList();
                // The contains check keeps repeats out; for example, [a] plus a deal of [a, b]
                // gives [a, b].
                for (String stringPackage : collectionDeal.getDealPackages()) {
                    if (!premiumList.contains(stringPackage)) {
                        premiumList.add(stringPackage);
                    }
                }
                Map<String, Object> userData = new HashMap<>();
                userData.put(Constants.FIELD_PURCHASED_SKUS, purchasedSkus);
                userData.put(Constants.FIELD_PREMIUM_WATCHFACE_LIST, premiumList);
                // The count is taken from the merged list, so the list and its count are written
                // consistent with each other.
                userData.put(Constants.FIELD_PREMIUM_WATCHFACE_COUNT, premiumList.size());
                userDocument().update(userData);
            }
        });
    }

    /**
     * The title, body, button text and link all come from the intent's extras; the link opens in
     * whatever app handles ACTION_VIEW for that URI.
     */
    private void displayNewsAlert(final Intent intent) {
        new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra("title"))
                .setMessage(intent.getStringExtra("body"))
                .setPositiveButton(intent.getStringExtra("linkDescription"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The link extra is read at click time from the intent captured when the
                        // dialog was built.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("link"))));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Users are keyed by email, so the path is the users collection, a slash, then the signed-in
     * email. An account must be signed in before this is called.
     */
    private DocumentReference userDocument() {
        return FirebaseFirestore.getInstance().document(Constants.COLLECTION_USERS + "/" + firebaseAuth.getCurrentUser().getEmail());
    }

    /**
     * This inner class reads the activity's lists directly. FragmentPagerAdapter calls getItem
     * only for positions with no fragment already in the FragmentManager, so after a restore the
     * pager keeps its restored fragments.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return tabFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public int getCount() {
            return tabFragments.size();
        }
    }
}
