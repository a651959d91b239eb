/*
 * Stand-in for the Facebook Android SDK's LoginManager, on a plain stand-in sign-in service.
 * There is no Facebook here: a login cancels unless a test's own call has named the account to
 * sign in with, LoginManager.useAccount(email). Then the login succeeds at once with an access
 * token derived from that account (the same account always gets the same token, hex digits only),
 * granted the permissions the login asked for, and that token becomes the current one.
 */
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;
    private static String account;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Test hook: names the account (an e-mail address) the next logins sign in with; null names
     * none, so logins cancel again. The name stays until changed, also across logOut().
     */
    public static synchronized void useAccount(String email) {
        account = email;
    }

    /** Logs in at once: success for the named account, cancel when none is named. */
    public void logIn(Collection<String> permissions, FacebookCallback<LoginResult> callback) {
        // Reports to the callback passed in, before returning; the SDK's logInWithReadPermissions
        // opens a login activity and reports later through the callback registered on a
        // CallbackManager.
        String email;
        synchronized (LoginManager.class) {
            email = account;
        }
        if (email == null) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        AccessToken accessToken = new AccessToken(tokenFor(email), email, permissions);
        AccessToken.setCurrentAccessToken(accessToken);
        if (callback != null) {
            callback.onSuccess(new LoginResult(accessToken));
        }
    }

    /** Forgets the current access token. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static String tokenFor(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("facebook:" + email).getBytes(StandardCharsets.UTF_8));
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
