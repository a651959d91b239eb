/*
 * Shows the pending checkout read from shared preferences, launches the payment activity with
 * request code 1, and reports the outcome back to the server. onActivityResult stores the returned
 * transaction id and success flag in fields, and patchOrder then builds a GET URL from those
 * fields plus stored preference values and queues it. A timeout or no-connection failure sets
 * noConnection. The broadcast receiver, registered only between onResume and onPause, then calls
 * patchOrder again when a connected network is reported. A successful server reply shows a
 * confirmation dialog that sets the controller's backToShop flag and closes the screen.
 */
package app.garrero;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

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

public class OrderDetails extends AppCompatActivity {

    /**
     * Set up in onCreate; tapping this view starts the payment activity.
     */
    TextView proceedButton;
    TextView orderIdView, deliveryAddressView, totalPriceView;
    ProgressDialog progressDialog;
    StringRequest patchOrderRequest;

    private BroadcastReceiver connectivityReceiver;
    private IntentFilter connectivityFilter;
    /**
     * True only after a timeout or no-connection failure of the order update; a delivered response
     * clears it, and while it stays true the connectivity receiver retries.
     */
    Boolean noConnection = false;
    /**
     * Filled from the payment result before patchOrder runs; it starts empty so the URL still
     * builds.
     */
    String transactionId = "";
    Boolean paymentSuccessful = false;
    /**
     * Copy of transactionId taken while the URL is built, quoted to the user if the update fails.
     */
    String payuTransactionId;

