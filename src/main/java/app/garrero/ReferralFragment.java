/*
 * Shows the user's referral code, title and validity fetched from a web service, and lets the user
 * share the code through a send-intent chooser. onCreateView builds the loading dialog, the views
 * and a connectivity receiver, then starts the first request. onResume registers that receiver and
 * onPause unregisters it. The offline flag links these parts: a connection or timeout failure sets
 * it, the receiver then retries on each connectivity broadcast, and a successful response clears
 * it. The hosting context must implement OnFragmentInteractionListener.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import org.json.JSONArray;

public class ReferralFragment extends Fragment {
    private OnFragmentInteractionListener listener;
    private String argument1,argument2;

    TextView referralTitleView,validityView;
    EditText referralCodeView;
    View rootView;
    TextView inviteButton;

    ProgressDialog progressDialog;
    /**
     * Only a no-connection or timeout error sets this, and only a successful response clears it.
     * Other errors leave it unchanged.
     */
    Boolean offline = false;
    StringRequest referralRequest;
    /*
      * Broadcast loader
      * */
    private BroadcastReceiver connectivityReceiver;
    private IntentFilter intentFilter;

    public ReferralFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that doesn't implement the interface fails at once with a
        // RuntimeException naming that context.
        if(context instanceof OnFragmentInteractionListener){
            listener = (OnFragmentInteractionListener) context;
        }else {
            throw new RuntimeException(context.toString()+" must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Invite","v1");
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_invite, container, false);
        /*
        * Broadcast loader
        * */
        intentFilter = new IntentFilter();
        // Only the connectivity-change action is matched, so the receiver reacts when the network
        // state changes.
        intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo netInfo = intent
                            .getParcelableExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO);
                    Log.e("Invite", "Network Type: " + netInfo.getTypeName()
                            + ", subtype: " + netInfo.getSubtypeName()
                            + ", available: " + netInfo.isAvailable());
                    // Retry loading once the connection is back after an offline failure
                    if (offline) {
                        // While offline stays true, every connectivity broadcast starts another
                        // load, and each shows the dialog again, until one load succeeds.
                        loadReferralCode();
                    }
                }
            }
        };
        // The dialog must exist before loadReferralCode runs at the end of this method, because
        // that call shows it at once.
        progressDialog = new AnimatedProgressDialog(getActivity());
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        // Because it can't be cancelled, only the response and error handlers close it.
        progressDialog.setCancelable(false);

        referralCodeView = (EditText) rootView.findViewById(R.id.referalcode);
        referralTitleView = (TextView) rootView.findViewById(R.id.referaltitle);
        validityView = (TextView) rootView.findViewById(R.id.validity);
        inviteButton = (TextView) rootView.findViewById(R.id.invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,"");
                // The shared text is built from whatever the code field holds at the moment of the
                // tap, so any edit the user made is what gets sent.
                sendIntent.putExtra(Intent.EXTRA_TEXT,"Try Libraria! Sign up using referral code and get benefits !\n \n Referal Code :"+referralCodeView.getText().toString()+" \n \n https://play.google.com/store/apps/details?id=app.garrero");
                startActivity(Intent.createChooser(sendIntent, "Invite a Friend"));
            }
        });
        loadReferralCode();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnFragmentInteractionListener {
    }


    @Override
    public void onPause() {
        Log.e("Invite", "onPause");
        super.onPause();
        // Unregistering here pairs with registering in onResume, so the receiver is active only
        // while the fragment is resumed.
        getActivity().unregisterReceiver(connectivityReceiver);
    }
    @Override
    public void onResume() {
        Log.e("Invite", "onResume");
        super.onResume();
        // onCreateView has already built the receiver and the filter by the time onResume first
        // runs.
        getActivity().registerReceiver(connectivityReceiver,
                intentFilter);
    }

    private void loadReferralCode() {
        progressDialog.show();

        // The URL joins the service base string, the stored private token, and the wsfunction and
        // moodlewsrestformat parameters, which ask for a JSON reply.
        String url = getString(R.string.webervice) + AppController.getInstance().getPreferences().getString("private_token", "") + "&";
        url += "wsfunction=" + "wsapp_refercode" + "&";
        url += "moodlewsrestformat=json";
        Log.e("url", url);

        referralRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", response + "");
                        // The dialog is dismissed before parsing, so it closes even when the reply
                        // can't be parsed.
                        progressDialog.dismiss();
                        offline = false;
                        try {
                            // The reply must be a JSON array, and only its first object is read. A
                            // missing key or a malformed reply is logged and leaves the fields as
                            // they were.
                            JSONArray resArr = new JSONArray(response);
                            referralCodeView.setText(resArr.getJSONObject(0).get("referalcode").toString());
                            validityView.setText(resArr.getJSONObject(0).get("validity").toString());
                            referralTitleView.setText(resArr.getJSONObject(0).get("referaltitle").toString());

                        } catch (final Exception e) {
                            Log.e("Exception", e.toString() + "");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.e("error", error.toString() + "");
                        String errorMsg = "";
                        // In Volley, NoConnectionError is a subclass of NetworkError, so it must
                        // be tested before the NetworkError branch, or it would get the generic
                        // network message.
                        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
                            errorMsg = "No Internet Connection";
                            offline = true;
                        } else if (error instanceof AuthFailureError) {
                            errorMsg = "Error Occured, Please try later";
                        } else if (error instanceof ServerError) {
                            errorMsg = "Server Error, Please try later";
                        } else if (error instanceof NetworkError) {
                            errorMsg = "Network Error, Please try later";
                        } else if (error instanceof ParseError) {
                            errorMsg = "Error Occured, Please try later";
                        }
                        // Error types not listed above leave errorMsg as it was initialised, and
                        // the message dialog is still shown.
                        AppController.getInstance().showMessageDialog(errorMsg, getActivity());
                    }
                }
        );
        // The request runs asynchronously on the app's queue, and the handlers above run later, on
        // the main thread.
        AppController.getInstance().addToRequestQueue(referralRequest);
        Log.e("get_referal_code", "sent");
    }

}
