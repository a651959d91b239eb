/*
 * Stand-in for Google Play services' sign-in screen (the account chooser that getSignInIntent
 * opens). It shows nothing: when the intent names an account it returns RESULT_OK with the same
 * extras, otherwise RESULT_CANCELED, and finishes.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getStringExtra(GoogleSignInApi.EXTRA_ACCOUNT) != null) {
            setResult(RESULT_OK, new Intent().putExtras(intent));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
