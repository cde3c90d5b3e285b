/*
 * Told when verified purchases finish consuming, or why the process failed.
 */
package com.dramerix.sdk.googlepay;

public interface GooglePayTakenListener {
    void onError(String msg);

    void onSuccess();
}
