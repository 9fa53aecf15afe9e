/*
 * When the broadcast arrives, this receiver always schedules the verify alarm through Utils. It
 * also schedules the promo code check alarm, but only when the signed-in Firebase user's email
 * exactly matches the one fixed admin address. Both alarms are set up by Utils, and the receiver
 * does no other work itself.
 */
package com.peltera.watchface.rewards.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.rewards.utils.Constants;
import com.peltera.watchface.rewards.utils.Utils;
import com.google.firebase.auth.FirebaseAuth;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private FirebaseAuth firebaseAuth;

    public BootReceiver() {
        firebaseAuth = FirebaseAuth.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The static preference fields are set again on every broadcast, from the context that was
        // passed in.
        sharedPrefs = context.getSharedPreferences(Constants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        //Start Verify Premium Watchface Service
        Log.d(TAG, "onReceive: Starting Verify Premium Watchface Service");
        Utils.setVerifyAlarm(context);
        // The match uses equals, so it is case-sensitive, and with no signed-in user only the
        // verify alarm is set.
        if (firebaseAuth != null && firebaseAuth.getCurrentUser() != null
                && "admin@appmaker.example".equals(firebaseAuth.getCurrentUser().getEmail())) {
            //Start Check Promo Code Service
            Log.d(TAG, "onReceive: Starting Check Promo Code Service");
            Utils.setCheckPromoCodeAlarm(context);
        }
    }
}
