/*
 * Stand-in for the Facebook Android SDK's CallbackManager: in the SDK it routes the login screen's
 * activity result to the registered callbacks. The stand-in login completes at once (see
 * LoginButton), so no activity result ever belongs to it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns whether the result was a login result; with the stand-in it never is. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
