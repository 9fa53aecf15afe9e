/*
 * Checks two Utils rules. checkIfExpiringSoon takes a yyyyMMdd end date and a window in days.
 * getPromoCodesFromUser turns a user's stored promo-code strings into UsedPromoCode objects.
 */
package com.peltera.watchface.rewards.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltera.watchface.rewards.data.CollectionUser;
import com.peltera.watchface.rewards.data.UsedPromoCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The rules the promo check, the features tab and the profile rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Shifts today by the given number of days in the default time zone and formats the result as
     * yyyyMMdd.
     */
    private static String daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime());
    }

    @Test
    public void expiringSoonIsTrueInsideTheWindowAndOncePast() {
        // With a 20-day window, an end 30 days away is not expiring, one 10 days away is, and a
        // past date counts too.
        assertFalse(Utils.checkIfExpiringSoon(daysFromNow(30), 20));
        assertTrue(Utils.checkIfExpiringSoon(daysFromNow(10), 20));
        assertTrue(Utils.checkIfExpiringSoon(daysFromNow(-1), 20));
        // With no window a sale still runs on its last day and is over the day after.
        assertFalse(Utils.checkIfExpiringSoon(daysFromNow(0), 0));
        assertTrue(Utils.checkIfExpiringSoon(daysFromNow(-1), 0));
    }

    @Test
    public void promoCodesComeBackFromSevenAndEightFieldEntries() {
        CollectionUser user = new CollectionUser();
        // toString yields the eight-field form, which carries the acquired date 1234.
        user.getPromoCodeList().add(new UsedPromoCode("com.a", "A", "CODE1", "shot", "gif", "20300101", "sku1", 1234L).toString());
        // Seven underscore-separated fields with no date parse with a date of 0. The three-field
        // string is skipped, and the order of the rest is kept.
        user.getPromoCodeList().add("com.b_B_CODE2_shot_gif_20300101_sku2");
        user.getPromoCodeList().add("not_a_code");

        ArrayList<UsedPromoCode> codes = Utils.getPromoCodesFromUser(user);

        assertEquals(2, codes.size());
        assertEquals("CODE1", codes.get(0).getPromoCode());
        assertEquals(1234L, codes.get(0).getDateAquired());
        assertEquals("CODE2", codes.get(1).getPromoCode());
        assertEquals("sku2", codes.get(1).getAquiredSku());
        assertEquals(0L, codes.get(1).getDateAquired());
    }
}
