/*
 * Verifies the phone number passed in the "phone" extra with a one-time code. onCreate requests a
 * code at once, and requestOtp stores the secret and user id returned by the service. The verify
 * button compares the typed code with that secret before validateOtp confirms it with the service.
 * On confirmation the screen records the result in shared state and closes.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class OTP extends AppCompatActivity {
    EditText otpInput,phoneInput;
    TextView verifyButton;
    /**
     * Both stay empty until requestOtp succeeds; while secret is empty, every verify tap shows the
     * invalid-code message.
     */
    String secret = "";
    String userId = "";
    ProgressDialog progressDialog;

    com.android.volley.toolbox.StringRequest requestOtpRequest;
    com.android.volley.toolbox.StringRequest validateOtpRequest;

    /**
     * Volley Call
     * Parameters : userid, secret
     */
    private void validateOtp(){
        // Sends userid and the stored secret rather than the typed text; the button calls this
        // only after the two matched.
        progressDialog.show();
        String url="";
        url+=getString(R.string.webervice)+AppController.getInstance().getPreferences().getString("public_token","")+"&";
        url+="wsfunction="+"wsapp_valid_otp"+"&";
        url+="userid="+userId+"&";
        url+="secret="+secret+"&";
        url+="moodlewsrestformat=json";
        validateOtpRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET,
                url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("onResponse", "" + response);
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // status counts as success when its string form is "true", so both a
                            // JSON boolean true and the string "true" pass.
                            if (jsonObject.has("status") && jsonObject.get("status").toString().equals("true")) {
                                // Success sets the "popup" preference and the otpVerified flag on
                                // AppController, then closes the screen.
                                AppController.getInstance().preferencesEditor.putBoolean("popup",true);
                                AppController.getInstance().preferencesEditor.commit();
                                AppController.getInstance().otpVerified=true;
                                OTP.this.finish();

                            }else{
                                AppController.getInstance().showMessageDialog("Unable to verify OTP ,Please try later",OTP.this);
                            }
                        } catch (Exception e) {
                            AppController.getInstance().showMessageDialog("Unable to verify OTP ,Please try later",OTP.this);
                            Log.e("Exception", "" + e.toString());
                        }

                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Same error mapping as in the other screens: NoConnectionError is checked
                        // before NetworkError, of which it is a subclass, and an unlisted error
                        // leaves the message empty.
                        String message="";
                        Log.e("error",""+error.toString());
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            message="No Internet Connection";
                        }
                        else if (error instanceof AuthFailureError) {
                            message="Error Occured, Please try later";

                        }
                        else if (error instanceof ServerError) {
                            message="Server Error, Please try later";
                        }
                        else if (error instanceof NetworkError) {
                            message="Network Error, Please try later";
                        }
                        else if (error instanceof ParseError) {
                            message="Error Occured, Please try later";
                        }

                        AppController.getInstance().showMessageDialog(message,OTP.this);
                    }
                });

// add it to the RequestQueue
        AppController.getInstance().addToRequestQueue(validateOtpRequest);
        Log.e("validate_otp","sent");
    }

    /**
     * Volley Call
     * Parameters : phone
     */
    private void requestOtp(){
        progressDialog.show();
        String url="";
        url+=getString(R.string.webervice)+AppController.getInstance().getPreferences().getString("public_token","")+"&";
        url+="wsfunction="+"wsapp_request_otp"+"&";
        // The phone number from the launching Intent is URI-encoded before it is appended.
        url+="phone="+android.net.Uri.encode(getIntent().getExtras().getString("phone"))+"&";
        url+="moodlewsrestformat=json";
        requestOtpRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET,
                url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("status") && jsonObject.get("status").toString().equals("true")) {
                                // Only a status of "true" stores secret and userid; a reply
                                // lacking either field throws and shows the "Unable to send OTP"
                                // dialog.
                                secret=jsonObject.get("secret").toString();
                                userId=jsonObject.get("userid").toString();

                            }else{
                                AppController.getInstance().showMessageDialog("Unable to send OTP ,Please try later",OTP.this);
                            }

                        } catch (Exception e) {
                            AppController.getInstance().showMessageDialog("Unable to send OTP ,Please try later",OTP.this);
                            Log.e("Exception", "" + e.toString());
                        }

                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        String message="";
                        Log.e("error",""+error.toString());
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            message="No Internet Connection";
                        }
                        else if (error instanceof AuthFailureError) {
                            message="Error Occured, Please try later";

                        }
                        else if (error instanceof ServerError) {
                            message="Server Error, Please try later";
                        }
                        else if (error instanceof NetworkError) {
                            message="Network Error, Please try later";
                        }
                        else if (error instanceof ParseError) {
                            message="Error Occured, Please try later";
                        }

                        AppController.getInstance().showMessageDialog(message,OTP.this);
                    }
                });

// add it to the RequestQueue
        AppController.getInstance().addToRequestQueue(requestOtpRequest);
        Log.e("send_otpRequest","sent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("OTP","v2");
        setContentView(R.layout.otp);
        progressDialog = new AnimatedProgressDialog(OTP.this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        phoneInput=(EditText)findViewById(R.id.phone);
        otpInput=(EditText)findViewById(R.id.otp);
        // The same "phone" extra fills the field; the request reads the extra, not the field's
        // text.
        phoneInput.setText(getIntent().getExtras().getString("phone"));
        verifyButton = (TextView) findViewById(R.id.verify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed code must equal the secret exactly; with no secret yet, the check
                // fails before any request is sent.
                if(!secret.isEmpty() && secret.equals(otpInput.getText().toString())){
                    validateOtp();
                }else{
                    AppController.getInstance().showMessageDialog("Invalid OTP ! Please enter a valid OTP",OTP.this);
                }
            }
        });
        // Called last, so the dialog and views already exist when the response arrives.
        requestOtp();
    }
}
