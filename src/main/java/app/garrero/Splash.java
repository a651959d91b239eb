/*
 * Starting screen that records the push-messaging device token and then decides where the user
 * goes. A stored login flag sends the user to NavigationActivity after a short pause. Otherwise it
 * fetches a public token, saves it as public_token for later web service calls, and opens
 * LoginActivity. If that fetch fails, a non-cancellable dialog shows the error and closes this
 * screen when dismissed.
 */
package app.garrero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

public class Splash extends Activity {

    ProgressDialog progressDialog;
    StringRequest tokenRequest;

    /**
     * Saves the current Firebase instance token under did when one already exists. When the token
     * is still null, the call is only repeated and nothing is stored on this launch.
     */
    private void storeDeviceToken(){

        if(FirebaseInstanceId.getInstance().getToken() != null){

            Log.e("old token : ", ""+ FirebaseInstanceId.getInstance().getToken());
            AppController.getInstance().preferencesEditor.putString("did", FirebaseInstanceId.getInstance().getToken());
            AppController.getInstance().preferencesEditor.commit();
        }
        else{
            Log.e("fetching : ","new did");
            FirebaseInstanceId.getInstance().getToken();
        }
    }

    private void fetchPublicToken() {

        // The URL is the two string resources joined directly, with no separator added between
        // them.
        String url = getString(R.string.end_point)+getString(R.string.public_token);

        Log.e("url", ""+url);

        tokenRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("response", ""+response);

                        try{
                            JSONObject object = new JSONObject(response);

                            // Saved and committed before LoginActivity starts, so later screens
                            // such as Register find public_token in preferences.
                            AppController.getInstance().preferencesEditor.putString("public_token", object.getString("token"));

                            AppController.getInstance().preferencesEditor.commit();
                            startActivity(new Intent(Splash.this, LoginActivity.class));
                            finish();
                        }
                        catch (Exception e){
                            Log.e("Exception", ""+e.toString());
                            // A reply with no token field becomes a ParseError in the error
                            // listener, so the user sees the same dialog as for a network failure.
                            tokenRequest.deliverError(new ParseError(e));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String message = "";
                        Log.e("error", ""+error.toString());

                        // Same mapping as the other screens. Any unmatched error type leaves the
                        // message empty.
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

                        // The dialog cannot be dismissed with back or an outside tap. OK closes
                        // the splash, and since no other screen has been started on this path,
                        // nothing remains open.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
                        builder.setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.setTitle("Message");
                        dialog.show();
                    }
                });

        AppController.getInstance().addToRequestQueue(tokenRequest);
        Log.e("get_public_tokenRequest", "sent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        Log.e("version", "4");

        // Runs on every launch, before either route is chosen.
        storeDeviceToken();

        progressDialog = new AnimatedProgressDialog(Splash.this);

        progressDialog.setTitle("Please Wait");

        progressDialog.setMessage("Loading...");

        progressDialog.setCancelable(false);

        // The login flag defaults to false, so a first launch always takes the public-token path.
        Boolean isLoggedIn = AppController.getInstance().preferences.getBoolean("login", false);

        if(isLoggedIn){
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Thread.sleep(1500);
                    }
                    catch(InterruptedException e){
                        e.printStackTrace();
                    }

                    startActivity(new Intent(Splash.this, NavigationActivity.class));
                    finish();
                }
            })).start();
        }
        else{
            fetchPublicToken();
        }
    }

}
