/*
 * Changes the signed-in user's password, then renews the stored private token. The update view
 * validates both fields. updatePassword then POSTs the new password with the public token and the
 * user_id extra, and on a true status it saves the password in preferences, clears the fields and
 * chains to fetchPrivateToken. fetchPrivateToken POSTs the stored login parameters and saves the
 * returned token, and any failure at that step shows a dialog that closes the screen. The progress
 * dialog stays up across both requests and is dismissed by whichever listener ends the chain.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Password extends AppCompatActivity {

    ProgressDialog progressDialog;
    EditText confirmPasswordField, newPasswordField;
    TextView updateButton;
    /**
     * Kept as fields so the token listener can route its own parse failure through deliverError.
     */
    StringRequest updatePasswordRequest, privateTokenRequest;


    /**
     * Requires the launching intent to carry a "user_id" string extra, which is placed in the URL.
     */
    private void updatePassword() {
        progressDialog.show();
        // Uses the public token; the private token is renewed only after this update succeeds.
        String url = getString(R.string.webervice) + AppController.getInstance().getPreferences().getString("public_token", "") + "&";

        url += "wsfunction=wsapp_update_users&";
        url += "moodlewsrestformat=json&";

        url += "users[0][id]=" + getIntent().getExtras().getString("user_id") + "&";
        // Captured as final before queuing, so getParams sends the value from click time even
        // though the fields are cleared later.
        final String newPassword = confirmPasswordField.getText().toString();

        updatePasswordRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", "" + response);


                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // get throws when "status" is missing, and the catch turns that into
                            // the same failure message.
                            if (jsonObject.get("status").toString().equals("true")) {

                                // Reads the confirm field before it is cleared below; validation
                                // guarantees it equals the new password. It is committed before
                                // fetchPrivateToken runs, so the preference is already written
                                // when the token request is built.
                                AppController.getInstance().preferencesEditor.putString("password", confirmPasswordField.getText().toString());
                                AppController.getInstance().preferencesEditor.commit();

                                confirmPasswordField.setText("");
                                newPasswordField.setText("");

                                // The progress dialog is left showing here; fetchPrivateToken's
                                // listeners dismiss it.
                                fetchPrivateToken();

                            } else {
                                progressDialog.dismiss();
                                AppController.getInstance().showMessageDialog("Unable to reset password,Please try later!", Password.this);
                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Log.e("save_password", "Exception" + e.toString());
                            AppController.getInstance().showMessageDialog("Unable to reset password,Please try later!", Password.this);
                        }


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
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
                // A failed update leaves the screen open with the fields filled in, so the user
                // can try again.
                AppController.getInstance().showMessageDialog(errorString, Password.this);

            }
        }) {
            // The new password goes in the form body, not the URL.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The array-style key targets the same user index as users[0][id] in the URL.
                params.put("users[0][password]", newPassword);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(updatePasswordRequest);
        Log.e("save_passwordRequest", "sent");
    }

    /**
     * Second step of the chain, called only after a successful update; it shows the progress
     * dialog again, though the dialog is already up.
     */
    private void fetchPrivateToken() {
        progressDialog.show();
        String url = getString(R.string.end_point) +"login/token.php";

        privateTokenRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws if "token" is missing, so a reply without a token
                            // never overwrites the stored value.
                            AppController.getInstance().preferencesEditor.putString("private_token", jsonObject.getString("token"));
                            AppController.getInstance().preferencesEditor.commit();
                            AppController.getInstance().showMessageDialog("Password was reset successfully ", Password.this);
                        } catch (Exception e) {
                            Log.e("Exception", "" + e.toString());
                            // Hands the parse failure to this request's own error listener, so a
                            // bad reply gets the same closing dialog as a network failure.
                            privateTokenRequest.deliverError(new ParseError(e));
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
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

                // Unlike the update step, any failure here closes the screen on OK, because the
                // server has already reported the password change by this point.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        Password.this);
                alertDialogBuilder
                        .setMessage(errorString)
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

            }
        }) {
            // Sent as a form body, as Blank does, so the credentials stay out of the URL.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return AppController.getInstance().storedLoginParams();
            }
        };
        AppController.getInstance().addToRequestQueue(privateTokenRequest);
        Log.e("getprivat_tokenRequest", "sent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passeord);

        progressDialog = new AnimatedProgressDialog(this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        // Not cancelable, so the chained requests cannot be interrupted from the dialog.
        progressDialog.setCancelable(false);

        confirmPasswordField = (EditText) findViewById(R.id.new_password_confirm);
        newPasswordField = (EditText) findViewById(R.id.new_password);

        updateButton = (TextView) findViewById(R.id.update);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Change Password");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in this order: empty new field, empty confirm field, then, if both
                // have at least 6 characters, equality; otherwise the length message. For example,
                // new "abcdef" and confirm "abc" fail on length before any match check, so the
                // user sees the minimum-length message.
                Boolean valid = true;
                String error = "";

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


                // Only a valid pair starts the network chain; otherwise a short toast names the
                // first failed check.
                if (valid) {
                    updatePassword();
                } else {
                    Toast.makeText(Password.this, error, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes the screen; other items go to the superclass, whose answer is
        // returned.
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
