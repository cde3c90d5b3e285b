package com.dramerix.sdk.utils;

import android.content.Context;

/**
 * Holds the application context; WebActivity sets it when it is created.
 */
public class AppUtils {
    private static Context context;

    public static void setContext(Context context) {
        AppUtils.context = context.getApplicationContext();
    }

    /**
     * null until a WebActivity has been created.
     */
    public static Context getContext() {
        return context;
    }
}
