/*
 * Lists the user's saved addresses from the web service and lets one be chosen as the delivery
 * address for the current checkout. onCreate binds an ArrayAdapter to addressLabels, wires the
 * click handlers and calls fetchAddresses. That method fills three index-aligned collections: the
 * display labels, the ids and the raw JSON array. A tapped row's position therefore picks the
 * matching id and raw fields for selectDeliveryAddress. That method sends them with the stored
 * checkout id. When the reply's status is true, it saves the chosen label under
 * "delivery_address", opens OrderDetails and finishes.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressList extends AppCompatActivity {
    ListView listView;
    StringRequest listRequest, deliveryRequest;
    ProgressDialog progressDialog;
    ArrayAdapter<String> adapter;
    TextView addNewAddressView;
    TextView noAddressView;
    /**
     * This is the same list object the adapter was built with. Changing it and then calling
     * notifyDataSetChanged updates the ListView.
     */
    ArrayList<String> addressLabels = new ArrayList<>();
    /**
     * Holds the last fetched JSON array. selectDeliveryAddress reads each field from it by list
     * position, so it must stay aligned with addressLabels and addressIds.
     */
    JSONArray addresses;
    /**
     * Holds the id for each row at the same index as its label in addressLabels.
     */
    ArrayList<String> addressIds = new ArrayList<>();

    private void fetchAddresses() {

        // Both lists are cleared before a new fetch so that a second call does not append
        // duplicate rows. The response handler then refills them in the same order.
        addressLabels.clear();
        addressIds.clear();

        progressDialog.show();
        String getAddressURL = getString(R.string.webervice) +

                AppController.getInstance()
                        .getPreferences()
                        .getString("private_token", "")


                + "&";


        // This request authenticates with "private_token", not the "public_token" used by Address.
        // The format parameter comes last, so this URL has no trailing "&".
        getAddressURL += "wsfunction=wsapp_get_added_address" + "&";

        getAddressURL += "moodlewsrestformat=json";

        listRequest = new StringRequest(Request.Method.GET, getAddressURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.e("onResponse", "" + response);
                        progressDialog.dismiss();
                        try {

                            // Any reply that contains the text "exception" is treated as a server
                            // failure without being parsed. Any other reply must be a JSON array,
                            // or the catch below shows the failure dialog.
                            if (!response.contains("exception")) {
                                addresses = new JSONArray(response);
                                for (int j = 0; j < addresses.length(); j++) {


                                    addressLabels.add(addresses.getJSONObject(j).get("address").toString()+", "+addresses.getJSONObject(j).get("city")+"-"+addresses.getJSONObject(j).get("pin").toString()+", "+addresses.getJSONObject(j).get("state")+", "+addresses.getJSONObject(j).get("country") +". \n Ph : "+addresses.getJSONObject(j).get("phone"));
                                    // The id is added right after its label so that both lists
                                    // keep the same index for each address.
                                    addressIds.add(addresses.getJSONObject(j).get("id").toString());


                                }

                                // With an empty array, the list is hidden and the "no address
                                // found" view is shown instead.
                                if (addresses.length() == 0) {
                                    noAddressView.setVisibility(View.VISIBLE);
                                    listView.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                AppController.getInstance().showMessageDialog("Unable to fetch addresses. Please try later !", AddressList.this);

                            }

                        } catch (Exception e) {

                            AppController.getInstance().showMessageDialog("Unable to fetch addresses. Please try later !", AddressList.this);

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progressDialog.dismiss();
                        String message = "";
                        Log.e("error", "" + error.toString());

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

                        AppController.getInstance().showMessageDialog(message, AddressList.this);
                    }
                });


        // add the request object to the queue to be executed
        AppController.getInstance().addToRequestQueue(listRequest);
        Log.e("get_address_listRequest", "sent");


    }

    /**
     * position indexes the addresses array for the raw fields, and addressLabels later for the
     * saved label. It is final so the response listener can read it.
     */
    private void selectDeliveryAddress(String selectedAddressId, final int position) {

        progressDialog.show();
        String deliveryAddressUrl = getString(R.string.webervice) +

                AppController.getInstance()
                        .getPreferences()
                        .getString("private_token", "")


                + "&";


        deliveryAddressUrl += "wsfunction=wsapp_delivery_address" + "&";


        // The address id and the stored "check_out_id" are appended unencoded. The transaction id
        // becomes empty if no checkout id has been saved.
        deliveryAddressUrl += "addressid" +

                "=" + selectedAddressId + "&";


        deliveryAddressUrl += "transactionid" +

                "=" + AppController.getInstance()
                .getPreferences()
                .getString("check_out_id", "") + "&";


        // Each field has its own try, so a missing key or a failed encoding drops only that
        // parameter and the request still goes out. getString also converts non-string JSON
        // values, such as a numeric pin, to text.
        try {
            deliveryAddressUrl += "address" +
                    "=" + URLEncoder.encode(addresses.getJSONObject(position).getString("address"), "UTF-8") + "&";


        } catch (Exception e) {

            Log.e("Exception", "update_delivery_address:" + e.toString());
        }

        try {
            deliveryAddressUrl += "city" +
                    "=" + URLEncoder.encode(addresses.getJSONObject(position).getString("city"), "UTF-8") + "&";


        } catch (Exception e) {

            Log.e("Exception", "update_delivery_address:city" + e.toString());
        }

        try {
            deliveryAddressUrl += "state" +
                    "=" + URLEncoder.encode(addresses.getJSONObject(position).getString("state"), "UTF-8") + "&";


        } catch (Exception e) {

            Log.e("Exception", "update_delivery_address:state" + e.toString());
        }

        try {
            deliveryAddressUrl += "pin" +
                    "=" + URLEncoder.encode(addresses.getJSONObject(position).getString("pin"), "UTF-8") + "&";


        } catch (Exception e) {

            Log.e("Exception", "update_delivery_address:pin" + e.toString());
        }
        try {
            deliveryAddressUrl += "phone" +
                    "=" + URLEncoder.encode(addresses.getJSONObject(position).getString("phone"), "UTF-8") + "&";


        } catch (Exception e) {

            Log.e("Exception", "update_delivery_address:pin" + e.toString());
        }
        deliveryAddressUrl += "moodlewsrestformat=json";

        deliveryRequest = new StringRequest(Request.Method.GET, deliveryAddressUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.e("onResponse", "" + response);
                        progressDialog.dismiss();
                        try {

                            JSONObject jsonResponse = new JSONObject(response);
                            // Checking has("status") first sends a reply without that key to the
                            // else branch, which shows the message dialog. It does not throw.
                            if(jsonResponse.has("status") && jsonResponse.get("status").toString().equals("true")){

                                // commit() writes the label synchronously, so it is stored before
                                // OrderDetails starts and reads it.
                                AppController.getInstance().preferencesEditor.putString("delivery_address",addressLabels.get(position));
                                AppController.getInstance().preferencesEditor.commit();
                                startActivity(new Intent(AddressList.this,OrderDetails.class));
                                finish();
                            } else {
                                AppController.getInstance().showMessageDialog("Unable to update delivery addresses. Please try later !", AddressList.this);

                            }
                        } catch (Exception e) {

                            AppController.getInstance().showMessageDialog("Unable to update delivery addresses. Please try later !", AddressList.this);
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

                        AppController.getInstance().showMessageDialog(message, AddressList.this);
                    }
                });


        // add the request object to the queue to be executed
        AppController.getInstance().addToRequestQueue(deliveryRequest);
        Log.e("req", "update_delivery_addressRequest" + "sent");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle("Select Delivery Address");

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new AnimatedProgressDialog(AddressList.this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        addNewAddressView = (TextView) findViewById(R.id.add_new_address);

        noAddressView = (TextView) findViewById(R.id.no_address_found);

        listView = (ListView) findViewById(R.id.listView);

        // Each label is shown in the R.id.address TextView of an inflated address_cell row.
        adapter = new ArrayAdapter<String>
                (this, R.layout.address_cell, R.id.address, addressLabels);

        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        addNewAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finishing here removes this screen from the back stack, so leaving NewAddress
                // with back does not come back to this list.
                startActivity(new Intent(AddressList.this, NewAddress.class));
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The clicked position picks the id from addressIds and is also passed on so the
                // raw JSON fields can be read at the same index.
                selectDeliveryAddress(addressIds.get(position),position);
            }
        });

        // The fetch runs only after the adapter and click listeners are set up, so its results
        // have a bound list to appear in.
        fetchAddresses();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
