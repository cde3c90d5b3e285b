package com.dramerix.sdk.utils;

/**
 * Records each counted payment in the SDK's log.
 */
public class EventCountUtils {
    /**
     * orderId is the purchase's developer payload, which buy sets to the order ID.
     */
    public static void paySuccess(String amount, String currency, String orderId) {
        LogUtil.i("pay counted: order " + orderId + ", " + amount + " " + currency);
    }
}
