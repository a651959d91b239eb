/*
 * Builds the shop home screen from three GET requests sent together when the view is created:
 * banners for the slider, recent books for one horizontal strip, and homepage categories, each
 * with its own strip of books. Every book from either book request is kept in booksById, so a tap
 * on a cover (tag "book_image:<id>") can store that book's JSON in shared preferences and open
 * ProductDetails. A tap on a category's explore link (tag "explore:<id>") fetches that category
 * and opens BooksGrid. A load that fails by timeout or no connection sets its flag, and the
 * connectivity receiver, registered only between onResume and onPause, re-sends just those loads.
 */
package app.garrero;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ss.com.bannerslider.banners.RemoteBanner;

public class ShopFragment extends Fragment implements View.OnClickListener{

    private ShopFragmentListener listener;


    private String firstArgument;
    private String secondArgument;
    View rootView;
    ProgressDialog progressDialog;
    /**
     * Starts empty, so the explore button works before any reply; an empty JSONArray serialises as
     * "[]". Each books reply replaces it entirely.
     */
    JSONArray bookList = new JSONArray();
    /**
     * Maps a book id to that book's JSON object. The first object stored for an id wins, whichever
     * request delivered it. Recreated in every onCreateView.
     */
    JSONObject booksById;
    BannerSlider bannerSlider;
    IntentFilter connectivityFilter;
    StringRequest bannerRequest;
    StringRequest filterRequest;
    StringRequest newBooksRequest;
    StringRequest booksHomeRequest;
    LinearLayout verticalList;
    LinearLayout horizontalList;
    /**
     * Parallel lists: index i holds the id, name and raw items JSON of the i-th category in the
     * latest homepage reply.
     */
    ArrayList<String> categoryIds = new ArrayList<>();
    ArrayList<String> categoryNames = new ArrayList<>();
    ArrayList<String> categoryItems = new ArrayList<>();
    BroadcastReceiver connectivityReceiver;
    /**
     * Taken from the application context and used to inflate every book and category cell added by
     * the response listeners.
     */
    LayoutInflater inflater = null;
    TextView exploreButton;
    /**
     * Each flag is true only after its load fails with a timeout or no connection. It is cleared
     * when that load starts again and when it succeeds, so the receiver re-sends only loads that
     * are still failing.
     */
    Boolean bannerFailed = false;
    Boolean booksFailed = false;
    Boolean categoriesFailed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("Shop","10");
        // All views must exist before the three loads start, because their listeners write into
        // the slider and both lists.
        rootView =  inflater.inflate(R.layout.fragment_shop, container, false);
        this.inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // One dialog is shared by all loads. Each load shows it, and each reply or error dismisses
        // it.
        progressDialog = new AnimatedProgressDialog(getActivity());
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        bannerSlider = (BannerSlider) rootView.findViewById(R.id.banner_slider1);
        // Slider width is half plus an eighth of the screen width, each part divided as integers.
        // For example, 1080 px gives 540 + 135 = 675.
        bannerSlider.set_width(getResources().getDisplayMetrics().widthPixels/2+getResources().getDisplayMetrics().widthPixels/8);
        verticalList = (LinearLayout) rootView.findViewById(R.id.vertical_list);
        horizontalList = (LinearLayout) rootView.findViewById(R.id.horizontal_list_layout);
        exploreButton = (TextView) rootView.findViewById(R.id.explore);
        booksById = new JSONObject();
        exploreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recent books list goes under the same key that openCategory fills, so
                // BooksGrid gets its product list from one place either way.
                AppController.getInstance().preferencesEditor.putString("filtered_products", bookList.toString());
                // commit writes synchronously, so the value is stored before the next activity
                // starts.
                AppController.getInstance().preferencesEditor.commit();
                startActivity(new Intent(getActivity(), BooksGrid.class));
            }
        });


        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Retries the requests that failed for lack of a connection once connectivity changes
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") ) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    Log.e("Shop", "Network Type: " + networkInfo.getTypeName() + ", subtype: " + networkInfo.getSubtypeName() + ", available: " + networkInfo.isAvailable());
                    // The flags are checked separately, so only loads that failed for lack of a
                    // connection are sent again; a load that already succeeded is not repeated.
                    if(bannerFailed)
                        loadBanners();
                    if(booksFailed)
                        loadBooks();
                    if(categoriesFailed)
                        loadHomepage();
                }
            }
        };

        loadBanners();
        loadBooks();
        loadHomepage();
        return rootView;
    }

    /**
     * Turns a Volley error into a message and shows it in the app's dialog. Only openCategory uses
     * it, and it sets no retry flag, so a failed category fetch is not retried on reconnect. In
     * Volley, NoConnectionError is a subclass of NetworkError, so it must be tested first to get
     * the connection message.
     */
    private void handleError(VolleyError error) {

        progressDialog.dismiss();
        String msg = "";
        Log.e("error","" +error.toString());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            msg = "No Internet Connection";
        } else if (error instanceof AuthFailureError) {
            msg = "Error Occured, Please try later";
        } else if (error instanceof ServerError) {
            msg = "Server Error, Please try later";
        } else if (error instanceof NetworkError) {
            msg = "Network Error, Please try later";
        } else if (error instanceof ParseError) {
            msg = "Error Occured, Please try later";
        }
        AppController.getInstance().showMessageDialog(msg,getActivity());
    }

    /**
     * Fetches the newest books and appends a tappable cover for each to the recent strip. The URL
     * joins the base string resource, the stored token and the query parameters.
     */
    private void loadBooks(){
        booksFailed = false;
        progressDialog.show();
        String url;
        url =  getString(R.string.webervice)+
                AppController.getInstance().getPreferences().getString("public_token","")+
                "&"+"wsfunction=wsapp_get_books"+"&"+"order=desc"+"&"+ "limit=10"+"&"+
                "moodlewsrestformat=json";
        Log.e("url",url);
        newBooksRequest= new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("onResponse","" +response);
                progressDialog.dismiss();
                booksFailed = false;
                try{
                    // The reply must be a JSON array of objects, each with "id" and "picture". If
                    // one is missing, a JSONException goes to the catch below, and covers already
                    // added for earlier books stay in the strip.
                    bookList = new JSONArray(response);
                    for (int i = 0; i < bookList.length(); i++){
                        // Keeps the first object seen for an id, so a book that also appears in a
                        // category keeps whichever copy arrived first.
                        if(!booksById.has(bookList.getJSONObject(i).get("id").toString()))
                            booksById.put(bookList.getJSONObject(i).get("id").toString(), bookList.get(i));
                        View bookCell = inflater.inflate(R.layout.book,null, false);
                        NetworkImageView image = (NetworkImageView) bookCell.findViewById(R.id.book_image);
                        image.setDefaultImageResId(R.drawable.book_place_holder);
                        image.setImageUrl(bookList.getJSONObject(i).get("picture").toString(),
                                AppController.getInstance().getImageLoader());
                        // onClick reads the id after the first colon; for example, id 42 gives
                        // "book_image:42" and then "42".
                        image.setTag("book_image:"+bookList.getJSONObject(i).get("id").toString());
                        image.setOnClickListener(ShopFragment.this);
                        // Cells are only appended here, never cleared.
                        horizontalList.addView(bookCell);

                        if(bookList.getJSONObject(i).has("offer"))
                            Log.e("offer was",""+bookList.getJSONObject(i).get("offer"));
                        else
                            Log.e("offer was","not present");
                    }
                }
                catch (Exception e){
                    Log.e("Exception",""+e.toString());
                    // Sends the parse failure to this request's own error listener so the user
                    // sees a message. booksFailed stays false, so a reconnect does not retry it.
                    newBooksRequest.deliverError(new ParseError(e));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                String msg = "";
                Log.e("error","" +error.toString());
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    msg = "No Internet Connection";
                    // Only a timeout or lost connection marks the load for retry; server, auth and
                    // parse errors just show their message.
                    booksFailed = true;
                } else if (error instanceof AuthFailureError) {
                    msg = "Error Occured, Please try later";
                } else if (error instanceof ServerError) {
                    msg = "Server Error, Please try later";
                } else if (error instanceof NetworkError) {
                    msg = "Network Error, Please try later";
                } else if (error instanceof ParseError) {
                    msg = "Error Occured, Please try later";
                }
                AppController.getInstance().showMessageDialog(msg,getActivity());
            }
        });
        AppController.getInstance().addToRequestQueue(newBooksRequest);
        Log.e("get_new_books","sent");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ShopFragmentListener, or attaching fails at once with a
        // RuntimeException.
        if (context instanceof ShopFragmentListener) {
            listener = (ShopFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // A reply that comes after the screen is gone has no activity to show or start anything on
        for (StringRequest request : new StringRequest[]{bannerRequest, newBooksRequest, booksHomeRequest, filterRequest})
            if (request != null)
                request.cancel();
    }

    @Override
    public void onPause(){
        Log.e("Shop","onPause");
        super.onPause();
        // Pairs with the registration in onResume, so connectivity changes only trigger retries
        // while the fragment is resumed.
        getActivity().unregisterReceiver(connectivityReceiver);
    }
    @Override
    public void onResume(){
        super.onResume();
        Log.e("Shop","onResume");
        getActivity().registerReceiver(connectivityReceiver, connectivityFilter);
        // The shared flag is cleared here, and nothing else in this fragment depends on it.
        if(AppController.getInstance().backToShop){
            AppController.getInstance().backToShop = false;
        }
    }

    public interface ShopFragmentListener {

    }
    /**
     * Fetches homepage categories and adds one titled cell per category, each with its own strip
     * of book covers and an explore link.
     */
    private void loadHomepage(){
        categoryIds.clear();
        categoryNames.clear();
        // Cleared so that index i in the loop below matches category i of the new reply.
        categoryItems.clear();
        categoriesFailed = false;
        progressDialog.show();
        String url;
        url =  getString(R.string.webervice)+
                AppController.getInstance().getPreferences().getString("public_token","")+
                "&"+"wsfunction=wsapp_book_homepage"+"&"+
                "moodlewsrestformat=json";
        Log.e("url",url);
        booksHomeRequest= new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("onResponse","" +response);
                progressDialog.dismiss();
                categoriesFailed = false;
                try{
                    // Each category needs "id", "name" and "items". The items array is kept as its
                    // text and parsed again for the inner loop.
                    JSONArray bookCategories = new JSONArray(response);
                    for (int i = 0; i < bookCategories.length(); i++){
                        categoryIds.add(bookCategories.getJSONObject(i).get("id").toString());
                        categoryNames.add(bookCategories.getJSONObject(i).get("name").toString());
                        categoryItems.add(bookCategories.getJSONObject(i).get("items").toString());
                        View categoryCell = inflater.inflate(R.layout.horizontal_books_list,null, false);
                        TextView categoryName = (TextView) categoryCell.findViewById(R.id.name);
                        TextView categoryExplore = (TextView) categoryCell.findViewById(R.id.explore);
                        // This local strip sits inside the category cell and hides the field of
                        // the same name; the field's strip holds only recent books.
                        LinearLayout horizontalList = (LinearLayout) categoryCell.findViewById(R.id.horizontal_list_layout);
                        categoryName.setText(categoryNames.get(i));
                        // onClick opens the category named after the first colon; for example,
                        // "explore:7" gives "7".
                        categoryExplore.setTag("explore:"+categoryIds.get(i));
                        categoryExplore.setOnClickListener(ShopFragment.this);
                        JSONArray items = new JSONArray(categoryItems.get(i));
                        for(int k = 0; k <items.length();k++){
                            if(!booksById.has(items.getJSONObject(k).get("id").toString()))
                                booksById.put(items.getJSONObject(k).get("id").toString(), items.get(k));
                            View bookCell = inflater.inflate(R.layout.book,null, false);
                            NetworkImageView image = (NetworkImageView) bookCell.findViewById(R.id.book_image);
                            image.setDefaultImageResId(R.drawable.book_place_holder);
                            image.setImageUrl(items.getJSONObject(k).get("picture").toString(),
                                    AppController.getInstance().getImageLoader());
                            image.setTag("book_image:"+items.getJSONObject(k).get("id").toString());
                            image.setOnClickListener(ShopFragment.this);
                            horizontalList.addView(bookCell);
                        }
                        // A category cell is added only after all its books. If one book throws,
                        // that cell is never shown, though its entries were already added to the
                        // three lists.
                        verticalList.addView(categoryCell);
                    }
                }
                catch (Exception e){
                    Log.e("Exception",""+e.toString());
                    // Same routing as in loadBooks: the parse failure shows a message, and the
                    // category load is not retried on reconnect.
                    booksHomeRequest.deliverError(new ParseError(e));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                String msg = "";
                Log.e("error","" +error.toString());
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    msg = "No Internet Connection";
                    categoriesFailed = true;
                } else if (error instanceof AuthFailureError) {
                    msg = "Error Occured, Please try later";
                } else if (error instanceof ServerError) {
                    msg = "Server Error, Please try later";
                } else if (error instanceof NetworkError) {
                    msg = "Network Error, Please try later";
                } else if (error instanceof ParseError) {
                    msg = "Error Occured, Please try later";
                }
                AppController.getInstance().showMessageDialog(msg,getActivity());
            }
        });
        AppController.getInstance().addToRequestQueue(booksHomeRequest);
        Log.e("get_books_Request","sent");
    }

    /**
     * Fetches banner images for the book section. Each object's "url" becomes a remote banner in
     * the slider.
     */
    public void loadBanners(){
        bannerFailed = false;
        progressDialog.show();
        String url;
        url =  getString(R.string.webervice)+
                AppController.getInstance().getPreferences().getString("public_token","")+
                "&"+"wsfunction=wsapp_banner"+"&"+  "section=book"+"&"+
                "moodlewsrestformat=json";
        Log.e("url",url);
        bannerRequest= new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("onResponse","" +response);
                progressDialog.dismiss();
                bannerFailed = false;
                try{
                    JSONArray bannersArray = new JSONArray(response);
                    for (int i = 0; i < bannersArray.length(); i++){
                        bannerSlider.addBanner(new RemoteBanner(bannersArray.getJSONObject(i).get("url").toString()));
                    }
                }
                catch (Exception e){
                    // A bad banner reply is only logged: no dialog, no retry flag, and banners
                    // added before the failure stay.
                    Log.e("Exception",""+e.toString());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                String msg = "";
                Log.e("error","" +error.toString());
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    msg = "No Internet Connection";
                    // Only a timeout or lost connection marks the banner load for retry on
                    // reconnect.
                    bannerFailed = true;
                } else if (error instanceof AuthFailureError) {
                    msg = "Error Occured, Please try later";
                } else if (error instanceof ServerError) {
                    msg = "Server Error, Please try later";
                } else if (error instanceof NetworkError) {
                    msg = "Network Error, Please try later";
                } else if (error instanceof ParseError) {
                    msg = "Error Occured, Please try later";
                }
                AppController.getInstance().showMessageDialog(msg,getActivity());
            }
        });
        AppController.getInstance().addToRequestQueue(bannerRequest);
        Log.e("get_banner_imagesReq","sent");
    }

    /**
     * Fetches one category's books and hands the raw reply, unparsed, to BooksGrid through the
     * "filtered_products" preference. Unlike the loaders, it keeps no retry flag.
     */
    void openCategory(String categoryId){
        progressDialog.show();
        String url;
        url =  getString(R.string.webervice)+
                AppController.getInstance().getPreferences().getString("public_token","")+
                "&"+"wsfunction=wsapp_get_books"+"&"+ "categoryid="+categoryId+"&"+
                "moodlewsrestformat=json";
        Log.e("url",url);
        filterRequest= new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("onResponse","" +response);
                progressDialog.dismiss();
                // Stored before startActivity, for the same reason as with the explore button.
                AppController.getInstance().preferencesEditor.putString("filtered_products", response);
                AppController.getInstance().preferencesEditor.commit();
                startActivity(new Intent(getActivity(), BooksGrid.class));
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error);
            }
        });
        AppController.getInstance().addToRequestQueue(filterRequest);
        Log.e("get_book_category_Req","sent");
    }

    @Override
    public void onClick(View v) {
        // Every view that uses this listener gets one of the two tag forms before the listener is
        // set. The explore form is tested first.
        String tag = v.getTag().toString();
        if(tag.contains("explore")){
            // For "explore:7", the colon is at index 7, so substring(8) gives "7".
            String categoryId = tag.substring(tag.indexOf(":")+1,tag.length());
            Log.e("explore",categoryId);
            openCategory(categoryId);
        }
        else if(tag.contains("book_image")){
            Log.e("parsed_books_objects",booksById.toString());
            String bookId = tag.substring(tag.indexOf(":")+1,tag.length());

            try{
                // JSONObject.get throws for an id that was never stored. The catch below then only
                // logs it, and nothing opens.
                Log.e(bookId,booksById.get(bookId).toString());
                // The chosen book's JSON is stored under "product_details" and committed before
                // ProductDetails is started.
                AppController.getInstance().preferencesEditor.putString("product_details",
                        booksById.get(bookId).toString());
                AppController.getInstance().preferencesEditor.commit();
                startActivity(new Intent(getActivity(), ProductDetails.class));
            }
            catch(Exception e){
                Log.e("Exception",e.toString());
            }
        }
    }
}
