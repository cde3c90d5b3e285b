package com.dramerix.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dramerix.sdk.bean.PayInfo;
import com.dramerix.sdk.callback.HttpCallback;
import com.dramerix.sdk.http.WanRequestHelper;
import com.dramerix.sdk.impl.PayImpl;
import com.dramerix.sdk.impl.PayOneStoreImpl;
import com.dramerix.sdk.onestore.OneStorePayListener;
import com.dramerix.sdk.utils.JsonUtils;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import org.junit.After;
import org.junit.Test;

import java.util.List;

public class OneStorePayTest extends Host {
    private WebActivity web;

    private void pay() throws Exception {
        web = web();
        PayImpl.getInstance(web).setStoreType(PayImpl.STORE_TYPE_ONESTROE);
        PayImpl.getInstance(web).pay(new PayInfo(PRODUCT, "Gem pack"), callback);
        waitFor(() -> !answers.isEmpty());
    }

    @After
    public void googleAgain() {
        PayImpl.getInstance(web).setStoreType(PayImpl.STORE_TYPE_GOOGLE);
    }

    @Test
    public void paidPaySucceedsAndIsConsumed() throws Exception {
        // Must come before pay(), because pay() only returns after the outcome has arrived.
        PurchaseClient.payNextPurchase();
        pay();
        assertEquals("[success]", answers.toString());
        assertTrue(logged("pay counted: order order-1, 0.99 USD"));
    }

    @Test
    public void unpaidPayErrors() throws Exception {
        pay();
        // With no payNextPurchase call, the purchase is cancelled and the back end counts nothing.
        assertTrue(answers.get(0).startsWith("error: purchase cancelled"));
        assertFalse(logged("pay counted"));
    }

    @Test
    public void leftoverPurchaseIsSettledBeforeTheNextOrder() throws Exception {
        web = web();
        String[] order = {null};
        // Gets an order from the back end directly; since it is this back end's first order, it is
        // order-1.
        WanRequestHelper.getOrder(web, new PayInfo(PRODUCT, "Gem pack"), new HttpCallback() {
            @Override
            public void onHttpSuccess(String data) {
                order[0] = JsonUtils.getStringValue(data, "order_id");
            }

            @Override
            public void onHttpError(String msg) {
            }
        });
        waitFor(() -> order[0] != null);
        PurchaseClient.payNextPurchase();
        // Buys that order through a separate PayOneStoreImpl whose listener ignores the outcome,
        // leaving a paid purchase behind.
        new PayOneStoreImpl(web, "one-store-key").buy(web, order[0], PRODUCT, "Gem pack", new OneStorePayListener() {
            @Override
            public void onSuccess(List<PurchaseData> purchaseDataList) {
            }

            @Override
            public void onError(String msg) {
            }
        });
        pay();
        // The new pay is unpaid, yet the leftover purchase is counted under its own order, and the
        // new order is order-2, right after the leftover's.
        assertTrue(answers.get(0).startsWith("error: purchase cancelled"));
        assertTrue(logged("pay counted: order " + order[0] + ", 0.99 USD"));
        assertTrue(logged("order -> {\"cut\":\"0\",\"order_id\":\"order-2\""));
    }
}
