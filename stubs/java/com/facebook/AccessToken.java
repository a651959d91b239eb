/*
 * Stand-in for the Facebook Android SDK's AccessToken: the token a login hands out, with the
 * account it belongs to and the permissions granted, and the current token of the app. Accounts of
 * the stand-in sign-in service are named by their e-mail address, which is also the user id.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    /**
     * Takes only the token, user id and permissions; the SDK constructor also needs an application
     * id, declined permissions, a token source and dates.
     */
    public AccessToken(String token, String userId, Collection<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions == null ? new HashSet<String>() : new HashSet<String>(permissions);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** Makes the token the current one; null forgets it (logged out). */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return Collections.unmodifiableSet(permissions);
    }
}
