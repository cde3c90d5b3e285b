/*
 * Stand-in for Google Play's in-app billing service, which the store app runs on a device. The
 * host's part registers it for the bind intent. It sells the products its creator lists, keeps the
 * owned purchases and consumes them by token. It answers unpaid: nothing is owned and the purchase
 * screen comes back cancelled, unless a test's own call to pay() pays the open screen; that
 * purchase carries its payload and is signed with this stand-in's own key (publicKey()).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final KeyPair keys;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    /** token -> {type, sku, purchase JSON, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private String[] screen;
    private String[] paid;

    public BillingService(Context context) throws Exception {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    public synchronized void addProduct(String sku, String type, String price, String currency) throws Exception {
        products.put(sku, new JSONObject().put("productId", sku).put("type", type)
                .put("price", price).put("price_currency_code", currency));
    }

    public String publicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** The test's own call: the open purchase screen is paid and the purchase owned. */
    public synchronized void pay() throws Exception {
        JSONObject purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", screen[0]).put("productId", screen[1])
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", screen[3]).put("purchaseToken", UUID.randomUUID().toString());
        String json = purchase.toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes("UTF-8"));
        paid = new String[]{screen[2], screen[1], json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)};
        owned.put(purchase.getString("purchaseToken"), paid);
    }

    /** The purchase screen's answer: cancelled unless pay() paid it. */
    public synchronized ActivityResult screenResult() {
        ActivityResult result = new ActivityResult(Activity.RESULT_CANCELED, null);
        if (paid != null) {
            result = new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", paid[2]).putExtra("INAPP_DATA_SIGNATURE", paid[3]));
        }
        screen = null;
        paid = null;
        return result;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // An unknown SKU throws here, unlike the real service, which leaves it out of
            // DETAILS_LIST.
            details.add(products.get(sku).toString());
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        JSONObject product = products.get(sku);
        if (product == null || !type.equals(product.optString("type"))) {
            // Only this failure path sets RESPONSE_CODE; the real service also sends 0 on success.
            bundle.putInt("RESPONSE_CODE", 4);
        } else {
            screen = new String[]{packageName, sku, type, developerPayload};
            Intent intent = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Unlike the real service, this ignores the continuation token, returns everything in one
        // page and sends no RESPONSE_CODE.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                data.add(purchase[2]);
                signatures.add(purchase[3]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) == null ? 8 : 0;
    }
}
