/*
 * Tests GoogleLoginHelper's sign-in, sign-out and revoke calls, and the storing of the advertising
 * ID, on a WebActivity built by Host. login() starts the sign-in, takes the screen that
 * Robolectric recorded and answers it with an OK result, with or without an account extra, so the
 * helper's result handling runs inside the call. The callback records each ID token or error in
 * tokens. Host clears the helper's statics before each test, so each test that signs in must set
 * the server client ID itself.
 */
package com.dramerix.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dramerix.sdk.googlepay.GoogleLoginCallback;
import com.dramerix.sdk.googlepay.GoogleLoginHelper;
import com.dramerix.sdk.googlepay.GooglePayHelper;
import com.dramerix.sdk.utils.SpUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginTest extends Host {
    private final List<String> tokens = new ArrayList<>();
    private final GoogleLoginCallback loginCallback = new GoogleLoginCallback() {
        @Override
        public void onSuccess(String idToken) {
            tokens.add(idToken);
        }

        @Override
        public void onError(String msg) {
            tokens.add("error: " + msg);
        }
    };

    /** Starts googleLogin and answers its sign-in screen with the account. */
    private void login(WebActivity web, String account) {
        GoogleLoginHelper.googleLogin(web, loginCallback);
        IntentForResult signIn = shadowOf(web).getNextStartedActivityForResult();
        // The sign-in screen must be started under request code 9999, and the answer is sent back
        // under that same code.
        assertEquals(9999, signIn.requestCode);
        // Copies the sign-in intent so that its extras go back with the answer.
        Intent answer = new Intent(signIn.intent);
        if (account != null) {
            answer.putExtra(GoogleSignIn.EXTRA_ACCOUNT, account);
        }
        web.onActivityResult(signIn.requestCode, Activity.RESULT_OK, answer);
    }

    @Test
    public void loginGivesTheIdTokenForClientAndAccount() {
        WebActivity web = web();
        GoogleLoginHelper.setGoogleServerClientId("client-1");
        login(web, "alice");
        GoogleLoginHelper.setGoogleServerClientId("client-2");
        login(web, "alice");
        login(web, "bob");
        // Changing the client ID or the account must each give a different token, so three
        // distinct tokens are expected; errors and nulls are left out of the count.
        assertEquals(3, tokens.stream().filter(t -> t != null && !t.startsWith("error")).distinct().count());
    }

    @Test
    public void withoutClientIdNoScreenStartsAndNoCallbackFires() {
        WebActivity web = web();
        GoogleLoginHelper.googleLogin(web, loginCallback);
        // Without a client ID, googleLogin starts no screen and reports nothing, not even an
        // error.
        assertNull(shadowOf(web).getNextStartedActivityForResult());
        assertTrue(tokens.isEmpty());
    }

    @Test
    public void answerWithoutAccountGivesAnError() {
        GoogleLoginHelper.setGoogleServerClientId("client-1");
        login(web(), null);
        // An answer with no account must give error 12501 with an empty message.
        assertEquals(Arrays.asList("error: 12501: "), tokens);
    }

    @Test
    public void signOutAndRevokeActOnlyAfterLogin() {
        WebActivity web = web();
        List<String> revoked = new ArrayList<>();
        // Before any login, signOut logs a failure and revokeAccess never calls back.
        GoogleLoginHelper.signOut();
        new GoogleLoginHelper().revokeAccess(task -> revoked.add("revoked"));
        assertTrue(logged("google Sign-out failed"));
        assertTrue(revoked.isEmpty());

        GoogleLoginHelper.setGoogleServerClientId("client-1");
        login(web, "alice");
        // Clears the log so the failure message from the first half cannot satisfy the check that
        // follows.
        ShadowLog.clear();
        GoogleLoginHelper.signOut();
        new GoogleLoginHelper().revokeAccess(task -> revoked.add("revoked"));
        assertFalse(logged("google Sign-out failed"));
        assertEquals(1, revoked.size());
        // After destroy, revoke is silent again, as it was before login.
        GoogleLoginHelper.destroy();
        GoogleLoginHelper.signOut();
        new GoogleLoginHelper().revokeAccess(task -> revoked.add("revoked"));
        assertEquals(1, revoked.size());
    }

    @Test
    public void advertisingIdIsStored() throws Exception {
        web();
        GooglePayHelper.getGoogleAdId();
        waitFor(() -> SpUtil.getGoogleADID().equals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId()));
    }
}
