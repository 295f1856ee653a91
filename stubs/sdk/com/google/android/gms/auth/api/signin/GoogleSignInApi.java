/*
 * Stand-in for Google sign-in. No Google account service is here: the sign-in screen's intent
 * carries a new server auth code for the client ID the options asked it for; the result the
 * screen returns succeeds with that code, fails with DEVELOPER_ERROR (10) without a client ID,
 * and is cancelled (12501) when the screen returned no data.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private String pendingAuthCode;

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = (GoogleSignInOptions) client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        String clientId = options == null ? null : options.getServerClientId();
        pendingAuthCode = clientId == null || clientId.isEmpty() ? null : "google-code-" + UUID.randomUUID();
        return new Intent(ACTION_SIGN_IN).putExtra("server_client_id", clientId);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String code = pendingAuthCode;
        pendingAuthCode = null;
        if (data == null) {
            return new GoogleSignInResult(null, new Status(12501));
        }
        if (code == null) {
            return new GoogleSignInResult(null, new Status(10));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(code), new Status(0));
    }
}
