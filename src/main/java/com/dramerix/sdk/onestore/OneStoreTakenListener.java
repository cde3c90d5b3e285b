package com.dramerix.sdk.onestore;

/**
 * Outcome of verifying and consuming ONE store purchases on the server side.
 */
public interface OneStoreTakenListener {
    /**
     * Called once every confirmed purchase has answered its consume, even if some failed.
     */
    void onSuccess();

    void onError(String msg);
}
