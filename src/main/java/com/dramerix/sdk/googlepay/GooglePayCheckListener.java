/*
 * Receives the outcome of a purchase check: an error message, or owned purchases with their
 * product details.
 */
package com.dramerix.sdk.googlepay;

import com.dramerix.sdk.googlepay.util.Purchase;
import com.dramerix.sdk.googlepay.util.SkuDetails;

import java.util.List;

public interface GooglePayCheckListener {
    void checkError(String msg);

    void checkSuccess(List<Purchase> payList, List<SkuDetails> skuDetails);
}
