package com.dramerix.sdk.googlepay.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The owned purchases found by a query, with the details of their products.
 */
public class Inventory {
    /**
     * Filled only by IabHelper. Getters return copies, so changing a returned list leaves the
     * inventory as it is.
     */
    final List<Purchase> purchases = new ArrayList<>();
    final List<SkuDetails> skuDetails = new ArrayList<>();

    public boolean hasGoods() {
        return !purchases.isEmpty();
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }

    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<>(skuDetails);
    }
}
