/*
 * Stand-in for the Facebook Android SDK's Profile: the profile of the logged-in user. The
 * stand-in sign-in service knows an account only by its e-mail address, which is its id.
 */
package com.facebook;

public final class Profile {

    private final String id;

    private Profile(String id) {
        this.id = id;
    }

    /** The profile of the current access token's user, or null when logged out. */
    public static Profile getCurrentProfile() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken == null ? null : new Profile(accessToken.getUserId());
    }

    public String getId() {
        return id;
    }
}
