/*
 * Shows a non-cancelable progress dialog as soon as it opens and picks one of two paths based on
 * whether a private token is already stored. With no token, it POSTs the stored credentials from
 * AppController to login/token.php. On success it saves the returned token, sets "login" and
 * clears "username", then opens NavigationActivity. Any failure, including a reply without a
 * token, goes through one error listener that shows a message and closes the screen. With a token
 * already stored, it sets "login" and moves on at once.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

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

import org.json.JSONObject;

import java.util.Map;

/**
 * Opened by LoginActivity once an OTP has verified the account. It fetches the private token when
 * none is stored, otherwise it marks the user as logged in. Either way it then moves on to
 * NavigationActivity and closes itself.
 */
public class Blank extends AppCompatActivity {

    ProgressDialog progressDialog;
    StringRequest stringRequest;

    /**
     * POSTs username, password and service "custom" to login/token.php. A reply without "token"
     * throws inside the try, so nothing is saved and the error message closes this screen.
     */
    private void fetchPrivateToken(){

        String url = getString(R.string.end_point) + "login/token.php";

        // Credentials are left out of the log
        Log.e("url", "" + getString(R.string.end_point) + "login/token.php");

        stringRequest = new StringRequest(
                Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", "received");

                        //Dismiss progress Dialog
                        progressDialog.dismiss();
                        // JSON parsing and the token lookup sit in one try, so any failure skips
                        // all of the writes below.
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            //Save Parameters
                            AppController.getInstance().preferencesEditor.putString(
                                    "private_token", jsonObject.getString("token"));
                            AppController.getInstance().preferencesEditor.putBoolean("login", true);
                            // Clears the stored username after a successful login, so a later
                            // storedLoginParams call would send "" for it.
                            AppController.getInstance().preferencesEditor.putString("username", "");

                            AppController.getInstance().preferencesEditor.commit();

                            //Move to next activity
                            startActivity(new Intent(Blank.this, NavigationActivity.class));
                            finish();

                        } catch (Exception e) {
                            Log.e("Exception", "" + e.toString());
                            // Routes the parse failure through the error listener, which then
                            // shows "Error Occured, Please try later" and finishes this activity.
                            stringRequest.deliverError(new ParseError(e));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                //Dismiss progress Dialog
                progressDialog.dismiss();

                Log.e("error", "" + error.toString());
                // Stays "" for error types not matched below, so the dialog can show an empty
                // message.
                String errorMessage = "";
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    errorMessage = "No Internet Connection";
                } else if (error instanceof AuthFailureError) {
                    errorMessage = "Error Occured, Please try later";
                } else if (error instanceof ServerError) {
                    errorMessage = "Server Error, Please try later";
                } else if (error instanceof NetworkError) {
                    errorMessage = "Network Error, Please try later";
                } else if (error instanceof ParseError) {
                    errorMessage = "Error Occured, Please try later";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Blank.this);

                builder.setMessage(errorMessage)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Closing the dialog also closes this screen, returning to
                                // whatever started it.
                                finish();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.setTitle("Message");
                dialog.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley encodes this map as the form body of the POST.
                return AppController.getInstance().storedLoginParams();
            }
        };

        AppController.getInstance().addToRequestQueue(stringRequest);
        Log.e("getprivat_tokenRequest", "sent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("Blank", "v3");

        setContentView(R.layout.blank);

        // Not cancelable; only the response and error callbacks, or moving on at once, dismiss it.
        progressDialog = new AnimatedProgressDialog(this);

        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Registering...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        //Fetch Private Token or proceed
        if (AppController.getInstance().preferences
                .getString("private_token", "empty").contains("empty")) {
            fetchPrivateToken();
        }else{
            AppController.getInstance().preferencesEditor.putBoolean("login", true);
            AppController.getInstance().preferencesEditor.commit();

            //Move to next activity
            progressDialog.dismiss();
            startActivity(new Intent(Blank.this, NavigationActivity.class));
            finish();
        }
    }
}
