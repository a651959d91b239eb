/*
 * Shows one product whose JSON is kept in the product_details preference, and lets the user add it
 * to the cart. onCreate fills the text views and cover image from that JSON, then wires the
 * toolbar, Buy Now, add-to-cart and share actions. addToCart sends a GET to a web service with the
 * private token, a function name and the productid from the same preference. A successful add
 * shows a message, and in Buy Now mode also opens Cart. onResume closes the screen whenever the
 * shared backToShop flag is set.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

public class ProductDetails extends AppCompatActivity {

	TextView
	buyNowView,
			isdnView,
            bookTitleView,
            bookAuthorView,
			yearView,
			titleView,
			authorView,
			publisherView,
			bindingView,
			descriptionView,
			costView,
			discountView;
	NetworkImageView photoView;
	ImageView
	addToCartButton,
			shareButton;
	StringRequest request;
	ProgressDialog progressDialog;
	/**
	 * Decides what a successful add does. True (Buy Now) also opens Cart; false (cart icon) only
	 * shows the message. Each click handler sets it just before calling addToCart.
	 */
	Boolean buyNow = false;

	/**
	 * The query string is assembled piece by piece. With token "t" and productid 42, the part
	 * after the resource prefix reads
	 * t&wsfunction=wsapp_bookstore_add_cart&productid=42&moodlewsrestformat=json. The progress
	 * dialog stays up until one of the listeners dismisses it.
	 */
	private void addToCart() {
		progressDialog.show();
		//REST CALL DATA GENERATION
		String restData;

		//Authentication
		String token = AppController.getInstance().getPreferences().getString("private_token", "");

		// The token is appended directly after the resource text without encoding; a missing token
		// adds nothing.
		restData = getString(R.string.webervice) + token + "&";

		//Service function call
		restData += "wsfunction=" + "wsapp_bookstore_add_cart" + "&";

		//Service parameters
		try {
			// If product_details is missing or unparsable, or has no productid, the exception is
			// only logged. The productid parameter is then left out, and the request is still
			// sent.
			JSONObject product = new JSONObject(AppController.getInstance().getPreferences()
                .getString("product_details", ""));
			restData += "productid=" + product.get("productid").toString() + "&";
		} catch (Exception e) {
			Log.e("Exception", e.toString());
		}

		//Service return format
		restData += "moodlewsrestformat=json";

		Log.e("url", restData);

		request = new StringRequest(
				Request.Method.GET, restData, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.e("onResponse", response + "");
				progressDialog.dismiss();
				try {
					JSONObject object = new JSONObject(response);

					// Success needs a status key holding true. A missing key or false shows the
					// failure message. A value getBoolean cannot read throws and reaches the
					// catch, which shows the same message.
					if (object.has("status") && object.getBoolean("status")) {
						AppController.getInstance()
								.showMessageDialog("Product was successfully added to cart",
                                        ProductDetails.this);

						// Buy Now continues to Cart only when the add succeeded.
						if (buyNow)
							startActivity(new Intent(ProductDetails.this, Cart.class));
					} else {
						AppController.getInstance()
								.showMessageDialog("Unable to add the product to cart," +
										"Please try later", ProductDetails.this);
					}

				} catch (Exception e) {
					AppController.getInstance()
							.showMessageDialog("Unable to add the product to cart," +
									"Please try later", ProductDetails.this);
					Log.e("Exception", e + "");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				String message = "";
				Log.e("error", error.toString() + "");
				// Timeouts are reported as no connection. NoConnectionError is tested before its
				// superclass NetworkError so it keeps its own text. Unlisted error types leave the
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
				AppController.getInstance().showMessageDialog(message, ProductDetails.this);

			}
		});

		AppController.getInstance().addToRequestQueue(request);
		Log.e("add_to_cartRequest", "sent");
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.product_details);


		// Created here but shown only when addToCart starts, and dismissed by either listener.
		progressDialog = new AnimatedProgressDialog(ProductDetails.this);
		progressDialog.setTitle("Please Wait");
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);


		buyNowView = (TextView) findViewById(R.id.buy_now);
		shareButton = (ImageView) findViewById(R.id.share);
		addToCartButton = (ImageView) findViewById(R.id.add_to_cart);
		photoView = (NetworkImageView) findViewById(R.id.photo);
		yearView = (TextView) findViewById(R.id.year_of_publication);
		titleView = (TextView) findViewById(R.id.title);
		authorView = (TextView) findViewById(R.id.author);
		costView = (TextView) findViewById(R.id.cost);
        bookTitleView = (TextView) findViewById(R.id.book_title);
        bookAuthorView = (TextView) findViewById(R.id.book_author);
		isdnView = (TextView) findViewById(R.id.isdn);
		publisherView = (TextView) findViewById(R.id.publisher);
		bindingView = (TextView) findViewById(R.id.binding);
		descriptionView = (TextView) findViewById(R.id.description);
		discountView = (TextView) findViewById(R.id.discount_offer);


		// The placeholder is shown while the cover loads, and stays if no URL is ever set.
		photoView.setDefaultImageResId(R.drawable.book_place_holder);
		// All fields are filled inside one try. A missing key or a bad value stops filling at that
		// point, leaves the later views with their layout text, and is only logged.
		try {
            JSONObject model = new JSONObject(AppController.getInstance()
                    .getPreferences().getString("product_details", ""));
			photoView.setImageUrl(model.get("picture").toString(), AppController.getInstance().getImageLoader());

			titleView.setText(model.get("title").toString());
			authorView.setText(model.get("author").toString());
			costView.setText(getResources().getString(R.string.Rs) + " " + model.get
                    ("price").toString());
            bookTitleView.setText(model.get("title").toString());
            bookAuthorView.setText(model.get("author").toString());

			yearView.setText(model.get("edition").toString());
			publisherView.setText(model.get("publisher").toString());
			bindingView.setText(model.get("binding").toString());
			descriptionView.setText(model.get("summary").toString());

			// isdn10 is preferred and isbn is the fallback; with neither key, the view keeps its
			// layout text.
			if (model.has("isdn10")) {
				isdnView.setText(model.get("isdn10").toString());
			} else {
				if (model.has("isbn")) {
					isdnView.setText(model.get("isbn").toString());
				}
			}

			// The offer is parsed as an integer. "15" shows "15 % Discount", while "0" or no offer
			// key only logs. Text that is not an integer throws and is caught below.
			if (model.has("offer") && Integer.parseInt(model.get("offer").toString()) > 0) {
				discountView.setText(model.get("offer").toString() + " % Discount");

			} else {
				Log.e("offer was", "not present");
			}


		} catch (Exception e) {
			Log.e("Exception", e + "");
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Details");
		setSupportActionBar(toolbar);
		// The up arrow arrives as android.R.id.home, which onOptionsItemSelected handles by
		// finishing.
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		buyNowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyNow = true;
				addToCart();
			}
		});
		addToCartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyNow = false;
				addToCart();
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A plain-text send intent goes through a chooser, so the user picks the app that
				// receives the share text.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, "Try Garrero ... \n " +
						"https://play.google.com/store/apps/details?id=");
				startActivity(Intent.createChooser(intent, "Tell a Friend"));
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated cart menu visible.
		getMenuInflater().inflate(R.menu.cart, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity and the cart item opens Cart, and both return true to mark
		// the event handled. Any other item is passed to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			case R.id.cart:
				startActivity(new Intent(this, Cart.class));
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * The flag lives on the shared AppController instance, and nothing here clears it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// This also runs right after onCreate, so a set backToShop flag closes the screen as
		// soon as it appears or is returned to.
		if(AppController.getInstance().backToShop)
		finish();
	}
}
