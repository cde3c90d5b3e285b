package com.dramerix.sdk.onestore;

import com.onestore.iap.api.PurchaseData;

import java.util.List;

/**
 * Result of listing unconsumed ONE store purchases.
 */
public interface OneStoreCheckListener {
    /**
     * Only called with a non-empty list. An empty one goes to onError.
     */
    void onSuccess(List<PurchaseData> purchaseDataList);

    void onError(String msg);
}
