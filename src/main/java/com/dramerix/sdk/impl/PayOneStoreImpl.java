/*
 * Handles ONE store purchases through a PurchaseClient built from the pay key. checkingAndTake
 * lists unconsumed purchases, purchaseSeverCheck sends a list of purchases to the back end's
 * pay_callback and consumes only those the back end confirms, and buy opens the store's purchase
 * screen. The class never chains these steps itself; its listeners hand purchase lists out, and
 * purchaseSeverCheck takes such a list back in.
 */
package com.dramerix.sdk.impl;

import android.app.Activity;

import com.dramerix.sdk.callback.HttpCallback;
import com.dramerix.sdk.http.WanRequestHelper;
import com.dramerix.sdk.onestore.OneStoreCheckListener;
import com.dramerix.sdk.onestore.OneStorePayListener;
import com.dramerix.sdk.onestore.OneStoreTakenListener;
import com.dramerix.sdk.utils.EventCountUtils;
import com.dramerix.sdk.utils.JsonUtils;
import com.dramerix.sdk.utils.LogUtil;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * ONE store payment flow for one activity: list unconsumed purchases, verify them with the server,
 * then consume them; buy with the order ID as the developer payload.
 */
public class PayOneStoreImpl {
    private Activity context;
    /**
     * The pay_type sent with each verification request.
     */
    public static String PAY_TYPE = "onestore";
    private PurchaseClient purchaseClient;

    public PayOneStoreImpl(Activity context, String payKey) {
        this.context = context;
        this.purchaseClient = new PurchaseClient(context, payKey);
    }

    public void checkingAndTake(final OneStoreCheckListener checkListener) {
        LogUtil.i("onestore purchase checking...");
        purchaseClient.queryPurchasesAsync(new PurchaseClient.Listener<List<PurchaseData>>() {
            @Override
            public void onSuccess(List<PurchaseData> purchaseDataList) {
                // An empty list is reported as an error, so onSuccess always receives at least one
                // purchase.
                if (purchaseDataList.isEmpty()) {
                    LogUtil.i("no purchase");
                    checkListener.onError("no purchase");
                } else {
                    LogUtil.i("have purchases. ");
                    checkListener.onSuccess(purchaseDataList);
                }
            }

            @Override
            public void onError(String msg) {
                checkListener.onError(msg);
            }
        });
    }

    /**
     * Consumes only the purchases whose token the server confirmed, and counts each one consumed.
     */
    public void purchaseSeverCheck(final List<PurchaseData> purchaseDataList, final OneStoreTakenListener takenListener) {
        LogUtil.i("sever checking..");
        // Each purchase is reduced to product ID, payload and token, and the JSON array text is
        // sent as the data field.
        JSONArray payInfo = new JSONArray();
        try {
            for (PurchaseData purchase : purchaseDataList) {
                payInfo.put(new JSONObject().put("productId", purchase.getProductId())
                        .put("developerPayload", purchase.getDeveloperPayload())
                        .put("purchaseToken", purchase.getPurchaseToken()));
            }
        } catch (JSONException e) {
            takenListener.onError(e.getMessage());
            return;
        }
        WanRequestHelper.getPayCallback(context, PAY_TYPE, payInfo.toString(), new HttpCallback() {
            @Override
            public void onHttpSuccess(String data) {
                // Both lists are read from the same answer: the tokens decide what to consume, and
                // okMap supplies amount and currency for counting.
                List<String> tokens = JsonUtils.getStringJSONArray(data);
                final List<Map<String, String>> okMap = JsonUtils.getPayCountInfo(data);
                final List<PurchaseData> okPurchase = new ArrayList<>();
                for (PurchaseData purchase : purchaseDataList) {
                    // Purchases are matched by token, and those the answer leaves out stay
                    // unconsumed. For example, if 3 are sent and the answer lists 2 tokens, 2 are
                    // consumed.
                    if (tokens.contains(purchase.getPurchaseToken())) {
                        okPurchase.add(purchase);
                    }
                }
                LogUtil.i("The number of  corrected is: " + okPurchase.size());
                // When nothing is confirmed, the listener gets an error and nothing is consumed.
                if (okPurchase.isEmpty()) {
                    takenListener.onError("no purchase confirmed");
                    return;
                }
                // A one-element array lets every consume listener count down one shared number
                // from inside an anonymous class.
                final int[] left = {okPurchase.size()};
                for (final PurchaseData purchase : okPurchase) {
                    purchaseClient.consumeAsync(purchase, new PurchaseClient.Listener<PurchaseData>() {
                        @Override
                        public void onSuccess(PurchaseData consumed) {
                            for (Map<String, String> count : okMap) {
                                if (consumed.getPurchaseToken().equals(count.get("purchaseToken"))) {
                                    // The developer payload is logged as the order ID, because buy
                                    // passes the order ID in that role.
                                    EventCountUtils.paySuccess(count.get("amount"), count.get("currency"), consumed.getDeveloperPayload());
                                }
                            }
                            taken();
                        }

                        @Override
                        public void onError(String msg) {
                            LogUtil.e("onestore consume error: " + msg);
                            // A failed consume still counts down, so takenListener.onSuccess fires
                            // once every consume has answered, even if some of them failed.
                            taken();
                        }

                        private void taken() {
                            // With 2 confirmed purchases, the first answer leaves 1 and the second
                            // leaves 0, so onSuccess is called once.
                            if (--left[0] == 0) {
                                takenListener.onSuccess();
                            }
                        }
                    });
                }
            }

            @Override
            public void onHttpError(String msg) {
                LogUtil.i("checking error : " + msg);
                takenListener.onError(msg);
            }
        });
    }

    public void buy(Activity activity, String orderId, String productId, String productName, final OneStorePayListener payListener) {
        LogUtil.i("onestore paying... orderId :" + orderId + " productId :" + productId);
        purchaseClient.launchPurchaseFlowAsync(activity, productId, productName, orderId, new PurchaseClient.Listener<PurchaseData>() {
            @Override
            public void onSuccess(PurchaseData purchase) {
                // The single purchase is wrapped in a list to fit the listener shape shared with
                // the check flow.
                payListener.onSuccess(Collections.singletonList(purchase));
            }

            @Override
            public void onError(String msg) {
                LogUtil.i("onestore pay error:" + msg);
                payListener.onError(msg);
            }
        });
    }
}
