/*
 * Drives Google Play billing for one activity and billing key. connectAndCheck connects through
 * GooglePayHelper on first use, tracked by isConnect, then queries the inventory and hands the
 * purchases and product details to the check listener. purchaesTaking sends those lists to the
 * server and keeps only the purchases whose tokens the server returns. It then consumes them and
 * records a pay-success event for each one consumed successfully. googlePay launches a product
 * purchase, and its result arrives only after the activity result reaches
 * GooglePayHelper.onPayResult.
 */
package com.dramerix.sdk.impl;

import android.app.Activity;

import com.dramerix.sdk.callback.HttpCallback;
import com.dramerix.sdk.googlepay.GooglePayCheckListener;
import com.dramerix.sdk.googlepay.GooglePayHelper;
import com.dramerix.sdk.googlepay.GooglePayListener;
import com.dramerix.sdk.googlepay.GooglePayTakenListener;
import com.dramerix.sdk.googlepay.util.IabHelper;
import com.dramerix.sdk.googlepay.util.IabResult;
import com.dramerix.sdk.googlepay.util.Inventory;
import com.dramerix.sdk.googlepay.util.Purchase;
import com.dramerix.sdk.googlepay.util.SkuDetails;
import com.dramerix.sdk.http.WanRequestHelper;
import com.dramerix.sdk.utils.EventCountUtils;
import com.dramerix.sdk.utils.JsonUtils;
import com.dramerix.sdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PayGoogleImpl {
    private Activity context;
    private String payKey;
    /**
     * Pay type sent with the server verification request.
     */
    public static String PAY_TYPE = "google";
    /**
     * Set only from the setup callback; once true, later checks skip connecting and query straight
     * away.
     */
    private boolean isConnect = false;

    public PayGoogleImpl(Activity context, String payKey) {
        this.context = context;
        this.payKey = payKey;
    }

    public void connectAndCheck(final GooglePayCheckListener checkListener) {
        LogUtil.i("google purchase checking...");
        if (checkListener == null) {
            LogUtil.e("checkListener is null");
            return;
        }

        if (!isConnect) {
            LogUtil.e("google play has not connected.");
            LogUtil.i("google play connecting...");
            GooglePayHelper.connect(context, payKey, new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public void onIabSetupFinished(IabResult result) {
                    // A failed setup leaves isConnect false, so the next check tries to connect
                    // again.
                    if (result.isFailure()) {
                        isConnect = false;
                        LogUtil.e("google play connect failed :" + result.getMessage());
                        checkListener.checkError(result.getMessage());
                    } else {
                        isConnect = true;
                        LogUtil.i("google play connect success");
                        startChecking(checkListener);
                    }
                }
            });
        } else {
            startChecking(checkListener);
        }
    }


    private void startChecking(final GooglePayCheckListener checkListener) {
        LogUtil.i("searching purchases... ");
        try {
            GooglePayHelper.searchProductInfo(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isFailure()) {
                        LogUtil.i("searching failed..");
                        checkListener.checkError(result.getMessage());
                    } else {
                        LogUtil.i("searching success.");
                        // An empty inventory is reported through checkError with "no purchase",
                        // not through checkSuccess with empty lists.
                        if (inv == null || !inv.hasGoods()) {
                            LogUtil.i("no purchase");
                            checkListener.checkError("no purchase");
                        } else {
                            LogUtil.i("have purchases. ");
                            checkListener.checkSuccess(inv.getAllPurchases(), inv.getAllSkuDetails());
                        }
                    }
                }
            });
        } catch (Exception e) {
            // searchProductInfo logs and rethrows an error in starting the query.
            checkListener.checkError(e.getMessage());
        }
    }

    /**
     * Expects the lists from a successful check; a null or empty purchase list fails at once,
     * without a server request.
     */
    public void purchaesTaking(final List<Purchase> payList, final List<SkuDetails> skuDetails, final GooglePayTakenListener payTakenListener) {
        LogUtil.i("purchase taking..");
        if (payTakenListener == null) {
            LogUtil.e("payTakenListener is null.");
            return;
        }
        if (payList == null || payList.size() == 0) {
            String msg = "Purchase list is empty.";
            LogUtil.e(msg);
            payTakenListener.onError(msg);
            return;
        }
        LogUtil.i("sever checking..");
        // Purchases and product details go into one JSON payload, which is reused in the error log
        // record.
        final String payInfo = JsonUtils.getPayData(payList, skuDetails);
        WanRequestHelper.getPayCallback(context, PAY_TYPE, payInfo, new HttpCallback() {
            @Override
            public void onHttpSuccess(final String data) {
                LogUtil.i("checking Success...");
                // The server answers with the purchase tokens it accepted; only purchases matching
                // those tokens are consumed.
                List<String> list = JsonUtils.getStringJSONArray(data);
                LogUtil.i("The number of checked list is :" + list.size());
                List<Purchase> okPurchase = getCheckedPurchases(list, payList);
                String msg = "The number of  corrected is: " + okPurchase.size();
                LogUtil.i(msg);
                // When nothing is confirmed, nothing is consumed, and the caller gets the count
                // message as the error.
                if (okPurchase.size() == 0) {
                    payTakenListener.onError(msg);
                } else {
                    LogUtil.i("start taking...");
                    try {
                        GooglePayHelper.useAllProduct(okPurchase, new IabHelper.OnConsumeMultiFinishedListener() {
                            @Override
                            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                                LogUtil.i("taking finish");
                                // onSuccess fires once consumption finishes, whatever the
                                // individual results; only the counting below looks at them.
                                payTakenListener.onSuccess();
                                // Amount and currency per token come from the same server
                                // response, not from the product details.
                                List<Map<String, String>> okMap = JsonUtils.getPayCountInfo(data);
                                countPaySuccess(purchases, results, okMap);
                            }
                        });
                    } catch (Exception e) {
                        payTakenListener.onError(e.getMessage());
                    }
                }
            }

            @Override
            public void onHttpError(String msg) {
                LogUtil.i("checking error : " + msg);
                payTakenListener.onError(msg);
                // The failed request payload and the error text are uploaded together as one log
                // record.
                String record = "request:\n" + payInfo + "\n" +
                        "result:\n" + msg;
                WanRequestHelper.uploadLog(context, record, null);
            }
        });
    }

    /**
     * Builds the confirmed list in the order of the server tokens; for example, tokens [t2] with
     * purchases p1(t1) and p2(t2) give [p2]. A token repeated in the list adds its purchase again,
     * and an empty token list gives an empty result.
     */
    private List<Purchase> getCheckedPurchases(List<String> tokens, List<Purchase> purchases) {
        List<Purchase> okPurchase = new ArrayList<Purchase>();
        if (tokens.size() == 0) {
            LogUtil.i("server callback token list size is 0");
        } else {
            for (String token : tokens) {
                for (Purchase purchase : purchases) {
                    if (token.equals(purchase.getToken())) {
                        okPurchase.add(purchase);
                    }
                }
            }
        }
        return okPurchase;
    }

    /**
     * Treats results as parallel to purchases, so results[i] belongs to purchases[i]. With
     * purchases [A, B] and results [success, failure], only A is matched against okMap by
     * purchaseToken. A is reported with its amount, its currency and its developer payload as the
     * order id.
     */
    private void countPaySuccess(List<Purchase> purchases, List<IabResult> results, List<Map<String, String>> okMap) {
        if (results == null || results.size() <= 0)
            return;
        List<Purchase> takenPurchases = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).isSuccess()) {
                takenPurchases.add(purchases.get(i));
            }
        }
        if (takenPurchases.size() > 0) {
            LogUtil.i("counting...");
            for (Purchase purchase : takenPurchases) {
                for (int i = 0; i < okMap.size(); i++) {
                    String token = okMap.get(i).get("purchaseToken");
                    if (purchase.getToken().equals(token)) {
                        String currencyCode = okMap.get(i).get("currency");
                        String orderId = purchase.getDeveloperPayload();
                        String amount = okMap.get(i).get("amount");

                        EventCountUtils.paySuccess(amount, currencyCode, orderId);
                        LogUtil.i("counted :" + orderId + "  currencyCode:" + currencyCode + "  amount：" + amount);
                    }
                }
            }
        }
    }

    public void googlePay(String orderId, String productId, final GooglePayListener googlePayListener) {
        LogUtil.i("google paying...");
        LogUtil.i("orderId :" + orderId);
        LogUtil.i("productId :" + productId);
        if (googlePayListener == null) {
            LogUtil.e("googlePayListener is null");
            return;
        }
        // Exceptions thrown while launching the purchase are turned into onError for the listener.
        try {
            GooglePayHelper.buyProduct(context, productId, orderId, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    if (result.isFailure()) {
                        LogUtil.i("google pay error:" + result.getMessage());
                        googlePayListener.onError(result.getMessage());
                    } else {
                        LogUtil.i("google pay success");
                        googlePayListener.onSuccess(info);
                    }
                }
            });
        } catch (Exception e) {
            googlePayListener.onError(e.getMessage());
        }

    }
}
