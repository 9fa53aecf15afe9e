/*
 * Records the first-run time in shared preferences and later reports whether more than five whole
 * days have passed since then.
 */
package com.peltera.watchface.rewards.utils;

import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InstallInfo {
    private final String TAG = "InstallInfo";
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;
    private static final long ONE_DAY = (1000 * 60 * 60 * 24);
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    private static int timeFrame = 5;

    public InstallInfo(SharedPreferences sharedPrefs, SharedPreferences.Editor prefEditor) {
        this.sharedPrefs = sharedPrefs;
        this.prefEditor = prefEditor;
    }

    public boolean CheckInstallDate() {
        String installDate = sharedPrefs.getString("installDate", null);
        Log.d(TAG, "CheckInstallDate() "+installDate);

        // On the first call the current time is saved in seconds and false is returned, so the
        // answer can only become true on a later call.
        if(installDate == null) {
            //Save the date
            long seconds = (System.currentTimeMillis() / 1000);
            prefEditor.putString("installDate", String.valueOf(seconds)).commit();
        } else {
            Date installDay = new Date(Long.parseLong(installDate) * 1000l);
            Log.d(TAG,"Install Date: " + installDay);
            Date currentDate = new Date();
            // Compute the number of days.
            long diffInMS = currentDate.getTime() - installDay.getTime();
            // Integer division truncates to whole days, and the check is strictly greater than
            // five: 5.9 days gives 5 and false, while six full days gives true.
            long days = diffInMS / ONE_DAY;
            Log.d(TAG, "Days installed: " + days);
            return (days > timeFrame) ? true : false;
        }
        return false;
    }
}
