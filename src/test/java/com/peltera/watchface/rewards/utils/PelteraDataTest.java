/*
 * Writes four faces through one PelteraData, then reads them through new instances opened with the
 * same name and key. Each check therefore goes through what the store kept rather than through the
 * writing object, and the removal is checked the same way.
 */
package com.peltera.watchface.rewards.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.peltera.watchface.rewards.data.PremiumWatchFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The encrypted premium store hands back only verified faces.
 */
@RunWith(RobolectricTestRunner.class)
public class PelteraDataTest {

    @Test
    public void keepsOnlyVerifiedFacesAndRemovesOne() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        PelteraData data = new PelteraData(application, "premium", "SECRET");
        data.putPremiumFace(new PremiumWatchFace("com.x.paid", "GPA.1234-5678-9012-34567", 1L));
        // The GPA-style token is kept while "12345" is dropped. A "null" token survives only for
        // Constants.BLACK_GLASS, not for "com.x.free".
        data.putPremiumFace(new PremiumWatchFace("com.x.forged", "12345", 2L));
        data.putPremiumFace(new PremiumWatchFace(Constants.BLACK_GLASS, "null", 3L));
        data.putPremiumFace(new PremiumWatchFace("com.x.free", "null", 4L));

        PelteraData reopened = new PelteraData(application, "premium", "SECRET");
        assertEquals(new HashSet<>(Arrays.asList("com.x.paid", Constants.BLACK_GLASS)),
                reopened.getPremiumFaces().keySet());

        // A third instance, opened below, confirms that the removal of BLACK_GLASS was stored.
        reopened.removePremiumWatchFace(Constants.BLACK_GLASS);
        assertEquals(new HashSet<>(Arrays.asList("com.x.paid")),
                new PelteraData(application, "premium", "SECRET").getPremiumFaces().keySet());
    }
}
