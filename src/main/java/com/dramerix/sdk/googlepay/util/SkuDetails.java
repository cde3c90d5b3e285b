/*
 * Reads a product's ID, price and currency code from one entry of the service's details list.
 */
package com.dramerix.sdk.googlepay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service reports them.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String priceCurrencyCode;

    /**
     * Throws on text that is not a JSON object; missing fields come back as empty strings.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        this.sku = o.optString("productId");
        this.price = o.optString("price");
        this.priceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
