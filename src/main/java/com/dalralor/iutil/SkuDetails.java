package com.dalralor.iutil;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, read from the billing service's JSON answer. */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    /**
     * A missing productId or price becomes an empty string; only malformed JSON throws.
     */
    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
