/*
 * Opens the donate screen with different store set-ups and taps its five amount buttons. It checks
 * which SKU each tap asks the billing store for and which toast follows: thanks when paid, the
 * connection-problem toast when unpaid, and none when no store is set up.
 */
package com.peltera.watchface.rewards.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.billing.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each of the five amounts is a billing purchase of its own SKU.
 */
@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {

    /**
     * BUTTONS and SKUS match by index: the i-th button must buy the i-th SKU.
     */
    private static final int[] BUTTONS = {R.id.donate99_button, R.id.donate3_button, R.id.donate6_button,
            R.id.donate10_button, R.id.donate20_button};
    private static final List<String> SKUS = Arrays.asList("donate_99", "donate_3", "donate_6", "donate_10", "donate_20");

    @Test
    public void eachButtonBuysItsOwnSkuAndThanksWhenPaid() throws Exception {
        // No prices are needed, so the map is empty; installPaid lets pay complete each purchase.
        Store store = Store.installPaid(Collections.<String, String>emptyMap());
        DonateActivity activity = Robolectric.buildActivity(DonateActivity.class).setup().get();
        for (int i = 0; i < BUTTONS.length; i++) {
            // Clearing the toasts makes the latest one belong to this tap.
            ShadowToast.reset();
            activity.findViewById(BUTTONS[i]).performClick();
            idle();
            // buyRequests grows by one per tap, so entry i is this button's SKU.
            assertEquals(SKUS.get(i), store.buyRequests.get(i));
            store.pay(activity, "GPA." + i);
            assertEquals(activity.getString(R.string.thank_you_donation), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void eachButtonEndsInTheProblemToastWhenUnpaid() {
        Store store = Store.install(Collections.<String, String>emptyMap());
        DonateActivity activity = Robolectric.buildActivity(DonateActivity.class).setup().get();
        for (int button : BUTTONS) {
            ShadowToast.reset();
            activity.findViewById(button).performClick();
            idle();
            assertEquals(activity.getString(R.string.problem_connecting_google), ShadowToast.getTextOfLatestToast());
        }
        // All five requests went out, in button order, even though none was paid.
        assertEquals(SKUS, store.buyRequests);
    }

    /** With no store to bind, setup fails and no purchase starts (the failure is only logged). */
    @Test
    public void withoutAStoreNothingIsBought() {
        DonateActivity activity = Robolectric.buildActivity(DonateActivity.class).setup().get();
        activity.findViewById(R.id.donate3_button).performClick();
        idle();
        // No purchase IntentSender was started, and not even the problem toast appears.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
