/*
 * Runs the reset as two requests. requestOtp runs once on create and, when the reply's status is
 * "true", stores secret and userId. The update button's listener compares the typed OTP with
 * secret and validates the two password fields. Only then does it call updatePassword, which sends
 * userId and the confirmed password. Both requests share one non-cancelable progress dialog that
 * each listener dismisses, and both map Volley errors to the same messages.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Password reset for the extra "phone" (LoginActivity): an OTP is requested on create as OTP does,
 * the typed OTP is checked against the returned secret, and the new password is set for the
 * returned user id as Password does. The user then logs in with it on LoginActivity.
 */
public class ForgotPassword extends AppCompatActivity {
    EditText otpInput, confirmPasswordField, newPasswordField;
    TextView sentToText, updateButton;
    /**
     * Empty until a successful OTP reply. The update button treats an empty secret as an invalid
     * OTP, so no update request can go out before that reply.
     */
    String secret = "";
    /**
     * Set together with secret and sent as users[0][id] by updatePassword.
     */
    String userId = "";
    ProgressDialog progressDialog;
    StringRequest requestOtpRequest, updatePasswordRequest;

    /**
     * Volley Call
     * Parameters : phone
     */
    private void requestOtp() {
        // Reads the phone extra, so the intent must carry extras containing "phone"; the value is
        // put into the URL unencoded.
        progressDialog.show();
        String url = "";
        url += getString(R.string.webervice) + AppController.getInstance().getPreferences().getString("public_token", "") + "&";
        url += "wsfunction=" + "wsapp_request_otp" + "&";
        url += "phone=" + getIntent().getExtras().getString("phone") + "&";
        url += "moodlewsrestformat=json";
        requestOtpRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A reply whose status is missing or not "true" stores nothing and
                            // shows no message. The user only learns of it when the OTP is
                            // rejected on update.
                            if (jsonObject.has("status") && jsonObject.get("status").toString().equals("true")) {
                                secret = jsonObject.get("secret").toString();
                                userId = jsonObject.get("userid").toString();
                            }

                        } catch (Exception e) {
                            // Reached for unparseable replies and for a "true" status that lacks
                            // "secret" or "userid".
                            AppController.getInstance().showMessageDialog("Unable to send OTP ,Please try later", ForgotPassword.this);
                            Log.e("Exception", "" + e.toString());
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        String message = "";
                        Log.e("error", "" + error.toString());
                        // NoConnectionError is a subclass of NetworkError in Volley, so this
                        // branch must come before the NetworkError test. Error types that match no
                        // branch leave the message empty.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            message = "No Internet Connection";
                        } else if (error instanceof AuthFailureError) {
                            message = "Error Occured, Please try later";
                        } else if (error instanceof ServerError) {
                            message = "Server Error, Please try later";
                        } else if (error instanceof NetworkError) {
                            message = "Network Error, Please try later";
                        } else if (error instanceof ParseError) {
                            message = "Error Occured, Please try later";
                        }

