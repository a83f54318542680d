/*
 * Parses one purchase's JSON into fixed fields and keeps the raw JSON and signature alongside
 * them. Missing keys become empty strings or 0 through optString and optLong; only text that is
 * not valid JSON throws.
 */
package com.dalralor.iutil;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase, read from the billing service's JSON purchase data, with that data's signature. */
public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    /**
     * Package-private so IabHelper can read the token when it consumes the purchase.
     */
    final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mToken = o.optString("purchaseToken");
        // The text is kept exactly as received, because it is the same string whose signature
        // IabHelper checks.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
