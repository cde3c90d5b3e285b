/*
 * Receives a purchase flow's failure message or the completed purchase.
 */
package com.dramerix.sdk.googlepay;

import com.dramerix.sdk.googlepay.util.Purchase;

public interface GooglePayListener {
    void onError(String msg);

    void onSuccess(Purchase info);
}
