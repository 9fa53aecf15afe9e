/*
 * Puts one value through SecurePreferences and inspects the raw SharedPreferences file it writes
 * to. It then reads the value back through a new instance built with the same name and key.
 */
package com.peltera.watchface.rewards.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

    @Test
    public void storesEncryptedAndReadsBackWithMissingKeyEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        new SecurePreferences(context, "preferences", "SECRET", true).put("PremiumWatchFaceList", "com.a,com.b");

        Map<String, ?> raw = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getAll();
        // There is exactly one entry, and neither its key nor its value holds the plain text.
        assertEquals(1, raw.size());
        Map.Entry<String, ?> stored = raw.entrySet().iterator().next();
        assertFalse(stored.getKey().contains("PremiumWatchFaceList"));
        assertFalse(String.valueOf(stored.getValue()).contains("com.a"));

        SecurePreferences again = new SecurePreferences(context, "preferences", "SECRET", true);
        assertEquals("com.a,com.b", again.getString("PremiumWatchFaceList"));
        // A key never written reads as an empty string, not null.
        assertEquals("", again.getString("missing"));
    }
}
