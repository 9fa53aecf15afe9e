package com.peltera.watchface.rewards.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.peltera.watchface.rewards.R;
import com.peltera.watchface.rewards.activities.MainActivity;
import com.peltera.watchface.rewards.data.CollectionFeature;
import com.peltera.watchface.rewards.data.CollectionUser;
import com.peltera.watchface.rewards.data.UsedPromoCode;
import com.peltera.watchface.rewards.services.CheckPromoCodesService;
import com.peltera.watchface.rewards.services.VerifyPremiumService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens, the services and the boot receiver.
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * Sale notices get ids above the fixed ones (104, 105) and the news ids, one per feature id.
     */
    private static final int SALE_NOTIFICATION_ID_BASE = 1000;
    private static final int REQUEST_VERIFY_ALARM = 201;
    private static final int REQUEST_CHECK_PROMO_ALARM = 202;

    public static boolean appInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * expiry is yyyyMMdd, the last day it is good for. True when it will have run out within
     * the given number of days from now (so with 0: it has run out). A missing or unreadable
     * date never expires.
     */
    public static boolean checkIfExpiringSoon(String expiry, int days) {
        Date expiryDate = parseYearMonthDay(expiry);
        if (expiryDate == null) {
            Log.d(TAG, "checkIfExpiringSoon: no readable date in " + expiry);
            return false;
        }
        Calendar endOfExpiryDay = Calendar.getInstance();
        endOfExpiryDay.setTime(expiryDate);
        endOfExpiryDay.add(Calendar.DAY_OF_MONTH, 1);
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.DAY_OF_MONTH, days);
        return !limit.before(endOfExpiryDay);
    }

    public static String getDate(long millis) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
    }

    /**
     * A yyyyMMdd date in the device's own date format; text that is not such a date comes back
     * as it is.
     */
    public static String parseDate(Context context, String yyyyMMdd) {
        Date date = parseYearMonthDay(yyyyMMdd);
        if (date == null) {
            return yyyyMMdd == null ? "" : yyyyMMdd;
        }
        return android.text.format.DateFormat.getDateFormat(context).format(date);
    }

    private static Date parseYearMonthDay(String yyyyMMdd) {
        if (yyyyMMdd == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(yyyyMMdd.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Turns the user's promoCodeList back into UsedPromoCodes. Each entry is a
     * UsedPromoCode.toString(); entries written before the date was added have 7 fields. Any
     * other entry is skipped.
     */
    public static ArrayList<UsedPromoCode> getPromoCodesFromUser(CollectionUser user) {
        ArrayList<UsedPromoCode> usedPromoCodes = new ArrayList<>();
        if (user == null) {
            return usedPromoCodes;
        }
        for (String entry : user.getPromoCodeList()) {
            String[] f = entry == null ? new String[0] : entry.split("_", -1);
            if (f.length == 7) {
                usedPromoCodes.add(new UsedPromoCode(f[0], f[1], f[2], f[3], f[4], f[5], f[6]));
            } else if (f.length == 8) {
                try {
                    usedPromoCodes.add(new UsedPromoCode(f[0], f[1], f[2], f[3], f[4], f[5], f[6], Long.parseLong(f[7])));
                } catch (NumberFormatException e) {
                    Log.d(TAG, "getPromoCodesFromUser: bad date in " + entry);
                }
            } else {
                Log.d(TAG, "getPromoCodesFromUser: skipped " + entry);
            }
        }
        return usedPromoCodes;
    }

    /**
     * openMain: a tap on the notice opens MainActivity; otherwise the notice only informs.
     */
    public static Notification createNotification(Context context, String channel, String title, String body, boolean openMain) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(
                    new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.rewards_logo)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true);
        if (openMain) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, pendingIntentFlags()));
        }
        return builder.build();
    }

    public static void displayNotification(Context context, int id, Notification notification) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    /**
     * Notifies a sale once: the feature's name (its document id) is remembered in the given
     * prefs, so later loads of the features list stay quiet.
     */
    public static void displaySaleNotification(Context context, SharedPreferences sharedPrefs, CollectionFeature feature) {
        if (context == null || sharedPrefs == null || feature == null) {
            return;
        }
        String key = "saleNotified_" + feature.getFeatureName();
        if (sharedPrefs.getBoolean(key, false)) {
            return;
        }
        displayNotification(context, SALE_NOTIFICATION_ID_BASE + feature.getFeatureId(),
                createNotification(context, "notificationChannelNews", feature.getFeatureTitle(), feature.getFeatureDescription(), true));
        sharedPrefs.edit().putBoolean(key, true).apply();
    }

    public static void setVerifyAlarm(Context context) {
        setDailyServiceAlarm(context, VerifyPremiumService.class, REQUEST_VERIFY_ALARM);
    }

    public static void setCheckPromoCodeAlarm(Context context) {
        setDailyServiceAlarm(context, CheckPromoCodesService.class, REQUEST_CHECK_PROMO_ALARM);
    }

    /**
     * Inexact, so the system may batch it with other wake-ups; the first run is a day from now.
     * Setting it again replaces the earlier alarm, as the PendingIntent is the same.
     */
    private static void setDailyServiceAlarm(Context context, Class<?> service, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
                new Intent(context, service), PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentFlags());
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
        Log.d(TAG, "setDailyServiceAlarm: " + service.getSimpleName());
    }

    /**
     * From Android 12 every PendingIntent must say whether it is mutable; these never are.
     */
    private static int pendingIntentFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
