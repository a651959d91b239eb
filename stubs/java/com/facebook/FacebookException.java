/*
 * Stand-in for the Facebook Android SDK's FacebookException: a login or request failure.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
