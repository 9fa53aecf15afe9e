package com.peltera.watchface.rewards.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EmptyFirestore;
import com.google.firebase.firestore.FirebaseFirestore;
import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.activities.MainActivity;
import com.peltera.watchface.rewards.data.CollectionDeal;
import com.peltera.watchface.rewards.data.CollectionFeature;
import com.peltera.watchface.rewards.data.CollectionPromoCode;
import com.peltera.watchface.rewards.data.CollectionWatchface;
import com.peltera.watchface.rewards.stubs.webhost.WebHosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The admin account's four tabs (4-7) of the main screen, with data seeded in the
 * Firestore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminTabsTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        EmptyFirestore.reset();
        WebHosts.clear();
        // Signing in as this account before the activity is built is what the tests rely on for
        // the eight-page pager that tab() checks.
        FirebaseAuth.getInstance().signInWithEmail("admin@appmaker.example");
        // max (available + bonus) 5, 4, 6; purchased 2, 1, 0; premium 1, 3, 0; used 4, 1, 2.
        seedUser("a@x.example", "Ann", 3, 2, 1, 4, 300, Arrays.asList("s1,o1", "s2,o2"),
                code("alpha", "Alpha", "A1", 1000));
        // Bob's two codes are dated 3000 and 2000 and Cal's undated entry falls back to his
        // registration 2500, so the used-codes tab puts Cal's entry between Bob's two.
        seedUser("b@x.example", "Bob", 4, 0, 3, 1, 100, Arrays.asList("s3,o3"),
                code("bravo", "Bravo", "B1", 3000), code("charlie", "Charlie", "C1", 2000));
        // An entry from before dates were stored (7 fields) takes its user's registration date.
        seedUser("c@x.example", "Cal", 1, 5, 0, 2, 2500, new ArrayList<String>(),
                "com.peltera.watchface.delta_Delta_D1____earnedPromoCode");
        // Quantity minus codes left gives the used figures: Alpha 10-3=7, Bravo 5-4=1, Charlie
        // 8-2=6, 14 in all.
        seedPromo("Alpha", 10, 3, "20300101");
        seedPromo("Bravo", 5, 4, "20250101");
        seedPromo("Charlie", 8, 2, "20270101");
        // Seeding comes first so the activity's first queries see the data; idle() then runs the
        // answers posted to the main looper.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Signing out keeps the admin session from carrying into the next test's setUp.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void usersTabListsUsersWithTopFigures() {
        View tab = tab(4, UserInfoFragment.class);
        // The expected figures fit the seed: 3 users, the largest max 6 (Cal's 1+5), purchased
        // SKUs summed 2+1+0=3, the largest premium count 3 and the largest used count 4.
        assertEquals("3", text(tab, R.id.usersNumber_textView));
        assertEquals("6", text(tab, R.id.maxNumber_textView));
        assertEquals("3", text(tab, R.id.purchasedNumber_textView));
        assertEquals("3", text(tab, R.id.premiumNumber_textView));
        assertEquals("4", text(tab, R.id.usedNumber_textView));
        // The list's own order is not asserted here, so the emails are compared after sorting.
        assertEquals(Arrays.asList("a@x.example", "b@x.example", "c@x.example"),
                sorted(rows(tab, R.id.userInfo_listView, R.id.userEmail_textView)));
    }

    @Test
    public void usersTabRemovedBeforeItsQueryAnswersLetsTheAnswerGo() {
        // There are no assertions: the test passes as long as draining the looper after the
        // removal throws nothing.
        UserInfoFragment fragment = new UserInfoFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // The answer comes on the main looper, to a fragment that has no context any more.
        idle();
    }

    @Test
    public void usersTabSortsByMaxThenByUsedLargestFirst() {
        View tab = tab(4, UserInfoFragment.class);
        // Position 2 orders by max, largest first: Cal 6, Ann 5, Bob 4.
        pick(tab, 2);
        assertEquals(Arrays.asList("c@x.example", "a@x.example", "b@x.example"),
                rows(tab, R.id.userInfo_listView, R.id.userEmail_textView));
        // Position 7 orders by used, largest first: Ann 4, Cal 2, Bob 1.
        pick(tab, 7);
        assertEquals(Arrays.asList("a@x.example", "c@x.example", "b@x.example"),
                rows(tab, R.id.userInfo_listView, R.id.userEmail_textView));
    }

    @Test
    public void promoStockTabTotalsUsedAndSortsByUsed() {
        View tab = tab(5, PromoCodeInfoFragment.class);
        // Total used is 7+1+6=14; picking position 2 re-sorts by used, so Charlie (6) moves ahead
        // of Bravo (1).
        assertEquals("14", text(tab, R.id.usedNumber_textView));
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"),
                rows(tab, R.id.promoCodeInfo_listView, R.id.watchfaceName_textView));
        pick(tab, 2);
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"),
                rows(tab, R.id.promoCodeInfo_listView, R.id.watchfaceName_textView));
    }

    @Test
    public void usedCodesTabListsEveryUsersCodesNewestFirst() {
        View tab = tab(6, UsedPromoCodesFragment.class);
        assertEquals("4", text(tab, R.id.usedNumber_textView));
        // One row for every entry in every user's code list, newest first by date: Bravo 3000,
        // Delta 2500, Charlie 2000, Alpha 1000; the count 4 is the number of entries.
        assertEquals(Arrays.asList("Bravo", "Delta", "Charlie", "Alpha"),
                rows(tab, R.id.promoCodeInfo_listView, R.id.watchfaceName_textView));
        assertEquals(Arrays.asList("b@x.example", "c@x.example", "b@x.example", "a@x.example"),
                rows(tab, R.id.promoCodeInfo_listView, R.id.userEmail_textView));
    }

    @Test
    public void loaderSwitchEnablesButtonsThatLoadTheFourCsvFiles() throws Exception {
        View tab = tab(7, DatabaseLoaderFragment.class);
        int[] buttons = {R.id.loadWatchFaces_button, R.id.loadPromoCodes_button,
                R.id.loadFeatures_button, R.id.loadDeals_button};
        for (int id : buttons) {
            // All four load buttons start disabled, and one click on the switch enables them all.
            assertFalse(tab.findViewById(id).isEnabled());
        }
        tab.findViewById(R.id.enable_switch).performClick();
        for (int id : buttons) {
            assertTrue(tab.findViewById(id).isEnabled());
        }

        // The files are written under this external-storage folder before any button is clicked,
        // so each load finds its file.
        File root = new File(Environment.getExternalStorageDirectory(), "PelteRa/Rewards");
        write(new File(root, "WatchFaces.csv"),
                "Echo,https://apps.example/echo.png,market://details?id=com.peltera.watchface.echo,true,https://apps.example/echo.gif\n"
                        + "Fox,https://apps.example/fox.png,market://details?id=com.peltera.watchface.fox,true,\n");
        // The file name carries the package and expiry; the asserts below expect a document named
        // after the watch face, Echo, with expiry 20301231 and the three codes.
        write(new File(root, "PromoCodes/codes_com.peltera.watchface.echo_20301231.csv"), "E1\nE2\nE3\n");
        // One feature, one value per line; the asserts below check that the comma-joined lines
        // become the package and deal lists, the true line the sale flag and the last line the id
        // 7.
        write(new File(root, "Features.csv"), "summer\nSummer Sale\nHalf price\nhttps://apps.example/banner.png\n"
                + "com.peltera.watchface.echo,com.peltera.watchface.fox\ntrue\n20301231\ndeal_one,deal_two\n7\n");
        write(new File(root, "Deals.csv"), "deal_one,One face,Pick one,1,false\ndeal_all,All faces,Both,2,true\n");
        for (int id : buttons) {
            ((Button) tab.findViewById(id)).performClick();
        }
        // The condition holds only once all four loads have written: 2 watch faces, the 3 seeded
        // promo documents plus Echo making 4, 1 feature and 2 deals.
        WebHosts.idleUntil(() -> count("collectionWatchfaces") == 2 && count("collectionPromoCodes") == 4
                && count("collectionFeatures") == 1 && count("collectionDeals") == 2);

        CollectionWatchface echo = doc("collectionWatchfaces/Echo").toObject(CollectionWatchface.class);
        assertEquals("com.peltera.watchface.echo", echo.getWatchfacePackage());
        assertEquals("https://apps.example/echo.gif", echo.getWatchfaceGif());
        CollectionPromoCode codes = doc("collectionPromoCodes/Echo").toObject(CollectionPromoCode.class);
        assertEquals(Arrays.asList("E1", "E2", "E3"), codes.getPromoCodesArray());
        assertEquals(3, codes.getPromoCodeQuantity());
        assertEquals("20301231", codes.getPromoCodeExpiry());
        CollectionFeature feature = doc("collectionFeatures/summer").toObject(CollectionFeature.class);
        assertEquals(Arrays.asList("com.peltera.watchface.echo", "com.peltera.watchface.fox"), feature.getFeaturePackages());
        assertEquals(Arrays.asList("deal_one", "deal_two"), feature.getFeatureDeals());
        assertTrue(feature.isFeatureIsSale());
        assertEquals(7, feature.getFeatureId());
        CollectionDeal deal = doc("collectionDeals/deal_all").toObject(CollectionDeal.class);
        assertEquals(2, deal.getDealQty());
        assertTrue(deal.isDealIsEntireGroup());
    }

    /** The tab's fragment, checked to sit at its position of the pager, and its view. */
    private View tab(int position, Class<? extends Fragment> type) {
        ViewPager pager = activity.findViewById(R.id.container);
        // The admin account is expected to get eight pages, and positions 4 to 7 are the admin
        // tabs tested here.
        assertEquals(8, pager.getAdapter().getCount());
        Fragment fragment = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        assertTrue(type.isInstance(fragment));
        // requireView throws if the fragment has no view, so getItem has to return the instance
        // the pager has attached.
        return fragment.requireView();
    }

    private static void pick(View tab, int position) {
        ((Spinner) tab.findViewById(R.id.sort_spinner)).setSelection(position);
        idle();
    }

    /** The text each row of the list shows in one of its views, in list order. */
    private static List<String> rows(View tab, int listId, int textId) {
        ListView list = tab.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing no recycled view makes the adapter build a fresh row for each position, so
            // no measure or layout is needed to read its text.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static List<String> sorted(List<String> texts) {
        List<String> copy = new ArrayList<>(texts);
        // A null comparator sorts the copy in natural String order.
        copy.sort(null);
        return copy;
    }

    private static String text(View tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private static String code(String face, String name, String promoCode, long date) {
        // Builds eight underscore-separated fields, two of them empty, with a fixed expiry and the
        // date last; code("alpha", "Alpha", "A1", 1000) ends in 20301231_earnedPromoCode_1000.
        // Cal's literal in setUp lacks that last field, giving seven.
        return "com.peltera.watchface." + face + "_" + name + "_" + promoCode + "___20301231_earnedPromoCode_" + date;
    }

    private static void seedUser(String email, String name, int available, int bonus, int premium, int used,
                                 long registered, List<String> skus, String... codes) {
        Map<String, Object> user = new HashMap<>();
        user.put("email", email);
        user.put("displayName", name);
        user.put("promoCodesAvailable", available);
        user.put("promoCodesBonus", bonus);
        user.put("premiumWatchfaceCount", premium);
        user.put("promoCodesUsed", used);
        user.put("registrationDate", registered);
        user.put("purchasedSkus", skus);
        user.put("promoCodeList", Arrays.asList(codes));
        // Each user document is keyed by its email under collectionUsers.
        FirebaseFirestore.getInstance().document("collectionUsers/" + email).set(user);
    }

    private static void seedPromo(String name, int quantity, int left, String expiry) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < left; i++) {
            // Codes are the name plus an index, such as Alpha0 to Alpha2 for three left; only how
            // many there are matters to the tests.
            codes.add(name + i);
        }
        Map<String, Object> promo = new HashMap<>();
        promo.put("watchfaceName", name);
        promo.put("promoCodesArray", codes);
        promo.put("promoCodeQuantity", quantity);
        promo.put("promoCodeCredits", 1);
        promo.put("promoCodeExpiry", expiry);
        FirebaseFirestore.getInstance().document("collectionPromoCodes/" + name).set(promo);
    }

    private static int count(String collection) {
        return FirebaseFirestore.getInstance().collection(collection).get().getResult().getDocuments().size();
    }

    private static DocumentSnapshot doc(String path) {
        return FirebaseFirestore.getInstance().document(path).get().getResult();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted work such as query answers is done
        // before views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
