package com.peltera.watchface.rewards.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The first launch shows the five slides; Done opens sign-in, and a later launch goes
 * straight there.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void firstLaunchShowsSlidesAndDoneSkipsThemNextTime() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, intro.getPager().getAdapter().getCount());

        intro.getPager().setCurrentItem(4);
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginChooserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // A finishing activity's window is never shown, so the second launch stops short of visible().
        Intro again = Robolectric.buildActivity(Intro.class).create().start().postCreate(null).resume().get();
        assertEquals(LoginChooserActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
