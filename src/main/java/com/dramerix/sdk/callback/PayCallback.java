package com.dramerix.sdk.callback;

/**
 * Outcome of one pay call for the game.
 */
public interface PayCallback {
    void onSuccess();

    /**
     * msg carries the reason the payment did not go through.
     */
    void onError(String msg);
}
