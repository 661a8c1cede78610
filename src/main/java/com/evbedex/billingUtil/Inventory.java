/*
 * Holds what one query found, in two maps keyed by SKU. The add methods are package-private, so
 * only the billing package fills it.
 */
package com.evbedex.billingUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The items' details and the owned purchases, by SKU, as a query of the store found them.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    /**
     * A second purchase with the same SKU replaces the first.
     */
    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
