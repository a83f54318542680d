package com.dalralor.iutil;

import java.util.HashMap;
import java.util.Map;

/** The products' details and the owned purchases, by SKU, as an inventory query found them. */
public class Inventory {
    /**
     * Package-private so IabHelper fills the maps directly. The getters return null for an unknown
     * SKU.
     */
    final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
