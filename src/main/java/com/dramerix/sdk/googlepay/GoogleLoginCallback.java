package com.dramerix.sdk.googlepay;

/**
 * Outcome of googleLogin; onSuccess gets the ID token.
 */
public interface GoogleLoginCallback {
    void onSuccess(String idToken);

    /**
     * Called in place of onSuccess when no ID token was obtained.
     */
    void onError(String msg);
}
