/*
 * Collects five address fields, checks that none is empty, and sends them as one GET request
 * through the app's Volley queue. onCreate builds the progress dialog and looks up the fields,
 * which the save listener and then addDeliveryAddress read. The dialog is shown before the request
 * and dismissed in both the success and the error listener. On a reply whose "status" is "true",
 * the address label is committed to the shared preferences under "delivery_address" before
 * OrderDetails starts and this screen finishes. Any other reply, an unparseable reply or a network
 * failure leaves the form open behind a message dialog.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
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


import org.json.JSONObject;

/**
 * Form for a new delivery address (opened from AddressList). It sends the address for the current
 * checkout ("check_out_id") the way AddressList sends a listed one, only without an address id,
 * then opens OrderDetails.
 */
public class NewAddress extends AppCompatActivity {
    /**
     * Looked up once in onCreate. The request URL uses the text at send time, but the saved label
     * is built from the text at reply time, so the two read the fields at different moments.
     */
    EditText line1Field, cityField, stateField, pinField, phoneField;
    TextView saveButton;
    StringRequest deliveryRequest;
    ProgressDialog progressDialog;

    /**
     * Needs onCreate to have run, since it uses progressDialog and the fields. The private token
     * is appended straight after the webservice string resource, with no parameter name of its
     * own, and every user value goes through Uri.encode so that spaces or & cannot split the
     * query.
     */
    private void addDeliveryAddress() {

        progressDialog.show();
        String deliveryAddressUrl = getString(R.string.webervice) +
                AppController.getInstance().getPreferences().getString("private_token", "") + "&";
        deliveryAddressUrl += "wsfunction=wsapp_delivery_address" + "&";
        // When no checkout id is stored, an empty transactionid is sent.
        deliveryAddressUrl += "transactionid=" + AppController.getInstance().getPreferences().getString("check_out_id", "") + "&";
        // Uri.encode turns "12 Main St & Co" into 12%20Main%20St%20%26%20Co, so the & stays inside
        // the address value.
        deliveryAddressUrl += "address=" + Uri.encode(line1Field.getText().toString()) + "&";
        deliveryAddressUrl += "city=" + Uri.encode(cityField.getText().toString()) + "&";
        deliveryAddressUrl += "state=" + Uri.encode(stateField.getText().toString()) + "&";
        deliveryAddressUrl += "pin=" + Uri.encode(pinField.getText().toString()) + "&";
        deliveryAddressUrl += "phone=" + Uri.encode(phoneField.getText().toString()) + "&";
        deliveryAddressUrl += "moodlewsrestformat=json";

        // Volley delivers both callbacks on the main thread, so they may touch the dialog and the
        // fields directly.
        deliveryRequest = new StringRequest(Request.Method.GET, deliveryAddressUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", "" + response);
                        progressDialog.dismiss();
                        try {

                            JSONObject jsonResponse = new JSONObject(response);
                            // has() together with toString() accepts either a JSON boolean true or
                            // the string "true". A missing key or any other value goes to the
                            // failure dialog.
                            if (jsonResponse.has("status") && jsonResponse.get("status").toString().equals("true")) {

                                // Same label as an AddressList row; the app's addresses are in India.
                                String label = line1Field.getText().toString() + ", " + cityField.getText().toString() + "-" + pinField.getText().toString() + ", " + stateField.getText().toString() + ", " + "India" + ". \n Ph : " + phoneField.getText().toString();
                                // commit, unlike apply, writes before startActivity runs, so the
                                // next screen can read the label.
                                AppController.getInstance().preferencesEditor.putString("delivery_address", label);
                                AppController.getInstance().preferencesEditor.commit();
                                startActivity(new Intent(NewAddress.this, OrderDetails.class));
                                // Finishing here means going back from OrderDetails does not
                                // return to the filled form.
                                finish();
                            } else {
                                AppController.getInstance().showMessageDialog("Unable to update delivery addresses. Please try later !", NewAddress.this);

                            }
                        } catch (Exception e) {

                            // Reached when the reply is not JSON at all, for example an HTML error
                            // page, since the JSONObject constructor throws.
                            AppController.getInstance().showMessageDialog("Unable to update delivery addresses. Please try later !", NewAddress.this);
                            Log.e("Exception", "" + e.toString());
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progressDialog.dismiss();
                        // Stays empty for any error type that none of the branches below names.
                        String message = "";
                        Log.e("error", "" + error.toString());

                        // The order of checks matters because Volley's NoConnectionError is a
                        // subclass of NetworkError. Testing NetworkError first would show "Network
                        // Error" instead of "No Internet Connection".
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

                        AppController.getInstance().showMessageDialog(message, NewAddress.this);
                    }
                });


        // add the request object to the queue to be executed
        AppController.getInstance().addToRequestQueue(deliveryRequest);
        Log.e("req", "new_delivery_addressRequest" + "sent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_address);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle("Add New Address");

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Not cancelable, so the user cannot close it and tap save again while a request is
        // running. Only the two listeners dismiss it.
        progressDialog = new AnimatedProgressDialog(NewAddress.this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        line1Field = (EditText) findViewById(R.id.line1);
        cityField = (EditText) findViewById(R.id.city);
        stateField = (EditText) findViewById(R.id.state);
        pinField = (EditText) findViewById(R.id.pin);
        phoneField = (EditText) findViewById(R.id.phone);
        saveButton = (TextView) findViewById(R.id.save);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean invalid = false;
                String message = "";

                // Only the first empty field is reported.
                if (line1Field.getText().toString().length() == 0) {
                    invalid = true;
                    message = "Please enter valid Address";
                } else if (cityField.getText().toString().length() == 0) {
                    invalid = true;
                    message = "Please enter valid City";
                } else if (stateField.getText().toString().length() == 0) {
                    invalid = true;
                    message = "Please enter valid State";
                } else if (pinField.getText().toString().length() == 0) {
                    invalid = true;
                    message = "Please enter valid Pin";
                } else if (phoneField.getText().toString().length() == 0) {
                    invalid = true;
                    message = "Please enter valid Phone";
                }

                // addDeliveryAddress runs only when all five fields are non-empty. No format check
                // is made, so a one-digit pin or phone passes.
                if (!invalid) {
                    addDeliveryAddress();
                } else {
                    Toast.makeText(NewAddress.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Handles the toolbar's up arrow enabled in onCreate by closing the form. Every other
            // item goes to the superclass.
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
