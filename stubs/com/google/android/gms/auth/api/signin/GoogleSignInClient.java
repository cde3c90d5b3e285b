/*
 * Stand-in for Google Play services' client (its work is done by Google Play services on a device).
 * It gives the sign-in screen's intent and ends the signed-in state.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra(GoogleSignIn.EXTRA_CLIENT_ID, options.serverClientId);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return new Task<>(null, null);
    }

    /**
     * This only signs out here, unlike the real revokeAccess.
     */
    public Task<Void> revokeAccess() {
        return signOut();
    }
}
