/*
 * Runs a server-side title search as the user types and lists the matching titles. Each text
 * change cancels the pending request. Once three or more characters are entered, searchBooks sends
 * a GET with the text as the search parameter; shorter text just empties the list. The parsed
 * reply is kept in results alongside the titles shown by the adapter, so a tapped row's position
 * selects its JSON object, which is saved under product_details before ProductDetails opens. The
 * screen closes itself on resume when the controller's backToShop flag is set.
 */
package app.garrero;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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

public class Search extends AppCompatActivity {

    ListView resultsListView;

    /**
     * Backs the adapter. It is cleared and refilled in place so the adapter, which holds this same
     * list, picks up the changes after notifyDataSetChanged.
     */
    ArrayList<String> titles = new ArrayList<>();

    ImageView clearButton;

    EditText searchText;

    ProgressBar progressBar;

    TextView noBooksMessage;

    ArrayAdapter<String> resultsAdapter;

    /**
     * Kept so the next keystroke can cancel it and the response listener can pass a parse failure
     * to the error listener.
     */
    StringRequest searchRequest;

    /**
     * The last parsed reply. List positions map one to one onto its elements, which the item click
     * relies on.
     */
    JSONArray results;

    /**
     * Shows only the progress bar while waiting, then builds the query and queues the request. The
     * listeners bring back the list and, for an empty reply, the no-books message.
     */
    private void searchBooks(String query){

        noBooksMessage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        resultsListView.setVisibility(View.GONE);

        String url = getString(R.string.webervice)+AppController.getInstance().getPreferences().getString("public_token", "")+"&";
        url += "wsfunction=wsapp_get_books&";
        url += "moodlewsrestformat=json&";
        try{
            // If encoding failed, the search parameter would be left off and the request would
            // still be sent.
            url += "search="+ URLEncoder.encode(query, "UTF-8");
        }
        catch (Exception e){
            Log.e("search_books", "Exception:"+e.toString());
        }

        Log.e("url", url);

        searchRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.e("onResponse", ""+response);

                    // Cleared before parsing, so a failed parse leaves an empty list rather than
                    // the previous titles.
                    titles.clear();

                    progressBar.setVisibility(View.GONE);
                    resultsListView.setVisibility(View.VISIBLE);

                    try{

                        results = new JSONArray(response);

                        // An empty array shows the no-books message, but the list itself is still
                        // made visible.
                        if(results.length() == 0)
                            noBooksMessage.setVisibility(View.VISIBLE);
                        else
                            noBooksMessage.setVisibility(View.GONE);

                        // A missing title key throws, ends the loop and becomes a parse error. Any
                        // titles added before that point stay in the list.
                        for(int i = 0; i < results.length(); i++)
                            titles.add(results.getJSONObject(i).get("title").toString());

                    }
                    catch (Exception e){
                        Log.e("Exception", ""+e.toString());
                        searchRequest.deliverError(new ParseError(e));
                    }
                    // Runs on both success and failure, so the list always matches the titles
                    // collection.
                    resultsAdapter.notifyDataSetChanged();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    progressBar.setVisibility(View.GONE);
                    String message = "";
                    Log.e("error", ""+error.toString());

                    // NoConnectionError must be tested before its parent class NetworkError. Any
                    // unmatched error type shows an empty message.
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

                    AppController.getInstance().showMessageDialog(message,Search.this);
                }
            });

        AppController.getInstance().addToRequestQueue(searchRequest);
        Log.e("","sent");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);

        resultsAdapter = new ArrayAdapter<String>(Search.this, R.layout.simple_adpter_cell, R.id.item, titles);

        resultsListView = (ListView) findViewById(R.id.listView);
        clearButton = (ImageView) findViewById(R.id.clear);
        searchText = (EditText) findViewById(R.id.search_text);
        noBooksMessage = (TextView) findViewById(R.id.no_books_msg);
        progressBar = (ProgressBar) findViewById(R.id.loading);

        resultsListView.setAdapter(resultsAdapter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Search");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchText.setText("");
            }
        });

        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Hides the keyboard, if a view still has focus, before leaving the screen.
                View v = Search.this.getCurrentFocus();

                if (v != null) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                try{
                    // Saves the tapped element as JSON text. If this fails, the error is only
                    // logged, ProductDetails still opens, and the stored value is left unchanged.
                    AppController.getInstance().preferencesEditor.putString("product_details", results.getJSONObject(position).toString());
                    AppController.getInstance().preferencesEditor.commit();
                }
                catch (Exception e){
                    Log.e("Exception", e.toString());
                }
                startActivity(new Intent(Search.this, ProductDetails.class));
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The answer to the text before this one is no longer wanted
                if(searchRequest != null)
                    searchRequest.cancel();
                // Three characters is the minimum: ab empties the list, while abc starts a search.
                // Every change fires this listener, so typing abcd sends two requests, and the
                // first is cancelled.
                if(searchText.getText().toString().length() >= 3)
                    searchBooks(searchText.getText().toString());
                else{
                    titles.clear();
                    resultsAdapter.notifyDataSetChanged();
                }
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Enter or Done is only logged. Returning false lets the default editor action
                // run.
                if ( (keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        actionId == EditorInfo.IME_ACTION_DONE) {

                    Log.e("TAG", "Done pressed");
                }
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // When the controller's backToShop flag is true on returning to this screen, the screen
        // closes as well.
        if(AppController.getInstance().backToShop)
            finish();

    }

}
