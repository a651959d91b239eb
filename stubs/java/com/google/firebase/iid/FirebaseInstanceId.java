/*
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid): hands out this install's device token.
 * The token is made once, from random bytes, and kept in a preferences file of the app, so it stays
 * the same until the app's data is cleared. The Application is the one the running process holds
 * (ActivityThread.currentApplication(), read by reflection); before there is one, getToken()
 * answers null, as the real one does while no token is ready.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFERENCES_NAME = "com.google.firebase.iid";
    private static final String TOKEN_KEY = "token";

    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    /**
     * Needs no FirebaseApp: the real getInstance() uses the default FirebaseApp and throws
     * IllegalStateException when none has been initialized in the process.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The token of this install, made and stored on the first call; null while no app runs. */
    public synchronized String getToken() {
        Context context = currentApplication();
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN_KEY, null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            preferences.edit().putString(TOKEN_KEY, token).commit();
        }
        return token;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Log.e("FirebaseInstanceId", "no application: " + e.toString());
            return null;
        }
    }
}
