package com.tallevex.carmen.iap.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the owned (verified) purchases and the product details, by SKU.
 */
public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /** Null when the SKU's details were not queried or are unknown to the store. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** Null when the SKU is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
