package com.dramerix.sdk.utils;

import com.dramerix.sdk.googlepay.util.Purchase;
import com.dramerix.sdk.googlepay.util.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the back end's JSON answers and writes the purchases it verifies.
 */
public class JsonUtils {

    /**
     * The key's value as a string, or "" when the JSON or the key is missing.
     */
    public static String getStringValue(String json, String key) {
        try {
            return new JSONObject(json).optString(key);
        } catch (JSONException e) {
            LogUtil.e("json error: " + e.getMessage());
            return "";
        }
    }

    /**
     * One entry a purchase: the store's purchase data with its signature, and the price and
     * currency of its product when the SKU details have it.
     */
    public static String getPayData(List<Purchase> purchases, List<SkuDetails> skuDetails) {
        JSONArray array = new JSONArray();
        try {
            for (Purchase purchase : purchases) {
                // Starts from the original JSON, so the signed fields go unchanged, with the
                // signature added beside them.
                JSONObject item = new JSONObject(purchase.getOriginalJson());
                item.put("signature", purchase.getSignature());
                for (SkuDetails details : skuDetails) {
                    // A purchase with no matching details is sent without price and currency.
                    if (details.getSku().equals(purchase.getSku())) {
                        item.put("price", details.getPrice());
                        item.put("currency", details.getPriceCurrencyCode());
                    }
                }
                array.put(item);
            }
        } catch (JSONException e) {
            // On a JSON error the result holds the entries added so far.
            LogUtil.e("json error: " + e.getMessage());
        }
        return array.toString();
    }

    /**
     * The purchaseToken of each purchase that the verify answer confirms.
     */
    public static List<String> getStringJSONArray(String data) {
        List<String> tokens = new ArrayList<>();
        for (Map<String, String> item : getPayCountInfo(data)) {
            // An entry without purchaseToken adds an empty string.
            tokens.add(item.get("purchaseToken"));
        }
        return tokens;
    }

    /**
     * purchaseToken, amount and currency of each purchase that the verify answer confirms.
     */
    public static List<Map<String, String>> getPayCountInfo(String data) {
        List<Map<String, String>> list = new ArrayList<>();
        try {
            // The answer must be a JSON array of objects. Anything else is logged and leaves the
            // entries read so far, often none.
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Map<String, String> map = new HashMap<>();
                map.put("purchaseToken", item.optString("purchaseToken"));
                map.put("amount", item.optString("amount"));
                map.put("currency", item.optString("currency"));
                list.add(map);
            }
        } catch (JSONException e) {
            LogUtil.e("json error: " + e.getMessage());
        }
        return list;
    }
}
