/*
 * Runs the sign-in screen, which offers three routes: a username and password form, Google sign-in
 * and Facebook sign-in. The form posts to a token endpoint. Each social route gets a provider
 * token, and socialLogin trades it with the app's web service for a private token. Each successful
 * route writes private_token and the login flags through AppController's preferences editor,
 * commits them, opens NavigationActivity and finishes this screen. Google results come back
 * through onActivityResult under googleSignInRequestCode, and any other request code goes to the
 * Facebook CallbackManager. An unverified password account is sent to OTP instead, and an
 * otpVerified flag found on resume replaces this screen with Blank.
 */
package app.garrero;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the Google client's connection callbacks so that onConnected can sign the user out
 * once the client connects.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
    EditText  emailInput, passwordInput, phoneNumberInput;
    TextView loginText, registerText, forgotText, proceedPasswordResetText;
    Button homeButton;
    SignInButton googleSignInButton;
    LoginButton facebookLoginButton;
    /**
     * Written only by fetchFacebookEmail, which sets it to "." before reading the Graph response.
     * socialLogin does not read it.
     */
    String email = "";
    GoogleApiClient googleApiClient;
    /**
     * onActivityResult compares against this value. A result with any other code is treated as
     * Facebook's.
     */
    int googleSignInRequestCode = 1;
    ProgressDialog progressDialog;
    CallbackManager callbackManager;
    /**
     * Both requests are stored in fields so their own response listeners can call deliverError on
     * them when parsing fails.
     */
    StringRequest loginRequest, socialLoginRequest;
    Dialog phoneDialog;
    /**
     * Holds the provider token for the pending social login: the Facebook access token or the
     * Google ID token. socialLogin URI-encodes it into its URL.
     */
    String token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the flag here means the redirect in onResume fires only if the flag is set
        // again after this screen was created.
        AppController.getInstance().otpVerified = false;

        setContentView(R.layout.activity_login);
        if (AppController.getInstance().deviceLimitReached) {
            // The flag is cleared before the dialog is shown, so the notice appears once per time
            // it is raised.
            AppController.getInstance().deviceLimitReached = false;

            AppController.getInstance().showMessageDialog("Sorry, You are not allowed to use the app on more than 3 devices with same id ! Please write to us on support@company.example if u want to access the app on more than 3 devices", LoginActivity.this);
        }

        // Built once and reused each time the forgot link is tapped. Its views live in the popup
        // layout, so they must be looked up through phoneDialog and not through the activity.
        phoneDialog = new Dialog(this);
        phoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        phoneDialog.setContentView(R.layout.phone_number_popup);
        Log.e("Login", getResources().getString(R.string.version));
        // The dialog cannot be cancelled, so each path that shows it must dismiss it in every
        // outcome: in the response listeners, the error listeners and handleSignInResult.
        progressDialog = new AnimatedProgressDialog(this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        phoneNumberInput = (EditText) phoneDialog.findViewById(R.id.phone_number);
        proceedPasswordResetText = (TextView) phoneDialog.findViewById(R.id.proceed_password_reset);
        emailInput = (EditText) findViewById(R.id.email);
        passwordInput = (EditText) findViewById(R.id.password);
        loginText = (TextView) findViewById(R.id.login);
        registerText = (TextView) findViewById(R.id.register);
        forgotText = (TextView) findViewById(R.id.forgot);
        homeButton = (Button) findViewById(R.id.home);
        googleSignInButton = (SignInButton) findViewById(R.id.sign_in_button);
        facebookLoginButton = (LoginButton) findViewById(R.id.login_button);

        // Asks for the email permission so that the Graph /me call in fetchFacebookEmail can
        // return an email field.
        facebookLoginButton.setReadPermissions("email");
        callbackManager = CallbackManager.Factory.create();

        // requestIdToken with the server client id makes a successful sign-in account carry an ID
        // token, which handleSignInResult sends on as the token.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.server_client_id)).requestEmail().build();
        // enableAutoManage ties the client's connection to this activity's lifecycle and reports
        // connection failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions).build();

        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGoogleSignIn();
            }
        });

        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndLogin();
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the main screen without signing in. This screen is not finished, so Back
                // returns here.
                startActivity(new Intent(LoginActivity.this, NavigationActivity.class));
            }
        });

        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, Register.class));
            }
        });

        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneDialog.show();
            }
        });

        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The access token is stored before the email lookup, because fetchFacebookEmail
                // calls socialLogin("facebook") and socialLogin sends this value.
                token = loginResult.getAccessToken().getToken();
                Profile.getCurrentProfile();
                fetchFacebookEmail();
            }
            @Override
            public void onCancel() {
                Log.e("facebok", "onCancel:");
            }
            @Override
            public void onError(FacebookException error) {
                Log.e("facebok", "onError:" + error.toString());
                AppController.getInstance().showMessageDialog(error.getMessage().toString(), LoginActivity.this);
            }
        });

        proceedPasswordResetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the length is checked. Any input of 10 or more characters passes, and a
                // 9-character entry shows the toast and keeps the dialog open.
                if (phoneNumberInput.getText().toString().length() < 10) {
                    Toast.makeText(LoginActivity.this, "Enter valid 10 digit phone number", Toast.LENGTH_SHORT).show();
                } else {
                    phoneDialog.dismiss();
                    // The entered number goes to ForgotPassword as the "phone" extra.
                    startActivity(new Intent(LoginActivity.this, ForgotPassword.class).putExtra("phone", phoneNumberInput.getText().toString()));
                }
            }
        });

        // Clears any Facebook session each time the screen is created, so the login button starts
        // in its signed-out state.
        LoginManager.getInstance().logOut();

        // Registering this activity makes onConnected run, and onConnected signs out of Google.
        // Together with the logOut above, each new screen starts with both providers signed out.
        googleApiClient.registerConnectionCallbacks(this);
    }

    /**
     * Called from onActivityResult after the Google picker returns. It dismisses the progress
     * dialog shown by startGoogleSignIn, whatever the outcome.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        progressDialog.dismiss();
        Log.e("GoogleSignInResult", "handleSignInResult:" + result.isSuccess());
        Log.e("GoogleSignInResult", "getStatus:" + result.getStatus());
        if (result.isSuccess()) {

            // On success the ID token requested in onCreate replaces any earlier token before the
            // server exchange.
            token = result.getSignInAccount().getIdToken();
            socialLogin("google");
        } else {
            AppController.getInstance().showMessageDialog("Login Failed, Please try later",LoginActivity.this);
        }
    }

    /**
     * Builds a GET URL by joining strings: the web service base, then the stored public_token,
     * then parameters joined by "&". For example, Google produces
     * "...&auth=google&version=v3&moodlewsrestformat=json". Only token is URI-encoded, and
     * authMethod is always one of this class's literals, "google" or "facebook".
     */
    private void socialLogin(String authMethod) {
        progressDialog.show();
        String url = getString(R.string.webervice)+AppController.getInstance().getPreferences().getString("public_token", "")+"&";
        url = url + "wsfunction=wsapp_social_login&";
        url = url + "token="+Uri.encode(token)+"&";
        url = url + "auth="+authMethod+"&";
        url = url + "version="+"v3"+"&";
        url = url + "moodlewsrestformat=json";

        socialLoginRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A JSON body that has an "errorcode" key counts as a failed exchange. It
                    // shows a generic dialog and does not sign out of either provider.
                    if(jsonObject.has("errorcode")){
                        AppController.getInstance().showMessageDialog("Error occurred, Please try later",LoginActivity.this);
                    }else{
                        Log.e("social login", "commit true");
                        // getString throws if "token" is absent. The catch below hands that to the
                        // error listener, which signs out and shows a message.
                        AppController.getInstance().preferencesEditor.putString("private_token", jsonObject.getString("token"));
                        AppController.getInstance().preferencesEditor.putBoolean("login", true);
                        AppController.getInstance().preferencesEditor.putBoolean("social",true);
                        AppController.getInstance().preferencesEditor.putBoolean("popup",true);
                        // commit writes the preferences synchronously, so the flags are stored
                        // before NavigationActivity starts and this screen finishes.
                        AppController.getInstance().preferencesEditor.commit();

                        startActivity(new Intent(LoginActivity.this, NavigationActivity.class));
                        finish();
                    }
                } catch (Exception e) {
                    Log.e("Exception", "" + e.toString());
                    // Sends JSON parsing failures, such as a missing token, to the error listener
                    // below as a ParseError. That listener shows "Error Occured, Please try
                    // later".
                    socialLoginRequest.deliverError(new ParseError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                // Any failed exchange signs out of both Google and Facebook, so the next attempt
                // starts a new provider sign-in.
                signOutGoogle();
                LoginManager.getInstance().logOut();
                String message = "";
                Log.e("error", "" + volleyError.toString());

                // The order of these checks matters. In Volley, NoConnectionError is a subclass of
                // NetworkError, so it must be matched before the NetworkError branch to get the
                // connection message. An error of any other type leaves message empty.
                if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                    message = "No Internet Connection";
                } else if (volleyError instanceof AuthFailureError) {
                    message  = "Error Occured, Please try later";
                } else if (volleyError instanceof ServerError) {
                    message  = "Server Error, Please try later";
                } else if (volleyError instanceof NetworkError) {
                    message  = "Network Error, Please try later";
                } else if (volleyError instanceof ParseError) {
                    message  = "Error Occured, Please try later";
                }
                AppController.getInstance().showMessageDialog(message,LoginActivity.this);
            }
        });
        AppController.getInstance().addToRequestQueue(socialLoginRequest);
        Log.e("social_loginRequest", "sent");
    }

    /**
     * valid stays true only when both fields are non-empty. The username is checked first, so only
     * one missing field is reported at a time.
     */
    private void validateAndLogin() {
        Boolean valid = true;
        String msg = "";
        if (emailInput.getText().toString().length() == 0) {
            valid = false;
            msg = "user name";
        } else if (passwordInput.getText().toString().length() == 0) {
            valid = false;
            msg = "password";
        }

        // For example, an empty username gives the toast "Please enter user name". Only input with
        // both fields filled reaches loginWithCredentials.
        if (valid) {
            loginWithCredentials();
        } else Toast.makeText(LoginActivity.this, "Please enter " + msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The result callback is empty, so the sign-out runs without waiting for a result. onConnected
     * and the social login error path call this method.
     */
    private void signOutGoogle() {
        Log.e("signOut", "signOut");
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
            }
        });
    }

    /**
     * Posts form fields to the end_point string plus "login/token.php". A successful response logs
     * the user in, and an unconfirmed account is routed to OTP verification.
     */
    private void loginWithCredentials() {
        progressDialog.show();
        String url = getString(R.string.end_point)+"login/token.php";
        // Every space is removed from the username, so "jo doe" is sent as "jodoe". The password
        // is sent exactly as typed. Both are final because the anonymous getParams override
        // captures them.
        final String username = emailInput.getText().toString().replace(" ", "");
        final String password = passwordInput.getText().toString();

        loginRequest = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.has("error")){
                        // The error text is compared in full, ignoring case. Only this exact
                        // phrase produces the invalid-credentials dialog.
                        if(jsonObject.get("error").toString().equalsIgnoreCase("Invalid login, please try again")){
                            AppController.getInstance().showMessageDialog("Invalid User Name or Password",LoginActivity.this);
                        }else if(jsonObject.get("error").toString().contains("Could not confirm")){
                            // get throws if "token" or "number" is missing. The catch below turns
                            // that into a ParseError.
                            final String privateToken = jsonObject.get("token").toString();
                            final String phone = jsonObject.get("number").toString();

                            AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                            // The alert cannot be cancelled, so OK is its only way to close.
                            alert.setMessage("You account has not been verified. An OTP will be sent to "+jsonObject.get("number").toString()+". Please use it to complete the verification.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The private token is saved only after the user taps
                                            // OK. The login flag is not set here, and OTP receives
                                            // the phone number as its "phone" extra.
                                            AppController.getInstance().preferencesEditor.putString("private_token", privateToken);
                                            AppController.getInstance().preferencesEditor.commit();
                                            startActivity(new Intent(LoginActivity.this, OTP.class).putExtra("phone",phone));
                                        }
                                    });
                            AlertDialog alertDialog = alert.create();
                            alertDialog.setTitle("Message");
                            alertDialog.show();
                        }
                    }else{
                        AppController.getInstance().preferencesEditor.putString("private_token", jsonObject.getString("token"));
                        AppController.getInstance().preferencesEditor.putBoolean("login", true);
                        // Password logins store social as false, while socialLogin stores social
                        // and popup as true. This lets later code tell the two kinds of session
                        // apart.
                        AppController.getInstance().preferencesEditor.putBoolean("social",false);
                        AppController.getInstance().preferencesEditor.commit();
                        startActivity(new Intent(LoginActivity.this, NavigationActivity.class));
                        finish();
                    }
                } catch (Exception e) {
                    Log.e("Exception", "" + e.toString());
                    // Same hand-off as in socialLogin: parse failures reach the error listener as
                    // a ParseError.
                    loginRequest.deliverError(new ParseError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                String message = "";
                Log.e("error", "" + volleyError.toString());

                // Maps errors to messages the same way as socialLogin's listener, but a failed
                // password login leaves the provider sessions as they are.
                if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                    message = "No Internet Connection";
                } else if (volleyError instanceof AuthFailureError) {
                    message  = "Error Occured, Please try later";
                } else if (volleyError instanceof ServerError) {
                    message  = "Server Error, Please try later";
                } else if (volleyError instanceof NetworkError) {
                    message  = "Network Error, Please try later";
                } else if (volleyError instanceof ParseError) {
                    message  = "Error Occured, Please try later";
                }
                AppController.getInstance().showMessageDialog(message, LoginActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);
                params.put("service", "custom");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(loginRequest);
        Log.e("login_userRequest", "sent");
    }

    /**
     * Connection failures reported by the auto-managed client show nothing to the user.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * The progress dialog stays up while the Google picker is open, until handleSignInResult
     * dismisses it.
     */
    private void startGoogleSignIn() {
        progressDialog.show();
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), googleSignInRequestCode);
    }

    /**
     * Requests only the email field of /me with the current Facebook access token. The callback
     * runs when the asynchronous Graph request completes.
     */
    void fetchFacebookEmail(){
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        GraphRequest request =  new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/me/",
                parameters,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if(response.getError()==null){
                            Log.e("response","get_email"+response.toString());
                            JSONObject jsonObject = response.getJSONObject();
                            try {
                                // email is set to "." before it is read, so the log line below
                                // prints "." whenever no usable address is found.
                                email = ".";
                                // Only an empty string or a single space counts as blank. Any
                                // other value starts the server exchange with the stored access
                                // token.
                                if(!jsonObject.getString("email").isEmpty() && !jsonObject.getString("email").equals(" ")) {
                                    email = jsonObject.getString("email");
                                    socialLogin("facebook");
                                }else{
                                    AppController.getInstance().showMessageDialog("Looks like your facebook account doesnt have an email associated with it.Please Register as a new user or login using Google",LoginActivity.this);
                                }
                                Log.e("facebook_email",email);
                            } catch (Exception e) {
                                Log.e("facebook_email excep",e.toString());
                                // When the response has no email key, getString throws a
                                // JSONException whose message contains "No value for email". That
                                // text is matched here to choose the more specific dialog.
                                if(e.toString().contains("No value for email")){
                                    AppController.getInstance().showMessageDialog("Looks like your facebook account doesnt have verified email associated with it.Please Register as a new user or login using Google",LoginActivity.this);
                                }else {
                                    AppController.getInstance().showMessageDialog("Something went wrong.Please try later",LoginActivity.this);
                                }
                            }
                        }else{
                            FacebookRequestError facebookRequestError = response.getError();
                            // When getErrorMessage() returns null, a generic message is shown instead.
                            if(facebookRequestError.getErrorMessage() == null){
                                AppController.getInstance().showMessageDialog("Something went wrong.Please try later",LoginActivity.this);
                            }else{
                                AppController.getInstance().showMessageDialog(facebookRequestError.getErrorMessage(),LoginActivity.this);
                            }
                        }
                    }
                });
        // Runs the Graph request off the caller's thread. This method returns before the callback
        // runs.
        request.executeAsync();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google results are matched by request code, and every other result is passed to the
        // Facebook button's CallbackManager.
        if (requestCode == googleSignInRequestCode) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            // Pass the activity result to the login button.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e("onConnected","onConnected");
        // Signs out as soon as the client connects, so a Google account from an earlier visit is
        // not reused.
        signOutGoogle();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // An otpVerified flag set while this screen was away replaces it with Blank. The flag is
        // cleared so the redirect happens once.
        if(AppController.getInstance().otpVerified){
            startActivity(new Intent(LoginActivity.this, Blank.class));
            AppController.getInstance().otpVerified = false;
            finish();
        }
    }

}
