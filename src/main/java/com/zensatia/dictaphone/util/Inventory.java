package com.zensatia.dictaphone.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What the user owns, by sku (in-app items and subscriptions together). IabHelper only adds
 * purchases whose signature verified.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** The purchase of the given sku, or null if it isn't owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