                        AppController.getInstance().showMessageDialog(message, ForgotPassword.this);
                    }
                });

        AppController.getInstance().addToRequestQueue(requestOtpRequest);
        Log.e("send_otpRequest", "sent");
    }

    /**
     * Volley Call
     * Parameters : users[0][id] (the user id of the OTP reply), users[0][password]
     */
    private void updatePassword() {
        // Shares the single dialog with requestOtp; either request's listeners dismiss it.
        progressDialog.show();
        String url = getString(R.string.webervice) + AppController.getInstance().getPreferences().getString("public_token", "") + "&";

        url += "wsfunction=wsapp_update_users&";
        url += "moodlewsrestformat=json&";

        // userId comes from the OTP reply. This method is only reached after the OTP check passes,
        // which requires that reply.
        url += "users[0][id]=" + userId + "&";
        try {
            // Percent-encodes the password as UTF-8, so characters such as & or = cannot split the
            // query: "a&b" is sent as a%26b. The confirm field is used because validation has
            // already made it equal to the new password.
            url += "users[0][password]=" + URLEncoder.encode(confirmPasswordField.getText().toString(), "UTF-8") + "&";
        } catch (Exception e) {
            Log.e("reset_password", "Exception" + e.toString());
        }

        updatePasswordRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", "" + response);
                        progressDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Unlike the OTP reply, a missing status here throws and lands in the
                            // catch, which shows the same failure message as a false status.
                            if (jsonObject.get("status").toString().equals("true")) {

                                // OK closes this screen, back to LoginActivity.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                        ForgotPassword.this);
                                alertDialogBuilder
                                        .setMessage("Password was reset successfully ")
                                        .setCancelable(false)
                                        .setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                        finish();

                                                    }
                                                });

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.setTitle("Message");
                                alertDialog.show();

                            } else {
                                AppController.getInstance().showMessageDialog("Unable to reset password,Please try later!", ForgotPassword.this);
                            }

                        } catch (Exception e) {
                            Log.e("reset_password", "Exception" + e.toString());
                            AppController.getInstance().showMessageDialog("Unable to reset password,Please try later!", ForgotPassword.this);
                        }


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The same error-to-message mapping as requestOtp, kept in the same order for the
                // same subclass reason.
                progressDialog.dismiss();
                String errorString = "";
                Log.e("error", "" + error.toString());
                if (error instanceof TimeoutError
                        || error instanceof NoConnectionError) {
                    errorString = "No Internet Connection";
                } else if (error instanceof AuthFailureError) {
                    errorString = "Error Occured, Please try later";
                } else if (error instanceof ServerError) {
                    errorString = "Server Error, Please try later";
                } else if (error instanceof NetworkError) {
                    errorString = "Network Error, Please try later";
                } else if (error instanceof ParseError) {
                    errorString = "Error Occured, Please try later";
                }
                AppController.getInstance().showMessageDialog(errorString, ForgotPassword.this);

            }
        });
        AppController.getInstance().addToRequestQueue(updatePasswordRequest);
        Log.e("reset_passwordRequest", "sent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);

        // Built before requestOtp runs at the end of onCreate, since both requests show it. It is
        // not cancelable, so it stays up until a listener dismisses it.
        progressDialog = new AnimatedProgressDialog(this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Reset Password");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sentToText = (TextView) findViewById(R.id.sent_to);
        otpInput = (EditText) findViewById(R.id.otp);
        newPasswordField = (EditText) findViewById(R.id.new_password);
        confirmPasswordField = (EditText) findViewById(R.id.new_password_confirm);
        updateButton = (TextView) findViewById(R.id.update);

        // Shows the same phone extra that requestOtp sends.
        sentToText.setText("Phone : " + getIntent().getExtras().getString("phone"));

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Exact string comparison, so surrounding spaces make the OTP fail. An empty
                // secret means the OTP reply never succeeded.
                if (secret.isEmpty() || !secret.equals(otpInput.getText().toString())) {
                    AppController.getInstance().showMessageDialog("Invalid OTP ! Please enter a valid OTP", ForgotPassword.this);
                    return;
                }

                // The same rules and messages as Password.
                Boolean valid = true;
                String error = "";

                // Checks run in order and stop at the first failure: empty new password, empty
                // confirm, then length and match. For example, "abc123" and "abc124" pass the
                // length test and fail on the match, while "abc" and "abc" fall through to the
                // 6-character message.
                if (newPasswordField.getText().toString().length() == 0) {
                    error = "Please enter valid New Password";
                    valid = false;
                } else if (confirmPasswordField.getText().toString().length() == 0) {
                    error = "Please enter valid Confirm New Password";
                    valid = false;
                } else if (confirmPasswordField.getText().toString().length() >= 6 && newPasswordField.getText().toString().length() >= 6) {
                    if (!confirmPasswordField.getText().toString().equals(newPasswordField.getText().toString())) {
                        error = "New Password and Confirm New Password should match";
                        valid = false;
                    }
                } else {
                    error = "Password should be have minimum of 6 characters";
                    valid = false;
                }

                // Only a passing form triggers the network call; otherwise the first error is
                // shown as a short toast.
                if (valid) {
                    updatePassword();
                } else {
                    Toast.makeText(ForgotPassword.this, error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Sent last, after the views and the listener exist, so the reply may arrive at any point
        // after setup.
        requestOtp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen and consumes the event. Any other item goes to the superclass,
        // and its result is returned.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
