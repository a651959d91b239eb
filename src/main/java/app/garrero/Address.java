/*
 * Edits a user's address and saves it to the web service as a single GET query. onCreate fills the
 * four fields from intent extras, and the save button checks them in order, stopping at the first
 * empty one. updateAddress then builds the URL, queues a Volley StringRequest and shows a
 * non-cancelable progress dialog, which each callback dismisses. A JSON reply whose "status" reads
 * "true" sets RESULT_OK and finishes the activity; any other reply or a network error shows a
 * message dialog. The intent must carry "user_id", "address", "aim", "city" and "state" extras.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.os.Bundle;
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

public class Address extends AppCompatActivity {
    TextView saveButton;
    EditText stateField, cityField, streetField, line1Field;
    StringRequest updateRequest;
    ProgressDialog progressDialog;
    /**
     * Picks the result code that back and up navigation return: RESULT_OK when true,
     * RESULT_CANCELED otherwise. It starts false.
     */
    Boolean updated = false;

    /**
     * Builds the query by concatenating "key=value&" pairs. The stored "public_token", or an empty
     * string if none is saved, is appended right after the webervice string resource, so that
     * resource has to end where the token value begins.
     */
    private void updateAddress() {
        progressDialog.show();
        String updateAddressUrl = getString(R.string.webervice) +

                AppController.getInstance()
                        .getPreferences()
                        .getString("public_token", "")


                + "&";


        updateAddressUrl += "wsfunction=wsapp_update_users" + "&";


        // The user id comes straight from the intent extras and is not URL-encoded. getExtras()
        // must not return null here or in onCreate.
        updateAddressUrl += "users[0][id]" +

                "=" + getIntent().getExtras().getString("user_id")

                + "&";


        updateAddressUrl += "moodlewsrestformat=json" + "&";


        //Line1

        try {
            // Each field is wrapped in its own try, so if encoding fails only that parameter is
            // left out and the request is still sent. URLEncoder turns "12 Main St, Apt 4" into
            // "12+Main+St%2C+Apt+4".
            updateAddressUrl += "users[0][address]" +
                    "=" + URLEncoder.encode(line1Field.getText().toString(), "UTF-8") + "&";
        } catch (Exception e) {

            Log.e("line1", "Exception:" + e.toString());
        }

        //Street Address

        try {
            // The street value travels under the users[0][aim] key, which is the key the prefilled
            // street field is read from in onCreate.
            updateAddressUrl += "users[0][aim]" +
                    "=" + URLEncoder.encode(streetField.getText().toString(), "UTF-8") + "&";
        } catch (Exception e) {

            Log.e("street", "Exception:" + e.toString());
        }

        //City
        try {
            updateAddressUrl += "users[0][city]" +

                    "=" + URLEncoder.encode(cityField.getText().toString(), "UTF-8") + "&";
        } catch (Exception e) {

            Log.e("city", "Exception:" + e.toString());
        }

        // The state is sent under users[0][yahoo]. Like every other parameter it ends with "&", so
        // the URL ends with a trailing "&".
        try {
            // State
            updateAddressUrl += "users[0][yahoo]" +

                    "=" + URLEncoder.encode(stateField.getText().toString(), "UTF-8")+ "&";

        } catch (Exception e) {

            Log.e("state", "Exception:" + e.toString());
        }


        // Volley delivers both callbacks on the main thread, so they can touch the dialog and
        // views directly.
        updateRequest = new StringRequest(Request.Method.GET, updateAddressUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.e("onResponse", "" + response);
                        progressDialog.dismiss();
                        try {

                            JSONObject jsonResponse = new JSONObject(response);
                            // Comparing toString() with "true" accepts both a JSON boolean true
                            // and the string "true". A missing "status" key throws JSONException,
                            // which the catch below reports.
                            if (jsonResponse.get("status").toString().equals("true")) {

                                AppController.getInstance().showMessageDialog("Address was successfully updated", Address.this);
                                // Lets the caller tell that the address changed.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                progressDialog.dismiss();
                                AppController.getInstance().showMessageDialog("Unable to update address,Please try later!", Address.this);
                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Log.e("save_password", "Exception" + e.toString());
                            AppController.getInstance().showMessageDialog("Unable to reset address,Please try later!", Address.this);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progressDialog.dismiss();
                        String message = "";
                        Log.e("error", "" + error.toString());

                        // Both timeouts and lost connections show "No Internet Connection". In
                        // Volley, NoConnectionError is a subclass of NetworkError, so it has to be
                        // checked before the NetworkError branch. An error that matches no branch
                        // is shown with an empty message.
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

                        AppController.getInstance().showMessageDialog(message, Address.this);
                    }
                });


        // add the request object to the queue to be executed
        AppController.getInstance().addToRequestQueue(updateRequest);
        Log.e("save_addressRequest", "sent");
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (updated) {

            setResult(RESULT_OK);
        } else
            setResult(RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        //Progress Dialog Setup
        progressDialog = new AnimatedProgressDialog(Address.this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle("Add Address");

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        saveButton = (TextView) findViewById(R.id.save);

        stateField = (EditText) findViewById(R.id.state);
        cityField = (EditText) findViewById(R.id.city);
        streetField = (EditText) findViewById(R.id.street);
        line1Field = (EditText) findViewById(R.id.line1);


        // The fields are prefilled from the same extras keys that updateAddress later writes back:
        // "aim" holds the street and "state" holds the state.
        line1Field.setText(getIntent().getExtras().getString("address"));
        streetField.setText(getIntent().getExtras().getString("aim"));
        cityField.setText(getIntent().getExtras().getString("city"));
        stateField.setText(getIntent().getExtras().getString("state"));


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean invalid = false;
                String message = "";

                if (line1Field.getText().toString().length() == 0) {

                    invalid = true;
                    message = "Please enter valid Address Line 1";
                } else if (streetField.getText().toString().length() == 0) {
                    invalid = true;
                    message = "Please enter valid Street Address";
                } else if (cityField.getText().toString().length() == 0) {
                    invalid = true;
                    message = "Please enter valid City";
                } else if (stateField.getText().toString().length() == 0) {
                    invalid = true;
                    message = "Please enter valid State";
                }


                if (!invalid) {

                    updateAddress();
                } else {

                    Toast.makeText(Address.this, message, Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The toolbar's up arrow sets the same result as onBackPressed, based on updated, and
            // then finishes.
            case android.R.id.home:

                if (updated) {

                    setResult(RESULT_OK);
                } else
                    setResult(RESULT_CANCELED);

                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
