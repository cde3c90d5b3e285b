/*
 * Stand-in for ONE store's purchase client library, whose work is done by the ONE store app on a
 * device; here the store's state is kept in this process. It answers unpaid: a purchase ends
 * cancelled and nothing is owned, unless a test's own call to payNextPurchase() pays the next one,
 * which then stays owned until consumed. Listeners are called on the main thread.
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PurchaseClient {
    private static final List<PurchaseData> owned = new CopyOnWriteArrayList<>();
    private static final AtomicBoolean payNext = new AtomicBoolean();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Listener<T> {
        void onSuccess(T result);

        void onError(String msg);
    }

    /**
     * The key is ignored here, while the real client checks purchase signatures with it.
     */
    public PurchaseClient(Context context, String base64PublicKey) {
    }

    /** The test's own call: the next purchase flow is paid. */
    public static void payNextPurchase() {
        payNext.set(true);
    }

    public void queryPurchasesAsync(Listener<List<PurchaseData>> listener) {
        answer(listener, new ArrayList<>(owned), null);
    }

    public void consumeAsync(PurchaseData purchase, Listener<PurchaseData> listener) {
        answer(listener, purchase, owned.remove(purchase) ? null : "item not owned: " + purchase.getProductId());
    }

    public void launchPurchaseFlowAsync(Activity activity, String productId, String productName,
                                        String developerPayload, Listener<PurchaseData> listener) {
        PurchaseData purchase = new PurchaseData(productId, developerPayload, UUID.randomUUID().toString());
        boolean paid = payNext.getAndSet(false);
        if (paid) {
            owned.add(purchase);
        }
        answer(listener, purchase, paid ? null : "purchase cancelled by the user: " + productId);
    }

    /** Calls the listener on the main thread: onError when there is an error, else onSuccess. */
    private <T> void answer(final Listener<T> listener, final T result, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onSuccess(result);
                } else {
                    listener.onError(error);
                }
            }
        });
    }
}
