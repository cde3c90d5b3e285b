package com.dramerix.sdk.onestore;

import com.onestore.iap.api.PurchaseData;

import java.util.List;

/**
 * Outcome of one ONE store purchase flow.
 */
public interface OneStorePayListener {
    /**
     * Called with a one-item list holding the bought purchase.
     */
    void onSuccess(List<PurchaseData> purchaseDataList);

    void onError(String msg);
}
