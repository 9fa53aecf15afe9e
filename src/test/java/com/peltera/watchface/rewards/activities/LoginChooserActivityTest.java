/*
 * Signs in through the sign-in screen that LoginChooserActivity starts for a result, then hands
 * that screen's result back by hand. It then checks the user's Firestore document, the saved email
 * and which activity starts next. Each test begins with an empty Firestore and nobody signed in,
 * and signs out at the end, because both live in shared instances.
 */
package com.peltera.watchface.rewards.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EmptyFirestore;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.android.gms.tasks.Task;
import com.peltera.watchface.rewards.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in through the (stand-in) sign-in screen creates the user's document when it is
 * missing and opens MainActivity; a cancelled sign-in shows the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginChooserActivityTest {

    private static final String EMAIL = "ann@example.com";

    @Before
    public void startClean() throws Exception {
        EmptyFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * A first sign-in writes a new document: the uid, a display name taken from the part of the
     * address before the @, the address, three counters at 0 and a registration time above 0.
     */
    @Test
    public void signInCreatesUserDocumentAndOpensMain() {
        LoginChooserActivity login = Robolectric.buildActivity(LoginChooserActivity.class).setup().get();
        signInThroughScreen(login);

        Map<?, ?> user = readUser();
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), user.get("userId"));
        assertEquals("ann", user.get("displayName"));
        assertEquals(EMAIL, user.get("email"));
        // Counters are read as Number because Firestore hands integers back as Long, not Integer.
        assertEquals(0, ((Number) user.get("premiumWatchfaceCount")).intValue());
        assertEquals(0, ((Number) user.get("promoCodesAvailable")).intValue());
        assertEquals(0, ((Number) user.get("promoCodesUsed")).intValue());
        assertTrue(((Number) user.get("registrationDate")).longValue() > 0);
        assertEquals(EMAIL, login.getSharedPreferences("Rewards_Prefs", Context.MODE_PRIVATE).getString("email", null));
        assertStarted(login, MainActivity.class);
    }

    @Test
    public void existingUserDocumentIsLeftAsItIs() {
        Map<String, Object> existing = new HashMap<>();
        existing.put("email", EMAIL);
        existing.put("promoCodesAvailable", 3);
        // A document already at the user's path keeps its two fields; nothing is merged into it.
        FirebaseFirestore.getInstance().document("collectionUsers/" + EMAIL).set(existing);

        LoginChooserActivity login = Robolectric.buildActivity(LoginChooserActivity.class).setup().get();
        signInThroughScreen(login);

        Map<?, ?> user = readUser();
        assertEquals(2, user.size());
        assertEquals(3, ((Number) user.get("promoCodesAvailable")).intValue());
        assertStarted(login, MainActivity.class);
    }

    @Test
    public void signedInUserSkipsSignInScreen() {
        // The user is signed in before the activity is created.
        FirebaseAuth.getInstance().signInWithEmail(EMAIL);

        LoginChooserActivity login = Robolectric.buildActivity(LoginChooserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The first activity it starts is MainActivity, not the sign-in screen.
        assertStarted(login, MainActivity.class);
    }

    @Test
    public void cancelledSignInToastsSignsOutAndShowsSignInAgain() {
        LoginChooserActivity login = Robolectric.buildActivity(LoginChooserActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        // Leaving with back finishes the sign-in screen without a user.
        screen.onBackPressed();
        // Whoever is signed in when a sign-in fails is signed out.
        FirebaseAuth.getInstance().signInWithEmail(EMAIL);
        handBack(login, request, screen);

        assertEquals(login.getString(R.string.problem_connecting_google), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(login.isFinishing());
        // The activity finishes and starts itself again, which brings a fresh sign-in screen.
        assertStarted(login, LoginChooserActivity.class);
        // No document is written for a failed sign-in.
        assertFalse(readUserSnapshot().exists());
    }

    /** Types the email into the sign-in screen that LoginChooserActivity started and signs in. */
    private static void signInThroughScreen(LoginChooserActivity login) {
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        // The first activity started for a result must be the sign-in screen, which is built here
        // from that same intent.
        assertEquals(SignInActivity.class.getName(), request.intent.getComponent().getClassName());
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        ((EditText) screen.findViewById(android.R.id.edit)).setText(EMAIL);
        // Confirms the typed address, which finishes the screen with its result.
        screen.findViewById(android.R.id.button1).performClick();
        handBack(login, request, screen);
    }

    /** Hands the finished sign-in screen's result to LoginChooserActivity, as the system does. */
    private static void handBack(LoginChooserActivity login, ShadowActivity.IntentForResult request, SignInActivity screen) {
        // A result is only handed back from a screen that has finished.
        assertTrue(screen.isFinishing());
        // Passing the original request intent lets the shadow match the pending request. Idling
        // then runs the Firestore work that the result sets off.
        shadowOf(login).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DocumentSnapshot readUserSnapshot() {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().document("collectionUsers/" + EMAIL).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Checked first, so a read still pending fails here with a clear message.
        assertTrue(read.isComplete());
        return read.getResult();
    }

    /** The document's raw fields, so a counter stored as 0 is told apart from a missing one. */
    private static Map<?, ?> readUser() {
        DocumentSnapshot snapshot = readUserSnapshot();
        assertTrue(snapshot.exists());
        return snapshot.toObject(Map.class);
    }

    private static void assertStarted(LoginChooserActivity login, Class<?> activity) {
        // Takes the next started activity off the queue, so each call checks the one after the
        // last one checked.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(activity.getName(), next.getComponent().getClassName());
    }
}
