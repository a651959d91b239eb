/*
 * Runs the shopping cart screen against a web service. Each action builds a GET URL from the
 * webervice string resource, the stored private_token, a wsfunction name, its parameters and
 * moodlewsrestformat=json, then queues a Volley StringRequest through AppController. loadCartItems
 * fills six parallel lists that CartAdapter was built with and writes the money values into the
 * footer and total views. removeItem and updateQuantity call loadCartItems again once the server
 * answers. cartTotal, set by the last load, gates checkout and is the base for the discounted
 * total. Checkout stores the order id and total in preferences and hands over to AddressList.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cart extends AppCompatActivity {
    /**
     * Each field holds the latest request of its kind and is overwritten on every call.
     */
    StringRequest itemsRequest, removeRequest, updateRequest, discountRequest, checkoutRequest;
    /**
     * Parallel lists: index i of each list describes the same cart line, as raw strings from the
     * JSON. They are cleared and refilled in place and never reassigned, because these same list
     * objects were passed to CartAdapter in onCreate.
     */
    ArrayList<String> itemIds = new ArrayList<>(), itemTitles = new ArrayList<>(), itemAuthors = new ArrayList<>(), itemPictures = new ArrayList<>(), itemPrices = new ArrayList<>(), itemQuantities = new ArrayList<>();
    ListView listView;
    CartAdapter cartAdapter;
    ProgressDialog progressDialog;
    TextView subTotalView, taxView, totalView, discountView, applyButton, proceedView, addMoreView;
    EditText discountCodeInput;
    /**
     * cartTotal is the server total truncated to whole units and stays 0 until a load succeeds.
     * discountAmount is the last accepted coupon value, truncated the same way.
     */
    int cartTotal, discountAmount;
    ViewGroup calculationsView;
    LayoutInflater inflater;

    private void checkout() {
        progressDialog.show();
        // The token is appended directly after the webervice resource and followed by '&', so
        // every later parameter is an ordinary key=value pair.
        String url = getString(R.string.webervice) + AppController.getInstance().getPreferences().getString("private_token", "") + "&";
        url = url + "wsfunction=wsapp_bookstore_cart_checkout" + "&";
        // The coupon typed in the footer is also sent with checkout. It is URL-encoded so spaces
        // or '&' cannot break the query, and an empty field sends an empty couponcode.
        url=url+"couponcode="+Uri.encode(discountCodeInput.getText().toString())+"&";
        url = url + "moodlewsrestformat=json";
        Log.e("url",url);
        checkoutRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("onResponse", "" + response);
                progressDialog.dismiss();
                // Any body that contains the text "exception" anywhere counts as a failure, and no
                // JSON parsing is tried for it.
                if(!response.contains("exception")){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // commit writes synchronously, so the id and total are stored before
                        // AddressList starts. A missing id or total throws and ends in the catch
                        // below.
                        AppController.getInstance().preferencesEditor.putString("check_out_id",jsonObject.get("id").toString());
                        AppController.getInstance().preferencesEditor.putString("check_out_total",jsonObject.get("total").toString());
                        AppController.getInstance().preferencesEditor.commit();
                        startActivity(new Intent(Cart.this, AddressList.class));
                        // Finishing removes the cart from the back stack, so pressing back in
                        // AddressList does not return here.
                        finish();
                    } catch (Exception ex) {
                        AppController.getInstance().showMessageDialog("Unable to check out now.Please try later",Cart.this);
                        Log.e("Exception", "" + ex.toString());
                    }
                }else{
                    AppController.getInstance().showMessageDialog("Unable to check out now.Please try later",Cart.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                String errorMessage = "";
                Log.e("error", "" + error.toString());
                // TimeoutError and NoConnectionError are tested first because NoConnectionError is
                // a NetworkError subclass in Volley and would otherwise get the network message.
                // An error that matches none of these branches shows an empty message.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    errorMessage = "No Internet Connection";
                } else if (error instanceof AuthFailureError) {
                    errorMessage = "Error Occured, Please try later";
                } else if (error instanceof ServerError) {
                    errorMessage = "Server Error, Please try later";
                } else if (error instanceof NetworkError) {
                    errorMessage = "Network Error, Please try later";
                } else if (error instanceof ParseError) {
                    errorMessage = "Error Occured, Please try later";
                }
                AppController.getInstance().showMessageDialog(errorMessage,Cart.this);
            }
        });
        AppController.getInstance().addToRequestQueue(checkoutRequest);
        Log.e("check_out_cartRequest", "sent");
    }

    /**
     * Shared error mapping used by the load, remove and update requests. It follows the same
     * branch order as the inline copies in checkout and applyDiscount.
     */
    private void showError(VolleyError error) {
        String errorMessage = "";
        Log.e("error", "" + error.toString());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            errorMessage = "No Internet Connection";
        } else if (error instanceof AuthFailureError) {
            errorMessage = "Error Occured, Please try later";
        } else if (error instanceof ServerError) {
            errorMessage = "Server Error, Please try later";
        } else if (error instanceof NetworkError) {
            errorMessage = "Network Error, Please try later";
        } else if (error instanceof ParseError) {
            errorMessage = "Error Occured, Please try later";
        }
        AppController.getInstance().showMessageDialog(errorMessage,Cart.this);
    }

    private void applyDiscount() {
        progressDialog.show();
        String url = getString(R.string.webervice) + AppController.getInstance().getPreferences().getString("private_token", "") + "&";
        url = url + "wsfunction=wsapp_book_discount" + "&";
        // The code is URL-encoded for the same reason as in checkout. The click handler has
        // already rejected an empty field.
        url=url+"couponcode="+Uri.encode(discountCodeInput.getText().toString())+"&";

        url = url + "moodlewsrestformat=json";
        Log.e("url",url);
        discountRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("onResponse", "" + response);
                progressDialog.dismiss();
                try {
                    /*{"error": "coupon_invalid"} for invalid coupon
                    {"error":"cart_empty"} for when cart is empty
                    {"error":"coupon_expired"} for expired coupon
                    {"error":"limit_expired"} for expired coupon limit*/
                    JSONObject jsonObject = new JSONObject(response);
                    // The server signals success with an "error" key that holds an empty string,
                    // not by leaving the key out. A body with no "error" key matches no branch and
                    // changes nothing on screen. Example: cartTotal 250 and discountprice "49.9"
                    // give discountAmount 49 and a shown total of Rs 201.
                    if(jsonObject.has("error")&&jsonObject.get("error").toString().equals("")){
                        discountAmount=(int)Float.parseFloat(jsonObject.get("discountprice").toString());
                        AppController.getInstance().showMessageDialog("Discount Code worth "+getString(R.string.Rs)+" "+jsonObject.get("discountprice").toString()+" has been applied",Cart.this);
                        discountView.setText(getString(R.string.Rs)+ " "+jsonObject.get("discountprice").toString());
                        totalView.setText(getString(R.string.Rs) + " " + (cartTotal - discountAmount));
                    }
                    else if(jsonObject.has("error")&&jsonObject.get("error").toString().equals("coupon_invalid")){
                        AppController.getInstance().showMessageDialog("Invalid Discount Code",Cart.this);
                        discountView.setText(getString(R.string.Rs)+ " "+0);
                    }
                    else if(jsonObject.has("error")&&jsonObject.get("error").toString().equals("cart_empty")){
                        AppController.getInstance().showMessageDialog("Coupon cannot be applied when cart is empty.",Cart.this);
                        discountView.setText(getString(R.string.Rs)+ " "+0);
                    }
                    else if(jsonObject.has("error")&&jsonObject.get("error").toString().equals("coupon_expired")){
                        AppController.getInstance().showMessageDialog("Coupon has expired.",Cart.this);
                        discountView.setText(getString(R.string.Rs)+ " "+0);
                    }
                    else if(jsonObject.has("error")&&jsonObject.get("error").toString().equals("limit_expired")){
                        AppController.getInstance().showMessageDialog("Coupon limit has expired.",Cart.this);
                        discountView.setText(getString(R.string.Rs)+ " "+0);
                    }
                    else if(jsonObject.has("error")){
                        AppController.getInstance().showMessageDialog("Coupon could not be applied.",Cart.this);
                        discountView.setText(getString(R.string.Rs)+ " "+0);
                    }
                } catch (Exception ex) {
                    AppController.getInstance().showMessageDialog("Unable to apply discount code.Please try later",Cart.this);
                    discountView.setText(getString(R.string.Rs)+ " "+0);
                    Log.e("Exception", "" + ex.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                String errorMessage = "";
                Log.e("error", "" + error.toString());
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    errorMessage = "No Internet Connection";
                } else if (error instanceof AuthFailureError) {
                    errorMessage = "Error Occured, Please try later";
                } else if (error instanceof ServerError) {
                    errorMessage = "Server Error, Please try later";
                } else if (error instanceof NetworkError) {
                    errorMessage = "Network Error, Please try later";
                } else if (error instanceof ParseError) {
                    errorMessage = "Error Occured, Please try later";
                }
                AppController.getInstance().showMessageDialog(errorMessage,Cart.this);
            }
        });
        AppController.getInstance().addToRequestQueue(discountRequest);
        Log.e("aply_discnt_codeReq", "sent");
    }

    private void loadCartItems() {
        progressDialog.show();
        Log.e("cflag", "6");
        Log.e("cflag", "7");
        String url = getString(R.string.webervice) + AppController.getInstance().getPreferences().getString("private_token", "") + "&";
        url = url + "wsfunction=wsapp_bookstore_cart_items" + "&";
        url = url + "moodlewsrestformat=json";
        Log.e("url",url);
        itemsRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("onResponse", "" + response);
                progressDialog.dismiss();
                Log.e("cflag", "8");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.e("cflag", "9");
                    // The views show the server's text as sent, with the currency prefix added.
                    subTotalView.setText(getResources().getString(R.string.Rs) + " " + jsonObject.get("subtotal").toString());
                    taxView.setText(getResources().getString(R.string.Rs) + " " + jsonObject.get("tax").toString());
                    totalView.setText(getResources().getString(R.string.Rs) + " " + jsonObject.get("total").toString());
                    // The total is parsed as a float and then cast, so "249.75" becomes 249. This
                    // truncated value drives the checkout gate and the discounted total.
                    cartTotal=(int)Float.parseFloat(jsonObject.get("total").toString());
                    Log.e("cflag", "10");
                    // items is parsed again from its string form, so it must be a JSON array.
                    JSONArray itemObjects = new JSONArray(jsonObject.get("items").toString());
                    Log.e("cflag", "11");
                    // The lists are cleared only after the totals and the items array have parsed.
                    // A failure before this point keeps the previous rows, and a failure inside
                    // the loop leaves the lists partly filled.
                    itemIds.clear();
                    itemTitles.clear();
                    itemAuthors.clear();
                    itemPictures.clear();
                    itemPrices.clear();
                    itemQuantities.clear();
                    Log.e("cflag", "11.1");
                    // Every item needs id, title, author, picture, price and qty. If one is
                    // missing, the loop throws at that row.
                    for (int i = 0; i < itemObjects.length(); i++) {
                        Log.e("cflag", "12:" + i);
                        itemIds.add(itemObjects.getJSONObject(i).get("id").toString());
                        itemTitles.add(itemObjects.getJSONObject(i).get("title").toString());
                        itemAuthors.add(itemObjects.getJSONObject(i).get("author").toString());
                        itemPictures.add(itemObjects.getJSONObject(i).get("picture").toString());
                        itemPrices.add(itemObjects.getJSONObject(i).get("price").toString());
                        itemQuantities.add(itemObjects.getJSONObject(i).get("qty").toString());
                    }
                    Log.e("cflag", "13");

                } catch (Exception ex) {
                    Log.e("Exception", "" + ex.toString());
                }
                // This runs after both a successful parse and a failed one, so the list redraws
                // from whatever the lists hold at that moment.
                cartAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                showError(error);
            }
        });
        AppController.getInstance().addToRequestQueue(itemsRequest);
        Log.e("get_cart_itemsRequest", "sent");
    }

    /**
     * position is an index in itemIds and must be in range when called. The product id is read now,
     * while the URL is built.
     */
    public void removeItem(int position) {
        progressDialog.show();
        String url = getString(R.string.webervice) + AppController.getInstance().getPreferences().getString("private_token", "") + "&";
        url = url + "wsfunction=wsapp_bookstore_remove_cart" + "&";
        // The id is taken from itemIds as it stands now, so a reload that finishes before this
        // line could shift which item the position points to.
        url = url + "productid=" + itemIds.get(position) + "&";
        url = url + "moodlewsrestformat=json";
        Log.e("url",url);
        removeRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("onResponse", "" + response);
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // status must be present and read as the text "true", which a JSON boolean
                    // true also produces. Anything else shows the failure message and leaves the
                    // rows untouched.
                    if (jsonObject.has("status")&&jsonObject.get("status").toString().equals("true")) {
                        AppController.getInstance().showMessageDialog("Item was removed from your cart",Cart.this);
                        // The local lists are not edited here. Reloading refreshes both the rows
                        // and the totals from the server.
                        loadCartItems();
                    }
                    else {
                        AppController.getInstance().showMessageDialog("Unable to remove item from your cart,Please try later",Cart.this);
                    }
                } catch (Exception ex) {
                    Log.e("Exception", "" + ex.toString());
                    AppController.getInstance().showMessageDialog("Unable to remove item from your cart,Please try later",Cart.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                showError(error);
            }
        });
        AppController.getInstance().addToRequestQueue(removeRequest);
        Log.e("remove_item_from_cart", "sent");
    }

    /**
     * Sends the new quantity for the item at position. The response body is not inspected.
     */
    public void updateQuantity(int position, int quantity) {
        Log.e("cflag", "4");
        progressDialog.show();
        String url = getString(R.string.webervice) + AppController.getInstance().getPreferences().getString("private_token", "") + "&";
        url = url + "wsfunction=wsapp_bookstore_update_cart" + "&";
        url = url + "productid=" + itemIds.get(position) + "&";
        // The quantity is sent exactly as given, with no range check in this method.
        url = url + "qty=" + quantity + "&";
        url = url + "moodlewsrestformat=json";
        Log.e("url",url);
        updateRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("onResponse", "" + response);
                progressDialog.dismiss();
                Log.e("cflag", "5");
                // Reloads on any successful HTTP response, even one whose body reports a failure.
                // The dialog closed above is shown again by the load.
                loadCartItems();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                showError(error);
            }
        });
        AppController.getInstance().addToRequestQueue(updateRequest);
        Log.e("update_item_cartRequest", "sent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart);
        // Non-cancelable, so a back press cannot hide it while a request runs. Each response and
        // error path dismisses it.
        progressDialog = new AnimatedProgressDialog(this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        inflater = getLayoutInflater();
        // The calculations footer holds the coupon field, apply button, discount, subtotal, tax
        // and add-more views. The total and proceed views belong to the activity layout itself.
        calculationsView = (ViewGroup) inflater.inflate(R.layout.cart_calculations, listView, false);
        cartAdapter = new CartAdapter(Cart.this, itemIds, itemTitles, itemAuthors, itemPictures, itemPrices, itemQuantities);
        listView = (ListView) findViewById(R.id.listView);
        discountCodeInput = (EditText) calculationsView.findViewById(R.id.discount_code);
        applyButton = (TextView) calculationsView.findViewById(R.id.apply);
        discountView=(TextView) calculationsView.findViewById(R.id.discount_value);
        subTotalView = (TextView) calculationsView.findViewById(R.id.sub_total);
        taxView = (TextView) calculationsView.findViewById(R.id.tax);
        addMoreView = (TextView) calculationsView.findViewById(R.id.add_more);
        proceedView = (TextView) findViewById(R.id.proceed_to_checkout);
        totalView = (TextView) findViewById(R.id.total);
        listView.setAdapter(cartAdapter);
        // Added as a non-selectable footer, so it scrolls below the items and is not treated as a
        // list item when tapped.
        listView.addFooterView(calculationsView, null, false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Your Bag");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        cartAdapter.notifyDataSetChanged();
        addMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets AppController's backToShop flag and then closes the cart.
                AppController.getInstance().backToShop = true;
                finish();
            }
        });
        proceedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cartTotal is 0 until a load succeeds, for an empty cart, and for any total below
                // 1 after truncation. In all these cases checkout is blocked with the empty-cart
                // message.
                if(cartTotal!=0) {
                    checkout();
                }
                else {
                    AppController.getInstance().showMessageDialog("Your cart is empty.", Cart.this);
                }
            }
        });
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().backToShop = true;
                // Only an empty field is rejected here. Whether the code is valid is left to the
                // server's error field.
                if (discountCodeInput.getText().toString().length()<=0) {
                    Toast.makeText(Cart.this, "Please enter valid code", Toast.LENGTH_SHORT).show();
                } else {
                    applyDiscount();
                }
            }
        });
        // The first load runs only after every view and listener exists, because its response
        // writes into the footer and total views.
        loadCartItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the cart in the same way as a back press.
            case android.R.id.home:
                result = true;
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
