/*
 * Signs a user in with Google, requesting email, account id and an ID token for a configured
 * server client id, and hands that ID token to a caller's callback. setGoogleServerClientId must
 * run first. googleLogin then builds the sign-in client, keeps the client and the callback in
 * static fields, and starts the sign-in activity. The host activity has to pass its result to
 * onActivityResult, which turns it into onSuccess or onError. signOut and revokeAccess act on the
 * client kept from the last googleLogin, and destroy drops it.
 */
package com.dramerix.sdk.googlepay;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dramerix.sdk.utils.LogUtil;
import com.dramerix.sdk.utils.SpUtil;

public class GoogleLoginHelper {

    /**
     * Request code that ties the sign-in activity result back to onActivityResult; results with
     * any other code are ignored there.
     */
    private static final int RC_GET_AUTH_CODE = 9999;
    /**
     * Used for the ID-token request; stays null until a non-empty id is set.
     */
    private static String GOOGLE_SERVER_CLIENT_ID;
    private static GoogleSignInClient googleSignInClient;
    /**
     * Callback of the most recent googleLogin call; a later call replaces it, so only the latest
     * caller hears the result.
     */
    private static GoogleLoginCallback googleLoginCallback;

    public static String getGoogleServerClientId() {
        return GOOGLE_SERVER_CLIENT_ID;
    }

    public static void setGoogleServerClientId(String googleServerClientId) {
        LogUtil.i("googleServerClientId: " + googleServerClientId);
        // A null or empty id is ignored and any earlier value is kept; a valid one is also
        // persisted through SpUtil.setGoogleADID.
        if (!TextUtils.isEmpty(googleServerClientId)) {
            GOOGLE_SERVER_CLIENT_ID = googleServerClientId;
            SpUtil.setGoogleADID(googleServerClientId);
        }
    }

    public static void googleLogin(Activity context, GoogleLoginCallback loginCallback) {
        if (context == null) {
            LogUtil.e("google login failed. context is null:");
            return;
        }
        LogUtil.i("google login context: " + context.getPackageName());
        // Without a client id no ID token can be requested, so the flow stops here and the
        // callback is neither stored nor called.
        if (TextUtils.isEmpty(GOOGLE_SERVER_CLIENT_ID)) {
            LogUtil.e("google login failed. client ID is null");
            return;
        }
        googleLoginCallback = loginCallback;
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestIdToken(GOOGLE_SERVER_CLIENT_ID)
                .build();
        googleSignInClient = GoogleSignIn.getClient(context, gso);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        context.startActivityForResult(signInIntent, RC_GET_AUTH_CODE);
    }


    /**
     * Returns the signed-in account, or null when the request code is not ours or sign-in failed;
     * an ApiException reaches the callback's onError with its message.
     */
    public static GoogleSignInAccount onActivityResult(int requestCode, int resultCode, Intent data) {
        GoogleSignInAccount result = null;
        if (requestCode == RC_GET_AUTH_CODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                result = task.getResult(ApiException.class);
                // A null account is reported through loginFailed rather than onSuccess.
                loginSuccess(result);
            } catch (ApiException e) {
                LogUtil.e("Sign-in failed" + e);
                loginFailed(e.getMessage());
            }
        }
        return result;
    }

    private static void loginSuccess(GoogleSignInAccount account) {
        if (account == null) {
            loginFailed("account is null");
        } else {
            if (googleLoginCallback != null) {
                LogUtil.i("google login success: " + account.getId());
                // Only the ID token goes to the caller; the account id is just logged.
                googleLoginCallback.onSuccess(account.getIdToken());
            }
        }
    }

    private static void loginFailed(String msg) {
        if (googleLoginCallback != null) {
            LogUtil.i("google login error: " + msg);
            googleLoginCallback.onError(msg);
        }
    }


    public static void signOut() {
        if (googleSignInClient == null) {
            LogUtil.e("google Sign-out failed. signInClient is null");
            return;
        }
        googleSignInClient.signOut();
    }

    public void revokeAccess(OnCompleteListener<Void> completeListener) {
        if (googleSignInClient == null) {
            LogUtil.e("google revokeAccess failed. signInClient is null");
            return;
        }
        googleSignInClient.revokeAccess().addOnCompleteListener(completeListener);
    }

    public static void destroy() {
        // After this, signOut and revokeAccess log and return until googleLogin builds a new
        // client.
        googleSignInClient = null;
    }

}
