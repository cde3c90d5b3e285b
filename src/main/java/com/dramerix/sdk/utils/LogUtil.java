package com.dramerix.sdk.utils;

import android.util.Log;

/**
 * The SDK's log lines, all under one tag.
 */
public class LogUtil {
    /**
     * Info and error lines share this tag, so the log can be filtered by it.
     */
    private static final String TAG = "SDK";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
