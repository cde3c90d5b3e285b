/*
 * Saves the Google ad ID and the pay key as strings in the sdk preferences file; each getter
 * returns an empty string when nothing is saved.
 */
package com.dramerix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved values, in its own SharedPreferences file.
 */
public class SpUtil {
    private static final String KEY_GOOGLE_AD_ID = "google_ad_id";
    private static final String KEY_PAY_KEY = "pay_key";

    private static SharedPreferences sp() {
        // Needs AppUtils to hold a context, which WebActivity sets in onCreate; every call looks
        // the file up again.
        return AppUtils.getContext().getSharedPreferences("sdk", Context.MODE_PRIVATE);
    }

    public static void setGoogleADID(String id) {
        // apply updates the in-memory value at once and writes the file in the background.
        sp().edit().putString(KEY_GOOGLE_AD_ID, id).apply();
    }

    public static String getGoogleADID() {
        return sp().getString(KEY_GOOGLE_AD_ID, "");
    }

    public static void setPayKey(String key) {
        sp().edit().putString(KEY_PAY_KEY, key).apply();
    }

    public static String getPayKey() {
        return sp().getString(KEY_PAY_KEY, "");
    }
}
