/*
 * Serves a switch file through the WebHosts stub, builds a RatingSwitch for "WatchFaceRewards" and
 * waits for its callback. It then checks the callback's answer and the booleans stored in
 * "LEDPulse_Prefs". The file holds comma-separated lines, one for each app, and only the line
 * whose first field matches the given name is applied.
 */
package com.peltera.watchface.rewards.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.peltera.watchface.rewards.stubs.webhost.WebHosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rating switch file sets the app's display switches.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingSwitchTest {

    private static final String SWITCH_URL = "https://app-host.example/watchface/rating_switch.txt";

    private final List<Boolean> answers = new ArrayList<>();
    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Clearing the served files is what makes the last test see no file at all.
        WebHosts.clear();
    }

    @Test
    public void storesTheAppsSwitchesAndAnswersWithItsMainAdSwitch() {
        WebHosts.serve(SWITCH_URL, "OtherApp,1,1,false,false,false,0,false\n"
                + "WatchFaceRewards,1,1,true,true,false,0,true\n");
        new RatingSwitch(application, "WatchFaceRewards", answers::add);
        // The fetch completes asynchronously, so the test waits until the callback has delivered
        // before reading anything.
        WebHosts.idleUntil(() -> !answers.isEmpty());

        assertTrue(answers.get(0));
        SharedPreferences prefs = application.getSharedPreferences("LEDPulse_Prefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("displayRewardsVideo", false));
        assertTrue(prefs.getBoolean("displayMainAd", false));
        // A default of true makes this pass only if false was actually written.
        assertFalse(prefs.getBoolean("displayOtherAds", true));
        assertTrue(prefs.getBoolean("displayInterstitialAd", false));
    }

    @Test
    public void aShortLineSetsOnlyTheSwitchesItHolds() {
        WebHosts.serve(SWITCH_URL, "WatchFaceRewards,1,1,true,true\n");
        new RatingSwitch(application, "WatchFaceRewards", answers::add);
        WebHosts.idleUntil(() -> !answers.isEmpty());

        assertTrue(answers.get(0));
        SharedPreferences prefs = application.getSharedPreferences("LEDPulse_Prefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("displayRewardsVideo", false));
        // contains, not getBoolean, tells a switch left absent apart from one stored as false.
        assertFalse(prefs.contains("displayOtherAds"));
        assertFalse(prefs.contains("displayInterstitialAd"));
    }

    @Test
    public void aMissingFileAnswersFalseAndStoresNothing() {
        new RatingSwitch(application, "WatchFaceRewards", answers::add);
        WebHosts.idleUntil(() -> !answers.isEmpty());

        assertFalse(answers.get(0));
        // A failed fetch leaves the preferences file with no entries at all.
        assertEquals(0, application.getSharedPreferences("LEDPulse_Prefs", Context.MODE_PRIVATE).getAll().size());
    }
}
