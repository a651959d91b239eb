/*
 * Shows a list of orders fetched from a web service as a JSON array and kept in nine parallel
 * string lists that an OrderAdapter is built over, so each refresh clears and refills those lists
 * and then notifies the adapter. loadOrders runs each time the view is created, after a confirmed
 * cancellation, and on each connectivity broadcast while offlineFlag is set. The up-coming and
 * completed tabs store "0" or "1" under the "option" preference and redraw the list. Cancelling
 * goes through confirmCancel, which asks the user before cancelOrder sends that order's
 * transaction id. The connectivity receiver is registered only between onResume and onPause.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OrdersFragment.OrderInteractionListener} interface
 * to handle interaction events.
 */
public class OrdersFragment extends Fragment {
    View rootView;

    private IntentFilter connectivityFilter;
    private BroadcastReceiver connectivityReceiver;
    private String param1Value;
    private String param2Value;
    /**
     * Set true only when loading orders fails with a timeout or no connection, and cleared only by
     * a successful load; while it stays true, every connectivity broadcast starts another
     * loadOrders. Cancel failures never set it.
     */
    Boolean offlineFlag = false;

    ProgressDialog progressDialog;
    StringRequest ordersRequest;
    StringRequest cancelRequest;

    private OrderInteractionListener listener;

    /**
     * One entry per order, at the same index in every list. The lists are passed to the adapter
     * once and afterwards only cleared and refilled, never reassigned.
     */
    ArrayList<String> transactionIds = new ArrayList<String>();
    ArrayList<String> titles = new ArrayList<String>();
    ArrayList<String> authors = new ArrayList<String>();
    ArrayList<String> imageUrls = new ArrayList<String>();
    ArrayList<String> quantities = new ArrayList<String>();
    ArrayList<String> totals = new ArrayList<String>();
    ArrayList<String> orderIds = new ArrayList<String>();
    ArrayList<String> statuses = new ArrayList<String>();
    ArrayList<String> orderDates = new ArrayList<String>();

    ListView ordersListView;
    OrderAdapter adapter;
    TextView upComingTab;
    TextView completedTab;

