/*
 * Checks InstallInfo's install-date rule against a real Robolectric preferences file. The first
 * CheckInstallDate call stores "installDate" and answers false. Later calls answer true only once
 * the stored date lies more than five days back.
 */
package com.peltera.watchface.rewards.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallInfoTest {

    private static final long ONE_DAY_SECONDS = 24 * 60 * 60;

    @Test
    public void savesTheDateFirstAndAnswersTrueOnlyAfterFiveDays() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Rewards_Prefs", Context.MODE_PRIVATE);
        InstallInfo installInfo = new InstallInfo(prefs, prefs.edit());

        assertFalse(installInfo.CheckInstallDate());
        assertNotNull(prefs.getString("installDate", null));

        long now = System.currentTimeMillis() / 1000;
        // The date is kept as a decimal string of Unix seconds. Five days back still answers false
        // and six answers true, so the cut sits between them.
        prefs.edit().putString("installDate", String.valueOf(now - 5 * ONE_DAY_SECONDS)).commit();
        assertFalse(installInfo.CheckInstallDate());
        prefs.edit().putString("installDate", String.valueOf(now - 6 * ONE_DAY_SECONDS)).commit();
        assertTrue(installInfo.CheckInstallDate());
    }
}
