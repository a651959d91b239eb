/*
 * Stand-in for Google Play services' GoogleSignInAccount: the signed-in account, with the ID
 * token the stand-in sign-in service issued for it.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    /** The ID token, or null when the sign-in did not request one. */
    public String getIdToken() {
        return idToken;
    }
}
