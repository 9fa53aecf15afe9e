package com.peltera.watchface.rewards.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreStandIn;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host's part of billing under Robolectric: puts the store's billing service stand-in behind
 * the bind intent IabHelper uses, so bindService hands it out. install() gives the unpaid store
 * (tests and the start class); installPaid() a store that hands out a buy screen, which a test
 * then answers as paid with pay(). Both record the SKUs asked for.
 */
public class Store extends StoreStandIn {

    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    private final boolean paid;

    /** Every SKU a buy was asked for, in order. */
    public final List<String> buyRequests = new ArrayList<>();

    private Store(Map<String, String> prices, boolean paid) {
        super(prices);
        this.paid = paid;
    }

    /** The store as the app meets it: prices from the list, every buy ends unpaid. */
    public static Store install(Map<String, String> prices) {
        return register(new Store(prices, false));
    }

    /** Test only: buys get a buy screen, which pay() answers as paid. */
    public static Store installPaid(Map<String, String> prices) {
        return register(new Store(prices, true));
    }

    /** Any billing service binder, e.g. a test's own answer. */
    public static <T extends IInAppBillingService.Stub> T register(T service) {
        Application application = RuntimeEnvironment.getApplication();
        Intent bindIntent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(STORE_PACKAGE, StoreStandIn.class.getName()), service);
        return service;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        buyRequests.add(sku);
        if (!paid) {
            return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage(STORE_PACKAGE)
                .putExtra("sku", sku);
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, 0);
        answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * Answers the buy screen the activity started last, as the store does once the user paid for
     * the last SKU asked for.
     */
    public void pay(Activity activity, String orderId) throws JSONException {
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        JSONObject purchase = new JSONObject()
                .put("orderId", orderId)
                .put("packageName", activity.getPackageName())
                .put("productId", buyRequests.get(buyRequests.size() - 1))
                .put("purchaseTime", System.currentTimeMillis());
        Intent data = new Intent()
                .putExtra(RESPONSE_CODE, 0)
                .putExtra(INAPP_PURCHASE_DATA, purchase.toString())
                .putExtra(INAPP_DATA_SIGNATURE, "");
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, data);
    }
}
