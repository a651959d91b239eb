/*
 * Collects sign-up details, checks them locally, and sends them to the web service as one
 * create-users call. onCreate wires up the form, the religion picker dialog and the submit button.
 * Submit runs validateInput, which calls registerUser only when every check passes. registerUser
 * builds a query string from the form fields and the stored public_token, then posts it through
 * the shared request queue while a progress dialog blocks the screen. A successful reply saves the
 * returned username and the typed password in preferences and opens the OTP screen with the phone
 * number; every failure ends in a message dialog.
 */
package app.garrero;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Register extends AppCompatActivity {

    EditText firstName,lastName,email, password, phone;

    TextView submitButton;

    ProgressDialog progressDialog;

    StringRequest registerRequest;

    /**
     * Set in registerUser to the part of the email before the @. The response listener reads it
     * later to build the message shown when that name is already taken.
     */
    String username;

    ListView religionListView;

    ArrayAdapter<String> religionAdapter;

    /**
     * Filled once in onCreate. The adapter displays this list and the item click reads it by
     * position, so both must use the same list in the same order.
     */
    ArrayList<String> religions = new ArrayList<>();

    Dialog religionDialog;

    /**
     * Its text is sent as the value of the religiousbelief custom field. That text is whatever the
     * picker last set, or the layout's own text if nothing has been picked yet.
     */
    TextView changeBeliefView;

    /**
     * Runs the checks in a fixed order and reports only the first failure, so a blank first name
     * hides any email, password or phone problem. If every check passes it calls registerUser
     * straight away.
     */
    private void validateInput(){

        Boolean valid = true;

        String message = "" ;

        if(firstName.getText().toString().length() == 0){
            valid = false;
            message = "Please enter First Name";
        }
        else if(lastName.getText().toString().length() == 0){
            valid = false;
            message = "Please enter Last Name";
        }
        else if(email.getText().toString().length() == 0 || !email.getText().toString().contains("@") ){
            valid = false;
            message = "Please enter Email";
        }
        else if(password.getText().toString().length() < 6){
            valid = false;
            message = "Password should contain minimum of 6 character";
        }
        else if(phone.getText().toString().length() < 10){
            valid = false;
            message = "Please enter valid phone number";
        }

        if(!valid)
            Toast.makeText(Register.this, " "+message, Toast.LENGTH_SHORT).show();

        else
            registerUser();
    }

    /**
     * Builds the whole create-users call as a query string, then queues a POST whose form body
     * carries only the password. Call it only after validateInput, because the username split
     * below assumes the email contains an @.
     */
    public void registerUser(){
        Log.e("change_belief",""+changeBeliefView.getText().toString());
        progressDialog.show();

        username = email.getText().toString();

        // Keeps the text before the first @, so ab.cd@ef becomes ab.cd. indexOf cannot return -1
        // here because validateInput already required an @.
        username = username.substring(0, username.indexOf("@"));

        // The public_token saved by Splash is appended right after the base service string. If it
        // was never saved, the default empty string is used instead.
        String url = getString(R.string.webervice)+AppController.getInstance().getPreferences().getString("public_token", "")+"&";
        url += "wsfunction=wsapp_create_users&";
        url += "moodlewsrestformat=json&";

        // Each field is encoded on its own. encode declares a checked exception; if it were ever
        // thrown, that field would simply be missing from the URL and the request would still be
        // sent.
        try {
            url += "users[0][username]="+URLEncoder.encode(username, "UTF-8")+"&";
        }
        catch (Exception e){
            Log.e("username", "Exception:"+e.toString());
        }

        try {
            url += "users[0][email]="+URLEncoder.encode(email.getText().toString(), "UTF-8")+"&";
        }
        catch (Exception e){
            Log.e("email", "Exception:"+e.toString());
        }

        try {
            url += "users[0][firstname]="+URLEncoder.encode(firstName.getText().toString(), "UTF-8")+"&";
        }
        catch (Exception e){
            Log.e("firstname", "Exception:"+e.toString());
        }

        try {
            url += "users[0][lastname]="+URLEncoder.encode(lastName.getText().toString(), "UTF-8")+"&";
        }
        catch (Exception e){
            Log.e("lastname", "Exception:"+e.toString());
        }

        try {
            url += "users[0][phone1]="+URLEncoder.encode(phone.getText().toString(), "UTF-8")+"&";
        }
        catch (Exception e){
            Log.e("phone1", "Exception:"+e.toString());
        }

        url += "users[0][customfields][0][type]=religiousbelief&";
        // Uri.encode declares no checked exception, so this field needs no try block. It carries
        // the picked religion as the single custom field.
        url += "users[0][customfields][0][value]="+android.net.Uri.encode(changeBeliefView.getText().toString())+"&";

        // City and country are the same fixed values for every registration. Country comes last,
        // so the URL does not end with a stray &.
        url += "users[0][city]=bangalore&";
        url += "users[0][country]=India";
        // Copied into a final local so the anonymous request's getParams can use it. It holds the
        // password as typed at the moment of submit.
        final String typedPassword = password.getText().toString();

        registerRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("response", ""+response);

                        // Dismissed first, so every branch below, including the parse-error path,
                        // leaves the screen usable again.
                        progressDialog.dismiss();

                        try {

                            // A reply containing debuginfo is treated as an error object. Known
                            // server texts are matched by substring and mapped to friendlier
                            // messages; any other error shows the debuginfo field as it is.
                            if(response.contains("debuginfo")){

                                if(response.contains("Username already exists"))
                                    AppController.getInstance().showMessageDialog("Username "+username+" has been already taken. Please try to register with a different name.", Register.this);

                                else if(response.contains("Email address is invalid"))
                                    AppController.getInstance().showMessageDialog("Enter valid email", Register.this);
                                else if(response.contains("Number already exists"))
                                    AppController.getInstance().showMessageDialog("There is an existing user with this phone number.Please use a different number to register.", Register.this);
                                else{
                                    JSONObject object = new JSONObject(response);
                                    AppController.getInstance().showMessageDialog(object.get("debuginfo").toString(), Register.this);
                                }
                            }


                            else{

                                // A successful reply is an array whose first element has a
                                // username. If that key is missing, nothing more happens and the
                                // user stays on the form.
                                JSONArray result = new JSONArray(response);

                                if(result.getJSONObject(0).has("username")) {

                                    // Stores the username returned by the server, not the one
                                    // built locally, together with the typed password. commit
                                    // writes synchronously before the next screen starts.
                                    AppController.getInstance().preferencesEditor.putString("username", result.getJSONObject(0).getString("username"));
                                    AppController.getInstance().preferencesEditor.putString("password", password.getText().toString());
                                    AppController.getInstance().preferencesEditor.commit();
                                    // The phone number is passed to OTP as an extra, and finish
                                    // removes this screen from the back stack.
                                    startActivity(new Intent(Register.this, OTP.class).putExtra("phone", phone.getText().toString()));
                                    finish();
                                }
                            }

                        }
                        catch(Exception e){
                            Log.e("Exception", ""+e.toString());
                            // Any JSON failure is handed to the error listener below as a
                            // ParseError, so the user sees the generic error message.
                            registerRequest.deliverError(new ParseError(e));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progressDialog.dismiss();
                        String message = "";
                        Log.e("error", ""+error.toString());

                        // In Volley, NoConnectionError is a subclass of NetworkError, so it must
                        // be tested before the NetworkError branch. An error that matches none of
                        // these branches shows an empty message.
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

                        AppController.getInstance().showMessageDialog(message,Register.this);

                    }
                }) {
            // The password goes in the form body, not the URL.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("users[0][password]", typedPassword);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(registerRequest);
        Log.e("registerRequest", "sent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("register", "v6");

        setContentView(R.layout.register);

        // The dialog cannot be cancelled, so it stays up until one of the response or error
        // listeners dismisses it.
        progressDialog = new AnimatedProgressDialog(Register.this);

        progressDialog.setTitle("Please Wait");

        progressDialog.setMessage("Loading...");

        progressDialog.setCancelable(false);


        // The order of these entries is the order shown in the picker and the index the item click
        // uses.
        religions.add("Hinduism");
        religions.add("Buddhism");
        religions.add("Islamic");
        religions.add("Sikhism");
        religions.add("Jainism");
        religions.add("Nirankari");
        religions.add("Others");

        // A title-less dialog that holds the religion list. It is built once here and reused every
        // time the belief view is tapped.
        religionDialog = new Dialog(Register.this);
        religionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        religionDialog.setContentView(R.layout.list_popup);
        religionListView = (ListView) religionDialog.findViewById(R.id.listView);
        religionAdapter = new ArrayAdapter<String>(Register.this, R.layout.religion_cell, R.id.religion, religions);
        religionListView.setAdapter(religionAdapter);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Register");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        firstName = (EditText) findViewById(R.id.first_name);
        lastName = (EditText) findViewById(R.id.last_name);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        phone = (EditText) findViewById(R.id.phone);

        submitButton = (TextView) findViewById(R.id.submit);
        changeBeliefView = (TextView) findViewById(R.id.change_belief);

        changeBeliefView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                religionDialog.show();

            }
        });

        religionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                religionDialog.dismiss();
                // position indexes the same religions list that the adapter displays.
                changeBeliefView.setText(religions.get(position));
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                validateInput();

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow only closes this screen.
            case android.R.id.home:
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
