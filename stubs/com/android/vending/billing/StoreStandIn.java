// Stands in for the Google Play Store's in-app billing service (the store app behind the
// "com.android.vending.billing.InAppBillingService.BIND" intent). It sells nothing: it reports
// billing supported, describes the products it is given, owns no purchases and ends every buy
// request unpaid.
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The store's billing service for one set of products. Bind it by handing it out as the binder of
 * the billing intent (Robolectric's application shadow does that in tests and the start class).
 */
public class StoreStandIn extends IInAppBillingService.Stub {

    private final String TAG = "StoreStandIn";

    /** Response codes of billing API v3 that this store answers. */
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private static final String ITEM_TYPE_INAPP = "inapp";

    /** Product id to its price string, as the store would show it (e.g. "$2.99"). */
    private final Map<String, String> prices;

    public StoreStandIn(Map<String, String> prices) {
        this.prices = new HashMap<>(prices);
    }

    /** Only one-time products at API version 3 are sold. */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        Log.d(TAG, "isBillingSupported: " + apiVersion + " " + packageName + " " + type);
        return apiVersion == 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /** Product ids this store does not know are left out of DETAILS_LIST, as the store does. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList(ITEM_ID_LIST);
        if (skus == null) {
            answer.putInt(RESPONSE_CODE, RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skus) {
                if (prices.containsKey(sku)) {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    json.put("type", type);
                    json.put("price", prices.get(sku));
                    json.put("title", sku);
                    json.put("description", "");
                    details.add(json.toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Log.d(TAG, "getSkuDetails: " + details);
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    /** No payment can be taken here, so buying is unavailable and no buy screen is handed out. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Log.d(TAG, "getBuyIntent: " + sku + " unpaid");
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
        return answer;
    }

    /** Nothing was ever bought here: one page of empty lists. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>());
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
        return answer;
    }
}
