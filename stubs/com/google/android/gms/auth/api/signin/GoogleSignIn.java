/*
 * Stand-in for Google Play services' client (its work is done by Google Play services on a device).
 * The sign-in screen's intent carries the requested server client ID (EXTRA_CLIENT_ID);
 * the host's part answers with that intent plus the chosen account (EXTRA_ACCOUNT). The ID token is
 * made from the client ID and the account, so it differs when either differs.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String EXTRA_CLIENT_ID = "com.google.android.gms.auth.SERVER_CLIENT_ID";
    public static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.ACCOUNT";
    /** The account signed in on this device stand-in, until sign-out or revoke. */
    static GoogleSignInAccount signedIn;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String account = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        String clientId = data == null ? null : data.getStringExtra(EXTRA_CLIENT_ID);
        if (account == null || clientId == null) {
            return new Task<>(null, new ApiException(12501));
        }
        // The token is only base64 of these JSON claims and is unsigned, unlike a real ID token,
        // which is a signed JWT.
        String claims = "{\"aud\":\"" + clientId + "\",\"sub\":\"" + account + "\"}";
        signedIn = new GoogleSignInAccount(account,
                Base64.encodeToString(claims.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        return new Task<>(signedIn, null);
    }
}