    /**
     * Sends the payment outcome for the stored checkout id. It must run on the main thread after
     * onCreate has created progressDialog, because it shows that dialog first and every listener
     * path dismisses it.
     */
    private void patchOrder() {
        progressDialog.show();

        // The private token from preferences is appended straight after the base URL resource;
        // when no token is stored, an empty value is sent.
        String url = getString(R.string.webervice) + AppController.getInstance().getPreferences().getString("private_token", "") + "&";
        url += "wsfunction=wsapp_bookstore_patch_order&";
        url += "moodlewsrestformat=json&";

        url += "gateway=payumoney&";
        // check_out_id is the same preference that onCreate shows as the order number.
        url += "transactionid=" + AppController.getInstance().getPreferences().getString("check_out_id", "") + "&";

        try {

            url += "txnid=" + transactionId + "&";
            payuTransactionId = transactionId;
        } catch (Exception e) {
            Log.e("patch_order", e.toString());
        }

        try {
            // Comparing the Boolean with false unboxes it, so a successful payment sends "1" and
            // anything else sends "0".
            url += "status=" + (paymentSuccessful == false ? "0" : "1") + "&";
        } catch (Exception e) {
            Log.e("patch_order", e.toString());
        }

        // Unix time in seconds
        String currentTime = System.currentTimeMillis() + "";
        // Dropping the last three digits of the millisecond count divides it by 1000, e.g.
        // "1234567890123" becomes "1234567890".
        url += "purchasedate=" + currentTime.substring(0, currentTime.length() - 3) + "&";

        patchOrderRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", "" + response);
                        noConnection = false;
                        progressDialog.dismiss();
                        try {
                            // The status check uses toString, so both a JSON boolean true and the
                            // string "true" count as success; a missing key or any other value
                            // takes the failure dialog.
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("status") && jsonObject.get("status").toString().equals("true"))
                            {
                                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                                        OrderDetails.this);
                                alertDialogBuilder
                                        .setMessage("Your order has been successfully placed ! You can track your orders using \"My Order\" screen.")
                                        .setCancelable(false)
                                        .setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                        // Set on the shared controller before finishing, so
                                                        // the flag outlives this activity.
                                                        AppController.getInstance().backToShop = true;
                                                        finish();
                                                    }
                                                });

                                android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.setTitle("Message");
                                alertDialog.show();
                            }
                            else
                            {
                                // Both ids are shown so the user can quote them when the payment
                                // succeeded but the order record did not update.
                                AppController.getInstance().showMessageDialog("Unable to update order status ! Your order id : " + AppController.getInstance().getPreferences().getString("check_out_id", "") + " \n PayUMoney trancsaction id :" + payuTransactionId, OrderDetails.this);
                            }

                        } catch (Exception e) {
                            // Malformed JSON lands here and shows the same message as a false
                            // status.
                            AppController.getInstance().showMessageDialog("Unable to update order status ! Your order id : " + AppController.getInstance().getPreferences().getString("check_out_id", "") + " \n PayUMoney trancsaction id :" + payuTransactionId, OrderDetails.this);
                            Log.e("Exception", "" + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                String errorString = "";
                Log.e("error", "" + error.toString());
                // Only these two error types set noConnection, so only they arm the automatic
                // retry; server, auth or parse failures wait for the user.
                if (error instanceof TimeoutError
                        || error instanceof NoConnectionError) {
                    errorString = "No Internet Connection";
                    noConnection = true;
                } else if (error instanceof AuthFailureError) {
                    errorString = "Error Occured, Please try later";
                } else if (error instanceof ServerError) {
                    errorString = "Server Error, Please try later";
                } else if (error instanceof NetworkError) {
                    errorString = "Network Error, Please try later";
                } else if (error instanceof ParseError) {
                    errorString = "Error Occured, Please try later";
                }
                AppController.getInstance().showMessageDialog(errorString, OrderDetails.this);

            }
        });
        // The request runs asynchronously; Volley calls one of the listeners later on the main
        // thread.
        AppController.getInstance().addToRequestQueue(patchOrderRequest);
        Log.e("patch_orderRequest", "sent");
    }

    /**
     * Informational dialog that only dismisses itself; after a cancel or failure the user can
     * press proceed again to retry payment.
     */
    private void showOrderStatus(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetails.this);
        builder.setTitle("Order Status");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one passed when the proceed view starts the payment activity;
        // results for other codes are ignored.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            showOrderStatus("Transaction Cancelled ! Please click on PROCEED TO PAY to continue placing your order");
        } else if (requestCode == 1 && resultCode == RESULT_OK && data != null) {

            // Only RESULT_OK with an intent reaches here, and the "status" extra chooses between
            // reporting the order and showing a failure. A RESULT_OK without data does nothing.
            if (data.getExtras().getBoolean("status")) {
                paymentSuccessful = true;
                transactionId = data.getExtras().getString("transaction_id");
                Log.e("PayUMoneySDK Sample", "Success - Payment ID : "
                        + transactionId);

                patchOrder();
            } else {
                showOrderStatus("Transaction FAILED ! Please try again");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Order Details");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new AnimatedProgressDialog(this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        // Not cancelable, so the user cannot dismiss it while a request is in flight; the
        // listeners dismiss it.
        progressDialog.setCancelable(false);


        Log.e("PayuWeb", "v13");
        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Receives connectivity broadcasts while registered in onResume. It is the only path that
        // retries patchOrder without user action.
        connectivityReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    Log.e("PayuWeb", "Network Type: " + networkInfo.getTypeName() + ", subtype: " + networkInfo.getSubtypeName() + ", available: " + networkInfo.isAvailable());
                    // Retry the order update that failed for lack of a connection
                    if (noConnection && networkInfo.isConnected()) {
                        patchOrder();
                    }
                }
            }
        };

        proceedButton = (TextView) findViewById(R.id.proceed);
        orderIdView = (TextView) findViewById(R.id.order_id);
        deliveryAddressView = (TextView) findViewById(R.id.delivery_address);
        totalPriceView = (TextView) findViewById(R.id.total_price);

        orderIdView.setText(" #" + AppController.getInstance().getPreferences().getString("check_out_id", ""));
        deliveryAddressView.setText(AppController.getInstance().getPreferences().getString("delivery_address", ""));
        // Defaults to "0" when no total is stored, so the field then shows the currency symbol
        // followed by 0.
        totalPriceView.setText(" " + getResources().getString(R.string.Rs) + AppController.getInstance().getPreferences().getString("check_out_total", "0"));


        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 ties this launch to the branch in onActivityResult.
                startActivityForResult(new Intent(OrderDetails.this, PayUMoneyActivity.class), 1);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true tells the framework the home item was handled here; other items fall
        // through to the superclass.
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

    @Override
    public void onPause() {
        Log.e("payuweb", "onPause");
        super.onPause();
        // Paired with the registration in onResume, so each pause removes the receiver that the
        // preceding resume registered.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onResume() {
        Log.e("payuweb", "onResume");
        super.onResume();
        // Registering here means a pending retry can fire only while this screen is in the
        // foreground.
        registerReceiver(connectivityReceiver, connectivityFilter);
    }

}
