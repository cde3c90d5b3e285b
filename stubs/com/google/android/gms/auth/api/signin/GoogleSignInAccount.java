/*
 * Stand-in for Google Play services' client (its work is done by Google Play services on a device).
 * A signed-in account: its ID and the ID token issued for the server client ID.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;

    GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
