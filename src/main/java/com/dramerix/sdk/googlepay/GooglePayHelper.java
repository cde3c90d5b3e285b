/*
 * Wraps one shared IabHelper for Google Play in-app billing behind static calls for setup,
 * inventory query, purchase launch, consumption and reading the advertising id. connect creates
 * the helper and starts its setup, and the setup result arrives through the given listener. The
 * query, buy and consume calls need a helper and otherwise log and return. Each call reports
 * through the IabHelper listener it is given. Bad input is only logged, and exceptions from
 * starting an operation are logged and rethrown. Purchase results arrive only if the host activity
 * forwards its activity result to onPayResult.
 */
package com.dramerix.sdk.googlepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dramerix.sdk.googlepay.util.IabHelper;
import com.dramerix.sdk.googlepay.util.Purchase;
import com.dramerix.sdk.thread.ThreadPoolProxyFactory;
import com.dramerix.sdk.utils.AppUtils;
import com.dramerix.sdk.utils.LogUtil;
import com.dramerix.sdk.utils.SpUtil;

import java.util.List;

public class GooglePayHelper {
    /**
     * Passed with both product and subscription purchase launches, so either purchase's activity
     * result comes back with this code.
     */
    public static final int REQUEST_CODE_BUY = 1010;
    /**
     * Shared by all callers and replaced on each connect; volatile so a helper set on one thread
     * is seen by the others.
     */
    private static volatile IabHelper helper;

    /**
     * Logging-only error path: callers get no return value or callback, so a failed guard ends
     * without notice to them.
     */
    private static void onError(String msg) {
        if (!TextUtils.isEmpty(msg))
            LogUtil.e(msg);
    }

    public static IabHelper connect(Context context, String publicKey, IabHelper.OnIabSetupFinishedListener listener) {

        if (context == null) {
            onError("GooglePayHelper connect fail : context is null!");
            return null;
        }
        if (TextUtils.isEmpty(publicKey)) {
            onError("GooglePayHelper connect fail : publicKey is null!");
            return null;
        }
        if (listener == null) {
            onError("GooglePayHelper connect fail : listener is null!");
            return null;
        }
        // The previous helper is disposed before a new one is created, so at most one stays
        // connected.
        if (helper != null) {
            disConnect();
        }
        // Setup finishes asynchronously through the listener. If the constructor or startSetup
        // throws, the error is only logged, and the returned helper may be null or not set up.
        try {
            helper = new IabHelper(context, publicKey);
            helper.startSetup(listener);
        } catch (Exception e) {
            LogUtil.e("google helper init error:" + e.getMessage());
        }
        return helper;
    }

    public static void searchProductInfo(IabHelper.QueryInventoryFinishedListener listener) {
        if (helper == null) {
            onError("GooglePayHelper searchProductInfo fail : helper is null!");
            return;
        }
        if (listener == null) {
            onError("GooglePayHelper searchProductInfo fail : listener is null!");
            return;
        }
        try {
            helper.queryInventoryAsync(listener);
        } catch (Exception e) {
            LogUtil.e("google searchProductInfo error:" + e.getMessage());
            // Rethrown so callers such as PayGoogleImpl can turn it into an error callback.
            throw e;
        }
    }

    public static void buyProduct(Activity context, String productId, String orderId, IabHelper.OnIabPurchaseFinishedListener listener) {
        if (helper == null) {
            onError("GooglePayHelper buyProduct fail : helper is null!");
            return;
        }
        if (listener == null) {
            onError("GooglePayHelper buyProduct fail : listener is null!");
            return;
        }
        if (productId == null) {
            onError("GooglePayHelper buyProduct fail : productId is null!");
            return;
        }
        if (orderId == null) {
            onError("GooglePayHelper buyProduct fail : orderId is null!");
            return;
        }
        try {
            // The purchase listener fires only after onPayResult hands the matching activity
            // result to the helper.
            helper.launchPurchaseFlow(context, productId, REQUEST_CODE_BUY, listener, orderId);
        } catch (Exception e) {
            LogUtil.e("google buyProduct error:" + e.getMessage());
            throw e;
        }
    }

    public static void buySubs(Activity context, String productId, String orderId, IabHelper.OnIabPurchaseFinishedListener listener) {
        if (helper == null) {
            onError("GooglePayHelper buyProduct fail : helper is null!");
            return;
        }
        if (listener == null) {
            onError("GooglePayHelper buyProduct fail : listener is null!");
            return;
        }
        if (productId == null) {
            onError("GooglePayHelper buyProduct fail : productId is null!");
            return;
        }
        if (orderId == null) {
            onError("GooglePayHelper buyProduct fail : orderId is null!");
            return;
        }
        try {
            helper.launchSubscriptionPurchaseFlow(context, productId, REQUEST_CODE_BUY, listener, orderId);
        } catch (Exception e) {
            LogUtil.e("google buySubs error:" + e.getMessage());
            throw e;
        }
    }

    public static void onPayResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results arriving when no helper exists, are left to
        // the caller; the log line marks the ones the helper took.
        if (helper != null && helper.handleActivityResult(requestCode, resultCode, data)) {
            onError("onActivityResult handled by IABUtil.");
        }
    }

    public static void useAllProduct(List<Purchase> purchase, IabHelper.OnConsumeMultiFinishedListener listener) {
        if (helper == null) {
            onError("GooglePayHelper useProduct fail : helper is null!");
            return;
        }
        if (listener == null) {
            onError("GooglePayHelper useProduct fail : listener is null!");
            return;
        }
        if (purchase == null) {
            onError("GooglePayHelper useProduct fail : purchase is null!");
            return;
        }
        try {
            // The listener later gets back the purchases and a list of results, which
            // PayGoogleImpl pairs by index.
            helper.consumeAsync(purchase, listener);
        } catch (Exception e) {
            LogUtil.e("google useAllProduct error:" + e.getMessage());
            throw e;
        }
    }

    public static void disConnect() {
        try {
            if (helper != null) {
                helper.dispose();
            }
            // Cleared even when no helper existed, so later calls see null and return early until
            // the next connect.
            helper = null;
        } catch (Exception e) {
            e.getMessage();
        }

    }


    public static void getGoogleAdId() {
        // Runs on a pool thread because the advertising id lookup blocks and is not allowed on the
        // main thread.
        ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppUtils.getContext());
                } catch (Exception e) {
                    e.getMessage();
                }
                // Any lookup failure leaves adInfo null, which gives isLAT false and an empty id,
                // so nothing is stored.
                boolean isLAT = (adInfo != null && adInfo.isLimitAdTrackingEnabled());
                LogUtil.i(" Google ad id isLimitAdTrackingEnabled :" + isLAT);
                String id = (adInfo != null) ? adInfo.getId() : "";
                LogUtil.e("GID: " + id);
                if (!TextUtils.isEmpty(id)) {
                    SpUtil.setGoogleADID(id);
                }
            }
        });
    }
}
