package com.dramerix.sdk.bean;

/**
 * What the game buys: the store's product ID and its name.
 */
public class PayInfo {
    /**
     * Both values go to the back end as product_id and product_name when an order is made.
     */
    private String productId;
    private String productName;

    public PayInfo(String productId, String productName) {
        this.productId = productId;
        this.productName = productName;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }
}
