/*
 * Stand-in for Google Play services' GoogleSignInApi, on a plain stand-in sign-in service. There
 * is no Google here: a sign-in is cancelled unless a test's own call has named the account to sign
 * in with, GoogleSignInApi.useAccount(email). Then the sign-in intent carries that account and, when
 * the options requested one, an ID token derived from it (the same account always gets the same
 * token, hex digits only). The intent opens SignInHubActivity, which hands it back as its result.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleSignInApi {

    /** Status code of a cancelled sign-in (GoogleSignInStatusCodes.SIGN_IN_CANCELLED). */
    public static final int SIGN_IN_CANCELLED = 12501;

    static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.api.signin.ACCOUNT";
    static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.ID_TOKEN";

    private static String account;

    /**
     * Test hook: names the account (an e-mail address) the next sign-ins sign in with; null names
     * none, so sign-ins are cancelled again. The name stays until changed, also across signOut.
     */
    public static synchronized void useAccount(String email) {
        account = email;
    }

    /** Signs out of the client's session; the stand-in keeps no session, so this always succeeds. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    /**
     * The outcome is fixed when the intent is built, from the account named at that moment; in
     * Play services the user picks the account on the sign-in screen.
     */
    public Intent getSignInIntent(GoogleApiClient client) {
        String email;
        synchronized (GoogleSignInApi.class) {
            email = account;
        }
        Intent intent = new Intent(client.getContext(), SignInHubActivity.class);
        if (email != null) {
            intent.putExtra(EXTRA_ACCOUNT, email);
            GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
            if (options != null && options.getServerClientId() != null) {
                intent.putExtra(EXTRA_ID_TOKEN, idTokenFor(email));
            }
        }
        return intent;
    }

    /** Succeeds when the result intent carries an account, else reports a cancelled sign-in. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ACCOUNT) == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "SIGN_IN_CANCELLED"));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN)), Status.RESULT_SUCCESS);
    }

    private static String idTokenFor(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("google:" + email).getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) {
                token.append(String.format("%02x", b & 0xff));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
