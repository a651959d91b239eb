/*
 * Reads the checkout total and customer details from the app's shared preferences, builds a signed
 * payment request, and posts it to the gateway at payuBaseUrl through an auto-submitting HTML form
 * loaded into a WebView. onCreate does all of the setup: it derives a transaction id and a SHA-512
 * request hash with computeHash, then hands the parameter map to submitForm. After that, control
 * moves to the WebViewClient, which finishes the activity with a result intent once a page load
 * ends on successUrl or failureUrl. Back and the toolbar Up button both go through
 * showCancelDialog, which returns RESULT_CANCELED only if the user confirms.
 */
package app.garrero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PayUMoneyActivity extends AppCompatActivity {
    private String merchantKey = "YOUR_MERCHANT_KEY";
    private String merchantSalt = "YOUR_MERCHANT_SALT";
    private String payuBaseUrl = "https://secure.payu.in";
    /**
     * Stays empty until onCreate appends "/_payment" to payuBaseUrl.
     */
    private String paymentUrl = "";

    private String username;
    private String email;
    private double amount;
    private String phone;
    private String productInfo = "Books";
    /**
     * First 20 hex characters of a SHA-256 digest, set in onCreate; sent as txnid and returned to
     * the caller in both result intents.
     */
    private String transactionId;
    private String serviceProvider = "payu_paisa";
    /**
     * These are sent as surl/furl and also compared with exact string equality in onPageFinished,
     * so the page the WebView finally lands on must match them character for character.
     */
    private String successUrl = "https://shop.example/payu/success.html";
    private String failureUrl = "https://shop.example/payu/failure.html";
    /**
     * Computed once in onCreate from the rounded amount; the form's amount field must carry that
     * same text or the two would differ.
     */
    private String hash;
    ProgressDialog progressDialog;

    WebView webView;
    Context context;
    Handler handler = new Handler();
    private String checkoutId;

    // Object exposed to the payment page's JavaScript as "PayUMoney"
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public class PayUMoneyJsBridge {
        // The bridge declares no @JavascriptInterface methods, so script on the page can call none
        // of its members; it only holds the context passed in onCreate.
        Context context;

        PayUMoneyJsBridge(Context context) {
            this.context = context;
        }
    }

    // Get Order Total
    private double getCheckoutTotal() {
        // The stored string is checked with isNumeric before parsing, so a malformed value gives a
        // total of 0 instead of a NumberFormatException; in that case the toast shows d, which is
        // always 0.0 here.
        Double d = 0.0;
        double subTotal = 0;

        // The default "0" makes a missing key parse to 0 rather than take the toast branch.
        if (isNumeric(AppController.getInstance().getPreferences().getString("check_out_total", "0"))) {
            subTotal = Double.valueOf(AppController.getInstance().getPreferences().getString("check_out_total", "0"));
        } else {
            Toast.makeText(getApplicationContext(), "Paying  Amount ₹" + d, Toast.LENGTH_LONG).show();
        }

        return subTotal;
    }

    /**
     * Accepts anything Double.parseDouble accepts, for example "12.5", " 12.5 " or "1e3"; only a
     * NumberFormatException is turned into false.
     */
    private boolean isNumeric(String str) {
        try {
            double d = Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    private void showCancelDialog() {

        // Built once before the dialog so the Yes listener sends back status=false.
        final Intent intent = new Intent();
        intent.putExtra("status", false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setMessage("Do you cancel this transaction?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes closes the activity with RESULT_CANCELED; No only dismisses the dialog and
                // leaves the payment page loaded.
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Digests the string's bytes in the platform default charset (UTF-8 on Android) and returns
     * lowercase hex, two characters per byte: SHA-256 gives 64 characters and SHA-512 gives 128.
     * An unknown algorithm name leaves hash null and the method returns "".
     */
    public String computeHash(String type, String hashData) {
        byte[] data = hashData.getBytes();
        StringBuffer hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(type);
            digest.reset();
            digest.update(data);
            byte[] digestBytes = digest.digest();
            hash = new StringBuffer();
            for (int i = 0; i < digestBytes.length; i++) {
                String hex = Integer.toHexString(0xff & digestBytes[i]);
                // toHexString drops a leading zero, so byte 0x0a becomes "a"; the padding restores
                // "0a" and keeps every byte at two characters.
                if (hex.length() == 1)
                    hash.append("0");
                hash.append(hex);
            }
        } catch (NoSuchAlgorithmException ignored) {
        }
        return (hash != null) ? hash.toString() : "";
    }

    /**
     * Builds a page whose onload submits a hidden POST form to url, then loads it into view, so
     * the first real navigation is the POST itself. Values go through TextUtils.htmlEncode, but
     * keys and url are inserted as they are, so they must not contain a single quote.
     */
    public void submitForm(WebView view, String url, Collection<Map.Entry<String, String>> postData) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head></head>");
        sb.append("<body onload='form1.submit()'>");
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", url, "post"));
        for (Map.Entry<String, String> item : postData) {
            sb.append(String.format("<input name='%s' type='hidden' value='%s' />", item.getKey(),
                    TextUtils.htmlEncode(String.valueOf(item.getValue()))));
        }
        sb.append("</form></body></html>");

        Log.d("TAG", "webViewClientPost called: " + sb.toString());

        // The auto-submit that follows triggers the WebViewClient callbacks, so the client must be
        // set before this call.
        view.loadData(sb.toString(), "text/html", "utf-8");

    }



    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back never closes the screen directly; only the
        // dialog's Yes does.
        showCancelDialog();
    }

    @Override
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not cancelable; the WebViewClient shows it on every page start and dismisses it on every
        // page finish.
        progressDialog = new AnimatedProgressDialog(this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        // Read before the hash is built; it is rounded up further down, before hashing.
        amount = getCheckoutTotal();
        checkoutId  = AppController.getInstance().getPreferences().getString("check_out_id", "");
        username  = AppController.getInstance().getPreferences().getString("username", "");
        email  = AppController.getInstance().getPreferences().getString("email", "");
        phone  = AppController.getInstance().getPreferences().getString("phone", "");

        // The prefix is added even when the stored phone is empty, giving "+91 ".
        phone = "+91 "+phone;
        Log.e("mPhone","value");
        Log.e("mPhone",phone);

        setContentView(R.layout.activity_webview_for_payumoney);
        webView = (WebView) findViewById(R.id.payumoney_webview);
        context = getApplicationContext();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); // Setting toolbar as the ActionBar with setSupportActionBar() call

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is only non-null because the toolbar was just installed, so the
        // layout must contain R.id.toolbar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("PayUMoney");

        Log.e("User details", username + " : " + email + " : " + amount + " : " + phone);


        // The digest input is a random int followed by epoch seconds, e.g. 42 and 1000 give
        // "421000". substring(0, 20) relies on computeHash returning the full 64-character SHA-256
        // hex string.
        transactionId = computeHash("SHA-256", Integer.toString(new Random().nextInt()) + System.currentTimeMillis() / 1000L);
        transactionId = transactionId.substring(0, 20);

        // Round the amount up to a whole number
        amount = new BigDecimal(amount).setScale(0, RoundingMode.UP).intValue();

        // Generate Hash
        hash = computeHash("SHA-512", merchantKey + "|" + transactionId + "|" + amount + "|" + productInfo + "|" + username + "|" + email + "|||||||||||" + merchantSalt);
        // By now amount has been rounded up to a whole value but is still a double, so it prints
        // as e.g. 250.0 (249.10 becomes 250.0). The hash string and the amount form field both use
        // that same text.
        paymentUrl = payuBaseUrl.concat("/_payment");

        WebViewClient webViewClient = new WebViewClient() {
            //Show loader on url load
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs for every navigation, including the auto-submit page and each redirect
                // after it.
                progressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
                // Exact match only, so a URL with an added query string fits neither branch and
                // the activity stays open. Both branches return RESULT_OK with transaction_id and
                // id (the checkout id); the status extra is what tells success from failure.
                if (url.equals(successUrl)) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("status", true);
                    returnIntent.putExtra("transaction_id", transactionId);
                    returnIntent.putExtra("id", checkoutId);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                    Toast.makeText(PayUMoneyActivity.this, "Txn Success", Toast.LENGTH_LONG).show();
                } else if (url.equals(failureUrl)) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("status", false);
                    returnIntent.putExtra("transaction_id", transactionId);
                    returnIntent.putExtra("id", checkoutId);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                    Toast.makeText(PayUMoneyActivity.this, "Txn failed", Toast.LENGTH_LONG).show();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns the default, so every URL, including redirects to successUrl and
                // failureUrl, loads inside this WebView, where onPageFinished can see it.
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Ask the user whether to continue despite the SSL error
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Primary error codes not listed keep the generic text. The load is held until the
                // user chooses Proceed (handler.proceed) or Cancel (handler.cancel).
                String errorMessage = "SSL Certificate error.";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        errorMessage = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        errorMessage = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        errorMessage = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        errorMessage = "The certificate is not yet valid.";
                        break;
                }
                errorMessage += " Do you want to continue anyway?";

                AlertDialog.Builder builder = new AlertDialog.Builder(PayUMoneyActivity.this);
                builder.setTitle("SSL Certificate Error");
                builder.setMessage(errorMessage);
                builder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                Toast.makeText(context, "SSL Error! " + error, Toast.LENGTH_SHORT).show();

            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only reports the error with the error object's toString; on Android this
                // overload is called from API 23 onward.
                Toast.makeText(context, "Oh no! " + error, Toast.LENGTH_SHORT).show();

            }
        };

        // The client is installed before submitForm runs, so the first page load already reaches
        // onPageStarted and onPageFinished.
        webView.setWebViewClient(webViewClient);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        // Together with clearCache(true), each payment attempt starts without cached pages.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        // JavaScript must be enabled (set above) both for this bridge and for the form's onload
        // auto-submit.
        webView.addJavascriptInterface(new PayUMoneyJsBridge(this), "PayUMoney");

        // HashMap gives no fixed order, so the order of the form fields can vary; the hash was
        // built above in its own fixed order and does not depend on this map.
        Map<String, String> mapParams = new HashMap<>();

        mapParams.put("key", merchantKey);
        mapParams.put("txnid", transactionId);
        mapParams.put("amount", String.valueOf(amount));
        mapParams.put("productinfo", productInfo);
        mapParams.put("firstname", username);
        mapParams.put("email", email);
        mapParams.put("phone", phone);
        mapParams.put("surl", successUrl);
        mapParams.put("furl", failureUrl);
        mapParams.put("hash", hash);
        mapParams.put("service_provider", serviceProvider);

        Log.e("mapParamsPhone", mapParams.get("phone"));

        // Last step of setup; from here on, the activity reacts only through the WebViewClient
        // callbacks and the cancel dialog.
        submitForm(webView, paymentUrl, mapParams.entrySet());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up shows the same confirmation as Back instead of closing at once.
                showCancelDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
