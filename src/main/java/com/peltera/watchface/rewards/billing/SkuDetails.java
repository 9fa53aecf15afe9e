package com.peltera.watchface.rewards.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from one entry of its SKU details JSON.
 */
public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        mSku = json.optString("productId");
        mPrice = json.optString("price");
    }

    /** The product id; Inventory keys the details by it. */
    String getSku() {
        return mSku;
    }

    /** The price as the store formats it for the user, currency included (e.g. "$2.99"). */
    public String getPrice() {
        return mPrice;
    }
}
