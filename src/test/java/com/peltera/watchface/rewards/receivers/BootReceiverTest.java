/*
 * Calls BootReceiver.onReceive directly with a boot-completed intent, then reads back through
 * Robolectric's alarm manager shadow the class name of the service each scheduled alarm would
 * start. Sign-in state is the only input varied: signed out, an ordinary account, or the admin
 * account. The After method signs out, so one test's user does not carry into the next.
 */
package com.peltera.watchface.rewards.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.peltera.watchface.rewards.services.CheckPromoCodesService;
import com.peltera.watchface.rewards.services.VerifyPremiumService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Boot sets the verify alarm for anyone, and the promo check only for the admin.
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Returns the target service class name of each scheduled alarm, in the order the shadow lists
     * them.
     */
    private List<String> servicesScheduledAfterBootAs(String email) {
        Application application = RuntimeEnvironment.getApplication();
        // Null means the receiver runs with nobody signed in.
        if (email != null) {
            FirebaseAuth.getInstance().signInWithEmail(email);
        }
        new BootReceiver().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<String> services = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf(application.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The shadow of the alarm's PendingIntent keeps the intent it would fire; its
            // component names the service.
            services.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return services;
    }

    @Test
    public void anyoneGetsTheVerifyAlarm() {
        // Signed out and signed in as an ordinary account both give exactly one alarm, for the
        // verify service.
        assertEquals(Arrays.asList(VerifyPremiumService.class.getName()),
                servicesScheduledAfterBootAs(null));
        assertEquals(Arrays.asList(VerifyPremiumService.class.getName()),
                servicesScheduledAfterBootAs("someone@example.com"));
    }

    @Test
    public void theAdminAlsoGetsThePromoCheckAlarm() {
        List<String> services = servicesScheduledAfterBootAs("admin@appmaker.example");
        // The size check plus the two contains checks make the result independent of alarm order.
        assertEquals(2, services.size());
        assertTrue(services.contains(VerifyPremiumService.class.getName()));
        assertTrue(services.contains(CheckPromoCodesService.class.getName()));
    }
}
