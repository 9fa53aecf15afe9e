package com.peltera.watchface.rewards.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store describes it in its purchase data JSON (the result of a buy, or an
 * entry of the owned items). The signature is not checked, so it is not kept.
 */
public class Purchase {

    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;

    /**
     * Reads orderId, packageName, productId and purchaseTime; a missing field reads as "" or 0.
     */
    Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOrderId = json.optString("orderId");
        mPackageName = json.optString("packageName");
        mSku = json.optString("productId");
        mPurchaseTime = json.optLong("purchaseTime");
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    /** Milliseconds since the epoch. */
    public long getPurchaseTime() {
        return mPurchaseTime;
    }
}
