/*
 * Stand-in for ONE store's purchase client library, whose work is done by the ONE store app on a
 * device. A purchase: its product, the developer payload it was bought with and its token.
 */
package com.onestore.iap.api;

public class PurchaseData {
    private final String productId;
    private final String developerPayload;
    private final String purchaseToken;

    PurchaseData(String productId, String developerPayload, String purchaseToken) {
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.purchaseToken = purchaseToken;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
