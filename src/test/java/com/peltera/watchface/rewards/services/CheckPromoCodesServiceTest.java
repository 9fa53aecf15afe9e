/*
 * Seeds the Firestore promo-code document and user documents, runs CheckPromoCodesService from
 * create until it stops itself while the admin is signed in, and reads the notifications it
 * posted. Notice 104 carries the stock text, chosen from the code count and the expiry date;
 * notice 105 concerns a user marked invalid. runCheck cancels all notifications first, so each
 * call sees only what that run posted, while the seeded documents persist between calls within a
 * test.
 */
package com.peltera.watchface.rewards.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.EmptyFirestore;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The admin's promo stock check posts its notices, then stops.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckPromoCodesServiceTest {

    private NotificationManager notificationManager;
    /**
     * Shadow view of the same manager, used to read posted notifications by id.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        EmptyFirestore.reset();
        // Every run here happens under the admin sign-in.
        FirebaseAuth.getInstance().signInWithEmail("admin@appmaker.example");
        notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        notifications = shadowOf(notificationManager);
        // A valid user exists in every test, alongside any invalid one a test adds.
        seedUser("good@example.com", false);
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Today plus the given days as yyyyMMdd in Locale.US; Calendar.add rolls month and year over,
     * so 60 days from late in a year gives a date in the next year.
     */
    private static String daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime());
    }

    private static void seedPromoCodes(int count, String expiry) {
        Map<String, Object> document = new HashMap<>();
        // The count copies of one code string; only the count matters to these checks.
        document.put("promoCodesArray", new ArrayList<>(Collections.nCopies(count, "CODE")));
        document.put("promoCodeExpiry", expiry);
        // set replaces the whole document, so each reseed in a test overwrites the previous count
        // and expiry.
        FirebaseFirestore.getInstance().document("collectionPromoCodes/face").set(document);
    }

    private static void seedUser(String email, boolean invalid) {
        Map<String, Object> document = new HashMap<>();
        document.put("email", email);
        document.put("invalidUser", invalid);
        // The document id is the email itself.
        FirebaseFirestore.getInstance().document("collectionUsers/" + email).set(document);
    }

    /** Runs the service to its end and gives the text of notice 104, or null when none came. */
    private String runCheck() {
        notificationManager.cancelAll();
        // Only onCreate is driven; the check has to finish and stop the service from there.
        CheckPromoCodesService service = Robolectric.buildService(CheckPromoCodesService.class).create().get();
        // Runs the work the service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails if the service did not stop itself after the check.
        assertTrue(shadowOf(service).isStoppedBySelf());
        Notification notice = notifications.getNotification(104);
        // Null when notice 104 was not posted in this run.
        return notice == null ? null : notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void stockNoticeSaysLowExpiringOrBoth() {
        // 15 codes expiring in 60 days give no notice; 14 codes give low, 10 days give expiring,
        // and both together give the combined text. The low boundary therefore lies between 14 and
        // 15 codes.
        seedPromoCodes(15, daysFromNow(60));
        assertNull(runCheck());
        seedPromoCodes(14, daysFromNow(60));
        assertEquals("Running low on Promo Codes!", runCheck());
        seedPromoCodes(15, daysFromNow(10));
        assertEquals("Promo Codes expiring soon!", runCheck());
        seedPromoCodes(14, daysFromNow(10));
        assertEquals("Running Low && Expiring Soon!", runCheck());
    }

    @Test
    public void invalidUserIsNoticedOnlyTheFirstTime() {
        seedPromoCodes(15, daysFromNow(60));
        seedUser("bad@example.com", true);

        runCheck();
        assertNotNull(notifications.getNotification(105));
        runCheck();
        // runCheck cancelled the first notice, so absence here means the second run did not post
        // 105; the service keeps a record between runs of users it has already reported.
        assertNull(notifications.getNotification(105));
    }
}
