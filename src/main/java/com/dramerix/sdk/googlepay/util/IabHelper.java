/*
 * Wraps Play's billing service for setup, inventory, purchase and consume. startSetup must bind
 * and connect first, because every later call goes through the service field it fills, and dispose
 * unbinds and clears it. Inventory queries and consumes run on the shared pool and post their
 * listener call to the main thread. A purchase is split in two: launchPurchaseFlow stores a
 * request code and listener, and the activity result comes back through handleActivityResult,
 * which clears them. Owned items and new purchases both pass through verify before they become
 * Purchase objects.
 */
package com.dramerix.sdk.googlepay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.dramerix.sdk.thread.ThreadPoolProxyFactory;
import com.dramerix.sdk.utils.LogUtil;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's client of Google Play's in-app billing service (API 3). It queries and consumes on the
 * shared pool, calls its listeners on the main thread, and accepts only purchases whose signature
 * verifies with the public key it was given.
 */
public class IabHelper {
    /**
     * IabResult treats only 0 as success; the negative codes below mark failures raised inside
     * this helper rather than codes returned by the service.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_SETUP_FAILED = -1008;

    /**
     * Item type strings sent to the service: queries and the one-time flow use inapp, and the
     * subscription flow uses subs.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Billing API version passed with every service call.
     */
    private static final int API = 3;

    private final Context context;
    private final String publicKey;
    /**
     * Lets pool threads hand listener calls back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; calls made outside that
     * window have no service to talk to.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConn;
    /**
     * This and purchaseListener describe the one purchase screen now open; handleActivityResult
     * matches on this code and needs the listener to be non-null, so only one flow is tracked at a
     * time.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context, so the helper does not hold on to an activity that is
        // passed in.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    service = IInAppBillingService.Stub.asInterface(binder);
                    // The response of isBillingSupported becomes the setup result, so setup
                    // succeeds only when that call returns 0 for one-time items.
                    listener.onIabSetupFinished(new IabResult(service.isBillingSupported(API, context.getPackageName(), ITEM_TYPE_INAPP), "Setup"));
                } catch (Exception e) {
                    // Any exception while asking the service, such as a remote failure, is
                    // reported as a setup failure instead of escaping the binder callback.
                    listener.onIabSetupFinished(new IabResult(IABHELPER_SETUP_FAILED, "Billing service unavailable: " + e));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When bindService returns false, no connection callback will come. The connection is
        // dropped so that dispose will not unbind it, and the listener hears of the failure at
        // once.
        if (!context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
            serviceConn = null;
            listener.onIabSetupFinished(new IabResult(IABHELPER_SETUP_FAILED, "Billing service unavailable"));
        }
    }

    public void dispose() {
        if (serviceConn != null) {
            context.unbindService(serviceConn);
        }
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Lists the owned one-time products, each checked against the public key, and their details.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Runs queryInventory off the main thread; any exception it throws, including one from
        // verify, becomes a REMOTE_EXCEPTION result for the whole query.
        ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryInventory(inv);
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Inventory: " + e);
                }
                final IabResult done = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is passed on only with a successful result; a listener
                        // that gets a failure gets null.
                        listener.onQueryInventoryFinished(done, done.isSuccess() ? inv : null);
                    }
                });
            }
        });
    }

    private IabResult queryInventory(Inventory inv) throws Exception {
        String pkg = context.getPackageName();
        // Owned one-time items; a nonzero RESPONSE_CODE ends the query with that code before any
        // details are asked for.
        Bundle owned = service.getPurchases(API, pkg, ITEM_TYPE_INAPP, null);
        if (owned.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(owned.getInt("RESPONSE_CODE"), "Owned items");
        }
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        ArrayList<String> skus = new ArrayList<>();
        // The data and signature lists are parallel. An item whose signature does not verify is
        // left out of both the purchases and the SKU list. For example, with two owned items where
        // only one verifies, ITEM_ID_LIST holds one SKU.
        for (int i = 0; i < data.size(); i++) {
            if (verify(data.get(i), signatures.get(i))) {
                Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                inv.purchases.add(purchase);
                skus.add(purchase.getSku());
            }
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        // Details are fetched only for verified SKUs, and the final result carries this details
        // call's response code, not the owned-items code.
        Bundle details = service.getSkuDetails(API, pkg, ITEM_TYPE_INAPP, query);
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inv.skuDetails.add(new SkuDetails(json));
        }
        return new IabResult(details.getInt("RESPONSE_CODE"), "Inventory");
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /** Starts the store's purchase screen; its answer comes through handleActivityResult. */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // The service answers with a bundle holding a response code and, on success, the
            // PendingIntent for the store's purchase screen.
            Bundle buyIntentBundle = service.getBuyIntent(API, context.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored just before the screen starts, so handleActivityResult can recognise the
            // answer that comes back.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            // The answer arrives in the activity's onActivityResult under this request code, and
            // the activity must pass it to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Clearing the listener stops a later activity result with the same code from reaching
            // a flow that has already reported failure here.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
        }
    }

    /** Hands the purchase screen's answer to the purchase listener; false when it is not ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another code, or one with no flow pending, returns false so the activity
        // can handle it some other way.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener is called, so a second result with the same code returns
        // false.
        purchaseListener = null;
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        Purchase purchase = null;
        // A cancel becomes USER_CANCELLED. Missing data, any other result code, or a nonzero
        // RESPONSE_CODE extra becomes BAD_RESPONSE; an absent extra reads as 0 and passes. Only
        // the remaining case reaches verification.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null || resultCode != Activity.RESULT_OK || data.getIntExtra("RESPONSE_CODE", 0) != 0) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // A signature that fails, or data that throws in verify or in JSON parsing, leaves
                // purchase null and sets a failing result.
                if (!verify(purchaseData, signature)) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                } else {
                    purchase = new Purchase(purchaseData, signature);
                }
            } catch (Exception e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes each purchase in turn; results.get(i) is the outcome for purchases.get(i). */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<>();
                // Consumes run one after another on one pool thread. A failure is recorded and the
                // loop goes on to the next purchase.
                for (Purchase purchase : purchases) {
                    try {
                        // The purchase token tells the service which purchase to consume, and the
                        // service's response code becomes that purchase's result.
                        results.add(new IabResult(service.consumePurchase(API, context.getPackageName(), purchase.getToken()), "Consume " + purchase.getSku()));
                    } catch (Exception e) {
                        results.add(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Consume " + purchase.getSku() + ": " + e));
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        });
    }

    /** SHA1withRSA over the purchase data, with the base64 X.509 public key. */
    private boolean verify(String signedData, String signature) throws Exception {
        // The key is decoded from base64 X.509 on each call; a malformed key or signature throws
        // here rather than returning false.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(key);
        // The signature covers the exact UTF-8 bytes of the JSON string as received, so the data
        // must be verified before it is parsed or re-serialized.
        sig.update(signedData.getBytes("UTF-8"));
        boolean verified = sig.verify(Base64.decode(signature, Base64.DEFAULT));
        // A failed check is logged together with the data, and the caller drops the purchase.
        if (!verified) {
            LogUtil.e("purchase signature does not verify: " + signedData);
        }
        return verified;
    }
}
