package com.dramerix.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation.ActivityResult;

import com.dramerix.sdk.bean.PayInfo;
import com.dramerix.sdk.googlepay.GooglePayHelper;
import com.dramerix.sdk.googlepay.util.IabHelper;
import com.dramerix.sdk.googlepay.util.IabResult;
import com.dramerix.sdk.googlepay.util.Purchase;
import com.dramerix.sdk.impl.PayImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Future;

public class GooglePayTest extends Host {

    private List<String> owned() throws Exception {
        return billing.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    /**
     * Returns as soon as the pay is started, so the caller still has to answer the purchase screen
     * itself.
     */
    private WebActivity pay(String product) {
        WebActivity web = web();
        PayImpl.getInstance(web).pay(new PayInfo(product, "Gem pack"), callback);
        return web;
    }

    @Test
    public void paidPaySucceedsConsumedAndCounted() throws Exception {
        WebActivity web = pay(PRODUCT);
        deliver(web, screen(web, true));
        waitFor(() -> !answers.isEmpty());
        assertEquals("[success]", answers.toString());
        assertTrue(owned().isEmpty());
        // The order is order-1 because each test's fresh BackEnd numbers its orders from 1.
        assertTrue(logged("pay counted: order order-1, 0.99 USD"));
    }

    @Test
    public void unpaidPayErrorsAndThePayKeyIsAskedOnce() throws Exception {
        WebActivity web = pay(PRODUCT);
        deliver(web, screen(web, false));
        waitFor(() -> !answers.isEmpty());
        // A second pay on the same PayImpl; the log count below expects the pay key to be fetched
        // for the first pay only.
        PayImpl.getInstance(web).pay(new PayInfo(PRODUCT, "Gem pack"), callback);
        deliver(web, screen(web, false));
        waitFor(() -> answers.size() == 2);
        assertTrue(answers.get(1).startsWith("error: User canceled"));
        // Counts exact message matches, so across both pays there must be exactly one "getting pay
        // key..." line.
        assertEquals(1, ShadowLog.getLogs().stream().filter(log -> log.msg.equals("getting pay key...")).count());
        assertFalse(logged("pay counted"));
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        WebActivity web = pay(PRODUCT);
        ActivityResult paid = screen(web, true);
        String data = paid.getResultData().getStringExtra("INAPP_PURCHASE_DATA");
        // Edits the purchase JSON after it was signed, changing its payload from order-1 to
        // order-9, so the signature no longer matches the data.
        paid.getResultData().putExtra("INAPP_PURCHASE_DATA", data.replace("order-1", "order-9"));
        deliver(web, paid);
        waitFor(() -> !answers.isEmpty());
        assertTrue(answers.get(0).startsWith("error: Signature verification failed"));
        assertFalse(logged("pay counted"));
    }

    @Test
    public void backEndOrderErrorEndsInOnError() throws Exception {
        // No screen is answered here: the back end rejects the unknown product with status 400,
        // and its message must reach onError.
        pay("unknown_pack");
        waitFor(() -> !answers.isEmpty());
        assertTrue(answers.get(0), answers.get(0).contains("unknown product: unknown_pack"));
    }

    @Test
    public void timerTaskSettlesOnlyConfirmedLeftoversSilently() throws Exception {
        WebActivity web = pay(PRODUCT);
        // The paid result is never delivered, so order-1 stays owned and unsettled.
        screen(web, true);
        // Adds a second owned purchase whose payload is an order the back end never issued.
        billing.getBuyIntent(3, app.getPackageName(), PRODUCT, "inapp", "order-forged");
        billing.pay();
        // Drops the singleton so getInstance builds a new PayImpl that has no pay in progress.
        clear(PayImpl.class, "instance");
        PayImpl payImpl = PayImpl.getInstance(web);
        payImpl.startTimerTask();
        waitFor(() -> logged("pay counted: order order-1, 0.99 USD"));
        // Only the forged purchase remains owned, and no pay callback fired for the settled one.
        assertEquals(1, owned().size());
        assertTrue(owned().get(0).contains("order-forged"));
        assertTrue(answers.isEmpty());
        payImpl.cancelTimerTask();
        // Reads the private future field by reflection to check that cancelTimerTask cancelled the
        // scheduled task.
        Field future = PayImpl.class.getDeclaredField("future");
        future.setAccessible(true);
        assertTrue(((Future<?>) future.get(payImpl)).isCancelled());
        payImpl.destroyTimerTask();
    }

    @Test
    public void buySubsRunsTheSubscriptionFlow() throws Exception {
        WebActivity web = web();
        Purchase[] bought = {null};
        IabResult[] setup = {null};
        GooglePayHelper.connect(web, billing.publicKey(), result -> setup[0] = result);
        // Setup has to finish before buySubs, so the test waits for the connect callback.
        waitFor(() -> setup[0] != null);
        GooglePayHelper.buySubs(web, "vip_month", "order-7", (result, info) -> bought[0] = info);
        deliver(web, screen(web, true));
        // No waitFor follows deliver: these checks expect the purchase callback to have run inside
        // onActivityResult.
        assertEquals("vip_month", bought[0].getSku());
        assertEquals("order-7", bought[0].getDeveloperPayload());
        assertEquals(1, billing.getPurchases(3, app.getPackageName(), IabHelper.ITEM_TYPE_SUBS, null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }
}