    public OrdersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException. The interface has no methods, so only the type is checked.
        if (context instanceof OrderInteractionListener) {
            listener = (OrderInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them both values stay null.
        if (getArguments() != null) {
            param1Value = getArguments().getString("param1");
            param2Value = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_orders, container, false);
        Log.e("Orders", "v2");
        // Resets the stored tab choice to "0", the same value the up-coming tab click writes.
        // commit writes it at once, before the list is first filled.
        AppController.getInstance().preferencesEditor.putString("option", "0");
        AppController.getInstance().preferencesEditor.commit();
        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Created here, before onResume registers it. It reloads only when an earlier load failed
        // for lack of a connection; otherwise it just logs the network state.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    Log.e("Orders", "Network Type: " + networkInfo.getTypeName() + ", subtype: "
                            + networkInfo.getSubtypeName() + ", available: " + networkInfo.isAvailable());
                    // retry loading once the connection is back after a failed request
                    if (offlineFlag) {
                        loadOrders();
                    }
                }
            }
        };
        // Not cancelable, so it closes only when a request's response or error listener dismisses
        // it.
        progressDialog = new AnimatedProgressDialog(getActivity());
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        upComingTab = (TextView) rootView.findViewById(R.id.up_coming);
        completedTab = (TextView) rootView.findViewById(R.id.completed);

        ordersListView = (ListView) rootView.findViewById(R.id.order_listview);
        adapter = new OrderAdapter(getActivity(), transactionIds, titles, authors, imageUrls, quantities,
                totals, orderIds, statuses, orderDates, this);
        ordersListView.setAdapter(adapter);

        // Each tab click stores its choice, swaps the highlight colors between the two tabs and
        // redraws the list. The order lists themselves stay unchanged.
        upComingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppController.getInstance().preferencesEditor.putString("option", "0");
                AppController.getInstance().preferencesEditor.commit();
                upComingTab.setBackgroundResource(R.color.colorPrimaryDark);
                upComingTab.setTextColor(Color.parseColor("#FFFFFF"));
                completedTab.setBackgroundResource(R.color.white);
                completedTab.setTextColor(Color.parseColor("#000000"));
                adapter.notifyDataSetChanged();
            }
        });

        completedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppController.getInstance().preferencesEditor.putString("option", "1");
                AppController.getInstance().preferencesEditor.commit();
                completedTab.setBackgroundResource(R.color.colorPrimaryDark);
                completedTab.setTextColor(Color.parseColor("#FFFFFF"));
                upComingTab.setBackgroundResource(R.color.white);
                upComingTab.setTextColor(Color.parseColor("#000000"));
                adapter.notifyDataSetChanged();
            }
        });

        // Every new view starts its own load, so returning to this fragment fetches the orders
        // again.
        loadOrders();

        return rootView;
    }

    private void loadOrders() {
        progressDialog.show();
        // The private token is appended directly after the base string, and then the function name
        // and the JSON format. A missing token falls back to "", so the request is still sent,
        // with an empty token value.
        String url = "";
        url += getString(R.string.webervice);
        url += AppController.getInstance().getPreferences().getString("private_token", "");
        url += "&";
        url += "wsfunction=wsapp_book_orders&";
        url += "moodlewsrestformat=json";
        // Request a string response from the provided URL.
        ordersRequest =
                new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", "" + response);
                        // A successful reply ends offline mode, so later connectivity broadcasts
                        // stop retrying.
                        offlineFlag = false;
                        progressDialog.dismiss();
                        // Every list is emptied before parsing. A reply that fails to parse
                        // therefore leaves the list empty or partly filled, and no stale orders
                        // remain.
                        transactionIds.clear();
                        titles.clear();
                        authors.clear();
                        imageUrls.clear();
                        quantities.clear();
                        totals.clear();
                        orderIds.clear();
                        statuses.clear();
                        orderDates.clear();
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            Log.e("jsonArray length", "" + jsonArray.length());
                            // Any missing key raises a JSONException that leaves the whole loop
                            // through the catch below. Orders after that one are not read. The
                            // lists filled before transactionIds may then hold one entry more than
                            // it does.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                titles.add(jsonArray.getJSONObject(i).get("title").toString());
                                authors.add(jsonArray.getJSONObject(i).get("author").toString());
                                imageUrls.add(jsonArray.getJSONObject(i).get("imageurl").toString());
                                quantities.add(jsonArray.getJSONObject(i).get("qty").toString());
                                totals.add(jsonArray.getJSONObject(i).get("total").toString());
                                orderIds.add(jsonArray.getJSONObject(i).get("orderid").toString());
                                statuses.add(jsonArray.getJSONObject(i).get("status").toString());
                                orderDates.add(jsonArray.getJSONObject(i).get("orderdate").toString());
                                // Added last: the adapter counts transactionIds, so an order missing
                                // a key is left out.
                                transactionIds.add(jsonArray.getJSONObject(i).get("transactionid").toString());
                            }
                        } catch (Exception e) {
                            Log.e("Exception", "" + e.toString());
                        }
                        // Runs even after an exception, so whatever was parsed before the failure
                        // is shown.
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.e("error", "" + error.toString());
                        String message = "";
                        // In Volley, NoConnectionError extends NetworkError, so it has to be
                        // tested before the NetworkError branch to get the offline message and set
                        // offlineFlag. An error type that matches no branch shows an empty
                        // message.
                        if (error instanceof TimeoutError ||
                                error instanceof NoConnectionError) {
                            message = "No Internet Connection";
                            offlineFlag = true;
                        } else if (error instanceof AuthFailureError) {
                            message = "Error Occured, Please try later";
                        } else if (error instanceof ServerError) {
                            message = "Server Error, Please try later";
                        } else if (error instanceof NetworkError) {
                            message = "Network Error, Please try later";
                        } else if (error instanceof ParseError) {
                            message = "Error Occured, Please try later";
                        }
                        AppController.getInstance().showMessageDialog(message, getActivity());
                    }
                });
        // Add the request to the RequestQueue.
        AppController.getInstance().addToRequestQueue(ordersRequest);
        Log.e("get_ordersRequest", "sent");
    }

    /**
     * The dialog cannot be dismissed without a button. Only "Yes" calls cancelOrder, with the same
     * position; "No" just closes the dialog.
     */
    public void confirmCancel(final int position) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to cancel this order ?").setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                cancelOrder(position);
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
        final android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    public void cancelOrder(final int position) {
        progressDialog.show();
        String url = "";
        url += getString(R.string.webervice);
        // Uses the "public_token" preference, not the "private_token" that loadOrders reads. The
        // position must be a valid index into transactionIds, or get throws before any request is
        // queued.
        url += AppController.getInstance().getPreferences().getString("public_token", "");
        url += "&";
        url += "wsfunction=wsapp_order_cancel&";
        url += "transactionid=" + transactionIds.get(position) + "&";
        url += "moodlewsrestformat=json";
        // Request a string response from the provided URL.
        cancelRequest =
                new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", "" + response);
                        progressDialog.dismiss();
                        // Success is decided only by whether this sentence appears in the reply
                        // text; any other reply shows the failure message. After a success the
                        // orders are reloaded so the list shows the new state.
                        if (response.contains("Your order cancellation has been successfully processed")) {
                            AppController.getInstance().showMessageDialog("Your order( #" +
                                    transactionIds.get(position) + " ) cancellation has been successfully processed. We look forward to serving you again.", getActivity());
                            loadOrders();
                        } else {
                            AppController.getInstance().showMessageDialog("Unable to cancel your order.Please try later", getActivity());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.e("error", "" + error.toString());
                        String message = "";
                        // Same error mapping as loading, but offlineFlag is left alone, so a
                        // failed cancel is not retried when the connection returns.
                        if (error instanceof TimeoutError ||
                                error instanceof NoConnectionError) {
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
                        AppController.getInstance().showMessageDialog(message, getActivity());
                    }
                });
        // Add the request to the RequestQueue.
        AppController.getInstance().addToRequestQueue(cancelRequest);
        Log.e("cancel_orderRequest", "sent");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        Log.e("Shop", "onPause");
        super.onPause();
        // Unregisters the receiver that onResume registered. The two calls must stay paired,
        // because unregistering a receiver that is not registered throws.
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onResume() {
        Log.e("Shop", "onResume");
        super.onResume();
        getActivity().registerReceiver(connectivityReceiver, connectivityFilter);
    }

    /**
     * Has no methods; onAttach checks only that the host implements it.
     */
    public interface OrderInteractionListener {
    }
}
